package ObnoRix.Base;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.freepascal.rtl.TObject;

public class TElHashFunction extends TObject
{
    protected MessageDigest FDigest;

    public TElHashFunction(int Algorithm, TElCustomCryptoProvider CryptoProvider)
    {
        super();
        FDigest = CreateDigest(Algorithm);
    }

    // the JDK digest for a hash algorithm number
    protected static MessageDigest CreateDigest(int Algorithm)
    {
        String Name;
        switch (Algorithm)
        {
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

    public byte[] Finish()
    {
        return FDigest.digest();
    }

    public void Reset()
    {
        FDigest.reset();
    }
}
