/*
 * Tests ManualResetEvent: a Set from another thread releases a timed WaitOne, an unset event times
 * out, and a set event answers a zero-length wait at once.
 */
package ObnoRix.Base;

import static org.junit.Assert.*;

import org.junit.Test;

public class ManualResetEventTest
{
	@Test
	public void SetWakesWaitingThread() throws Exception
	{
		ManualResetEvent ev = new ManualResetEvent();
		Thread setter = new Thread(() -> {
			try
			{
				Thread.sleep(70);
			}
			catch (InterruptedException e) {}
			ev.Set();
		});
		setter.start();
		// set during the last 50 ms sleep, before the timeout runs out
		assertTrue(ev.WaitOne(100));
		setter.join();
	}

	@Test
	public void WaitTimesOutWhenNotSet() throws Exception
	{
		ManualResetEvent ev = new ManualResetEvent(true);
		ev.Reset();
		long start = System.nanoTime();
		assertFalse(ev.WaitOne(120));
		// Accepts any wait of at least 90 ms, which is 30 ms below the requested 120.
		assertTrue(System.nanoTime() - start >= 90_000_000L);
		ev.Set();
		assertTrue(ev.WaitOne(0));
	}
}
