/*
 * Wraps a JDK certificate and an optional private key, mapping the subject public key's algorithm
 * OID to the library's algorithm constant.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElX509Certificate extends TObject
{
	java.security.cert.X509Certificate FCertificate;
	java.security.PrivateKey FPrivateKey;

	public int GetPublicKeyAlgorithm()
	{
		try
		{
			// Re-parses the certificate's DER with Bouncy Castle to reach the key algorithm OID,
			// which goes through SBPKCS7.Der before the SBConstants lookup.
			return SBConstants.GetSigAlgorithmByOID(SBPKCS7.Der(org.bouncycastle.asn1.x509.Certificate.getInstance(FCertificate.getEncoded()).getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm(), true));
		}
		catch (java.security.cert.CertificateEncodingException e)
		{
			throw new EObnoRixError(e);
		}
	}

	public boolean GetPrivateKeyExists()
	{
		return FPrivateKey != null;
	}
}
