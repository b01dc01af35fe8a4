/*
 * Parses a JSON object from text into two parallel lists, names and values, and writes it back in
 * the same order. Read steps through each name, colon, value and separator, building each value
 * with ReadEntity. Write quotes each name and asks each value to write itself one level deeper.
 * Lookups by name go through IndexOf into the values list.
 */
package ObnoRix.Base;

/**
 * Members in text order; a repeated name is kept twice and IndexOf finds the first.
 */
public class TElJsonObject extends TElJsonEntity
{
	protected ArrayList FNames = new ArrayList();
	
	protected ArrayList FValues = new ArrayList();
	
	public TElJsonObject()
	{
	}
	
	@Override
	public void Read(String Text, int[] Index, int LastIndex)
	{
		Index[0] += 1;
		// 0x7d is '}'. NextChar skips whitespace before the test.
		char C = NextChar( Text, Index, LastIndex );
		if( C == (char) (0x7d) )
		{
			Index[0] += 1;
			return;
		}
		while( true )
		{
			String Name = SBJSON.ExtractQuotedString( Text, Index, LastIndex );
			C = NextChar( Text, Index, LastIndex );
			if( C != (char) (0x3a) )
			{
				// The error reports the expected ':', the character actually found and its
				// position.
				throw FormatError(SBJSON.SUnexpectedChar, new Object[]{ Character.valueOf((char) (0x3a)), Character.valueOf(C), Integer.valueOf(Index[0]) });
			}
			Index[0] += 1;
			FNames.Add( Name );
			FValues.Add( ReadEntity( Text, Index, LastIndex ) );
			C = NextChar( Text, Index, LastIndex );
			Index[0] += 1;
			if( C == (char) (0x7d) )
			{
				return;
			}
			if( C != (char) (0x2c) )
			{
				throw FormatError(SBJSON.SInvalidJsonObjectFormat, new Object[]{ Integer.valueOf(Index[0] - 1) });
			}
			// Called only to skip whitespace after the comma; the character it returns is not
			// used.
			NextChar( Text, Index, LastIndex );
		}
	}
	
	@Override
	public String Write(boolean Pretty, char IndentChar, byte CharsPerIndentLevel, short IndentLevel)
	{
		StringBuilder SB = new StringBuilder("{");
		for( int I = 0; I < FNames.GetCount(); I ++ )
		{
			if( I > 0 )
			{
				SB.append( (char) (0x2c) );
			}
			SB.append( LineBreak( Pretty, IndentChar, CharsPerIndentLevel, IndentLevel + 1 ) );
			SB.append( SBJSON.QuoteString( (String) FNames.GetItem( I ) ) );
			// Pretty output puts a space after the colon, as in {"a": 1}; compact output gives
			// {"a":1}.
			SB.append( Pretty ? ": " : ":" );
			SB.append( ValueAtIndex( I ).Write( Pretty, IndentChar, CharsPerIndentLevel, (short) (IndentLevel + 1) ) );
		}
		if( FNames.GetCount() > 0 )
		{
			SB.append( LineBreak( Pretty, IndentChar, CharsPerIndentLevel, IndentLevel ) );
		}
		SB.append( (char) (0x7d) );
		return SB.toString();
	}
	
	/**
	 * 0-based index of the first member named Name (case-sensitive), or -1.
	 */
	public int IndexOf(String Name)
	{
		return FNames.indexOf( Name );
	}
	
	public TElJsonEntity ValueAtIndex(int Index)
	{
		return (TElJsonEntity) FValues.GetItem( Index );
	}
	
	public TElJsonEntity GetValueIfExists(String Name)
	{
		int I = IndexOf( Name );
		// A name that is not present yields null.
		return (I < 0) ? null : ValueAtIndex( I );
	}
}
