/*
 * Wraps binary data in PEM text blocks and unwraps them again, optionally encrypting the body with
 * a symmetric cipher keyed from a passphrase. Both Encode overloads and the six-argument EncodeEx
 * end up in the seven-argument EncodeEx, which encrypts when asked, base64-encodes, and frames the
 * result with a BEGIN line, optional Proc-Type/DEK-Info headers and an END line. Decode reverses
 * this: it reads the header name from the BEGIN line, takes cipher, mode and IV from DEK-Info,
 * base64-decodes and then decrypts, using the same DeriveKey and the IV written by the encoder.
 * Results come back through one-element arrays or holder objects. IsPEMSequence and the two base64
 * checks let callers classify input, and RaisePEMError turns Decode's integer codes into
 * exceptions.
 */
package ObnoRix.Base;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

/*
 * Generic PEM routines
 * Internal constants
 */
public final class SBPEM
{
// public:
    public final static int PEM_DECODE_RESULT_OK = 0;
    /**
     * Decode returns either PEM_DECODE_RESULT_OK or one of these four error codes, and
     * RaisePEMError throws an exception only for these four values.
     */
    public final static int PEM_DECODE_RESULT_INVALID_FORMAT = 7425;
    public final static int PEM_DECODE_RESULT_INVALID_PASSPHRASE = 7426;
    public final static int PEM_DECODE_RESULT_NOT_ENOUGH_SPACE = 7427;
    public final static int PEM_DECODE_RESULT_UNKNOWN_CIPHER = 7428;
// private:
    static String PEMBeginStr;
    /**
     * Message texts that RaisePEMError pairs with the matching decode result codes; they are set
     * once in the static initializer below.
     */
    static final String sInvalidPEMFormat; //Invalid file format (possibly not a PEM?);
    static final String sIncorrectPassphrase; //Incorrect password;
    static final String sNotEnoughBufferSpace; //Not enough buffer space;
    static final String sUnknownCipher; //Unsupported data encryption method;
 
    static 
    {
        // Holds the 11 characters that IsPEMSequence compares against the start of a buffer: five
        // hyphens, BEGIN and a space.
        PEMBeginStr = "-----BEGIN ";
        sInvalidPEMFormat = "Invalid file format (possibly not a PEM?)";
        sIncorrectPassphrase = "Incorrect password";
        sNotEnoughBufferSpace = "Not enough buffer space";
        sUnknownCipher = "Unsupported data encryption method";
    }
    
    /*
 * Generic PEM encoding
 * Header - PEM header; InBuffer - input buffer; OutBuffer - output buffer;
 * OutSize - size of the output buffer (-1 to allocate it here), also used to return
 *    actual size of the output (PEMed) data; Encrypt - whether the data should be encrypted;
 *    PassPhrase - passphrase used for data encryption
 * true if the data was encoded successfully, false otherwise
 */
    public static final boolean Encode(byte InBuffer[], byte OutBuffer[][], int OutSize[], String Header, boolean Encrypt, String PassPhrase)
    {
        // The boolean flag is reduced to an algorithm identifier: false selects 28682, which
        // EncodeEx treats as "no encryption", and true selects 28675, which EncodeEx labels
        // DES-EDE3-CBC under the default CBC mode used by the six-argument overload.
        int Alg;
        if (!Encrypt)
            Alg = 28682;
        else
            Alg = 28675;
        // Values pass through fresh one-element holders and are copied back afterwards, so the
        // caller's OutBuffer and OutSize hold whatever EncodeEx left, including a newly allocated
        // buffer when OutSize was -1.
        byte OutBufferRef[][] = new byte[1][];
        system.fpc_initialize_array_dynarr(OutBufferRef, 0);
        OutBufferRef[0] = OutBuffer[0];
        int OutSizeRef[] = new int[1];
        OutSizeRef[0] = OutSize[0];
        boolean result = EncodeEx(InBuffer, OutBufferRef, OutSizeRef, Header, Alg, PassPhrase);
        OutBuffer[0] = OutBufferRef[0];
        OutSize[0] = OutSizeRef[0];
        return result;
    }

    /**
     * Adapter for callers that hold a plain array and a TSBInteger rather than one-element arrays.
     */
    public static final boolean Encode(byte InBuffer[], byte OutBuffer[], TSBInteger OutSize, String Header, boolean Encrypt, String PassPhrase)
    {
        byte OutBufferRef[][] = new byte[1][];
        system.fpc_initialize_array_dynarr(OutBufferRef, 0);
        OutBufferRef[0] = OutBuffer;
        int OutSizeRef[] = new int[1];
        // A value of -1 is replaced here by the length of the given buffer (0 for null), so
        // EncodeEx receives a real capacity and does not allocate; for example a 200-byte buffer
        // with OutSize -1 is passed on as capacity 200.
        OutSizeRef[0] = OutSize.Value == -1 ? (OutBuffer == null ? 0 : OutBuffer.length) : OutSize.Value;
        boolean result = Encode(InBuffer, OutBufferRef, OutSizeRef, Header, Encrypt, PassPhrase);
        OutBuffer = OutBufferRef[0];
        OutSize.Value = OutSizeRef[0];
        return result;
    }

/*
 * Generic PEM encoding
 * Header - PEM header; InBuffer - input buffer; OutBuffer - output buffer;
 * OutSize - size of the output buffer (-1 to allocate it here), also used to return
 *    actual size of the output (PEMed) data; EncryptionAlgorithm - algorithm used for
 *    data encryption, 28682 for none; PassPhrase - passphrase used for data encryption
 * true if the data was encoded successfully, false otherwise
 */
    public static final boolean EncodeEx(byte InBuffer[], byte OutBuffer[][], int OutSize[], String Header, int EncryptionAlgorithm, String PassPhrase)
    {
        // Delegates to the mode-aware EncodeEx with CBC, so the DEK-Info names produced are the
        // -CBC variants.
        byte OutBufferRef[][] = new byte[1][];
        system.fpc_initialize_array_dynarr(OutBufferRef, 0);
        OutBufferRef[0] = OutBuffer[0];
        int OutSizeRef[] = new int[1];
        OutSizeRef[0] = OutSize[0];
        boolean result = EncodeEx(InBuffer, OutBufferRef, OutSizeRef, Header, EncryptionAlgorithm, TSBSymmetricCryptoMode.cmCBC, PassPhrase);
        OutBuffer[0] = OutBufferRef[0];
        OutSize[0] = OutSizeRef[0];
        return result;
    }

/*
 * Same as above, with the cipher mode given by EncryptionMode
 */
    public static final boolean EncodeEx(byte InBuffer[], byte OutBuffer[][], int OutSize[], String Header, int EncryptionAlgorithm, TSBSymmetricCryptoMode EncryptionMode, String PassPhrase)
    {
        // Works in three stages: produce the body bytes (a plain copy or ciphertext),
        // base64-encode them into OutBuf, then check the caller's capacity and copy begin line,
        // base64 text and end line into OutBuffer[0]. Any unsupported algorithm/mode pair or a
        // cipher that cannot be created returns false with OutSize[0] set to 0.
        AnsistringClass PEMBeginLine = null;
        AnsistringClass PEMEndLine = null;
        AnsistringClass PEMHeaders = null;
        byte InBuf[] = new byte[0];
        byte OutBuf[] = new byte[0];
        byte Key[] = new byte[0];
        byte IV[] = new byte[0];
        String DEKInfo = "";
        Key = SBUtils.EmptyArray();
        TElSymmetricCrypto tmpCrypt = null;
        TElSymmetricKeyMaterial tmpKeyMat = null;
        TElSymmetricCryptoFactory tmpCryptFact = null;
        try
        {
            int Size;
            // For the no-encryption identifier the input is copied so that later stages always
            // read from InBuf, and no Proc-Type/DEK-Info block is added to the begin line.
            if (EncryptionAlgorithm == 28682)
            {
                // no encryption, the data is encoded as is
                InBuf = (byte[])system.fpc_setlength_dynarr_generic(InBuf, new byte[InBuffer == null ? 0 : InBuffer.length], false, true);
                SBUtils.Move(InBuffer, 0, InBuf, 0, InBuf == null ? 0 : InBuf.length);
                PEMHeaders = null;
            }
            else
            {
                // Ordinal 2 is the mode handled here as CBC: only the five listed algorithm
                // identifiers have a DEK-Info name, and anything else fails before a cipher is
                // created.
                if (EncryptionMode.fpcOrdinal() == 2)
                {
                    if (EncryptionAlgorithm == 28674)
                        DEKInfo = "DEK-Info: DES-CBC,";
                    else
                    if (EncryptionAlgorithm == 28675)
                        DEKInfo = "DEK-Info: DES-EDE3-CBC,";
                    else
                    if (EncryptionAlgorithm == 28677)
                        DEKInfo = "DEK-Info: AES-128-CBC,";
                    else
                    if (EncryptionAlgorithm == 28678)
                        DEKInfo = "DEK-Info: AES-192-CBC,";
                    else
                    if (EncryptionAlgorithm == 28679)
                        DEKInfo = "DEK-Info: AES-256-CBC,";
                    else
                    {
                        OutSize[0] = 0;
                        return false;
                    }
                }
                else
                if (EncryptionMode.fpcOrdinal() == 4)
                {
                    // Ordinal 4 only supports identifier 28675 and writes it as DES-EDE3-CFB;
                    // every other mode ordinal is rejected in the branch below.
                    if (EncryptionAlgorithm == 28675)
                        DEKInfo = "DEK-Info: DES-EDE3-CFB,";
                    else
                    {
                        OutSize[0] = 0;
                        return false;
                    }
                }
                else
                {
                    OutSize[0] = 0;
                    return false;
                }
                // The factory is needed only to create the cipher, so it is freed in the finally
                // block whether creation succeeds or throws.
                tmpCryptFact = new TElSymmetricCryptoFactory();
                try
                {
                    tmpCrypt = tmpCryptFact.CreateInstance(EncryptionAlgorithm, EncryptionMode);
                }
                catch (Throwable throwable)
                {
                    OutSize[0] = 0;
                    return false;
                }
                finally
                {
                    Object FactoryRef[] = new Object[1];
                    FactoryRef[0] = tmpCryptFact;
                    SBUtils.FreeAndNil(FactoryRef);
                    tmpCryptFact = (TElSymmetricCryptoFactory)FactoryRef[0];
                }
                // The IV is one cipher block of random bytes and also serves as the salt for
                // DeriveKey, so the reader can rebuild the key from the passphrase and the hex IV
                // stored in DEK-Info.
                IV = (byte[])system.fpc_setlength_dynarr_generic(IV, new byte[tmpCrypt.GetBlockSize()], false, true);
                SBRandom.SBRndGenerate(IV, 0, IV == null ? 0 : IV.length);
                Key = DeriveKey(SBUtils.BytesOfString(PassPhrase), IV, tmpCrypt.GetKeySize());
                tmpKeyMat = new TElSymmetricKeyMaterial(null);
                tmpKeyMat.SetKey(Key);
                tmpKeyMat.SetIV(IV);
                tmpCrypt.SetKeyMaterial(tmpKeyMat);
                // Only CBC gets PKCS5 padding; Decode removes that padding by hand for CBC and
                // leaves other modes unpadded, so the two choices must stay in step.
                if (EncryptionMode.fpcOrdinal() != 2)
                    tmpCrypt.SetPadding(TSBSymmetricCipherPadding.cpNone);
                else
                    tmpCrypt.SetPadding(TSBSymmetricCipherPadding.cpPKCS5);
                try
                {
                    // the first call determines the size of the encrypted data
                    Size = 0;
                    // Called first with an empty output and size 0 to learn the ciphertext length,
                    // then again into a buffer of that size; the final resize trims InBuf to the
                    // length actually written.
                    Size = tmpCrypt.Encrypt(InBuffer, 0, InBuffer == null ? 0 : InBuffer.length, InBuf, 0, Size);
                    InBuf = (byte[])system.fpc_setlength_dynarr_generic(InBuf, new byte[Size], false, true);
                    Size = tmpCrypt.Encrypt(InBuffer, 0, InBuffer == null ? 0 : InBuffer.length, InBuf, 0, Size);
                    InBuf = (byte[])system.fpc_setlength_dynarr_generic(InBuf, new byte[Size], false, true);
                }
                finally
                {
                    // Cipher and key material are released on every exit from the encryption step,
                    // including when Encrypt throws.
                    Object CryptRef[] = new Object[1];
                    CryptRef[0] = tmpCrypt;
                    SBUtils.FreeAndNil(CryptRef);
                    tmpCrypt = (TElSymmetricCrypto)CryptRef[0];
                    Object KeyMatRef[] = new Object[1];
                    KeyMatRef[0] = tmpKeyMat;
                    SBUtils.FreeAndNil(KeyMatRef);
                    tmpKeyMat = (TElSymmetricKeyMaterial)KeyMatRef[0];
                }
                // Builds the encryption headers, for example "Proc-Type: 4,ENCRYPTED", CRLF, then
                // "DEK-Info: AES-128-CBC," followed by two hex digits per IV byte (32 digits for a
                // 16-byte IV), and closes with an empty line that separates the headers from the
                // base64 body.
                String HeaderText = "Proc-Type: 4,ENCRYPTED\r\n" + DEKInfo;
                for (int I = 0; (IV == null ? 0 : IV.length) > I; I++)
                    HeaderText = HeaderText + SBUtils.IntToHex(IV[I] & 0xff, 2);
                HeaderText = HeaderText + "\r\n\r\n";
                PEMHeaders = system.fpc_unicodestr_to_ansistr(HeaderText, (short)0);
            }
            // Same two-call pattern as for encryption: a call with size 0 reports the needed
            // base64 length, the buffer is resized, and the second call fills it with line breaks
            // enabled.
            Size = 0;
            byte OutBufRef[][] = new byte[1][];
            system.fpc_initialize_array_dynarr(OutBufRef, 0);
            OutBufRef[0] = OutBuf;
            int SizeRef[] = new int[1];
            SizeRef[0] = Size;
            // the first call determines the size of the base64 data
            SBEncoding.Base64Encode(InBuf, OutBufRef, SizeRef, true);
            OutBuf = OutBufRef[0];
            Size = SizeRef[0];
            OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[Size], false, true);
            OutBufRef[0] = OutBuf;
            SizeRef[0] = Size;
            boolean Encoded = SBEncoding.Base64Encode(InBuf, OutBufRef, SizeRef, true);
            OutBuf = OutBufRef[0];
            Size = SizeRef[0];
            if (!Encoded)
                return false;
            // Trims OutBuf to the length the second Base64Encode actually produced, because the
            // size reported by the first call may be larger.
            OutBuf = (byte[])system.fpc_setlength_dynarr_generic(OutBuf, new byte[Size], false, true);
            String BeginLineRef[] = new String[] { "" };
            // The begin line is the BEGIN marker, the caller's Header, five hyphens and CRLF,
            // followed by the encryption headers when there are any (PEMHeaders is null for
            // unencrypted data).
            system.fpc_unicodestr_concat_multi(BeginLineRef, new String[] {
                system.fpc_ansistr_to_unicodestr(SBConstants.BeginLine),
                Header,
                system.fpc_ansistr_to_unicodestr(SBConstants.FiveHyphens),
                "\r\n",
                system.fpc_ansistr_to_unicodestr(PEMHeaders) });
            PEMBeginLine = system.fpc_unicodestr_to_ansistr(BeginLineRef[0], (short)0);
            String EndLineRef[] = new String[] { "" };
            // The end line starts with a CR before the END marker, then repeats Header and closes
            // with five hyphens and CRLF.
            system.fpc_unicodestr_concat_multi(EndLineRef, new String[] {
                "\r" + system.fpc_ansistr_to_unicodestr(SBConstants.EndLine),
                Header,
                system.fpc_ansistr_to_unicodestr(SBConstants.FiveHyphens),
                "\r\n" });
            PEMEndLine = system.fpc_unicodestr_to_ansistr(EndLineRef[0], (short)0);
            int BeginLen = PEMBeginLine == null ? 0 : PEMBeginLine.length();
            int EndLen = PEMEndLine == null ? 0 : PEMEndLine.length();
            // Total output length is base64 length plus both framing lines; for example a 100-byte
            // body with a 40-byte begin line and a 38-byte end line needs 178 bytes.
            int EstSize = Size + (BeginLen + EndLen);
            // When the caller's capacity is too small, OutSize[0] is set to the required size and
            // false is returned, so the caller can retry with a buffer of that size; with capacity
            // 150 and 178 needed, OutSize[0] becomes 178.
            if (OutSize[0] < EstSize && OutSize[0] != -1)
            {
                OutSize[0] = EstSize;
                return false;
            }
            // -1 means that the output buffer is allocated here
            if (OutSize[0] == -1)
                OutBuffer[0] = (byte[])system.fpc_setlength_dynarr_generic(OutBuffer[0], new byte[EstSize], false, true);
            // The three parts are placed back to back: begin line at offset 0, base64 text at
            // BeginLen, end line right after the base64 text.
            SBUtils.Move(SBUtils.BytesOfString(PEMBeginLine), 0, OutBuffer[0], 0, BeginLen);
            SBUtils.Move(OutBuf, 0, OutBuffer[0], BeginLen, OutBuf == null ? 0 : OutBuf.length);
            SBUtils.Move(SBUtils.BytesOfString(PEMEndLine), 0, OutBuffer[0], (OutBuf == null ? 0 : OutBuf.length) + BeginLen, EndLen);
            OutSize[0] = EstSize;
            return true;
        }
        finally
        {
            // The working buffers are replaced on every exit path, including the early returns
            // above.
            InBuf = new byte[0];
            OutBuf = new byte[0];
            Key = new byte[0];
            IV = new byte[0];
        }
    }

/*
 * PEM decoding
 * InBuffer - input buffer; OutBuffer - output buffer; PassPhrase - passphrase used
 * for decoding, if needed; OutSize - size of the output buffer, returns the size of
 * the output data; Header - returns the PEM header
 */
    public static final int Decode(byte InBuffer[], byte OutBuffer[][], String PassPhrase, int OutSize[], String Header[])
    {
        // Returns a PEM_DECODE_RESULT_* code, or on the unencrypted path the code from
        // Base64Decode remapped below. On entry OutSize[0] gives the capacity for the decoded
        // data, and on success it holds the decoded length; Header[0] receives the text between
        // the BEGIN marker and the trailing hyphens.
        byte[] IV = new byte[0];
        byte[] Key = new byte[0];
        byte[] Data = new byte[0];
        byte[] Headers = new byte[0];
        byte[] Tmp = new byte[0];
        byte[] BinBuf = new byte[0];
        byte[] Base64Data = new byte[0];
        TElSymmetricCrypto tmpCrypt = null;
        TElSymmetricCryptoFactory tmpCryptFact = null;
        TElSymmetricKeyMaterial tmpKeyMat = null;
        int result = 0;
        try
        {
            int InSize = InBuffer == null ? 0 : InBuffer.length;
            Data = (byte[])system.fpc_setlength_dynarr_generic(Data, new byte[InSize], false, true);
            SBUtils.Move(InBuffer, 0, Data, 0, InSize);
            // Input without the BEGIN marker anywhere is rejected before any parsing.
            if (SBStrUtils.SBPos(SBConstants.BeginLine, Data) < 0)
            {
                result = PEM_DECODE_RESULT_INVALID_FORMAT;
                return result;
            }
            // locate the end of the BEGIN line and the length of its line break
            int CRCRLFPos = SBStrUtils.SBPos(SBConstants.CRCRLFByteArray, Data);
            int CRLFPos = SBStrUtils.SBPos(SBConstants.CRLFByteArray, Data);
            int LFPos = SBStrUtils.SBPos(SBConstants.LFByteArray, Data);
            if (CRCRLFPos < 0)
                CRCRLFPos = 0x7fffffff;
            if (CRLFPos < 0)
                CRLFPos = 0x7fffffff;
            if (LFPos < 0)
                LFPos = 0x7fffffff;
            int LineEnd = (int)SBUtils.Min(SBUtils.Min(CRCRLFPos, CRLFPos), LFPos);
            int EolLen;
            if (CRCRLFPos != LineEnd)
                if (CRLFPos != LineEnd)
                    EolLen = 1;
                else
                    EolLen = 2;
            else
                EolLen = 3;
            // No line break at all means there is no complete BEGIN line.
            if (LineEnd == 0x7fffffff)
            {
                result = PEM_DECODE_RESULT_INVALID_FORMAT;
                OutSize[0] = 0;
                return result;
            }
            int BeginLineLen = SBConstants.BeginLine == null ? 0 : SBConstants.BeginLine.length();
            int FiveHyphensLen = SBConstants.FiveHyphens == null ? 0 : SBConstants.FiveHyphens.length();
            // Takes the bytes after the BEGIN marker up to the five closing hyphens; this expects
            // the BEGIN line to start at offset 0, and Data is then cut to start right after the
            // BEGIN line's break.
            Header[0] = SBUtils.StringOfBytes(SBStrUtils.SBCopy(Data, BeginLineLen, LineEnd - FiveHyphensLen - BeginLineLen));
            Data = SBStrUtils.SBCopy(Data, LineEnd + EolLen, Data == null ? 0 : Data.length);
            int Pos;
            // Only data whose first header line starts with "Proc-Type" is treated as encrypted;
            // anything else takes the plain base64 branch at the end.
            if (SBStrUtils.SBPos(SBUtils.BytesOfString("Proc-Type"), Data, 0) == 0)
            {
                // The header block ends at the first blank line, searched as CR-CR-LF twice, then
                // LF-LF, then CR-LF-CR-LF.
                int HeaderEnd = SBStrUtils.SBPos(SBConstants.CRCRLFCRCRLFByteArray, Data);
                if (HeaderEnd == -1)
                {
                    HeaderEnd = SBStrUtils.SBPos(SBConstants.LFLFByteArray, Data);
                    if (HeaderEnd == -1)
                        HeaderEnd = SBStrUtils.SBPos(SBConstants.CRLFCRLFByteArray, Data);
                }
                Headers = SBStrUtils.Copy(Data, 0, HeaderEnd);
                // skip the header lines preceding the DEK-Info line
                while (true) 
                {
                    // Drops leading header lines one at a time until DEK-Info starts the block;
                    // the loop ends when DEK-Info is at 0 or is not found (-1), and the not-found
                    // case is rejected as invalid format right below.
                    Pos = SBStrUtils.SBPos(SBUtils.BytesOfString("DEK-Info:"), Headers, 0);
                    if (Pos <= 0)
                        break;
                    Pos = SBStrUtils.SBPos(SBConstants.LFByteArray, Headers);
                    Headers = SBStrUtils.Copy(Headers, Pos + 1, Headers == null ? 0 : Headers.length);
                }
                if (Pos != 0)
                {
                    result = PEM_DECODE_RESULT_INVALID_FORMAT;
                    return result;
                }
                // Keeps only the DEK-Info line, then drops everything up to its first space, so
                // "DEK-Info: AES-128-CBC,00FF..." becomes "AES-128-CBC,00FF..."; the comma splits
                // the cipher name from the IV hex.
                Pos = SBStrUtils.SBPos(SBConstants.LFByteArray, Headers);
                if (Pos >= 0)
                    Headers = SBStrUtils.Copy(Headers, 0, Pos);
                Pos = SBStrUtils.SBPos(SBConstants.SpaceByteArray, Headers);
                Headers = SBStrUtils.Copy(Headers, Pos + 1, Headers == null ? 0 : Headers.length);
                Pos = SBStrUtils.SBPos(SBConstants.ComaByteArray, Headers);
                Tmp = SBStrUtils.Copy(Headers, 0, Pos);
                // CBC is the default mode, and only the DES-EDE3-CFB name switches to CFB8; the
                // names map to the same algorithm identifiers that EncodeEx writes, and unknown
                // names return PEM_DECODE_RESULT_UNKNOWN_CIPHER.
                TSBSymmetricCryptoMode CipherMode = TSBSymmetricCryptoMode.cmCBC;
                int Cipher;
                if (SBUtils.CompareAnsiStr(AnsistringClass.CreateFromLiteralStringBytes("DES-CBC", (short)0), system.fpc_unicodestr_to_ansistr(SBUtils.StringOfBytes(Tmp), (short)0)))
                {
                    Cipher = 28674;
                } else
                if (SBUtils.CompareAnsiStr(AnsistringClass.CreateFromLiteralStringBytes("DES-EDE3-CBC", (short)0), system.fpc_unicodestr_to_ansistr(SBUtils.StringOfBytes(Tmp), (short)0)))
                {
                    Cipher = 28675;
                } else
                if (SBUtils.CompareAnsiStr(AnsistringClass.CreateFromLiteralStringBytes("DES-EDE3-CFB", (short)0), system.fpc_unicodestr_to_ansistr(SBUtils.StringOfBytes(Tmp), (short)0)))
                {
                    Cipher = 28675;
                    CipherMode = TSBSymmetricCryptoMode.cmCFB8;
                } else
                if (SBUtils.CompareAnsiStr(AnsistringClass.CreateFromLiteralStringBytes("AES-128-CBC", (short)0), system.fpc_unicodestr_to_ansistr(SBUtils.StringOfBytes(Tmp), (short)0)))
                {
                    Cipher = 28677;
                } else
                if (SBUtils.CompareAnsiStr(AnsistringClass.CreateFromLiteralStringBytes("AES-192-CBC", (short)0), system.fpc_unicodestr_to_ansistr(SBUtils.StringOfBytes(Tmp), (short)0)))
                {
                    Cipher = 28678;
                } else
                if (SBUtils.CompareAnsiStr(AnsistringClass.CreateFromLiteralStringBytes("AES-256-CBC", (short)0), system.fpc_unicodestr_to_ansistr(SBUtils.StringOfBytes(Tmp), (short)0)))
                {
                    Cipher = 28679;
                } else
                {
                    result = PEM_DECODE_RESULT_UNKNOWN_CIPHER;
                    return result;
                }
                Tmp = SBStrUtils.Copy(Headers, Pos + 1, Headers == null ? 0 : Headers.length);
                // The IV hex must be upper-case pairs for HexStringToBuffer; an odd-length string
                // gives an empty IV, which fails the block-size check further down.
                IV = HexStringToBuffer(SBUtils.StringOfBytes(Tmp));
                // BinBuf gets the caller's capacity, so a body that decodes to more than
                // OutSize[0] bytes is reported as not enough space.
                BinBuf = (byte[])system.fpc_setlength_dynarr_generic(BinBuf, new byte[OutSize[0]], false, true);
                Pos = SBStrUtils.SBPos(SBConstants.EndLine, Data);
                if (Pos >= 0)
                {
                    // The base64 body runs from two bytes past the header end up to the END
                    // marker; with an LF-LF separator the offset skips both LFs. If no END marker
                    // exists Base64Data stays empty.
                    Base64Data = (byte[])system.fpc_setlength_dynarr_generic(Base64Data, new byte[Pos - HeaderEnd - 2], false, true);
                    SBUtils.Move(Data, HeaderEnd + 2, Base64Data, 0, Pos - HeaderEnd - 2);
                }
                byte BinBufRef[][] = new byte[1][];
                system.fpc_initialize_array_dynarr(BinBufRef, 0);
                BinBufRef[0] = BinBuf;
                int SizeRef[] = new int[1];
                SizeRef[0] = OutSize[0];
                int Res = SBEncoding.Base64Decode(Base64Data, BinBufRef, SizeRef);
                BinBuf = BinBufRef[0];
                OutSize[0] = SizeRef[0];
                // Base64Decode result 3 is reported as not enough space, and every other non-zero
                // result as invalid format.
                if (Res != 0)
                {
                    if (Res == 3)
                        result = PEM_DECODE_RESULT_NOT_ENOUGH_SPACE;
                    else
                        result = PEM_DECODE_RESULT_INVALID_FORMAT;
                    return result;
                }
                OutBuffer[0] = (byte[])system.fpc_setlength_dynarr_generic(OutBuffer[0], new byte[OutSize[0]], false, true);
                int Sz = OutSize[0];
                // As in encoding, the factory is freed whether or not the cipher can be created,
                // and a failed creation is reported as an unknown cipher.
                tmpCryptFact = new TElSymmetricCryptoFactory();
                try
                {
                    tmpCrypt = tmpCryptFact.CreateInstance(Cipher, CipherMode);
                }
                catch (Throwable throwable)
                {
                    result = PEM_DECODE_RESULT_UNKNOWN_CIPHER;
                    return result;
                }
                finally
                {
                    Object FactoryRef[] = new Object[1];
                    FactoryRef[0] = tmpCryptFact;
                    SBUtils.FreeAndNil(FactoryRef);
                    tmpCryptFact = (TElSymmetricCryptoFactory)FactoryRef[0];
                }
                tmpKeyMat = new TElSymmetricKeyMaterial(null);
                int IVSize;
                try
                {
                    // The key is derived from the passphrase with the IV as salt, matching
                    // EncodeEx; an IV whose length is not exactly one block is rejected as invalid
                    // format before any decryption.
                    Key = DeriveKey(SBUtils.BytesOfString(PassPhrase), IV, tmpCrypt.GetKeySize());
                    IVSize = tmpCrypt.GetBlockSize();
                    if ((IV == null ? 0 : IV.length) == IVSize)
                    {
                        tmpKeyMat.SetKey(Key);
                        tmpKeyMat.SetIV(IV);
                        tmpCrypt.SetKeyMaterial(tmpKeyMat);
                        // Padding is turned off so the cipher returns every decrypted byte; CBC
                        // padding is stripped by hand below.
                        tmpCrypt.SetPadding(TSBSymmetricCipherPadding.cpNone);
                        Sz = tmpCrypt.Decrypt(BinBuf, 0, OutSize[0], OutBuffer[0], 0, Sz);
                    } else
                    {
                        result = PEM_DECODE_RESULT_INVALID_FORMAT;
                        return result;
                    }
                }
                finally
                {
                    // Cipher and key material are freed on every exit, including the IV-length
                    // failure return above.
                    Object CryptRef[] = new Object[1];
                    CryptRef[0] = tmpCrypt;
                    SBUtils.FreeAndNil(CryptRef);
                    tmpCrypt = (TElSymmetricCrypto)CryptRef[0];
                    Object KeyMatRef[] = new Object[1];
                    KeyMatRef[0] = tmpKeyMat;
                    SBUtils.FreeAndNil(KeyMatRef);
                    tmpKeyMat = (TElSymmetricKeyMaterial)KeyMatRef[0];
                }
                switch (CipherMode.fpcOrdinal())
                {
                case 2:
                    // CBC mode: the last byte holds the padding length
                    if ((OutBuffer[0][Sz - 1] & 0xff) > IVSize)
                    {
                        result = PEM_DECODE_RESULT_INVALID_PASSPHRASE;
                        return result;
                    }
                    OutSize[0] = Sz - (OutBuffer[0][Sz - 1] & 0xff);
                    OutBuffer[0] = (byte[])system.fpc_setlength_dynarr_generic(OutBuffer[0], new byte[OutSize[0]], false, true);
                    break;

                default:
                    // Non-CBC modes carry no padding, so all decrypted bytes are kept.
                    OutSize[0] = Sz;
                    break;
                }
                // A negative length after removing padding is also reported as a wrong passphrase.
                if (OutSize[0] < 0)
                {
                    result = PEM_DECODE_RESULT_INVALID_PASSPHRASE;
                    return result;
                }
                result = PEM_DECODE_RESULT_OK;
                return result;
            } else
            {
                // Unencrypted body: everything before the END marker is decoded straight into the
                // caller's buffer, and an empty body is passed on when the marker is missing.
                Pos = SBStrUtils.SBPos(SBConstants.EndLine, Data);
                if (Pos >= 0)
                {
                    Base64Data = (byte[])system.fpc_setlength_dynarr_generic(Base64Data, new byte[Pos], false, true);
                    SBUtils.Move(Data, 0, Base64Data, 0, Pos);
                }
                byte OutBufferRef[][] = new byte[1][];
                system.fpc_initialize_array_dynarr(OutBufferRef, 0);
                OutBufferRef[0] = OutBuffer[0];
                int OutSizeRef[] = new int[1];
                OutSizeRef[0] = OutSize[0];
                result = SBEncoding.Base64Decode(Base64Data, OutBufferRef, OutSizeRef, true);
                OutBuffer[0] = OutBufferRef[0];
                OutSize[0] = OutSizeRef[0];
                // The output array is resized to the reported length, so on success it holds
                // exactly the decoded bytes.
                OutBuffer[0] = (byte[])system.fpc_setlength_dynarr_generic(OutBuffer[0], new byte[OutSize[0]], false, true);
                // Base64Decode's own codes are remapped: 0 to OK, 3 to not enough space, anything
                // else to invalid format.
                switch (result)
                {
                case 0:
                    result = PEM_DECODE_RESULT_OK;
                    return result;

                case 3:
                    result = PEM_DECODE_RESULT_NOT_ENOUGH_SPACE;
                    return result;
                }
                result = PEM_DECODE_RESULT_INVALID_FORMAT;
                return result;
            }
        }
        finally
        {
            IV = new byte[0];
            Key = new byte[0];
            Data = new byte[0];
            Headers = new byte[0];
            Tmp = new byte[0];
            BinBuf = new byte[0];
            Base64Data = new byte[0];
        }
    }

    public static final int Decode(byte InBuffer[], byte OutBuffer[], String PassPhrase, TSBInteger OutSize, TSBString Header)
    {
        // Adapter for callers holding a plain array and TSBInteger/TSBString holders; the caller's
        // array receives the decoded bytes only when the result is OK, while size and header are
        // copied back in every case.
        byte OutBufferRef[][] = new byte[1][];
        system.fpc_initialize_array_dynarr(OutBufferRef, 0);
        OutBufferRef[0] = OutBuffer;
        int OutSizeRef[] = new int[1];
        OutSizeRef[0] = OutSize.Value;
        String HeaderRef[] = new String[1];
        system.fpc_initialize_array_unicodestring(HeaderRef, 0);
        HeaderRef[0] = Header.Value;
        int result = Decode(InBuffer, OutBufferRef, PassPhrase, OutSizeRef, HeaderRef);
        if (result == PEM_DECODE_RESULT_OK)
            SBUtils.Move(OutBufferRef[0], 0, OutBuffer, 0, OutSizeRef[0]);
        OutSize.Value = OutSizeRef[0];
        Header.Value = HeaderRef[0];
        return result;
    }

/*
 * Checks whether the buffer (UTF-16LE text) consists of base64 characters and
 * line breaks only, with at most two '=' padding characters at the end
 */
    public static final boolean IsBase64UnicodeSequence(byte Buffer[])
    {
        // Reads the buffer as two-byte units and requires every second byte to be zero, so an odd
        // length or any non-zero high byte gives false. For example the bytes 'Q',0,'=',0 pass,
        // while 'Q',1 fails.
        boolean result = true;
        int i = 0;
        int eqcnt = 0;
        while ((Buffer == null ? 0 : Buffer.length) > i)
        {
            if (Buffer.length == i + 1 || (Buffer[i + 1] & 0xff) != 0)
            {
                result = false;
                break;
            }
            char c = (char)(Buffer[i] & 0xff);
            // Zero units count as trailing fill and are only allowed once at least one '=' has
            // been seen.
            if (c == '\0')
            {
                // zero characters are only allowed after the padding
                if (eqcnt <= 0)
                {
                    result = false;
                    break;
                }
            }
            else
            if (c != '\n' && c != '\r')
            {
                if (c == '=')
                {
                    // A third '=' is rejected, and any base64 letter after an '=' is rejected too,
                    // so padding may appear only at the end.
                    if (eqcnt >= 2)
                        return false;
                    eqcnt++;
                }
                else
                if (c == '+' || c == '/' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
                {
                    if (eqcnt != 0)
                        return false;
                }
                else
                    return false;
            }
            // Steps over the zero high byte to the next two-byte unit.
            i += 2;
        }
        return result;
    }

/*
 * Checks whether the buffer consists of base64 characters and line breaks only,
 * with at most two '=' padding characters at the end
 */
    public static final boolean IsBase64Sequence(byte Buffer[])
    {
        // Same rules as the two-byte variant, applied to one byte per character: CR and LF are
        // skipped anywhere, at most two '=' are allowed and must come last, and zero bytes may
        // follow only after padding. An empty or null buffer returns true.
        boolean result = true;
        int eqcnt = 0;
        int Count = Buffer == null ? 0 : Buffer.length;
        for (int i = 0; Count > i; i++)
        {
            char c = (char)(Buffer[i] & 0xff);
            if (c == '\0')
            {
                // zero characters are only allowed after the padding
                if (eqcnt <= 0)
                    return false;
            }
            else
            if (c != '\n' && c != '\r')
            {
                if (c == '=')
                {
                    if (eqcnt >= 2)
                        return false;
                    eqcnt++;
                }
                else
                if (c == '+' || c == '/' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
                {
                    if (eqcnt != 0)
                        return false;
                }
                else
                    return false;
            }
        }

        return result;
    }

/*
 * Check the header of input data for the existence of < BEGIN > line
*/
    public static final boolean IsPEMSequence(byte Buffer[])
    {
        byte PEMBeginArr[] = new byte[0];
        boolean flag;
        try
        {
            flag = false;
            // Buffers shorter than the 11-byte marker can never match, and only the first 11 bytes
            // are compared, so "-----BEGIN " must start at offset 0.
            if ((Buffer == null ? 0 : Buffer.length) >= 11)
            {
                PEMBeginArr = SBUtils.BytesOfString(PEMBeginStr);
                flag = SBUtils.CompareMem(PEMBeginArr, 0, Buffer, 0, 11);
            }
        }
        finally
        {
            PEMBeginArr = new byte[0];
        }
        return flag;
    }

/*
 * RaisePEMError
 */
    public static final void RaisePEMError(int ErrorCode)
    {
        try
        {
            // Each of the four error codes throws EElPEMError with its message; any other value,
            // including PEM_DECODE_RESULT_OK, returns without throwing.
            switch (ErrorCode)
            {
            case PEM_DECODE_RESULT_INVALID_FORMAT:
                throw new EElPEMError(sInvalidPEMFormat, ErrorCode);

            case PEM_DECODE_RESULT_INVALID_PASSPHRASE:
                throw new EElPEMError(sIncorrectPassphrase, ErrorCode);

            case PEM_DECODE_RESULT_NOT_ENOUGH_SPACE:
                throw new EElPEMError(sNotEnoughBufferSpace, ErrorCode);

            case PEM_DECODE_RESULT_UNKNOWN_CIPHER:
                throw new EElPEMError(sUnknownCipher, ErrorCode);
            }
        }
        catch (Throwable thrown)
        {
            // The generic rethrow passes the caught exception on unchanged without requiring a
            // throws clause on this method.
            throw rethrow(thrown);
        }
    }

/*
 * Derives the key by repeatedly hashing the previous digest, the passphrase
 * and the first 8 bytes of the salt
 */
    static final byte[] DeriveKey(byte Passphrase[], byte Salt[], int Needed)
    {
        // Key derivation hashes, in each round, the previous digest (none in the first round), the
        // passphrase and the first 8 salt bytes, and appends as much of the new digest as still
        // fits. With a 16-byte digest and Needed 24, round one fills bytes 0 to 15 and round two
        // fills bytes 16 to 23.
        TElHashFunction tmpHashFunc = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
        byte Res[] = new byte[0];
        byte Hash[] = new byte[0];
        int Index = 0;
        int HashIndex = 0;
        Res = new byte[Needed];
        Hash = new byte[0];
        try
        {
            // Index only advances inside the inner loop, so the outer loop runs until Res is full;
            // Needed 0 returns an empty array without hashing.
            for (Index = 0; Needed > Index;)
            {
                if ((Hash == null ? 0 : Hash.length) > 0)
                    tmpHashFunc.Update(Hash, 0, Hash == null ? 0 : Hash.length);
                tmpHashFunc.Update(Passphrase, 0, Passphrase == null ? 0 : Passphrase.length);
                // When the salt is non-empty exactly 8 bytes of it are hashed, so callers are
                // expected to pass at least 8 salt bytes; the IVs used here are one cipher block
                // long.
                if ((Salt == null ? 0 : Salt.length) > 0)
                    tmpHashFunc.Update(Salt, 0, 8);
                Hash = tmpHashFunc.Finish();
                // Reset lets the same hash object start the next round from a clean state.
                tmpHashFunc.Reset();
                for (HashIndex = 0; Needed > Index && (Hash == null ? 0 : Hash.length) > HashIndex;)
                {
                    Res[Index] = Hash[HashIndex];
                    Index++;
                    HashIndex++;
                }

            }

            Object HashFuncRef[] = new Object[1];
            HashFuncRef[0] = tmpHashFunc;
            SBUtils.FreeAndNil(HashFuncRef);
            tmpHashFunc = (TElHashFunction)HashFuncRef[0];
            return Res;
        }
        finally
        {
            Hash = new byte[0];
        }
    }

/*
 * Convert array of Hex chars to buffer
 * Str - input string of uppercase hex digit pairs
 * Buffer representing bytes that are given in hex (for example, 'FF019C..');
 * empty for a string of odd length
 */
    static final byte[] HexStringToBuffer(String Str)
    {
        $SBPEM$$_fpc_nestedvars$129 NestedVars = new $SBPEM$$_fpc_nestedvars$129();
        byte Result[] = new byte[0];
        // Each pair of characters becomes one byte, for example "0A1B" gives {0x0A, 0x1B}; an
        // odd-length string gives an empty array, and a null string gives an empty array as well.
        if ((Str == null ? 0 : Str.length()) % 2 == 0)
        {
            Result = (byte[])system.fpc_setlength_dynarr_generic(Result, new byte[(Str == null ? 0 : Str.length()) / 2], false, true);
            int i = 0;
            while ((Result == null ? 0 : Result.length) > i) 
            {
                Result[i] = hexBytesToSym(NestedVars, Str.charAt(i << 1), Str.charAt((i << 1) + 1));
                i++;
            }
            return Result;
        } else
        {
            Result = new byte[0];
            return Result;
        }
    }

/*
 * Converts two hex digits (high nibble first) to a byte; other characters count as 0
 */
    public static final byte hexBytesToSym($SBPEM$$_fpc_nestedvars$129 ParentFrame, char B1, char B2)
    {
        short P1;
        // Only the digits 0 to 9 and the capital letters A to F are read; any other character,
        // lower-case letters included, counts as 0. For example 'F','0' gives 15 shifted left by
        // 4, which is 0xF0.
        if (B1 >= 'A' && B1 <= 'F')
            P1 = (short)(((B1 - 'A') + 10) & 255);
        else
        if (B1 >= '0' && B1 <= '9')
            P1 = (short)((B1 - 48) & 255);
        else
            P1 = 0;
        int High = P1;
        short P2;
        if (B2 >= 'A' && B2 <= 'F')
            P2 = (short)(((B2 - 'A') + 10) & 255);
        else
        if (B2 >= '0' && B2 <= '9')
            P2 = (short)((B2 - 48) & 255);
        else
            P2 = 0;
        return (byte)((High << 4 | P2) & 255);
    }

    /**
     * Casting to the type parameter lets a checked Throwable be thrown from a method that does not
     * declare it; the declared RuntimeException return type only lets callers write "throw
     * rethrow(...)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
