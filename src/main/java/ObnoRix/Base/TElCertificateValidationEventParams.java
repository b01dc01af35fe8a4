/*
 * Event outcome holder: Validity defaults to cvOk and DoContinue defaults to true.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCertificateValidationEventParams extends TObject
{
	public TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
	public int Reason;
	public boolean DoContinue = true;
}
