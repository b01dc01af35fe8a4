// Small stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), written from its callers.
package org.freepascal.rtl;

import java.lang.reflect.Method;

public final class TMethod extends FpcBaseRecordType
{
	public Method code;
	public Object data;

	public TMethod() {}

	@Override
	public void fpcDeepCopy(FpcBaseRecordType result)
	{
		TMethod res = (TMethod) result;
		res.code = code;
		res.data = data;
	}
}
