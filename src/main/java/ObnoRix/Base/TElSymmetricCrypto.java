/*
 * Encrypts or decrypts whole buffers with a JDK Cipher chosen from an algorithm id and a mode. The
 * constructor fixes the algorithm, key size and block size. SetKeyMaterial, and SetPadding if
 * needed, must be called before Encrypt or Decrypt, which both go through Convert. Convert builds
 * a fresh Cipher on each call from the current key, IV and padding, so no cipher state carries
 * over between calls.
 */
package ObnoRix.Base;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.freepascal.rtl.TObject;

/*
 * Symmetric cipher (DES, 3DES, AES in CBC or CFB8 mode); the JDK cipher does the work
 */
public class TElSymmetricCrypto extends TObject
{
    /**
     * JCA algorithm name, also used as the SecretKeySpec algorithm in Convert.
     */
    protected String FAlgorithm;
    protected String FMode;
    /**
     * Key length in bytes for the algorithm; Convert itself uses whatever key the material holds.
     */
    protected int FKeySize;
    protected int FBlockSize;
    protected TElSymmetricKeyMaterial FKeyMaterial;
    protected TSBSymmetricCipherPadding FPadding = TSBSymmetricCipherPadding.cpNone;

    public TElSymmetricCrypto(int AlgID, TSBSymmetricCryptoMode Mode)
    {
        super();
        // Default for AES; the DES branches overwrite it with 8.
        FBlockSize = 16;
        switch (AlgID)
        {
        case 28674:
            FAlgorithm = "DES";
            FKeySize = 8;
            FBlockSize = 8;
            break;
        case 28675:
            FAlgorithm = "DESede";
            FKeySize = 24;
            FBlockSize = 8;
            break;
        case 28677:
        case 28678:
        case 28679:
            FAlgorithm = "AES";
            // Key bytes grow by 8 per id step: 28677 gives 16, 28678 gives 24, 28679 gives 32.
            FKeySize = 16 + (AlgID - 28677) * 8;
            break;
        default:
            throw new EObnoRixError("Unsupported symmetric algorithm " + AlgID);
        }
        // Of the five TSBSymmetricCryptoMode values, only cmCBC and cmCFB8 pass; cmDefault, cmECB
        // and cmCTR throw.
        if (Mode == TSBSymmetricCryptoMode.cmCBC)
            FMode = "CBC";
        else
        if (Mode == TSBSymmetricCryptoMode.cmCFB8)
            FMode = "CFB8";
        else
            throw new EObnoRixError("Unsupported cipher mode " + Mode);
    }

    public int GetBlockSize()
    {
        return FBlockSize;
    }

    public int GetKeySize()
    {
        return FKeySize;
    }

    public void SetKeyMaterial(TElSymmetricKeyMaterial Value)
    {
        FKeyMaterial = Value;
    }

    public void SetPadding(TSBSymmetricCipherPadding Value)
    {
        FPadding = Value;
    }

    public int Encrypt(byte[] InBuffer, int InOffset, int InSize, byte[] OutBuffer, int OutOffset, int OutSize)
    {
        return Convert(Cipher.ENCRYPT_MODE, InBuffer, InOffset, InSize, OutBuffer, OutOffset, OutSize);
    }

    public int Decrypt(byte[] InBuffer, int InOffset, int InSize, byte[] OutBuffer, int OutOffset, int OutSize)
    {
        return Convert(Cipher.DECRYPT_MODE, InBuffer, InOffset, InSize, OutBuffer, OutOffset, OutSize);
    }

    // returns the output size; when OutSize is too small only the needed size, writing nothing
    protected int Convert(int OpMode, byte[] InBuffer, int InOffset, int InSize, byte[] OutBuffer, int OutOffset, int OutSize)
    {
        try
        {
            // Gives a transformation such as AES/CBC/PKCS5Padding. Any padding but cpPKCS5 maps to
            // NoPadding, where CBC input must be a whole number of blocks.
            Cipher C = Cipher.getInstance(FAlgorithm + "/" + FMode + (FPadding == TSBSymmetricCipherPadding.cpPKCS5 ? "/PKCS5Padding" : "/NoPadding"));
            // FKeyMaterial, its key and its IV must be set. The IV must be one block long: 8 bytes
            // for DES and 3DES, 16 for AES.
            C.init(OpMode, new SecretKeySpec(FKeyMaterial.FKey, FAlgorithm), new IvParameterSpec(FKeyMaterial.FIV));
            int Needed = C.getOutputSize(InSize);
            // Size probe: 20 bytes under AES-CBC with PKCS5 encryption need 32, so a caller
            // passing OutSize 0 gets 32 and can retry. On decryption Needed is an upper bound, and
            // doFinal's count can be smaller.
            if (OutSize < Needed)
                return Needed;
            return C.doFinal(InBuffer, InOffset, InSize, OutBuffer, OutOffset);
        }
        catch (GeneralSecurityException e)
        {
            // Bad keys, IVs, padding and input lengths all surface as EObnoRixError carrying the
            // JDK message.
            throw new EObnoRixError(e.getMessage());
        }
    }
}
