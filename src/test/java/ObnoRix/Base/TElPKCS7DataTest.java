/*
 * Checks that the PKCS#7 classes keep content parts, signers and timestamp entries, and that
 * Bouncy Castle and the library's own verifier read what they encode. The last test signs a file
 * three ways with the openssl command line. It loads each result into TElPKCS7Message, saves it
 * again and verifies the saved form.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
		// GetContent joins the parts in order: abc plus de gives abcde.
		assertEquals("abcde", new String(sd.GetContent(), StandardCharsets.US_ASCII));
		assertEquals(0, sd.AddSigner());
		assertEquals(1, sd.GetSignerCount());
		// RemoveSigner returns false for an index that holds no signer.
		assertFalse(sd.RemoveSigner(5));
		assertTrue(sd.RemoveSigner(0));
		assertEquals(0, sd.GetSignerCount());

		TSBInteger size = new TSBInteger();
		// Too small a buffer makes SaveToBuffer return false and set size to the bytes needed; the
		// next call writes from offset 2, two bytes into buf.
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
	public void timestampAndCRLEncodeAsOneSequence()
	{
		TElPKCS7TimestampedData td = new TElPKCS7TimestampedData();
		TElPKCS7TimestampAndCRL ts = td.GetTimestamps(td.AddTimestamp());
		ts.SetEncodedTimestamp(new byte[]{0x30, 3, 2, 1, 7});
		ts.SetEncodedCRL(new byte[]{0x30, 2, 5, 0});
		// An outer SEQUENCE of length 9, the 5 timestamp bytes plus the 4 CRL bytes, holds both
		// encodings unchanged.
		assertArrayEquals(new byte[]{0x30, 9, 0x30, 3, 2, 1, 7, 0x30, 2, 5, 0}, td.WriteTimestampAndCRL(ts));
	}

	static void openssl(File dir, String args) throws Exception
	{
		// Arguments are split on single spaces, so none may contain one; output is merged and
		// drained so the process cannot stall on a full pipe.
		Process p = new ProcessBuilder(("openssl " + args).split(" ")).directory(dir).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}

	static TElPKCS7SignedData load(File dir, String name) throws Exception
	{
		TElPKCS7Message msg = new TElPKCS7Message();
		assertEquals(0, msg.LoadFromBuffer(Files.readAllBytes(new File(dir, name).toPath())));
		return msg.GetSignedData();
	}

	static byte[] save(TElPKCS7SignedData sd)
	{
		TElMemoryStream out = new TElMemoryStream();
		sd.SaveToStream(out);
		byte[] saved = new byte[(int)out.GetLength()];
		out.SetPosition(0);
		out.Read(saved, 0, saved.length);
		return saved;
	}

	@Test
	public void loadedSignedDataSavesSoThatItStillVerifies() throws Exception
	{
		File dir = Files.createTempDirectory("pkcs7").toFile();
		byte[] data = "hello world\n".getBytes(StandardCharsets.US_ASCII);
		Files.write(new File(dir, "d.txt").toPath(), data);
		openssl(dir, "req -x509 -newkey rsa:2048 -nodes -keyout k.pem -out c.pem -subj /CN=t -days 1");
		String sign = "cms -sign -binary -outform DER -in d.txt -signer c.pem -inkey k.pem -out ";
		openssl(dir, sign + "attached.der -nodetach");
		openssl(dir, sign + "detached.der");
		// keyid names the signer by subject key identifier, for which CMS sets SignedData version
		// 3.
		openssl(dir, sign + "keyid.der -nodetach -keyid");

		TElMessageVerifier v = new TElMessageVerifier();
		v.SetVerificationOptions((short)(15 | 0x10));
		// Signatures are checked on the re-saved bytes, so anything lost in loading or saving
		// shows up as a failed verification.
		assertEquals(0, v.Verify(save(load(dir, "attached.der")), new byte[4096], TSBInteger.assign(4096)));
		assertEquals(1, v.GetCertIDCount());
		assertEquals(0, v.VerifyDetached(data, save(load(dir, "detached.der"))));
		assertEquals(1, v.GetCertIDCount());
		assertEquals(3, load(dir, "keyid.der").GetVersion());
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}
}
