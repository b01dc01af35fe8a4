/*
 * Base for timestamp protocol classes, with a check of a DER MessageImprint against an expected
 * hash algorithm and digest.
 */
package ObnoRix.Base;

import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.freepascal.rtl.TObject;

public class TElTSPClass extends TObject
{
	public TElTSPClass()
	{
	}

	@Override
	public void Destroy()
	{
		super.Destroy();
	}

	/** True when Imprint (DER MessageImprint) names HashAlgorithm and holds HashedData. */
	protected boolean ValidateImprint(int HashAlgorithm, byte[] HashedData, byte[] Imprint)
	{
		try
		{
			MessageImprint mi = MessageImprint.getInstance(Imprint);
			// The OIDs are compared in DER form, so algorithm parameters in the imprint play no
			// part; GetOIDByHashAlgorithm's bytes are taken as OID content.
			return MessageDigest.isEqual(mi.getHashAlgorithm().getAlgorithm().getEncoded(), ASN1ObjectIdentifier.fromContents(SBConstants.GetOIDByHashAlgorithm(HashAlgorithm)).getEncoded())
				&& MessageDigest.isEqual(mi.getHashedMessage(), HashedData);
		}
		catch (Exception e)
		{
			// Malformed DER, an unknown algorithm or any other exception counts as a mismatch, not
			// an error.
			return false;
		}
	}
}
