/*
 * Represents one PKCS#7/CMS message, with sub-objects for signed, authenticated and timestamped
 * data. Loading goes through SBPKCS7.LoadMessage with the outer-ContentInfo flag and content type
 * set beforehand. SetNoOuterContentInfo and SetContentType must therefore come before
 * LoadFromBuffer or LoadFromStream. SaveSignedData builds the SignedData from FSignedData with
 * Bouncy Castle and hands the encoding to an ASN.1 tag.
 */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.freepascal.rtl.TObject;

/** A PKCS#7 / CMS message; holds its signed data. */
public class TElPKCS7Message extends TObject
{
	TElPKCS7SignedData FSignedData;
	TElPKCS7AuthenticatedData FAuthenticatedData = new TElPKCS7AuthenticatedData();
	TElPKCS7TimestampedData FTimestampedData = new TElPKCS7TimestampedData();
	TSBPKCS7ContentType FContentType = TSBPKCS7ContentType.ctData;
	boolean FNoOuterContentInfo;

	public TElPKCS7Message()
	{
		// The signed data keeps a back reference to this message and starts at version 1.
		FSignedData = new TElPKCS7SignedData();
		FSignedData.FOwner = this;
		FSignedData.FVersion = 1;
	}

	@Override
	public void Destroy()
	{
		// Only the signed data is freed explicitly here.
		FSignedData.Free();
		super.Destroy();
	}

	public TElPKCS7SignedData GetSignedData() {  return FSignedData;  }

	public TElPKCS7AuthenticatedData GetAuthenticatedData() {  return FAuthenticatedData;  }

	public TElPKCS7TimestampedData GetTimestampedData() {  return FTimestampedData;  }

	public TSBPKCS7ContentType GetContentType() {  return FContentType;  }

	/** The content type of a message read without an outer ContentInfo. */
	public void SetContentType(TSBPKCS7ContentType Value) {  FContentType = Value;  }

	/** With true, the input is the bare inner structure of the type set by SetContentType. */
	public void SetNoOuterContentInfo(boolean Value) {  FNoOuterContentInfo = Value;  }

	/** Reads a DER or BER message; 0 on success. */
	public int LoadFromBuffer(byte[] Buffer)
	{
		return SBPKCS7.LoadMessage(this, Buffer, FNoOuterContentInfo, FContentType);
	}

	/** Reads Count bytes (0: up to the end) from the stream's current position; 0 on success. */
	public int LoadFromStream(TElStream Stream, int Count) throws ClassNotFoundException
	{
		// Count 0 reads from the current position to the end; length 500 at position 100 gives 400
		// bytes.
		long Size = Count == 0 ? Stream.GetLength() - Stream.GetPosition() : Count;
		byte[] Buf = new byte[(int)Size];
		// The buffer is trimmed to the bytes actually read, so a short read does not pass trailing
		// zeros to the parser.
		Buf = java.util.Arrays.copyOf(Buf, Stream.Read(Buf, 0, Buf.length));
		return LoadFromBuffer(Buf);
	}

	/**
	 * Adds the SignedData SEQUENCE (version, digest algorithms, encapsulated content, certificates,
	 * CRLs, signer infos) as field 0 of Tag.
	 */
	final void SaveSignedData(TElASN1ConstrainedTag Tag)
	{
		TElPKCS7SignedData Data = FSignedData;
		try
		{
			byte[] Type = Data.FContentType;
			ASN1EncodableVector Content = new ASN1EncodableVector();
			// A missing or empty content type falls back to id-data; otherwise the stored bytes
			// are OID content octets.
			Content.add(Type == null || Type.length == 0 ? CMSObjectIdentifiers.data : ASN1ObjectIdentifier.fromContents(Type));
			// The content goes in as an explicit [0] OCTET STRING only when there are content
			// parts; without parts the structure carries no content.
			if (Data.GetContentPartCount() > 0)
				Content.add(new DERTaggedObject(true, 0, new DEROctetString(Data.GetContent())));
			ASN1EncodableVector Certs = new ASN1EncodableVector();
			for (int i = 0; i < Data.GetCertificates().GetCount(); i++)
				Certs.add(ASN1Primitive.fromByteArray(Data.GetCertificates().GetCertificate(i).FCertificate.getEncoded()));
			ASN1EncodableVector Seq = new ASN1EncodableVector();
			Seq.add(new ASN1Integer(Data.FVersion));
			// Digest algorithms are kept as encoded SET bytes and parsed back; when they are
			// absent, an empty SET is written.
			Seq.add(Data.FDigestAlgorithms == null ? new DERSet() : SBPKCS7.Parse(Data.FDigestAlgorithms));
			Seq.add(new DERSequence(Content));
			if (Certs.size() > 0)
				Seq.add(new DERTaggedObject(false, 0, new DERSet(Certs)));
			if (Data.FEncodedCRLs != null && Data.FEncodedCRLs.length > 0)
				Seq.add(new DERTaggedObject(false, 1, SBPKCS7.Parse(Data.FEncodedCRLs)));
			ASN1EncodableVector Signers = new ASN1EncodableVector();
			// Signers whose FEncoded is null are left out.
			for (int i = 0; i < Data.GetSignerCount(); i++)
				if (Data.GetSigner(i).FEncoded != null)
					Signers.add(SBPKCS7.Parse(Data.GetSigner(i).FEncoded));
			// DLSet keeps the signers in the given order, where DERSet would sort them.
			Seq.add(new DLSet(Signers));
			// Encoded with definite lengths before Tag.LoadFromBufferSingle takes it.
			Tag.LoadFromBufferSingle(new DLSequence(Seq).getEncoded("DL"));
		}
		catch (Exception e)
		{
			// Any encoding or parsing failure is rethrown as EObnoRixError carrying the original
			// exception's text.
			throw new EObnoRixError(e.toString());
		}
	}
}
