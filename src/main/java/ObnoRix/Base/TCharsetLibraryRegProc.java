/*
 * Wraps a bound method as a callable procedure value that takes a charset registration's category,
 * description, aliases, charset class and creation procedure.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TCharsetLibraryRegProc extends FpcBaseProcVarType
{
      public TCharsetLibraryRegProc(Object inst, String methname, Class[] arg) { super(inst, methname, arg); } 
      public TCharsetLibraryRegProc(TMethod meth) { super(meth); } 
      public TCharsetLibraryRegProc() { super(); } 
      /**
       * The five arguments go into the array in declared order, because invokeObjectFunc hands
       * them to the bound method by position.
       */
      public final void invoke(String Category, String Description, String Aliases, Class<? extends TPlCharset>  Handle, TCharsetCreateProc CreateProc) { {Object[] _args = new  Object[5];_args[0] = Category; _args[1] = Description; _args[2] = Aliases; _args[3] = Handle; _args[4] = CreateProc; invokeObjectFunc(_args);}}; 
};
