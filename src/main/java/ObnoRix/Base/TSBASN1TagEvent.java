/*
 * Method pointer for a parsed ASN.1 tag, passing the tag's header fields, its content and its
 * length to the bound method.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public final class TSBASN1TagEvent extends FpcBaseProcVarType
{
    public TSBASN1TagEvent(final Object obj, final String methodName, final Class[] parameters)
    {
        super(obj, methodName, parameters);
    }

    public final void invoke(TObject Sender, short TagType, boolean TagConstrained, byte[] Tag, int TagSize, long Size, byte[] Data, int BitRest, boolean[] Valid)
    {
        // The primitive arguments are boxed into the argument array; Valid is a one-element array
        // the handler can set.
        invokeObjectFunc(new Object[] { Sender, TagType, TagConstrained, Tag, TagSize, Size, Data, BitRest, Valid });
    }
}
