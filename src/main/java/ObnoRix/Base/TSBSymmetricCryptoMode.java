/*
 * Cipher modes; TElSymmetricCrypto accepts only cmCBC and cmCFB8.
 */
package ObnoRix.Base;

public enum TSBSymmetricCryptoMode
{
    cmDefault, cmECB, cmCBC, cmCTR, cmCFB8;

    public int fpcOrdinal()
    {
        return ordinal();
    }
}
