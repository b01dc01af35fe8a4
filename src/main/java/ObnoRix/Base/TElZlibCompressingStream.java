/*
 * Wraps a source stream or an ASN.1 data source as a read-only stream that yields zlib-compressed
 * bytes on demand. Read pulls up to 32768 input bytes at a time and feeds them to
 * SBZlib.CompressEx. It appends the output to the FSpool byte array, and callers are served from
 * that array first-in first-out. When input returns no bytes, FinalizeCompression flushes the
 * compressor's tail into the spool and sets FFinalized. FRead, FWritten and FTotalOut track input
 * consumed, output handed out and the output length Seek reports; Destroy also finalizes, so the
 * compressor is flushed even if reading stopped early.
 */
package ObnoRix.Base;

import org.freepascal.rtl.system;

class TElZlibCompressingStream extends TElStream
{
    /**
     * Input when built from a stream; null when built from a data source, which is how Read picks
     * where to pull from.
     */
    TElStream FSourceStream;

    /**
     * Input when built from an ASN.1 data source, read at the absolute offset FRead on each call.
     */
    TElASN1DataSource FDataSource;

    /**
     * Compressor state shared by Read and FinalizeCompression; each argument-taking constructor
     * initializes it once.
     */
    TZlibContext FZLibCtx = new TZlibContext();

    /**
     * Input bytes consumed so far; each read is capped at FTotalIn minus FRead, and the value is
     * passed to the progress handler.
     */
    long FRead;

    /**
     * Compressed bytes already returned to callers; Seek reports it as the current position.
     */
    long FWritten;

    /**
     * Compressed bytes produced but not yet returned; appended at the tail, consumed from the
     * head.
     */
    byte[] FSpool;

    long FTotalIn;

    /**
     * Length Seek reports from the end; kept one above FWritten plus spool length until
     * finalization, then exact.
     */
    long FTotalOut;

    /**
     * Set once the compressor tail is in the spool; stops further input reads and makes a second
     * finalization do nothing.
     */
    boolean FFinalized;

    protected TSBProgressEvent FOnProgress = new TSBProgressEvent();

    /**
     * Copies up to Size bytes from the head of the spool into Buffer at StartIndex, shifts the
     * rest to the front and shrinks the array, returning the count copied; for example, a 10-byte
     * spool with Size 4 returns 4 and leaves 6.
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
     * Grows the spool by Size and copies Buffer from StartIndex onto its tail; every call
     * allocates a new array of the combined length.
     */
    final void WriteToSpool(final byte[] Buffer, final int StartIndex, final int Size)
    {
        int OldLen;
        OldLen = (FSpool != null) ? FSpool.length : 0;
        FSpool = (byte[]) system.fpc_setlength_dynarr_generic(FSpool, new byte[OldLen + Size], false, true);
        SBUtils.Move(Buffer, StartIndex, FSpool, OldLen, Size);
    }

    /**
     * Flushes the remaining compressed output into a 65536-byte buffer. FinalizeCompressionEx can
     * return a different buffer and the byte count actually produced through the one-element
     * arrays, and only that count is spooled.
     */
    final void FinalizeCompression()
    {
        byte[] Buffer =
                new byte[0];
        int Size;
        if (!FFinalized)
        {
            Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false,
                    true);
            Size = (Buffer != null) ? Buffer.length : 0;
            // One-element arrays serve as in-out parameters so the callee can hand back a new
            // buffer and length.
            byte[][] VarsString = new byte[1][];
            system.fpc_initialize_array_dynarr(VarsString, 0);
            VarsString[0] = Buffer;
            int[] VarsInt = new int[1];
            VarsInt[0] = Size;
            SBZlib.FinalizeCompressionEx(FZLibCtx, VarsString, VarsInt);
            Buffer = VarsString[0];
            Size = VarsInt[0];
            WriteToSpool(Buffer, 0, Size);
            FFinalized = true;
        }
    }

    /**
     * A nonzero Count limits input to Count bytes from the current position, capped by what the
     * stream has left, while 0 means everything to the end; with length 1000 and position 200,
     * Count 500 gives FTotalIn 500 and Count 0 gives 800.
     */
    public TElZlibCompressingStream(final TElStream SourceStream, final int CompressionLevel, final int Count)
    {
        super();
        this.FDataSource = null;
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
        // Starts one above FWritten, matching the rule Read applies before finalization.
        this.FTotalOut = 1;
        this.FFinalized = false;
        // Resets FOnProgress by copying a blank event into it, so no handler is set.
        new TSBProgressEvent().fpcDeepCopy(this.FOnProgress);
        SBZlib.InitializeCompressionEx(this.FZLibCtx, CompressionLevel, -13);
    }

    /**
     * Total input is the data source's size; Read fetches by offset FRead instead of a stream
     * position.
     */
    public TElZlibCompressingStream(final TElASN1DataSource Source, final int CompressionLevel)
    {
        super();
        this.FDataSource = Source;
        this.FSourceStream = null;
        this.FRead = 0;
        this.FWritten = 0;
        this.FSpool = new byte[0];
        this.FTotalIn = Source.GetSize();
        this.FTotalOut = 1;
        this.FFinalized = false;
        new TSBProgressEvent().fpcDeepCopy(this.FOnProgress);
        SBZlib.InitializeCompressionEx(this.FZLibCtx, CompressionLevel, -13);
    }

    @Override
    public void Destroy()
    {
        // Flushes the compressor before releasing the stream, whether or not Read reached the end
        // of input.
        FinalizeCompression();
        super.Destroy();
    }

    /**
     * Serves Buffer from the spool first, then loops: read an input chunk, compress it onto the
     * spool, move as much as fits into Buffer. It returns fewer than Count bytes only after input
     * is exhausted, the compressor is finalized and the spool is drained. A cancel from the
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
            byte[] OutBuf =
                    new byte[0];
            int OutSize;
            boolean Cancel;
            // Input chunks are 32768 bytes; OutBuf starts at 40000 bytes, and CompressEx may hand
            // back another array and size.
            Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[32768], false, true);
            OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[40000], false,
                    true);
            result = 0;
            DataLeft = Count;
            Ptr = Offset;

            // Read remaining data from spool to buffer
            Len = ReadFromSpool(Buffer, Ptr, DataLeft);
            Ptr += Len;
            DataLeft = DataLeft - Len;
            FWritten += Len;
            result += Len;
            while ((DataLeft > 0))
            {

                if (!FFinalized)
                {
                    // Read more data from the input stream
                    if (FSourceStream == null)
                    {
                        // The cap of FTotalIn minus FRead keeps input within the limit set at
                        // construction.
                        Len = FDataSource.Read(Buf, 0,
                                (int) SBUtils.Min((Buf != null) ? Buf.length : 0, FTotalIn - FRead), FRead);
                    }
                    else
                    {
                        Len = FSourceStream.Read(Buf, 0,
                                (int) SBUtils.Min((Buf != null) ? Buf.length : 0, FTotalIn - FRead));
                    }
                    FRead += Len;

                    // Calculate progress
                    Cancel = false;
                    if (FOnProgress.method.code != null)
                    {
                        Cancel = FOnProgress.invoke(this, FTotalIn, FRead);
                    }
                    if (Cancel)
                    {
                        throw new EElMessageError("Cancelled by user");
                    }

                    // If EOF is encountered, finalize compression
                    if (Len <= 0)
                    {
                        // A count of 0 or less means no more input, so the compressor tail goes to
                        // the spool and input reading stops.
                        FinalizeCompression();
                    }
                    else
                    {
                        // Compress the buffer
                        OutSize = (OutBuf != null) ? OutBuf.length : 0;
                        byte[][] VarsString = new byte[1][];
                        system.fpc_initialize_array_dynarr(VarsString, 0);
                        VarsString[0] = OutBuf;
                        int[] VarsInt = new int[1];
                        VarsInt[0] = OutSize;
                        SBZlib.CompressEx(FZLibCtx, Buf, Len, VarsString, VarsInt);
                        OutBuf = VarsString[0];
                        OutSize = VarsInt[0];
                        // Write to spool
                        WriteToSpool(OutBuf, 0, OutSize);
                    }
                }
                // Read remaining data from spool to buffer
                OutSize = (FSpool != null) ? FSpool.length : 0;
                // Takes at most what is spooled and what the caller still wants.
                Len = (int) SBUtils.Min(OutSize & 0xFFFFFFFFL, DataLeft);
                ReadFromSpool(Buffer, Ptr, Len);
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
                    FTotalOut = FWritten + ((FSpool != null) ? FSpool.length : 0);
                }
                // Until EOF is encountered and spool is empty
                if (!FFinalized)
                {
                    // Before finalization the loop keeps pulling input even if this pass produced
                    // no output; afterwards it ends once the spool is empty.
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
     * offset 0 gives FWritten, and any other request gives 0.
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
     * Returns a copy, so changing it leaves the stored handler untouched; assign through
     * SetOnProgress.
     */
    public TSBProgressEvent GetOnProgress()
    {
        TSBProgressEvent result;
        result = new TSBProgressEvent();
        FOnProgress.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies value's fields into the stored handler instead of keeping the reference.
     */
    public void SetOnProgress(final TSBProgressEvent value)
    {
        value.fpcDeepCopy(FOnProgress);
    }

    /**
     * Leaves the source fields unset and does not initialize the compressor.
     */
    public TElZlibCompressingStream()
    {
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
