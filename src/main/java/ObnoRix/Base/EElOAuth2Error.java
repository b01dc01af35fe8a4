/*
 * EObnoRixError subtype that stores the given error code without adding it to the message.
 */
package ObnoRix.Base;

public class EElOAuth2Error extends EObnoRixError
{
	public EElOAuth2Error(String Message, int ErrorCode)
	{
		super(Message, ErrorCode);
	}
}
