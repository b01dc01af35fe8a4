/*
 * Exception for a host name that resolved with an unacceptable security status; it keeps the raw
 * status byte and builds its message by looking that status up in a static table of names.
 */
package ObnoRix.Base;

import org.freepascal.rtl.system;

public class EElDNSSECSecurityFailureError extends EElDNSSECError
{
  /**
   * Raw status byte passed to the status constructor; the other constructors leave it 0.
   */
  protected byte FStatus;
  
  static String[] SecurityStatuses;
  
  public EElDNSSECSecurityFailureError(byte AStatus)
  {
    // The index is ((status & 0xFF) - 1) & 0xFF, so statuses run from 1 to 8; for example, status
    // 4 gives index 3 and the message names BOGUS, while status 0 gives index 255, which is
    // outside the table.
    super(SBStrUtils.Format("Host name was resolved with unacceptable security status: %s", new Object[] { SecurityStatuses[(AStatus & 0xFF) - 1 & 0xFF] }), 42834);
    
    this.FStatus = AStatus;
  }
  
  public byte GetStatus()
  {
    byte result = this.FStatus;
    
    return result;
  }
  
  public EElDNSSECSecurityFailureError() {}
  
  public EElDNSSECSecurityFailureError(String Message)
  {
    super(Message);
  }
  
  public EElDNSSECSecurityFailureError(String Message, int Code)
  {
    super(Message, Code);
  }
  
  public EElDNSSECSecurityFailureError(String Message, int Code, boolean InsertCodeToErrorMessage) {
    super(Message, Code, InsertCodeToErrorMessage);
  }
  
  public EElDNSSECSecurityFailureError(String Message, Object[] Params) {
    super(Message, Params);
  }
  
  public EElDNSSECSecurityFailureError(String Message, Throwable Cause)
  {
    super(Message, Cause);
  }
  
  public EElDNSSECSecurityFailureError(Throwable Cause)
  {
    super(Cause);
  }
  
  static {
    // Names indexed by (status - 1)
    String[] statuses = new String[8];
    system.fpc_initialize_array_unicodestring(statuses, 0);
    // The table is filled after it is published to the static field, so it is complete before any
    // constructor can read it.
    SecurityStatuses = statuses;
    SecurityStatuses[0] = "INSECURE";
    SecurityStatuses[1] = "INDETERMINATE";
    SecurityStatuses[2] = "";
    SecurityStatuses[3] = "BOGUS";
    SecurityStatuses[4] = "";
    SecurityStatuses[5] = "";
    SecurityStatuses[6] = "";
    SecurityStatuses[7] = "SECURE";
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {}
}
