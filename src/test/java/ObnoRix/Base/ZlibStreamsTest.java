/*
 * Tests the zlib compressing and decompressing streams by reading each to its end in chunks and
 * comparing with java.util.zip output or the original bytes. Progress callbacks are logged as
 * Total,Current strings in Calls, and setting CancelNow makes the next callback cancel the read.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;
import org.freepascal.rtl.TObject;
import org.junit.Test;

public class ZlibStreamsTest
{
	ArrayList Calls = new ArrayList();
	boolean CancelNow;

	boolean OnProgress(TObject Sender, long Total, long Current)
	{
		Calls.Add(Total + "," + Current);
		return CancelNow;
	}

	TSBProgressEvent Handler()
	{
		// OnProgress is named by string with its parameter types, so these must match that
		// method's signature.
		return new TSBProgressEvent(this, "OnProgress", new Class[] { TObject.class, long.class, long.class });
	}

	static TElMemoryStream Mem(byte[] b)
	{
		TElMemoryStream s = new TElMemoryStream();
		s.Write(b, 0, b.length);
		// Rewinds so readers start at the first byte written.
		s.SetPosition(0);
		return s;
	}

	static byte[] ReadAll(TElStream s, int n)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[n];
		for (int k; (k = s.Read(b, 0, n)) > 0;)
			o.write(b, 0, k);
		s.Destroy();
		return o.toByteArray();
	}

	static byte[] Inflate(byte[] z) throws Exception
	{
		// true selects raw deflate with no zlib header or checksum; one call into a 1 MiB buffer
		// must finish the stream.
		Inflater i = new Inflater(true);
		i.setInput(z);
		byte[] o = new byte[1 << 20];
		int n = i.inflate(o);
		assertTrue(i.finished());
		return Arrays.copyOf(o, n);
	}

	static byte[] Seq(int n)
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) i;
		return b;
	}

	@Test
	public void CompressesWholeStreamAndPositionCountWindow() throws Exception
	{
		assertEquals("hello world", new String(Inflate(ReadAll(new TElZlibCompressingStream(Mem("hello world".getBytes()), 6, 0), 4096))));
		TElMemoryStream src = Mem(Seq(100));
		src.SetPosition(30);
		// The third argument caps input at that many bytes from the current position: from 30, 50
		// bytes gives bytes 30 to 79; 0 above took all of it.
		assertArrayEquals(Arrays.copyOfRange(Seq(100), 30, 80), Inflate(ReadAll(new TElZlibCompressingStream(src, 6, 50), 4096)));
	}

	@Test
	public void RoundTripThroughCompressedDataPartsAtSeveralLevelsAndReadSizes()
	{
		byte[] in = new byte[120000];
		new Random(1).nextBytes(in);
		// Half random, half one repeated byte, so the output has both hard-to-compress and highly
		// compressible stretches.
		Arrays.fill(in, 60000, 120000, (byte) 'a');
		for (int level : new int[] { 0, 9 })
			for (int n : new int[] { 7, 1 << 20 })
			{
				TElASN1DataSource ds = new TElASN1DataSource();
				ds.Init(in);
				byte[] z = ReadAll(new TElZlibCompressingStream(ds, level), n);
				TElPKCS7CompressedData cd = new TElPKCS7CompressedData();
				// Cutting the compressed data into 40000-byte parts makes decompression cross part
				// boundaries, also within 7-byte reads.
				for (int p = 0; p < z.length; p += 40000)
				{
					TElASN1DataSource part = new TElASN1DataSource();
					part.Init(Arrays.copyOfRange(z, p, Math.min(z.length, p + 40000)));
					cd.FCompressedContentParts.Add(part);
				}
				assertArrayEquals(level + "/" + n, in, ReadAll(new TElZlibDecompressingStream(cd), n));
			}
	}

	@Test
	public void ProgressReportsTotalsAndCancelStopsRead()
	{
		TElZlibCompressingStream c = new TElZlibCompressingStream(Mem(new byte[70000]), 6, 0);
		c.SetOnProgress(Handler());
		byte[] z = ReadAll(c, 1 << 20);
		// Input is taken in 32768-byte blocks: 70000 is reported at 32768, 65536 and 70000, then
		// once more when compression finishes.
		assertEquals("[70000,32768, 70000,65536, 70000,70000, 70000,70000]", Calls.toString());
		Calls.clear();
		TElZlibDecompressingStream d = new TElZlibDecompressingStream(Mem(z), 0);
		d.SetOnProgress(Handler());
		assertEquals(70000, ReadAll(d, 1 << 20).length);
		// The decompressor reports twice, both times at the full compressed length.
		assertEquals("[" + z.length + "," + z.length + ", " + z.length + "," + z.length + "]", Calls.toString());
		CancelNow = true;
		c = new TElZlibCompressingStream(Mem(new byte[10]), 6, 0);
		c.SetOnProgress(Handler());
		AssertCancelled(c);
		d = new TElZlibDecompressingStream(Mem(z), 0);
		d.SetOnProgress(Handler());
		AssertCancelled(d);
	}

	static void AssertCancelled(TElStream s)
	{
		try
		{
			s.Read(new byte[10], 0, 10);
			fail();
		}
		catch (EElMessageError e)
		{
			assertEquals("Cancelled by user", e.getMessage());
		}
	}

	@Test
	public void EmptyInput()
	{
		byte[] z = ReadAll(new TElZlibCompressingStream(Mem(new byte[0]), 6, 0), 16);
		// Empty input gives one final fixed-Huffman block holding only the end-of-block code.
		assertArrayEquals(new byte[] { 3, 0 }, z);
		assertEquals(0, ReadAll(new TElZlibDecompressingStream(Mem(z), 0), 16).length);
	}

	static byte[] ReadWhilePositionBelowLength(TElStream s)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] b = new byte[5];
		// Relies on GetLength counting the output produced so far, so the loop ends once the
		// stream is finished and fully read.
		while (s.GetPosition() < s.GetLength())
			o.write(b, 0, s.Read(b, 0, 5));
		return o.toByteArray();
	}

	@Test
	public void LengthCountsSpooledBytesAfterFinishing()
	{
		byte[] z = ReadWhilePositionBelowLength(new TElZlibCompressingStream(Mem("hello world".getBytes()), 6, 0));
		assertEquals(13, z.length);
		assertEquals("hello world", new String(ReadWhilePositionBelowLength(new TElZlibDecompressingStream(Mem(z), 0))));
	}
}
