/*
 * EObnoRixError subtype carrying just a message; its error code is not set.
 */
package ObnoRix.Base;

public class EElMessageError extends EObnoRixError
{
	public EElMessageError(String Message)
	{
		super(Message);
	}
}
