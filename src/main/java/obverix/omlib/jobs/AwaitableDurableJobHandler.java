/*
 * Base for durable jobs whose caller can block until the job completes. requestComplete sets a
 * volatile flag under a lock and wakes every waiter, while await loops until that flag is set.
 * These jobs run in the global slice, do nothing before scheduling, and are kept when
 * reconstituted. A subclass that overrides requestComplete must call super, or its waiters are
 * never released.
 */
package obverix.omlib.jobs;

import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;

public abstract class AwaitableDurableJobHandler<TResult> implements DurableJobHandler<TResult> {
    public static final String TYPE = "awaitable";
    private volatile boolean mComplete;
    private final Object mLock = new Object();

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public long getSlice() {
        return DurableJobHandler.GLOBAL_SLICE;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        /* no op */
    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    @Override
    public void requestComplete(LongdanClient client, TResult result, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        synchronized (mLock) {
            mComplete = true;
            mLock.notifyAll();
        }
    }

    public void await() {
        // Checking mComplete again inside the lock before waiting means a notifyAll that lands
        // between the loop test and wait is not missed; interrupts are swallowed, so only
        // completion ends the loop.
        while (!mComplete) {
            try {
                synchronized (mLock) {
                    if (!mComplete) {
                        mLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                // noop
            }
        }
    }
}
