/*
 * Holds the compressed content as an ordered list of data sources, read by index; this class never
 * adds to the list.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElPKCS7CompressedData extends TObject
{
	ArrayList FCompressedContentParts = new ArrayList();

	public final int GetCompressedContentPartCount()
	{
		return FCompressedContentParts.GetCount();
	}

	public final TElASN1DataSource GetCompressedContentPart(int Index)
	{
		return (TElASN1DataSource) FCompressedContentParts.GetItem(Index);
	}
}
