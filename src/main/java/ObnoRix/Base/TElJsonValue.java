package ObnoRix.Base;

/**
 * A string, number, boolean or null. FValue holds a String, a Double, a Boolean or null.
 */
public class TElJsonValue extends TElJsonEntity
{
	protected Object FValue;
	
	public TElJsonValue()
	{
	}
	
	/**
	 * A quoted string, or a bare token running up to the next end character: null, true, false or
	 * a number starting with '-' or a digit.
	 */
	@Override
	public void Read(String Text, int[] Index, int LastIndex)
	{
		if( Text.charAt( Index[0] - 1 ) == (char) (0x22) )
		{
			FValue = SBJSON.ExtractQuotedString( Text, Index, LastIndex );
			return;
		}
		int Start = Index[0];
		while( (Index[0] <= LastIndex) && !SBJSON.IsEndChar( Text.charAt( Index[0] - 1 ) ) )
		{
			Index[0] += 1;
		}
		String Token = Text.substring( Start - 1, Index[0] - 1 );
		double[] N = new double[1];
		if( Token.isEmpty() )
		{
			throw FormatError(SBJSON.SInvalidValueFormat, new Object[]{ Integer.valueOf(Start) });
		}
		else if( Token.equals( SBJSON.ValueNull ) )
		{
			FValue = null;
		}
		else if( Token.equals( SBJSON.ValueTrue ) || Token.equals( SBJSON.ValueFalse ) )
		{
			FValue = Boolean.valueOf(Token.equals( SBJSON.ValueTrue ));
		}
		else if( (Token.charAt( 0 ) != (char) (0x2d)) && !Character.isDigit( Token.charAt( 0 ) ) )
		{
			throw FormatError(SBJSON.SInvalidLiteralName, new Object[]{ Token, Integer.valueOf(Start) });
		}
		else if( SBJSON.TryStrToNumber( Token, N ) )
		{
			FValue = Double.valueOf(N[0]);
		}
		else
		{
			throw FormatError(SBJSON.SInvalidNumberValue, new Object[]{ Token, Integer.valueOf(Start) });
		}
	}
	
	@Override
	public String Write(boolean Pretty, char IndentChar, byte CharsPerIndentLevel, short IndentLevel)
	{
		if( FValue instanceof String )
		{
			return SBJSON.QuoteString( (String) FValue );
		}
		if( FValue instanceof Double )
		{
			return SBJSON.NumberToStr( GetAsNumber() );
		}
		if( FValue instanceof Boolean )
		{
			return GetAsBoolean() ? SBJSON.ValueTrue : SBJSON.ValueFalse;
		}
		return SBJSON.ValueNull;
	}
	
	public boolean GetIsString()
	{
		return FValue instanceof String;
	}
	
	public boolean GetIsNumber()
	{
		return FValue instanceof Double;
	}
	
	public boolean GetIsBoolean()
	{
		return FValue instanceof Boolean;
	}
	
	public String GetAsString()
	{
		return (String) FValue;
	}
	
	public double GetAsNumber()
	{
		return ((Double) FValue).doubleValue();
	}
	
	/**
	 * The number with its fraction cut off.
	 */
	public long GetAsInteger()
	{
		return (long) GetAsNumber();
	}
	
	public boolean GetAsBoolean()
	{
		return ((Boolean) FValue).booleanValue();
	}
}
