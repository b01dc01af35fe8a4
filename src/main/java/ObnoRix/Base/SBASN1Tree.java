package ObnoRix.Base;

import java.math.BigInteger;

public class SBASN1Tree
{
	public static int G_MaxASN1BufferLength = Integer.MAX_VALUE;
	public static int G_MaxASN1TreeDepth = 64;

	/**
	 * The content as a big-endian integer; for a BIT STRING the unused-bits byte is left out.
	 */
	public static int ASN1ReadInteger(TElASN1SimpleTag Tag)
	{
		byte[] Content = Tag.GetContent();
		if ((Tag.GetTagId() & 0xFF) == 3)
		{
			return new BigInteger(1, Content, 1, Math.max(0, Content.length - 1)).intValue();
		}
		return Content.length == 0 ? 0 : new BigInteger(Content).intValue();
	}

	/**
	 * Takes one encoded primitive value and returns its content, with its tag byte in TagID;
	 * anything else gives an empty array and tag 0.
	 */
	public static byte[] UnformatAttributeValue(byte[] Value, int[] TagID)
	{
		TElASN1ConstrainedTag Tag = new TElASN1ConstrainedTag();
		TagID[0] = 0;
		if (!Tag.LoadFromBuffer(Value) || Tag.GetCount() == 0 || Tag.GetField(0).GetIsConstrained())
		{
			return SBUtils.EmptyArray();
		}
		TagID[0] = Tag.GetField(0).GetTagId() & 0xFF;
		return ((TElASN1SimpleTag) Tag.GetField(0)).GetContent();
	}

	public static void ASN1WriteBoolean(TElASN1SimpleTag Tag, boolean Value)
	{
		Tag.SetTagId((byte) 1);
		Tag.SetContent(new byte[] { Value ? (byte) 0xFF : 0 });
	}
}
