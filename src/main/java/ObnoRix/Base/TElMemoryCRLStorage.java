/*
 * An empty TObject subclass, so Free runs its no-op Destroy only once.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElMemoryCRLStorage extends TObject
{
}
