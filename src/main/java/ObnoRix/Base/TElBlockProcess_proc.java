/*
 * Typed procedure variable whose invoke passes a buffer and an offset to the bound routine.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;

public final class TElBlockProcess_proc extends FpcBaseProcVarType
{
    public TElBlockProcess_proc()
    {
        super();
    }

    public final void invoke(byte[] Buffer, int Offset)
    {
        invokeObjectFunc(new Object[] { Buffer, Offset });
    }
}
