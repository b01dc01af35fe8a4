/*
 * Wraps a source stream, or the compressed content parts of a PKCS#7 compressed-data object, as a
 * read-only stream of zlib-decompressed bytes. Read pulls up to 32768 compressed bytes per pass
 * and hands them to SBZlib.DecompressEx. DecompressEx delivers its output through the ZLibOutput
 * callback onto the FSpool byte array, and Read then serves callers from the head of that array.
 * When input yields no bytes, the decompressor is finalized and FFinalized is set; Destroy
 * finalizes it only if Read has not. FRead, FWritten and FTotalOut hold input consumed, output
 * returned and the length Seek reports from the end.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

class TElZlibDecompressingStream extends TElStream
{
    TElStream FSourceStream;

    /**
     * Multi-part input when built from compressed data; read part by part, tracked by
     * FCurrentContentPart and FCurrentContentPartRead.
     */
    TElPKCS7CompressedData FSourceData;

    /**
     * Index of the content part being read; once it reaches the part count, no input is left.
     */
    int FCurrentContentPart;

    /**
     * Bytes already read from the current part; serves as the read offset within it and resets to
     * 0 on moving to the next part.
     */
    long FCurrentContentPartRead;

    TZlibContext FZLibCtx = new TZlibContext();

    long FRead;

    long FWritten;

    byte[] FSpool;

    /**
     * Input bytes to consume; for compressed data, the sum of all content part sizes.
     */
    long FTotalIn;

    long FTotalOut;

    /**
     * Set after Read finalizes the decompressor; Destroy checks it so finalization runs once.
     */
    boolean FFinalized;

    protected TSBProgressEvent FOnProgress = new TSBProgressEvent();

    /**
     * Leaves the source fields unset and does not initialize the decompressor.
     */
    public TElZlibDecompressingStream()
    {
    }

    /**
     * Copies up to Size bytes from the head of the spool into Buffer at StartIndex, shifts the
     * rest forward and shrinks the array, returning the count copied.
     */
    final int ReadFromSpool(final byte[] Buffer, final int StartIndex, final int Size)
    {
        int result;
        int AvailLen;
        AvailLen = (int) SBUtils.Min(Size, (FSpool != null) ? FSpool.length : 0);
        SBUtils.Move(FSpool, 0, Buffer, StartIndex, AvailLen);
        SBUtils.Move(FSpool, AvailLen, FSpool, 0, ((FSpool != null) ? FSpool.length : 0) - AvailLen);
        FSpool = (byte[]) system.fpc_setlength_dynarr_generic(FSpool, new byte[((FSpool != null) ? FSpool.length
                : 0) - AvailLen], false, true);
        result = AvailLen;
        return result;
    }

    /**
     * Grows the spool by Size and copies Buffer from StartIndex onto its tail, allocating a new
     * array each time.
     */
    final void WriteToSpool(final byte[] Buffer, final int StartIndex, final int Size)
    {
        int OldLen;
        OldLen = (FSpool != null) ? FSpool.length : 0;
        FSpool = (byte[]) system.fpc_setlength_dynarr_generic(FSpool, new byte[OldLen + Size], false, true);
        SBUtils.Move(Buffer, StartIndex, FSpool, OldLen, Size);
    }

    /**
     * Output callback for DecompressEx: appends each decompressed block to the spool and returns
     * true; Param is not used.
     */
    final boolean ZLibOutput(final byte[] Buffer, final int Size, final TObject Param)
    {
        boolean result;
        WriteToSpool(Buffer, 0, Size);
        result = true;
        return result;
    }

    /**
     * A nonzero Count caps input at Count bytes from the current position, while 0 means to the
     * end; with length 500, position 100 and Count 1000, FTotalIn is 400.
     */
    public TElZlibDecompressingStream(final TElStream SourceStream, final int Count)
    {
        super();
        this.FSourceData = null;
        this.FSourceStream = SourceStream;
        this.FRead = 0;
        this.FWritten = 0;
        this.FSpool = new byte[0];
        if (Count != 0)
        {
            long Position = SourceStream.GetPosition();
            this.FTotalIn = SBUtils.Min(Count, SourceStream.GetLength() - Position);
        }
        else
        {
            long Position = SourceStream.GetPosition();
            this.FTotalIn = SourceStream.GetLength() - Position;
        }
        this.FTotalOut = 1;
        this.FFinalized = false;
        new TSBProgressEvent().fpcDeepCopy(this.FOnProgress);
        SBZlib.InitializeDecompressionEx(this.FZLibCtx, true);
    }

    /**
     * Sums the sizes of all compressed content parts into FTotalIn; with no parts the first Read
     * finds no input and finalizes at once.
     */
    public TElZlibDecompressingStream(final TElPKCS7CompressedData Source)
    {
        super();
        int index;
        this.FSourceData = Source;
        this.FCurrentContentPart = 0;
        this.FSourceStream = null;
        this.FRead = 0;
        this.FCurrentContentPartRead = 0;
        this.FWritten = 0;
        this.FSpool = new byte[0];
        this.FTotalIn = 0;
        int lastIndex = Source.GetCompressedContentPartCount() - 1;
        for (index = 0; index <= lastIndex; index++)
        {
            this.FTotalIn += Source.GetCompressedContentPart(index).GetSize();
        }
        this.FTotalOut = 1;
        this.FFinalized = false;
        new TSBProgressEvent().fpcDeepCopy(this.FOnProgress);
        SBZlib.InitializeDecompressionEx(this.FZLibCtx, true);
    }

    @Override
    public void Destroy()
    {
        // Skipped when Read already finalized, so the decompressor is never finalized twice.
        if (!FFinalized)
        {
            SBZlib.FinalizeDecompressionEx(FZLibCtx);
        }
        super.Destroy();
    }

    /**
     * Serves Buffer from the spool first, then loops: read a chunk of compressed input, decompress
     * it onto the spool via ZLibOutput, move spooled bytes into Buffer. It returns fewer than
     * Count bytes only once input is exhausted and the spool is drained. A cancel from the
     * progress handler raises EElMessageError, and any throwable leaves through rethrow unchanged.
     */
    @Override
    public int Read(final byte[] Buffer, final int Offset, final int Count)
    {
        int result;
        try
        {
            int Ptr;
            int DataLeft;
            int Len;
            byte[] Buf =
                    new byte[0];
            int OutSize;
            boolean Cancel;
            Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[32768], false, true);
            result = 0;
            DataLeft = Count;
            Ptr = Offset;

            // Read remaining data from spool to buffer
            Len = ReadFromSpool(Buffer, Ptr, DataLeft);
            Ptr += Len;
            DataLeft -= Len;
            FWritten += Len;
            result += Len;
            while ((DataLeft > 0))
            {
                if (!FFinalized)
                {
                    // Read more data from the input stream
                    if (FSourceStream == null)
                    {
                        // Advances to the next part once the current one has been read up to its
                        // size; the count check comes first so no part past the last is fetched.
                        if (FSourceData.GetCompressedContentPartCount() > FCurrentContentPart
                                && FSourceData.GetCompressedContentPart(FCurrentContentPart)
                                .GetSize() <= FCurrentContentPartRead)
                        {
                            FCurrentContentPart++;
                            FCurrentContentPartRead = 0;
                        }
                        // Past the last part, report no input so finalization follows.
                        if (FSourceData.GetCompressedContentPartCount() <= FCurrentContentPart)
                        {
                            Len = 0;
                        }
                        else
                        {
                            // Reads the current part at offset FCurrentContentPartRead, also
                            // capped by FTotalIn minus FRead.
                            Len = FSourceData.GetCompressedContentPart(FCurrentContentPart)
                                    .Read(Buf, 0,
                                            (int) SBUtils.Min((Buf != null) ? Buf.length : 0, FTotalIn - FRead),
                                            FCurrentContentPartRead);
                            FCurrentContentPartRead += Len;
                        }
                    }
                    else
                    {
                        Len = FSourceStream.Read(Buf, 0,
                                (int) SBUtils.Min((Buf != null) ? Buf.length : 0, FTotalIn - FRead));
                    }
                    FRead += Len;

                    Cancel = false;
                    // No input left: finalize the decompressor and stop further input reads.
                    if (Len <= 0)
                    {
                        SBZlib.FinalizeDecompressionEx(FZLibCtx);
                        FFinalized = true;
                    }
                    else
                    {
                        // The output callback is bound by reflection to the method named
                        // ZLibOutput with parameters byte[], int and TObject, so renaming it or
                        // changing its signature breaks this call.
                        SBZlib.DecompressEx(FZLibCtx, Buf, Len, new TSBZLibOutputFunc(this, "ZLibOutput",
                                new Class[] { Class.forName("[B"), int.class, TObject.class }), null);
                    }
                    // Calculate progress
                    if (FOnProgress.method.code != null)
                    {
                        Cancel = FOnProgress.invoke(this, FTotalIn, FRead);
                    }
                    if (Cancel)
                    {
                        throw new EElMessageError("Cancelled by user");
                    }
                }
                // Read remaining data from spool to buffer
                OutSize = (FSpool != null) ? FSpool.length : 0;
                // Len, at most what is spooled and what the caller still wants, advances Ptr,
                // FWritten and result.
                Len = (int) SBUtils.Min(OutSize, DataLeft);
                ReadFromSpool(Buffer, Ptr, DataLeft);
                Ptr += Len;
                FWritten += Len;
                result += Len;
                DataLeft -= Len;
                if (!FFinalized)
                {
                    // Add spool size to FTotalOut
                    FTotalOut = (FWritten + ((FSpool != null) ? FSpool.length : 0)) + 1;
                }
                else
                {
                    // After finalization the reported total is FWritten alone.
                    FTotalOut = FWritten;
                }
                // Until EOF is encountered and spool is empty
                if (!FFinalized)
                {
                    // Before finalization the loop keeps pulling input; afterwards it ends once
                    // the spool is empty.
                    continue;
                }
                if (((FSpool != null) ? FSpool.length : 0) == 0)
                {
                    break;
                }
            }
            return result;
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    @Override
    public void Write(final byte[] Buffer, final int Offset, final int Count)
    {
    }

    /**
     * Only reports positions and never moves: End with offset 0 gives FTotalOut, Current with
     * offset 0 gives FWritten, and anything else gives 0.
     */
    @Override
    public long Seek(final long Offset, final TSBSeekOrigin Origin)
    {
        long result;
        // Ordinal 2 is the end origin, ordinal 1 the current position
        if (Origin.fpcOrdinal() != 2 || Offset != 0)
        {
            if (Origin.fpcOrdinal() != 1 || Offset != 0)
            {
                result = 0;
            }
            else
            {
                result = FWritten;
            }
        }
        else
        {
            result = FTotalOut;
        }
        return result;
    }

    /**
     * Returns a copy of the stored handler; assign through SetOnProgress.
     */
    public TSBProgressEvent GetOnProgress()
    {
        TSBProgressEvent result;
        result = new TSBProgressEvent();
        FOnProgress.fpcDeepCopy(result);
        return result;
    }

    public void SetOnProgress(final TSBProgressEvent value)
    {
        // Copies value's fields into the stored handler rather than keeping the reference.
        value.fpcDeepCopy(FOnProgress);
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
