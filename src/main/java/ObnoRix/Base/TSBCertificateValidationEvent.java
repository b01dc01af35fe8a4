/*
 * Method pointer for certificate validation that forwards the certificate, the additional
 * certificates and a parameter object to its target. Besides binding by object and name or by
 * TMethod, it accepts a Callback implementation and binds to that interface's single method by
 * name.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public final class TSBCertificateValidationEvent extends FpcBaseProcVarType
{
	public TSBCertificateValidationEvent(final Object obj, final String methodName, final Class[] parameters)
	{
		super(obj, methodName, parameters);
	}

	public TSBCertificateValidationEvent()
	{
		super();
	}

	public TSBCertificateValidationEvent(final TMethod method)
	{
		super(method);
	}

	public final void invoke(Object Sender, TElX509Certificate Certificate, TElCustomCertStorage AdditionalCertificates, TElCertificateValidationEventParams Params)
	{
		invokeObjectFunc(new Object[] { Sender, Certificate, AdditionalCertificates, Params });
	}

	public TSBCertificateValidationEvent(final Callback cb)
	{
		// The string and the class list repeat the Callback method's name and parameter types, so
		// renaming or changing that method means changing them here too.
		super(cb, "TSBCertificateValidationEventCallback", new Class[] { Object.class, TElX509Certificate.class, TElCustomCertStorage.class, TElCertificateValidationEventParams.class });
	}

	public static interface Callback
	{
		void TSBCertificateValidationEventCallback(Object Sender, TElX509Certificate Certificate, TElCustomCertStorage AdditionalCertificates, TElCertificateValidationEventParams Params);
	}
}
