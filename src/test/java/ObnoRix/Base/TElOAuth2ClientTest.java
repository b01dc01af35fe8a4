/*
 * Drives TElOAuth2Client through each grant type by playing both the browser and the authorization
 * server. Start yields the first request, and each Process call takes a header list and body from
 * a redirect or response. Process returns the next request, or null once the tokens are stored for
 * the getters. Server-sent errors are expected as EElOAuth2ServerError, and replies the client
 * refuses as EElOAuth2Error.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The tests play the caller: they read each request and hand back the authorization server's answer.
 */
public class TElOAuth2ClientTest
{
	static final String Token = "http://127.0.0.1/token";
	static final String Redirect = "http://127.0.0.1:9000/cb";
	/**
	 * Its fractional expires_in of 3599.6 is expected to read back as 3600, so the client rounds
	 * rather than truncates.
	 */
	static final String TokenReply = "{\"access_token\":\"AT\",\"token_type\":\"Bearer\",\"expires_in\":3599.6,\"refresh_token\":\"RT\"}";

	/**
	 * Fills in every setting any grant might use, so each test shows which of them its grant type
	 * actually sends.
	 */
	static TElOAuth2Client client(TSBOAuth2GrantType grant, String state)
	{
		TElOAuth2Client c = new TElOAuth2Client();
		c.SetGrantType(grant);
		c.SetAuthURL("http://127.0.0.1/authorize");
		c.SetTokenURL(Token);
		c.SetClientID("cid");
		c.SetClientSecret("secret");
		c.SetRedirectURL(Redirect);
		c.SetScope("read");
		c.SetState(state);
		return c;
	}

	static TElStringList header(String... lines)
	{
		TElStringList l = new TElStringList();
		for (String s : lines)
			l.Add(s);
		return l;
	}

	/**
	 * Wraps the JSON in a 200 response with an application/json type, the shape the token step
	 * accepts; a text/html type is refused in malformedRepliesAreRefused.
	 */
	static TElOAuth2Request reply(TElOAuth2Client c, String json)
	{
		return c.Process(header("HTTP/1.1 200 OK", "Content-type: application/json;charset=UTF-8"), json.getBytes(StandardCharsets.UTF_8));
	}

	static String body(TElOAuth2Request r)
	{
		// ISO-8859-1 maps each byte to one char, so the percent-encoded body compares as text and
		// its length equals its byte count.
		return new String(r.FBody, StandardCharsets.ISO_8859_1);
	}

	static void assertTokens(TElOAuth2Client c, String access, String type, int expires)
	{
		assertTrue(c.GetComplete());
		assertEquals(access, c.GetAccessToken());
		assertEquals(type, c.GetTokenType());
		assertEquals(expires, c.GetExpiresIn());
	}

	@Test
	public void authorizationCodeGrant()
	{
		TElOAuth2Client c = client(TSBOAuth2GrantType.oauthAuthorizationCode, "xyz");
		TElOAuth2Request r = c.Start();
		// Method code 1 marks sending the user to the authorization URL; token-endpoint requests
		// below use 2 and carry a form body.
		assertEquals(1, r.FMethod);
		assertEquals("http://127.0.0.1/authorize?response_type=code&client_id=cid&redirect_uri=http%3A%2F%2F127.0.0.1%3A9000%2Fcb&scope=read&state=xyz", r.FURL);
		// The redirect may arrive as a raw request line on the callback; its code reappears as
		// a%2Fb in the token request body.
		r = c.Process(header("GET /cb?code=a%2Fb&state=xyz HTTP/1.1", "Host: 127.0.0.1"), new byte[0]);
		assertEquals(2, r.FMethod);
		assertEquals(Token, r.FURL);
		// Without SetUseClientParams, the client ID and secret travel in a Basic Authorization
		// header rather than in the body.
		assertEquals("Basic Y2lkOnNlY3JldA==", SBOAuth2.GetHeaderByName(r.FHeader, "Authorization"));
		assertEquals("grant_type=authorization_code&code=a%2Fb&redirect_uri=http%3A%2F%2F127.0.0.1%3A9000%2Fcb&state=xyz", body(r));
		// 98 is the body length: 29 for grant_type, 11 for code, 14 plus 34 for redirect_uri and
		// 10 for state.
		assertEquals("98", SBOAuth2.GetHeaderByName(r.FHeader, "Content-Length"));
		assertNull(reply(c, TokenReply.replace("}", ",\"state\":\"xyz\"}")));
		assertTokens(c, "AT", "Bearer", 3600);
		assertEquals("RT", c.GetRefreshToken());
	}

	@Test
	public void implicitGrant()
	{
		TElOAuth2Client c = client(TSBOAuth2GrantType.oauthImplicit, "xyz");
		assertTrue(c.Start().FURL.contains("?response_type=token&"));
		// Implicit-grant tokens come in the fragment of a 302 Location; A%2BT decodes to A+T, not
		// a space, and token_type keeps its lower case.
		assertNull(c.Process(header("HTTP/1.1 302 Found", "Location: " + Redirect + "#access_token=A%2BT&token_type=bearer&expires_in=60&state=xyz"), new byte[0]));
		assertTokens(c, "A+T", "bearer", 60);
	}

	@Test
	public void passwordGrantWithClientInBody()
	{
		TElOAuth2Client c = client(TSBOAuth2GrantType.oauthResourceOwnerPassword, "");
		c.SetUserName("zo\u00eb");
		c.SetPassword("p w");
		c.SetUseClientParams(true);
		TElOAuth2Request r = c.Start();
		assertEquals(2, r.FMethod);
		// The user name goes out as UTF-8 percent escapes and its space as %20; with client params
		// on, the ID and secret follow the password in the body.
		assertEquals("grant_type=password&username=zo%C3%AB&password=p%20w&client_id=cid&client_secret=secret&scope=read", body(r));
		assertEquals("", SBOAuth2.GetHeaderByName(r.FHeader, "Authorization"));
		assertNull(reply(c, TokenReply));
		assertTokens(c, "AT", "Bearer", 3600);
	}

	@Test
	public void clientCredentialsGrant()
	{
		TElOAuth2Client c = client(TSBOAuth2GrantType.oauthClientCredentials, "");
		TElOAuth2Request r = c.Start();
		assertEquals(Token, r.FURL);
		assertEquals("grant_type=client_credentials&scope=read", body(r));
		assertEquals("application/x-www-form-urlencoded;charset=utf-8", SBOAuth2.GetHeaderByName(r.FHeader, "Content-Type"));
		assertEquals("Basic Y2lkOnNlY3JldA==", SBOAuth2.GetHeaderByName(r.FHeader, "Authorization"));
		assertNull(reply(c, TokenReply));
		assertTokens(c, "AT", "Bearer", 3600);
		assertEquals("RT", c.GetRefreshToken());
	}

	@Test
	public void refreshToken()
	{
		// Apply loads settings holding only a token URL and a refresh token, so Refresh runs
		// without any Start.
		TElOAuth2Client c = new TElOAuth2Client();
		TElOAuth2Settings s = new TElOAuth2Settings();
		s.FTokenURL = Token;
		s.FRefreshToken = "R T";
		c.Apply(s);
		TElOAuth2Request r = c.Refresh();
		assertFalse(c.GetComplete());
		assertEquals(2, r.FMethod);
		assertEquals(Token, r.FURL);
		assertEquals("grant_type=refresh_token&refresh_token=R%20T", body(r));
		assertNull(reply(c, "{\"access_token\":\"AT2\",\"token_type\":\"Bearer\"}"));
		// A reply with no expires_in reads back as 0.
		assertTokens(c, "AT2", "Bearer", 0);
		try
		{
			// The last reply carried no refresh_token, so another Refresh throws.
			c.Refresh();
			fail();
		}
		catch (EElOAuth2Error e)
		{
			assertEquals(14596, e.GetErrorCode());
		}
	}

	@Test
	public void serverErrorsCarryTheirDescription()
	{
		TElOAuth2Client c = client(TSBOAuth2GrantType.oauthClientCredentials, "");
		c.Start();
		try
		{
			reply(c, "{\"error\":\"invalid_grant\",\"error_description\":\"bad\",\"error_uri\":\"http://e\"}");
			fail();
		}
		catch (EElOAuth2ServerError e)
		{
			assertEquals("invalid_grant", e.FError);
			assertEquals("bad", e.FErrorDescription);
			assertEquals("http://e", e.FErrorURI);
		}
		c = client(TSBOAuth2GrantType.oauthAuthorizationCode, "xyz");
		c.Start();
		try
		{
			// An error in the authorization redirect's query fails the same way; this header is
			// just the redirect URL, with no status line.
			c.Process(header(Redirect + "?error=access_denied&error_description=no&state=xyz"), new byte[0]);
			fail();
		}
		catch (EElOAuth2ServerError e)
		{
			assertEquals("access_denied", e.FError);
			assertEquals("no", e.FErrorDescription);
		}
	}

	@Test
	public void redirectStateIsCheckedDecoded()
	{
		TElOAuth2Client c = client(TSBOAuth2GrantType.oauthAuthorizationCode, "a b/c");
		// The state is percent-encoded in the URL but compared decoded on the redirect, so the
		// encoded echo passes and any other value fails.
		assertTrue(c.Start().FURL.endsWith("&state=a%20b%2Fc"));
		assertNotNull(c.Process(header("HTTP/1.1 302 Found", "Location: " + Redirect + "?code=abc&state=a%20b%2Fc"), new byte[0]));
		c.Start();
		try
		{
			c.Process(header("HTTP/1.1 302 Found", "Location: " + Redirect + "?code=abc&state=bad"), new byte[0]);
			fail();
		}
		catch (EElOAuth2Error e)
		{
			assertEquals("Invalid state parameter value", e.getMessage());
		}
	}

	@Test
	public void malformedRepliesAreRefused()
	{
		TElOAuth2Client c = client(TSBOAuth2GrantType.oauthAuthorizationCode, "");
		c.Start();
		try
		{
			// In the authorization-code step a Location header is only taken from a 302 response.
			c.Process(header("HTTP/1.1 200 OK", "Location: " + Redirect + "?code=abc"), new byte[0]);
			fail();
		}
		catch (EElOAuth2Error e)
		{
			assertEquals("Invalid HTTP response code received (200) while 302 expected", e.getMessage());
		}
		c = client(TSBOAuth2GrantType.oauthClientCredentials, "");
		c.Start();
		try
		{
			// The JSON itself is valid; only the content type makes the client refuse it.
			c.Process(header("HTTP/1.1 200 OK", "Content-Type: text/html"), TokenReply.getBytes(StandardCharsets.UTF_8));
			fail();
		}
		catch (EElOAuth2Error e)
		{
			assertEquals("Invalid OAuth response format: Invalid response content type: text/html", e.getMessage());
		}
	}
}
