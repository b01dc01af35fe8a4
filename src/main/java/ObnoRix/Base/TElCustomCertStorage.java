/*
 * Abstract certificate list that is read through a count and an index.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public abstract class TElCustomCertStorage extends TObject
{
	public abstract int GetCount();

	public abstract TElX509Certificate GetCertificate(int Index);
}
