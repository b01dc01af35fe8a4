package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElPKCS7TimestampAndCRL extends TObject
{
	byte[] FEncodedTimestamp = new byte[0];
	byte[] FEncodedCRL = new byte[0];
	byte[] FEncodedValue = new byte[0];

	/** The DER of the whole TimeStampAndCRL element as found in the message. */
	public byte[] GetEncodedValue() {  return FEncodedValue;  }

	public byte[] GetEncodedTimestamp() {  return FEncodedTimestamp;  }

	public void SetEncodedTimestamp(byte[] Value) {  FEncodedTimestamp = Value;  }

	public byte[] GetEncodedCRL() {  return FEncodedCRL;  }

	public void SetEncodedCRL(byte[] Value) {  FEncodedCRL = Value;  }
}
