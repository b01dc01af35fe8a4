/*
 * Method pointer called with a tag byte, a content length, a header length and an undefined-length
 * flag, all forwarded by reflection to the bound method.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public final class TSBASN1TagHeaderEvent extends FpcBaseProcVarType
{
    public TSBASN1TagHeaderEvent(final Object obj, final String methodName, final Class[] parameters)
    {
        super(obj, methodName, parameters);
    }

    public final void invoke(TObject Sender, byte b, long TagLen, int HeaderLen, boolean UndefLen)
    {
        invokeObjectFunc(new Object[] { Sender, b, TagLen, HeaderLen, UndefLen });
    }
}
