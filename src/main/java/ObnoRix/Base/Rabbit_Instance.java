/*
 * Record type with no fields, so its deep copy has nothing to do.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

public final class Rabbit_Instance extends FpcBaseRecordType
{
	public Rabbit_Instance() {}

	@Override
	public final void fpcDeepCopy(FpcBaseRecordType result) {}
}
