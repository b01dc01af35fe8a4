/*
 * Unchecked base error of the package with an optional numeric code. Only the constructors that
 * take a code set it; every other one leaves GetErrorCode at 0.
 */
package ObnoRix.Base;

public class EObnoRixError extends RuntimeException
{
	protected int FErrorCode;

	public EObnoRixError()
	{
		super("");
	}

	public EObnoRixError(String Message)
	{
		super(Message);
	}

	public EObnoRixError(String Message, int Code)
	{
		this(Message, Code, false);
	}

	public EObnoRixError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		// With the flag set, ("Bad", 5) becomes "Bad (error code is 5)".
		super(InsertCodeToErrorMessage ? Message + " (error code is " + Code + ")" : Message);
		FErrorCode = Code;
	}

	public EObnoRixError(String Message, Object[] Params)
	{
		super(SBStrUtils.Format(Message, Params));
	}

	public EObnoRixError(String Message, Throwable Cause)
	{
		super(Message, Cause);
	}

	public EObnoRixError(Throwable Cause)
	{
		super(Cause);
	}

	public int GetErrorCode()
	{
		return FErrorCode;
	}
}
