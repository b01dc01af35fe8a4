/*
 * Identifies a certificate by issuer name and serial number; the serial starts empty, and both
 * getters return the fields themselves.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElPKCS7Issuer extends TObject
{
	TElRelativeDistinguishedName FIssuer = new TElRelativeDistinguishedName();
	byte[] FSerialNumber = new byte[0];

	public TElRelativeDistinguishedName GetIssuer()
	{
		return FIssuer;
	}

	public byte[] GetSerialNumber()
	{
		return FSerialNumber;
	}
}
