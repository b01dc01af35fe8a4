/*
 * Mutable holder for one long handle value, so it can be passed by reference.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

public final class HCRYPTPROV_Ref extends FpcBaseRecordType
{
  public long Value;
  
  public HCRYPTPROV_Ref() {}
  
  @Override
  public final void fpcDeepCopy(FpcBaseRecordType result)
  {
    // Copies the value into an existing holder, which must be of this same type or the cast fails.
    HCRYPTPROV_Ref res = (HCRYPTPROV_Ref)result;
    
    res.Value = this.Value;
  }
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {}
}
