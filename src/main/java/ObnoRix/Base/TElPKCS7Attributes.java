package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.freepascal.rtl.TObject;

/**
 * Attribute type OIDs (content octets) with, per attribute, an ArrayList of the values' DER.
 */
public class TElPKCS7Attributes extends TObject
{
	ArrayList FAttributes = new ArrayList();
	ArrayList FValues = new ArrayList();

	public int GetCount()
	{
		return FAttributes.GetCount();
	}

	public void SetCount(int Value)
	{
		// Shrinks from the end or pads with empty OIDs and empty value lists, keeping both lists
		// the same length.
		while (FAttributes.GetCount() > Value)
		{
			FAttributes.RemoveAt(FAttributes.GetCount() - 1);
			FValues.RemoveAt(FValues.GetCount() - 1);
		}
		while (FAttributes.GetCount() < Value)
		{
			FAttributes.Add(new byte[0]);
			FValues.Add(new ArrayList());
		}
	}

	public byte[] GetAttribute(int Index)
	{
		return (byte[])FAttributes.GetItem(Index);
	}

	public ArrayList GetValue(int Index)
	{
		return (ArrayList)FValues.GetItem(Index);
	}

	/** Appends copies of these attributes to Dest. */
	public void Copy(TElPKCS7Attributes Dest)
	{
		for (int I = 0; I < GetCount(); I++)
		{
			// A new value list is built for each attribute, so Dest never shares a list with this
			// object; the buffers go through SBUtils.CloneBuffer.
			ArrayList V = new ArrayList();
			for (int J = 0; J < GetValue(I).GetCount(); J++)
				V.Add(SBUtils.CloneBuffer((byte[])GetValue(I).GetItem(J)));
			Dest.FAttributes.Add(SBUtils.CloneBuffer(GetAttribute(I)));
			Dest.FValues.Add(V);
		}
	}

	final void Load(ASN1Set Set)
	{
		// Clears first, so a null set leaves no attributes.
		SetCount(0);
		if (Set == null)
			return;
		for (ASN1Encodable E : Set)
		{
			Attribute A = Attribute.getInstance(E);
			ArrayList V = new ArrayList();
			for (ASN1Encodable Val : A.getAttrValues())
				V.Add(SBPKCS7.Der(Val));
			FAttributes.Add(SBPKCS7.Der(A.getAttrType(), true));
			FValues.Add(V);
		}
	}
}
