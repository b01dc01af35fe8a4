/*
 * Wraps java.util.zip so callers can compress or decompress in steps through a TZlibContext, which
 * holds the Deflater or Inflater. Compression runs InitializeCompressionEx, any number of
 * CompressEx calls, then FinalizeCompressionEx, which flushes the remaining output and ends the
 * Deflater. Decompression runs InitializeDecompressionEx, any number of DecompressEx calls, then
 * FinalizeDecompressionEx. Drain grows the caller's output buffer as needed.
 */
package ObnoRix.Base;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import org.freepascal.rtl.TObject;

// raw deflate over java.util.zip; negative window bits mean no header and no trailer
public final class SBZlib
{
	public static void InitializeCompressionEx(TZlibContext Ctx, int Level, int WindowBits)
	{
		// Only the sign of WindowBits is used; its magnitude does not reach the Deflater.
		Ctx.FDeflater = new Deflater(Level, WindowBits < 0);
	}

	// consumes all input; OutBuf[0] grows when the output does not fit
	public static void CompressEx(TZlibContext Ctx, byte[] InBuf, int InSize, byte[][] OutBuf, int[] OutSize)
	{
		Ctx.FDeflater.setInput(InBuf, 0, InSize);
		// Output is written from index 0, so bytes from an earlier call must be taken out before
		// the next call. The Deflater may hold data back until finalization.
		OutSize[0] = Drain(Ctx.FDeflater, OutBuf, false);
	}

	public static void FinalizeCompressionEx(TZlibContext Ctx, byte[][] OutBuf, int[] OutSize)
	{
		Ctx.FDeflater.finish();
		OutSize[0] = Drain(Ctx.FDeflater, OutBuf, true);
		Ctx.FDeflater.end();
	}

	static int Drain(Deflater D, byte[][] OutBuf, boolean Finish)
	{
		int Pos = 0;
		do
		{
			if (Pos == OutBuf[0].length)
				OutBuf[0] = Arrays.copyOf(OutBuf[0], Pos * 2 + 1);
			Pos += D.deflate(OutBuf[0], Pos, OutBuf[0].length - Pos);
		}
		while (Pos == OutBuf[0].length || !(Finish ? D.finished() : D.needsInput()));
		return Pos;
	}

	public static void InitializeDecompressionEx(TZlibContext Ctx, boolean Raw)
	{
		Ctx.FInflater = new Inflater(Raw);
	}

	// consumes all input and hands every output chunk to Output
	public static void DecompressEx(TZlibContext Ctx, byte[] InBuf, int InSize, TSBZLibOutputFunc Output, TObject Param)
			throws DataFormatException
	{
		Ctx.FInflater.setInput(InBuf, 0, InSize);
		// The same chunk is reused on every pass, so Output must copy any bytes it wants to keep.
		byte[] Chunk = new byte[32768];
		int N;
		do
		{
			N = Ctx.FInflater.inflate(Chunk);
			// When Output returns false the loop stops early, and any unread input stays in the
			// Inflater.
			if (N > 0 && !Output.invoke(Chunk, N, Param))
				return;
		}
		while (N > 0);
	}

	public static void FinalizeDecompressionEx(TZlibContext Ctx)
	{
		Ctx.FInflater.end();
	}
}
