/*
 * Memberless base type for the CryptoProvider argument of TElHashFunction.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElCustomCryptoProvider extends TObject
{
}
