// Stand-in for the suite's library (com.valtarex.lib): a thread that calls performTask every
// interval until it is stopped, then cleanup.
package com.valtarex.lib.util;

public abstract class ThreadContinuous extends Thread
{
    private final long interval;
    private volatile boolean running = true;

    public ThreadContinuous(long intervalMs)
    {
        interval = intervalMs;
        setDaemon(true);
    }

    protected abstract void performTask();

    /** Runs once the thread has stopped. */
    protected void cleanup()
    {
    }

    public void run()
    {
        try
        {
            while (running)
            {
                performTask();
                if (running && interval > 0)
                    Thread.sleep(interval);
            }
        }
        catch (InterruptedException e)
        {
        }
        finally
        {
            cleanup();
        }
    }

    public void stopThread()
    {
        running = false;
        if (Thread.currentThread() != this)
            interrupt();
    }

    public void stopThreadAndWait(long timeoutMs) throws InterruptedException
    {
        stopThread();
        if (Thread.currentThread() != this)
            join(timeoutMs);
    }
}
