/*
 * Holds the pieces of a PKCS#7 signed-data structure: content kept as an ordered list of
 * data-source parts, a list of signers, certificate and CRL storages, a version number and several
 * raw encoded byte fields. Content is read back by joining the parts in order, and written either
 * part by part or replaced as a whole by SetContent. Signers and content parts are owned by this
 * object, so removing one frees it, and Destroy frees every part, signer and storage. Saving does
 * not encode the fields here: it asks the owning message to build the ASN.1 tree and then writes
 * the first field of that tree.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPKCS7SignedData extends TObject
{
    byte[] FContentType;
    byte[] FEncodedCertificates;
    byte[] FEncodedCRLs;
    byte[] FDigestAlgorithms;
    byte[] FEnvelopedContentPrefix;
    byte[] FEnvelopedContentPostfix;
    /**
     * Owned TElPKCS7Signer instances; RemoveSigner and Destroy free them, so callers must not free
     * a signer obtained from GetSigner.
     */
    ArrayList FSignerList;
    /**
     * SaveToBuffer and SaveToStream call its SaveSignedData to build the encoding, so it has to be
     * set before either is used.
     */
    TElPKCS7Message FOwner;
    /**
     * Both storages are created with the object, handed out directly by GetCertificates and
     * GetCRLs, and freed in Destroy.
     */
    TElMemoryCertStorage fCertStorage = new TElMemoryCertStorage(null);
    
    TElMemoryCRLStorage fCRLStorage = new TElMemoryCRLStorage();
    
    /**
     * Ordered TElASN1DataSource entries whose buffers, joined in index order, form the content;
     * each entry is owned and freed by ClearContentParts.
     */
    ArrayList FContentParts;
    int FVersion;
    
    static
    {
        fpc_init_typed_consts_helper();
    }
    
    /**
     * Clones the given source into a new instance, so the caller keeps ownership of its own
     * object; returns the index of the new part.
     */
    final int AddContentPart(TElASN1DataSource DataSource)
    {
        int Result;
        TElASN1DataSource DS;
        DS = new TElASN1DataSource();
        DataSource.Clone(DS);
        Result = FContentParts.Add(DS);
        return Result;
    }
    
    final int AddContentPart(byte[] Data)
    {
        int Result;
        TElASN1DataSource DS;
        DS = new TElASN1DataSource();
        DS.Init(Data);
        Result = FContentParts.Add(DS);
        return Result;
    }
    
    /**
     * Wraps Size bytes of Buffer starting at StartIndex as a new part and returns its index.
     */
    final int AddContentPart(byte[] Buffer, int StartIndex, int Size)
    {
        int Result;
        TElASN1DataSource DS;
        DS = new TElASN1DataSource();
        DS.Init(Buffer, StartIndex, Size);
        Result = FContentParts.Add(DS);
        return Result;
    }
    
    public final int GetSignerCount()
    {
        int Result;
        Result = FSignerList.GetCount();
        return Result;
    }
    
    public final int GetContentPartCount()
    {
        int Result;
        Result = FContentParts.GetCount();
        return Result;
    }
    
    /**
     * Joins ToBuffer of every part from index 0 upwards; with parts "ab" and "cd" the result is
     * "abcd", and with no parts it stays the empty buffer.
     */
    public final byte[] GetContent()
    {
        byte[] Result = new byte[0];
        int i;
        int ForEndI;
        Result = SBUtils.EmptyBuffer();
        ForEndI = GetContentPartCount() - 1;
        i = 0;
        // With no parts ForEndI is -1, so the loop is skipped; otherwise i starts at -1 and is
        // incremented first, visiting 0 through ForEndI inclusive.
        if (ForEndI >= i)
        {
            --i;
            do 
            {
                ++i;
                Result = SBUtils.SBConcatBuffers(Result, GetContentPart(i).ToBuffer());
            } while(!(ForEndI <= i));
        }
        return Result;
    }
    
    /**
     * Frees all existing parts first, so afterwards the content is exactly one part holding Value.
     */
    public final void SetContent(byte[] Value)
    {
        ClearContentParts();
        AddContentPart(Value);
    }
    
    /**
     * Adds an empty part when none exists, so part 0 is always there for the caller to fill.
     */
    public final TElASN1DataSource GetDataSource()
    {
        TElASN1DataSource Result;
        if (GetContentPartCount() == 0)
            FContentParts.Add(new TElASN1DataSource());
        Result = GetContentPart(0);
        return Result;
    }
    
    public final TElPKCS7Signer GetSigner(int Index)
    {
        TElPKCS7Signer Result;
        Result = (TElPKCS7Signer)(FSignerList.GetItem(Index));
        return Result;
    }
    
    public final TElASN1DataSource GetContentPart(int Index)
    {
        TElASN1DataSource Result;
        Result = (TElASN1DataSource)(FContentParts.GetItem(Index));
        return Result;
    }
    
    public TElPKCS7SignedData()
    {
        FSignerList = new ArrayList();
        FContentParts = new ArrayList();
    }
    
    /**
     * Parts are freed before their list, and signers are freed and the list cleared before the
     * list itself is released.
     */
    public void Destroy()
    {
        ClearContentParts();
        {
            Object[] ref = new Object[1];
            ref[0] = FContentParts;
            SBUtils.FreeAndNil(ref);
            FContentParts = (ArrayList)(ref[0]);
        }
        {
            Object[] ref = new Object[1];
            ref[0] = fCertStorage;
            SBUtils.FreeAndNil(ref);
            fCertStorage = (TElMemoryCertStorage)(ref[0]);
        }
        {
            Object[] ref = new Object[1];
            ref[0] = fCRLStorage;
            SBUtils.FreeAndNil(ref);
            fCRLStorage = (TElMemoryCRLStorage)(ref[0]);
        }
        for (int i = 0; i < FSignerList.GetCount(); i++)
            ((TElPKCS7Signer)(FSignerList.GetItem(i))).Free();
        FSignerList.clear();
        {
            Object[] ref = new Object[1];
            ref[0] = FSignerList;
            SBUtils.FreeAndNil(ref);
            FSignerList = (ArrayList)(ref[0]);
        }
        super.Destroy();
    }
    
    public final int AddContentPart()
    {
        int Result;
        Result = FContentParts.Add(new TElASN1DataSource());
        return Result;
    }
    
    public final void ClearContentParts()
    {
        int ForEndI;
        int i;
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
    
    public final int AddSigner()
    {
        int Result;
        Result = FSignerList.Add(new TElPKCS7Signer());
        return Result;
    }
    
    /**
     * Returns false only when Index is at or past the end; otherwise frees the signer and removes
     * it, shifting later signers down by one index.
     */
    public final boolean RemoveSigner(int Index)
    {
        boolean Result;
        if (FSignerList.GetCount() <= Index)
            Result = false;
        else
        {
            ((TElPKCS7Signer)(FSignerList.GetItem(Index))).Free();
            FSignerList.RemoveAt(Index);
            Result = true;
        }
        return Result;
    }
    
    /**
     * On entry Size[0] gives the room available and sizes a scratch buffer; the first field of the
     * tree built by the owner is written there, Size[0] is updated by that write, and only on
     * success are Size[0] bytes copied into Buffer[0] at StartIndex.
     */
    public final boolean SaveToBuffer(byte[][] Buffer, int StartIndex, int[] Size)
    {
        boolean Result = false;
        int EncodedContentSize;
        TElASN1ConstrainedTag Tag;
        TElASN1CustomTag field;
        byte[] Buf = new byte[0];
        Tag = new TElASN1ConstrainedTag();
        try 
        {
            FOwner.SaveSignedData(Tag);
            // An empty tree writes nothing and returns false, leaving Buffer and Size untouched.
            if (Tag.GetCount() > 0)
            {
                EncodedContentSize = Size[0];
                Buf = (byte[])(system.fpc_setlength_dynarr_generic(Buf, new byte[EncodedContentSize], false, true));
                field = Tag.GetField(0);
                byte[][] bufHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(bufHolder, 0);
                bufHolder[0] = Buf;

                int[] sizeHolder = new int[1]; sizeHolder[0] = Size[0];
                Result = field.SaveToBuffer(bufHolder, sizeHolder); Buf = bufHolder[0];
 Size[0] = sizeHolder[0];
                if (Result)
                    SBUtils.Move(Buf, 0, Buffer[0], StartIndex, Size[0]);
            }
        }
        finally
        {
            // Runs even if the owner's SaveSignedData throws, so the temporary tree is always
            // freed.
            Object[] ref = new Object[1];
            ref[0] = Tag;
            SBUtils.FreeAndNil(ref);
            Tag = (TElASN1ConstrainedTag)(ref[0]);
        }
        return Result;
    }
    
    /**
     * Adapts a TSBInteger size to the int holder used by the main overload and copies the updated
     * size back into it.
     */
    public final boolean SaveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size)
    {
        boolean Result;
        int Tmp;
        Tmp = Size.Value;
        byte[][] bufHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(bufHolder, 0);
        bufHolder[0] = Buffer;

        int[] sizeHolder = new int[1]; sizeHolder[0] = Tmp;
        Result = SaveToBuffer(bufHolder, StartIndex, sizeHolder); Buffer = bufHolder[0];
 Tmp = sizeHolder[0];
        Size.Value = Tmp;
        return Result;
    }
    
    /**
     * Writes the first field of the owner-built tree to Stream; when the tree is empty nothing is
     * written.
     */
    public final void SaveToStream(TElStream Stream)
    {
        TElASN1ConstrainedTag Tag;
        TElASN1CustomTag field;
        Tag = new TElASN1ConstrainedTag();
        try 
        {
            FOwner.SaveSignedData(Tag);
            if (Tag.GetCount() > 0)
            {
                field = Tag.GetField(0);
                field.SaveToStream(Stream);
            }
        }
        finally
        {
            Object[] ref = new Object[1];
            ref[0] = Tag;
            SBUtils.FreeAndNil(ref);
            Tag = (TElASN1ConstrainedTag)(ref[0]);
        }
    }
    
    public int GetVersion()
    {
        return FVersion;
    }
    
    public void SetVersion(int __fpc_newval__)
    {
        FVersion = __fpc_newval__;
    }
    
    public TElMemoryCertStorage GetCertificates()
    {
        return fCertStorage;
    }
    
    public TElMemoryCRLStorage GetCRLs()
    {
        return fCRLStorage;
    }
    
    public byte[] GetContentType()
    {
        byte[] result = new byte[0];
        result = FContentType;
        return result;
    }
    
    public void SetContentType(byte[] __fpc_newval__)
    {
        FContentType = __fpc_newval__;
    }
    
    public byte[] GetEncodedCertificates()
    {
        byte[] result = new byte[0];
        result = FEncodedCertificates;
        return result;
    }
    
    public byte[] GetEncodedCRLs()
    {
        byte[] result = new byte[0];
        result = FEncodedCRLs;
        return result;
    }
    
    public byte[] GetEnvelopedContentPrefix()
    {
        byte[] result = new byte[0];
        result = FEnvelopedContentPrefix;
        return result;
    }
    
    public byte[] GetEnvelopedContentPostfix()
    {
        byte[] result = new byte[0];
        result = FEnvelopedContentPostfix;
        return result;
    }
    
    public static void fpc_init_typed_consts_helper()
    {
    }
    
}
