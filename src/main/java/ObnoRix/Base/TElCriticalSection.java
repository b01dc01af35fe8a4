/*
 * Wraps a ReentrantLock, so the same thread may call Acquire again but must call Release once for
 * each Acquire.
 */
package ObnoRix.Base;

import java.util.concurrent.locks.ReentrantLock;

public class TElCriticalSection
{
	protected final ReentrantLock FLock = new ReentrantLock();

	public TElCriticalSection() {}

	public void Acquire()
	{
		FLock.lock();
	}

	public void Release()
	{
		FLock.unlock();
	}
}
