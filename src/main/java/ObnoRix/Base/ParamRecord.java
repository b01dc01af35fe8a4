/*
 * Plain name and value pair with public fields and no behaviour.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

class ParamRecord extends TObject
{
  public String Name;
  public String Value;
  
  public ParamRecord() {}
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {}
}
