/*
 * Blocks a caller in await for a countdown that other threads can pause, resume or end early, all
 * through one monitor. pause subtracts the elapsed time from the remainder and sends the waiter
 * into an untimed wait. resume restarts timed waiting on that remainder, and release ends the wait
 * at once.
 */
package com.obbelia.android;

public final class PausableTimer
{
    private final Object lock = new Object();
    private volatile boolean timed = true;
    private volatile boolean released = false;
    private volatile long remainingMillis;
    private volatile long startedAt = -1;

    public PausableTimer(long millisToWait)
    {
        this.remainingMillis = millisToWait;
    }

    public final void await() throws InterruptedException
    {
        startedAt = System.currentTimeMillis();
        synchronized (lock)
        {
            while (!released)
            {
                if (timed)
                {
                    released = true;
                    // released is set first so the loop ends when this wait returns, unless pause
                    // or resume clears it meanwhile; Math.max keeps the timeout at least 1 ms
                    // because wait(0) would block with no timeout.
                    lock.wait(Math.max(1, remainingMillis));
                }
                else
                {
                    lock.wait();
                }
            }
        }
        timed = false;
    }

    public final void release()
    {
        synchronized (lock)
        {
            released = true;
            timed = false;
            lock.notifyAll();
        }
    }

    public final void pause()
    {
        synchronized (lock)
        {
            if (timed)
            {
                timed = false;
                released = false;
                long currentTime = System.currentTimeMillis();
                if (startedAt > 0)
                {
                    // For example, a 5000 ms timer paused 2000 ms after starting keeps 3000 ms;
                    // while startedAt is still -1, nothing is subtracted.
                    remainingMillis -= (currentTime - startedAt);
                }
                startedAt = currentTime;
                lock.notifyAll();
            }
        }
    }

    public final void resume()
    {
        synchronized (lock)
        {
            if (!timed)
            {
                startedAt = System.currentTimeMillis();
                timed = true;
                released = false;
                lock.notifyAll();
            }
        }
    }
}
