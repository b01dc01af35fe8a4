/*
 * Builds a CMS SignedData with Bouncy Castle from the data passed to Sign. The first storage
 * certificate that holds a private key signs, and optionally every storage certificate is
 * included. The encoding is cached with a copy of its input, so a caller can call Sign once to
 * learn the size and again with a large enough buffer without signing twice. The hash constant is
 * mapped to an OID and then to a JCA name.
 */
package ObnoRix.Base;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.freepascal.rtl.TObject;

/** Signs data as CMS SignedData with the first certificate of the storage that has a private key. */
public class TElMessageSigner extends TObject
{
	/**
	 * Hash algorithm constant, turned into an OID by SBConstants.GetOIDByHashAlgorithm at signing
	 * time.
	 */
	int FHashAlgorithm = 28929;
	TElCustomCertStorage FCertStorage;
	boolean FIncludeCertificates = true;
	boolean FUseUndefSize;
	/**
	 * FSignedInput and FSigned cache the last signed input and its encoding.
	 */
	byte[] FSignedInput;
	byte[] FSigned;

	public void SetHashAlgorithm(int Value) {  FHashAlgorithm = Value;  }

	public void SetCertStorage(TElCustomCertStorage Value) {  FCertStorage = Value;  }

	public void SetIncludeCertificates(boolean Value) {  FIncludeCertificates = Value;  }

	public void SetUseUndefSize(boolean Value) {  FUseUndefSize = Value;  }

	/**
	 * Writes the ContentInfo into OutBuffer and sets OutSize.Value to its length. When OutSize.Value
	 * is too small it only sets the needed size and returns 8193; 8194 = no signing certificate,
	 * 8195 = signing failed.
	 */
	public int Sign(byte[] InBuffer, byte[] OutBuffer, TSBInteger OutSize, boolean Detached)
	{
		// Re-signs only when nothing is cached or the input differs byte for byte from the cached
		// copy.
		if (FSigned == null || !Arrays.equals(FSignedInput, InBuffer))
		{
			TElX509Certificate Signer = null;
			List<X509Certificate> Certs = new java.util.ArrayList<>();
			// Every certificate goes into the certificate set, but only the first one with a
			// private key signs.
			for (int i = 0; FCertStorage != null && i < FCertStorage.GetCount(); i++)
			{
				TElX509Certificate c = FCertStorage.GetCertificate(i);
				Certs.add(c.FCertificate);
				if (Signer == null && c.FPrivateKey != null)
					Signer = c;
			}
			if (Signer == null)
				return 8194;
			try
			{
				String Hash = new DefaultAlgorithmNameFinder().getAlgorithmName(ASN1ObjectIdentifier.fromContents(SBConstants.GetOIDByHashAlgorithm(FHashAlgorithm)));
				String Key = Signer.FPrivateKey.getAlgorithm();
				CMSSignedDataGenerator Gen = new CMSSignedDataGenerator();
				Gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder(Hash + "with" + (Key.equals("EC") ? "ECDSA" : Key)).build(Signer.FPrivateKey), Signer.FCertificate));
				if (FIncludeCertificates)
					Gen.addCertificates(new JcaCertStore(Certs));
				// The content is encapsulated unless Detached. The output is BER when
				// FUseUndefSize is set and DER otherwise.
				FSigned = Gen.generate(new CMSProcessableByteArray(InBuffer), !Detached).getEncoded(FUseUndefSize ? "BER" : "DER");
				FSignedInput = InBuffer.clone();
			}
			catch (Exception e)
			{
				return 8195;
			}
		}
		// For example, a 1500-byte result with OutSize.Value 1024 sets it to 1500 and returns
		// 8193, keeping the cache for the retry.
		if (OutSize.Value < FSigned.length || OutBuffer == null || OutBuffer.length < FSigned.length)
		{
			OutSize.Value = FSigned.length;
			return 8193;
		}
		System.arraycopy(FSigned, 0, OutBuffer, 0, FSigned.length);
		OutSize.Value = FSigned.length;
		return 0;
	}
}
