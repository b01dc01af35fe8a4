/*
 * Tests TElMessageTimestampVerifier on an embedded and a detached input. It checks the extracted
 * content, the metadata, the result codes and the detached check. The inputs are built with the
 * keys, certificates and token helper of TElMessageVerifierTest, so that class's Setup has to run
 * before Tsd.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import java.net.URI;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/** RFC 5544 inputs made here with BouncyCastle: metadata, content or data URI, two chained tokens. */
public class TElMessageTimestampVerifierTest
{
	static final byte[] DATA = TElMessageVerifierTest.DATA;
	static byte[] Embedded, Detached;

	static DigestCalculator Sha256() throws Exception
	{
		return new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
	}

	/**
	 * The digest calculator is bound to the generator as its message imprint calculator, then fed
	 * the data and closed, so getDigest gives the imprint for the first token.
	 */
	static byte[] Tsd(boolean IsDetached) throws Exception
	{
		CMSTimeStampedDataGenerator G = new CMSTimeStampedDataGenerator();
		G.setMetaData(true, "file.txt", "text/plain");
		DigestCalculator C = Sha256();
		G.initialiseMessageImprintDigestCalculator(C);
		C.getOutputStream().write(DATA);
		C.getOutputStream().close();
		CMSTimeStampedData D;
		if (IsDetached)
		{
			G.setDataUri(new URI("file:///data/file.txt"));
			D = G.generate(TElMessageVerifierTest.Token(C.getDigest()));
		}
		else
			D = G.generate(TElMessageVerifierTest.Token(C.getDigest()), DATA);
		// The second token covers the hash that calculateNextHash derives from the data so far,
		// which chains it to the first. The result is re-encoded as a DER ContentInfo.
		D = D.addTimeStamp(TElMessageVerifierTest.Token(D.calculateNextHash(Sha256())));
		return ContentInfo.getInstance(ASN1Primitive.fromByteArray(D.getEncoded())).getEncoded("DER");
	}

	@BeforeClass
	public static void Setup() throws Exception
	{
		TElMessageVerifierTest.Setup();
		Embedded = Tsd(false);
		Detached = Tsd(true);
	}

	static TElMemoryStream Stream(byte[] B)
	{
		// The position is reset to 0 so that a reader starts at the first byte written.
		TElMemoryStream S = new TElMemoryStream();
		S.Write(B, 0, B.length);
		S.SetPosition(0);
		return S;
	}

	@Test
	public void VerifiesTimestampedDataTwiceOnOneObject() throws Exception
	{
		TElMessageTimestampVerifier V = new TElMessageTimestampVerifier();
		// Running twice on one object checks that its state is reset between calls, so the count
		// stays 2 rather than growing.
		for (int I = 0; I < 2; I++)
		{
			byte[] Out = new byte[4096];
			TSBInteger Size = TSBInteger.assign(Out.length);
			assertEquals(0, V.Verify(Embedded, Out, Size));
			assertArrayEquals(DATA, Arrays.copyOf(Out, Size.Value));
			assertEquals(2, V.GetTimestampCount());
		}
		assertEquals("file.txt", V.GetFileName());
		assertEquals("text/plain", V.GetMediaType());
		assertEquals("", V.GetDataURI());
		TSBInteger Size = TSBInteger.assign(10);
		// Ten bytes are too few for the content, so the call returns 8196 and sets Size to the
		// length of the whole input.
		assertEquals(8196, V.Verify(Embedded, new byte[10], Size));
		assertEquals(Embedded.length, Size.Value);
	}

	@Test
	public void TamperedOrForeignInputGivesItsCode() throws Exception
	{
		TElMessageTimestampVerifier V = new TElMessageTimestampVerifier();
		// Flipping a bit inside the embedded data gives 8218. A plain signed message, which is not
		// timestamped data, gives 8230, and three garbage bytes give 8198.
		byte[] Bad = TElMessageVerifierTest.Flip(Embedded, TElMessageVerifierTest.IndexOf(Embedded, DATA));
		assertEquals(8218, V.Verify(Bad, new byte[4096], TSBInteger.assign(4096)));
		assertEquals(8230, V.Verify(TElMessageVerifierTest.Signed(), new byte[4096], TSBInteger.assign(4096)));
		assertEquals(8198, V.Verify(new byte[] { 1, 2, 3 }, new byte[4096], TSBInteger.assign(4096)));
	}

	@Test
	public void VerifiesDetachedTimestampedData() throws Exception
	{
		TElMessageTimestampVerifier V = new TElMessageTimestampVerifier();
		assertEquals(0, V.VerifyDetached(Detached, DATA));
		assertEquals(8218, V.VerifyDetached(Detached, "jello world\n".getBytes()));
		byte[] Longer = Arrays.copyOf(DATA, DATA.length + 5);
		// Offset 0 and count DATA.length limit hashing to the first bytes of the data stream, so
		// the five extra zero bytes are ignored. Asking for 100 bytes of a five-byte stream hashes
		// only those five bytes and gives 8218.
		assertEquals(0, V.VerifyDetached(Stream(Detached), Stream(Longer), 0, DATA.length));
		assertEquals(8218, V.VerifyDetached(Stream(Detached), Stream(Arrays.copyOf(DATA, 5)), 0, 100));
	}

	@Test
	public void TellsWhetherTimestampIsDetached() throws Exception
	{
		String[] Uri = { "u" }, Name = { "n" };
		// For embedded data the out-arrays are left untouched. For detached data they receive the
		// data URI and the file name from the metadata.
		assertFalse(TElMessageTimestampVerifier.IsTimestampDetached(Embedded, Uri, Name));
		assertEquals("u", Uri[0]);
		assertTrue(TElMessageTimestampVerifier.IsTimestampDetached(Detached, Uri, Name));
		assertEquals("file:///data/file.txt", Uri[0]);
		assertEquals("file.txt", Name[0]);
	}
}
