/*
 * Method pointer that hands a sender and a list of certificate ids to its bound method. It can be
 * built from an object and a method name, from a TMethod, or empty.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSBCertIDsEvent extends FpcBaseProcVarType
{
	public TSBCertIDsEvent(final Object obj, final String methodName, final Class[] parameters)
	{
		super(obj, methodName, parameters);
	}

	public TSBCertIDsEvent()
	{
		super();
	}

	public TSBCertIDsEvent(final TMethod method)
	{
		super(method);
	}

	public final void invoke(Object Sender, ArrayList CertIDs)
	{
		invokeObjectFunc(new Object[] { Sender, CertIDs });
	}
}
