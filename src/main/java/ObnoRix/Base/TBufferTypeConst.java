package ObnoRix.Base;

// a typed constant holding a byte buffer
public final class TBufferTypeConst
{
	public byte[] Data;

	public TBufferTypeConst(byte[] Data)
	{
		this.Data = Data;
	}

	public static byte[] assign(TBufferTypeConst c)
	{
		return c.Data;
	}
}
