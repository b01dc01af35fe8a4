/*
 * Message-only EObnoRixError subtype; its error code is left at 0.
 */
package ObnoRix.Base;

public class EElHashFunctionUnsupportedError extends EObnoRixError
{
	public EElHashFunctionUnsupportedError(String Message)
	{
		super(Message);
	}
}
