/*
 * Decodes CMS structures with BouncyCastle and copies their fields into the package's TElPKCS7
 * objects. Input comes as raw bytes or as a TElASN1CustomTag re-serialised by TagBytes, is parsed
 * by Parse and is read through the BouncyCastle CMS classes. Most fields are stored as encoded
 * bytes, and OIDs mostly as bare content octets. The entry points that return a code give 0 on
 * success and turn any Exception into 8198, so a malformed structure is reported rather than
 * thrown.
 */
package ObnoRix.Base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.AuthenticatedData;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.TimeStampAndCRL;
import org.bouncycastle.asn1.cms.TimeStampedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** CMS decoding on top of the BouncyCastle ASN.1 classes. */
public final class SBPKCS7
{
	static final String[] ContentTypes = { "1.2.840.113549.1.7.1", "1.2.840.113549.1.7.2", "1.2.840.113549.1.7.3", "1.2.840.113549.1.7.4", "1.2.840.113549.1.7.5", "1.2.840.113549.1.7.6", "1.2.840.113549.1.9.16.1.2", "1.2.840.113549.1.9.16.1.9", "1.2.840.113549.1.9.16.1.31" };

	static byte[] Der(ASN1Encodable E)
	{
		try
		{
			// DL writes definite lengths, even for content that was parsed from BER.
			return E.toASN1Primitive().getEncoded(ASN1Encoding.DL);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** With ContentOnly, the content octets without tag and length. */
	static byte[] Der(ASN1Encodable E, boolean ContentOnly)
	{
		return ContentOnly ? Contents(Der(E)) : Der(E);
	}

	static byte[] Contents(byte[] D)
	{
		// The header is 2 bytes with a short-form length, or 2 plus the count of length bytes with
		// a long form; e.g. 30 82 01 00 gives H = 4. A single tag byte is assumed, which holds for
		// the universal types passed here.
		int H = 2 + ((D[1] & 0x80) != 0 ? D[1] & 0x7F : 0);
		return Arrays.copyOfRange(D, H, D.length);
	}

	/** The OID whose content octets are D. */
	static ASN1ObjectIdentifier OID(byte[] D)
	{
		// Rebuilds tag 06 and a one-byte length in front of the content, so the content must stay
		// under 128 bytes.
		byte[] E = new byte[D.length + 2];
		E[0] = 6;
		E[1] = (byte)D.length;
		System.arraycopy(D, 0, E, 2, D.length);
		return ASN1ObjectIdentifier.getInstance(E);
	}

	static ASN1Primitive Parse(byte[] D)
	{
		try
		{
			return ASN1Primitive.fromByteArray(D);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	static byte[] TagBytes(TElASN1CustomTag Tag)
	{
		byte[][] Buf = { new byte[0] };
		int[] Size = { 0 };
		// Size[0] after the first call sizes the buffer for the second call, and the final copy
		// trims the result to the length written.
		Tag.SaveToBuffer(Buf, 0, Size);
		Buf[0] = new byte[Size[0]];
		Tag.SaveToBuffer(Buf, 0, Size);
		return Arrays.copyOf(Buf[0], Size[0]);
	}

	static void ReadIssuer(ASN1Encodable Id, TElPKCS7Issuer Issuer)
	{
		// Only the issuer-and-serial form is read. A tagged subject key identifier leaves Issuer
		// untouched.
		if (Id instanceof ASN1Sequence || Id instanceof IssuerAndSerialNumber)
		{
			IssuerAndSerialNumber IS = IssuerAndSerialNumber.getInstance(Id);
			Issuer.FIssuer.LoadFromName(IS.getName());
			// The serial is kept as the INTEGER content octets, so a positive serial may carry a
			// leading 00 byte.
			Issuer.FSerialNumber = Der(IS.getSerialNumber(), true);
		}
	}

	static void ReadSigner(SignerInfo SI, TElPKCS7Signer Signer)
	{
		ReadIssuer(SI.getSID().getId(), Signer.FIssuer);
		Signer.FDigestAlgorithm = Der(SI.getDigestAlgorithm().getAlgorithm(), true);
		Signer.FDigestEncryptionAlgorithm = Der(SI.getDigestEncryptionAlgorithm().getAlgorithm(), true);
		ASN1Encodable P = SI.getDigestEncryptionAlgorithm().getParameters();
		// Absent parameters give an empty array. Present ones are kept fully encoded, tag
		// included, unlike the OIDs above.
		Signer.FDigestEncryptionAlgorithmParams = P == null ? new byte[0] : Der(P);
		Signer.FAuthenticatedAttributes.Load(SI.getAuthenticatedAttributes());
		Signer.FAuthenticatedAttributesPlain = SI.getAuthenticatedAttributes() == null ? new byte[0] : Der(SI.getAuthenticatedAttributes());
		Signer.FUnauthenticatedAttributes.Load(SI.getUnauthenticatedAttributes());
		Signer.FEncryptedDigest = SI.getEncryptedDigest().getOctets();
		Signer.FEncoded = Der(SI);
	}

	/** Reads a SignerInfo SEQUENCE into Signer; 0 on success. */
	public static int ProcessSignerInfo(TElASN1CustomTag Tag, TElPKCS7Signer Signer)
	{
		try
		{
			// If parsing or reading fails part way, 8198 is returned and Signer may be left partly
			// filled.
			ReadSigner(SignerInfo.getInstance(Parse(TagBytes(Tag))), Signer);
			return 0;
		}
		catch (Exception e)
		{
			return 8198;
		}
	}

	/** AlgId[0] = the OID's content octets, Params[0] = the parameters' DER or empty; 0 on success. */
	public static int ProcessAlgorithmIdentifier(TElASN1CustomTag Tag, byte[][] AlgId, byte[][] Params, boolean Implicit)
	{
		try
		{
			AlgorithmIdentifier A = AlgorithmIdentifier.getInstance(Parse(TagBytes(Tag)));
			AlgId[0] = Der(A.getAlgorithm(), true);
			Params[0] = A.getParameters() == null ? new byte[0] : Der(A.getParameters());
			return 0;
		}
		catch (Exception e)
		{
			return 8198;
		}
	}

	static byte[] Octets(ContentInfo CI)
	{
		ASN1Encodable C = CI.getContent();
		if (C == null)
			return null;
		// OCTET STRING content gives its raw octets, any other type is returned encoded, and
		// absent (detached) content gives null.
		return C instanceof ASN1OctetString ? ((ASN1OctetString)C).getOctets() : Der(C);
	}

	/** Decodes a ContentInfo (or, with NoOuter, a bare structure of type Type) into Msg; 0 on success. */
	static int LoadMessage(TElPKCS7Message Msg, byte[] Data, boolean NoOuter, TSBPKCS7ContentType Type)
	{
		try
		{
			ASN1Encodable Content = Parse(Data);
			if (!NoOuter)
			{
				ContentInfo CI = ContentInfo.getInstance(Content);
				// The caller's Type is replaced by the one named in the ContentInfo OID; an
				// unknown OID returns 8198.
				Type = null;
				for (int I = 0; I < ContentTypes.length; I++)
					if (ContentTypes[I].equals(CI.getContentType().getId()))
						Type = TSBPKCS7ContentType.values()[I];
				if (Type == null)
					return 8198;
				Content = CI.getContent();
			}
			Msg.FContentType = Type;
			// Only signed, authenticated and timestamped data are read further; for the other
			// known types only the content type is set.
			if (Type == TSBPKCS7ContentType.ctSignedData)
				ReadSignedData(SignedData.getInstance(Content), Msg.GetSignedData());
			else if (Type == TSBPKCS7ContentType.ctAuthenticatedData)
				ReadAuthenticatedData(AuthenticatedData.getInstance(Content), Msg.GetAuthenticatedData());
			else if (Type == TSBPKCS7ContentType.ctTimestampedData)
				ReadTimestampedData(TimeStampedData.getInstance(Content), Msg.GetTimestampedData());
			return 0;
		}
		catch (Exception e)
		{
			return 8198;
		}
	}

	static void ReadSignedData(SignedData SD, TElPKCS7SignedData Data) throws Exception
	{
		// intValueExact throws on a version beyond int range, and LoadMessage turns that into
		// 8198.
		Data.FVersion = SD.getVersion().intValueExact();
		Data.FDigestAlgorithms = Der(SD.getDigestAlgorithms());
		Data.FContentType = Der(SD.getEncapContentInfo().getContentType(), true);
		Data.FEncodedCertificates = SD.getCertificates() == null ? new byte[0] : Der(SD.getCertificates());
		Data.FEncodedCRLs = SD.getCRLs() == null ? new byte[0] : Der(SD.getCRLs());
		if (SD.getCertificates() != null)
			for (ASN1Encodable C : SD.getCertificates())
				if (C instanceof ASN1Sequence)
				{
					TElX509Certificate Cert = new TElX509Certificate();
					Cert.FCertificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Der(C)));
					Data.GetCertificates().Add(Cert, false);
				}
		for (ASN1Encodable E : SD.getSignerInfos())
		{
			TElPKCS7Signer Signer = new TElPKCS7Signer();
			ReadSigner(SignerInfo.getInstance(E), Signer);
			Data.FSignerList.Add(Signer);
		}
		byte[] Content = Octets(SD.getEncapContentInfo());
		// Detached content, with no eContent, adds no content part.
		if (Content != null)
			Data.AddContentPart(Content);
	}

	static void ReadAuthenticatedData(AuthenticatedData AD, TElPKCS7AuthenticatedData Data)
	{
		for (ASN1Encodable E : AD.getRecipientInfos())
		{
			ASN1Encodable Info = RecipientInfo.getInstance(E).getInfo();
			// Only key-transport recipients are kept; key-agreement, KEK and other kinds are
			// skipped.
			if (!(Info instanceof KeyTransRecipientInfo))
				continue;
			KeyTransRecipientInfo KT = (KeyTransRecipientInfo)Info;
			TElPKCS7Recipient R = new TElPKCS7Recipient();
			ReadIssuer(KT.getRecipientIdentifier().getId(), R.FIssuer);
			R.FKeyEncryptionAlgorithm = Der(KT.getKeyEncryptionAlgorithm().getAlgorithm(), true);
			R.FEncryptedKey = KT.getEncryptedKey().getOctets();
			Data.FRecipients.Add(R);
		}
		Data.FMacAlgorithm = Der(AD.getMacAlgorithm().getAlgorithm(), true);
		if (AD.getDigestAlgorithm() != null)
			Data.FDigestAlgorithm = Der(AD.getDigestAlgorithm().getAlgorithm(), true);
		Data.FAuthenticatedAttributes.Load(AD.getAuthAttrs());
		if (AD.getAuthAttrs() != null)
			Data.FAuthenticatedAttributesPlain = Der(AD.getAuthAttrs());
		Data.FUnauthenticatedAttributes.Load(AD.getUnauthAttrs());
		Data.FMac = AD.getMac().getOctets();
		byte[] Content = Octets(AD.getEncapsulatedContentInfo());
		if (Content != null)
			Data.GetDataSource().Init(Content);
	}

	static void ReadTimestampedData(TimeStampedData TD, TElPKCS7TimestampedData Data)
	{
		Data.FDataURI = TD.getDataUri() == null ? new byte[0] : TD.getDataUri().getOctets();
		Data.FMetaDataAvailable = TD.getMetaData() != null;
		if (Data.FMetaDataAvailable)
		{
			Data.FHashProtected = TD.getMetaData().isHashProtected();
			// FileName and MediaType are kept as their string content octets, without tag or
			// length.
			Data.FFileName = TD.getMetaData().getFileName() == null ? new byte[0] : Der(TD.getMetaData().getFileName(), true);
			Data.FMediaType = TD.getMetaData().getMediaType() == null ? new byte[0] : Der(TD.getMetaData().getMediaType(), true);
		}
		if (TD.getContent() != null)
			Data.AddContentPart(TD.getContent().getOctets());
		// Each TimeStampAndCRL becomes a new timestamp entry, with the token, the whole pair and
		// any CRL kept in encoded form.
		for (TimeStampAndCRL T : TD.getTemporalEvidence().getTstEvidence().toTimeStampAndCRLArray())
		{
			TElPKCS7TimestampAndCRL Ts = Data.GetTimestamp(Data.AddTimestamp());
			Ts.SetEncodedTimestamp(Der(T.getTimeStampToken()));
			Ts.FEncodedValue = Der(T);
			Ts.FEncodedCRL = T.getCRL() == null ? new byte[0] : Der(T.getCRL());
		}
	}
}
