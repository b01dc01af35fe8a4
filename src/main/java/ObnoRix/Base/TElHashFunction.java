/*
 * Computes a message digest over data fed in through Update or UpdateStream, and Finish then
 * returns the result. The digest is chosen either from a numeric algorithm code through
 * CreateDigest and the JDK's providers, or from an OID through the Bouncy Castle provider. The
 * numeric constructor that takes the extra arguments first maps the number to an OID and then
 * takes the OID path.
 */
package ObnoRix.Base;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.freepascal.rtl.TObject;

public class TElHashFunction extends TObject
{
    protected MessageDigest FDigest;
    // GOST R 34.11-94 and the other digests by OID, without a provider registered by the caller
    static final java.security.Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();

    public TElHashFunction(int Algorithm, TElCustomCryptoProvider CryptoProvider)
    {
        super();
        FDigest = CreateDigest(Algorithm);
    }

    public TElHashFunction(int Algorithm, TElCPParameters Params, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
    {
        this(SBConstants.GetOIDByHashAlgorithm(Algorithm), Params, Manager, CryptoProvider);
    }

    /** Throws EElHashFunctionUnsupportedError for an OID the JDK has no digest for. */
    public TElHashFunction(byte[] OID, TElCPParameters Params, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
    {
        super();
        try
        {
            // Any failure, whether in OID conversion or digest lookup, surfaces as
            // EElHashFunctionUnsupportedError.
            FDigest = MessageDigest.getInstance(SBPKCS7.OID(OID).getId(), BC);
        }
        catch (Exception e)
        {
            throw new EElHashFunctionUnsupportedError("Unsupported hash algorithm");
        }
    }

    // the JDK digest for a hash algorithm number
    protected static MessageDigest CreateDigest(int Algorithm)
    {
        String Name;
        switch (Algorithm)
        {
        // Only one code is mapped here; any other code throws before the JDK is queried.
        case 28930:
            Name = "MD5";
            break;
        default:
            throw new EObnoRixError("Unsupported hash algorithm " + Algorithm);
        }
        try
        {
            return MessageDigest.getInstance(Name);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new EObnoRixError(e.getMessage());
        }
    }

    public void Update(byte[] Buffer, int Offset, int Size)
    {
        FDigest.update(Buffer, Offset, Size);
    }

    /** Hashes Count bytes from the stream's current position. */
    public void UpdateStream(TElStream Stream, long Count)
    {
        byte[] Buf = new byte[65536];
        while (Count > 0)
        {
            // Reads at most 64 KiB per pass. If the stream ends first the loop stops, so fewer
            // than Count bytes may be hashed without any error.
            int Read = Stream.Read(Buf, 0, (int)Math.min(Buf.length, Count));
            if (Read <= 0)
                break;
            Update(Buf, 0, Read);
            Count -= Read;
        }
    }

    public byte[] Finish()
    {
        // digest() also resets the state, so the object can hash new data straight away.
        return FDigest.digest();
    }

    public void Reset()
    {
        FDigest.reset();
    }
}
