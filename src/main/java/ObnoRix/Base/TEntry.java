/*
 * Record pairing an alias and creation date with encoded key bytes and a certificate chain plus
 * its count. fpcDeepCopy copies field references, so arrays and the date are shared between
 * copies, and fpcInitializeRec sets the string and arrays to empty.
 */
package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.FpcBaseRecordType;

public final class TEntry extends FpcBaseRecordType
{
    public String Alias;

    public Date CreationDate;

    public byte[] EncodedKey;

    public TElX509Certificate[] Certificate_Chain;

    /**
     * Stored separately from the chain array; this record never derives it from the array length.
     */
    public int Cert_Count;

    @Override
    public final void fpcDeepCopy(final FpcBaseRecordType obj)
    {
        TEntry dst = (TEntry) obj;
        dst.Alias = Alias;
        dst.CreationDate = CreationDate;
        dst.EncodedKey = EncodedKey;
        dst.Certificate_Chain = Certificate_Chain;
        dst.Cert_Count = Cert_Count;
    }

    public final void fpcInitializeRec()
    {
        Alias = "";
        EncodedKey = new byte[0];
        Certificate_Chain = new TElX509Certificate[0];
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

}
