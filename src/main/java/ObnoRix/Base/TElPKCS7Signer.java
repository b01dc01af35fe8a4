/*
 * Holds one SignerInfo's fields: issuer and serial, digest and signature algorithm identifiers
 * with parameters, both attribute sets, the signed attribute bytes and the signature value.
 * TElMessageProcessor reads the signature through GetEncryptedDigest, and
 * TElPKCS7Message.SaveSignedData writes FEncoded back unchanged, skipping signers where it is
 * null.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElPKCS7Signer extends TObject
{
	TElPKCS7Issuer FIssuer = new TElPKCS7Issuer();
	byte[] FDigestAlgorithm = new byte[0];
	byte[] FDigestEncryptionAlgorithm = new byte[0];
	byte[] FDigestEncryptionAlgorithmParams = new byte[0];
	TElPKCS7Attributes FAuthenticatedAttributes = new TElPKCS7Attributes();
	TElPKCS7Attributes FUnauthenticatedAttributes = new TElPKCS7Attributes();
	byte[] FAuthenticatedAttributesPlain = new byte[0];
	/**
	 * Raw signature value: a PKCS#1 block, DER r and s, or GOST s followed by r, depending on the
	 * algorithm.
	 */
	byte[] FEncryptedDigest = new byte[0];
	/** The SignerInfo as loaded, written back when the message is saved. */
	byte[] FEncoded;

	public TElPKCS7Signer()
	{
	}

	public TElPKCS7Issuer GetIssuer() {  return FIssuer;  }

	public byte[] GetDigestAlgorithm() {  return FDigestAlgorithm;  }

	public byte[] GetDigestEncryptionAlgorithm() {  return FDigestEncryptionAlgorithm;  }

	public byte[] GetDigestEncryptionAlgorithmParams() {  return FDigestEncryptionAlgorithmParams;  }

	public TElPKCS7Attributes GetAuthenticatedAttributes() {  return FAuthenticatedAttributes;  }

	public TElPKCS7Attributes GetUnauthenticatedAttributes() {  return FUnauthenticatedAttributes;  }

	/** The signed attributes as received, SET-tagged: the input of the signature (RFC 5652, 5.4). */
	public byte[] GetAuthenticatedAttributesPlain() {  return FAuthenticatedAttributesPlain;  }

	public byte[] GetEncryptedDigest() {  return FEncryptedDigest;  }
}
