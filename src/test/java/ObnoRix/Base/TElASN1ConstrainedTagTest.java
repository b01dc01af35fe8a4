/*
 * Tests the ASN.1 tree. TElASN1ConstrainedTag parses buffers and streams into nested tags with
 * offsets and sizes, and SaveToBuffer or SaveToStream writes the tree back. The helpers hex-decode
 * test data, build memory streams and wrap the two-call save protocol. One test needs the openssl
 * tool on the path. resetDepth restores the global nesting limit after each test, because
 * depthLimitFails lowers it.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HexFormat;
import org.junit.After;
import org.junit.Test;

public class TElASN1ConstrainedTagTest
{
	static final HexFormat HEX = HexFormat.of();

	static byte[] h(String s)
	{
		return HEX.parseHex(s.replace(" ", ""));
	}

	static TElASN1ConstrainedTag load(String hex)
	{
		TElASN1ConstrainedTag t = new TElASN1ConstrainedTag();
		assertTrue(t.LoadFromBuffer(h(hex)));
		return t;
	}

	static boolean loads(byte[] b)
	{
		return new TElASN1ConstrainedTag().LoadFromBuffer(b);
	}

	static byte[] save(TElASN1CustomTag t)
	{
		// The first call, with an empty buffer, must fail and report the size it needs. The second
		// call, with a buffer of exactly that size, must succeed.
		byte[][] buf = { new byte[0] };
		int[] size = { 0 };
		assertFalse(t.SaveToBuffer(buf, 0, size));
		buf[0] = new byte[size[0]];
		assertTrue(t.SaveToBuffer(buf, 0, size));
		assertEquals(buf[0].length, size[0]);
		return buf[0];
	}

	static byte[] saveStream(TElASN1CustomTag t)
	{
		TElMemoryStream s = new TElMemoryStream();
		t.SaveToStream(s);
		byte[] b = new byte[(int) s.GetLength()];
		s.SetPosition(0);
		s.Read(b, 0, b.length);
		return b;
	}

	static TElMemoryStream stream(String hex)
	{
		TElMemoryStream s = new TElMemoryStream();
		byte[] b = h(hex);
		s.Write(b, 0, b.length);
		return s;
	}

	static String content(TElASN1CustomTag t)
	{
		return HEX.formatHex(((TElASN1SimpleTag) t).GetContent());
	}

	@After
	public void resetDepth()
	{
		SBASN1Tree.G_MaxASN1TreeDepth = 64;
	}

	@Test
	public void parsesBufferIntoTree()
	{
		TElASN1ConstrainedTag t = new TElASN1ConstrainedTag();
		// Offset 1 and size 10 skip the outer FF bytes, leaving 30 08 02 02 01 00 04 02 AA BB.
		// Offsets count from that start, so the INTEGER sits at 2, after the two-byte SEQUENCE
		// header, and the OCTET STRING at 2 + 4 = 6.
		assertTrue(t.LoadFromBuffer(h("FF 30 08 02 02 01 00 04 02 AA BB FF"), 1, 10));
		assertEquals(1, t.GetCount());
		TElASN1ConstrainedTag seq = (TElASN1ConstrainedTag) t.GetField(0);
		assertTrue(seq.CheckType((byte) 0x30, true));
		assertEquals(10, seq.GetTagSize());
		assertEquals(2, seq.GetCount());
		assertEquals(2, seq.GetField(0).GetTagId());
		assertEquals("0100", content(seq.GetField(0)));
		assertEquals(2, seq.GetField(0).GetTagOffset());
		assertEquals(4, seq.GetField(0).GetTagSize());
		assertEquals("aabb", content(seq.GetField(1)));
		assertEquals(6, seq.GetField(1).GetTagOffset());
	}

	@Test
	public void parsesStreamWithAbsoluteOffsets() throws Exception
	{
		TElMemoryStream s = stream("FF 30 03 02 01 07 04 01 AA");
		s.SetPosition(1);
		TElASN1ConstrainedTag t = new TElASN1ConstrainedTag();
		// A single load reads only the SEQUENCE 30 03 02 01 07, so the stream stops at 1 + 5 = 6.
		// Offsets are stream positions: the SEQUENCE is at 1 and its INTEGER at 3.
		assertTrue(t.LoadFromStreamSingle(s, 0));
		assertEquals(1, t.GetCount());
		assertEquals(6, s.GetPosition());
		assertEquals(1, t.GetField(0).GetTagOffset());
		assertEquals(3, ((TElASN1ConstrainedTag) t.GetField(0)).GetField(0).GetTagOffset());
		s.SetPosition(1);
		t = new TElASN1ConstrainedTag();
		assertTrue(t.LoadFromStream(s, 0));
		assertEquals(2, t.GetCount());
		assertEquals("aa", content(t.GetField(1)));
	}

	@Test
	public void singleLoadReportsElementLength()
	{
		assertEquals(5, new TElASN1ConstrainedTag().LoadFromBufferSingle(h("30 03 02 01 07 FF FF")));
		TElASN1ConstrainedTag t = new TElASN1ConstrainedTag();
		// For an indefinite length, the returned length includes the two-byte end-of-contents
		// marker: 2 + 3 + 2 = 7. Trailing bytes are not counted.
		assertEquals(7, t.LoadFromBufferSingle(h("30 80 02 01 07 00 00 FF FF")));
		assertEquals(1, t.GetCount());
	}

	@Test
	public void encodesBuiltTreeAsDer()
	{
		TElASN1ConstrainedTag seq = new TElASN1ConstrainedTag();
		seq.SetTagId((byte) 0x30);
		TElASN1SimpleTag oct = (TElASN1SimpleTag) seq.GetField(seq.AddField(false));
		oct.SetTagId((byte) 4);
		oct.SetContent(new byte[200]);
		byte[] der = save(seq);
		// 200 content bytes need the long length form 81 C8, so the OCTET STRING takes 3 + 200 =
		// 203 bytes. Its SEQUENCE header 30 81 CB then brings the total to 206.
		assertEquals("3081cb0481c80000", HEX.formatHex(der, 0, 8));
		assertEquals(206, der.length);
		assertArrayEquals(der, saveStream(seq));
		seq.SetWriteHeader(false);
		// Without its header, the SEQUENCE writes only its content, which is the bytes from index
		// 3 on.
		assertArrayEquals(java.util.Arrays.copyOfRange(der, 3, 206), save(seq));
	}

	@Test
	public void reencodesCertificateByteForByte() throws Exception
	{
		File f = File.createTempFile("asn1", ".der");
		try
		{
			// The certificate is generated fresh on each run; the key is discarded to /dev/null,
			// which exists only on Unix-like systems.
			Process p = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt",
				"ec_paramgen_curve:P-256", "-nodes", "-keyout", "/dev/null", "-subj", "/CN=t", "-days", "1",
				"-addext", "keyUsage=critical,digitalSignature", "-outform", "DER", "-out", f.getPath())
				.redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			assertEquals(0, p.waitFor());
			byte[] cert = Files.readAllBytes(f.toPath());
			TElASN1ConstrainedTag t = new TElASN1ConstrainedTag();
			assertTrue(t.LoadFromBuffer(cert));
			// The certificate loads as the root's first field, and saving that field must
			// reproduce the file exactly.
			assertArrayEquals(cert, save(t.GetField(0)));
			assertArrayEquals(cert, saveStream(t.GetField(0)));
		}
		finally
		{
			f.delete();
		}
	}

	@Test
	public void keepsBitStringUnusedBits()
	{
		// The leading 07 of the BIT STRING counts its unused bits and must survive a save
		// unchanged.
		assertArrayEquals(h("03 02 07 80"), save(load("03 02 07 80").GetField(0)));
	}

	@Test
	public void indefiniteLengthOutputAndRoundTrip()
	{
		TElASN1ConstrainedTag seq = new TElASN1ConstrainedTag();
		seq.SetTagId((byte) 0x30);
		seq.SetUndefSize(true);
		TElASN1SimpleTag oct = (TElASN1SimpleTag) seq.GetField(seq.AddField(false));
		oct.SetTagId((byte) 4);
		oct.SetContent(h("AA BB"));
		assertArrayEquals(h("30 80 04 02 AA BB 00 00"), save(seq));
		assertArrayEquals(h("30 80 04 02 AA BB 00 00"), saveStream(seq));
		// The outer length 0C = 12 covers 02 01 01 (3 bytes), A0 80 through 00 00 (7 bytes) and 05
		// 00 (2 bytes). The context tag starts at 2 + 3 = 5 and its INTEGER at 5 + 2 = 7.
		TElASN1ConstrainedTag t = load("30 0C 02 01 01 A0 80 02 01 05 00 00 05 00");
		assertArrayEquals(h("30 0C 02 01 01 A0 80 02 01 05 00 00 05 00"), save(t.GetField(0)));
		TElASN1ConstrainedTag ctx = (TElASN1ConstrainedTag) ((TElASN1ConstrainedTag) t.GetField(0)).GetField(1);
		assertTrue(ctx.GetUndefSize());
		assertEquals(5, ctx.GetTagOffset());
		assertEquals(7, ctx.GetField(0).GetTagOffset());
		TElASN1ConstrainedTag u = (TElASN1ConstrainedTag) load("02 01 01 30 80 30 00 00 00").GetField(1);
		assertEquals(5, u.GetField(0).GetTagOffset());
	}

	@Test
	public void joinsPrimitiveContents()
	{
		TElASN1ConstrainedTag t = load("04 02 AA BB 04 01 CC");
		byte[][] buf = { new byte[3] };
		int[] size = { 3 };
		assertTrue(t.SaveContentToBuffer(buf, size));
		assertArrayEquals(h("AA BB CC"), buf[0]);
		assertFalse(load("30 00").SaveContentToBuffer(buf, size));
	}

	@Test
	public void malformedInputFails()
	{
		// The inputs include a declared length past the end of the data, a child overrunning its
		// parent, an indefinite length with no end-of-contents and a BIT STRING with no
		// unused-bits byte. Each one must fail to load.
		String[] bad = { "02 05 01", "30 03 02 05 01", "30 80 02 01 05", "1F 01 00", "02 80 00 00", "00 00",
			"02 89 00 00 00 00 00 00 00 00 01 00", "03 00", "30 84 FF FF FF FF" };
		for (String b : bad)
			assertFalse(b, loads(h(b)));
		TElMemoryStream s = stream("30 03 02 05 01");
		s.SetPosition(0);
		assertFalse(new TElASN1ConstrainedTag().LoadFromStream(s, 0));
		assertEquals(-1, new TElASN1ConstrainedTag().LoadFromBufferSingle(h("30 05 02 01")));
	}

	@Test
	public void depthLimitFails()
	{
		// Builds 40 nested SEQUENCEs from the inside out, each prefixing 30 and the current
		// length. The outermost length is 78, still a one-byte length, so the buffer is 80 bytes.
		// It loads at the limit of 64 and fails at 32.
		byte[] d = new byte[0];
		for (int i = 0; i < 40; i++)
		{
			byte[] n = new byte[d.length + 2];
			n[0] = 0x30;
			n[1] = (byte) d.length;
			System.arraycopy(d, 0, n, 2, d.length);
			d = n;
		}
		assertTrue(loads(d));
		SBASN1Tree.G_MaxASN1TreeDepth = 32;
		assertFalse(loads(d));
	}

	@Test
	public void dataSourceStreamWindow()
	{
		TElMemoryStream s = stream("00 01 02 03 04 05");
		TElASN1DataSource ds = new TElASN1DataSource();
		// A size of 0 here gives a window from offset 2 to the end of the stream, which is four
		// bytes.
		ds.Init(s, 2, 0);
		assertEquals(4, ds.GetSize());
		s.SetPosition(1);
		byte[] b = new byte[8];
		// Asking for five bytes at window offset 1 returns only the three that remain, and the
		// stream position stays where it was set before the read.
		assertEquals(3, ds.Read(b, 0, 5, 1));
		assertArrayEquals(h("03 04 05"), java.util.Arrays.copyOf(b, 3));
		assertEquals(1, s.GetPosition());
		assertEquals(0, ds.Read(b, 0, 5, 4));
		// A size of 10 reaches past the end of the six-byte stream and is clipped, so ToBuffer
		// returns the four remaining bytes.
		ds.Init(s, 2, 10);
		assertArrayEquals(h("02 03 04 05"), ds.ToBuffer());
	}
}
