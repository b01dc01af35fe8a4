/*
 * Memberless parameter class that TElHashFunction constructors accept as Params.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCPParameters extends TObject
{
}
