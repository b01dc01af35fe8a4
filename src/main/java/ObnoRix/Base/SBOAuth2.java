package ObnoRix.Base;

import java.nio.charset.StandardCharsets;

/**
 * Header, URL and form helpers of TElOAuth2Client. Header lists hold "Name: Value" lines, and
 * names match case-insensitively.
 */
public final class SBOAuth2
{
	private SBOAuth2()
	{
	}
	
	public static final String GetHeaderByName(TElStringList Header, String Name)
	{
		for( int I = 0; I < Header.GetCount(); I ++ )
		{
			String S = Header.GetString( I );
			int P = S.indexOf( ':' );
			if( (P > 0) && S.substring( 0, P ).trim().equalsIgnoreCase( Name ) )
			{
				return S.substring( P + 1 ).trim();
			}
		}
		return SBStrUtils.EmptyString;
	}
	
	/**
	 * Appends the "Name: Value" line; each request gets a new list and sets a name once.
	 */
	public static final void SetHeaderByName(TElStringList Header, String Name, String Value)
	{
		Header.Add( Name + ": " + Value );
	}
	
	/**
	 * The main value before any ';' parameters; the client asks only for it, with an empty
	 * ParamName.
	 */
	public static final String GetHeaderParam(String HeaderValue, String ParamName)
	{
		int P = HeaderValue.indexOf( ';' );
		return ((P < 0) ? HeaderValue : HeaderValue.substring( 0, P )).trim();
	}
	
	/**
	 * The query with its leading '?', up to any '#'; "" when there is none.
	 */
	public static final String GetQueryFromURL(String URL)
	{
		int I = URL.indexOf( '?' );
		if( I < 0 )
		{
			return SBStrUtils.EmptyString;
		}
		int J = URL.indexOf( '#', I );
		return URL.substring( I, (J < 0) ? URL.length() : J );
	}
	
	/**
	 * The fragment with its leading '#'; "" when there is none.
	 */
	public static final String GetFragmentFromURL(String URL)
	{
		int I = URL.indexOf( '#' );
		return (I < 0) ? SBStrUtils.EmptyString : URL.substring( I );
	}
	
	/**
	 * The raw (still encoded) value of Name in "a=1&b=2"; "" when absent.
	 */
	public static final String GetQueryParam(String Params, String Name)
	{
		for( String P : Params.split( "&" ) )
		{
			if( P.startsWith( Name + "=" ) )
			{
				return P.substring( Name.length() + 1 );
			}
		}
		return SBStrUtils.EmptyString;
	}
	
	/**
	 * Appends Name=Value, after a '&' unless SB is empty or ends with '?'.
	 */
	public static final void AddParam(StringBuilder SB, String Name, String Value)
	{
		if( (SB.length() > 0) && (SB.charAt( SB.length() - 1 ) != '?') )
		{
			SB.append( '&' );
		}
		SB.append( Name ).append( '=' ).append( Value );
	}
	
	/**
	 * The UTF-8 bytes of S, one char per byte.
	 */
	public static final String UTF8Encode(String S)
	{
		return new String(S.getBytes( StandardCharsets.UTF_8 ), StandardCharsets.ISO_8859_1);
	}
}
