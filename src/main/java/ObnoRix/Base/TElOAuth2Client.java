/*
 * Drives an OAuth 2.0 client flow as a state machine that builds requests and parses responses,
 * leaving the HTTP transport to the caller. Start builds the first request for the chosen grant
 * type. Each server reply is then passed to Process, which validates it, stores the tokens it
 * carries, and either returns a follow-up request or reports completion. Refresh builds a
 * refresh-token request, whose reply again goes through Process. All steps share the token, code,
 * state and completion fields, so Start or Refresh must run before Process, and Apply copies a
 * settings object in while resetting token state.
 */
package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElOAuth2Client extends TObject
{
	protected String FAccessToken;
	protected String FAuthURL;
	protected String FClientID;
	protected String FClientSecret;
	/**
	 * Authorization code taken from the redirect; a non-empty value tells Process that the reply
	 * it receives is the token endpoint's answer.
	 */
	protected String FCode;
	/**
	 * Set only when Process returns true, and cleared by Start, Refresh and Apply.
	 */
	protected boolean FComplete;
	protected Date FExpiresAt;
	/**
	 * Lifetime reported by the server (OAuth expires_in, in seconds); 0 when the server did not
	 * send it.
	 */
	protected int FExpiresIn;
	protected TSBOAuth2GrantType FGrantType;
	protected String FPassword;
	protected String FRedirectURL;
	/**
	 * A non-empty value makes Process treat the next reply as a refresh response, so Start clears
	 * it and Refresh requires it.
	 */
	protected String FRefreshToken;
	protected String FScope;
	/**
	 * When non-empty, every authorization request carries it and every reply must echo the same
	 * value, or the reply is rejected.
	 */
	protected String FState;
	protected String FTokenType;
	protected String FTokenURL;
	/**
	 * Chooses where client credentials travel: true puts client_id and client_secret in the form
	 * body, false sends them as a Basic Authorization header; neither happens when the client ID
	 * is empty.
	 */
	protected boolean FUseClientParams;
	protected String FUserName;
	/**
	 * Returns the parsed top-level JSON object, which the caller owns and must free, as
	 * ProcessJsonResponse does in its finally block. A missing Content-Type, a type other than
	 * application/json (compared case-insensitively), a parse failure or a non-object root each
	 * raise EElOAuth2Error 14593. The inner catch also wraps the "must be an object" error, so its
	 * message reaches the caller inside a second "Invalid OAuth response format" prefix.
	 */
	protected final TElJsonObject ParseJsonResponse(TElStringList ResponseHeader, byte[] ResponseBody)
	{
		String S = "";
		TElJsonEntity Root = null;
		try
		{
			S = SBOAuth2.GetHeaderByName(ResponseHeader, "Content-Type");
			if (!(SBStrUtils.StringIsEmpty(S)))
			{
				S = SBOAuth2.GetHeaderParam(S, SBStrUtils.EmptyString);
				if (SBStrUtils.StringEquals(S, "application/json", true))
				{
					try
					{
						Root = SBJSON.Read(ResponseBody);
						if (!(Root instanceof TElJsonObject))
						{
							// A non-object root (an array or scalar) is released before the error
							// so it is not left unowned.
							Object[] rootHolder = new Object[]{Root};
							SBUtils.FreeAndNil(rootHolder);
							Root = (TElJsonEntity)rootHolder[0];
							throw new EElOAuth2Error("JSON root entity must be an object", 14593);
						}
						return (TElJsonObject)Root;
					}
					catch (Throwable e)
					{
						throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{e.getMessage()})), 14593);
					}
				}
				else
					throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{String.format("Invalid response content type: %s", (new Object[]{S}))})), 14593);
			}
			else
				throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"No content type specified in the response header"})), 14593);
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Parses a JSON token response into the token fields. access_token and token_type are required
	 * strings; expires_in, refresh_token and scope are optional and overwrite only when present.
	 * For example, expires_in 3599.6 is rounded to 3600.
	 */
	protected final void ProcessJsonResponse(TElStringList ResponseHeader, byte[] ResponseBody)
	{
		TElJsonObject Root;
		int I = 0;
		TElJsonEntity Value;
		try
		{
			Root = ParseJsonResponse(ResponseHeader, ResponseBody);
			try
			{
				{
					// The state check runs before the error check, so a reply with a wrong or
					// missing state is rejected as malformed even when it also carries a server
					// error.
					if (!(SBStrUtils.StringIsEmpty(FState)))
					{
						I = Root.IndexOf("state");
						if (I < 0)
							throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"Invalid state parameter value"})), 14593);
						Value = Root.ValueAtIndex(I);
						if (!(Value instanceof TElJsonValue) || !((TElJsonValue)Value).GetIsString())
							throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"Invalid state parameter value"})), 14593);
						if (!(SBStrUtils.StringEquals(((TElJsonValue)Value).GetAsString(), FState)))
							throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"Invalid state parameter value"})), 14593);
					}
					// RaiseJsonError always throws, so a reply that contains an error key never
					// updates the token fields.
					if (Root.IndexOf("error") >= 0)
						RaiseJsonError(Root);
					I = Root.IndexOf("access_token");
					if (I < 0)
						throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"No access token returned by authorization server"})), 14593);
					Value = Root.ValueAtIndex(I);
					if (!(Value instanceof TElJsonValue) || !((TElJsonValue)Value).GetIsString())
						throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"Invalid access token value type"})), 14593);
					FAccessToken = ((TElJsonValue)Value).GetAsString();
					I = Root.IndexOf("token_type");
					if (I < 0)
						throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"No token type returned by authorization server"})), 14593);
					Value = Root.ValueAtIndex(I);
					if (!(Value instanceof TElJsonValue) || !((TElJsonValue)Value).GetIsString())
						throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"Invalid token type value type"})), 14593);
					FTokenType = ((TElJsonValue)Value).GetAsString();
					I = Root.IndexOf("expires_in");
					if (I >= 0)
					{
						Value = Root.ValueAtIndex(I);
						if (!(Value instanceof TElJsonValue) || !((TElJsonValue)Value).GetIsNumber())
							throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"Invalid expires value type"})), 14593);
						FExpiresIn = (int)system.fpc_round_real(((TElJsonValue)Value).GetAsNumber());
					}
					I = Root.IndexOf("refresh_token");
					if (I >= 0)
					{
						Value = Root.ValueAtIndex(I);
						if (!(Value instanceof TElJsonValue) || !((TElJsonValue)Value).GetIsString())
							throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"Invalid refresh token value type"})), 14593);
						FRefreshToken = ((TElJsonValue)Value).GetAsString();
					}
					I = Root.IndexOf("scope");
					if (I >= 0)
					{
						Value = Root.ValueAtIndex(I);
						if (!(Value instanceof TElJsonValue) || !((TElJsonValue)Value).GetIsString())
							throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"Invalid scope value type"})), 14593);
						FScope = ((TElJsonValue)Value).GetAsString();
					}
				}
			}
			finally
			{
				// Runs on both success and failure, so the parsed tree is freed whichever check
				// throws.
				Object[] rootHolder = new Object[]{Root};
				SBUtils.FreeAndNil(rootHolder);
				Root = (TElJsonObject)rootHolder[0];
			}
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Extracts the authorization result from the redirect that ends the browser step. Its first
	 * header line may be an HTTP status line, which must be 302 and whose Location header then
	 * supplies the URL. It may also be a request line starting with "GET ", whose target is used.
	 * Any other first line is used as the URL itself.
	 */
	protected final void ProcessUrlResponse(TElStringList ResponseHeader)
	{
		try
		{
			String S = "";
			String Params = "";
			// An empty header list cannot hold a Location field, so it is reported as that case.
			if (ResponseHeader.GetCount() == 0)
				throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"No Location field in the response"})), 14593);
			S = ResponseHeader.GetString(0);
			if (SBStrUtils.StringStartsWith(S, "HTTP/1.", true))
			{
				int I1 = SBStrUtils.StringIndexOf(S, ' ');
				if (I1 >= 1)
				{
					int I2 = SBStrUtils.StringIndexOf(S, ' ', I1 + 1);
					if (I2 >= 1)
					{
						// Keeps the text between the first two spaces, e.g. "302" from "HTTP/1.1
						// 302 Found"; non-numeric text becomes 0 and fails the comparison.
						S = SBStrUtils.StringSubstring(S, I1 + 1, I2 - I1 - 1);
						int HttpResult = SBStrUtils.StrToIntDef(S, 0);
						if (HttpResult != 302)
							throw new EElOAuth2Error(String.format("Invalid HTTP response code received (%d) while %d expected", (new Object[]{Integer.valueOf(HttpResult), Integer.valueOf(302)})), 14592);
					}
				}
				S = SBOAuth2.GetHeaderByName(ResponseHeader, "Location");
				if (SBStrUtils.StringIsEmpty(S))
					throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"No Location field in the response"})), 14593);
			}
			else
				if (SBStrUtils.StringStartsWith(S, "GET ", true))
				{
					int I2 = SBStrUtils.StringLastIndexOf(S, ' ');
					// Takes the target between "GET " and the last space, e.g. "/cb?code=x" from
					// "GET /cb?code=x HTTP/1.1".
					S = SBStrUtils.StringTrim(SBStrUtils.StringSubstring(S, 5, I2 - 4 - 1));
				}
			// The code grant reads its result from the query string. The implicit grant reaches
			// the default branch through the empty case and reads the fragment.
			switch (FGrantType)
			{
				case oauthAuthorizationCode: 
				{
					
					Params = SBOAuth2.GetQueryFromURL(S);
					break;
				}
				
				case oauthImplicit: 
				{
				}
				
				default: 
				{
					
					Params = SBOAuth2.GetFragmentFromURL(S);
					break;
				}
				
			}
			// Checked before the separator is removed, so an absent query or fragment is caught
			// here.
			if (SBStrUtils.StringIsEmpty(Params))
				throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"No authorization result data"})), 14593);
			// drop the leading '?' or '#' separator
			String[] paramsHolder = new String[]{Params};
			system.Delete(paramsHolder, 1, 1);
			Params = paramsHolder[0];
			if (!SBStrUtils.StringIsEmpty(FState))
			{
				// The returned state is URL-decoded before being compared with FState; a missing
				// value counts as a mismatch and raises error 14594.
				S = SBEncoding.URLDecode(SBOAuth2.GetQueryParam(Params, "state"));
				if (SBStrUtils.StringIsEmpty(S) || !(SBStrUtils.StringEquals(S, FState)))
					throw new EElOAuth2Error("Invalid state parameter value", 14594);
			}
			String ErrorParam = SBOAuth2.GetQueryParam(Params, "error");
			if (((ErrorParam == null) ? 0 : ErrorParam.length()) != 0)
				RaiseUrlError(Params);
			// The code and token fields are assigned whether or not the parameters are present, so
			// absent ones overwrite earlier values. A non-numeric or missing expires_in becomes 0.
			FCode = SBEncoding.URLDecode(SBOAuth2.GetQueryParam(Params, "code"));
			FAccessToken = SBEncoding.URLDecode(SBOAuth2.GetQueryParam(Params, "access_token"));
			FTokenType = SBEncoding.URLDecode(SBOAuth2.GetQueryParam(Params, "token_type"));
			FExpiresIn = SBStrUtils.StrToIntDef(SBOAuth2.GetQueryParam(Params, "expires_in"), 0);
			// Refresh token and scope keep their previous values unless the redirect supplies
			// non-empty ones.
			S = SBEncoding.URLDecode(SBOAuth2.GetQueryParam(Params, "refresh_token"));
			if (!(SBStrUtils.StringIsEmpty(S)))
				FRefreshToken = S;
			S = SBEncoding.URLDecode(SBOAuth2.GetQueryParam(Params, "scope"));
			if (!(SBStrUtils.StringIsEmpty(S)))
				FScope = S;
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Always throws. With a string "error" member it raises EElOAuth2ServerError carrying the
	 * optional description and URI and the client's current state; otherwise, or when any member
	 * is not a string, it raises EElOAuth2Error 14593.
	 */
	protected final void RaiseJsonError(TElJsonObject Error)
	{
		try
		{
			String Name = "";
			String Description = "";
			String Uri = "";
			int i = 0;
			TElJsonEntity Value;
			Name = SBStrUtils.EmptyString;
			Description = SBStrUtils.EmptyString;
			Uri = SBStrUtils.EmptyString;
			i = Error.IndexOf("error");
			if (i >= 0)
			{
				Value = Error.ValueAtIndex(i);
				if (!(Value instanceof TElJsonValue) || !((TElJsonValue)Value).GetIsString())
					throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"Invalid error specified value type"})), 14593);
				Name = ((TElJsonValue)Value).GetAsString();
				i = Error.IndexOf("error_description");
				if (i >= 0)
				{
					Value = Error.ValueAtIndex(i);
					if (!(Value instanceof TElJsonValue) || !((TElJsonValue)Value).GetIsString())
						throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"Invalid error description value type"})), 14593);
					Description = ((TElJsonValue)Value).GetAsString();
				}
				i = Error.IndexOf("error_uri");
				if (i >= 0)
				{
					Value = Error.ValueAtIndex(i);
					if (!(Value instanceof TElJsonValue) || !((TElJsonValue)Value).GetIsString())
						throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"Invalid error URI value type"})), 14593);
					Uri = ((TElJsonValue)Value).GetAsString();
				}
				throw new EElOAuth2ServerError(Name, Description, Uri, FState);
			}
			else
				throw new EElOAuth2Error(String.format("Invalid OAuth response format: %s", (new Object[]{"No error specifier received"})), 14593);
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Always throws EElOAuth2ServerError built from the raw, undecoded error parameters. Before
	 * throwing it stores the redirect's state in FState, so the exception and later GetState calls
	 * report the server's value.
	 */
	protected final void RaiseUrlError(String Params)
	{
		try
		{
			String Name = "";
			String Description = "";
			String Uri = "";
			Name = SBOAuth2.GetQueryParam(Params, "error");
			Description = SBOAuth2.GetQueryParam(Params, "error_description");
			Uri = SBOAuth2.GetQueryParam(Params, "error_uri");
			FState = SBOAuth2.GetQueryParam(Params, "state");
			throw new EElOAuth2ServerError(Name, Description, Uri, GetState());
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Consumes one server reply and fills the out-parameters with the next request, if any; it
	 * returns true once the flow has finished. The outputs are first reset to method 0, an empty
	 * URL and an empty body, which is what the caller gets whenever no follow-up is needed.
	 */
	protected final boolean Process(TElStringList ResponseHeader, byte[] ResponseBody, int [] Method, String[] URL, TElStringList RequestHeader, byte[][] RequestBody)
	{
		boolean result = false;
		String S = "";
		StringBuilder SB = new StringBuilder();
		Method[0] = 0;
		URL[0] = SBStrUtils.EmptyString;
		RequestBody[0] = new byte[0];
		result = false;
		// A pending refresh token means this reply answers a Refresh request. The token is cleared
		// before parsing, so it keeps a value afterwards only if the reply carries a new
		// refresh_token.
		if (!(SBStrUtils.StringIsEmpty(FRefreshToken)))
		{
			FRefreshToken = SBStrUtils.EmptyString;
			ProcessJsonResponse(ResponseHeader, ResponseBody);
			FComplete = true;
			result = true;
		}
		else
		{
			switch (FGrantType)
			{
				case oauthAuthorizationCode: 
				{
					
					
					// The second reply of the code flow: FCode was set by the first call, so this
					// one is the token endpoint's JSON, and FCode is cleared again.
					if (!(SBStrUtils.StringIsEmpty(FCode)))
					{
						FCode = SBStrUtils.EmptyString;
						ProcessJsonResponse(ResponseHeader, ResponseBody);
						FComplete = true;
						result = true;
					}
					else
					{
						// The first reply of the code flow: the redirect yields FCode, and the
						// code is exchanged at the token URL with a form POST (method 2, as in
						// Refresh and Start's token requests).
						ProcessUrlResponse(ResponseHeader);
						Method[0] = 2;
						URL[0] = FTokenURL;
						SBOAuth2.SetHeaderByName(RequestHeader, "Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
						if ((!(FUseClientParams)) && (!(SBStrUtils.StringIsEmpty(FClientID))))
						{
							// Basic credentials are the Base64 of "clientid:secret". An empty
							// secret still yields "clientid:".
							S = SBEncoding.Base64EncodeString(FClientID + ":" + FClientSecret, false);
							SBOAuth2.SetHeaderByName(RequestHeader, "Authorization", "Basic " + S);
						}
						SBOAuth2.AddParam(SB, "grant_type", "authorization_code");
						SBOAuth2.AddParam(SB, "code", SBEncoding.URLEncode(FCode));
						SBOAuth2.AddParam(SB, "redirect_uri", SBEncoding.URLEncode(FRedirectURL));
						if ((FUseClientParams) && (!(SBStrUtils.StringIsEmpty(FClientID))))
						{
							SBOAuth2.AddParam(SB, "client_id", SBEncoding.URLEncode(FClientID));
							if (!(SBStrUtils.StringIsEmpty(FClientSecret)))
								SBOAuth2.AddParam(SB, "client_secret", SBEncoding.URLEncode(FClientSecret));
						}
						if (!(SBStrUtils.StringIsEmpty(FState)))
							SBOAuth2.AddParam(SB, "state", SBEncoding.URLEncode(FState));
						RequestBody[0] = SBUtils.BytesOfString(SB.toString());
						// Content-Length is the byte count of the encoded form body.
						SBOAuth2.SetHeaderByName(RequestHeader, "Content-Length", SBStrUtils.IntToStr(RequestBody[0] != null ? RequestBody[0].length : 0));
						result = false;
					}
					break;
				}
				
				// The implicit grant gets its token straight from the redirect, so one reply
				// finishes the flow.
				case oauthImplicit: 
				{
					
					ProcessUrlResponse(ResponseHeader);
					FComplete = true;
					result = true;
					break;
				}
				
				// The empty password case falls through, so password and client-credentials
				// replies are both parsed as JSON token responses.
				case oauthResourceOwnerPassword: 
				{
				}
				
				case oauthClientCredentials: 
				{
					
					ProcessJsonResponse(ResponseHeader, ResponseBody);
					FComplete = true;
					result = true;
					break;
				}
				
				default: 
				{
					break;
				}
				
			}
		}
		return result;
	}
	
	/**
	 * Builds a refresh_token grant request to the token URL and clears the current access token,
	 * type, lifetime and completion flag. FRefreshToken is left as is, so the next Process call
	 * takes its refresh branch. Without a refresh token it throws error 14596 before changing any
	 * token field.
	 */
	protected final void Refresh(int [] Method, String [] URL, TElStringList RequestHeader, byte[][] RequestBody)
	{
		try
		{
			String S = "";
			URL[0] = null;
			RequestBody[0] = null;
			if (SBStrUtils.StringIsEmpty(FRefreshToken))
				throw new EElOAuth2Error("No refresh token returned by authorization server", 14596);
			FAccessToken = SBStrUtils.EmptyString;
			FComplete = false;
			FExpiresIn = 0;
			FTokenType = SBStrUtils.EmptyString;
			Method[0] = 2;
			URL[0] = FTokenURL;
			SBOAuth2.SetHeaderByName(RequestHeader, "Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			if ((!(FUseClientParams)) && (!(SBStrUtils.StringIsEmpty(FClientID))))
			{
				S = SBEncoding.Base64EncodeString(FClientID + ":" + FClientSecret, false);
				SBOAuth2.SetHeaderByName(RequestHeader, "Authorization", "Basic " + S);
			}
			StringBuilder SB = new StringBuilder();
			SBOAuth2.AddParam(SB, "grant_type", "refresh_token");
			SBOAuth2.AddParam(SB, "refresh_token", SBEncoding.URLEncode(FRefreshToken));
			if ((FUseClientParams) && (!(SBStrUtils.StringIsEmpty(FClientID))))
			{
				SBOAuth2.AddParam(SB, "client_id", SBEncoding.URLEncode(FClientID));
				if (!(SBStrUtils.StringIsEmpty(FClientSecret)))
					SBOAuth2.AddParam(SB, "client_secret", SBEncoding.URLEncode(FClientSecret));
			}
			RequestBody[0] = SBUtils.BytesOfString(SB.toString());
			SBOAuth2.SetHeaderByName(RequestHeader, "Content-Length", SBStrUtils.IntToStr(RequestBody[0] != null ? RequestBody[0].length : 0));
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * Resets the token state and builds the first request for the current grant type. Clearing
	 * FRefreshToken and FCode makes the next Process call treat its reply as the first step of the
	 * flow rather than a refresh or code exchange.
	 */
	protected final void Start(int [] Method, String [] URL, TElStringList RequestHeader, byte[][] RequestBody)
	{
		String S = "";
		URL[0] = null;
		RequestBody[0] = null;
		StringBuilder SB = new StringBuilder();
		FAccessToken = SBStrUtils.EmptyString;
		FCode = SBStrUtils.EmptyString;
		FComplete = false;
		FExpiresIn = 0;
		FRefreshToken = SBStrUtils.EmptyString;
		FTokenType = SBStrUtils.EmptyString;
		Method[0] = 0;
		URL[0] = SBStrUtils.EmptyString;
		RequestBody[0] = new byte[0];
		switch (FGrantType)
		{
			// The empty code case falls through to the implicit case, so both build the same
			// authorization URL and differ only in response_type.
			case oauthAuthorizationCode: 
			{
				
			}
			
			case oauthImplicit: 
			{
				
				// Method 1 with a URL and empty body: the request goes to the authorization
				// endpoint rather than the token endpoint.
				Method[0] = 1;
				SB.append(FAuthURL);
				SB.append('?');
				SBOAuth2.AddParam(SB, "response_type", (FGrantType == TSBOAuth2GrantType.oauthAuthorizationCode ? "code" : "token"));
				SBOAuth2.AddParam(SB, "client_id", SBEncoding.URLEncode(FClientID));
				if (!(SBStrUtils.StringIsEmpty(FRedirectURL)))
					SBOAuth2.AddParam(SB, "redirect_uri", SBEncoding.URLEncode(FRedirectURL));
				if (!(SBStrUtils.StringIsEmpty(FScope)))
					SBOAuth2.AddParam(SB, "scope", SBEncoding.URLEncode(FScope));
				if (!(SBStrUtils.StringIsEmpty(FState)))
					SBOAuth2.AddParam(SB, "state", SBEncoding.URLEncode(FState));
				URL[0] = SB.toString();
				RequestBody[0] = new byte[0];
				break;
			}
			
			case oauthClientCredentials: 
			{
				
				Method[0] = 2;
				URL[0] = FTokenURL;
				SBOAuth2.SetHeaderByName(RequestHeader, "Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				if ((!(FUseClientParams)) && (!(SBStrUtils.StringIsEmpty(FClientID))))
				{
					S = SBEncoding.Base64EncodeString(FClientID + ":" + FClientSecret, false);
					SBOAuth2.SetHeaderByName(RequestHeader, "Authorization", "Basic " + S);
				}
				SBOAuth2.AddParam(SB, "grant_type", "client_credentials");
				if ((FUseClientParams) && (!(SBStrUtils.StringIsEmpty(FClientID))))
				{
					SBOAuth2.AddParam(SB, "client_id", SBEncoding.URLEncode(FClientID));
					if (!(SBStrUtils.StringIsEmpty(FClientSecret)))
						SBOAuth2.AddParam(SB, "client_secret", SBEncoding.URLEncode(FClientSecret));
				}
				if (!(SBStrUtils.StringIsEmpty(FScope)))
					SBOAuth2.AddParam(SB, "scope", SBEncoding.URLEncode(FScope));
				RequestBody[0] = SBUtils.BytesOfString(SB.toString());
				SBOAuth2.SetHeaderByName(RequestHeader, "Content-Length", SBStrUtils.IntToStr(RequestBody[0] != null ? RequestBody[0].length : 0));
				break;
			}
			
			case oauthResourceOwnerPassword: 
			{
				
				Method[0] = 2;
				URL[0] = FTokenURL;
				SBOAuth2.SetHeaderByName(RequestHeader, "Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				if ((!(FUseClientParams)) && (!(SBStrUtils.StringIsEmpty(FClientID))))
				{
					S = SBEncoding.Base64EncodeString(FClientID + ":" + FClientSecret, false);
					SBOAuth2.SetHeaderByName(RequestHeader, "Authorization", "Basic " + S);
				}
				SBOAuth2.AddParam(SB, "grant_type", "password");
				// User name and password are UTF-8 encoded before URL encoding, unlike the client
				// fields.
				SBOAuth2.AddParam(SB, "username", SBEncoding.URLEncode(SBOAuth2.UTF8Encode(FUserName)));
				SBOAuth2.AddParam(SB, "password", SBEncoding.URLEncode(SBOAuth2.UTF8Encode(FPassword)));
				if ((FUseClientParams) && (!(SBStrUtils.StringIsEmpty(FClientID))))
				{
					SBOAuth2.AddParam(SB, "client_id", SBEncoding.URLEncode(FClientID));
					if (!(SBStrUtils.StringIsEmpty(FClientSecret)))
						SBOAuth2.AddParam(SB, "client_secret", SBEncoding.URLEncode(FClientSecret));
				}
				if (!(SBStrUtils.StringIsEmpty(FScope)))
					SBOAuth2.AddParam(SB, "scope", SBEncoding.URLEncode(FScope));
				RequestBody[0] = SBUtils.BytesOfString(SB.toString());
				SBOAuth2.SetHeaderByName(RequestHeader, "Content-Length", SBStrUtils.IntToStr(RequestBody[0] != null ? RequestBody[0].length : 0));
				break;
			}
			
			// For an unhandled grant type, the reset outputs (method 0, empty URL and body) are
			// returned unchanged.
			default: 
			{
				break;
			}
			
		}
	}
	
	/**
	 * Starts with the resource-owner password grant, empty strings everywhere, and an expiry date
	 * one year from construction.
	 */
	public TElOAuth2Client()
	{
		FAccessToken = SBStrUtils.EmptyString;
		FAuthURL = SBStrUtils.EmptyString;
		FClientID = SBStrUtils.EmptyString;
		FClientSecret = SBStrUtils.EmptyString;
		FCode = SBStrUtils.EmptyString;
		FComplete = false;
		FExpiresAt = SBUtils.DateTimeAddYears(SBUtils.DateTimeNow(), 1);
		FExpiresIn = 0;
		FGrantType = TSBOAuth2GrantType.oauthResourceOwnerPassword;
		FPassword = SBStrUtils.EmptyString;
		FRedirectURL = SBStrUtils.EmptyString;
		FRefreshToken = SBStrUtils.EmptyString;
		FScope = SBStrUtils.EmptyString;
		FState = SBStrUtils.EmptyString;
		FTokenType = SBStrUtils.EmptyString;
		FTokenURL = SBStrUtils.EmptyString;
		FUseClientParams = false;
		FUserName = SBStrUtils.EmptyString;
	}
	
	/**
	 * Copies endpoints, client data, grant type, scope, state and refresh token from the settings
	 * and resets the other token fields. User name and password keep their current values. A
	 * refresh token copied in this way makes the next Process call take its refresh branch.
	 */
	public final void Apply(TElOAuth2Settings Settings)
	{
		FAccessToken = SBStrUtils.EmptyString;
		FCode = SBStrUtils.EmptyString;
		FComplete = false;
		FExpiresAt = SBUtils.DateTimeAddYears(SBUtils.DateTimeNow(), 1);
		FExpiresIn = 0;
		FTokenType = SBStrUtils.EmptyString;
		FAuthURL = Settings.FAuthURL;
		FClientID = Settings.FClientID;
		FClientSecret = Settings.FClientSecret;
		FGrantType = Settings.FGrantType;
		FRedirectURL = Settings.FRedirectURL;
		FRefreshToken = Settings.FRefreshToken;
		FScope = Settings.FScope;
		FState = Settings.FState;
		FTokenURL = Settings.FTokenURL;
		FUseClientParams = Settings.FUseClientParams;
	}
	
	/**
	 * Wraps the protected Process by passing one-element holder arrays as out-parameters and the
	 * request's own header list, which is filled in place. When the flow has finished, the unused
	 * request is passed to FreeAndNil and the value left in the holder is returned.
	 */
	public final TElOAuth2Request Process(TElStringList ResponseHeader, byte[] ResponseBody)
	{
		TElOAuth2Request result = null;
		result = new TElOAuth2Request();
		try
		{
			int[] methodHolder = new int[1];
			String[] urlHolder = new String[1];
			TElStringList headerRef = result.FHeader;
			byte[][] bodyHolder = new byte[1][];
			boolean processed = Process(ResponseHeader, ResponseBody, methodHolder, urlHolder, headerRef, bodyHolder);
			result.FMethod = methodHolder[0];
			result.FURL = urlHolder[0];
			result.FBody = bodyHolder[0];
			if (processed)
			{
				Object[] args = new Object[1];
				args[0] = result;
				SBUtils.FreeAndNil(args);
				result = (TElOAuth2Request)args[0];
				return result;
			}
			return result;
		}
		catch (Throwable e)
		{
			// On any failure the partly built request is released before the exception is rethrown
			// unchanged.
			Object[] args = new Object[1];
			args[0] = result;
			SBUtils.FreeAndNil(args);
			result = (TElOAuth2Request)args[0];
			throw e;
		}
	}
	
	/**
	 * Same holder wrapping as Process; a missing refresh token surfaces here as the protected
	 * method's exception, after the request is released.
	 */
	public final TElOAuth2Request Refresh()
	{
		TElOAuth2Request result = null;
		result = new TElOAuth2Request();
		try
		{
			int[] methodHolder = new int[1];
			String[] urlHolder = new String[1];
			TElStringList headerRef = result.FHeader;
			byte[][] bodyHolder = new byte[1][];
			Refresh(methodHolder, urlHolder, headerRef, bodyHolder);
			result.FMethod = methodHolder[0];
			result.FURL = urlHolder[0];
			result.FBody = bodyHolder[0];
			return result;
		}
		catch (Throwable e)
		{
			Object[] args = new Object[1];
			args[0] = result;
			SBUtils.FreeAndNil(args);
			result = (TElOAuth2Request)args[0];
			throw e;
		}
	}
	
	/**
	 * Returns the first request of the flow, built by the protected Start into a fresh request
	 * object.
	 */
	public final TElOAuth2Request Start()
	{
		TElOAuth2Request result = null;
		result = new TElOAuth2Request();
		try
		{
			int[] methodHolder = new int[1];
			String[] urlHolder = new String[1];
			TElStringList headerRef = result.FHeader;
			byte[][] bodyHolder = new byte[1][];
			Start(methodHolder, urlHolder, headerRef, bodyHolder);
			result.FMethod = methodHolder[0];
			result.FURL = urlHolder[0];
			result.FBody = bodyHolder[0];
			return result;
		}
		catch (Throwable e)
		{
			Object[] args = new Object[1];
			args[0] = result;
			SBUtils.FreeAndNil(args);
			result = (TElOAuth2Request)args[0];
			throw e;
		}
	}
	
	/**
	 * Filled by Process from the JSON body or the redirect; cleared by Start, Refresh and Apply.
	 */
	public final String GetAccessToken()
	{
		return FAccessToken;
	}
	
	public final String GetAuthURL()
	{
		return FAuthURL;
	}
	
	public final void SetAuthURL(String AValue)
	{
		FAuthURL = AValue;
	}
	
	public final String GetClientID()
	{
		return FClientID;
	}
	
	public final void SetClientID(String AValue)
	{
		FClientID = AValue;
	}
	
	public final String GetClientSecret()
	{
		return FClientSecret;
	}
	
	public final void SetClientSecret(String AValue)
	{
		FClientSecret = AValue;
	}
	
	/**
	 * True only after Process has returned true for the current flow.
	 */
	public final boolean GetComplete()
	{
		return FComplete;
	}
	
	/**
	 * Set to one year ahead at construction and by Apply; no response handling in this class
	 * updates it.
	 */
	public final Date GetExpiresAt()
	{
		return FExpiresAt;
	}
	
	/**
	 * Seconds from the last token response; 0 if absent or unparsable.
	 */
	public final int GetExpiresIn()
	{
		return FExpiresIn;
	}
	
	public final TSBOAuth2GrantType GetGrantType()
	{
		return FGrantType;
	}
	
	public final void SetGrantType(TSBOAuth2GrantType AValue)
	{
		FGrantType = AValue;
	}
	
	public final String GetPassword()
	{
		return FPassword;
	}
	
	public final void SetPassword(String AValue)
	{
		FPassword = AValue;
	}
	
	public final String GetRedirectURL()
	{
		return FRedirectURL;
	}
	
	public final void SetRedirectURL(String AValue)
	{
		FRedirectURL = AValue;
	}
	
	/**
	 * Holds the value copied by Apply or the last one received, and is cleared by Start and by
	 * Process's refresh branch.
	 */
	public final String GetRefreshToken()
	{
		return FRefreshToken;
	}
	
	public final String GetScope()
	{
		return FScope;
	}
	
	public final void SetScope(String AValue)
	{
		FScope = AValue;
	}
	
	/**
	 * May hold the server's state after an error redirect, since RaiseUrlError overwrites it.
	 */
	public final String GetState()
	{
		return FState;
	}
	
	/**
	 * Setting a non-empty value turns on state checks for every reply Process handles afterwards.
	 */
	public final void SetState(String AValue)
	{
		FState = AValue;
	}
	
	public final String GetTokenType()
	{
		return FTokenType;
	}
	
	public final String GetTokenURL()
	{
		return FTokenURL;
	}
	
	public final void SetTokenURL(String AValue)
	{
		FTokenURL = AValue;
	}
	
	public final boolean GetUseClientParams()
	{
		return FUseClientParams;
	}
	
	/**
	 * Takes effect on the next request built; requests already returned keep their headers and
	 * bodies.
	 */
	public final void SetUseClientParams(boolean AValue)
	{
		FUseClientParams = AValue;
	}
	
	public final String GetUserName()
	{
		return FUserName;
	}
	
	public final void SetUserName(String AValue)
	{
		FUserName = AValue;
	}
	
	static
	{
		// Runs the typed-constant initializer once when the class loads; the helper currently has
		// an empty body.
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	// rethrows any throwable without having to declare checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast lets checked exceptions propagate unchanged. The RuntimeException
		// return type lets callers write "throw sneakyThrow(...)" so the compiler sees every path
		// end.
		throw (T)thrown;
	}
}
