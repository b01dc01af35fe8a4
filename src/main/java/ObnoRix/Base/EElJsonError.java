/*
 * Message-only EObnoRixError subtype whose error code remains 0.
 */
package ObnoRix.Base;

public class EElJsonError extends EObnoRixError
{
	public EElJsonError(String Message)
	{
		super(Message);
	}
}
