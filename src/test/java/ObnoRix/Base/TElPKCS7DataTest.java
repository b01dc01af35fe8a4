package ObnoRix.Base;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.SignedData;
import org.junit.Test;

public class TElPKCS7DataTest
{
	@Test
	public void signedDataHoldsPartsAndSignersAndEncodesThroughMessage()
	{
		TElPKCS7Message msg = new TElPKCS7Message();
		TElPKCS7SignedData sd = msg.GetSignedData();
		sd.SetContent("abc".getBytes(StandardCharsets.US_ASCII));
		sd.AddContentPart(new byte[]{'d', 'e'});
		assertEquals(2, sd.GetContentPartCount());
		assertEquals("abcde", new String(sd.GetContent(), StandardCharsets.US_ASCII));
		assertEquals(0, sd.AddSigner());
		assertEquals(1, sd.GetSignerCount());
		assertFalse(sd.RemoveSigner(5));
		assertTrue(sd.RemoveSigner(0));
		assertEquals(0, sd.GetSignerCount());

		TSBInteger size = new TSBInteger();
		assertFalse(sd.SaveToBuffer(new byte[0], 0, size));
		byte[] buf = new byte[size.Value + 2];
		assertTrue(sd.SaveToBuffer(buf, 2, size));
		byte[] der = java.util.Arrays.copyOfRange(buf, 2, buf.length);
		SignedData parsed = SignedData.getInstance(der);
		assertEquals(1, parsed.getVersion().intValueExact());
		assertEquals("abcde", new String(ASN1OctetString.getInstance(parsed.getEncapContentInfo().getContent()).getOctets(), StandardCharsets.US_ASCII));
		TElMemoryStream stream = new TElMemoryStream();
		sd.SaveToStream(stream);
		assertEquals(der.length, stream.GetLength());
	}

	@Test
	public void timestampedDataKeepsTimestampsAndEncodesMetadataAndTimestampAndCRL()
	{
		TElPKCS7TimestampedData td = new TElPKCS7TimestampedData();
		assertEquals(0, td.AddTimestamp());
		assertNotNull(td.GetTimestamp(0));
		assertNull(td.GetTimestamp(1));
		assertTrue(td.RemoveTimestamp(0));
		assertFalse(td.RemoveTimestamp(0));

		assertArrayEquals(new byte[]{0x30, 0x03, 0x01, 0x01, 0x00}, td.WriteMetadata());
		td.SetHashProtected(true);
		td.SetFileName("a.txt".getBytes(StandardCharsets.UTF_8));
		td.SetMediaType("text/plain".getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals(new byte[]{0x30, 0x16, 0x01, 0x01, (byte)0xFF, 0x0C, 0x05, 'a', '.', 't', 'x', 't', 0x16, 0x0A,
			't', 'e', 'x', 't', '/', 'p', 'l', 'a', 'i', 'n'}, td.WriteMetadata());

		TElPKCS7TimestampAndCRL ts = new TElPKCS7TimestampAndCRL();
		ts.SetEncodedTimestamp(new byte[]{0x30, 0x03, 0x02, 0x01, 0x01});
		assertArrayEquals(new byte[]{0x30, 0x05, 0x30, 0x03, 0x02, 0x01, 0x01}, td.WriteTimestampAndCRL(ts));
		ts.SetEncodedCRL(new byte[]{0x30, 0x03, 0x02, 0x01, 0x05});
		assertArrayEquals(new byte[]{0x30, 0x0A, 0x30, 0x03, 0x02, 0x01, 0x01, 0x30, 0x03, 0x02, 0x01, 0x05}, td.WriteTimestampAndCRL(ts));
	}
}
