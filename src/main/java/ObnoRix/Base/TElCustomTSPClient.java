/*
 * Builds time-stamp protocol requests from an already computed hash and checks the server's
 * replies. CreateRequest picks a format from FRequestFormat: the RFC 3161 path writes a DER
 * TimeStampReq, and the CMS path builds that same request and then signs it with a
 * TElMessageSigner. ProcessReply unwraps an optional base64 reply, reads the status fields and
 * passes any token to the shared FTSPInfo, running the certificate validation event when needed.
 * MatchTSPRequirements then compares the nonce and imprint held in FTSPInfo with the request side.
 * Subclasses supply the transport through Timestamp.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public abstract class TElCustomTSPClient extends TElTSPClass 
{
  /**
   * Owned by this client: created in the constructor and freed in Destroy. It holds the request
   * nonce and the results of parsing a reply.
   */
  protected TElClientTSPInfo FTSPInfo;
  /**
   * Algorithm id used both for the imprint OID in requests and for ValidateImprint on replies, so
   * the caller's hash must be computed with it.
   */
  protected int FHashAlgorithm;
  protected boolean FIncludeCertificates;
  protected byte[] FReqPolicy;
  /**
   * Bit set tested against the SBTSPClient tso* masks.
   */
  protected int FOptions;
  protected int FRequestFormat;
  /**
   * Used only for signing CMS requests; Destroy does not free it.
   */
  protected TElCustomCertStorage FCertStorage;
  /**
   * The setters copy into these instances rather than replacing them; each is invoked only when
   * its method code is non-null.
   */
  protected TSBTSPBeforeSignEvent FOnBeforeSign = new TSBTSPBeforeSignEvent();
  protected TSBCertificateValidationEvent FOnCertificateValidate = new TSBCertificateValidationEvent();

  /**
   * Results come back through one-element arrays. With no handler, DoContinue is set to true and
   * Validity and Reason keep the caller's values. Params is freed in the finally block even if the
   * handler throws.
   */
  protected void TriggerCertificateValidate(TElX509Certificate Certificate, TElCustomCertStorage AdditionalCertificates, TSBCertificateValidity[] Validity, int[] Reason, boolean[] DoContinue)
  {
    DoContinue[0] = true;
    if (FOnCertificateValidate.method.code != null)
    {
      TElCertificateValidationEventParams Params = new TElCertificateValidationEventParams();
      try
      {
        FOnCertificateValidate.invoke(this, Certificate, AdditionalCertificates, Params);
        Validity[0] = Params.Validity;
        Reason[0] = Params.Reason;
        DoContinue[0] = Params.DoContinue;
      }
      finally
      {
        Object[] os = new Object[]{Params};
        SBUtils.FreeAndNil(os);
        Params = (TElCertificateValidationEventParams)os[0];
      }
    }
  }

  protected final int CreateRequest(byte[] HashedData, byte[][] Request)
  {
    int result;
    // Any value other than tsfRFC3161 selects the signed CMS form.
    if (FRequestFormat != SBTSPClient.tsfRFC3161)
      result = CreateRequestCMS(HashedData, Request);
    else
      result = CreateRequestRFC3161(HashedData, Request);
    return result;
  }

  /**
   * Elements are added in RFC 3161 TimeStampReq order: version, messageImprint, optional
   * reqPolicy, optional nonce, certReq. It always returns 0.
   */
  protected final int CreateRequestRFC3161(byte[] HashedData, byte[][] Request)
  {
    int result;
    byte[] s = new byte[0];
    ArrayList l = new ArrayList();
    l.Add(SBASN1.WriteInteger(1, (byte)2));
    l.Add(MessageImprint(HashedData));
    // A non-empty policy is always written; with an empty one, the OID element is added only when
    // tsoIncludeReqPolicy is set.
    if ((FReqPolicy != null ? FReqPolicy.length : 0) <= 0)
    {
      if ((GetOptions() & SBTSPClient.tsoIncludeReqPolicy) == SBTSPClient.tsoIncludeReqPolicy)
        l.Add(SBASN1.WriteOID(FReqPolicy));
    }
    else
    {
      l.Add(SBASN1.WriteOID(FReqPolicy));
    }
    byte[] nonce = FTSPInfo.GetNonce();
    // A nonce is sent only when GetNonce is non-empty. A longer FNonce is cut down to 8 bytes (a
    // 12-byte nonce keeps its first 8) and written with tag 2, the ASN.1 INTEGER tag.
    if ((nonce != null ? nonce.length : 0) != 0)
    {
      if ((FTSPInfo.FNonce != null ? FTSPInfo.FNonce.length : 0) > 8)
        FTSPInfo.FNonce = (byte[])system.fpc_setlength_dynarr_generic(FTSPInfo.FNonce, new byte[8], false, true);
      l.Add(SBASN1.WritePrimitive((byte)2, FTSPInfo.FNonce));
    }
    l.Add(SBASN1.WriteBoolean(FIncludeCertificates));
    s = SBASN1.WriteSequence(l);
    Request[0] = s;
    result = 0;
    return result;
  }

  /**
   * Wraps the plain RFC 3161 request in a signed message. Sign runs twice, once to learn the size
   * and once to fill a buffer of that size. If Sign throws, the signer is still freed and the
   * exception propagates.
   */
  protected final int CreateRequestCMS(byte[] HashedData, byte[][] Request)
  {
    int result;
    TSBInteger Sz = new TSBInteger();
    byte[] InnerRequest = new byte[0];
    byte[][] inner = new byte[][]{InnerRequest};
    CreateRequestRFC3161(HashedData, inner);
    InnerRequest = inner[0];
    TElMessageSigner Signer = new TElMessageSigner();
    try
    {
      Signer.SetHashAlgorithm(28929);
      Signer.SetCertStorage(FCertStorage);
      Signer.SetIncludeCertificates(true);
      Signer.SetUseUndefSize(false);
      // The handler runs after the defaults are set, so it can override the hash algorithm,
      // storage or other signer settings.
      if (FOnBeforeSign.method.code != null)
        FOnBeforeSign.invoke(this, Signer);
      TSBInteger.assign(0).fpcDeepCopy(Sz);
      // first call only reports the required size
      Signer.Sign(InnerRequest, Request[0], Sz, false);
      Request[0] = (byte[])system.fpc_setlength_dynarr_generic(Request[0], new byte[TSBInteger.assign(Sz)], false, true);
      result = Signer.Sign(InnerRequest, Request[0], Sz, false);
      // Trims the buffer to the length reported by the second pass.
      Request[0] = (byte[])system.fpc_setlength_dynarr_generic(Request[0], new byte[TSBInteger.assign(Sz)], false, true);
    }
    finally
    {
      Object[] os = new Object[]{Signer};
      SBUtils.FreeAndNil(os);
      Signer = (TElMessageSigner)os[0];
      InnerRequest = new byte[0];
    }
    return result;
  }

  /**
   * Produces SEQUENCE { SEQUENCE { hash OID }, OCTET STRING digest }, an AlgorithmIdentifier
   * without parameters. HashedData is used as is.
   */
  protected final byte[] MessageImprint(byte[] HashedData)
  {
    byte[] result;
    result = new byte[0];
    ArrayList list = new ArrayList();
    list.Add(SBASN1.WriteOID(SBConstants.GetOIDByHashAlgorithm(FHashAlgorithm)));
    result = SBASN1.WriteSequence(list);
    ArrayList l = new ArrayList();
    l.Add(result);
    l.Add(SBASN1.WriteOctetString(HashedData));
    result = SBASN1.WriteSequence(l);
    return result;
  }

  /**
   * Accepts raw DER, base64 or base64 Unicode text. Returns 83973 for a malformed reply, the
   * ParseCMS result, 8204 when certificate validation rejects, or 0 when there is only a status or
   * when parsing throws. The server status and failInfo come back through ServerResult and
   * FailureInfo.
   */
  protected final int ProcessReply(byte[] Reply, int[] ServerResult, int[] FailureInfo, byte[][] ReplyCMS)
  {
    int result;
    byte[] TmpBuf;
    int TmpBufSize;
    ReplyCMS[0] = null;
    TmpBuf = new byte[0];
    try
    {
      TmpBufSize = Reply != null ? Reply.length : 0;
      if (!SBPEM.IsBase64UnicodeSequence(Reply))
      {
        if (!SBPEM.IsBase64Sequence(Reply))
          TmpBuf = Reply;
        else
        {
          // A buffer the length of the input is enough, because base64 decodes to fewer bytes than
          // its text (8 characters give 6 bytes). It is trimmed to the decoded size afterwards.
          TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Reply != null ? Reply.length : 0], false, true);
          TmpBufSize = Reply != null ? Reply.length : 0;
          byte[][] decoded = new byte[][]{TmpBuf};
          int[] decodedSize = new int[]{TmpBufSize};
          SBEncoding.Base64Decode(Reply, decoded, decodedSize);
          TmpBuf = decoded[0];
          TmpBufSize = decodedSize[0];
          TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[TmpBufSize], false, true);
        }
      }
      else
      {
        TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Reply != null ? Reply.length : 0], false, true);
        TmpBufSize = Reply != null ? Reply.length : 0;
        byte[][] decoded = new byte[][]{TmpBuf};
        int[] decodedSize = new int[]{TmpBufSize};
        SBEncoding.Base64UnicodeDecode(Reply, decoded, decodedSize);
        TmpBuf = decoded[0];
        TmpBufSize = decodedSize[0];
        TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[TmpBufSize], false, true);
      }
      // Default result, kept by every break taken before a token is parsed.
      result = 83973;
      ReplyCMS[0] = SBUtils.EmptyArray();
      ServerResult[0] = 0;
      FailureInfo[0] = 0;
      try
      {
        TElASN1ConstrainedTag ASN = new TElASN1ConstrainedTag();
        // set when the reply carries a status but no time-stamp token
        boolean statusOnly = false;
        try
        {
          // A single-pass loop used as a breakable block. Every break before the token leaves
          // result at 83973 and returns it, because statusOnly stays false.
          do
          {
            int TSZ;
            try
            {
              // A return of -1 and a thrown parse error both count as a malformed reply.
              int RespLen = ASN.LoadFromBufferSingle(TmpBuf);
              if (RespLen == -1)
                break;
            }
            catch (Throwable e)
            {
              break;
            }
            if (!(ASN.GetCount() != 0))
              break;
            // Field is the TimeStampResp and Sequence is its PKIStatusInfo, whose first element
            // must be an INTEGER (tag 2) holding the status.
            TElASN1ConstrainedTag Field = (TElASN1ConstrainedTag)ASN.GetField(0);
            if (Field == null || !Field.GetIsConstrained() || !(Field.GetCount() >= 1))
              break;
            TElASN1ConstrainedTag Sequence = (TElASN1ConstrainedTag)Field.GetField(0);
            if (Sequence == null || !Sequence.GetIsConstrained())
              break;
            TElASN1CustomTag Param = Sequence.GetField(0);
            if (Param == null || Param.GetIsConstrained() || !((Param.GetTagId() & 0xff) == 2))
              break;
            ServerResult[0] = SBASN1Tree.ASN1ReadInteger((TElASN1SimpleTag)Param);
            // A constructed second element is taken as statusString and skipped, so that failInfo
            // (BIT STRING, tag 3) is looked for at index 1 or 2.
            Param = Sequence.GetField(1);
            if (Param != null && Param.GetIsConstrained())
            {
              Param = Sequence.GetField(2);
            }
            if (Param != null && !Param.GetIsConstrained() && (Param.GetTagId() & 0xff) == 3)
              FailureInfo[0] = SBASN1Tree.ASN1ReadInteger((TElASN1SimpleTag)Param);
            // The second element of the response is the token; without it, the reply is status
            // only.
            Sequence = (TElASN1ConstrainedTag)Field.GetField(1);
            if (Sequence == null || !Sequence.GetIsConstrained())
            {
              statusOnly = true;
              break;
            }
            // Two-pass save: size 0 first gets the needed length, the second pass writes, and the
            // final SetLength trims to the bytes written.
            TSZ = 0;
            ReplyCMS[0] = (byte[])system.fpc_setlength_dynarr_generic(ReplyCMS[0], new byte[TSZ], false, true);
            byte[][] cms = new byte[][]{ReplyCMS[0]};
            int[] cmsSize = new int[]{TSZ};
            Sequence.SaveToBuffer(cms, cmsSize);
            ReplyCMS[0] = cms[0];
            TSZ = cmsSize[0];
            ReplyCMS[0] = (byte[])system.fpc_setlength_dynarr_generic(ReplyCMS[0], new byte[TSZ], false, true);
            cms = new byte[][]{ReplyCMS[0]};
            cmsSize = new int[]{TSZ};
            Sequence.SaveToBuffer(cms, cmsSize);
            ReplyCMS[0] = cms[0];
            TSZ = cmsSize[0];
            ReplyCMS[0] = (byte[])system.fpc_setlength_dynarr_generic(ReplyCMS[0], new byte[TSZ], false, true);
            // Must be set before ParseCMS so that parsing honours tsoIgnoreBadSignature.
            FTSPInfo.SetIgnoreBadSignature((GetOptions() & SBTSPClient.tsoIgnoreBadSignature) == SBTSPClient.tsoIgnoreBadSignature);
            result = FTSPInfo.ParseCMS(ReplyCMS[0]);
            // Validation runs only when parsing succeeded, certificates were requested and bad
            // signatures are not ignored.
            if (result != 0 || !GetIncludeCertificates() || FTSPInfo.GetIgnoreBadSignature())
              break;
            TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
            int Reason = 0;
            boolean DoContinue = true;
            TSBCertificateValidity[] validityOut = new TSBCertificateValidity[]{Validity};
            int[] reasonOut = new int[]{Reason};
            boolean[] continueOut = new boolean[]{DoContinue};
            TriggerCertificateValidate(FTSPInfo.GetSignerCertificate(), FTSPInfo.GetCertificates(), validityOut, reasonOut, continueOut);
            Validity = validityOut[0];
            Reason = reasonOut[0];
            DoContinue = continueOut[0];
            // Because DoContinue defaults to true, a rejection needs a handler that both reports a
            // non-first validity and clears DoContinue.
            if (Validity.fpcOrdinal() != 0 && !DoContinue)
              result = 8204;
          } while(false);
        }
        finally
        {
          // Freed on every break and on exceptions.
          ASN.Free();
        }
        // Status-only replies fall through to result 0, so callers must check ServerResult
        // themselves.
        if (!statusOnly)
          return result;
      }
      catch (Throwable e)
      {
        // Any exception during parsing, including one from ParseCMS or the event, is reported
        // through these values with result 0.
        ServerResult[0] = 2;
        FailureInfo[0] = 25;
      }
      result = 0;
    }
    finally
    {
      TmpBuf = new byte[0];
    }
    return result;
  }

  /**
   * Checks run in a fixed order and only the first failure is reported: nonce (83975), then
   * imprint (83974), then certificates present although not requested (83976). Both nonces pass
   * through TrimZeros before comparing. tsoIgnoreBadNonce skips the nonce check.
   */
  protected final int MatchTSPRequirements(byte[] HashedData)
  {
    int result;
    result = 0;
    int options = GetOptions();
    if ((options & SBTSPClient.tsoIgnoreBadNonce) != 0
      || SBUtils.CompareMem(SBUtils.TrimZeros(FTSPInfo.GetNonce()), 
          SBUtils.TrimZeros(FTSPInfo.GetResponseNonce())))
    {
      if (!ValidateImprint(FHashAlgorithm, HashedData, FTSPInfo.FMessageImprint))
        result = 83974;
      else
        if (!GetIncludeCertificates() && GetTSPInfo().GetCertificates().GetCount() > 0)
          result = 83976;
    }
    else
    {
      result = 83975;
    }
    return result;
  }

  /**
   * Owner is not used. FTSPInfo gets a back-reference to this client. Defaults are certificates
   * requested, no options, RFC 3161 format and an empty policy.
   */
  public TElCustomTSPClient(TObject Owner)
  {
    FTSPInfo = new TElClientTSPInfo();
    FTSPInfo.FOwner = this;
    SetIncludeCertificates(true);
    FHashAlgorithm = 28929;
    FReqPolicy = SBUtils.EmptyBuffer();
    FOptions = 0;
    FRequestFormat = SBTSPClient.tsfRFC3161;
  }

  public TElCustomTSPClient()
  {
    this(null);
  }

  /**
   * Only FTSPInfo is freed; the cert storage and event handlers are left alone.
   */
  @Override
  public void Destroy()
  {
    Object[] os = new Object[]{FTSPInfo};
    SBUtils.FreeAndNil(os);
    FTSPInfo = (TElClientTSPInfo)os[0];
    super.Destroy();
  }

  /**
   * Subclasses send the request to a server and fill Reply, normally by way of CreateRequest,
   * ProcessReply and MatchTSPRequirements.
   */
  public abstract int Timestamp(byte[] Data, TElTSPReply Reply);

  public TElClientTSPInfo GetTSPInfo() {  TElClientTSPInfo result = FTSPInfo; return result;  } 

  public int GetHashAlgorithm() {  int result = FHashAlgorithm; return result;  } 

  public void SetHashAlgorithm(int v) {  FHashAlgorithm = v;  } 

  public boolean GetIncludeCertificates() {  boolean result = FIncludeCertificates; return result;  } 

  public void SetIncludeCertificates(boolean v) {  FIncludeCertificates = v;  } 

  /**
   * Returns the stored array itself, so changes made by the caller affect later requests.
   */
  public byte[] GetReqPolicy() {  byte[] result = new byte[0]; result = FReqPolicy; return result;  } 

  public void SetReqPolicy(byte[] v) {  FReqPolicy = v;  } 

  public int GetOptions() {  int result = FOptions; return result;  } 

  public void SetOptions(int v) {  FOptions = v;  } 

  public int GetRequestFormat() {  int result = FRequestFormat; return result;  } 

  public void SetRequestFormat(int v) {  FRequestFormat = v;  } 

  public TElCustomCertStorage GetCertStorage() {  TElCustomCertStorage result = FCertStorage; return result;  } 
  public final void SetCertStorage(TElCustomCertStorage v) {  FCertStorage = v;  } 

  /**
   * The event getters return copies, so changing the returned object does not rebind the handler;
   * use the setter.
   */
  public TSBCertificateValidationEvent GetOnCertificateValidate() {  TSBCertificateValidationEvent result = new TSBCertificateValidationEvent(); FOnCertificateValidate.fpcDeepCopy(result); return result;  } 

  public void SetOnCertificateValidate(TSBCertificateValidationEvent v) {  v.fpcDeepCopy(FOnCertificateValidate);  } 

  public TSBTSPBeforeSignEvent GetOnBeforeSign() {  TSBTSPBeforeSignEvent result = new TSBTSPBeforeSignEvent(); FOnBeforeSign.fpcDeepCopy(result); return result;  } 

  public void SetOnBeforeSign(TSBTSPBeforeSignEvent v) {  v.fpcDeepCopy(FOnBeforeSign);  } 

  /**
   * Base target for Create, which returns null; subclasses can declare their own static method
   * with this name.
   */
  public static TElCustomTSPClient Create__fpcvirtualclassmethod__(Class<? extends TElCustomTSPClient> Self)
  {
    return null;
  }

 
  /**
   * Looks up the method named above on Self by reflection and calls it with no arguments, so the
   * result depends on the class passed in.
   */
  public static TElCustomTSPClient Create(Class<? extends TElCustomTSPClient> Self)
  {
    TElCustomTSPClient result;
    VirtualClassMethodPv pv = new VirtualClassMethodPv();

    VirtualClassMethodPv source = new VirtualClassMethodPv(Self,"Create__fpcvirtualclassmethod__",new Class[]{Class.class});
    source.fpcDeepCopy(pv);
    result = pv.invoke();
    return result;
  }

  static public void fpc_init_typed_consts_helper()
  {
  }

  private final static class VirtualClassMethodPv extends FpcBaseProcVarType
  {
      public VirtualClassMethodPv(Object Instance__ProcVar, String MethodName, Class[] Argument)
      {
            super(Instance__ProcVar, MethodName, Argument);
      }

      public VirtualClassMethodPv(TMethod m)
      {
            super(m);
      }

      public VirtualClassMethodPv()
      {
            super();
      }

      /**
       * Casts whatever the bound method returns to TElCustomTSPClient.
       */
      public final TElCustomTSPClient invoke()
      {
          TElCustomTSPClient result = (TElCustomTSPClient)invokeObjectFunc(new Object[]{});
          return result;
      }

  }
  static 
  {
      fpc_init_typed_consts_helper();
  }
}
