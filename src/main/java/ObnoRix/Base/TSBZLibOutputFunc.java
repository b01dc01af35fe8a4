/*
 * Method pointer that gets a buffer, its valid size and a parameter object, and returns the
 * handler's boolean.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

public final class TSBZLibOutputFunc extends FpcBaseProcVarType
{
	public TSBZLibOutputFunc(final Object obj, final String methodName, final Class[] parameters)
	{
		super(obj, methodName, parameters);
	}

	// returns false to stop
	public final boolean invoke(byte[] Buffer, int Size, TObject Param)
	{
		// A null return from the handler throws NullPointerException when unboxed.
		return (Boolean) invokeObjectFunc(new Object[] { Buffer, Size, Param });
	}
}
