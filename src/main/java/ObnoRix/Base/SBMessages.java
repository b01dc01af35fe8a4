/*
 * Checks whether a parsed X.509 certificate is the one named by a CMS issuer-and-serial reference.
 * It compares the serial number and the entry count first, then each issuer entry's OID and value
 * in order.
 */
package ObnoRix.Base;

import java.math.BigInteger;
import org.bouncycastle.asn1.x500.X500Name;

public final class SBMessages
{
	/** True when the certificate's issuer and serial number are the ones Issuer names. */
	public static boolean CertCorrespondsToIssuer(TElX509Certificate Certificate, TElPKCS7Issuer Issuer)
	{
		TElRelativeDistinguishedName Name = new TElRelativeDistinguishedName();
		Name.LoadFromName(X500Name.getInstance(Certificate.FCertificate.getIssuerX500Principal().getEncoded()));
		// The reference serial is read as unsigned, so a leading 00 byte does not matter.
		if (Name.GetCount() != Issuer.GetIssuer().GetCount() || !new BigInteger(1, Issuer.GetSerialNumber()).equals(Certificate.FCertificate.getSerialNumber()))
			return false;
		for (int I = 0; I < Name.GetCount(); I++)
			if (!SBUtils.CompareContent(Name.GetOID(I), Issuer.GetIssuer().GetOID(I)) || !SBUtils.CompareContent(Name.GetValue(I), Issuer.GetIssuer().GetValue(I)))
				return false;
		return true;
	}
}
