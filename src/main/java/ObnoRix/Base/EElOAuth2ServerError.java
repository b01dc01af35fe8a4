package ObnoRix.Base;

/**
 * An error answer of the authorization server: error, error_description, error_uri and the state.
 */
public class EElOAuth2ServerError extends EElOAuth2Error
{
	public final String FError;
	
	public final String FErrorDescription;
	
	public final String FErrorURI;
	
	public final String FState;
	
	public EElOAuth2ServerError(String Error, String Description, String Uri, String State)
	{
		super(String.format("OAuth server error: %s (%s)", Error, Description), 14595);
		FError = Error;
		FErrorDescription = Description;
		FErrorURI = Uri;
		FState = State;
	}
}
