/*
 * Runs TElSocketTSPClient against two local stub time-stamp servers started once for the class;
 * the tests expect the one built with the flag set to refuse. Each test points a fresh client at a
 * server's port and calls Timestamp, mostly with a SHA-1 digest of hello. It then reads the reply,
 * the parsed TElClientTSPInfo, or the request the stub kept in lastRequest. Decoder opens the
 * protected ProcessReply so reply bytes can be decoded with no server.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.TimeStampServer;

public class TElSocketTSPClientTest
{
	static TimeStampServer tsa, rejecting;
	static byte[] digest;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system choose a free port, read back through getPort.
		tsa = new TimeStampServer(0, false);
		tsa.start();
		rejecting = new TimeStampServer(0, true);
		rejecting.start();
		digest = MessageDigest.getInstance("SHA-1").digest("hello".getBytes(StandardCharsets.US_ASCII));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		tsa.close();
		rejecting.close();
	}

	static TElSocketTSPClient client(TimeStampServer s)
	{
		TElSocketTSPClient c = new TElSocketTSPClient();
		c.SetAddress("127.0.0.1");
		c.SetPort(s.getPort());
		return c;
	}

	@Test
	public void tokenForDigestCarriesImprintSerialTimeAndNonce() throws Exception
	{
		TElSocketTSPClient c = client(tsa);
		byte[] nonce = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		c.GetTSPInfo().FNonce = nonce;
		TElTSPReply r = new TElTSPReply();
		assertEquals(0, c.Timestamp(digest, r));
		assertEquals(0, r.ServerResult);
		assertArrayEquals(digest, new TimeStampToken(new CMSSignedData(r.ReplyCMS)).getTimeStampInfo().getMessageImprintDigest());
		TElClientTSPInfo info = c.GetTSPInfo();
		// Only the first eight of the ten nonce bytes come back in the response.
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, info.GetResponseNonce());
		// A digest other than the one stamped, here 20 zero bytes, gives a non-zero result, and a
		// changed nonce gives another code below.
		assertEquals(83974, c.MatchTSPRequirements(new byte[20]));
		assertTrue(new BigInteger(info.FSerialNumber).signum() > 0);
		assertTrue(Math.abs(info.FTime.getTime() - System.currentTimeMillis()) < 60000);
		assertEquals(1, info.GetCertificates().GetCount());
		assertEquals("CN=Test TSA", info.GetSignerCertificate().FCertificate.getSubjectX500Principal().getName());
		info.FNonce = new byte[]{9};
		assertEquals(83975, c.MatchTSPRequirements(digest));
		byte[] forged = r.ReplyCMS.clone();
		// Flipping the token's last bit makes ParseCMS fail until bad signatures are set to be
		// ignored.
		forged[forged.length - 1] ^= 1;
		assertEquals(8204, info.ParseCMS(forged));
		info.SetIgnoreBadSignature(true);
		assertEquals(0, info.ParseCMS(forged));
		c.Free();
	}

	@Test
	public void refusalAndClosedPort() throws Exception
	{
		TElSocketTSPClient c = client(rejecting);
		TElTSPReply r = new TElTSPReply();
		// Timestamp returns 0 once the exchange worked, even on refusal; the refusal shows in
		// ServerResult and FailureInfo, with no token bytes.
		assertEquals(0, c.Timestamp(digest, r));
		assertEquals(2, r.ServerResult);
		assertEquals(128, r.FailureInfo);
		assertEquals(0, r.ReplyCMS.length);
		int port;
		// The socket closes as soon as its port is read, so nothing listens there and the
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		c.SetPort(port);
		assertEquals(10061, c.Timestamp(digest, r));
	}

	@Test
	public void requestOptionsReachServer() throws Exception
	{
		TElSocketTSPClient c = client(tsa);
		byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(new byte[]{1});
		c.SetHashAlgorithm(SHA256);
		c.SetIncludeCertificates(false);
		c.SetReqPolicy(new byte[]{0x2A, 3, 4});
		// The two bytes read as one big-endian integer, 0x1122.
		c.GetTSPInfo().FNonce = new byte[]{0x11, 0x22};
		TElTSPReply r = new TElTSPReply();
		assertEquals(0, c.Timestamp(sha256, r));
		TimeStampRequest req = new TimeStampRequest(tsa.lastRequest);
		assertEquals("2.16.840.1.101.3.4.2.1", req.getMessageImprintAlgOID().getId());
		assertEquals("1.2.3.4", req.getReqPolicy().getId());
		assertEquals(0x1122, req.getNonce().intValue());
		assertFalse(req.getCertReq());
		assertEquals(0, c.GetTSPInfo().GetCertificates().GetCount());
	}

	@Test
	public void cmsSignedRequest() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		X500Name n = new X500Name("CN=Requester");
		TElX509Certificate cert = new TElX509Certificate();
		cert.FCertificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.TEN,
			new Date(), new Date(System.currentTimeMillis() + 3600000), n, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		cert.FPrivateKey = kp.getPrivate();
		TElMemoryCertStorage storage = new TElMemoryCertStorage(null);
		storage.Add(cert, true);
		TElSocketTSPClient c = client(tsa);
		// In CMS format the request is signed with the certificate and private key from storage,
		// and OnBeforeSign fires once per request.
		c.SetRequestFormat(SBTSPClient.tsfCMS);
		c.SetCertStorage(storage);
		int[] calls = {0};
		c.SetOnBeforeSign(new TSBTSPBeforeSignEvent((Sender, Signer) -> calls[0]++));
		TElTSPReply r = new TElTSPReply();
		assertEquals(0, c.Timestamp(digest, r));
		assertEquals(1, calls[0]);
		CMSSignedData cms = new CMSSignedData(tsa.lastRequest);
		assertTrue(cms.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert.FCertificate)));
		assertArrayEquals(digest, new TimeStampRequest((byte[]) cms.getSignedContent().getContent()).getMessageImprintDigest());
	}

	@Test
	public void validationEventCanRefuseTsaCertificate()
	{
		TElSocketTSPClient c = client(tsa);
		boolean[] go = {false};
		TElX509Certificate[] seen = {null};
		c.SetOnCertificateValidate(new TSBCertificateValidationEvent((Sender, Cert, More, Params) -> {
			seen[0] = Cert;
			// A certificate marked invalid fails Timestamp unless the handler sets DoContinue.
			Params.Validity = TSBCertificateValidity.cvInvalid;
			Params.DoContinue = go[0];
		}));
		TElTSPReply r = new TElTSPReply();
		assertEquals(8204, c.Timestamp(digest, r));
		assertNotNull(seen[0]);
		go[0] = true;
		assertEquals(0, c.Timestamp(digest, r));
	}

	static class Decoder extends TElSocketTSPClient
	{
		/**
		 * One-element arrays serve as out parameters for ProcessReply; -1 shows whether a value
		 * was written.
		 */
		int[] status = {-1}, fail = {-1};
		byte[][] cms = {null};

		int decode(byte[] reply)
		{
			return ProcessReply(reply, status, fail, cms);
		}
	}

	@Test
	public void decodesReplyInDerAndBase64()
	{
		// rejection with a status text "no" and failInfo badAlg
		byte[] der = {0x30, 0x0F, 0x30, 0x0D, 0x02, 0x01, 0x02, 0x30, 0x04, 0x0C, 0x02, 'n', 'o', 0x03, 0x02, 0x07, (byte)0x80};
		String b64 = Base64.getEncoder().encodeToString(der);
		// The same reply decodes as raw DER, as Base64 in ASCII and as Base64 in UTF-16LE.
		for (byte[] reply : new byte[][]{der, b64.getBytes(StandardCharsets.US_ASCII), b64.getBytes(StandardCharsets.UTF_16LE)})
		{
			Decoder d = new Decoder();
			assertEquals(0, d.decode(reply));
			assertEquals(2, d.status[0]);
			assertEquals(128, d.fail[0]);
			assertEquals(0, d.cms[0].length);
		}
		// The inner INTEGER claims one content byte that is absent, so decoding fails.
		assertEquals(83973, new Decoder().decode(new byte[]{0x30, 0x05, 0x30, 0x03, 0x02, 0x01}));
	}

	/**
	 * Hash identifier for SetHashAlgorithm; requestOptionsReachServer checks it arrives as the
	 * SHA-256 OID.
	 */
	static final int SHA256 = 28931;
}
