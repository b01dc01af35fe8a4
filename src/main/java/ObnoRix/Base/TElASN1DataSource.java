/*
 * Holds either a private copy of bytes or a window of FSize bytes starting at FOffset in a stream.
 * Read addresses offsets inside that window, and ToBuffer reads the whole window. Each Init call
 * picks the mode. Clone copies the fields, so both objects share the same array or stream.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A window over either a byte array or a range of a stream.
 */
public class TElASN1DataSource extends TObject
{
	protected byte[] FData = new byte[0];
	protected TElStream FStream;
	protected long FOffset;
	protected long FSize;

	public void Init(byte[] Data)
	{
		Init(Data, 0, Data != null ? Data.length : 0);
	}

	public void Init(byte[] Buffer, int StartIndex, int Size)
	{
		FStream = null;
		// The bytes are copied so that later changes to Buffer do not reach this source.
		FData = new byte[Size];
		SBUtils.Move(Buffer, StartIndex, FData, 0, Size);
		FOffset = 0;
		FSize = Size;
	}

	/**
	 * Size 0 means up to the end of the stream; the window never reaches past it.
	 */
	public void Init(TElStream Stream, long Offset, long Size)
	{
		long Len;
		FData = null;
		FStream = Stream;
		FOffset = Offset;
		// Example: for a stream of length 100 and Offset 40, Len is 60. Size 0 keeps 60, Size 80
		// is cut to 60, and an Offset past the end gives 0.
		Len = Math.max(0, Stream.GetLength() - Offset);
		FSize = (Size == 0) ? Len : SBUtils.Min(Size, Len);
	}

	public void Clone(TElASN1DataSource Dest)
	{
		Dest.FData = FData;
		Dest.FStream = FStream;
		Dest.FOffset = FOffset;
		Dest.FSize = FSize;
	}

	public long GetSize()
	{
		return FSize;
	}

	public int Read(byte[] Buffer, int StartIndex, int Count, long Offset)
	{
		int result;
		int Len, N;
		long OldPos;
		// An offset at or past the end of the window yields 0.
		result = (int) SBUtils.Min(Count, FSize - Offset);
		if (result <= 0)
		{
			return 0;
		}
		if (FStream == null)
		{
			SBUtils.Move(FData, (int) Offset, Buffer, StartIndex, result);
			return result;
		}
		// The stream position is restored afterwards, even on an exception, so other users of the
		// stream see no change.
		OldPos = FStream.GetPosition();
		try
		{
			FStream.SetPosition(FOffset + Offset);
			Len = 0;
			while (Len < result)
			{
				N = FStream.Read(Buffer, StartIndex + Len, result - Len);
				if (N <= 0)
				{
					break;
				}
				Len += N;
			}
		}
		finally
		{
			FStream.SetPosition(OldPos);
		}
		// This can be fewer than the requested bytes if the stream ends early.
		return Len;
	}

	public byte[] ToBuffer()
	{
		byte[] result = new byte[(int) FSize];
		Read(result, 0, result.length, 0);
		return result;
	}
}
