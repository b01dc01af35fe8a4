/*
 * PKCS #7 content kinds; by declaration position ctData is 0 and ctTimestampedData is 8.
 */
package ObnoRix.Base;

public enum TSBPKCS7ContentType
{
	ctData, ctSignedData, ctEnvelopedData, ctSignedAndEnvelopedData, ctDigestedData, ctEncryptedData, ctAuthenticatedData, ctCompressedData, ctTimestampedData;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
