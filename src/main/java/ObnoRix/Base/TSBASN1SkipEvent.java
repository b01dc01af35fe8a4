/*
 * Method pointer for an ASN.1 skip callback, passing the sender and a one-element count array to
 * the bound method by reflection.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public final class TSBASN1SkipEvent extends FpcBaseProcVarType
{
    public TSBASN1SkipEvent(final Object obj, final String methodName, final Class[] parameters)
    {
        super(obj, methodName, parameters);
    }

    public final void invoke(TObject Sender, long[] Count)
    {
        invokeObjectFunc(new Object[] { Sender, Count });
    }
}
