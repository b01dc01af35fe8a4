/*
 * Mutable int record with static helpers to box it, unbox it, and compare it with ints or other
 * records.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

// a boxed Integer for by-reference parameters
public final class TSBInteger extends FpcBaseRecordType
{
	public int Value;

	public TSBInteger() {}

	@Override
	public void fpcDeepCopy(FpcBaseRecordType result)
	{
		((TSBInteger) result).Value = Value;
	}

	public static TSBInteger assign(int v)
	{
		TSBInteger result = new TSBInteger();
		result.Value = v;
		return result;
	}

	public static int assign(TSBInteger v)
	{
		return v.Value;
	}

	/**
	 * Compares against a plain int, while the other two comparisons take two records.
	 */
	public static boolean lower(TSBInteger a, int b)
	{
		return a.Value < b;
	}

	public static boolean greater(TSBInteger a, TSBInteger b)
	{
		return a.Value > b.Value;
	}

	public static boolean lower_or_equal(TSBInteger a, TSBInteger b)
	{
		return a.Value <= b.Value;
	}
}
