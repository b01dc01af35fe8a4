/*
 * Method pointer for an ASN.1 read callback; it calls the bound method with the sender, a buffer
 * holder and a size holder.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public final class TSBASN1ReadEvent extends FpcBaseProcVarType
{
    public TSBASN1ReadEvent(final Object obj, final String methodName, final Class[] parameters)
    {
        super(obj, methodName, parameters);
    }

    /**
     * The one-element arrays let the handler hand a buffer and its size back to the caller.
     */
    public final void invoke(TObject Sender, byte[][] Buffer, int[] Size)
    {
        invokeObjectFunc(new Object[] { Sender, Buffer, Size });
    }
}
