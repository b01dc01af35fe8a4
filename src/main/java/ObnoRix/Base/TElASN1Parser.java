package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A flat BER tokenizer driven by its events. It reads exactly the bytes it needs, reports each
 * header, then each tag: a constructed one right after its header (its content is passed over
 * with OnSkip unless the handler leaves Valid true), a primitive one after its content. An
 * indefinite-length tag is reported with Size 0 and its end-of-contents as tag type 4.
 */
public class TElASN1Parser extends TObject
{
	protected TSBASN1ReadEvent FOnRead;
	protected TSBASN1TagEvent FOnTag;
	protected TSBASN1TagHeaderEvent FOnTagHeader;
	protected TSBASN1SkipEvent FOnSkip;
	protected boolean FRaiseOnEOC;
	protected int FMaxSimpleTagLength;
	protected long FMaxDataLength;
	protected long FPosition;

	public void SetOnRead(TSBASN1ReadEvent Value)
	{
		FOnRead = Value;
	}

	public void SetOnTag(TSBASN1TagEvent Value)
	{
		FOnTag = Value;
	}

	public void SetOnTagHeader(TSBASN1TagHeaderEvent Value)
	{
		FOnTagHeader = Value;
	}

	public void SetOnSkip(TSBASN1SkipEvent Value)
	{
		FOnSkip = Value;
	}

	public void SetRaiseOnEOC(boolean Value)
	{
		FRaiseOnEOC = Value;
	}

	public void SetMaxSimpleTagLength(int Value)
	{
		FMaxSimpleTagLength = Value;
	}

	public void SetMaxDataLength(long Value)
	{
		FMaxDataLength = Value;
	}

	/**
	 * Reads up to Count bytes into Dest at Index and returns how many came.
	 */
	protected final int ReadData(byte[] Dest, int Index, int Count)
	{
		int Done = 0;
		while (Done < Count)
		{
			byte[][] Buffer = new byte[][] { new byte[Count - Done] };
			int[] Size = new int[] { Count - Done };
			FOnRead.invoke(this, Buffer, Size);
			if (Size[0] <= 0)
			{
				break;
			}
			SBUtils.Move(Buffer[0], 0, Dest, Index + Done, Size[0]);
			Done += Size[0];
		}
		FPosition += Done;
		return Done;
	}

	protected final void ReadExact(byte[] Dest, int Index, int Count)
	{
		if (ReadData(Dest, Index, Count) < Count)
		{
			throw new EElASN1Error("Unexpected end of ASN.1 data");
		}
	}

	protected final void SkipData(long Count)
	{
		long[] Done = new long[] { Count };
		FOnSkip.invoke(this, Done);
		FPosition += Done[0];
		if (Done[0] < Count)
		{
			throw new EElASN1Error("Unexpected end of ASN.1 data");
		}
	}

	/**
	 * Ends without error when a read at a tag boundary gives nothing or MaxDataLength bytes are
	 * used; throws EElASN1Error on malformed or truncated data.
	 */
	public void Parse()
	{
		byte[] Header = new byte[10];
		byte[] Data;
		int Id, LenByte, HeaderLen, TagType, TagNum, BitRest, i;
		int Open = 0;
		long Len;
		boolean Undef;
		boolean[] Valid;
		FPosition = 0;
		while (FPosition < FMaxDataLength && ReadData(Header, 0, 1) == 1)
		{
			Id = Header[0] & 0xFF;
			ReadExact(Header, 1, 1);
			LenByte = Header[1] & 0xFF;
			HeaderLen = 2;
			Len = LenByte;
			if (LenByte > 0x80 && LenByte <= 0x88)
			{
				HeaderLen += LenByte - 0x80;
				ReadExact(Header, 2, LenByte - 0x80);
				Len = 0;
				for (i = 2; i < HeaderLen; i++)
				{
					Len = (Len << 8) | (Header[i] & 0xFF);
				}
			}
			Undef = LenByte == 0x80;
			if ((Id & 0x1F) == 0x1F || LenByte > 0x88 || Len < 0 || (Undef && (Id & 0x20) == 0)
				|| (Undef ? 0 : Len) > FMaxDataLength - FPosition || (Id == 0 && (Len != 0 || Open == 0)))
			{
				throw new EElASN1Error("Invalid ASN.1 data");
			}
			if (Undef)
			{
				Len = 0;
			}
			FOnTagHeader.invoke(this, (byte) Id, Len, HeaderLen, Undef);
			TagType = Id >> 6;
			TagNum = Id & 0x1F;
			Valid = new boolean[] { true };
			if (Id == 0)
			{
				Open--;
				if (FRaiseOnEOC)
				{
					FOnTag.invoke(this, (short) 4, false, new byte[] { 0 }, 1, 0, SBUtils.EmptyArray(), 0, Valid);
				}
			}
			else if ((Id & 0x20) != 0)
			{
				FOnTag.invoke(this, (short) TagType, true, new byte[] { (byte) TagNum }, 1, Len, SBUtils.EmptyArray(), 0, Valid);
				if (Undef)
				{
					Open++;
				}
				else if (!Valid[0])
				{
					SkipData(Len);
				}
			}
			else
			{
				BitRest = 0;
				// BIT STRING: the unused-bits byte goes apart as BitRest
				if (TagNum == 3 && TagType != 2)
				{
					if (Len == 0)
					{
						throw new EElASN1Error("Invalid ASN.1 data");
					}
					ReadExact(Header, 0, 1);
					BitRest = Header[0] & 0xFF;
					Len--;
				}
				if (FMaxSimpleTagLength > 0 && Len > FMaxSimpleTagLength)
				{
					SkipData(Len);
					Data = SBUtils.EmptyArray();
				}
				else
				{
					Data = new byte[(int) Len];
					ReadExact(Data, 0, Data.length);
					// INTEGER content is delivered least significant byte first
					if (TagType == 0 && TagNum == 2)
					{
						for (i = 0; i < Data.length / 2; i++)
						{
							byte B = Data[i];
							Data[i] = Data[Data.length - 1 - i];
							Data[Data.length - 1 - i] = B;
						}
					}
				}
				FOnTag.invoke(this, (short) TagType, false, new byte[] { (byte) TagNum }, 1, Len, Data, BitRest, Valid);
			}
		}
		if (Open > 0)
		{
			throw new EElASN1Error("Unexpected end of ASN.1 data");
		}
	}
}
