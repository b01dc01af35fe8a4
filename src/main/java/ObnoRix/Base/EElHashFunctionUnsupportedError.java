package ObnoRix.Base;

public class EElHashFunctionUnsupportedError extends RuntimeException
{
	public EElHashFunctionUnsupportedError(String Message)
	{
		super(Message);
	}
}
