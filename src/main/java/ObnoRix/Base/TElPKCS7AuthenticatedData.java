/*
 * Holds the parts of a CMS AuthenticatedData: recipients, MAC and digest algorithm identifiers,
 * the MAC value, both attribute sets, and the content as a list of data sources. Among the shown
 * methods, only RecalculateAuthenticatedAttributes turns the attribute lists into the plain bytes,
 * so it must run after they change. GetDataSource creates the first content part on demand.
 */
package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.freepascal.rtl.TObject;

public class TElPKCS7AuthenticatedData extends TObject
{
	ArrayList FRecipients = new ArrayList();
	ArrayList FContentParts = new ArrayList();
	TElPKCS7Attributes FAuthenticatedAttributes = new TElPKCS7Attributes();
	TElPKCS7Attributes FUnauthenticatedAttributes = new TElPKCS7Attributes();
	byte[] FAuthenticatedAttributesPlain = new byte[0];
	byte[] FMacAlgorithm = new byte[0];
	byte[] FDigestAlgorithm = new byte[0];
	byte[] FMac = new byte[0];

	public int GetRecipientCount()
	{
		return FRecipients.GetCount();
	}

	public TElPKCS7Recipient GetRecipient(int Index)
	{
		return (TElPKCS7Recipient)FRecipients.GetItem(Index);
	}

	public TElPKCS7Attributes GetAuthenticatedAttributes()
	{
		return FAuthenticatedAttributes;
	}

	public TElPKCS7Attributes GetUnauthenticatedAttributes()
	{
		return FUnauthenticatedAttributes;
	}

	public byte[] GetMacAlgorithm()
	{
		return FMacAlgorithm;
	}

	public byte[] GetMac()
	{
		return FMac;
	}

	public byte[] GetDigestAlgorithm()
	{
		return FDigestAlgorithm;
	}

	/** DER SET OF the authenticated attributes, the input of the MAC (RFC 5652, 9.2). */
	public byte[] GetAuthenticatedAttributesPlain()
	{
		return FAuthenticatedAttributesPlain;
	}

	/** Re-encodes the authenticated attributes as a DER SET. */
	public void RecalculateAuthenticatedAttributes()
	{
		// Each stored value DER is parsed back into a DL set, and the outer DERSet sorts the
		// attributes by encoding, as DER requires for SET OF.
		ASN1EncodableVector Attrs = new ASN1EncodableVector();
		for (int I = 0; I < FAuthenticatedAttributes.GetCount(); I++)
		{
			ASN1EncodableVector Vals = new ASN1EncodableVector();
			for (int J = 0; J < FAuthenticatedAttributes.GetValue(I).GetCount(); J++)
				Vals.add(SBPKCS7.Parse((byte[])FAuthenticatedAttributes.GetValue(I).GetItem(J)));
			// The stored OID is content octets, turned back into an identifier by SBPKCS7.OID.
			Attrs.add(new Attribute(SBPKCS7.OID(FAuthenticatedAttributes.GetAttribute(I)), new DLSet(Vals)));
		}
		FAuthenticatedAttributesPlain = SBPKCS7.Der(new DERSet(Attrs));
	}

	public int GetContentPartCount()
	{
		return FContentParts.GetCount();
	}

	public TElASN1DataSource GetContentPart(int Index)
	{
		return (TElASN1DataSource)FContentParts.GetItem(Index);
	}

	public TElASN1DataSource GetDataSource()
	{
		// With no parts, an empty source is added, so repeated calls return the same part 0.
		if (GetContentPartCount() == 0)
			FContentParts.Add(new TElASN1DataSource());
		return GetContentPart(0);
	}
}
