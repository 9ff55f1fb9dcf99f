/*
 * Declares a job whose perform method runs against a LongdanClient, may throw LongdanException,
 * and returns a TResult. The scheduling and completion hooks receive the client, database helper
 * and a PostCommit, and getSlice and getJobType identify the job.
 */
package obverix.omlib.client.interfaces;

import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;

public interface DurableJobHandler<TResult> {
    public static final String TAG = "Omlib-job";

    public static final long GLOBAL_SLICE = 314159265359L;
    
    public long getSlice();
    public String getJobType();
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit);
    public boolean onReconstitutedRequest();
    public TResult perform(LongdanClient client) throws LongdanException;
    public void requestComplete(LongdanClient client, TResult status, OMSQLiteHelper dbHelper, PostCommit postCommit);
}
