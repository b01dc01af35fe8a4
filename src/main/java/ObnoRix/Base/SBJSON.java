/*
 * Converts between JSON text and entity trees whose root is an object or an array, and offers
 * typed lookups on object members. Byte input is checked for a zero-byte pattern: only input with
 * nonzero first and second bytes is accepted, decoded from UTF-8 and passed to the string reader.
 * The string reader skips leading whitespace, creates a TElJsonObject or TElJsonArray from the
 * first character and lets that entity parse the rest. Writers check the root class, ask the
 * entity for its text and, for buffers and streams, encode it as UTF-8. Text positions are 1-based
 * and travel in one-element int arrays, so a callee can advance the caller's position.
 */
package ObnoRix.Base;

import org.freepascal.rtl.system;

public final class SBJSON
{
	/**
	 * Message texts for EElJsonError; those holding %s or %d are templates filled by
	 * SBStrUtils.Format from an Object array in placeholder order, e.g. SUnexpectedChar takes the
	 * expected character, the found character and the position.
	 */
	static final String SEmptyValueName = "Empty value name not allowed";
	
	static final String SUnknownEncoding = "Unknown encoding detected";
	
	static final String SNilValue = "Nil values not allowed";
	
	static final String SInvalidJsonTextFormat = "Invalid JSON text format";
	
	static final String SInvalidBooleanValue = "Invalid boolean value [%s]";
	
	static final String SInvalidArrayIndex = "Array index out of bounds: %d";
	
	static final String SInvalidObjectIndex = "Value index out of bounds: %d";
	
	static final String SNameNotFound = "Name \"%s\" was not found";
	
	static final String SInvalidCharacter = "Invalid character \"%s\" at position %d";
	
	static final String SInvalidRoot = "Invalid class of JSON root element (%s)";
	
	static final String SUnexpectedChar = "\"%s\" expected but \"%s\" found at position %d";
	
	static final String SInvalidJsonObjectFormat = "Invalid JSON object format at position %d";
	
	static final String SUnexpectedEndOfString = "Unexpected end of quoted string at position %d";
	
	static final String SUnknownEscapeSequence = "Unknown escape sequence at position %d";
	
	static final String SInvalidValueFormat = "Invalid JSON value format at position %d";
	
	static final String SInvalidLiteralName = "String \"%s\" is not a valid literal name at position %d";
	
	static final String SInvalidNumberValue = "\"%s\" is not a valid number at position %d";
	
	static final String SUnsupportedEncoding = "Unsupported encoding detected %s";
	
	public SBJSON()
	{
	}
	
	/**
	 * Spellings of the three JSON literals and a carriage-return line-feed pair.
	 */
	static final String ValueNull = "null";
	
	static final String ValueFalse = "false";
	
	static final String ValueTrue = "true";
	
	static final String CRLF = "\r\n";
	
	/**
	 * Rejects null or empty text and accepts only a root starting with "{" or "[" after
	 * whitespace. Parsing of the body is left to the created entity's own Read, which receives the
	 * text, the shared position holder and the last valid position.
	 */
	public static final TElJsonEntity Read(String Text)
	{
		int Len = (Text == null) ? 0 :Text.length();
		if( Len == 0 )
		{
			throw new EElJsonError("Invalid JSON text format");
		}
		// Positions are 1-based, so each character access subtracts one; LastIndex is therefore
		// the text length.
		int Index = 1;
		int LastIndex = Len;
		int[] indexHolder = new int[1];
		indexHolder[0] = Index;
		SkipWhitespaces( Text, indexHolder, LastIndex );
		Index = indexHolder[0];
		// Equality means the opening bracket is the final character, so a lone "{" or "[" is
		// rejected before any entity is created.
		if( LastIndex <= Index )
		{
			throw new EElJsonError("Invalid JSON text format");
		}
		TElJsonEntity result = null;
		if( Text.charAt( Index - 1 ) == (char) (0x7b) )
		{
			result = new TElJsonObject();
		}
		else if( Text.charAt( Index - 1 ) == (char) (0x5b) )
		{
			result = new TElJsonArray();
		}
		else
		{
			Object[] formatArgs = new Object[2];
			formatArgs[0] = Character.valueOf(Text.charAt( Index - 1 ));
			formatArgs[1] = Integer.valueOf(Index);
			throw new EElJsonError(SBStrUtils.Format(SInvalidCharacter,formatArgs));
		}
		try
		{
			int[] readIndex = new int[1];
			readIndex[0] = Index;
			result.Read( Text, readIndex, LastIndex );
			Index = readIndex[0];
		}
		catch (Throwable e)
		{
			// A partially built entity is released through FreeAndNil before the original error is
			// rethrown, so the caller never receives a half-read tree.
			Object[] freeHolder = new Object[1];
			freeHolder[0] = result;
			SBUtils.FreeAndNil( freeHolder );
			result = (TElJsonEntity) freeHolder[0];
			throw e;
		}
		return result;
	}
	
	public static final TElJsonEntity Read(byte[] Buffer)
	{
		TElJsonEntity result = Read( Buffer, 0, ((Buffer == null) ? 0 : Buffer.length) );
		return result;
	}
	
	/**
	 * The encoding is judged only from which of the first bytes are zero, since JSON text starts
	 * with ASCII: 00 00 gives UTF-32BE, 00 xx gives UTF-16BE, xx xx is treated as UTF-8, and xx 00
	 * needs bytes three and four. Every non-UTF-8 result raises an error naming the encoding.
	 */
	public static final TElJsonEntity Read(byte[] Buffer, int StartIndex, int Length)
	{
		byte[] TempBuffer = new byte[0];
		String S = "";
		// A range past the buffer end is clamped rather than rejected: a 10-byte buffer with
		// StartIndex 4 and Length 20 gives Length 6. A null buffer with StartIndex 0 clamps to 0
		// and then fails the length check below.
		if( ((Buffer == null) ? 0 :Buffer.length) < (StartIndex + Length) )
		{
			Length = ((Buffer == null) ? 0 : Buffer.length) - StartIndex;
		}
		if( Length < 2 )
		{
			throw new EElJsonError("Invalid JSON text format");
		}
		// Masking with 0xff gives the unsigned byte value so the zero tests are unaffected by
		// sign.
		short First = (short) ((Buffer[StartIndex] & 0xff));
		short Second = (short) ((Buffer[StartIndex + 1] & 0xff));
		if( (First == 0x00) && (Second == 0x00) )
		{
			Object[] formatArgs = new Object[1];
			formatArgs[0] = "UTF-32BE";
			throw new EElJsonError(SBStrUtils.Format(SUnsupportedEncoding,formatArgs));
		}
		else if( (First == 0x00) && (Second != 0x00) )
		{
			Object[] formatArgs = new Object[1];
			formatArgs[0] = "UTF-16BE";
			throw new EElJsonError(SBStrUtils.Format(SUnsupportedEncoding,formatArgs));
		}
		else if( (First != 0x00) && (Second != 0x00) )
		{
			// The selected bytes are copied into their own array so the UTF-8 decoder sees exactly
			// the requested range.
			TempBuffer = (byte[]) system.fpc_setlength_dynarr_generic( TempBuffer, new byte[Length], false, true );
			SBUtils.Move( Buffer, StartIndex, TempBuffer, 0, Length );
			S = SBStrUtils.UTF8ToStr( TempBuffer );
			TempBuffer = new byte[0];
		}
		else if( Length >= 4 )
		{
			// Reached only when the first byte is nonzero and the second is zero; 00 00 next means
			// UTF-32LE, xx 00 next means UTF-16LE, any other pair is an unknown encoding.
			First = (short) ((Buffer[StartIndex + 2] & 0xff));
			Second = (short) ((Buffer[StartIndex + 3] & 0xff));
			if( (First == 0x00) && (Second == 0x00) )
			{
				Object[] formatArgs = new Object[1];
				formatArgs[0] = "UTF-32LE";
				throw new EElJsonError(SBStrUtils.Format(SUnsupportedEncoding,formatArgs));
			}
			else if( (First != 0x00) && (Second == 0x00) )
			{
				Object[] formatArgs = new Object[1];
				formatArgs[0] = "UTF-16LE";
				throw new EElJsonError(SBStrUtils.Format(SUnsupportedEncoding,formatArgs));
			}
			else
			{
				throw new EElJsonError("Unknown encoding detected");
			}
		}
		else
		{
			// Two or three bytes in the xx 00 pattern cannot be classified and count as malformed
			// text.
			throw new EElJsonError("Invalid JSON text format");
		}
		TElJsonEntity result = Read( S );
		return result;
	}
	
	/**
	 * Only object and array roots are written; the entity's Write gets false and zero indentation
	 * settings, producing text without indentation.
	 */
	public static final  String Write(TElJsonEntity Entity)
	{
		String result = "";
		if( !(Entity instanceof TElJsonObject) && !(Entity instanceof TElJsonArray) )
		{
			Object[] formatArgs = new Object[1];
			formatArgs[0] = Entity.getClass().getCanonicalName();
			throw new EElJsonError(SBStrUtils.Format(SInvalidRoot,formatArgs));
		}
		result = Entity.Write( false, (char) 0, (byte) 0, (short) 0 );
		return result;
	}
	
	public static final  String Write(TElJsonEntity Entity, char IndentChar, int CharsPerIndentLevel)
	{
		String result = "";
		if( !(Entity instanceof TElJsonObject) && !(Entity instanceof TElJsonArray) )
		{
			Object[] formatArgs = new Object[1];
			formatArgs[0] = Entity.getClass().getCanonicalName();
			throw new EElJsonError(SBStrUtils.Format(SInvalidRoot,formatArgs));
		}
		// The indent count is truncated to one byte, so 300 becomes 44 and 256 becomes 0.
		result = Entity.Write( true, IndentChar, (byte) (CharsPerIndentLevel & 0xff), (short) 0 );
		return result;
	}
	
	/**
	 * Buffer is a one-element holder so the array can be replaced when it is too small. The result
	 * is the number of UTF-8 bytes written at StartIndex, which can exceed the character count of
	 * the text.
	 */
	public static final int Write(TElJsonEntity Entity, byte[][] Buffer, int StartIndex)
	{
		int result;
		byte[] Encoded = new byte[0];
		Encoded = SBStrUtils.StrToUTF8( Write( Entity ) );
		result = ((Encoded == null) ? 0 : Encoded.length);
		// Growth happens only when the room after StartIndex is short: a 10-byte buffer,
		// StartIndex 8 and 5 encoded bytes gives 2 < 5, so the array is resized to 13.
		if( (((Buffer[0] == null) ? 0 : Buffer[0].length) - StartIndex) < result )
		{
			Buffer[0] = (byte[]) system.fpc_setlength_dynarr_generic( Buffer[0], new byte[StartIndex + result], false, true );
		}
		SBUtils.Move( Encoded, 0, Buffer[0], StartIndex, result );
		return result;
	}
	
	public static final int Write(TElJsonEntity Entity, char IndentChar, int CharsPerIndentLevel, byte[][] Buffer, int StartIndex)
	{
		int result;
		byte[] Encoded = new byte[0];
		Encoded = SBStrUtils.StrToUTF8( Write( Entity, IndentChar, CharsPerIndentLevel ) );
		result = ((Encoded == null) ? 0 : Encoded.length);
		if( (((Buffer[0] == null) ? 0 : Buffer[0].length) - StartIndex) < result )
		{
			Buffer[0] = (byte[]) system.fpc_setlength_dynarr_generic( Buffer[0], new byte[StartIndex + result], false, true );
		}
		SBUtils.Move( Encoded, 0, Buffer[0], StartIndex, result );
		return result;
	}
	
	/**
	 * The whole encoded text is written in a single call and its byte count returned.
	 */
	public static final int Write(TElJsonEntity Entity, TElStream Stream)
	{
		int result;
		byte[] Encoded = new byte[0];
		Encoded = SBStrUtils.StrToUTF8( Write( Entity ) );
		result = ((Encoded == null) ? 0 : Encoded.length);
		Stream.Write( Encoded, 0, result );
		return result;
	}
	
	public static final int Write(TElJsonEntity Entity, char IndentChar, int CharsPerIndentLevel, TElStream Stream)
	{
		int result;
		byte[] Encoded = new byte[0];
		Encoded = SBStrUtils.StrToUTF8( Write( Entity, IndentChar, CharsPerIndentLevel ) );
		result = ((Encoded == null) ? 0 : Encoded.length);
		Stream.Write( Encoded, 0, result );
		return result;
	}
	
	/**
	 * A missing name and a member that is not a string value are handled alike: both raise the
	 * not-found error when requested, otherwise Def is returned. A null from GetValueIfExists
	 * fails the instanceof test and takes the same path.
	 */
	public static final String GetObjectStringProp(TElJsonObject Obj, String Name, String Def, boolean RaiseExceptionIfNotFound)
	{
		String result = "";
		TElJsonEntity Ent = null;
		Ent = Obj.GetValueIfExists( Name );
		if( Ent instanceof TElJsonValue )
		{
			if( ((TElJsonValue)Ent).GetIsString() )
			{
				result = ((TElJsonValue)Ent).GetAsString();
				return result;
			}
		}
		if( RaiseExceptionIfNotFound )
		{
			Object[] formatArgs = new Object[1];
			formatArgs[0] = new String(Name);
			throw new EElJsonError(SBStrUtils.Format(SNameNotFound,formatArgs));
		}
		result = Def;
		return result;
	}
	
	public static final int GetObjectIntProp(TElJsonObject Obj, String Name, int Def, boolean RaiseExceptionIfNotFound)
	{
		int result;
		TElJsonEntity Ent = null;
		Ent = Obj.GetValueIfExists( Name );
		if( Ent instanceof TElJsonValue )
		{
			if( ((TElJsonValue)Ent).GetIsNumber() )
			{
				// The int cast keeps only the low 32 bits if GetAsInteger yields a wider value;
				// GetObjectInt64Prop below keeps the full value.
				result = (int) (((TElJsonValue)Ent).GetAsInteger());
				return result;
			}
		}
		if( RaiseExceptionIfNotFound )
		{
			Object[] formatArgs = new Object[1];
			formatArgs[0] = new String(Name);
			throw new EElJsonError(SBStrUtils.Format(SNameNotFound,formatArgs));
		}
		result = Def;
		return result;
	}
	
	public static final long GetObjectInt64Prop(TElJsonObject Obj, String Name, long Def, boolean RaiseExceptionIfNotFound)
	{
		long result;
		TElJsonEntity Ent = null;
		Ent = Obj.GetValueIfExists( Name );
		if( Ent instanceof TElJsonValue )
		{
			if( ((TElJsonValue)Ent).GetIsNumber() )
			{
				result = ((TElJsonValue)Ent).GetAsInteger();
				return result;
			}
		}
		if( RaiseExceptionIfNotFound )
		{
			Object[] formatArgs = new Object[1];
			formatArgs[0] = new String(Name);
			throw new EElJsonError(SBStrUtils.Format(SNameNotFound,formatArgs));
		}
		result = Def;
		return result;
	}
	
	public static final boolean GetObjectBooleanProp(TElJsonObject Obj, String Name, boolean Def, boolean RaiseExceptionIfNotFound)
	{
		boolean result;
		TElJsonEntity Ent = null;
		Ent = Obj.GetValueIfExists( Name );
		if( Ent instanceof TElJsonValue )
		{
			if( ((TElJsonValue)Ent).GetIsBoolean() )
			{
				result = ((TElJsonValue)Ent).GetAsBoolean();
				return result;
			}
		}
		if( RaiseExceptionIfNotFound )
		{
			Object[] formatArgs = new Object[1];
			formatArgs[0] = new String(Name);
			throw new EElJsonError(SBStrUtils.Format(SNameNotFound,formatArgs));
		}
		result = Def;
		return result;
	}
	
	/**
	 * Double.toString always includes a fraction or exponent, so 1 becomes "1.0" and 10000000
	 * becomes "1.0E7".
	 */
	static final  String NumberToStr(double N)
	{
		String result = "";
		result = Double.toString(N);
		return result;
	}
	
	/**
	 * Double.parseDouble also accepts forms outside JSON number syntax, such as "NaN", "Infinity",
	 * a trailing "d" and surrounding whitespace.
	 */
	static final double StrToNumber(String S)
	{
		double result;
		result = Double.parseDouble( S );
		return result;
	}
	
	/**
	 * Any parse failure, including a null string, yields false and leaves N[0] unchanged.
	 */
	static final boolean TryStrToNumber(String S, double[] N)
	{
		boolean result;
		try
		{
			N[0] = Double.parseDouble( S );
			result = true;
		}
		catch (Throwable e)
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * The digits are prefixed and parsed by SBStrUtils.TryStrToInt; C[0] is zero on failure and
	 * the parsed code cast to char on success, e.g. "0041" gives the letter A.
	 */
	static final boolean TryStrToChar(String S, char[] C)
	{
		boolean result;
		C[0] = (char) 0;
		String prefix = "";
		String[] holder = new String[1];
		system.fpc_initialize_array_unicodestring( holder, 0 );
		holder[0] = prefix;
		// "$" marks the digits as hexadecimal
		system.fpc_unicodestr_concat( holder, "$", S );
		prefix = holder[0];
		int[] code = new int[1];
		result = SBStrUtils.TryStrToInt( prefix, code );
		if( result )
		{
			C[0] = (char) code[0];
		}
		return result;
	}
	
	/**
	 * Space, "!", 0x23 to 0x5b and everything from 0x5d upward pass through unescaped; control
	 * characters below 0x20, the double quote and the backslash need escaping. Non-ASCII
	 * characters are kept as they are.
	 */
	static final boolean AllowedChar(char C)
	{
		boolean result;
		if( ((C == (char) (0x20)) || (C == (char) (0x21))) || ((C >= (char) (0x23)) && (C <= (char) (0x5b))) || (C >= (char) (0x5d)) )
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * Wraps the text in double quotes, copying allowed characters and escaping the rest; null
	 * gives an empty quoted string.
	 */
	static final  String QuoteString(String S)
	{
		String result = "";
		StringBuilder SB = new StringBuilder("\"");
		int len;
		if( S == null )
		{
			len = 0;
		}
		else
		{
			len = S.length();
		}
		for( int I = 1,last = len; I <= last; I ++ )
		{
			if( AllowedChar( S.charAt( I - 1 ) ) )
			{
				SB.append(S.charAt( I - 1 ));
			}
			else
			{
				// cases are character codes minus 7
				switch( (int)S.charAt( I - 1 ) - 7 )
				{
					case 1:
						SB.append("\\b");
						break;
					case 2:
						SB.append("\\t");
						break;
					case 3:
						SB.append("\\n");
						break;
					case 5:
						SB.append("\\f");
						break;
					case 6:
						SB.append("\\r");
						break;
					case 27:
						SB.append("\\\"");
						break;
					case 40:
						SB.append("\\/");
						break;
					case 85:
						SB.append("\\\\");
						break;
					default:
						SB.append("\\u");
						SB.append(SBUtils.IntToHex( S.charAt( I - 1 ), 4 ));
						break;
				}
			}
		}
		SB.append( (char) (0x22) );
		result = SB.toString();
		return result;
	}
	
	/**
	 * Index must point at the opening double quote; on success the unescaped content is returned
	 * and Index is left just past the closing quote. Reaching LastIndex without a closing quote,
	 * including after a trailing backslash, raises the end-of-string error.
	 */
	static final  String ExtractQuotedString(String S, int[] Index, int LastIndex)
	{
		String result = "";
		StringBuilder SB = new StringBuilder("");
		if( S.charAt( Index[0] - 1 ) != (char) (0x22) )
		{
			Object[] formatArgs = new Object[3];
			formatArgs[0] = Character.valueOf((char) (0x22));
			formatArgs[1] = Character.valueOf(S.charAt( Index[0] - 1 ));
			formatArgs[2] = Integer.valueOf(Index[0]);
			throw new EElJsonError(SBStrUtils.Format(SUnexpectedChar,formatArgs));
		}
		Index[0] += 1;
		scan:
		while( Index[0] <= LastIndex )
		{
			// cases are character codes minus 34
			switch( (char) ((int)S.charAt( Index[0] - 1 ) - 34) )
			{
				// Offset 0 is the closing double quote. Characters below 34 wrap around in the
				// char cast and fall to the default branch, so raw control characters are copied
				// unchanged.
				case (char) (0x00):
					Index[0] += 1;
					result = SB.toString();
					return result;
				// Offset 0x3a is the backslash; the next character selects the escape, and a
				// backslash in the last position stops the scan.
				case (char) (0x3a):
					Index[0] += 1;
					if( Index[0] > LastIndex )
					{
						break scan;
					}
					// Escapes map by offset: quote, slash and backslash to themselves; b, f, n, r
					// and t to backspace, form feed, line feed, carriage return and tab; u starts
					// a four-digit hex code.
					switch( (char) ((int)S.charAt( Index[0] - 1 ) - 34) )
					{
						case (char) (0x00):
							SB.append( (char) (0x22) );
							break;
						case (char) (0x0d):
							SB.append( (char) (0x2f) );
							break;
						case (char) (0x3a):
							SB.append( (char) (0x5c) );
							break;
						case (char) (0x40):
							SB.append( (char) (0x08) );
							break;
						case (char) (0x44):
							SB.append( (char) (0x0c) );
							break;
						case (char) (0x4c):
							SB.append( (char) (0x0a) );
							break;
						case (char) (0x50):
							SB.append( (char) (0x0d) );
							break;
						case (char) (0x52):
							SB.append( (char) (0x09) );
							break;
						case (char) (0x53):
							// The four hex digits must lie within LastIndex: with Index on "u" at
							// 10, positions 11 to 14 are read and LastIndex must be at least 14.
							if( (LastIndex - Index[0]) >= 4 )
							{
								char[] chHolder = new char[1];
								String hexDigits;
								hexDigits = SBStrUtils.Copy( S, Index[0] + 1, 4 );
								if( !TryStrToChar( hexDigits, chHolder ) )
								{
									Object[] formatArgs = new Object[1];
									formatArgs[0] = Integer.valueOf(Index[0] - 1);
									throw new EElJsonError(SBStrUtils.Format(SUnknownEscapeSequence,formatArgs));
								}
								char Ch  = chHolder[0];
								SB.append(Ch);
								// Index ends on the last hex digit; the shared increment after the
								// switch moves past it.
								Index[0] += 4;
							}
							else
							{
								Object[] formatArgs = new Object[1];
								formatArgs[0] = Integer.valueOf(Index[0] - 1);
								throw new EElJsonError(SBStrUtils.Format(SUnknownEscapeSequence,formatArgs));
							}
							break;
						default:
							Object[] formatArgs = new Object[1];
							formatArgs[0] = Integer.valueOf(Index[0] - 1);
							throw new EElJsonError(SBStrUtils.Format(SUnknownEscapeSequence,formatArgs));
					}
					break;
				default:
					SB.append(S.charAt( Index[0] - 1 ));
					break;
			}
			Index[0] += 1;
		}
		// Reports the position one past LastIndex where the scan ran out.
		Object[] formatArgs = new Object[1];
		formatArgs[0] = Integer.valueOf(Index[0]);
		throw new EElJsonError(SBStrUtils.Format(SUnexpectedEndOfString,formatArgs));
	}
	
	/**
	 * Tab, line feed, carriage return and space are the only whitespace characters recognised.
	 */
	static final boolean IsWhitespace(char C)
	{
		boolean result;
		if( (C == (char) (0x09)) || (C == (char) (0x0a)) || (C == (char) (0x0d)) || (C == (char) (0x20)) )
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * Advances Index past whitespace and returns true when a non-whitespace character remains at
	 * or before LastIndex; otherwise Index ends at LastIndex + 1 and the result is false.
	 */
	static final boolean SkipWhitespaces(String Text, int[] Index, int LastIndex)
	{
		boolean result;
		while( (Index[0] <= LastIndex) && IsWhitespace( Text.charAt( Index[0] - 1 ) ) )
		{
			Index[0] += 1;
		}
		if( Index[0] > LastIndex )
		{
			result = false;
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * True for comma, "]", "}" and the whitespace set of IsWhitespace.
	 */
	static final boolean IsEndChar(char C)
	{
		boolean result;
		if( (C == (char) (0x2c)) || (C == (char) (0x5d)) || (C == (char) (0x7d)) || IsWhitespace( C ) )
		{
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}
	
}
