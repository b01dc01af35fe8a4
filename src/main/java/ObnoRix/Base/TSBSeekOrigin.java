/*
 * Where a seek offset counts from; fpcOrdinal gives 0, 1 or 2.
 */
package ObnoRix.Base;

public enum TSBSeekOrigin
{
	soFromBeginning,
	soFromCurrent,
	soFromEnd;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
