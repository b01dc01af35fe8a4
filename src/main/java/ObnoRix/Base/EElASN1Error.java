/*
 * EObnoRixError subtype built from a message alone, so its error code stays 0.
 */
package ObnoRix.Base;

public class EElASN1Error extends EObnoRixError
{
	public EElASN1Error(String Message)
	{
		super(Message);
	}
}
