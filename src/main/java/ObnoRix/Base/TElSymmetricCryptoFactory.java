/*
 * Builds a new TElSymmetricCrypto per call; an unsupported id or mode throws from its constructor.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElSymmetricCryptoFactory extends TObject
{
    public TElSymmetricCrypto CreateInstance(int AlgID, TSBSymmetricCryptoMode Mode)
    {
        return new TElSymmetricCrypto(AlgID, Mode);
    }
}
