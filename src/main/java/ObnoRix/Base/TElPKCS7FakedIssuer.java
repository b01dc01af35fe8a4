/*
 * An issuer whose serial number can be set from outside.
 */
package ObnoRix.Base;

public class TElPKCS7FakedIssuer extends TElPKCS7Issuer
{
	public void SetSerialNumber(byte[] Value)
	{
		FSerialNumber = SBUtils.CloneBuffer(Value);
	}
}
