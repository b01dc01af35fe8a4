/*
 * Flattens an X.500 name into a list of four-element Object arrays, one per attribute, with typed
 * getters and setters by index. LoadFromName fills the list from a Bouncy Castle X500Name, and
 * SetCount pads it with empty entries.
 */
package ObnoRix.Base;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.freepascal.rtl.TObject;

/**
 * One entry per AttributeTypeAndValue: OID, value octets, the value's string tag, and the index
 * of the RDN set it belongs to.
 */
public class TElRelativeDistinguishedName extends TObject
{
	ArrayList FItems = new ArrayList();

	final Object[] Item(int Index)
	{
		return (Object[])FItems.GetItem(Index);
	}

	public final int GetCount()
	{
		return FItems.GetCount();
	}

	public final void SetCount(int Value)
	{
		while (FItems.GetCount() > Value)
			FItems.RemoveAt(FItems.GetCount() - 1);
		while (FItems.GetCount() < Value)
			FItems.Add(new Object[] { new byte[0], new byte[0], (byte)0, 0 });
	}

	public final byte[] GetOID(int Index)
	{
		return (byte[])Item(Index)[0];
	}

	public final void SetOID(int Index, byte[] Value)
	{
		Item(Index)[0] = Value;
	}

	public final byte[] GetValue(int Index)
	{
		return (byte[])Item(Index)[1];
	}

	public final void SetValue(int Index, byte[] Value)
	{
		Item(Index)[1] = Value;
	}

	public final byte GetTag(int Index)
	{
		return (Byte)Item(Index)[2];
	}

	public final void SetTag(int Index, byte Value)
	{
		Item(Index)[2] = Value;
	}

	public final int GetGroup(int Index)
	{
		return (Integer)Item(Index)[3];
	}

	public final void SetGroup(int Index, int Value)
	{
		Item(Index)[3] = Value;
	}

	final void LoadFromName(X500Name Name)
	{
		SetCount(0);
		// G is the RDN's position, so the attributes of one multi-valued RDN share a group; CN+UID
		// in the first RDN both get 0.
		for (int G = 0; G < Name.getRDNs().length; G++)
			for (AttributeTypeAndValue A : Name.getRDNs()[G].getTypesAndValues())
			{
				byte[] V = SBPKCS7.Der(A.getValue());
				// V[0] is the value's DER tag byte, and SBPKCS7.Contents of V is stored as the
				// value octets.
				FItems.Add(new Object[] { SBPKCS7.Der(A.getType(), true), SBPKCS7.Contents(V), V[0], G });
			}
	}
}
