/*
 * Tests TElMessageVerifier on CMS messages built with BouncyCastle. It covers embedded and
 * detached signatures, several signature algorithms, countersignatures, signature timestamps and
 * MAC-authenticated data, as well as the result codes for tampered and malformed input. Setup
 * creates three self-signed RSA certificates, for a signer, a countersigner and a timestamp
 * authority, which Gen, Sign and Token share. TElMessageTimestampVerifierTest also calls Setup and
 * these helpers. Most checks pass an output buffer with a TSBInteger that holds its capacity and,
 * on success, the content length.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.cms.*;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.tsp.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** Inputs are made here with BouncyCastle; every verify call waits out the licence delay. */
public class TElMessageVerifierTest
{
	/**
	 * The text is all ASCII, so its bytes do not depend on the default charset. Tests locate it
	 * inside encoded messages with IndexOf in order to flip a content byte.
	 */
	static final byte[] DATA = "hello world\n".getBytes();
	static KeyPair SignerKey, CounterKey, TsaKey;
	static X509Certificate SignerCert, CounterCert, TsaCert;
	/**
	 * Only the OnCertIDs handler writes this value, so a test can check how many certificate
	 * identifiers the verifier reported.
	 */
	static int CertIDsSeen;

	@BeforeClass
	public static void Setup() throws Exception
	{
		Security.addProvider(new BouncyCastleProvider());
		SignerKey = Keys("RSA", 2048);
		CounterKey = Keys("RSA", 2048);
		TsaKey = Keys("RSA", 2048);
		SignerCert = Cert(SignerKey, "Test Signer", 1001, "SHA256withRSA", false);
		CounterCert = Cert(CounterKey, "Test Countersigner", 1002, "SHA256withRSA", false);
		TsaCert = Cert(TsaKey, "Test TSA", 1003, "SHA256withRSA", true);
	}

	static KeyPair Keys(String Alg, int Size) throws Exception
	{
		KeyPairGenerator G = KeyPairGenerator.getInstance(Alg, "BC");
		G.initialize(Size);
		return G.generateKeyPair();
	}

	static X509Certificate Cert(KeyPair K, String CN, long Serial, String SigAlg, boolean Tsa) throws Exception
	{
		X500Name N = new X500Name("CN=" + CN);
		long Now = System.currentTimeMillis();
		// Each certificate is self-signed, with the same name as issuer and subject, and is valid
		// from one day before now to 365 days after. The long constant keeps 365 * 86400000 from
		// overflowing int.
		JcaX509v3CertificateBuilder B = new JcaX509v3CertificateBuilder(N, BigInteger.valueOf(Serial), new Date(Now - 86400000L), new Date(Now + 365 * 86400000L), N, K.getPublic());
		// Only the TSA certificate gets the timeStamping extended key usage, marked critical,
		// which BouncyCastle's token generator requires of its signing certificate.
		if (Tsa)
			B.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		return new JcaX509CertificateConverter().getCertificate(B.build(new JcaContentSignerBuilder(SigAlg).build(K.getPrivate())));
	}

	static SignerInfoGenerator Gen(KeyPair K, X509Certificate C, String SigAlg) throws Exception
	{
		// GOST keeps its signature OID (1.2.643.2.2.3) in the SignerInfo
		CMSSignatureEncryptionAlgorithmFinder F = SigAlg.startsWith("GOST") ? A -> A : new DefaultCMSSignatureEncryptionAlgorithmFinder();
		return new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build(), F).build(new JcaContentSignerBuilder(SigAlg).build(K.getPrivate()), C);
	}

	static CMSSignedData Sign(SignerInfoGenerator G, boolean Encapsulate, X509Certificate... Certs) throws Exception
	{
		CMSSignedDataGenerator D = new CMSSignedDataGenerator();
		D.addSignerInfoGenerator(G);
		// With no certificates the message carries none, which
		// FindsSignerCertificateThroughStorageAndEvent relies on to force a lookup.
		if (Certs.length > 0)
			D.addCertificates(new JcaCertStore(Arrays.asList(Certs)));
		// Encapsulate true places DATA inside the message. False makes a detached signature whose
		// content must be passed to VerifyDetached.
		return D.generate(new CMSProcessableByteArray(DATA), Encapsulate);
	}

	static byte[] Signed() throws Exception
	{
		return Sign(Gen(SignerKey, SignerCert, "SHA256withRSA"), true, SignerCert).getEncoded("DER");
	}

	static byte[] Sha256(byte[] B) throws Exception
	{
		return MessageDigest.getInstance("SHA-256").digest(B);
	}

	static byte[] Flip(byte[] B, int Index)
	{
		// Copying leaves the caller's array unchanged, and flipping the lowest bit of one byte is
		// enough to break a digest or a signature.
		B = B.clone();
		B[Index] ^= 1;
		return B;
	}

	static int IndexOf(byte[] B, byte[] Part)
	{
		// Returns the first position where Part occurs, or -1 if it does not occur.
		for (int I = 0; I + Part.length <= B.length; I++)
			if (Arrays.equals(Arrays.copyOfRange(B, I, I + Part.length), Part))
				return I;
		return -1;
	}

	static TElMemoryCertStorage Storage(X509Certificate C, PrivateKey Key)
	{
		// Wraps a JCA certificate, plus its private key when one is given, by setting
		// TElX509Certificate's fields directly, so the verifier can find it in a memory storage.
		TElX509Certificate X = new TElX509Certificate();
		X.FCertificate = C;
		X.FPrivateKey = Key;
		TElMemoryCertStorage S = new TElMemoryCertStorage(null);
		S.Add(X, true);
		return S;
	}

	static TimeStampToken Token(byte[] Hash) throws Exception
	{
		// SHA-1 is only the calculator the token generator uses for its signer certificate
		// identifier. The imprint is declared as SHA-256 over Hash, so callers must supply a
		// SHA-256 value.
		DigestCalculator Sha1 = new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1));
		TimeStampTokenGenerator G = new TimeStampTokenGenerator(Gen(TsaKey, TsaCert, "SHA256withRSA"), Sha1, new ASN1ObjectIdentifier("1.2.3.4.1"));
		G.addCertificates(new JcaCertStore(List.of(TsaCert)));
		// Each token uses serial number 1 and the current time, and it embeds the TSA certificate
		// added above.
		return G.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, Hash), BigInteger.ONE, new Date());
	}

	@Test
	public void VerifiesSignedMessageAndGivesContent() throws Exception
	{
		byte[] Msg = Signed();
		TElMessageVerifier V = new TElMessageVerifier();
		byte[] Out = new byte[4096];
		// Size goes in as the buffer's capacity and comes back as the content length, which trims
		// Out below.
		TSBInteger Size = TSBInteger.assign(Out.length);
		assertEquals(0, V.Verify(Msg, Out, Size));
		assertArrayEquals(DATA, Arrays.copyOf(Out, Size.Value));
		assertEquals(1, V.GetCertIDCount());
		assertEquals(1, V.GetCertificates().GetCount());
		assertEquals(28931, V.GetHashAlgorithm());
		assertEquals(TSBMessageSignatureType.mstPublicKey, V.GetSignatureType());
		// BouncyCastle's default signed attributes include content type, signing time and message
		// digest, hence at least three.
		assertTrue(V.GetAttributes().GetCount() >= 3);
		// BouncyCastle sets the signing time when it signs, so the time must lie within five
		// minutes of now.
		assertTrue(Math.abs(V.GetSigningTime().getTime() - System.currentTimeMillis()) < 300000);
		Size = TSBInteger.assign(100);
		// A 100-byte buffer is too small, so the call returns 8196 and sets Size to the message
		// length.
		assertEquals(8196, V.Verify(Msg, Out, Size));
		assertEquals(Msg.length, Size.Value);
	}

	@Test
	public void TamperedOrGarbageMessagesGiveTheirCodes() throws Exception
	{
		byte[] Msg = Signed();
		TElMessageVerifier V = new TElMessageVerifier();
		TSBInteger Size = TSBInteger.assign(4096);
		assertEquals(8205, V.Verify(Flip(Msg, IndexOf(Msg, DATA)), new byte[4096], Size));
		// A SignedData encoding here ends with the signer's signature value. Flipping the last
		// byte therefore breaks the signature and gives 8204, while a flipped content byte breaks
		// the digest and gives 8205.
		assertEquals(8204, V.Verify(Flip(Msg, Msg.length - 1), new byte[4096], TSBInteger.assign(4096)));
		assertEquals(8198, V.Verify(new byte[] { 1, 2, 3, 4 }, new byte[4096], TSBInteger.assign(4096)));
		// the stream form checks the digest with no output stream, and over only what it wrote
		assertEquals(8205, V.Verify(TElMessageTimestampVerifierTest.Stream(Flip(Msg, IndexOf(Msg, DATA))), null, Msg.length));
		assertEquals(0, V.Verify(TElMessageTimestampVerifierTest.Stream(Msg), null, Msg.length));
		TElMemoryStream Out = new TElMemoryStream();
		Out.Write(new byte[3], 0, 3);
		assertEquals(0, V.Verify(TElMessageTimestampVerifierTest.Stream(Msg), Out, Msg.length));
		// a first signer whose digest check fails on its empty message-digest value stays failed
		// when a later signer's digest matches
		CMSSignedDataGenerator D = new CMSSignedDataGenerator();
		D.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
			.setSignedAttributeGenerator(P -> new AttributeTable(new org.bouncycastle.asn1.cms.Attribute(CMSAttributes.messageDigest, new DERSet())))
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(SignerKey.getPrivate()), SignerCert));
		D.addSignerInfoGenerator(Gen(SignerKey, SignerCert, "SHA256withRSA"));
		D.addCertificates(new JcaCertStore(List.of(SignerCert)));
		Msg = D.generate(new CMSProcessableByteArray(DATA), true).getEncoded("DER");
		assertEquals(8200, V.Verify(Msg, new byte[4096], TSBInteger.assign(4096)));
	}

	@Test
	public void VerifiesPssEcdsaDsaAndGostSignatures() throws Exception
	{
		KeyPair Ec = Keys("EC", 256), Dsa = Keys("DSA", 2048);
		KeyPairGenerator G = KeyPairGenerator.getInstance("ECGOST3410", "BC");
		G.initialize(new org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec("GostR3410-2001-CryptoPro-A"));
		KeyPair Gost = G.generateKeyPair();
		// Covers RSA-PSS, ECDSA on a 256-bit curve, 2048-bit DSA and GOST R 34.10-2001 on the
		// CryptoPro-A curve, each with its own self-signed certificate and serial number.
		Object[][] Cases = { { SignerKey, SignerCert, "SHA256withRSAandMGF1" }, { Ec, Cert(Ec, "Test EC", 5, "SHA256withECDSA", false), "SHA256withECDSA" }, { Dsa, Cert(Dsa, "Test DSA", 6, "SHA256withDSA", false), "SHA256withDSA" }, { Gost, Cert(Gost, "Test GOST", 7, "GOST3411withECGOST3410", false), "GOST3411withECGOST3410" } };
		for (Object[] C : Cases)
		{
			// Each case gets its own verifier, and GetUsePSS must be true only for the PSS case.
			TElMessageVerifier V = new TElMessageVerifier();
			byte[] Msg = Sign(Gen((KeyPair)C[0], (X509Certificate)C[1], (String)C[2]), true, (X509Certificate)C[1]).getEncoded("DER");
			assertEquals((String)C[2], 0, V.Verify(Msg, new byte[4096], TSBInteger.assign(4096)));
			assertEquals(C[2].equals("SHA256withRSAandMGF1"), V.GetUsePSS());
		}
	}

	@Test
	public void VerifiesDetachedSignatureAndDigest() throws Exception
	{
		byte[] Sig = Sign(Gen(SignerKey, SignerCert, "SHA256withRSA"), false, SignerCert).getEncoded("DER");
		TElMessageVerifier V = new TElMessageVerifier();
		// With a detached signature the content is passed beside it, and changed content gives
		// 8205.
		assertEquals(0, V.VerifyDetached(DATA, Sig));
		assertEquals(8205, V.VerifyDetached("jello world\n".getBytes(), Sig));
		// With SetInputIsDigest on, the first argument is taken as the SHA-256 digest of the
		// content rather than the content itself. A digest of other bytes gives 8205.
		V.SetInputIsDigest(true);
		assertEquals(0, V.VerifyDetached(Sha256(DATA), Sig));
		assertEquals(8205, V.VerifyDetached(Sha256(Sig), Sig));
	}

	@Test
	public void VerifiesBareSignedData() throws Exception
	{
		// Strips the ContentInfo wrapper, leaving the bare SignedData structure, which is expected
		// to verify with the option value 15 | 0x10.
		byte[] Inner = ContentInfo.getInstance(Signed()).getContent().toASN1Primitive().getEncoded("DER");
		TElMessageVerifier V = new TElMessageVerifier();
		V.SetVerificationOptions((short)(15 | 0x10));
		assertEquals(0, V.Verify(Inner, new byte[4096], TSBInteger.assign(4096)));
	}

	/**
	 * TSBCertIDsEvent calls this handler reflectively by name and parameter types, so its name and
	 * signature must stay as they are. ArrayList here is the package's own class, which takes
	 * precedence over java.util's on-demand import and offers GetCount. After recording the count,
	 * the handler gives the sender a storage that holds the signer certificate without a key.
	 */
	public void OnCertIDs(Object Sender, ArrayList CertIDs)
	{
		CertIDsSeen = CertIDs.GetCount();
		((TElMessageVerifier)Sender).SetCertStorage(Storage(SignerCert, null));
	}

	@Test
	public void FindsSignerCertificateThroughStorageAndEvent() throws Exception
	{
		byte[] Msg = Sign(Gen(SignerKey, SignerCert, "SHA256withRSA"), true).getEncoded("DER");
		TElMessageVerifier V = new TElMessageVerifier();
		// The message carries no certificates and no storage is set, so the signer is not found
		// and 8194 is returned. With the handler installed, the storage it supplies lets the same
		// message verify.
		assertEquals(8194, V.Verify(Msg, new byte[4096], TSBInteger.assign(4096)));
		V.SetOnCertIDs(new TSBCertIDsEvent(this, "OnCertIDs", new Class[] { Object.class, ArrayList.class }));
		assertEquals(0, V.Verify(Msg, new byte[4096], TSBInteger.assign(4096)));
		assertEquals(1, CertIDsSeen);
		// The reported certificate ID carries the serial number 1001 that Setup gave SignerCert.
		assertEquals(1001, new BigInteger(V.GetCertID(0).GetSerialNumber()).intValue());
	}

	@Test
	public void VerifiesCountersignatures() throws Exception
	{
		// Both certificates go into the message, so the verifier can find the countersigner as
		// well as the signer.
		CMSSignedData Sd = Sign(Gen(SignerKey, SignerCert, "SHA256withRSA"), true, SignerCert, CounterCert);
		SignerInformation Si = Sd.getSignerInfos().getSigners().iterator().next();
		CMSSignedDataGenerator Cg = new CMSSignedDataGenerator();
		Cg.addSignerInfoGenerator(Gen(CounterKey, CounterCert, "SHA256withRSA"));
		SignerInformationStore Cs = Cg.generateCounterSigners(Si);
		// The countersigner signs the first signer's signature. The signer info is then replaced
		// by one that carries that countersignature among its unsigned attributes.
		byte[] Msg = CMSSignedData.replaceSigners(Sd, new SignerInformationStore(SignerInformation.addCounterSigners(Si, Cs))).getEncoded("DER");
		TElMessageVerifier V = new TElMessageVerifier();
		assertEquals(0, V.Verify(Msg, new byte[4096], TSBInteger.assign(4096)));
		assertEquals(1, V.GetCountersignatureCertIDCount());
		assertEquals(0, V.GetCountersignatureVerificationResult(0));
		// An index past the single countersignature gives 8214 rather than an exception.
		assertEquals(8214, V.GetCountersignatureVerificationResult(5));
		assertTrue(V.GetCountersignatureAttribute(0).GetCount() > 0);
		byte[] CsSig = Cs.getSigners().iterator().next().getSignature();
		// Flipping a byte five bytes into the countersignature's signature value fails the message
		// with 8210 and sets that countersignature's own result to 8204.
		assertEquals(8210, V.Verify(Flip(Msg, IndexOf(Msg, CsSig) + 5), new byte[4096], TSBInteger.assign(4096)));
		assertEquals(8204, V.GetCountersignatureVerificationResult(0));
	}

	static byte[] WithToken(CMSSignedData Sd, ASN1Encodable Value) throws Exception
	{
		// Replaces the first signer's unsigned attributes with a single signature-timestamp
		// attribute holding Value, then returns the re-encoded message.
		SignerInformation Si = Sd.getSignerInfos().getSigners().iterator().next();
		AttributeTable T = new AttributeTable(new org.bouncycastle.asn1.cms.Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(Value)));
		return CMSSignedData.replaceSigners(Sd, new SignerInformationStore(SignerInformation.replaceUnsignedAttributes(Si, T))).getEncoded("DER");
	}

	@Test
	public void VerifiesSignatureTimestamps() throws Exception
	{
		CMSSignedData Sd = Sign(Gen(SignerKey, SignerCert, "SHA256withRSA"), true, SignerCert);
		byte[] SigHash = Sha256(Sd.getSignerInfos().getSigners().iterator().next().getSignature());
		TElMessageVerifier V = new TElMessageVerifier();
		// The token must cover the SHA-256 of the signer's signature value; a token over the
		// data's hash instead gives 8218.
		assertEquals(0, V.Verify(WithToken(Sd, Token(SigHash).toCMSSignedData().toASN1Structure()), new byte[8192], TSBInteger.assign(8192)));
		assertEquals(1, V.GetTimestampCount());
		assertEquals(8218, V.Verify(WithToken(Sd, Token(Sha256(DATA)).toCMSSignedData().toASN1Structure()), new byte[8192], TSBInteger.assign(8192)));
		// A full TimeStampResponse, status plus token, placed as the attribute value is also
		// accepted. The anonymous subclass's instance initializer adds the TSA certificate, and
		// ALLOWED lets the response generator accept the SHA-256 request.
		TimeStampResponse Resp = new TimeStampResponseGenerator(new TimeStampTokenGenerator(Gen(TsaKey, TsaCert, "SHA256withRSA"), new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4.1")) {
			{ addCertificates(new JcaCertStore(List.of(TsaCert))); }
		}, TSPAlgorithms.ALLOWED).generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, SigHash), BigInteger.TEN, new Date());
		assertEquals(0, V.Verify(WithToken(Sd, ASN1Primitive.fromByteArray(Resp.getEncoded())), new byte[8192], TSBInteger.assign(8192)));
	}

	@Test
	public void VerifiesAuthenticatedData() throws Exception
	{
		CMSAuthenticatedDataGenerator G = new CMSAuthenticatedDataGenerator();
		// The MAC key is transported to SignerCert's RSA key, so verifying needs that private key.
		// Without a storage that holds it, the call gives 8194.
		G.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(SignerCert));
		byte[] Msg = G.generate(new CMSProcessableByteArray(DATA), new JceCMSMacCalculatorBuilder(PKCSObjectIdentifiers.id_hmacWithSHA256).build()).toASN1Structure().getEncoded("DER");
		DigestCalculator Sha256 = new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256));
		// This second message is made with a SHA-256 digest calculator, so it carries
		// authenticated attributes, and a hash algorithm is reported after it verifies.
		byte[] WithAttrs = G.generate(new CMSProcessableByteArray(DATA), new JceCMSMacCalculatorBuilder(PKCSObjectIdentifiers.id_hmacWithSHA256).build(), Sha256).toASN1Structure().getEncoded("DER");
		TElMessageVerifier V = new TElMessageVerifier();
		assertEquals(8194, V.Verify(Msg, new byte[4096], TSBInteger.assign(4096)));
		V.SetCertStorage(Storage(SignerCert, SignerKey.getPrivate()));
		byte[] Out = new byte[4096];
		TSBInteger Size = TSBInteger.assign(4096);
		assertEquals(0, V.Verify(Msg, Out, Size));
		assertArrayEquals(DATA, Arrays.copyOf(Out, Size.Value));
		assertEquals(TSBMessageSignatureType.mstMAC, V.GetSignatureType());
		assertEquals(29442, V.GetMacAlgorithm());
		// The MAC value is the last field of the message, so flipping its last byte gives 8208.
		assertEquals(8208, V.Verify(Flip(Msg, Msg.length - 1), new byte[4096], TSBInteger.assign(4096)));
		assertEquals(0, V.Verify(WithAttrs, new byte[4096], TSBInteger.assign(4096)));
		assertEquals(28931, V.GetHashAlgorithm());
	}

	@Test
	public void TellsWhetherSignatureIsDetached() throws Exception
	{
		// A detached signature gives true and an encapsulated one false. A short buffer that is
		// not a signature also gives false.
		assertTrue(TElMessageVerifier.IsSignatureDetached(Sign(Gen(SignerKey, SignerCert, "SHA256withRSA"), false).getEncoded("DER")));
		assertFalse(TElMessageVerifier.IsSignatureDetached(Signed()));
		assertFalse(TElMessageVerifier.IsSignatureDetached(new byte[] { 48, 3, 1, 1, 0 }));
	}
}
