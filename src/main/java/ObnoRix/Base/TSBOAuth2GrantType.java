/*
 * The four OAuth 2 grant types, in the order of their ordinals.
 */
package ObnoRix.Base;

public enum TSBOAuth2GrantType
{
	oauthAuthorizationCode,
	oauthImplicit,
	oauthClientCredentials,
	oauthResourceOwnerPassword
}
