/*
 * Supplies the shared building blocks for checking messages. It verifies RSA PKCS#1 v1.5, RSA-PSS,
 * DSA, ECDSA and GOST R 34.10-2001 signatures against a certificate's public key, computes digests
 * and HMACs over data, and decrypts a recipient's content key with RSA. Feed is the single input
 * path: the digest and MAC methods hand it a sink, and it streams either a buffer slice or every
 * content part in 64 KiB chunks. The signature and key methods catch their exceptions and return
 * false. DoProgress and RaiseCancelledByUserError let long operations poll a handler and abort.
 */
package ObnoRix.Base;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.function.BiConsumer;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.DSA;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.freepascal.rtl.TObject;

/** Base of the message verifiers: signature, digest and MAC primitives, progress and cancel. */
public abstract class TElMessageProcessor extends TObject
{
	protected String FErrorInfo = "";
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	protected TSBProgressEvent FOnProgress = new TSBProgressEvent();

	public void SetOnProgress(TSBProgressEvent Value)
	{
		// The field reference itself is not replaced; Value's fpcDeepCopy is given FOnProgress as
		// its target.
		Value.fpcDeepCopy(FOnProgress);
	}

	/** False when the progress handler asks to cancel. */
	protected boolean DoProgress(long Total, long Current)
	{
		// A handler with no code never cancels. Otherwise a true result from the handler means
		// cancel, so this returns false.
		return FOnProgress.method.code == null || !FOnProgress.invoke(this, Total, Current);
	}

	protected void RaiseCancelledByUserError()
	{
		throw new EObnoRixError("Cancelled by user");
	}

	static AsymmetricKeyParameter PublicKey(TElX509Certificate Cert) throws Exception
	{
		// Re-parses the key's X.509 encoding into a Bouncy Castle key parameter, which the
		// lightweight signers below need instead of a JCA key.
		return PublicKeyFactory.createKey(SubjectPublicKeyInfo.getInstance(Cert.FCertificate.getPublicKey().getEncoded()));
	}

	/** Recovers the DigestInfo hash from a PKCS#1 v1.5 RSA signature. */
	protected boolean DecryptRSAForSigner(TElX509Certificate Cert, TElPKCS7Signer Signer, byte[][] Digest)
	{
		try
		{
			Cipher C = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			C.init(Cipher.DECRYPT_MODE, Cert.FCertificate.getPublicKey());
			// Decrypting with the public key undoes the signer's private-key operation and strips
			// the padding. Only the hash octets are taken from the resulting DigestInfo; comparing
			// them with a computed hash is left to the caller.
			Digest[0] = DigestInfo.getInstance(C.doFinal(Signer.GetEncryptedDigest())).getDigest();
			return true;
		}
		catch (Exception e)
		{
			// Any failure, such as a wrong key type, bad padding or a malformed DigestInfo, leaves
			// Digest[0] unchanged and returns false.
			return false;
		}
	}

	/**
	 * Shared by DSA and ECDSA. The stored signature is a DER SEQUENCE of r then s, and both
	 * integers are taken out in that order and checked against the already computed Hash.
	 */
	boolean VerifyRS(DSA Signer, TElX509Certificate Cert, byte[] Sig, byte[] Hash)
	{
		try
		{
			// false puts the signer in verify mode.
			Signer.init(false, PublicKey(Cert));
			ASN1Sequence S = ASN1Sequence.getInstance(Sig);
			return Signer.verifySignature(Hash, ASN1Integer.getInstance(S.getObjectAt(0)).getValue(), ASN1Integer.getInstance(S.getObjectAt(1)).getValue());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	protected boolean VerifyDSA(TElX509Certificate Cert, TElPKCS7Signer Signer, byte[] Hash)
	{
		return VerifyRS(new DSASigner(), Cert, Signer.GetEncryptedDigest(), Hash);
	}

	protected boolean VerifyECDSA(TElX509Certificate Cert, TElPKCS7Signer Signer, byte[] Hash)
	{
		return VerifyRS(new ECDSASigner(), Cert, Signer.GetEncryptedDigest(), Hash);
	}

	/** The GOST R 34.10-2001 signature value is s followed by r (RFC 4491). */
	protected boolean VerifyGOST2001(TElX509Certificate Cert, TElPKCS7Signer Signer, byte[] Hash)
	{
		try
		{
			byte[] Sig = Signer.GetEncryptedDigest();
			// The signature is split in half. For a 64-byte value, bytes 0-31 become s and bytes
			// 32-63 become r, each read as an unsigned big-endian integer.
			int H = Sig.length / 2;
			ECGOST3410Signer G = new ECGOST3410Signer();
			G.init(false, PublicKey(Cert));
			return G.verifySignature(Hash, new BigInteger(1, Arrays.copyOfRange(Sig, H, Sig.length)), new BigInteger(1, Arrays.copyOf(Sig, H)));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** EMSA-PSS check of the signature for the already computed Hash (MGF1 with the same hash). */
	protected boolean VerifyRSAPSS(TElX509Certificate Cert, TElPKCS7Signer Signer, byte[] Hash, int HashAlgorithm, int SaltSize)
	{
		try
		{
			// The OID for the hash constant picks the Bouncy Castle digest, which serves both as
			// the PSS hash and inside MGF1. 0xBC is the standard PSS trailer byte.
			AlgorithmIdentifier A = new AlgorithmIdentifier(SBPKCS7.OID(SBConstants.GetOIDByHashAlgorithm(HashAlgorithm)));
			// A raw signer takes the hash itself as input rather than the message, which is why
			// update is fed Hash.
			PSSSigner S = PSSSigner.createRawSigner(new RSAEngine(), BcDefaultDigestProvider.INSTANCE.get(A), BcDefaultDigestProvider.INSTANCE.get(A), SaltSize, (byte)0xBC);
			S.init(false, PublicKey(Cert));
			S.update(Hash, 0, Hash.length);
			return S.verifySignature(Signer.GetEncryptedDigest());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Passes the buffer slice, the AuthData content parts or the data source to Sink, in chunks. */
	static void Feed(byte[] Buf, int Start, int Count, TElPKCS7AuthenticatedData AuthData, TElPKCS7SignedData Data, TElASN1DataSource Src, boolean FromContent, BiConsumer<byte[], Integer> Sink)
	{
		if (!FromContent)
		{
			// Not from content: the slice Buf[Start, Start+Count) is copied once and handed over
			// whole.
			Sink.accept(Arrays.copyOfRange(Buf, Start, Start + Count), Count);
			return;
		}
		// Parts are chosen by priority: AuthData's parts if given, else Data's, else the single
		// Src.
		ArrayList Parts = new ArrayList();
		if (AuthData != null)
			for (int I = 0; I < AuthData.GetContentPartCount(); I++)
				Parts.Add(AuthData.GetContentPart(I));
		else if (Data != null)
			for (int I = 0; I < Data.GetContentPartCount(); I++)
				Parts.Add(Data.GetContentPart(I));
		else
			Parts.Add(Src);
		// One 64 KiB buffer is reused for every read, so Sink must consume or copy the bytes
		// before returning.
		byte[] Chunk = new byte[65536];
		for (int I = 0; I < Parts.GetCount(); I++)
		{
			TElASN1DataSource S = (TElASN1DataSource)Parts.GetItem(I);
			long Offset = 0;
			// Reads by absolute offset up to the part's size; a 100000-byte part gives reads of
			// 65536 and 34464. A zero or negative read ends this part early.
			while (Offset < S.GetSize())
			{
				int Read = S.Read(Chunk, 0, Chunk.length, Offset);
				if (Read <= 0)
					break;
				Sink.accept(Chunk, Read);
				Offset += Read;
			}
		}
	}

	/** The hash of the input; empty when the algorithm cannot be used. */
	protected byte[] CalculateDigest(byte[] Buf, int Start, int Count, int HashAlg, TElPKCS7AuthenticatedData AuthData, TElASN1DataSource Src, boolean FromContent)
	{
		TElHashFunction F;
		try
		{
			// Construction throws EElHashFunctionUnsupportedError for an algorithm that cannot be
			// used, and that case maps to an empty result; other exceptions propagate.
			F = new TElHashFunction(HashAlg, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
		}
		catch (EElHashFunctionUnsupportedError e)
		{
			return new byte[0];
		}
		// Only AuthData is passed, so from content the parts come from it or, when it is null,
		// from Src.
		Feed(Buf, Start, Count, AuthData, null, Src, FromContent, (B, N) -> F.Update(B, 0, N));
		return F.Finish();
	}

	/** Reads the input once, feeds every hash function, and appends their results to Digests. */
	protected void CalculateDigests(byte[] Buf, int Start, int Count, ArrayList HashFunctions, ArrayList Digests, TElPKCS7SignedData Data, TElASN1DataSource Src, boolean FromContent)
	{
		// For every chunk, each hash is updated in list order in a single pass, so the data source
		// is read once however many digests are needed.
		Feed(Buf, Start, Count, null, Data, Src, FromContent, (B, N) -> {
			for (int I = 0; I < HashFunctions.GetCount(); I++)
				((TElHashFunction)HashFunctions.GetItem(I)).Update(B, 0, N);
		});
		// One result per function is appended in HashFunctions order, after anything already in
		// Digests.
		for (int I = 0; I < HashFunctions.GetCount(); I++)
			Digests.Add(((TElHashFunction)HashFunctions.GetItem(I)).Finish());
	}

	/** Mac[0] = the HMAC of the input; false for a MAC algorithm that cannot be used. */
	protected boolean CalculateMAC(byte[] Buf, int Start, int Count, byte[] Key, byte[][] Mac, int MacAlg, TElPKCS7AuthenticatedData AuthData, TElASN1DataSource Src, boolean FromContent)
	{
		Mac M;
		// Finds the algorithm-table row whose column 1 equals MacAlg; column 0 is used as the JCA
		// Mac name.
		Object[] Row = SBConstants.FindRow(SBConstants.Algorithms, 1, MacAlg);
		try
		{
			M = javax.crypto.Mac.getInstance((String)Row[0]);
			// The key is wrapped under the Mac's own algorithm name, which is what init expects.
			M.init(new SecretKeySpec(Key, M.getAlgorithm()));
		}
		catch (Exception e)
		{
			// An unknown name or a rejected key gives false and leaves Mac[0] unchanged.
			return false;
		}
		Feed(Buf, Start, Count, AuthData, null, Src, FromContent, (B, N) -> M.update(B, 0, N));
		Mac[0] = M.doFinal();
		return true;
	}

	/** Key[0] = the recipient's key, decrypted with the certificate's private RSA key. */
	protected boolean DecryptKey(TElX509Certificate Cert, TElPKCS7Recipient Recipient, byte[][] Key)
	{
		try
		{
			// Unwraps the recipient's encrypted key with PKCS#1 v1.5 padding, using the
			// certificate's private key.
			Cipher C = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			C.init(Cipher.DECRYPT_MODE, Cert.FPrivateKey);
			Key[0] = C.doFinal(Recipient.FEncryptedKey);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
