/*
 * Memberless type for the Manager argument of the TElHashFunction constructors.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCustomCryptoProviderManager extends TObject
{
}
