/*
 * Mutable holder for one long provider handle, so it can be passed by reference.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

public final class NCRYPT_PROV_HANDLE_Ref extends FpcBaseRecordType
{
  public long Value;
  
  public NCRYPT_PROV_HANDLE_Ref() {}
  
  @Override
  public final void fpcDeepCopy(FpcBaseRecordType result)
  {
    // Writes this holder's value into the given one, which must also be of this type.
    NCRYPT_PROV_HANDLE_Ref res = (NCRYPT_PROV_HANDLE_Ref)result;
    
    res.Value = this.Value;
  }
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {}
}
