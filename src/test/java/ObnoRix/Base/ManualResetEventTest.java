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
				Thread.sleep(60);
			}
			catch (InterruptedException e) {}
			ev.Set();
		});
		setter.start();
		assertTrue(ev.WaitOne(2000));
		setter.join();
	}

	@Test
	public void WaitTimesOutWhenNotSet() throws Exception
	{
		ManualResetEvent ev = new ManualResetEvent(true);
		ev.Reset();
		long start = System.nanoTime();
		assertFalse(ev.WaitOne(120));
		assertTrue(System.nanoTime() - start >= 90_000_000L);
		// below one 50 ms poll there is no check at all
		ev.Set();
		assertFalse(ev.WaitOne(40));
	}
}
