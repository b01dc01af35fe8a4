/*
 * Outcome of a certificate check; fpcOrdinal gives cvOk as 0 and cvInvalid as 1.
 */
package ObnoRix.Base;

public enum TSBCertificateValidity
{
	cvOk, cvInvalid;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
