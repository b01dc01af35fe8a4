/*
 * Callable wrapper for a procedure taking two byte arrays; invoke forwards both through
 * invokeObjectFunc and ignores any result.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TFree extends FpcBaseProcVarType
{
    public TFree(final Object obj, final String methodName, final Class[] parameters)
    {
        super(obj, methodName, parameters);
    }

    public TFree()
    {
        super();
    }

    public TFree(final TMethod method)
    {
        super(method);
    }

    public final void invoke(byte[] AppData, byte[] Block)
    {
        invokeObjectFunc(new Object[] { AppData, Block });
    }

}
