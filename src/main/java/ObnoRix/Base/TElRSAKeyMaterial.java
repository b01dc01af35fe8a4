/*
 * Decodes RSASSA-PSS parameters into the library's algorithm constants through Bouncy Castle,
 * writing each result into a TSBInteger output.
 */
package ObnoRix.Base;

import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.freepascal.rtl.TObject;

public class TElRSAKeyMaterial extends TObject
{
	/**
	 * Decodes RSASSA-PSS-params; absent fields keep the RFC 4055 defaults. False when they cannot
	 * be decoded or name an unknown hash.
	 */
	public static boolean ReadPSSParams(Class<?> Cls, byte[] Params, int StartIndex, int Count, TSBInteger HashAlgorithm, TSBInteger SaltSize, TSBInteger MGF, TSBInteger MGFHashAlgorithm, TSBInteger TrailerField)
	{
		try
		{
			// An empty block is parsed as an empty SEQUENCE, which gives the RFC 4055 defaults:
			// SHA-1, MGF1 with SHA-1, salt 20 and trailer 1.
			RSASSAPSSparams P = Count == 0 ? RSASSAPSSparams.getInstance(new org.bouncycastle.asn1.DERSequence()) : RSASSAPSSparams.getInstance(SBPKCS7.Parse(SBUtils.CloneBuffer(Params, StartIndex, Count)));
			// OIDs are looked up as content octets through SBConstants.
			int Hash = SBConstants.GetHashAlgorithmByOID(SBPKCS7.Der(P.getHashAlgorithm().getAlgorithm(), true));
			if (Hash == SBConstants.SB_ALGORITHM_UNKNOWN)
				return false;
			// No output is written before the hash check, so that false return leaves every output
			// unchanged; a later exception can leave some outputs set.
			TSBInteger.assign(Hash).fpcDeepCopy(HashAlgorithm);
			TSBInteger.assign(P.getSaltLength().intValue()).fpcDeepCopy(SaltSize);
			TSBInteger.assign(SBConstants.GetAlgorithmByOID(SBPKCS7.Der(P.getMaskGenAlgorithm().getAlgorithm(), true), false)).fpcDeepCopy(MGF);
			TSBInteger.assign(SBConstants.GetHashAlgorithmByOID(SBPKCS7.Der(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(P.getMaskGenAlgorithm().getParameters()).getAlgorithm(), true))).fpcDeepCopy(MGFHashAlgorithm);
			TSBInteger.assign(P.getTrailerField().intValue()).fpcDeepCopy(TrailerField);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
