// Small stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), written from its callers.
package org.freepascal.rtl;

public abstract class FpcBaseRecordType implements Cloneable
{
	public FpcBaseRecordType() {}

	// copies this record's fields into the existing record result
	public abstract void fpcDeepCopy(FpcBaseRecordType result);

	@Override
	public Object clone()
	{
		try
		{
			FpcBaseRecordType result = (FpcBaseRecordType) super.clone();
			fpcDeepCopy(result);
			return result;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
