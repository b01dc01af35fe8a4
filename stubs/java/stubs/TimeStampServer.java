// Stand-in for an RFC 3161 time-stamp authority reached over TCP (RFC 3161 section 3.3 framing:
// 4-byte length, flag byte, DER). BouncyCastle makes the replies, signed by a self-made TSA certificate.
// Usage: java stubs.TimeStampServer <port> [reject]   (listens on 127.0.0.1 only)
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public final class TimeStampServer extends Thread
{
	private final ServerSocket server;
	private final boolean reject;
	private final TimeStampTokenGenerator tokens;
	private long serial;
	/** body of the last request received (after the flag byte) */
	public volatile byte[] lastRequest;

	public TimeStampServer(int port, boolean reject) throws Exception
	{
		this.reject = reject;
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Test TSA");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L),
			new Date(now + 86400000L), name, kp.getPublic());
		b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
			b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		tokens = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", kp.getPrivate(), cert),
			new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
			new ASN1ObjectIdentifier("1.2.3.4.1"));
		tokens.addCertificates(new JcaCertStore(List.of(cert)));
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void close() throws Exception
	{
		server.close();
	}

	@Override
	public void run()
	{
		while (!server.isClosed())
		{
			try (Socket s = server.accept())
			{
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] msg = new byte[in.readInt()];
				in.readFully(msg);
				byte[] body = Arrays.copyOfRange(msg, 1, msg.length);
				lastRequest = body;
				TimeStampRequest req;
				try
				{
					req = new TimeStampRequest(body);
				}
				catch (Exception e)
				{
					req = new TimeStampRequest((byte[]) new CMSSignedData(body).getSignedContent().getContent());
				}
				TimeStampResponseGenerator gen = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
				// In reject mode every request gets the same rejection with failure info badAlg,
				// whatever it asks. A real authority rejects only requests it cannot serve.
				byte[] der = (reject ? gen.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badAlg, null)
					: gen.generateGrantedResponse(req, BigInteger.valueOf(++serial), new Date())).getEncoded();
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(der.length + 1);
				out.write(5);
				out.write(der);
				out.flush();
			}
			catch (Exception e)
			{
				if (!server.isClosed())
					System.err.println("TSA: " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		TimeStampServer s = new TimeStampServer(Integer.parseInt(args[0]), args.length > 1 && args[1].equals("reject"));
		s.setDaemon(false);
		s.start();
		System.out.println("TSA listening on 127.0.0.1:" + s.getPort());
	}
}
