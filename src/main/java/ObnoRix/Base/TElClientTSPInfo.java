/*
 * Parses a time-stamp token with Bouncy Castle and keeps what it finds: the message imprint, the
 * response nonce, the serial number, the generation time, the certificates carried in the token
 * and which of them is the signer. ParseCMS first resets all of these, then fills them in and
 * records a status code that GetLastValidationResult returns afterwards. The certificate storage
 * is replaced on each parse and freed in Destroy.
 */
package ObnoRix.Base;

import java.util.Date;

import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.freepascal.rtl.TObject;

/** A parsed RFC 3161 time-stamp token (ContentInfo with SignedData over TSTInfo). */
public class TElClientTSPInfo extends TObject
{
	TObject FOwner;
	byte[] FNonce = new byte[0];
	byte[] FResponseNonce = new byte[0];
	byte[] FMessageImprint = new byte[0];
	byte[] FSerialNumber = new byte[0];
	Date FTime;
	boolean FIgnoreBadSignature;
	int FLastValidationResult;
	TElMemoryCertStorage FCertificates = new TElMemoryCertStorage(null);
	TElX509Certificate FSignerCertificate;

	public TElClientTSPInfo()
	{
	}

	@Override
	public void Destroy()
	{
		FCertificates.Free();
		super.Destroy();
	}

	/**
	 * Reads the token and checks its signature with the certificate it carries (unless
	 * IgnoreBadSignature). 0 = ok, 81921 = not a time-stamp token, 8204 = bad signature.
	 */
	public int ParseCMS(byte[] Token)
	{
		// Fields are cleared first so nothing from an earlier token survives a failed parse. The
		// status starts at the not-a-token code until parsing completes.
		FResponseNonce = new byte[0];
		FMessageImprint = new byte[0];
		FSerialNumber = new byte[0];
		FTime = null;
		FSignerCertificate = null;
		FCertificates.Free();
		FCertificates = new TElMemoryCertStorage(null);
		FLastValidationResult = 81921;
		try
		{
			TimeStampToken Tst = new TimeStampToken(new CMSSignedData(Token));
			TSTInfo Info = Tst.getTimeStampInfo().toASN1Structure();
			// The whole MessageImprint structure, hash algorithm and hash value together, is kept
			// DER-encoded.
			FMessageImprint = Info.getMessageImprint().getEncoded("DER");
			if (Info.getNonce() != null)
				FResponseNonce = Info.getNonce().getValue().toByteArray();
			// toByteArray gives big-endian two's complement, so a leading zero byte appears when
			// the top bit of the first byte is set.
			FSerialNumber = Info.getSerialNumber().getValue().toByteArray();
			FTime = Tst.getTimeStampInfo().getGenTime();
			X509CertificateHolder Signer = null;
			// A null selector matches every certificate in the token. Each one is converted and
			// stored, and the one that matches the signer identifier becomes the signer
			// certificate.
			for (Object o : Tst.getCertificates().getMatches(null))
			{
				X509CertificateHolder h = (X509CertificateHolder)o;
				TElX509Certificate Cert = new TElX509Certificate();
				Cert.FCertificate = new JcaX509CertificateConverter().getCertificate(h);
				FCertificates.FCertificates.Add(Cert);
				if (Tst.getSID().match(h))
				{
					Signer = h;
					FSignerCertificate = Cert;
				}
			}
			FLastValidationResult = 0;
			if (!FIgnoreBadSignature && Signer != null && !Tst.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().build(Signer)))
				FLastValidationResult = 8204;
		}
		catch (Exception e)
		{
			// An exception before parsing finishes leaves the not-a-token code. An exception
			// during the signature check turns the 0 status into the bad-signature code.
			if (FLastValidationResult == 0)
				FLastValidationResult = 8204;
		}
		return FLastValidationResult;
	}

	public byte[] GetNonce() {  return FNonce;  }

	public byte[] GetResponseNonce() {  return FResponseNonce;  }

	public boolean GetIgnoreBadSignature() {  return FIgnoreBadSignature;  }

	public void SetIgnoreBadSignature(boolean Value) {  FIgnoreBadSignature = Value;  }

	public TElMemoryCertStorage GetCertificates() {  return FCertificates;  }

	public TElX509Certificate GetSignerCertificate() {  return FSignerCertificate;  }

	public byte[] GetMessageImprint() {  return FMessageImprint;  }

	public int GetLastValidationResult() {  return FLastValidationResult;  }
}
