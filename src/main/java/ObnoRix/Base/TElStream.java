package ObnoRix.Base;

import org.freepascal.rtl.TObject;

// base stream; subclasses override Read, Write and Seek
public class TElStream extends TObject
{
	public TElStream() {}

	// returns the number of bytes read, 0 at the end
	public int Read(byte[] buf, int off, int count)
	{
		return 0;
	}

	public void Write(byte[] buf, int off, int count) {}

	public long Seek(long offset, TSBSeekOrigin origin)
	{
		return 0;
	}

	public long GetPosition()
	{
		return Seek(0, TSBSeekOrigin.soFromCurrent);
	}

	public void SetPosition(long p)
	{
		Seek(p, TSBSeekOrigin.soFromBeginning);
	}

	public long GetLength()
	{
		long pos = Seek(0, TSBSeekOrigin.soFromCurrent);
		long result = Seek(0, TSBSeekOrigin.soFromEnd);
		Seek(pos, TSBSeekOrigin.soFromBeginning);
		return result;
	}
}
