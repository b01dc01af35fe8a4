// Small stand-in for the Free Pascal JVM runtime (org.freepascal.rtl), written from its callers.
package org.freepascal.rtl;

public class TObject
{
	private boolean DestructorCalled;

	public TObject() {}

	public void Destroy() {}

	public void Free()
	{
		if (!DestructorCalled)
		{
			DestructorCalled = true;
			Destroy();
		}
	}
}
