package ObnoRix.Base;

/**
 * A primitive ASN.1 tag whose content is held by a data source, already in DER order.
 */
public class TElASN1SimpleTag extends TElASN1CustomTag
{
	protected TElASN1DataSource FDataSource;

	public TElASN1SimpleTag()
	{
		super();
		FDataSource = new TElASN1DataSource();
	}

	public TElASN1DataSource GetDataSource()
	{
		return FDataSource;
	}

	public byte[] GetContent()
	{
		return FDataSource.ToBuffer();
	}

	public void SetContent(byte[] Value)
	{
		FDataSource.Init(Value);
	}

	protected final byte[] GetHeader()
	{
		return FWriteHeader ? ComposeHeader(FDataSource.GetSize()) : SBUtils.EmptyArray();
	}

	@Override
	protected long GetEncodedLen()
	{
		return GetHeader().length + FDataSource.GetSize();
	}

	/**
	 * When Size is too small nothing is written, Size gets the length needed and false is returned.
	 */
	@Override
	public boolean SaveToBuffer(byte[][] Buffer, int StartIndex, int[] Size)
	{
		byte[] Header = GetHeader();
		byte[] Content;
		int Len = (int) (Header.length + FDataSource.GetSize());
		if (Size[0] < Len)
		{
			Size[0] = Len;
			return false;
		}
		Content = GetContent();
		SBUtils.Move(Header, 0, Buffer[0], StartIndex, Header.length);
		SBUtils.Move(Content, 0, Buffer[0], StartIndex + Header.length, Content.length);
		Size[0] = Len;
		return true;
	}

	@Override
	public void SaveToStream(TElStream Stream)
	{
		byte[] Header = GetHeader();
		byte[] Content = GetContent();
		Stream.Write(Header, 0, Header.length);
		Stream.Write(Content, 0, Content.length);
	}
}
