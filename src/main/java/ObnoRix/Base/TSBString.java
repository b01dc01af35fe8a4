package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

// a boxed string for by-reference parameters
public final class TSBString extends FpcBaseRecordType
{
	public String Value;

	public TSBString() {}

	@Override
	public void fpcDeepCopy(FpcBaseRecordType result)
	{
		((TSBString) result).Value = Value;
	}
}
