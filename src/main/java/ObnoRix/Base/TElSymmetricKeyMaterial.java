/*
 * Holds the key and IV arrays that TElSymmetricCrypto.Convert reads directly; the setters store
 * the given arrays without copying.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElSymmetricKeyMaterial extends TObject
{
    byte[] FKey;
    byte[] FIV;

    public TElSymmetricKeyMaterial(TElCustomCryptoProvider Prov)
    {
        super();
    }

    public void SetKey(byte[] Value)
    {
        FKey = Value;
    }

    public void SetIV(byte[] Value)
    {
        FIV = Value;
    }
}
