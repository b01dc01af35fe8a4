/*
 * Verifies PKCS#7 messages of two kinds. Signed data is checked against signer certificates taken
 * from the message or from an assigned storage. Authenticated data is checked by recomputing its
 * MAC with a key decrypted through a certificate that has a private key. Each public Verify and
 * VerifyDetached overload wraps buffers or streams and calls InternalVerify, which calls Reset,
 * parses the message, computes content digests, and then runs VerifyAllSignatures, VerifySingle
 * (with a nested countersignature pass and an optional timestamp check) and VerifyMessageDigests.
 * Results are int codes with 0 for success, and per-call state such as certificate IDs,
 * attributes, timestamps, countersignature results, algorithms and signing time stays on the
 * object for the getters.
 */
package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElMessageVerifier extends TElMessageProcessor
{
	/**
	 * Sets the defaults. Options 15 turn on bits 1, 2, 4 and 8 (message certificates, assigned
	 * storage, the message-digest check and the timestamp check) and leave 0x10 and 0x20 off.
	 * Countersignatures are verified. The signing time starts at OLE Automation date 0.0, the same
	 * value Reset restores, which reads as no signing-time attribute found.
	 */
	public TElMessageVerifier(TObject AOwner)
	{
		FCertificates = new TElMemoryCertStorage(null);
		FAttributes = new TElPKCS7Attributes();
		FCertIDs = new ArrayList();
		FCSCertIDs = new ArrayList();
		FCSAttributes = new ArrayList();
		FSignatureType = TSBMessageSignatureType.mstPublicKey;
		FUsePSS = false;
		FVerifyCountersignatures = true;
		FInputIsDigest = false;
		FVerificationOptions = 15;
		FTimestamps = new ArrayList();
		FSigningTime = SBUtils.DateTimeFromOADate(0.0);
		FErrorInfo = "";
	}

	/**
	 * Applies the same defaults as the owner-taking constructor, so a changed default has to be
	 * made in both.
	 */
	public TElMessageVerifier()
	{
		FCertificates = new TElMemoryCertStorage(null);
		FAttributes = new TElPKCS7Attributes();
		FCertIDs = new ArrayList();
		FCSCertIDs = new ArrayList();
		FCSAttributes = new ArrayList();
		FSignatureType = TSBMessageSignatureType.mstPublicKey;
		FUsePSS = false;
		FVerifyCountersignatures = true;
		FInputIsDigest = false;
		FVerificationOptions = 15;
		FTimestamps = new ArrayList();
		FSigningTime = SBUtils.DateTimeFromOADate(0.0);
		FErrorInfo = "";
	}

	@Override
	public void Destroy()
	{
		super.Destroy();
	}

	/**
	 * Sets FSigningTime from the signing-time attributes gathered in FAttributes. InternalVerify
	 * calls it once, after verification, on every path that reaches its end.
	 */
	final void ExtractValuesFromAttributes()
	{
		int I, TagID;
		byte[] Val;

		Val = new byte[0];
		int ForEndI = FAttributes.GetCount() - 1;
		for (I = 0; I <= ForEndI; I++)
			if (SBUtils.CompareContent(FAttributes.GetAttribute(I), TBufferTypeConst.assign(SBConstants.SB_OID_SIGNING_TIME)) && FAttributes.GetValue(I).GetCount() > 0)
			{
				// Only the first value of the attribute is read.
				Val = (byte[])FAttributes.GetValue(I).GetItem(0);

				int[] tagHolder = new int[1];
				// UnformatAttributeValue returns the inner content and reports the outer tag
				// through the one-element holder, so the switch below can choose the time format.
				Val = SBASN1Tree.UnformatAttributeValue(Val, tagHolder);
				TagID = tagHolder[0];
				// Any other tag leaves FSigningTime as it was. When several signing-time
				// attributes exist, the last one that parses wins.
				switch (TagID)
				{
					// UTCTime
					case 23:
						FSigningTime = SBUtils.UTCTimeToDateTime(SBUtils.StringOfBytes(Val), false);
						break;

					// GeneralizedTime
					case 24:
						FSigningTime = SBUtils.GeneralizedTimeToDateTime(SBUtils.StringOfBytes(Val));
						break;
				}
			}
	}

	/**
	 * Verifies one signer and returns 0 or an error code. It finds the certificate, checks that
	 * the signature algorithm fits the key type, and computes the value the signature covers: the
	 * given Digest, or the hash of the encoded authenticated attributes. It then runs the
	 * algorithm-specific check. At the top level (Countersign false) it also verifies
	 * countersignatures by calling itself with Countersign true, so nesting stops at one level,
	 * and then checks timestamps. Failures return early except in the countersignature pass, which
	 * only records them.
	 */
	protected final int VerifySingle(TElPKCS7Signer Signer, TElPKCS7SignedData Data, byte[] Digest, TElASN1DataSource DataSource, boolean Countersign) throws ClassNotFoundException, InterruptedException
	{
		int result = 0;
		TSBInteger SaltSize, MGF, MGFHash, Trailer, Algo;
		TElX509Certificate Cert;
		byte[] IncomingDigest, ActualDigest, Countersignature, Dgst, AttrHash;
		TElPKCS7Signer Info;
		TElASN1ConstrainedTag Tag;
		ArrayList SignerInfos;
		int I, J, K, TagID, DigestAlg, CSResult;
		TElPKCS7FakedIssuer Issuer;
		TElPKCS7Attributes Attrs;
		int EncAlg;
		TElHashFunction HashFunc;

		SaltSize = new TSBInteger();
		MGF = new TSBInteger();
		MGFHash = new TSBInteger();
		Trailer = new TSBInteger();
		Algo = new TSBInteger();
		IncomingDigest = new byte[0];
		ActualDigest = new byte[0];
		Countersignature = new byte[0];
		Dgst = new byte[0];
		AttrHash = new byte[0];

		// The PSS outputs start at 0 because ReadPSSParams fills them only in the PSS branch.
		TSBInteger.assign(0).fpcDeepCopy(SaltSize);
		TSBInteger.assign(0).fpcDeepCopy(MGF);
		TSBInteger.assign(0).fpcDeepCopy(MGFHash);
		TSBInteger.assign(0).fpcDeepCopy(Trailer);
		Info = null;

		// Option bits 1 and 2 choose where the certificate is looked for. Without a match the
		// result is 8194 and nothing else is checked.
		Cert = FindSignerCertificate(Signer);
		if (Cert == null)
		{
			result = 8194;
			return result;
		}
		EncAlg = SBConstants.GetSigAlgorithmByOID(Signer.GetDigestEncryptionAlgorithm());
		// FAlgorithm holds the signature algorithm only until it is replaced by the digest
		// algorithm further down.
		FAlgorithm = EncAlg;
		// check that the signature algorithm matches the certificate key
		switch (EncAlg)
		{
			// RSA signatures
			case 0:
			case 2:
			case 3:
			case 7:
			case 8:
			case 9:
			case 10:
				if (Cert.GetPublicKeyAlgorithm() == 0)
				{
					// For RSA the signature is decrypted here into IncomingDigest, which is later
					// compared with the locally computed digest. A decryption failure gives 8204.
					byte[][] digestHolder = {IncomingDigest};
					if (!DecryptRSAForSigner(Cert, Signer, digestHolder))
					{
						result = 8204;
						return result;
					}
					IncomingDigest = digestHolder[0];
				}
				else
				{
					result = 8200;
					return result;
				}
				break;

			// RSA-PSS
			case 11:
				// PSS signatures are accepted with a key of algorithm 0 or 11. Every other case
				// needs one exact key algorithm.
				if (!(Cert.GetPublicKeyAlgorithm() == 0) && !(Cert.GetPublicKeyAlgorithm() == 11))
				{
					result = 8200;
					return result;
				}
				break;

			// DSA
			case 4:
			case 5:
				if (!(Cert.GetPublicKeyAlgorithm() == 4))
				{
					result = 8200;
					return result;
				}
				break;

			// ECDSA
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				if (!(Cert.GetPublicKeyAlgorithm() == 21))
				{
					result = 8200;
					return result;
				}
				break;

			// GOST R 34.10-2001
			case 26:
				if (!(Cert.GetPublicKeyAlgorithm() == 24))
				{
					result = 8200;
					return result;
				}
				break;

			default:
				result = 8200;
				return result;
		}
		// An unknown digest OID is not rejected here. With bit 0x20 unset, or if the fallback also
		// fails, it reaches TElHashFunction, and a construction failure there gives 8212.
		DigestAlg = SBConstants.GetHashAlgorithmByOID(Signer.GetDigestAlgorithm());
		// the digest algorithm field may hold a signature algorithm OID
		if ((DigestAlg == SBConstants.SB_ALGORITHM_UNKNOWN) && (GetVerificationOptions() & 0x20) == 32)
		{
			// This fallback runs only when option bit 0x20 is set. It reads the OID as a signature
			// algorithm and takes that algorithm's hash.
			DigestAlg = SBConstants.GetAlgorithmByOID(Signer.GetDigestAlgorithm(), false);
			if (DigestAlg != SBConstants.SB_ALGORITHM_UNKNOWN)
			{
				DigestAlg = SBConstants.GetHashAlgorithmBySigAlgorithm(DigestAlg);
			}
		}
		// Without authenticated attributes the signature covers the content digest computed by the
		// caller, so a copy of Digest is used. Otherwise it covers the hash of the attributes'
		// plain encoding, and the content digest is matched against the message-digest attribute
		// later in VerifyMessageDigests.
		if (Signer.GetAuthenticatedAttributes().GetCount() <= 0)
		{
			AttrHash = SBUtils.CloneBuffer(Digest);
		}
		else
		{
			try {
				// Any exception while creating the hash function, such as an unsupported
				// algorithm, maps to 8212.
				HashFunc = new TElHashFunction(DigestAlg, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
			}
			catch (Throwable caughtException) {
				result = 8212;
				return result;
			}

			try
			{
				HashFunc.Update(Signer.GetAuthenticatedAttributesPlain(), 0, Signer.GetAuthenticatedAttributesPlain() != null ? Signer.GetAuthenticatedAttributesPlain().length : 0);
				AttrHash = HashFunc.Finish();
			}
			finally
			{
				// FreeAndNil takes a one-element holder in place of a by-reference argument. The
				// finally block releases the hash function even when Update or Finish throws.
				Object[] tempref_Object = new Object[] { HashFunc };
				SBUtils.FreeAndNil(tempref_Object);
				HashFunc = (TElHashFunction)tempref_Object[0];
			}
		}

		// From here on, ActualDigest is the value every algorithm branch checks.
		ActualDigest = AttrHash;

		// After this line GetHashAlgorithm reports the digest algorithm, unless the PSS branch
		// replaces it with the algorithm from its parameters.
		FAlgorithm = DigestAlg;

		switch (EncAlg)
		{
			case 4:
			case 5:
				if (!VerifyDSA(Cert, Signer, ActualDigest))
				{
					result = 8204;
				}
				else
				{
					result = 0;
				}
				break;

			case 0:
			case 2:
			case 3:
			case 7:
			case 8:
			case 9:
			case 10:
				// RSA needs no further key operation. The digest decrypted earlier must equal the
				// computed one byte for byte, and a mismatch gives 8205.
				if (!SBUtils.CompareContent(ActualDigest, IncomingDigest))
				{
					result = 8205;
				}
				else
				{
					result = 0;
				}
				break;

			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
				if (!VerifyECDSA(Cert, Signer, ActualDigest))
				{
					result = 8204;
				}
				else
				{
					result = 0;
				}
				break;

			case 11:
				FUsePSS = true;
				// ReadPSSParams parses the encoded RSASSA-PSS parameters from the signer. Only
				// Algo and SaltSize are used afterwards. A parse failure resets FAlgorithm and
				// gives 8200.
				if (!TElRSAKeyMaterial.ReadPSSParams(TElRSAKeyMaterial.class, Signer.GetDigestEncryptionAlgorithmParams(), 0, Signer.GetDigestEncryptionAlgorithmParams() != null ? Signer.GetDigestEncryptionAlgorithmParams().length : 0, Algo, SaltSize, MGF, MGFHash, Trailer))
				{
					FAlgorithm = SBConstants.SB_ALGORITHM_UNKNOWN;
					result = 8200;
					return result;
				}
				FAlgorithm = TSBInteger.assign(Algo);
				// PSS is checked against AttrHash itself. An empty one means no digest was
				// computed.
				ActualDigest = AttrHash;
				// This check catches an empty AttrHash, which can come from an empty Digest passed
				// in when the signer has no authenticated attributes.
				if ((ActualDigest != null ? ActualDigest.length : 0) == 0)
				{
					FAlgorithm = SBConstants.SB_ALGORITHM_UNKNOWN;
					result = 8200;
					return result;
				}
				if (!VerifyRSAPSS(Cert, Signer, ActualDigest, FAlgorithm, TSBInteger.assign(SaltSize)))
				{
					result = 8205;
				}
				else
				{
					result = 0;
				}
				break;

			case 26:
				if (!VerifyGOST2001(Cert, Signer, ActualDigest))
				{
					result = 8204;
				}
				else
				{
					result = 0;
				}
				break;

			default:
				result = 8200;
				return result;
		}
		// The countersignature pass runs only for a top-level signer whose own signature passed.
		// Nested calls pass Countersign true, so they never recurse further.
		if (FVerifyCountersignatures && !Countersign)
		{
			if (result == 0)
			{
				SignerInfos = new ArrayList();

				// Every value of every countersignature attribute is parsed as a separate
				// countersigner.
				int ForEndI = Signer.GetUnauthenticatedAttributes().GetCount() - 1;
				for (I = 0; I <= ForEndI; I++)
					if (SBUtils.CompareContent(Signer.GetUnauthenticatedAttributes().GetAttribute(I), TBufferTypeConst.assign(SBConstants.SB_OID_COUNTER_SIGNATURE)))
					{
						int ForEndJ = Signer.GetUnauthenticatedAttributes().GetValue(I).GetCount() - 1;
						for (J = 0; J <= ForEndJ; J++)
						{
							Countersignature = (byte[])Signer.GetUnauthenticatedAttributes().GetValue(I).GetItem(J);
							Tag = new TElASN1ConstrainedTag();
							try
							{
								// A buffer that is not ASN.1, or that is not exactly one
								// constructed type-48 element, gives 8210 and ends the scan of
								// this attribute's values.
								if (!Tag.LoadFromBuffer(Countersignature))
								{
									result = 8210;
									break;
								}
								if (Tag.GetCount() != 1 || !Tag.GetField(0).CheckType((byte)48, true))
								{
									result = 8210;
									break;
								}
								// ProcessSignerInfo fills Info from the parsed element. A nonzero
								// return frees Info and gives 8210.
								Info = new TElPKCS7Signer();

								if (SBPKCS7.ProcessSignerInfo(Tag.GetField(0), Info) != 0)
								{
									result = 8210;
									Object[] tempref_Info = new Object[] { Info };
									SBUtils.FreeAndNil(tempref_Info);
									Info = (TElPKCS7Signer)tempref_Info[0];
									break;
								}
							}
							finally
							{
								Object[] tempref_Object2 = new Object[] { Tag };
								SBUtils.FreeAndNil(tempref_Object2);
								Tag = (TElASN1ConstrainedTag)tempref_Object2[0];
							}
							SignerInfos.Add(Info);
							// The countersigner's issuer is rebuilt field by field (serial number,
							// then each entry's OID, value, tag and group) into a new
							// TElPKCS7FakedIssuer, which GetCountersignatureCertID returns later.
							Issuer = new TElPKCS7FakedIssuer();

							Issuer.SetSerialNumber((Info.GetIssuer().GetSerialNumber()));
							Issuer.GetIssuer().SetCount(Info.GetIssuer().GetIssuer().GetCount());
							int ForEndK = Issuer.GetIssuer().GetCount() - 1;
							for (K = 0; K <= ForEndK; K++)
							{
								Issuer.GetIssuer().SetOID(K, (Info.GetIssuer().GetIssuer().GetOID(K)));
								Issuer.GetIssuer().SetValue(K, (Info.GetIssuer().GetIssuer().GetValue(K)));

								Issuer.GetIssuer().SetTag(K, Info.GetIssuer().GetIssuer().GetTag(K));
								Issuer.GetIssuer().SetGroup(K, Info.GetIssuer().GetIssuer().GetGroup(K));
							}

							FCSCertIDs.Add(Issuer);

							// Both attribute sets of the countersigner are copied into one
							// collection, which GetCountersignatureAttribute exposes.
							Attrs = new TElPKCS7Attributes();

							Info.GetAuthenticatedAttributes().Copy(Attrs);
							Info.GetUnauthenticatedAttributes().Copy(Attrs);

							FCSAttributes.Add(Attrs);
						}
					}

				FCSVerificationResults = (int[])system.fpc_setlength_dynarr_generic(FCSVerificationResults, new int[SignerInfos.GetCount()], false, true);

				int ForEndL = SignerInfos.GetCount() - 1;
				for (I = 0; I <= ForEndL; I++)
				{
					CSResult = 0;
					Info = (TElPKCS7Signer)SignerInfos.GetItem(I);

					// A countersignature covers the outer signer's encrypted digest, that is, its
					// signature value. That value is hashed with the countersigner's own digest
					// algorithm.
					Dgst = Signer.GetEncryptedDigest();

					DigestAlg = SBConstants.GetHashAlgorithmByOID((byte[])Info.GetDigestAlgorithm());

					Dgst = CalculateDigest(Dgst, 0, Dgst != null ? Dgst.length : 0, DigestAlg, null, null, false);
					// An empty hash, for example from a digest OID CalculateDigest cannot handle,
					// gives 8200 for this countersigner.
					if ((Dgst != null ? Dgst.length : 0) == 0)
						CSResult = 8200;

					if (CSResult == 0)
						CSResult = VerifySingle(Info, null, Dgst, null, true);

					if (CSResult == 0)
					{
						if (Info.GetAuthenticatedAttributes().GetCount() > 0)
						{
							// With authenticated attributes present, the countersigner fails with
							// 8205 unless its message-digest attribute equals Dgst. Only the first
							// such attribute is compared.
							CSResult = 8205;
							int ForEndJ = Info.GetAuthenticatedAttributes().GetCount() - 1;
							for (J = 0; J <= ForEndJ; J++)
								if (SBUtils.CompareContent(Info.GetAuthenticatedAttributes().GetAttribute(J), TBufferTypeConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST)))
								{
									if (Info.GetAuthenticatedAttributes().GetValue(J).GetCount() <= 0)
										IncomingDigest = SBUtils.EmptyBuffer();
									else
									{
										int[] tagHolder = new int[1];
										IncomingDigest = SBASN1Tree.UnformatAttributeValue((byte[])Info.GetAuthenticatedAttributes().GetValue(J).GetItem(0), tagHolder);
										TagID = tagHolder[0];
									}
									if (SBUtils.CompareContent(IncomingDigest, Dgst))
										CSResult = 0;
									break;
								}
						}
						FCSVerificationResults[I] = CSResult;
						// Each entry keeps its own code, but any failing countersigner turns the
						// overall result into 8210, which causes the timestamp check to be
						// skipped.
						if (CSResult != 0 && result == 0)
							result = 8210;
					}
					else
					{
						FCSVerificationResults[I] = CSResult;
						if (result == 0)
							result = 8210;
					}
				}
			}
		}
		// Timestamps are checked only when everything above passed and option bit 8 is set, also
		// with countersignature verification off.
		if (!Countersign && result == 0 && (GetVerificationOptions() & 8) == 8)
		{
			result = VerifyTimestamps(Signer);
		}
		return result;
	}

	/**
	 * Checks, for each signer with authenticated attributes, that its message-digest attribute
	 * equals the hash of Count bytes of Stream starting at Offset. It does nothing unless option
	 * bit 4 is set. It returns 0, 8205 on a mismatch (at once), 8211 when a signer has no such
	 * attribute, or 8200 on any exception.
	 */
	protected final int VerifyMessageDigests(TElPKCS7Message Msg, TElStream Stream, long Offset, long Count)
	{
		int result = 0;
		byte[] HashResult, Digest;
		int I, J, Alg;
		TElHashFunction Func;
		boolean DigestFound;

		HashResult = new byte[0];
		Digest = new byte[0];

		if ((FVerificationOptions & 4) != 4)
			return result;
		// A zero Count means up to the end of the stream. For example, a 1100-byte stream with
		// Offset 100 gives Count 1000.
		if (Count == 0)
			Count = Stream.GetLength() - Offset;

		int ForEndI = Msg.GetSignedData().GetSignerCount() - 1;
		for (I = 0; I <= ForEndI; I++)
			if (Msg.GetSignedData().GetSigner(I).GetAuthenticatedAttributes().GetCount() != 0)
			{
				DigestFound = false;

				try
				{
					// The stream is rewound for each signer because every signer hashes the same
					// range again, possibly with a different algorithm.
					Stream.SetPosition(Offset);
					if (!FInputIsDigest)
					{
						Alg = SBConstants.GetAlgorithmByOID(Msg.GetSignedData().GetSigner(I).GetDigestAlgorithm(), false);

						Func = new TElHashFunction(Alg, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
						try
						{
							Func.UpdateStream(Stream, Count);
							HashResult = Func.Finish();
						}
						finally
						{
							Object[] tempref_Object3 = new Object[] { Func };
							SBUtils.FreeAndNil(tempref_Object3);
							Func = (TElHashFunction)tempref_Object3[0];
						}
					}
					else
					{
						// When the input is already a digest, the Count bytes are read as the hash
						// itself and no hash function is used.
						HashResult = (byte[])system.fpc_setlength_dynarr_generic(HashResult, new byte[(int)Count], false, true);
						Stream.Read(HashResult, 0, HashResult != null ? HashResult.length : 0);
					}

					int ForEndJ = Msg.GetSignedData().GetSigner(I).GetAuthenticatedAttributes().GetCount() - 1;
					for (J = 0; J <= ForEndJ; J++)
						if (SBUtils.CompareContent(Msg.GetSignedData().GetSigner(I).GetAuthenticatedAttributes().GetAttribute(J), TBufferTypeConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST)))
						{
							DigestFound = true;
							// Only the first value is compared. For a 32-byte hash the value must
							// be 34 bytes long: 4, then 32, then the 32 hash bytes.
							Digest = (byte[])Msg.GetSignedData().GetSigner(I).GetAuthenticatedAttributes().GetValue(J).GetItem(0);
							// the attribute value is an encoded OCTET STRING holding the hash
							if ((Digest != null ? Digest.length : 0) != 2 + (HashResult != null ? HashResult.length : 0) || (Digest[0] & 0xFF) != 4 || (Digest[1] & 0xFF) != (HashResult != null ? HashResult.length : 0) || !SBUtils.CompareMem(Digest, 2, HashResult, 0, HashResult != null ? HashResult.length : 0))
							{
								result = 8205;
								return result;
							}
							// A match resets result to 0. Signers without authenticated attributes
							// are skipped and do not change it.
							result = 0;
						}

					if (!DigestFound)
					{
						result = 8211;
						break;
					}
				}
				catch (Throwable e)
				{
					// Any exception, such as an unknown algorithm or a read error, gives 8200 and
					// stops the loop, so a later signer's outcome cannot overwrite it.
					result = 8200;
					break;
				}
			}
		return result;
	}

	/**
	 * Checks every timestamp-token attribute of Signer. The token's message imprint must hash the
	 * signer's encrypted digest. Each parsed TElClientTSPInfo goes into FTimestamps whatever its
	 * outcome. The first nonzero code is returned.
	 */
	protected final int VerifyTimestamps(TElPKCS7Signer Signer) throws ClassNotFoundException, InterruptedException
	{
		int result = 0;
		int I, R, Sz;
		byte[] Buf, SrcBuf, Dgst, Val, AlgID, AlgParams;
		TElASN1ConstrainedTag Tag;
		TElASN1ConstrainedTag Seq;
		TElASN1CustomTag Cust;
		TElHashFunction HashFunc;
		TElClientTSPInfo Info;

		Val = new byte[0];
		Buf = new byte[0];
		SrcBuf = new byte[0];
		Dgst = new byte[0];
		AlgID = new byte[0];
		AlgParams = new byte[0];

		int ForEndI = Signer.GetUnauthenticatedAttributes().GetCount() - 1;
		for (I = 0; I <= ForEndI; I++)
			if (SBUtils.CompareContent(Signer.GetUnauthenticatedAttributes().GetAttribute(I), TBufferTypeConst.assign(SBConstants.SB_OID_TIMESTAMP_TOKEN)) && Signer.GetUnauthenticatedAttributes().GetValue(I).GetCount() > 0)
			{
				Val = (byte[])Signer.GetUnauthenticatedAttributes().GetValue(I).GetItem(0);

				Info = new TElClientTSPInfo();

				// ParseCMS returns 0 when the token parses. Its nonzero codes flow into the
				// returned result.
				R = Info.ParseCMS(Val);
				if (R != 0)
				{
					// Only validation result 81921 triggers the second attempt. Every other
					// failure keeps R as ParseCMS returned it.
					if (Info.GetLastValidationResult() == 81921)
					{
						// retry parsing with the content extracted from the outer sequence
						Tag = new TElASN1ConstrainedTag();
						try
						{
							if (Tag.LoadFromBuffer(Val) && (Tag.GetCount() == 1) && Tag.GetField(0).CheckType((byte)48, true))
							{
								// ensure that the buffer contains exactly one constrained tag
								Seq = (TElASN1ConstrainedTag)Tag.GetField(0);

								// The retry needs the outer element to hold exactly two type-48
								// fields. The second field is re-encoded on its own and parsed
								// again.
								if ((Seq.GetCount() == 2) && Seq.GetField(0).CheckType((byte)48, true) && Seq.GetField(1).CheckType((byte)48, true))
								{
									// both the OID and the content must be present (2 fields)
									Cust = Seq.GetField(1);

									// SaveToBuffer is called twice. The first call, with size 0,
									// reports the size needed, the buffer is then sized, and the
									// second call writes into it. Val is then trimmed to the size
									// the second call reports.
									Sz = 0;
									// the first call reports the needed size
									byte[][] valHolder = {Val};
									int[] sizeHolder = {Sz};
									Cust.SaveToBuffer(valHolder, 0, sizeHolder);
									Val = valHolder[0];
									Sz = sizeHolder[0];
									Val = (byte[])system.fpc_setlength_dynarr_generic(Val, new byte[Sz], false, true);
									valHolder = new byte[][] {Val};
									sizeHolder = new int[] {Sz};
									Cust.SaveToBuffer(valHolder, 0, sizeHolder);
									Val = valHolder[0];
									Sz = sizeHolder[0];
									Val = (byte[])system.fpc_setlength_dynarr_generic(Val, new byte[Sz], false, true);

									R = Info.ParseCMS(Val);
								}
							}
						}
						finally
						{
							Object[] tempref_Object4 = new Object[] { Tag };
							SBUtils.FreeAndNil(tempref_Object4);
							Tag = (TElASN1ConstrainedTag)tempref_Object4[0];
						}
					}
				}
				// The imprint is checked only for a token that parsed, either at once or on the
				// retry.
				if (R == 0)
				{
					Tag = new TElASN1ConstrainedTag();
					try
					{
						Buf = Info.GetMessageImprint();

						if (!Tag.LoadFromBuffer(Buf))
						{
							R = 8218;
						}
						else
							if (Tag.GetCount() != 1 || !Tag.GetField(0).CheckType((byte)48, true))
							{
								R = 8218;
							}
							else
							{
								Seq = (TElASN1ConstrainedTag)Tag.GetField(0);
								// The imprint must be a type-48 algorithm identifier followed by
								// an OCTET STRING (type 4) holding the hash. Any other shape gives
								// 8218.
								if (Seq.GetCount() != 2 || !(Seq.GetField(0).CheckType((byte)48, true)) || !(Seq.GetField(1).CheckType((byte)4, false)))
								{
									R = 8218;
								}
								else
								{
									Cust = Seq.GetField(0);
									byte[][] algIDHolder = {AlgID};
									byte[][] algParamsHolder = {AlgParams};
									// ProcessAlgorithmIdentifier splits the identifier into OID
									// and parameters. Its nonzero result is kept as R and no hash
									// is computed.
									R = SBPKCS7.ProcessAlgorithmIdentifier(Cust, algIDHolder, algParamsHolder, false);
									AlgID = algIDHolder[0];
									AlgParams = algParamsHolder[0];
									if (R == 0)
									{
										HashFunc = new TElHashFunction(AlgID, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);

										try
										{
											// The hashed data is the signer's encrypted digest,
											// that is, its signature value. This ties the
											// timestamp to that signature.
											SrcBuf = SBUtils.CloneBuffer(Signer.GetEncryptedDigest());
											HashFunc.Update(SrcBuf, 0, SrcBuf != null ? SrcBuf.length : 0);
											SrcBuf = HashFunc.Finish();
										}
										finally
										{
											Object[] tempref_Object5 = new Object[] { HashFunc };
											SBUtils.FreeAndNil(tempref_Object5);
											HashFunc = (TElHashFunction)tempref_Object5[0];
										}
										Dgst = ((TElASN1SimpleTag)Seq.GetField(1)).GetContent();
										// The length check comes before the content compare, so
										// imprints of different sizes give 8218.
										if ((Dgst != null ? Dgst.length : 0) != (SrcBuf != null ? SrcBuf.length : 0) || !SBUtils.CompareContent(Dgst, SrcBuf))
											R = 8218;
										else
											R = 0;
									}
								}
							}
					}
					finally
					{
						Object[] tempref_Object6 = new Object[] { Tag };
						SBUtils.FreeAndNil(tempref_Object6);
						Tag = (TElASN1ConstrainedTag)tempref_Object6[0];
					}
				}
				// Only the first failing token sets the result. Later tokens are still parsed and
				// stored.
				if (result == 0 && R != 0)
					result = R;

				// FTimestamps owns these objects. ClearTimestamps frees them, and GetTimestamps
				// returns them by index.
				FTimestamps.Add(Info);
			}
		return result;
	}

	/**
	 * Empties the lists filled by ExtractCertificateIDs and by the countersignature pass in
	 * VerifySingle. Reset and ExtractCertificateIDs call it first.
	 */
	protected final void ClearCertIDs()
	{
		FCertIDs.clear();
		FCSCertIDs.clear();
		FCSAttributes.clear();
	}

	/**
	 * Finds a recipient whose issuer matches a certificate in FCertStorage that holds a private
	 * key, and decrypts the MAC key into Key[0]. It returns 8194 when no such certificate exists,
	 * 8195 when decryption fails, and 0 otherwise.
	 */
	protected final int ExtractMACKey(TElPKCS7AuthenticatedData AuthData, byte[][] Key)
	{
		int result;
		boolean Found;
		int I, J;
		TElX509Certificate Certificate;
		TElPKCS7Recipient Recipient;

		Found = false;
		Certificate = null;
		Recipient = null;

		int ForEndI = AuthData.GetRecipientCount() - 1;
		for (I = 0; I <= ForEndI; I++)
		{
			int ForEndJ = FCertStorage.GetCount() - 1;
			// For each recipient only the first matching certificate in storage is taken.
			for (J = 0; J <= ForEndJ; J++)
				if (SBMessages.CertCorrespondsToIssuer(FCertStorage.GetCertificate(J), AuthData.GetRecipient(I).GetIssuer()))
				{
					Certificate = FCertStorage.GetCertificate(J);
					Recipient = AuthData.GetRecipient(I);
					Found = true;
					break;
				}
			// The search continues to later recipients when the matched certificate has no private
			// key, so the last match found is what the check below sees.
			if (Found && Certificate.GetPrivateKeyExists())
				break;
		}
		if (!Found || !Certificate.GetPrivateKeyExists())
		{
			result = 8194;
			return result;
		}

		// DecryptKey writes through a holder, which is copied back to the caller's Key array.
		byte[][] keyHolder = {Key[0]};
		boolean Decrypted = DecryptKey(Certificate, Recipient, keyHolder);
		Key[0] = keyHolder[0];
		if (!Decrypted)
		{
			result = 8195;
			return result;
		}
		else
		{
			result = 0;
		}
		return result;
	}

	/**
	 * Frees every stored timestamp info before clearing the list.
	 */
	protected final void ClearTimestamps()
	{
		int I;

		int ForEndI = FTimestamps.GetCount() - 1;
		for (I = 0; I <= ForEndI; I++)
			((TElClientTSPInfo)(FTimestamps.GetItem(I))).Free();
		FTimestamps.clear();
	}

	/**
	 * Stores the reference as given. FindSignerCertificate reads it under option bit 2, and
	 * ExtractMACKey and InternalVerify read it for authenticated data.
	 */
	public final void SetCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	public final int GetCertIDCount()
	{
		int result;
		result = FCertIDs.GetCount();
		return result;
	}

	public final int GetCountersignatureCertIDCount()
	{
		int result;
		result = FCSCertIDs.GetCount();
		return result;
	}

	protected final TElClientTSPInfo GetTimestamp(int Index)
	{
		TElClientTSPInfo result;
		result = (TElClientTSPInfo)(FTimestamps.GetItem(Index));
		return result;
	}

	public final int GetTimestampCount()
	{
		int result;
		result = FTimestamps.GetCount();
		return result;
	}

	/**
	 * An out-of-range index returns null rather than throwing.
	 */
	public final TElPKCS7Issuer GetCertID(int Index)
	{
		TElPKCS7Issuer result;
		if (Index < 0 || FCertIDs.GetCount() <= Index)
			result = null;
		else
			result = (TElPKCS7Issuer)(FCertIDs.GetItem(Index));
		return result;
	}

	public final TElPKCS7Issuer GetCountersignatureCertID(int Index)
	{
		TElPKCS7Issuer result;
		if (Index < 0 || FCSCertIDs.GetCount() <= Index)
			result = null;
		else
			result = (TElPKCS7Issuer)(FCSCertIDs.GetItem(Index));
		return result;
	}

	/**
	 * An index at or past the array length, including any index when the array is empty, returns
	 * 8214 instead of a stored result.
	 */
	public final int GetCountersignatureVerificationResult(int Index)
	{
		int result;
		if ((FCSVerificationResults != null ? FCSVerificationResults.length : 0) <= Index)
		{
			result = 8214;
			return result;
		}
		result = FCSVerificationResults[Index];
		return result;
	}

	public final TElPKCS7Attributes GetCountersignatureAttribute(int Index)
	{
		TElPKCS7Attributes result;
		if (Index < 0 || FCSAttributes.GetCount() <= Index)
			result = null;
		else
			result = (TElPKCS7Attributes)(FCSAttributes.GetItem(Index));
		return result;
	}

	/**
	 * Rebuilds FCertIDs from the signers of signed data, or the recipients of authenticated data
	 * when AuthData is true. Each issuer is copied field by field into a new TElPKCS7FakedIssuer,
	 * and then the OnCertIDs handler is raised.
	 */
	public final void ExtractCertificateIDs(TElPKCS7Message Msg, boolean AuthData)
	{
		int I, J;
		TElPKCS7FakedIssuer Issuer;

		ClearCertIDs();

		if (!AuthData)
		{
			int ForEndI = Msg.GetSignedData().GetSignerCount() - 1;
			for (I = 0; I <= ForEndI; I++)
			{
				Issuer = new TElPKCS7FakedIssuer();

				Issuer.SetSerialNumber((Msg.GetSignedData().GetSigner(I).GetIssuer().GetSerialNumber()));
				Issuer.GetIssuer().SetCount(Msg.GetSignedData().GetSigner(I).GetIssuer().GetIssuer().GetCount());
				int ForEndJ = Issuer.GetIssuer().GetCount() - 1;
				for (J = 0; J <= ForEndJ; J++)
				{
					Issuer.GetIssuer().SetOID(J, (Msg.GetSignedData().GetSigner(I).GetIssuer().GetIssuer().GetOID(J)));
					Issuer.GetIssuer().SetValue(J, (Msg.GetSignedData().GetSigner(I).GetIssuer().GetIssuer().GetValue(J)));
					Issuer.GetIssuer().SetTag(J, Msg.GetSignedData().GetSigner(I).GetIssuer().GetIssuer().GetTag(J));
					Issuer.GetIssuer().SetGroup(J, Msg.GetSignedData().GetSigner(I).GetIssuer().GetIssuer().GetGroup(J));
				}

				FCertIDs.Add(Issuer);
			}
		}
		else
		{
			int ForEndI = Msg.GetAuthenticatedData().GetRecipientCount() - 1;
			for (I = 0; I <= ForEndI; I++)
			{
				Issuer = new TElPKCS7FakedIssuer();

				Issuer.SetSerialNumber((Msg.GetAuthenticatedData().GetRecipient(I).GetIssuer().GetSerialNumber()));
				Issuer.GetIssuer().SetCount(Msg.GetAuthenticatedData().GetRecipient(I).GetIssuer().GetIssuer().GetCount());
				int ForEndJ = Issuer.GetIssuer().GetCount() - 1;
				for (J = 0; J <= ForEndJ; J++)
				{
					Issuer.GetIssuer().SetOID(J, (Msg.GetAuthenticatedData().GetRecipient(I).GetIssuer().GetIssuer().GetOID(J)));
					Issuer.GetIssuer().SetValue(J, (Msg.GetAuthenticatedData().GetRecipient(I).GetIssuer().GetIssuer().GetValue(J)));
					Issuer.GetIssuer().SetTag(J, Msg.GetAuthenticatedData().GetRecipient(I).GetIssuer().GetIssuer().GetTag(J));
					Issuer.GetIssuer().SetGroup(J, Msg.GetAuthenticatedData().GetRecipient(I).GetIssuer().GetIssuer().GetGroup(J));
				}

				FCertIDs.Add(Issuer);
			}
		}


		// The handler is called only when one is assigned. InternalVerify calls this method before
		// any signature or MAC check, so the handler sees the IDs first.
		if (((TSBCertIDsEvent)FOnCertIDs).method.code != null)
			((TSBCertIDsEvent)FOnCertIDs).invoke(this, FCertIDs);
	}

	/**
	 * Clears all per-call results so that nothing from an earlier verification stays in place.
	 * InternalVerify calls it before parsing.
	 */
	public final void Reset()
	{
		ClearCertIDs();
		FAlgorithm = SBConstants.SB_ALGORITHM_UNKNOWN;
		FMacAlgorithm = SBConstants.SB_ALGORITHM_UNKNOWN;

		FAttributes.SetCount(0);

		// Certificates are removed one at a time from index 0 until the storage is empty.
		while (FCertificates.GetCount() > 0)
			FCertificates.Remove(0);

		ClearTimestamps();
		FCSVerificationResults = new int[0];

		FSigningTime = SBUtils.DateTimeFromOADate(0.0);
	}

	/**
	 * Verifies the signers of Data in order against Hashes, where Hashes holds one precomputed
	 * content digest per signer in the same order. It returns 8198 with no signers, 8207 when the
	 * counts differ, or the first nonzero VerifySingle result, which stops the loop.
	 */
	public final int VerifyAllSignatures(TElPKCS7SignedData Data, ArrayList Hashes) throws ClassNotFoundException, InterruptedException
	{
		int result;
		byte[] Hash;
		int I;

		Hash = new byte[0];

		if (Data.GetSignerCount() == 0)
		{
			result = 8198;
			return result;
		}

		if (Data.GetSignerCount() != Hashes.GetCount())
		{
			result = 8207;
			return result;
		}

		result = 0;
		int ForEndI = Data.GetSignerCount() - 1;
		for (I = 0; I <= ForEndI; I++)
		{
			// Each signer's attributes are copied into FAttributes before it is verified, which is
			// where ExtractValuesFromAttributes later looks for the signing time.
			Data.GetSigner(I).GetAuthenticatedAttributes().Copy(FAttributes);
			Data.GetSigner(I).GetUnauthenticatedAttributes().Copy(FAttributes);

			Hash = (byte[])Hashes.GetItem(I);

			result = VerifySingle(Data.GetSigner(I), Data, Hash, null, false);
			if (result != 0)
				break;
		}
		return result;
	}

	/**
	 * Does the same as VerifyAllSignatures, but each signer gets an empty digest and the given
	 * data source instead of a precomputed hash.
	 */
	public final int VerifyAllSignatures2(TElPKCS7Message Msg, TElASN1DataSource DataSource) throws ClassNotFoundException, InterruptedException
	{
		int result;
		int I;

		if (Msg.GetSignedData().GetSignerCount() == 0)
		{
			result = 8198;
			return result;
		}

		result = 0;
		int ForEndI = Msg.GetSignedData().GetSignerCount() - 1;
		for (I = 0; I <= ForEndI; I++)
		{
			Msg.GetSignedData().GetSigner(I).GetAuthenticatedAttributes().Copy(FAttributes);
			Msg.GetSignedData().GetSigner(I).GetUnauthenticatedAttributes().Copy(FAttributes);

			result = VerifySingle(Msg.GetSignedData().GetSigner(I), Msg.GetSignedData(), SBUtils.EmptyBuffer(), DataSource, false);
			if (result != 0)
				break;
		}
		return result;
	}

	/**
	 * Searches the message's own certificates first (option bit 1), then the assigned storage
	 * (option bit 2). It returns the first certificate matching the signer's issuer, or null.
	 */
	public final TElX509Certificate FindSignerCertificate(TElPKCS7Signer Signer)
	{
		TElX509Certificate result;
		boolean Found;
		int I;

		Found = false;
		result = null;

		// look in the certificates carried by the message
		if ((FVerificationOptions & 1) == 1)
		{
			int ForEndI = FCertificates.GetCount() - 1;
			for (I = 0; I <= ForEndI; I++)
				if (SBMessages.CertCorrespondsToIssuer(FCertificates.GetCertificate(I), Signer.GetIssuer()))
				{
					result = FCertificates.GetCertificate(I);
					Found = true;
					break;
				}
		}

		// look in the assigned certificate storage
		if (!Found && (FVerificationOptions & 2) == 2 && FCertStorage != null)
		{
			int ForEndI = FCertStorage.GetCount() - 1;
			for (I = 0; I <= ForEndI; I++)
				if (SBMessages.CertCorrespondsToIssuer(FCertStorage.GetCertificate(I), Signer.GetIssuer()))
				{
					result = FCertStorage.GetCertificate(I);
					return result;
				}
		}

		return result;
	}

	/**
	 * Parses Signature as a PKCS#7 message and verifies it. A null Source means the content is
	 * inside the message. Then the content is written to Output, or to a fresh stream when Output
	 * is null for signed data, and hashed from there. A non-null Source holds detached content, or
	 * an already computed digest when InputIsDigest is set. SourceCount and SigCount limit how
	 * much is read, with 0 for SourceCount meaning up to the end of the stream in the digest case.
	 */
	public final int InternalVerify(TElStream Source, TElStream Signature, TElStream Output, long SourceCount, long SigCount) throws ClassNotFoundException, InterruptedException
	{
		int result;
		TElPKCS7Message FMessage;
		TElStream DataStream;
		ArrayList Digests, HashFunctions;
		TElHashFunction HashFunction;
		TElASN1DataSource DataSource;
		long OriginalPos, Count, Offset;
		int I1, J, Alg;
		byte[] Tmp, MacKey, Mac, Buffer, Digest;

		Tmp = new byte[0];
		MacKey = new byte[0];
		Mac = new byte[0];
		Buffer = new byte[0];
		Digest = new byte[0];

		SBUtils.CheckLicenseKey();

		// The thread pauses for 1.5 seconds unless SBUtils.GetVersion() is 0 and the user and
		// company names compare equal.
		if (SBUtils.GetVersion() != 0 || system.fpc_unicodestr_compare_equal(SBUtils.GetUserName(), SBUtils.GetCompanyName()) != 0)
		{
			java.lang.Thread.currentThread();
			java.lang.Thread.sleep(1500);
		}

		// This 64 KiB buffer is reused to copy content parts into Output in chunks.
		Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true);

		Reset();

		// The value 8214 stays as the result only on paths that never assign another code.
		result = 8214;

		FMessage = new TElPKCS7Message();

		// the signature has no outer ContentInfo
		if ((GetVerificationOptions() & 0x10) == 16)
		{
			FMessage.SetNoOuterContentInfo(true);
			FMessage.SetContentType(TSBPKCS7ContentType.ctSignedData);
		}

		// Option bit 0x10 lets a bare SignedData structure without the outer wrapper load. Any
		// load failure gives 8198.
		I1 = FMessage.LoadFromStream(Signature, (int)(SigCount));

		if (I1 != 0)
		{
			result = 8198;
			Object[] tempref_Object7 = new Object[] { FMessage };
			SBUtils.FreeAndNil(tempref_Object7);
			FMessage = (TElPKCS7Message)tempref_Object7[0];
			return result;
		}

		switch (FMessage.GetContentType())
		{
			// signed data
			case ctSignedData:
				FSignatureType = TSBMessageSignatureType.mstPublicKey;

				int ForEndI = FMessage.GetSignedData().GetCertificates().GetCount() - 1;
				for (I1 = 0; I1 <= ForEndI; I1++)
					FCertificates.Add(FMessage.GetSignedData().GetCertificates().GetCertificate(I1), true);

				ExtractCertificateIDs(FMessage, false);

				if (Source == null)
				{
					OriginalPos = 0;
				}
				else
				{
					// The detached data is read from the stream's current position, which is also
					// where the message-digest check re-reads it later.
					OriginalPos = Source.GetPosition();
				}
				try
				{
					Digests = new ArrayList();
					try
					{
						HashFunctions = new ArrayList();
						try
						{
							HashFunction = null;
							int ForEndJ = FMessage.GetSignedData().GetSignerCount() - 1;
							// One hash function is made per signer, in signer order, which is the
							// order VerifyAllSignatures pairs digests with signers.
							for (I1 = 0; I1 <= ForEndJ; I1++)
							{
								try
								{
									try
									{
										HashFunction = new TElHashFunction(FMessage.GetSignedData().GetSigner(I1).GetDigestAlgorithm(), (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
									}
									catch (Throwable caughtException) {
										// the digest algorithm field may hold a signature algorithm OID
										if ((GetVerificationOptions() & 0x20) != 32) {
											throw caughtException;
										}
										Alg = SBConstants.GetAlgorithmByOID(FMessage.GetSignedData().GetSigner(I1).GetDigestAlgorithm(), false);
										if (Alg == SBConstants.SB_ALGORITHM_UNKNOWN) {
											throw caughtException;
										}
										Alg = SBConstants.GetHashAlgorithmBySigAlgorithm(Alg);
										if (Alg == SBConstants.SB_ALGORITHM_UNKNOWN) {
											throw caughtException;
										}
										HashFunction = new TElHashFunction(Alg, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
									}

									HashFunctions.Add(HashFunction);
								}
								catch (Throwable e)
								{
									// A signer whose hash function cannot be made gets no entry,
									// so HashFunctions falls short of the signer list. The 8212
									// set here is later overwritten by VerifyAllSignatures.
									result = 8212;
								}
							}
							if (Source == null)
							{
								// For embedded content the digests are computed from the signed
								// data's own content.
								CalculateDigests(null, 0, 0, HashFunctions, Digests, FMessage.GetSignedData(), null, true);
							}
							else
							{
								if (!GetInputIsDigest())
								{
									DataSource = new TElASN1DataSource();
									try
									{
										DataSource.Init(Source, OriginalPos, SourceCount);
										FAlgorithm = SBConstants.GetHashAlgorithmByOID((FMessage.GetSignedData().GetSigner(0).GetDigestAlgorithm()));
										CalculateDigests(null, 0, 0, HashFunctions, Digests, null, DataSource, true);
									}
									finally
									{
										Object[] tempref_Object8 = new Object[] { DataSource };
										SBUtils.FreeAndNil(tempref_Object8);
										DataSource = (TElASN1DataSource)tempref_Object8[0];
									}
								}
								else
								{
									// With InputIsDigest, a zero SourceCount means the rest of the
									// stream. Digest is trimmed to the bytes actually read, and
									// that same digest is used for every signer.
									if (SourceCount == 0)
									{
										SourceCount = Source.GetLength() - Source.GetPosition();
									}
									Digest = (byte[])system.fpc_setlength_dynarr_generic(Digest, new byte[(int)(SourceCount)], false, true);
									SourceCount = Source.Read(Digest, 0, Digest != null ? Digest.length : 0);
									Digest = (byte[])system.fpc_setlength_dynarr_generic(Digest, new byte[(int)(SourceCount)], false, true);
									int ForEndJ2 = HashFunctions.GetCount() - 1;
									for (I1 = 0; I1 <= ForEndJ2; I1++)
										Digests.Add(Digest);
								}
							}
						}
						finally
						{
							// Every hash function is freed on all paths, including after an
							// exception.
							int ForEndK = HashFunctions.GetCount() - 1;
							for (J = 0; J <= ForEndK; J++)
								((TElHashFunction)(HashFunctions.GetItem(J))).Free();
							Object[] tempref_Object9 = new Object[] { HashFunctions };
							SBUtils.FreeAndNil(tempref_Object9);
							HashFunctions = (ArrayList)tempref_Object9[0];
						}
						// A nonzero result here returns below without running the message-digest
						// check.
						result = VerifyAllSignatures(FMessage.GetSignedData(), Digests);
					}
					finally
					{
						Object[] tempref_Object10 = new Object[] { Digests };
						SBUtils.FreeAndNil(tempref_Object10);
						Digests = (ArrayList)tempref_Object10[0];
					}
				}
				catch (Throwable x)
				{
					// Any exception while hashing or verifying is reported as 8214, with its
					// message kept in FErrorInfo.
					FErrorInfo = x.getMessage();
					result = 8214;
				}
				if (Source == null)
				{
					// The content is hashed from where this call begins writing, into a stream of
					// its own when Output is null.
					if (Output == null)
						Output = new TElMemoryStream();
					OriginalPos = Output.GetPosition();
					int ForEndM = FMessage.GetSignedData().GetContentPartCount() - 1;
					for (I1 = 0; I1 <= ForEndM; I1++)
					{
						Offset = 0;
						// Each content part is copied in chunks of up to 64 KiB, even when
						// verification has already failed.
						while (FMessage.GetSignedData().GetContentPart(I1).GetSize() > Offset)
						{
							Count = FMessage.GetSignedData().GetContentPart(I1).Read(Buffer, 0, Buffer != null ? Buffer.length : 0, Offset);
							Output.Write(Buffer, 0, (int)(Count));
							Offset += Count;
						}
					}
				}
				// On failure the message is freed and the method returns, skipping
				// ExtractValuesFromAttributes.
				if (result != 0)
				{
					Object[] tempref_Object11 = new Object[] { FMessage };
					SBUtils.FreeAndNil(tempref_Object11);
					FMessage = (TElPKCS7Message)tempref_Object11[0];
					return result;
				}
				// For embedded content, the message-digest check re-reads exactly what this call
				// wrote to Output.
				if (Source == null)
				{
					DataStream = Output;
					Offset = OriginalPos;
					Count = Output.GetPosition() - OriginalPos;
				}
				else
				{
					DataStream = Source;
					Offset = OriginalPos;
					Count = SourceCount;
				}

				// Option bit 4 decides inside VerifyMessageDigests whether the check runs. With
				// the bit off, success here is decided by the signatures alone.
				result = VerifyMessageDigests(FMessage, DataStream, Offset, Count);
				break;

			// authenticated data
			case ctAuthenticatedData:
				FSignatureType = TSBMessageSignatureType.mstMAC;

				// Authenticated data needs a certificate storage with at least one certificate,
				// because the MAC key can only be recovered through a private key held there.
				if (FCertStorage == null || FCertStorage.GetCount() == 0)
				{
					result = 8194;
					Object[] tempref_Object12 = new Object[] { FMessage };
					SBUtils.FreeAndNil(tempref_Object12);
					FMessage = (TElPKCS7Message)tempref_Object12[0];
					return result;
				}

				ExtractCertificateIDs(FMessage, true);

				if (FMessage.GetAuthenticatedData().GetRecipientCount() == 0)
				{
					result = 8198;
					Object[] tempref_Object13 = new Object[] { FMessage };
					SBUtils.FreeAndNil(tempref_Object13);
					FMessage = (TElPKCS7Message)tempref_Object13[0];
					return result;
				}

				byte[][] macKeyHolder = {MacKey};
				result = ExtractMACKey(FMessage.GetAuthenticatedData(), macKeyHolder);
				MacKey = macKeyHolder[0];

				if (result != 0)
				{
					Object[] tempref_Object14 = new Object[] { FMessage };
					SBUtils.FreeAndNil(tempref_Object14);
					FMessage = (TElPKCS7Message)tempref_Object14[0];
					return result;
				}

				// The attributes are copied into FAttributes so that ExtractValuesFromAttributes
				// can read the signing time.
				FMessage.GetAuthenticatedData().GetAuthenticatedAttributes().Copy(FAttributes);
				FMessage.GetAuthenticatedData().GetUnauthenticatedAttributes().Copy(FAttributes);
				FMacAlgorithm = SBConstants.GetAlgorithmByOID(FMessage.GetAuthenticatedData().GetMacAlgorithm(), false);
				// Without authenticated attributes the MAC is computed over the content itself and
				// compared with the stored MAC. A mismatch gives 8208.
				if (!(FMessage.GetAuthenticatedData().GetAuthenticatedAttributes().GetCount() > 0))
				{
					boolean Succ;
					try
					{
						if (Source == null)
						{
							byte[][] macHolder = {Mac};
							Succ = CalculateMAC(null, 0, 0, MacKey, macHolder, FMacAlgorithm, FMessage.GetAuthenticatedData(), null, true);
							Mac = macHolder[0];
						}
						else
						{
							OriginalPos = Source.GetPosition();
							DataSource = new TElASN1DataSource();
							try
							{
								DataSource.Init(Source, OriginalPos, SourceCount);
								byte[][] macHolder = {Mac};
								Succ = CalculateMAC(null, 0, 0, MacKey, macHolder, FMacAlgorithm, null, DataSource, true);
								Mac = macHolder[0];
							}
							finally
							{
								Object[] tempref_Object17 = new Object[] { DataSource };
								SBUtils.FreeAndNil(tempref_Object17);
								DataSource = (TElASN1DataSource)tempref_Object17[0];
							}
						}
					}
					catch (Throwable x)
					{
						FErrorInfo = x.getMessage();
						Object[] tempref_Object18 = new Object[] { FMessage };
						SBUtils.FreeAndNil(tempref_Object18);
						FMessage = (TElPKCS7Message)tempref_Object18[0];
						result = 8214;
						return result;
					}
					if (!Succ)
					{
						Object[] tempref_Object15 = new Object[] { FMessage };
						SBUtils.FreeAndNil(tempref_Object15);
						FMessage = (TElPKCS7Message)tempref_Object15[0];
						result = 8200;
						return result;
					}
					if (!SBUtils.CompareContent(Mac, FMessage.GetAuthenticatedData().GetMac()))
					{
						result = 8208;
					}
					else
					{
						result = 0;
					}
				}
				else
				{
					// With authenticated attributes the MAC covers their plain encoding. After the
					// MAC matches, the content is also hashed and compared with the message-digest
					// attribute.
					FMessage.GetAuthenticatedData().RecalculateAuthenticatedAttributes();
					Tmp = FMessage.GetAuthenticatedData().GetAuthenticatedAttributesPlain();
					byte[][] macHolder = {Mac};
					boolean Succ = CalculateMAC(Tmp, 0, (Tmp != null ? Tmp.length : 0), MacKey, macHolder, FMacAlgorithm, null, null, false);
					Mac = macHolder[0];
					if (!Succ)
					{
						Object[] tempref_Object19 = new Object[] { FMessage };
						SBUtils.FreeAndNil(tempref_Object19);
						FMessage = (TElPKCS7Message)tempref_Object19[0];
						result = 8200;
						return result;
					}

					if (!SBUtils.CompareContent(Mac, FMessage.GetAuthenticatedData().GetMac()))
					{
						result = 8208;
					}
					else
					{
						try
						{
							FAlgorithm = SBConstants.GetHashAlgorithmByOID(FMessage.GetAuthenticatedData().GetDigestAlgorithm());
							if (Source == null)
							{
								Digest = CalculateDigest(null, 0, 0, FAlgorithm, FMessage.GetAuthenticatedData(), null, true);
							}
							else
							{
								OriginalPos = Source.GetPosition();
								DataSource = new TElASN1DataSource();
								try
								{
									DataSource.Init(Source, OriginalPos, SourceCount);
									Digest = CalculateDigest(null, 0, 0, FAlgorithm, null, DataSource, true);
								}
								finally
								{
									Object[] tempref_Object20 = new Object[] { DataSource };
									SBUtils.FreeAndNil(tempref_Object20);
									DataSource = (TElASN1DataSource)tempref_Object20[0];
								}
							}
						}
						catch (Throwable x)
						{
							FErrorInfo = x.getMessage();
							Object[] tempref_Object21 = new Object[] { FMessage };
							SBUtils.FreeAndNil(tempref_Object21);
							FMessage = (TElPKCS7Message)tempref_Object21[0];
							result = 8214;
							return result;
						}
						// An empty digest gives 8200. Otherwise the result stays 8205 unless the
						// first message-digest attribute with a value matches.
						if ((Digest != null ? Digest.length : 0) <= 0)
						{
							result = 8200;
						}
						else
						{
							result = 8205;

							int ForEndJ = FMessage.GetAuthenticatedData().GetAuthenticatedAttributes().GetCount() - 1;
							for (I1 = 0; I1 <= ForEndJ; I1++)
								if (SBUtils.CompareContent(FMessage.GetAuthenticatedData().GetAuthenticatedAttributes().GetAttribute(I1), TBufferTypeConst.assign(SBConstants.SB_OID_MESSAGE_DIGEST)))
								{
									if (FMessage.GetAuthenticatedData().GetAuthenticatedAttributes().GetValue(I1).GetCount() <= 0)
									{
										break;
									}
									int[] tagHolder2 = new int[1];
									Tmp = SBASN1Tree.UnformatAttributeValue((byte[])FMessage.GetAuthenticatedData().GetAuthenticatedAttributes().GetValue(I1).GetItem(0), tagHolder2);
									J = tagHolder2[0];
									if (SBUtils.CompareContent(Tmp, Digest))
										result = 0;
									break;
								}
						}
					}
				}

				// Content is copied to Output only for embedded content with an Output supplied.
				// Unlike the signed-data path, no stream is created here.
				if (Source == null && Output != null)
				{
					int ForEndN = FMessage.GetAuthenticatedData().GetContentPartCount() - 1;
					for (I1 = 0; I1 <= ForEndN; I1++)
					{
						Offset = 0;
						while (FMessage.GetAuthenticatedData().GetContentPart(I1).GetSize() > Offset)
						{
							Count = FMessage.GetAuthenticatedData().GetContentPart(I1).Read(Buffer, 0, Buffer != null ? Buffer.length : 0, Offset);
							Output.Write(Buffer, 0, (int)(Count));
							Offset += Count;
						}
					}
				}
				break;
			default:
				// Content types other than signed and authenticated data give 8203.
				result = 8203;
		}

		ExtractValuesFromAttributes();

		Object[] tempref_Object22 = new Object[] { FMessage };
		SBUtils.FreeAndNil(tempref_Object22);
		FMessage = (TElPKCS7Message)tempref_Object22[0];
		return result;
	}

	public TElMemoryCertStorage GetCertificates()
	{
		TElMemoryCertStorage result;
		result = FCertificates;
		return result;
	}

	public TElPKCS7Attributes GetAttributes()
	{
		TElPKCS7Attributes result;
		result = FAttributes;
		return result;
	}

	/**
	 * Returns FAlgorithm as the most recent VerifySingle call left it. After countersignature
	 * checks, that call is the nested one for the last countersigner.
	 */
	public int GetHashAlgorithm()
	{
		int result;
		result = FAlgorithm;
		return result;
	}

	public int GetMacAlgorithm()
	{
		int result;
		result = FMacAlgorithm;
		return result;
	}

	public TSBMessageSignatureType GetSignatureType()
	{
		TSBMessageSignatureType result;
		result = FSignatureType;
		return result;
	}

	public boolean GetUsePSS()
	{
		boolean result;
		result = FUsePSS;
		return result;
	}

	/**
	 * When true, detached input is read as a ready digest instead of being hashed.
	 */
	public boolean GetInputIsDigest()
	{
		boolean result;
		result = FInputIsDigest;
		return result;
	}

	public void SetInputIsDigest(boolean __fpc_newval__)
	{
		FInputIsDigest = __fpc_newval__;
	}

	public final TElClientTSPInfo GetTimestamps(int Index)
	{
		TElClientTSPInfo result;
		result = GetTimestamp(Index);
		return result;
	}

	/**
	 * Returns the OLE Automation date 0.0 set by Reset unless a signing-time attribute was parsed.
	 */
	public Date GetSigningTime()
	{
		Date result;
		result = FSigningTime;
		return result;
	}

	public TElCustomCertStorage GetCertStorage()
	{
		TElCustomCertStorage result;
		result = FCertStorage;
		return result;
	}

	public boolean GetVerifyCountersignatures()
	{
		boolean result;
		result = FVerifyCountersignatures;
		return result;
	}

	public void SetVerifyCountersignatures(boolean __fpc_newval__)
	{
		FVerifyCountersignatures = __fpc_newval__;
	}

	/**
	 * Returns the option bits described in the constructor, plus 0x10 (no outer wrapper) and 0x20
	 * (the digest OID may name a signature algorithm).
	 */
	public short GetVerificationOptions()
	{
		short result;
		result = FVerificationOptions;
		return result;
	}

	public void SetVerificationOptions(short __fpc_newval__)
	{
		FVerificationOptions = __fpc_newval__;
	}

	/**
	 * Returns a copy made with fpcDeepCopy into a fresh TSBCertIDsEvent rather than the field
	 * itself. The setter likewise copies into FOnCertIDs.
	 */
	public TSBCertIDsEvent GetOnCertIDs()
	{
		TSBCertIDsEvent result = new TSBCertIDsEvent();
		FOnCertIDs.fpcDeepCopy(result);
		return result;
	}

	public void SetOnCertIDs(TSBCertIDsEvent __fpc_newval__)
	{
		__fpc_newval__.fpcDeepCopy(FOnCertIDs);
	}

	/**
	 * Verifies a message with embedded content held in InBuffer and copies the content to
	 * OutBuffer. On entry OutSize is OutBuffer's capacity, and on success it becomes the number of
	 * bytes written.
	 */
	public int Verify(byte[] InBuffer, byte[] OutBuffer, TSBInteger OutSize) throws ClassNotFoundException, InterruptedException
	{
		int result;
		TElMemoryStream InStream, OutStream;

		FErrorInfo = "";

		// The content cannot be longer than the whole message, so the input length is used as the
		// required size. When OutSize is smaller, 8196 is returned and OutSize is set to that
		// length.
		if (TSBInteger.lower(OutSize, (InBuffer != null ? InBuffer.length : 0)))
		{
			result = 8196;
			(TSBInteger.assign((InBuffer != null ? InBuffer.length : 0))).fpcDeepCopy(OutSize);
			return result;
		}

		InStream = new TElMemoryStream();
		try
		{
			OutStream = new TElMemoryStream();
			try
			{
				InStream.Write(InBuffer, 0, InBuffer != null ? InBuffer.length : 0);
				InStream.SetPosition(0);
				result = InternalVerify(null, InStream, OutStream, 0, 0);
				// The content is copied out only when it fits in OutSize. Otherwise OutSize keeps
				// its value, whatever the verification result.
				if (TSBInteger.lower_or_equal((TSBInteger.assign((int)(OutStream.GetLength()))), OutSize))
				{
					OutStream.SetPosition(0);
					(TSBInteger.assign(OutStream.Read(OutBuffer, 0, (int)(OutStream.GetLength())))).fpcDeepCopy(OutSize);
				}
			}
			finally
			{
				Object[] tempref_Object23 = new Object[] { OutStream };
				SBUtils.FreeAndNil(tempref_Object23);
				OutStream = (TElMemoryStream)tempref_Object23[0];
			}
		}
		finally
		{
			Object[] tempref_Object24 = new Object[] { InStream };
			SBUtils.FreeAndNil(tempref_Object24);
			InStream = (TElMemoryStream)tempref_Object24[0];
		}
		return result;
	}

	/**
	 * Works on copies of the given ranges. OutSize bytes are moved into OutBuffer at OutStartIndex
	 * only when the result is 0.
	 */
	public final int Verify(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize) throws ClassNotFoundException, InterruptedException
	{
		int result;
		byte[] TmpBufIn, TmpBufOut;

		TmpBufIn = new byte[0];
		TmpBufOut = new byte[0];

		TmpBufIn = SBUtils.CloneBuffer(InBuffer, InStartIndex, InSize);
		TmpBufOut = (byte[])system.fpc_setlength_dynarr_generic(TmpBufOut, new byte[TSBInteger.assign(OutSize)], false, true);

		result = Verify(TmpBufIn, TmpBufOut, OutSize);
		if (result == 0)
			SBUtils.Move(TmpBufOut, 0, OutBuffer, OutStartIndex, TSBInteger.assign(OutSize));
		return result;
	}

	/**
	 * Verifies a detached signature over Buffer. No output stream is passed because the content is
	 * already held by the caller.
	 */
	public int VerifyDetached(byte[] Buffer, byte[] Signature) throws ClassNotFoundException, InterruptedException
	{
		int result;
		TElStream InStream, SigStream;

		FErrorInfo = "";

		InStream = new TElMemoryStream();
		try
		{
			SigStream = new TElMemoryStream();
			try
			{
				InStream.Write(Buffer, 0, Buffer != null ? Buffer.length : 0);
				InStream.SetPosition(0);
				SigStream.Write(Signature, 0, Signature != null ? Signature.length : 0);
				SigStream.SetPosition(0);
				result = InternalVerify(InStream, SigStream, null, 0, 0);
			}
			finally
			{
				Object[] tempref_Object25 = new Object[] { SigStream };
				SBUtils.FreeAndNil(tempref_Object25);
				SigStream = (TElStream)tempref_Object25[0];
			}
		}
		finally
		{
			Object[] tempref_Object26 = new Object[] { InStream };
			SBUtils.FreeAndNil(tempref_Object26);
			InStream = (TElStream)tempref_Object26[0];
		}
		return result;
	}

	public final int VerifyDetached(byte[] InBuffer, int InStartIndex, int InSize, byte[] SigBuffer, int SigStartIndex, int SigSize) throws ClassNotFoundException, InterruptedException
	{
		int result;
		byte[] TmpBufIn, TmpBufSig;

		TmpBufIn = new byte[0];
		TmpBufSig = new byte[0];

		TmpBufIn = SBUtils.CloneBuffer(InBuffer, InStartIndex, InSize);
		TmpBufSig = SBUtils.CloneBuffer(SigBuffer, SigStartIndex, SigSize);

		result = VerifyDetached(TmpBufIn, TmpBufSig);
		return result;
	}

	/**
	 * Returns true only for a signed or authenticated data message that parses and carries no
	 * content. A parse failure or any other content type gives false.
	 */
	public static boolean IsSignatureDetached(byte[] Signature)
	{
		boolean result;
		TElPKCS7Message Msg;
		int I;

		SBUtils.CheckLicenseKey();

		result = false;
		Msg = new TElPKCS7Message();

		try
		{
			I = Msg.LoadFromBuffer(Signature);
			if (I == 0)
				switch (Msg.GetContentType())
				{
					// signed data
					case ctSignedData:
						if (Msg.GetSignedData().GetDataSource().GetSize() != 0)
							result = false;
						else
							result = true;
						break;

					// authenticated data
					case ctAuthenticatedData:
						if (Msg.GetAuthenticatedData().GetDataSource().GetSize() != 0)
							result = false;
						else
							result = true;
						break;
				}
		}
		finally
		{
			Msg.Free();
		}

		return result;
	}

	public static boolean IsSignatureDetached(byte[] Signature, int StartIndex, int Size)
	{
		boolean result;
		byte[] TmpBufSig;

		TmpBufSig = new byte[0];

		TmpBufSig = SBUtils.CloneBuffer(Signature, StartIndex, Size);
		result = IsSignatureDetached(TmpBufSig);
		return result;
	}

	/**
	 * Works like the buffer overload, but reads at most Count bytes of the message from the
	 * stream.
	 */
	public static boolean IsSignatureDetached(TElStream Signature, long Count) throws ClassNotFoundException
	{
		boolean result;
		TElPKCS7Message Msg;
		int I;

		SBUtils.CheckLicenseKey();

		result = false;
		Msg = new TElPKCS7Message();
		try
		{
			I = Msg.LoadFromStream(Signature, (int)(Count));
			if (I == 0)
				switch (Msg.GetContentType())
				{
					// signed data
					case ctSignedData:
						if (Msg.GetSignedData().GetDataSource().GetSize() != 0)
							result = false;
						else
							result = true;
						break;

					// authenticated data
					case ctAuthenticatedData:
						if (Msg.GetAuthenticatedData().GetDataSource().GetSize() != 0)
							result = false;
						else
							result = true;
						break;
				}
		}
		finally
		{
			Object[] tempref_Object27 = new Object[] { Msg };
			SBUtils.FreeAndNil(tempref_Object27);
			Msg = (TElPKCS7Message)tempref_Object27[0];
		}
		return result;
	}

	/**
	 * InStream holds the signature with embedded content, and InCount limits how much of it is
	 * read, so it is passed as SigCount. The content is written to OutStream.
	 */
	public final int Verify(TElStream InStream, TElStream OutStream, long InCount) throws ClassNotFoundException, InterruptedException
	{
		int result;
		FErrorInfo = "";

		result = InternalVerify(null, InStream, OutStream, 0, InCount);
		return result;
	}

	/**
	 * InCount limits the detached content and SigCount the signature. A zero InCount reads to the
	 * end only on the digest-input path, since the data-source path passes it on unchanged.
	 */
	public final int VerifyDetached(TElStream InStream, TElStream SigStream, long InCount, long SigCount) throws ClassNotFoundException, InterruptedException
	{
		int result;
		FErrorInfo = "";

		result = InternalVerify(InStream, SigStream, null, InCount, SigCount);
		return result;
	}

    /**
     * Holds one code per countersigner of the last top-level VerifySingle call. It is reallocated
     * by that pass and emptied by Reset.
     */
    int[] FCSVerificationResults;
    /**
     * Bit 1 selects message certificates, 2 the assigned storage, 4 the message-digest check, 8
     * timestamps, 0x10 no outer wrapper, and 0x20 the digest-OID fallback.
     */
    short FVerificationOptions;
    ArrayList FCSAttributes;
    ArrayList FCertIDs;
    ArrayList FCSCertIDs;
    boolean FVerifyCountersignatures;
    boolean FUsePSS;
    boolean FInputIsDigest;
    int FAlgorithm;
    int FMacAlgorithm;
    TSBMessageSignatureType FSignatureType;
    /**
     * Refers to the external storage the caller assigns. It is never created or freed here.
     */
    TElCustomCertStorage FCertStorage;
    protected Date FSigningTime;
    /**
     * Owned by this object. It is filled from each signed-data message and emptied by Reset.
     */
    TElMemoryCertStorage FCertificates;
    TElPKCS7Attributes FAttributes;
    /**
     * Holds TElClientTSPInfo objects owned by this verifier and freed in ClearTimestamps.
     */
    ArrayList FTimestamps;
    TSBCertIDsEvent FOnCertIDs = new TSBCertIDsEvent();

    /**
     * Calls fpc_init_typed_consts_helper once when the class is initialized.
     */
    static
	{
		fpc_init_typed_consts_helper();
	}

    public static void fpc_init_typed_consts_helper()
	{

	}
}
