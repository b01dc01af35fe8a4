/*
 * Typed procedure variable whose invoke passes the charset class as the only argument and casts
 * the result to IPlCharset.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TCharsetCreateProc extends FpcBaseProcVarType
{
    public TCharsetCreateProc(Object inst, String methname, Class[] arg) { super(inst, methname, arg); }
    public TCharsetCreateProc(TMethod meth) { super(meth); }
    public TCharsetCreateProc() { super(); }

    public final IPlCharset invoke(Class<? extends TPlCharset> Handle)
    {
        return (IPlCharset) invokeObjectFunc(new Object[] { Handle });
    }
}
