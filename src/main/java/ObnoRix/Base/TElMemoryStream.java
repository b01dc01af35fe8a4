/*
 * Keeps written bytes in a byte array that grows on demand. Read, Write and Seek share a logical
 * size FSize and a current position FPosition, so bytes in the array beyond FSize are not data.
 */
package ObnoRix.Base;

import java.util.Arrays;

// a growable byte buffer with a position
public class TElMemoryStream extends TElStream
{
	protected byte[] FData = new byte[0];
	protected int FSize;
	protected int FPosition;

	public TElMemoryStream() {}

	@Override
	public int Read(byte[] buf, int off, int count)
	{
		// Reads only the bytes left. When the position is past FSize, FSize - FPosition is
		// negative and the result is 0.
		int result = Math.max(0, Math.min(count, FSize - FPosition));
		SBUtils.Move(FData, FPosition, buf, off, result);
		FPosition += result;
		return result;
	}

	@Override
	public void Write(byte[] buf, int off, int count)
	{
		if (count <= 0)
			return;
		if (FPosition + count > FData.length)
			FData = Arrays.copyOf(FData, Math.max(FPosition + count, FData.length * 2));
		SBUtils.Move(buf, off, FData, FPosition, count);
		FPosition += count;
		FSize = Math.max(FSize, FPosition);
	}

	@Override
	public long Seek(long offset, TSBSeekOrigin origin)
	{
		long base = origin == TSBSeekOrigin.soFromCurrent ? FPosition : origin == TSBSeekOrigin.soFromEnd ? FSize : 0;
		// A negative target clamps to 0. Seeking past FSize is allowed, and FSize only moves once
		// a Write reaches there.
		FPosition = (int) Math.max(0, base + offset);
		return FPosition;
	}
}
