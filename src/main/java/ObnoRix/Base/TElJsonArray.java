/*
 * Reads and writes a JSON array as a list of child entities, handing each element to ReadEntity
 * when reading and to the child's own Write when writing.
 */
package ObnoRix.Base;

public class TElJsonArray extends TElJsonEntity
{
	protected ArrayList FItems = new ArrayList();
	
	public TElJsonArray()
	{
	}
	
	@Override
	public void Read(String Text, int[] Index, int LastIndex)
	{
		Index[0] += 1;
		// 0x5d is ']', so an empty array is closed at once.
		if( NextChar( Text, Index, LastIndex ) == (char) (0x5d) )
		{
			Index[0] += 1;
			return;
		}
		while( true )
		{
			FItems.Add( ReadEntity( Text, Index, LastIndex ) );
			char C = NextChar( Text, Index, LastIndex );
			// Index moves past the separator before the separator is checked, so on an error Index
			// - 1 is the 1-based position of the bad character.
			Index[0] += 1;
			if( C == (char) (0x5d) )
			{
				return;
			}
			if( C != (char) (0x2c) )
			{
				throw FormatError(SBJSON.SInvalidJsonObjectFormat, new Object[]{ Integer.valueOf(Index[0] - 1) });
			}
		}
	}
	
	@Override
	public String Write(boolean Pretty, char IndentChar, byte CharsPerIndentLevel, short IndentLevel)
	{
		StringBuilder SB = new StringBuilder("[");
		for( int I = 0; I < FItems.GetCount(); I ++ )
		{
			if( I > 0 )
			{
				SB.append( (char) (0x2c) );
			}
			// With Pretty, each element goes on its own line one level deeper and ']' comes back
			// to IndentLevel. Without Pretty the output is compact, such as [1,2].
			SB.append( LineBreak( Pretty, IndentChar, CharsPerIndentLevel, IndentLevel + 1 ) );
			SB.append( ((TElJsonEntity) FItems.GetItem( I )).Write( Pretty, IndentChar, CharsPerIndentLevel, (short) (IndentLevel + 1) ) );
		}
		if( FItems.GetCount() > 0 )
		{
			SB.append( LineBreak( Pretty, IndentChar, CharsPerIndentLevel, IndentLevel ) );
		}
		SB.append( (char) (0x5d) );
		return SB.toString();
	}
}
