/*
 * Wraps one blocking java.net TCP connection behind integer status codes instead of exceptions.
 * SetAddress and SetPort give the target, Connect opens FSocket, and Send and Receive then use it
 * until Close drops it. Connect, Send and Receive return 0 on success. A failed Connect closes its
 * half-made socket itself, and Destroy closes too.
 */
package ObnoRix.Base;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.freepascal.rtl.TObject;

/** A plain TCP client. Errors: 10060 timed out, 10061 connect failed, 10054 connection closed or broken. */
public class TElSocket extends TObject
{
	String FAddress = "";
	int FPort;
	int FSocketType;
	/**
	 * Null until Connect succeeds and again after Close; Send and Receive need it set.
	 */
	Socket FSocket;

	public void SetSocketType(int Value) {  FSocketType = Value;  }

	public void SetAddress(String Value) {  FAddress = Value;  }

	public void SetPort(int Value) {  FPort = Value;  }

	/** Timeout in milliseconds, 0 = none. */
	public int Connect(int Timeout)
	{
		try
		{
			FSocket = new Socket();
			FSocket.connect(new InetSocketAddress(FAddress, FPort), Timeout);
			// The same Timeout also bounds each later read, so Receive reports a timeout instead
			// of blocking; 0 leaves reads unbounded.
			FSocket.setSoTimeout(Timeout);
			return 0;
		}
		catch (IOException e)
		{
			// Drops the socket created above, so a failed attempt leaves FSocket null.
			Close(true);
			return e instanceof SocketTimeoutException ? 10060 : 10061;
		}
	}

	public int Send(byte[] Data, int Offset, int Len, int[] Sent)
	{
		try
		{
			FSocket.getOutputStream().write(Data, Offset, Len);
			// write either sends all Len bytes or throws, so a success reports the whole length.
			Sent[0] = Len;
			return 0;
		}
		catch (IOException e)
		{
			return 10054;
		}
	}

	/** Reads up to MaxLen bytes into Data[0] from index 0. */
	public int Receive(byte[][] Data, int MaxLen, int[] Received)
	{
		try
		{
			Received[0] = FSocket.getInputStream().read(Data[0], 0, MaxLen);
			// read returns -1 at end of stream, which is reported as a closed connection; 0 bytes
			// comes back only when MaxLen is 0.
			return Received[0] < 0 ? 10054 : 0;
		}
		catch (IOException e)
		{
			return e instanceof SocketTimeoutException ? 10060 : 10054;
		}
	}

	public void Close(boolean Forced)
	{
		try
		{
			if (FSocket != null)
				FSocket.close();
		}
		catch (IOException e)
		{
		}
		// Cleared even when close throws, so a second Close or Destroy does nothing.
		FSocket = null;
	}

	@Override
	public void Destroy()
	{
		Close(true);
		super.Destroy();
	}
}
