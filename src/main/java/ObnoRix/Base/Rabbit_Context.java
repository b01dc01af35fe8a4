/*
 * Cipher context made of two instance records, a working one and a master one, which the
 * constructor always allocates.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

public final class Rabbit_Context extends FpcBaseRecordType
{
  public Rabbit_Instance Rabbit;
  public Rabbit_Instance Rabbit_Master;
  
  public Rabbit_Context()
  {
    this.Rabbit = new Rabbit_Instance();
    this.Rabbit_Master = new Rabbit_Instance();
  }
  
  @Override
  public final Object clone()
  {
    // clone builds a fresh context and deep-copies both records into it, so the copy shares no
    // instance with this one.
    Rabbit_Context newCopy = new Rabbit_Context();
    Object result = newCopy;
    
    this.Rabbit.fpcDeepCopy(newCopy.Rabbit);
    this.Rabbit_Master.fpcDeepCopy(newCopy.Rabbit_Master);
    
    return result;
  }
  
  @Override
  public final void fpcDeepCopy(FpcBaseRecordType result)
  {
    // Unlike clone, this fills an existing context that was made by the constructor and so already
    // has both records.
    Rabbit_Context res = (Rabbit_Context)result;
    
    this.Rabbit.fpcDeepCopy(res.Rabbit);
    this.Rabbit_Master.fpcDeepCopy(res.Rabbit_Master);
  }
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {}
}
