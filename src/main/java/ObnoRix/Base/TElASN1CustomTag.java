/*
 * Holds the shared state of an ASN.1 tag (its identifier byte, header and undefined-size flags,
 * offset, sizes and depth) and builds the identifier-and-length header for it using the BER length
 * forms. In this class the loading, saving, constrained and encoded-length methods just return
 * false or zero. The range and convenience overloads of LoadFromBuffer and SaveToBuffer copy or
 * wrap their arguments and pass them to those overridable single-buffer forms, resizing the output
 * buffer around the call.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElASN1CustomTag extends TObject
{
		protected byte FTagId;
		protected boolean FWriteHeader;
		protected boolean FUndefSize;
		protected long FTagOffset;
		protected long FTagSize;
		protected int FTagHeaderSize;
		protected long FTagContentSize;
		protected int FDepth = 0;

		protected boolean GetConstrained()
		{
			boolean result = false;
			return result;
		}

		/**
		 * Keeps only the low five bits of the identifier, which form the tag number field; for an
		 * identifier of 0x30 this gives 0x10.
		 */
		public final byte GetTagNum()
		{
			short result;
			result = (short)(FTagId & 0x1F);
			return (byte)result;
		}

		protected long GetEncodedLen()
		{
			long result = 0;
			return result;
		}

		/**
		 * Returns the identifier byte followed by the length octets. Len up to 127 uses the short
		 * form, a single byte. Longer values use 0x80 plus the count of length bytes, then Len in
		 * big-endian order. Len 300 gives HLen 3 and the bytes tag, 0x82, 0x01, 0x2C, while Len 5
		 * gives tag, 0x05.
		 */
		protected final byte[] ComposeHeader(long Len)
		{
			byte[] result = null;
			byte[] HeaderBuf = null;
			try
			{
				long i;
				long HLen;
				
				if (Len > 127)
				{
					// long form: one byte for the length-of-length plus one per length byte
					HLen = 1;
					long Tmp = Len;
					while (Tmp > 0)
					{
						Tmp >>>= 8;
						HLen++;
					}
				}
				else HLen = 1;
				// HLen counts every length octet including the first, so one extra slot is
				// allocated at index 0 for the identifier.
				HeaderBuf = (byte[])system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[(int)(HLen+1)], false, true);
				HeaderBuf[0] = GetTagId();
				if (HLen != 1)
				{
					// HLen-1 is the number of big-endian length bytes that follow this one.
					HeaderBuf[1] = (byte)((HLen + 0x80 - 1) & 0xFF);
					// Byte i takes Len shifted right by 8*(HLen-i) bits, so the last slot receives
					// the least significant byte.
					for (i = 2; i <= HLen; i++)
						HeaderBuf[(int)i] = (byte)((Len >>> (int)(HLen-i << 3)) & 0xFF);
				}
				else HeaderBuf[1] = (byte)(Len & 0xFF);
				result = HeaderBuf;
			}
			finally
			{
				HeaderBuf = (byte[])system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[0], false, true);
			}
			return result;
		}

		protected boolean UnknownSize()
		{
			boolean result = false;
			return result;
		}

		@Override
		public void Destroy()
		{
			super.Destroy();
		}

		public boolean LoadFromBuffer(byte[]  Buffer)
		{
			boolean result = false;
			return result;
		}

		/**
		 * Copies Count bytes from StartIndex into a fresh array and passes it to the
		 * single-argument overload. A Count above SBASN1Tree.G_MaxASN1BufferLength is refused with
		 * false before anything is copied.
		 */
		public boolean LoadFromBuffer(byte[] Buffer, int StartIndex, int Count)
		{
			boolean result = false;
			byte[] TmpBuf = null;
			try
			{
				if (SBASN1Tree.G_MaxASN1BufferLength >= Count)
				{
					TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Count], false, true);
					SBUtils.Move(Buffer, StartIndex, TmpBuf, 0, Count);
					result = LoadFromBuffer(TmpBuf);
				}
				else result = false;
			}
			finally
			{
				TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[0], false, true);
			}
			return result;
		}

		/**
		 * Grows Buffer to at least Size[0] bytes, lets the three-argument overload write from
		 * index 0 and report its size in Size[0], then, if the requested size was nonzero, trims
		 * Buffer to the reported size. With a zero request the buffer is left as the overload
		 * returned it.
		 */
		public final boolean SaveToBuffer(byte[][]  Buffer, int[] Size)
		{
			boolean result = false;
			// A null Buffer[0] counts as length zero, so it is allocated when Size[0] is positive.
			if ((Buffer[0] != null ? Buffer[0].length : 0) < Size[0])
			{
				Buffer[0] = (byte[])system.fpc_setlength_dynarr_generic(Buffer[0], new byte[Size[0]], false, true);
			}
			if (Size[0] != 0)
			{
				byte[][] BufferRef = new byte[1][];system.fpc_initialize_array_dynarr(BufferRef, 0);
				
				BufferRef[0] = Buffer[0];
				int[] SizeRef = new int[1];
				SizeRef[0] = Size[0];
				result = SaveToBuffer(BufferRef, 0, SizeRef);
				Buffer[0] = BufferRef[0];
				Size[0] = SizeRef[0];
				Buffer[0] = (byte[])system.fpc_setlength_dynarr_generic(Buffer[0], new byte[Size[0]], false, true);
			}
			else
			{
				byte[][] BufferRef = new byte[1][];system.fpc_initialize_array_dynarr(BufferRef, 0);
				
				BufferRef[0] = Buffer[0];
				int[] SizeRef = new int[1];
				SizeRef[0] = Size[0];
				result = SaveToBuffer(BufferRef, 0, SizeRef);
				Buffer[0] = BufferRef[0];
				Size[0] = SizeRef[0];
			}
			return result;
		}

		public boolean SaveToBuffer(byte[][]  Buffer, int StartIndex, int[] Size)
		{
			boolean result = false;
			return result;
		}

		/**
		 * Wraps the array and Size.Value in single-element holders for the array overload, then
		 * stores the reported size back into Size.Value.
		 */
		public final boolean SaveToBuffer(byte[] Buffer, TSBInteger Size)
		{
			boolean result = false;
			int Tmp;
			Tmp = Size.Value;
			byte[][] BufferRef = new byte[1][];system.fpc_initialize_array_dynarr(BufferRef, 0);
			
			BufferRef[0] = Buffer;
			int[] SizeRef = new int[1];
			SizeRef[0] = Tmp;
			result = SaveToBuffer(BufferRef, SizeRef);
			Buffer = BufferRef[0];
			Tmp = SizeRef[0];
			Size.Value = Tmp;
			return result;
		}

		public boolean SaveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
		{
			boolean result = false;
			return result;
		}

		/**
		 * Compares the whole identifier byte and the constrained flag. GetConstrained returns
		 * false in this class, so asking for Constrained true fails unless a subclass overrides
		 * it.
		 */
		public final boolean CheckType(byte tag, boolean Constrained)
		{
			boolean result = false;
			result = (FTagId & 0xFF) == (tag & 0xFF) && GetIsConstrained() == Constrained;
			return result;
		}

		public boolean LoadFromStream(TElStream Stream, long Count)
		{
			boolean result = false;
			return result;
		}

		public void SaveToStream(TElStream Stream)
		{
		}

		public byte GetTagId()
		{
			short result;
			result = (short)(FTagId & 0xFF);
			return (byte)result;
		}

		public void SetTagId(byte tagId)
		{
			short value;
			value = (short)(tagId & 0xFF);
			FTagId = (byte)value;
		}

		public boolean GetUndefSize()
		{
			boolean result;
			result = FUndefSize;
			return result;
		}

		public void SetUndefSize(boolean value)
		{
			FUndefSize = value;
		}

		public boolean GetWriteHeader()
		{
			boolean result;
			result = FWriteHeader;
			return result;
		}

		public void SetWriteHeader(boolean value)
		{
			FWriteHeader = value;
		}

		public boolean GetIsConstrained()
		{
			boolean result;
			result = GetConstrained();
			return result;
		}

		public long GetTagOffset()
		{
			long result;
			result = FTagOffset;
			return result;
		}

		public long GetTagSize()
		{
			long result;
			result = FTagSize;
			return result;
		}

		public int GetTagHeaderSize()
		{
			int result;
			result = FTagHeaderSize;
			return result;
		}

		public long GetTagContentSize()
		{
			long result;
			result = FTagContentSize;
			return result;
		}

		public int GetDepth()
		{
			int result;
			result = FDepth;
			return result;
		}

		/**
		 * Headers are written by default, while the other flags and sizes start at false or zero.
		 */
		public TElASN1CustomTag()
		{
			FWriteHeader = true;
		}

		static
		{
			// Runs the typed-constant initialiser once when the class loads; in this class it does
			// nothing.
			fpc_init_typed_consts_helper();
		}
		
		public static void fpc_init_typed_consts_helper()
		{
		}
};
