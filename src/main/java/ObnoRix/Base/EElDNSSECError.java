/*
 * EObnoRixError subtype that mirrors each base constructor, so it takes a plain, coded, formatted
 * or wrapped message. Only the two forms that take a code set the error code.
 */
package ObnoRix.Base;

public class EElDNSSECError extends EObnoRixError
{
	public EElDNSSECError() {}

	public EElDNSSECError(String Message)
	{
		super(Message);
	}

	public EElDNSSECError(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElDNSSECError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	public EElDNSSECError(String Message, Object[] Params)
	{
		super(Message, Params);
	}

	public EElDNSSECError(String Message, Throwable Cause)
	{
		super(Message, Cause);
	}

	public EElDNSSECError(Throwable Cause)
	{
		super(Cause);
	}
}
