/*
 * Builds DER elements. WritePrimitive wraps content bytes in a TElASN1SimpleTag under the given
 * tag and saves it, and the typed writers only pick the tag and shape the content.
 */
package ObnoRix.Base;

import java.math.BigInteger;

/**
 * DER writers: each returns a whole element, tag and definite length included.
 */
public class SBASN1
{
	public static byte[] WritePrimitive(byte Tag, byte[] Data)
	{
		TElASN1SimpleTag STag = new TElASN1SimpleTag();
		STag.SetTagId(Tag);
		STag.SetContent(Data);
		byte[][] Buffer = new byte[][] { null };
		int[] Size = new int[] { (int) STag.GetEncodedLen() };
		STag.SaveToBuffer(Buffer, Size);
		return Buffer[0];
	}

	public static byte[] WriteInteger(int Number, byte TagID)
	{
		// toByteArray gives minimal two's-complement bytes, so 128 is written as 00 80 and -1 as
		// FF.
		return WritePrimitive(TagID, BigInteger.valueOf(Number).toByteArray());
	}

	public static byte[] WriteOID(byte[] OidBody)
	{
		return WritePrimitive((byte) 6, OidBody);
	}

	public static byte[] WriteBoolean(boolean Value)
	{
		return WritePrimitive((byte) 1, new byte[] { Value ? (byte) 0xFF : 0 });
	}

	public static byte[] WriteOctetString(byte[] Data)
	{
		return WritePrimitive((byte) 4, Data);
	}

	public static byte[] WriteSequence(ArrayList Items)
	{
		byte[] Data = SBUtils.EmptyArray();
		for (int i = 0; i < Items.GetCount(); i++)
		{
			// Items must already be whole encoded elements. They are joined in list order, and an
			// empty list gives an empty SEQUENCE.
			Data = SBUtils.SBConcatBuffers(Data, (byte[]) Items.GetItem(i));
		}
		return WritePrimitive((byte) 0x30, Data);
	}
}
