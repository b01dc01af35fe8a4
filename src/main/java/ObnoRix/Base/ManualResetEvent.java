/*
 * Event that stays signalled once set until it is reset; waiters poll the flag every 50 ms, and
 * each read or write of the flag happens under the same lock.
 */
package ObnoRix.Base;

import java.util.concurrent.locks.ReentrantLock;

import org.freepascal.rtl.TObject;

public class ManualResetEvent extends TObject
{
  ReentrantLock FMtx = new ReentrantLock();
  
  boolean FSignaled;
  
  @Override
  public void Destroy()
  {
    // The lock is passed in a one-element array so that FreeAndNil can replace the reference, and
    // whatever it leaves there is written back to FMtx.
    Object[] mtxRef = new Object[1];
    mtxRef[0] = this.FMtx;
    SBUtils.FreeAndNil(mtxRef);
    this.FMtx = ((ReentrantLock)mtxRef[0]);
  }
  
  public final boolean Set()
  {
    boolean result;
    this.FMtx.lock();
    try
    {
      this.FSignaled = true;
      result = true;
    } finally {
      this.FMtx.unlock();
    }
    return result;
  }
  
  // Polls the signal state every 50 ms until it is set or the timeout runs out
  public final boolean WaitOne(int Timeout) throws InterruptedException
  {
    boolean result = false;
    // The signal is checked once more after the last, possibly shorter, sleep.
    int remaining = Timeout;
    
    while (true)
    {
      short i;
      this.FMtx.lock();
      try
      {
        i = 0;

        // Breaking out from inside the try still runs the finally block, so the lock is released
        // before the method returns true.
        if (this.FSignaled)
        {
          i = 2;
          result = true;
          break;
        }
      } finally {
        this.FMtx.unlock();
      }
      
      if (i == 0)
      {
        // With a Timeout of 120, the loop sleeps 50, 50 and 20 ms while remaining drops to 70, 20
        // and -30, then checks once more and returns false; with 0, it checks once without
        // sleeping.
        if (remaining <= 0)
          break;
        Thread.sleep(Math.min(50L, remaining));
        remaining -= 50;
      }
    }
    
    return result;
  }
  
  /**
   * Polls with no time limit, so it returns only once the event is signalled, and the result is
   * then always true.
   */
  public final boolean WaitOne()
    throws InterruptedException
  {
    boolean result = true;
    
    while (true)
    {
      short i;
      this.FMtx.lock();
      try
      {
        i = 0;
        
        if (this.FSignaled) {
          i = 2;
        }
      } finally {
        this.FMtx.unlock();
      }
      
      if (i != 0)
        break;
      Thread.sleep(50L);
    }
    
    return result;
  }
  
  public final boolean Reset()
  {
    boolean result;
    this.FMtx.lock();
    try
    {
      this.FSignaled = false;
      result = true;
    } finally {
      this.FMtx.unlock();
    }
    return result;
  }
  
  public ManualResetEvent()
  {
    this.FSignaled = false;
  }
  
  public ManualResetEvent(boolean InitialState)
  {
    this.FSignaled = InitialState;
  }
  
  static {
    fpc_init_typed_consts_helper();
  }
  
  public static void fpc_init_typed_consts_helper() {}
}
