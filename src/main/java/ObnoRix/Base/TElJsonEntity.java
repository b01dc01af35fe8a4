package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Base of the JSON tree. Read starts at the 1-based position Index[0] and leaves it just past the
 * entity; Write returns the entity's text at nesting level IndentLevel.
 */
public abstract class TElJsonEntity extends TObject
{
	public abstract void Read(String Text, int[] Index, int LastIndex);
	
	public abstract String Write(boolean Pretty, char IndentChar, byte CharsPerIndentLevel, short IndentLevel);
	
	static final EElJsonError FormatError(String Template, Object[] Args)
	{
		return new EElJsonError(SBStrUtils.Format(Template, Args));
	}
	
	/**
	 * Skips whitespace, then reads an object, an array or a value, picked by its first character.
	 */
	static final TElJsonEntity ReadEntity(String Text, int[] Index, int LastIndex)
	{
		if( !SBJSON.SkipWhitespaces( Text, Index, LastIndex ) )
		{
			throw FormatError(SBJSON.SInvalidValueFormat, new Object[]{ Integer.valueOf(Index[0]) });
		}
		TElJsonEntity result;
		char C = Text.charAt( Index[0] - 1 );
		if( C == (char) (0x7b) )
		{
			result = new TElJsonObject();
		}
		else if( C == (char) (0x5b) )
		{
			result = new TElJsonArray();
		}
		else
		{
			result = new TElJsonValue();
		}
		result.Read( Text, Index, LastIndex );
		return result;
	}
	
	/**
	 * Skips whitespace and returns the next character, which must exist.
	 */
	static final char NextChar(String Text, int[] Index, int LastIndex)
	{
		if( !SBJSON.SkipWhitespaces( Text, Index, LastIndex ) )
		{
			throw FormatError(SBJSON.SInvalidJsonObjectFormat, new Object[]{ Integer.valueOf(Index[0]) });
		}
		return Text.charAt( Index[0] - 1 );
	}
	
	/**
	 * Pretty output only: a line break and the indent of the given level.
	 */
	static final String LineBreak(boolean Pretty, char IndentChar, byte CharsPerIndentLevel, int Level)
	{
		if( !Pretty )
		{
			return "";
		}
		return SBJSON.CRLF + String.valueOf(IndentChar).repeat((CharsPerIndentLevel & 0xff) * Level);
	}
}
