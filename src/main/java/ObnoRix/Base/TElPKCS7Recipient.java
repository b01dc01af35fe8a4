/*
 * One recipient: issuer and serial, key encryption algorithm, and the encrypted key that
 * TElMessageProcessor.DecryptKey unwraps.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElPKCS7Recipient extends TObject
{
	TElPKCS7Issuer FIssuer = new TElPKCS7Issuer();
	byte[] FKeyEncryptionAlgorithm = new byte[0];
	byte[] FEncryptedKey = new byte[0];

	public TElPKCS7Issuer GetIssuer()
	{
		return FIssuer;
	}
}
