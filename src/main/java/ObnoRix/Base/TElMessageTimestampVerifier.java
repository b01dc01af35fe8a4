/*
 * Verifies a CMS timestamped-data message and records the timestamps it carries. Every Verify and
 * VerifyDetached overload copies its input into streams where needed and ends in InternalVerify.
 * InternalVerify loads the message and parses each timestamp into FTimestamps. It then checks that
 * each later timestamp's imprint is the hash of the previous timestamp's encoded value. Last, it
 * checks that the first timestamp's imprint matches the hash of the optional metadata plus the
 * embedded data or the detached DataStream. The parsed timestamps, data URI, file name and media
 * type stay on the instance for the getters until the next verification, while the static
 * IsTimestampDetached helpers only inspect a message.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElMessageTimestampVerifier extends TElMessageProcessor
{
	/**
	 * These three strings are set by InternalVerify only once the message has loaded and holds at
	 * least one timestamp, so an earlier error return leaves the values from a previous call in
	 * place.
	 */
	String FDataURI = SBStrUtils.EmptyString;
	String FFileName = SBStrUtils.EmptyString;
	String FMediaType = SBStrUtils.EmptyString;
	/**
	 * Holds one TElClientTSPInfo per timestamp, in message order, so index 0 is the one that
	 * covers the data. It is cleared at the start of each InternalVerify and freed in Destroy.
	 */
	ArrayList/*TElClientTSPInfo*/ FTimestamps = new ArrayList();
	/**
	 * An out-of-range index gives null instead of an exception; for example, index 3 with three
	 * entries returns null.
	 */
	protected final TElClientTSPInfo GetTimestamp(int Index)
	{
		TElClientTSPInfo result;
		if ((Index < 0) || (FTimestamps.GetCount() <= Index))
		{
			result = null;
		}
		else
		{
			result = (TElClientTSPInfo)FTimestamps.GetItem(Index);
		}
		return result;
	}
	
	public final int GetTimestampCount()
	{
		int result;
		result = FTimestamps.GetCount();
		return result;
	}
	
	/**
	 * Expects Imprint to hold exactly one SEQUENCE whose two fields are an algorithm-identifier
	 * SEQUENCE and an OCTET STRING hash. HashAlgOID[0] and Hash[0] are written only when the
	 * result is true and stay untouched otherwise. Tag is freed in the finally block even when
	 * parsing throws.
	 */
	protected final boolean ParseMessageImprint(byte[] Imprint, byte[][] HashAlgOID, byte[][] Hash)
	{
		byte[] AlgID = new byte[0];
		byte[] AlgParams = new byte[0];
		boolean result;
		TElASN1ConstrainedTag Tag = new TElASN1ConstrainedTag();
		try
		{
			result = false;
			if (Tag.LoadFromBuffer(Imprint))
			{
				// 48 = SEQUENCE, 4 = OCTET STRING
				if ((Tag.GetCount() == 1) && Tag.GetField(0).CheckType((byte)48, true))
				{
					TElASN1ConstrainedTag Seq = (TElASN1ConstrainedTag)(Tag.GetField(0));
					if (((Seq.GetCount() == 2) && Seq.GetField(0).CheckType((byte)48, true)) && Seq.GetField(1).CheckType((byte)4, false))
					{
						TElASN1CustomTag AlgIDTag = Seq.GetField(0);
						byte[][] AlgIDRef = new byte[][] { AlgID };
						byte[][] AlgParamsRef = new byte[][] { AlgParams };
						int res = SBPKCS7.ProcessAlgorithmIdentifier(AlgIDTag, AlgIDRef, AlgParamsRef, false);
						AlgID = AlgIDRef[0];
						AlgParams = AlgParamsRef[0];
						// Any nonzero status from ProcessAlgorithmIdentifier leaves result false
						// and both outputs unchanged.
						if (res == 0)
						{
							HashAlgOID[0] = AlgID;
							Hash[0] = ((TElASN1SimpleTag)Seq.GetField(1)).GetContent();
							result = true;
						}
					}
				}
			}
		}
		finally
		{
			Object[] tempObject = new Object[] { Tag };
			SBUtils.FreeAndNil(tempObject);
			Tag = (TElASN1ConstrainedTag)tempObject[0];
		}
		return result;
	}
	
	/**
	 * Returns 0 on success or one of several nonzero codes. The same code, 8218, covers a missing
	 * timestamp, a failed parse, a bad imprint and any hash mismatch. DataStream is read only when
	 * the message has no embedded data, and OutStream only receives embedded data after every
	 * check has passed.
	 */
	protected final int InternalVerify(TElStream InStream, TElStream DataStream, TElStream OutStream, long InCount, long DataCount) throws ClassNotFoundException, InterruptedException
	{
		int result = 0;
		TElPKCS7Message Msg;
		TElClientTSPInfo TSPInfo;
		TElHashFunction HashFunc;
		int Res;
		long Offset;
		int Read;
		byte[] Buf = new byte[0];
		byte[] Hash = new byte[0];
		byte[] HashAlg = new byte[0];
		byte[] MsgHash = new byte[0];
		SBUtils.CheckLicenseKey();
		// deliberate delay depending on version and licence data
		if ((SBUtils.GetVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.GetUserName(), SBUtils.GetCompanyName()) != 0))
		{
			java.lang.Thread.sleep(1500L);
		}
		// Clearing here means a failed call leaves in FTimestamps only those timestamps that were
		// added before the failure.
		FTimestamps.clear();
		Msg = new TElPKCS7Message();
		try
		{
			Res = Msg.LoadFromStream(InStream, (int)(InCount));
			if (Res != 0)
			{
				result = 8198;
				return result;
			}
			if (Msg.GetContentType() != TSBPKCS7ContentType.ctTimestampedData)
			{
				result = 8230;
				return result;
			}
			if (Msg.GetTimestampedData().GetTimestampCount() == 0)
			{
				result = 8218;
				return result;
			}
			FDataURI = SBUtils.StringOfBytes(Msg.GetTimestampedData().GetDataURI());
			FFileName = SBStrUtils.UTF8ToStr(Msg.GetTimestampedData().GetFileName());
			FMediaType = SBUtils.StringOfBytes(Msg.GetTimestampedData().GetMediaType());
			// All timestamps are parsed before any hash is checked. On the first parse failure the
			// new TSPInfo is freed, because it is not yet in the list, and 8218 is returned.
			for (int i = 0; i <= Msg.GetTimestampedData().GetTimestampCount() - 1; i++)
			{
				TSPInfo = new TElClientTSPInfo();
				Res = TSPInfo.ParseCMS(Msg.GetTimestampedData().GetTimestamps(i).GetEncodedTimestamp());
				if (Res != 0)
				{
					Object[] tempObject2 = new Object[] { TSPInfo };
					SBUtils.FreeAndNil(tempObject2);
					TSPInfo = (TElClientTSPInfo)tempObject2[0];
					result = 8218;
					return result;
				}
				FTimestamps.Add(TSPInfo);
			}
			// each timestamp must cover the encoded value of the previous one
			for (int i = GetTimestampCount() - 1; i >= 1; i--)
			{
				byte[][] HashAlgRef = new byte[][] { HashAlg };
				byte[][] MsgHashRef = new byte[][] { MsgHash };
				boolean parsed = ParseMessageImprint(GetTimestamps(i).GetMessageImprint(), HashAlgRef, MsgHashRef);
				HashAlg = HashAlgRef[0];
				MsgHash = MsgHashRef[0];
				if (!parsed)
				{
					result = 8218;
					return result;
				}
				try
				{
					// An unsupported algorithm gives 8212, kept apart from the mismatch code 8218;
					// other exceptions propagate to the caller.
					HashFunc = new TElHashFunction(HashAlg, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
				}
				catch (EElHashFunctionUnsupportedError e)
				{
					result = 8212;
					return result;
				}
				try
				{
					Buf = Msg.GetTimestampedData().GetTimestamps(i - 1).GetEncodedValue();
					HashFunc.Update(Buf, 0, Buf != null ? Buf.length : 0);
					Hash = HashFunc.Finish();
				}
				finally
				{
					// The hash object is freed whether Update and Finish succeed or throw.
					Object[] tempObject3 = new Object[] { HashFunc };
					SBUtils.FreeAndNil(tempObject3);
					HashFunc = (TElHashFunction)tempObject3[0];
				}
				if (!SBUtils.CompareContent(Hash, MsgHash))
				{
					result = 8218;
					return result;
				}
			}
			byte[][] HashAlgRef = new byte[][] { HashAlg };
			byte[][] MsgHashRef = new byte[][] { MsgHash };
			// Timestamp 0 is the one checked against the data itself, reusing HashAlg and MsgHash
			// from the chain loop.
			boolean parsed = ParseMessageImprint(GetTimestamps(0).GetMessageImprint(), HashAlgRef, MsgHashRef);
			HashAlg = HashAlgRef[0];
			MsgHash = MsgHashRef[0];
			if (!parsed)
			{
				result = 8218;
				return result;
			}
			try
			{
				HashFunc = new TElHashFunction(HashAlg, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
			}
			catch (EElHashFunctionUnsupportedError e)
			{
				result = 8212;
				return result;
			}
			try
			{
				// Metadata is fed to the hash before any content, and only when it is both present
				// and marked hash-protected, so the order of these steps must match the digest the
				// timestamp was made over.
				if (Msg.GetTimestampedData().GetMetaDataAvailable() && Msg.GetTimestampedData().GetHashProtected())
				{
					Buf = Msg.GetTimestampedData().WriteMetadata();
					HashFunc.Update(Buf, 0, Buf != null ? Buf.length : 0);
				}
				// Embedded content takes precedence, so DataStream is ignored whenever the message
				// carries its own data. If neither source is available, the hash covers only the
				// metadata, or no bytes at all.
				if (Msg.GetTimestampedData().GetDataSource().GetSize() > 0)
				{
					Offset = 0;
					// A 32768-byte buffer; reads use an explicit Offset into the data source
					// instead of a stream position.
					Buf = new byte[0x8000 - 1 + 1];
					while (Msg.GetTimestampedData().GetDataSource().GetSize() > Offset)
					{
						Read = Msg.GetTimestampedData().GetDataSource().Read(Buf, 0, Buf != null ? Buf.length : 0, Offset);
						if (Read > 0)
						{
							HashFunc.Update(Buf, 0, Read);
							Offset = Offset + Read;
							// If the progress callback returns false, the cancellation is raised
							// inside the try, so the finally blocks still free the hash function
							// and the message.
							if (!DoProgress(Msg.GetTimestampedData().GetDataSource().GetSize(), Offset))
							{
								RaiseCancelledByUserError();
							}
						}
					}
				}
				else if (DataStream != null)
				{
					Offset = 0;
					// A DataCount of 0 means "from the current position to the end"; for example,
					// length 1000 at position 200 hashes 800 bytes.
					if (DataCount == 0)
					{
						DataCount = DataStream.GetLength() - DataStream.GetPosition();
					}
					Buf = new byte[0x8000 - 1 + 1];
					while (DataCount > Offset)
					{
						// Each read is capped at the bytes still wanted, for example 32768, then
						// 2000 for a 34768-byte count. A read of 0 or less ends the loop, so the
						// digest covers only the bytes read so far.
						Read = DataStream.Read(Buf, 0, (int)Math.min(Buf.length, DataCount - Offset));
						if (Read > 0)
						{
							HashFunc.Update(Buf, 0, Read);
							Offset = Offset + Read;
							if (!DoProgress(DataCount, Offset))
							{
								RaiseCancelledByUserError();
							}
						}
						else
							break;
					}
				}
				Hash = HashFunc.Finish();
			}
			finally
			{
				Object[] tempObject4 = new Object[] { HashFunc };
				SBUtils.FreeAndNil(tempObject4);
				HashFunc = (TElHashFunction)tempObject4[0];
			}
			if (SBUtils.CompareContent(Hash, MsgHash) == false)
			{
				result = 8218;
				return result;
			}
			// The content is copied out only after the data hash has matched. VerifyDetached
			// passes a null OutStream, so nothing is written in that case.
			if ((Msg.GetTimestampedData().GetDataSource().GetSize() > 0) && (OutStream != null))
			{
				Offset = 0;
				Buf = new byte[0x8000 - 1 + 1];
				while (Msg.GetTimestampedData().GetDataSource().GetSize() > Offset)
				{
					Read = Msg.GetTimestampedData().GetDataSource().Read(Buf, 0, Buf != null ? Buf.length : 0, Offset);
					if (Read > 0)
					{
						OutStream.Write(Buf, 0, Read);
						Offset = Offset + Read;
					}
				}
			}
			result = 0;
		}
		finally
		{
			Object[] tempObject5 = new Object[] { Msg };
			SBUtils.FreeAndNil(tempObject5);
			Msg = (TElPKCS7Message)tempObject5[0];
		}
		return result;
	}
	
	/**
	 * Neither constructor does any work of its own; fields are set by their initializers.
	 */
	public TElMessageTimestampVerifier(TObject AOwner)
	{
	}
	
	public TElMessageTimestampVerifier()
	{
	}
	
	@Override
	public void Destroy()
	{
		// The timestamp list is freed before the base class cleanup runs.
		Object[] tempObject = new Object[] { FTimestamps };
		SBUtils.FreeAndNil(tempObject);
		FTimestamps = (ArrayList)tempObject[0];
		super.Destroy();
	}
	
	/**
	 * OutSize is both input capacity and output length. The input length is checked first: with a
	 * 500-byte InBuffer and OutSize 100, OutSize becomes 500 and 8196 comes back without parsing.
	 * After a successful verify, OutSize is set to the real content length; 8196 is returned
	 * instead of copying when that length exceeds the given capacity.
	 */
	public int Verify(byte[] InBuffer, byte[] OutBuffer, TSBInteger OutSize) throws ClassNotFoundException, InterruptedException
	{
		int result;
		TElMemoryStream InStream, OutStream;
		if (TSBInteger.lower(OutSize, InBuffer != null ? InBuffer.length : 0))
		{
			TSBInteger.assign(InBuffer != null ? InBuffer.length : 0).fpcDeepCopy(OutSize);
			result = 8196;
			return result;
		}
		InStream = new TElMemoryStream();
		OutStream = new TElMemoryStream();
		try
		{
			InStream.Write(InBuffer, 0, InBuffer != null ? InBuffer.length : 0);
			InStream.SetPosition(0);
			result = Verify(InStream, OutStream, 0);
			if (result == 0)
			{
				if (TSBInteger.greater(TSBInteger.assign((int)(OutStream.GetLength())), OutSize))
				{
					TSBInteger.assign((int)(OutStream.GetLength())).fpcDeepCopy(OutSize);
					result = 8196;
				}
				else
				{
					TSBInteger.assign((int)(OutStream.GetLength())).fpcDeepCopy(OutSize);
					OutStream.SetPosition(0);
					OutStream.Read(OutBuffer, 0, TSBInteger.assign(OutSize));
				}
			}
		}
		finally
		{
			Object[] tempObject = new Object[] { InStream };
			SBUtils.FreeAndNil(tempObject);
			InStream = (TElMemoryStream)tempObject[0];
			Object[] tempObject2 = new Object[] { OutStream };
			SBUtils.FreeAndNil(tempObject2);
			OutStream = (TElMemoryStream)tempObject2[0];
		}
		return result;
	}
	
	/**
	 * Works on copies. The temporary output is sized to the caller's OutSize, and only the updated
	 * OutSize bytes are moved to OutBuffer at OutStartIndex, and only when the result is 0.
	 */
	public final int Verify(byte[] InBuffer, int InStartIndex, int InSize, byte[] OutBuffer, int OutStartIndex, TSBInteger OutSize) throws ClassNotFoundException, InterruptedException
	{
		int result;
		byte[] TmpBufIn = new byte[0];
		byte[] TmpBufOut = new byte[0];
		TmpBufIn = SBUtils.CloneBuffer(InBuffer, InStartIndex, InSize);
		TmpBufOut = new byte[TSBInteger.assign(OutSize) - 1 + 1];
		result = Verify(TmpBufIn, TmpBufOut, OutSize);
		if (result == 0)
		{
			SBUtils.Move(TmpBufOut, 0, OutBuffer, OutStartIndex, TSBInteger.assign(OutSize));
		}
		return result;
	}
	
	/**
	 * Both buffers are written into memory streams and rewound to 0, since InternalVerify reads
	 * from the current position. A DataCount of 0 then makes it hash the whole data buffer.
	 */
	public int VerifyDetached(byte[] Buffer, byte[] Data) throws ClassNotFoundException, InterruptedException
	{
		int result;
		TElMemoryStream InStream, DataStream;
		InStream = new TElMemoryStream();
		DataStream = new TElMemoryStream();
		try
		{
			InStream.Write(Buffer, 0, Buffer != null ? Buffer.length : 0);
			InStream.SetPosition(0);
			DataStream.Write(Data, 0, Data != null ? Data.length : 0);
			DataStream.SetPosition(0);
			result = VerifyDetached(InStream, DataStream, 0, 0);
		}
		finally
		{
			Object[] tempObject = new Object[] { InStream };
			SBUtils.FreeAndNil(tempObject);
			InStream = (TElMemoryStream)tempObject[0];
			Object[] tempObject2 = new Object[] { DataStream };
			SBUtils.FreeAndNil(tempObject2);
			DataStream = (TElMemoryStream)tempObject2[0];
		}
		return result;
	}
	
	public final int VerifyDetached(byte[] Buffer, int Index, int Size, byte[] DataBuffer, int DataIndex, int DataSize) throws ClassNotFoundException, InterruptedException
	{
		int result;
		byte[] TmpBuf = new byte[0];
		byte[] TmpData = new byte[0];
		// Both slices are copied before delegating, so the caller's arrays are never read past
		// Index+Size or DataIndex+DataSize.
		TmpBuf = SBUtils.CloneBuffer(Buffer, Index, Size);
		TmpData = SBUtils.CloneBuffer(DataBuffer, DataIndex, DataSize);
		result = VerifyDetached(TmpBuf, TmpData);
		return result;
	}
	
	/**
	 * Returns true only when the buffer loads with status 0, is timestamped data and has an empty
	 * data source. DataURI[0] and FileName[0] are written only in that case. Being static, it does
	 * not touch any instance state.
	 */
	public static boolean IsTimestampDetached(byte[] Timestamp, String[] DataURI, String[] FileName)
	{
		boolean result;
		int Res;
		TElPKCS7Message Msg = new TElPKCS7Message();
		try
		{
			result = false;
			Res = Msg.LoadFromBuffer(Timestamp);
			if ((Res == 0) && (Msg.GetContentType() == TSBPKCS7ContentType.ctTimestampedData) && (Msg.GetTimestampedData().GetDataSource().GetSize() == 0))
			{
				result = true;
				DataURI[0] = SBUtils.StringOfBytes(Msg.GetTimestampedData().GetDataURI());
				FileName[0] = SBStrUtils.UTF8ToStr(Msg.GetTimestampedData().GetFileName());
			}
		}
		finally
		{
			Object[] tempObject = new Object[] { Msg };
			SBUtils.FreeAndNil(tempObject);
			Msg = (TElPKCS7Message)tempObject[0];
		}
		return result;
	}
	
	public static boolean IsTimestampDetached(byte[] Timestamp, int StartIndex, int Size, String[] DataURI, String[] FileName)
	{
		boolean result;
		byte[] TmpBufSig = new byte[0];
		TmpBufSig = SBUtils.CloneBuffer(Timestamp, StartIndex, Size);
		// The caller's current values are seeded into the temporary holders, so they come back
		// unchanged when the result is false.
		String[] DataURIRef = new String[] { DataURI[0] };
		String[] FileNameRef = new String[] { FileName[0] };
		result = IsTimestampDetached(TmpBufSig, DataURIRef, FileNameRef);
		DataURI[0] = DataURIRef[0];
		FileName[0] = FileNameRef[0];
		return result;
	}
	
	public static boolean IsTimestampDetached(TElStream Timestamp, String[] DataURI, String[] FileName, long Count) throws ClassNotFoundException
	{
		boolean result;
		int Res;
		TElPKCS7Message Msg = new TElPKCS7Message();
		try
		{
			result = false;
			// Count is narrowed to int before loading, matching the other stream entry point.
			Res = Msg.LoadFromStream(Timestamp, (int)(Count));
			if ((Res == 0) && (Msg.GetContentType() == TSBPKCS7ContentType.ctTimestampedData) && (Msg.GetTimestampedData().GetDataSource().GetSize() == 0))
			{
				result = true;
				DataURI[0] = SBUtils.StringOfBytes(Msg.GetTimestampedData().GetDataURI());
				FileName[0] = SBStrUtils.UTF8ToStr(Msg.GetTimestampedData().GetFileName());
			}
		}
		finally
		{
			Object[] tempObject = new Object[] { Msg };
			SBUtils.FreeAndNil(tempObject);
			Msg = (TElPKCS7Message)tempObject[0];
		}
		return result;
	}
	
	public final int Verify(TElStream InStream, TElStream OutStream, long InCount) throws ClassNotFoundException, InterruptedException
	{
		int result;
		// No data stream is given, so for a message without embedded data the first imprint is
		// compared with the hash of its metadata alone, or of no bytes.
		result = InternalVerify(InStream, null, OutStream, InCount, 0);
		return result;
	}
	
	public final int VerifyDetached(TElStream InStream, TElStream DataStream, long InCount, long DataCount) throws ClassNotFoundException, InterruptedException
	{
		int result;
		result = InternalVerify(InStream, DataStream, null, InCount, DataCount);
		return result;
	}
	
	public final TElClientTSPInfo GetTimestamps(int Index)
	{
		TElClientTSPInfo result;
		result = GetTimestamp(Index);
		return result;
	}
	
	
	/**
	 * Returns the value recorded by the most recent verification, or the empty initial value
	 * before any.
	 */
	public String GetDataURI()
	{
		String result;
		result = "";
		result = FDataURI;
		return result;
	}
	
	
	public String GetFileName()
	{
		String result;
		result = "";
		result = FFileName;
		return result;
	}
	
	
	public String GetMediaType()
	{
		String result;
		result = "";
		result = FMediaType;
		return result;
	}
	
	/**
	 * Has no body, so the static initializer below does nothing when the class loads.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static
	{
		fpc_init_typed_consts_helper();
	}
}
