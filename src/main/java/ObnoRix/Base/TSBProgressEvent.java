/*
 * Method pointer that reports a total and a current count to its bound method and returns the
 * handler's answer.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBProgressEvent extends FpcBaseProcVarType
{
	public TSBProgressEvent(final Object obj, final String methodName, final Class[] parameters)
	{
		super(obj, methodName, parameters);
	}

	public TSBProgressEvent()
	{
		super();
	}

	public TSBProgressEvent(final TMethod method)
	{
		super(method);
	}

	// returns true to cancel
	public final boolean invoke(TObject Sender, long Total, long Current)
	{
		// The handler must return a Boolean; a null result throws NullPointerException when
		// unboxed.
		return (Boolean) invokeObjectFunc(new Object[] { Sender, Total, Current });
	}
}
