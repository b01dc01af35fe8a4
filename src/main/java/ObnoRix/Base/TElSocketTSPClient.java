/*
 * Gets a time stamp for already hashed data by talking to a server over a socket. Timestamp clears
 * the reply and closes any earlier connection, then connects with the address, port and timeout
 * held in fields set through the accessors. It builds the request with CreateRequest, sends it as
 * a length-prefixed frame, and reads back a 4-byte length and then the body. The body's first byte
 * decides whether ProcessReply and MatchTSPRequirements run or an error code is returned. The
 * client owns its socket and frees it in Destroy.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSocketTSPClient extends TElCustomTSPClient 
{  
protected  String FAddress = "";
/**
 * Port defaults to 318 and the timeout to 0 (set in the constructor); Timestamp pushes the address
 * and port to the socket on every call, so later setter calls take effect on the next request.
 */
protected  int FPort = 318;
protected  int FSocketTimeout;

protected  TElSocket FSocket = new TElSocket();

protected  String FErrorMessage;

/**
 * Closes any connection left from an earlier call so Timestamp can connect again; errors thrown by
 * the close are swallowed so they cannot abort the new request.
 */
protected final void PrepareSocket()
{
    try 
	{ 
		FSocket.Close(true); 
	} 
	catch(Throwable e) 
	{ 
	//ignore 
	}      
      
}

public TElSocketTSPClient(TObject Owner)
{
	super(Owner);
    FSocket.SetSocketType(0);
    FSocketTimeout = 0;
    FErrorMessage = "";
	
}

public TElSocketTSPClient()
{
	this(null);
}

/**
 * Passes the socket through a one-element array so FreeAndNil can clear the field, then runs the
 * base destruction.
 */
public  void Destroy(){ Object[] socketRef = new Object[] { FSocket }; SBUtils.FreeAndNil(socketRef); FSocket = (TElSocket) (socketRef[0]); super.Destroy();}

/**
 * Returns 0 on success or the first nonzero code from connecting, building, sending, receiving,
 * frame checks or reply processing; Reply is cleared first, so an early return leaves it empty.
 */
public int Timestamp(byte[] HashedData, TElTSPReply Reply)
{
    int result = 0;
    
    byte[] Request = new byte[0];
    byte[] Buf = new byte[0];
    byte[] RespBuf = new byte[0];
    byte[] TmpBuf = new byte[0];

    Reply.ServerResult = 0;
    Reply.FailureInfo = 0;
    Reply.ReplyCMS = SBUtils.EmptyArray();
    

    try 
	{
    	FErrorMessage = "";
        PrepareSocket();      
        FSocket.SetAddress( FAddress );
        FSocket.SetPort( FPort );
    
        result = FSocket.Connect(FSocketTimeout);
        if  (result != 0) return result;
    
        byte[][] RequestRef = new byte[][] { Request };
        result = CreateRequest(HashedData, RequestRef);
        Request = RequestRef[0];
        if  (result != 0) return result;
    
        // Frame: 4-byte big-endian length, then a flag byte followed by the payload
        int Len = (Request == null ? 0 : Request.length) + 1;
        // Len counts the flag byte plus the request: a 40-byte request gives Len 41, header bytes
        // 00 00 00 29 and a 45-byte buffer.
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Len + 4] , false, true);
        Buf[0] = (byte)((Len >>> 24) & 0xff) ;
        Buf[1] = (byte)((Len >>> 16) & 0xff) ;
        Buf[2] = (byte)((Len >>> 8) & 0xff) ;
        Buf[3] = (byte)(Len & 0xff) ;      
        
        Buf[4] = 0 ;      
        SBUtils.Move(Request, 0, Buf, 5, Len - 1);
    
        int Ptr = 0, Left = Len + 4;
        int Done = 0;
        // Send may write only part of what is asked, so Ptr and Left advance by Done until all Len
        // + 4 bytes are out.
        while  (Left > 0)
        {
            int[] DoneRef = new int[] { Done };
            result = FSocket.Send(Buf, Ptr, Left, DoneRef);
            Done = DoneRef[0];
            if  (result != 0) return result;
            
            Ptr += Done;
            Left -= Done;
        }
    
        Ptr = 0;
        Left = 4;
        // Reads the 4-byte reply length, possibly in several pieces, into the front of Buf, which
        // is large enough from the send step.
        while  (Left > 0)
        {
            TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[4] , false, true) ;
            byte[][] TmpBufRef = new byte[][] { TmpBuf };
            int[] DoneRef = new int[] { Done };
            result = FSocket.Receive(TmpBufRef, Left, DoneRef);
            TmpBuf = TmpBufRef[0];
            Done = DoneRef[0];
            if  (result != 0) return result;
            
            SBUtils.Move(TmpBuf, 0, Buf, Ptr, Done);
            Ptr += Done;
            Left -= Done;
        }
    
        Len = (((((Buf[0] & 0xff)) << 24) | ((Buf[1] & 0xff)) << 16)| ((Buf[2] & 0xff)) << 8)| ((Buf[3] & 0xff)) ;
        // A length above 65535 is rejected before Buf is resized; a zero length would leave no
        // flag byte and gets a separate code.
        if  (Len > 0xFFFF)
        {
            result = 81922 ;
            return result;
        }
    
        if  (Len < 1)
        {
            result = 81921 ;
            return result;
        }
    
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[Len] , false, true) ;
        Ptr = 0;
        Left = Len;
        // Each chunk lands at the start of TmpBuf and is copied into Buf at offset Ptr.
        while  (Left > 0)
        {
            TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len] , false, true) ;
            byte[][] TmpBufRef = new byte[][] { TmpBuf };
            int[] DoneRef = new int[] { Done };
            result = FSocket.Receive(TmpBufRef, Left, DoneRef);
            TmpBuf = TmpBufRef[0];
            Done = DoneRef[0];
            if  (result != 0) return result;
            
            SBUtils.Move(TmpBuf, 0, Buf, Ptr, Done);
            Ptr += Done;
            Left -= Done;
        }
    
        // The first byte is the flag and the rest is the payload: 5 means a reply, 6 means error
        // text kept for GetErrorMessage, and any other value gives 81923.
        int Flag = Buf[0] & 0xff ;
        RespBuf = SBUtils.CloneBuffer(Buf, 1, Len - 1);
        if  ( Flag == 5)
        {
            int[] ReplyServerResult = new int[] { Reply.ServerResult }; 
            int[] ReplyFailureInfo = new int[] { Reply.FailureInfo }; 
            byte[][] ReplyCMS = new byte[1][];
            system.fpc_initialize_array_dynarr(ReplyCMS, 0);
        
            result = ProcessReply(RespBuf, ReplyServerResult, ReplyFailureInfo, ReplyCMS);
        
        Reply.ServerResult = ReplyServerResult[0]; 
        Reply.FailureInfo = ReplyFailureInfo[0]; 
        Reply.ReplyCMS = ReplyCMS[0];
            // With a nonzero code or an empty CMS, return without checking; otherwise the reply is
            // matched against HashedData.
            if  (result != 0 || Reply.ReplyCMS.length == 0) return result;
            
            result = MatchTSPRequirements(HashedData);
        }
        else
        if  ( Flag == 6)
        {
            FErrorMessage = SBUtils.StringOfBytes(RespBuf);
            result = 81924;
        }
        else
        {
            result = 81923;
        }
    } 
	finally 
	{
        // Runs on every exit, including early returns, so all working buffers are dropped.
        RespBuf = new byte [] {};
        TmpBuf = new byte [] {};      
        Request = new byte [] {};
        Buf = new byte []{};
    }
    
    return result;
}

public TElSocket GetSocket() 
{ 
TElSocket result;
 result = FSocket; return result; } 

public String GetErrorMessage() 
{ 
String result = "";
 result =  FErrorMessage;  return result; }

public String GetAddress() 
{ 
String result = "";
 result = FAddress; return result; } 

public void SetAddress(String value) 
{ 
 FAddress = value;  } 

public int GetPort() 
{ 
int result = 0;
 result = FPort; return result; } 

public void SetPort(int value) 
{ 
 FPort = value;  } 

public int GetSocketTimeout() 
{ 
int result = 0;
 result = FSocketTimeout; return result; } 

public void SetSocketTimeout(int value) 
{ 
 FSocketTimeout = value;  } 

/**
 * Looks up the class method named Create__fpcvirtualclassmethod__ on the given class and invokes
 * it, so that class's own version builds the instance; this class's version returns a client with
 * no owner.
 */
public static TElSocketTSPClient Create (Class<? extends TElCustomTSPClient> _class)
{ VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar(); new VirtualClassMethodProcVar(_class, "Create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(procVar); return procVar.invoke();}         public static TElSocketTSPClient Create__fpcvirtualclassmethod__ (Class<? extends TElCustomTSPClient> _class)
{  return new TElSocketTSPClient();}

    static 
	{
        fpc_init_typed_consts_helper();
	}

    public static void fpc_init_typed_consts_helper()
    {
    }

    /**
     * Wraps a method reference so invoke can call it with no arguments and cast the result to this
     * client type.
     */
    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
    {
        public VirtualClassMethodProcVar(Object instance, String methodName, Class[] argumentTypes)
        {
            super(instance, methodName, argumentTypes);
        }

        public VirtualClassMethodProcVar(TMethod m)
        {
            super(m);
        }

        public VirtualClassMethodProcVar()
        { 
        }

        public final TElSocketTSPClient invoke()
        {
            Object[] noargs = {};
            return (TElSocketTSPClient) this.invokeObjectFunc(noargs);
        }
    }
}
