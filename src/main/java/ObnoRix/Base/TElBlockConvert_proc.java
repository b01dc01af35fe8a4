/*
 * Typed procedure variable whose invoke passes the input block, the output holder, both offsets
 * and the Encipher flag.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;

public final class TElBlockConvert_proc extends FpcBaseProcVarType
{
    public TElBlockConvert_proc()
    {
        super();
    }

    public final void invoke(byte[] InBuffer, int InOffset, byte[][] OutBuffer, int OutOffset, boolean Encipher)
    {
        invokeObjectFunc(new Object[] { InBuffer, InOffset, OutBuffer, OutOffset, Encipher });
    }
}
