/*
 * Holds timestamped data: content as ordered data-source parts, a list of timestamp-and-CRL
 * entries, and metadata fields such as a hash-protected flag, file name, media type and data URI.
 * Content parts and timestamp entries are owned, so removing or clearing them frees each one, and
 * Destroy releases both lists. WriteMetadata and WriteTimestampAndCRL build ASN.1 trees and encode
 * them with two SaveToBuffer passes: a first call with size 0 reports the needed length, then a
 * buffer of that length is filled and trimmed to the bytes written.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPKCS7TimestampedData extends TObject
{
    /**
     * The constructor sets the byte fields to the empty buffer and both flags to false, so a new
     * object starts with empty metadata.
     */
    byte[] FContentType;
    byte[] FDataURI;
    boolean FHashProtected;
    byte[] FFileName;
    byte[] FMediaType;
    boolean FMetaDataAvailable;
    /**
     * Owned TElPKCS7TimestampAndCRL entries, freed by RemoveTimestamp, ClearTimestamps and
     * Destroy.
     */
    ArrayList FTimestamps = new ArrayList();
    ArrayList FContentParts = new ArrayList();
    
    static
    {
        fpc_init_typed_consts_helper();
    }
    
    public final int GetTimestampCount()
    {
        int result;
        result = FTimestamps.GetCount();
        return result;
    }
    
    /**
     * Clones DataSource into a new instance so the caller keeps its own object; returns the new
     * index.
     */
    final int AddContentPart(TElASN1DataSource DataSource)
    {
        int result;
        TElASN1DataSource DS;
        DS = new TElASN1DataSource();
        DataSource.Clone(DS);
        result = FContentParts.Add(DS);
        return result;
    }
    
    final int AddContentPart(byte[] Value)
    {
        int result;
        TElASN1DataSource DS;
        DS = new TElASN1DataSource();
        DS.Init(Value);
        result = FContentParts.Add(DS);
        return result;
    }
    
    final int AddContentPart(byte[] Buffer, int StartIndex, int Size)
    {
        int result;
        TElASN1DataSource DS;
        DS = new TElASN1DataSource();
        DS.Init(Buffer, StartIndex, Size);
        result = FContentParts.Add(DS);
        return result;
    }
    
    /**
     * Frees each part from index 0 to the last one, then empties the list; with no parts only the
     * clear runs.
     */
    final void ClearContentParts()
    {
        int i;
        int ForEndI;
        ForEndI = FContentParts.GetCount() - 1;
        i = 0;
        if (ForEndI >= i)
        {
            --i;
            
            do 
            {
                ++i;
                ((TElASN1DataSource)(FContentParts.GetItem(i))).Free();
            } while(!(ForEndI <= i));
        }
        FContentParts.clear();
    }
    
    public final int GetContentPartCount()
    {
        int result;
        result = FContentParts.GetCount();
        return result;
    }
    
    /**
     * Concatenates every part's buffer in index order through GetContentParts; with no parts the
     * empty buffer is returned.
     */
    public final byte[] GetContent()
    {
        byte[] result = new byte[0];
        int i;
        int ForEndI;
        result = SBUtils.EmptyBuffer();
        ForEndI = GetContentPartCount() - 1;
        i = 0;
        if (ForEndI >= i)
        {
            --i;
            
            do 
            {
                ++i;
                result = SBUtils.SBConcatBuffers(result, GetContentParts(i).ToBuffer());
            } while(!(ForEndI <= i));
        }
        return result;
    }
    
    public final void SetContent(byte[] Value)
    {
        ClearContentParts();
        AddContentPart(Value);
    }
    
    /**
     * Adds an empty part when the list is empty, so index 0 is always valid for the caller.
     */
    public final TElASN1DataSource GetDataSource()
    {
        TElASN1DataSource result;
        if (GetContentPartCount() == 0)
            FContentParts.Add(new TElASN1DataSource());
        result = GetContentPart(0);
        return result;
    }
    
    /**
     * Returns null for an out-of-range index instead of failing; with two entries, both 2 and -1
     * yield null.
     */
    public final TElPKCS7TimestampAndCRL GetTimestamp(int Index)
    {
        TElPKCS7TimestampAndCRL result;
        if (Index < 0 || FTimestamps.GetCount() <= Index)
            result = null;
        else
            result = (TElPKCS7TimestampAndCRL)(FTimestamps.GetItem(Index));
        return result;
    }
    
    public final TElASN1DataSource GetContentPart(int Index)
    {
        TElASN1DataSource result;
        result = (TElASN1DataSource)(FContentParts.GetItem(Index));
        return result;
    }
    
    public TElPKCS7TimestampedData()
    {
        FContentType = SBUtils.EmptyBuffer();
        FDataURI = SBUtils.EmptyBuffer();
        FHashProtected = false;
        FFileName = SBUtils.EmptyBuffer();
        FMediaType = SBUtils.EmptyBuffer();
        FMetaDataAvailable = false;
    }
    
    /**
     * Removes entry 0 repeatedly until the count is 0, each removal freeing the entry, then
     * releases the parts and both lists.
     */
    public void Destroy()
    {
        while(GetTimestampCount() > 0)
            RemoveTimestamp(0);
        ClearContentParts();
        {
            Object[] ref = new Object[1];
            ref[0] = FContentParts;
            SBUtils.FreeAndNil(ref);
            FContentParts = (ArrayList)(ref[0]);
        }
        {
            Object[] ref = new Object[1];
            ref[0] = FTimestamps;
            SBUtils.FreeAndNil(ref);
            FTimestamps = (ArrayList)(ref[0]);
        }
        super.Destroy();
    }
    
    public final int AddTimestamp()
    {
        int result;
        result = FTimestamps.Add(new TElPKCS7TimestampAndCRL());
        return result;
    }
    
    /**
     * Rejects indexes below 0 or at or past the end with false; otherwise frees the entry and
     * shifts later ones down.
     */
    public final boolean RemoveTimestamp(int Index)
    {
        boolean result;
        if ((FTimestamps.GetCount() <= Index) || (Index < 0))
            result = false;
        else
        {
            ((TElPKCS7TimestampAndCRL)(FTimestamps.GetItem(Index))).Free();
            FTimestamps.RemoveAt(Index);
            result = true;
        }
        return result;
    }
    
    public final void ClearTimestamps()
    {
        for (int i = 0; i < FTimestamps.GetCount(); i++)
            ((TElPKCS7TimestampAndCRL)(FTimestamps.GetItem(i))).Free();
        FTimestamps.clear();
    }
    
    /**
     * Encodes a SEQUENCE whose first element is always a BOOLEAN of the hash-protected flag,
     * followed by a UTF8String file name and an IA5String media type only when each is non-empty;
     * the data URI and metadata-available flag are not written. With the flag true, no file name
     * and a media type set, the result is SEQUENCE{BOOLEAN, IA5String}.
     */
    public final byte[] WriteMetadata()
    {
        byte[] result = new byte[0];
        int Size;
        byte[] Buf = new byte[0];
        byte[] Tmp;
        TElASN1ConstrainedTag CTag;
        TElASN1SimpleTag STag;
        CTag = new TElASN1ConstrainedTag();
        try 
        {
            // SEQUENCE
            CTag.SetTagId((byte)48);
            // AddField(false) adds a simple (non-constructed) field and returns its index, which
            // GetField turns into the tag to fill.
            STag = (TElASN1SimpleTag)(CTag.GetField(CTag.AddField(false)));
            SBASN1Tree.ASN1WriteBoolean(STag, GetHashProtected());
            Tmp = GetFileName();
            if ((Tmp != null ? Tmp.length : 0) > 0)
            {
                STag = (TElASN1SimpleTag)(CTag.GetField(CTag.AddField(false)));
                // UTF8String
                STag.SetTagId((byte)12);
                STag.SetContent(GetFileName());
            }
            Tmp = GetMediaType();
            if ((Tmp != null ? Tmp.length : 0) > 0)
            {
                STag = (TElASN1SimpleTag)(CTag.GetField(CTag.AddField(false)));
                // IA5String
                STag.SetTagId((byte)22);
                STag.SetContent(GetMediaType());
            }
            // First pass with size 0 only learns the encoded length into Size.
            Size = 0;
            byte[][] bufHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(bufHolder, 0);
            bufHolder[0] = Buf;

            int[] sizeHolder = new int[1]; sizeHolder[0] = Size;
            CTag.SaveToBuffer(bufHolder, 0, sizeHolder); Buf = bufHolder[0];
 Size = sizeHolder[0];
            // Sizes the buffer to that length, fills it in the second pass, then trims it to the
            // length actually written.
            Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true));

            byte[][] bufHolder2 = new byte[1][];
            system.fpc_initialize_array_dynarr(bufHolder2, 0);
            bufHolder2[0] = Buf;

            int[] sizeHolder2 = new int[1]; sizeHolder2[0] = Size;
            CTag.SaveToBuffer(bufHolder2, 0, sizeHolder2); Buf = bufHolder2[0];
 Size = sizeHolder2[0];
            Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[Size], false, true));
            result = Buf;
        }
        finally
        {
            // Frees the tree even when encoding throws.
            Object[] ref = new Object[1];
            ref[0] = CTag;
            SBUtils.FreeAndNil(ref);
            CTag = (TElASN1ConstrainedTag)(ref[0]);
        }
        return result;
    }
    
    /**
     * Builds an outer SEQUENCE whose first element is loaded from the entry's encoded timestamp
     * and, when the entry has a non-empty encoded CRL, a second element loaded from that CRL; both
     * inner tags have header writing turned off, and the whole is encoded with the same two-pass
     * sizing.
     */
    public final byte[] WriteTimestampAndCRL(TElPKCS7TimestampAndCRL Ts)
    {
        byte[] result = new byte[0];
        TElASN1ConstrainedTag CTag;
        TElASN1ConstrainedTag TsTag;
        byte[] TsBuf = new byte[0];
        int Sz;
        CTag = new TElASN1ConstrainedTag();
        // SEQUENCE
        CTag.SetTagId((byte)48);
        try 
        {
            TsTag = (TElASN1ConstrainedTag)(CTag.GetField(CTag.AddField(true)));
            TsTag.SetTagId((byte)48);
            TsTag.SetWriteHeader(false);
            TsBuf = Ts.GetEncodedTimestamp();
            TsTag.LoadFromBufferSingle(TsBuf, 0, TsBuf != null ? TsBuf.length : 0);
            // The CRL element is skipped when the encoded CRL is null or empty, giving a
            // one-element sequence.
            if ((Ts.GetEncodedCRL() != null ? Ts.GetEncodedCRL().length : 0) > 0)
            {
                TsBuf = Ts.GetEncodedCRL();
                TsTag = (TElASN1ConstrainedTag)(CTag.GetField(CTag.AddField(true)));
                TsTag.LoadFromBuffer(TsBuf, 0, TsBuf != null ? TsBuf.length : 0);
                TsTag.SetWriteHeader(false);
            }
            // TsBuf is reused as the output buffer; its earlier contents are only the input
            // already loaded into the tree.
            Sz = 0;
            byte[][] bufHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(bufHolder, 0);
            bufHolder[0] = TsBuf;

            int[] sizeHolder = new int[1]; sizeHolder[0] = Sz;
            CTag.SaveToBuffer(bufHolder, 0, sizeHolder); TsBuf = bufHolder[0];
 Sz = sizeHolder[0];
            TsBuf = (byte[])(system.fpc_setlength_dynarr_generic(TsBuf, new byte[Sz], false, true));

            byte[][] bufHolder2 = new byte[1][];
            system.fpc_initialize_array_dynarr(bufHolder2, 0);
            bufHolder2[0] = TsBuf;

            int[] sizeHolder2 = new int[1]; sizeHolder2[0] = Sz;
            CTag.SaveToBuffer(bufHolder2, 0, sizeHolder2); TsBuf = bufHolder2[0];
 Sz = sizeHolder2[0];
            TsBuf = (byte[])(system.fpc_setlength_dynarr_generic(TsBuf, new byte[Sz], false, true));
            result = TsBuf;
        }
        finally
        {
            Object[] ref = new Object[1];
            ref[0] = CTag;
            SBUtils.FreeAndNil(ref);
            CTag = (TElASN1ConstrainedTag)(ref[0]);
        }
        return result;
    }
    
    /**
     * Delegates to GetTimestamp, so out-of-range indexes also give null here.
     */
    public final TElPKCS7TimestampAndCRL GetTimestamps(int Index)
    {
        TElPKCS7TimestampAndCRL result;
        result = GetTimestamp(Index);
        return result;
    }
    
    /**
     * Delegates to GetContentPart without a range check; GetContent reads parts through this
     * method.
     */
    public final TElASN1DataSource GetContentParts(int Index)
    {
        TElASN1DataSource result;
        result = GetContentPart(Index);
        return result;
    }
    
    /**
     * Returns the stored array itself, so changes made by the caller affect this object.
     */
    public byte[] GetDataURI()
    {
        byte[] result = new byte[0];
        result = FDataURI;
        return result;
    }
    
    public void SetDataURI(byte[] __fpc_newval__)
    {
        FDataURI = __fpc_newval__;
    }
    
    public boolean GetHashProtected()
    {
        return FHashProtected;
    }
    
    public void SetHashProtected(boolean __fpc_newval__)
    {
        FHashProtected = __fpc_newval__;
    }
    
    public byte[] GetFileName()
    {
        byte[] result = new byte[0];
        result = FFileName;
        return result;
    }
    
    public void SetFileName(byte[] __fpc_newval__)
    {
        FFileName = __fpc_newval__;
    }
    
    public byte[] GetMediaType()
    {
        byte[] result = new byte[0];
        result = FMediaType;
        return result;
    }
    
    public void SetMediaType(byte[] __fpc_newval__)
    {
        FMediaType = __fpc_newval__;
    }
    
    public boolean GetMetaDataAvailable()
    {
        return FMetaDataAvailable;
    }
    
    public void SetMetaDataAvailable(boolean __fpc_newval__)
    {
        FMetaDataAvailable = __fpc_newval__;
    }
    
    public static void fpc_init_typed_consts_helper()
    {
    }
    
}
