/*
 * Method pointer called with a sender and a TElMessageSigner before signing. It can be bound by
 * object and method name, by TMethod, or through a Callback implementation.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSBTSPBeforeSignEvent extends FpcBaseProcVarType
{
	public TSBTSPBeforeSignEvent(final Object obj, final String methodName, final Class[] parameters)
	{
		super(obj, methodName, parameters);
	}

	public TSBTSPBeforeSignEvent()
	{
		super();
	}

	public TSBTSPBeforeSignEvent(final TMethod method)
	{
		super(method);
	}

	public final void invoke(Object Sender, TElMessageSigner Signer)
	{
		invokeObjectFunc(new Object[] { Sender, Signer });
	}

	public TSBTSPBeforeSignEvent(final Callback cb)
	{
		// The string must equal the Callback method's name, and the class list its parameter
		// types.
		super(cb, "TSBTSPBeforeSignEventCallback", new Class[] { Object.class, TElMessageSigner.class });
	}

	public static interface Callback
	{
		void TSBTSPBeforeSignEventCallback(Object Sender, TElMessageSigner Signer);
	}
}
