/*
 * Holds OAuth 2 client settings as public fields. Every string starts as SBStrUtils.EmptyString
 * and the grant type as resource owner password; the class has no behaviour of its own.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Settings taken over by TElOAuth2Client.Apply.
 */
public class TElOAuth2Settings extends TObject
{
	public String FAuthURL = SBStrUtils.EmptyString;
	
	public String FClientID = SBStrUtils.EmptyString;
	
	public String FClientSecret = SBStrUtils.EmptyString;
	
	public TSBOAuth2GrantType FGrantType = TSBOAuth2GrantType.oauthResourceOwnerPassword;
	
	public String FRedirectURL = SBStrUtils.EmptyString;
	
	public String FRefreshToken = SBStrUtils.EmptyString;
	
	public String FScope = SBStrUtils.EmptyString;
	
	public String FState = SBStrUtils.EmptyString;
	
	public String FTokenURL = SBStrUtils.EmptyString;
	
	public boolean FUseClientParams;
	
	public TElOAuth2Settings()
	{
	}
}
