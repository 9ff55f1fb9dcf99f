/*
 * Job that registers a push-notification key with the server by handing the request to a
 * ControlMessageJobHandler instead of sending it itself. It runs on the global slice and needs no
 * work at scheduling time. An optional callback runs when this job completes.
 */
package obverix.omlib.jobs;

import com.google.gson.annotations.SerializedName;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;

/**
 * This job schedules the upload of a push registration key to the server.
 */
public class PushRegistrationJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "push-registration";

    @SerializedName("pushType")
    public String pushType;
    @SerializedName("pushKey")
    public String pushKey;

    /**
     * Marked transient, so Gson leaves it out; a job rebuilt from its serialized form has no
     * callback.
     */
    private transient Runnable synchronousCallback;

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public long getSlice() {
        return DurableJobHandler.GLOBAL_SLICE;
    }

    public PushRegistrationJobHandler() {
        this.synchronousCallback = null;
    }

    /**
     * Create a job handler which will run the given callback once the job completes.
     * This callback will run in the job handler thread.
     */
    public PushRegistrationJobHandler(Runnable synchronousCallback) {
        this.synchronousCallback = synchronousCallback;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit) {
    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        //enqueue actual push key registration
        LDProtocols.LDRegisterPushNotificationKeyRequest req = new LDProtocols.LDRegisterPushNotificationKeyRequest();
        req.PushKey = new LDProtocols.LDPushKey();
        req.PushKey.Type = pushType;
        req.PushKey.Key = pushKey;

        // perform only enqueues the control job and returns null, so this job's completion and its
        // callback do not wait for the key to reach the server.
        ControlMessageJobHandler sendJob = new ControlMessageJobHandler(req);
        client.getDurableJobProcessor().scheduleJob(sendJob);
        return null;
    }

    @Override
    public void requestComplete(LongdanClient client, Object result, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        if (synchronousCallback != null && synchronousCallback instanceof Runnable) {
            synchronousCallback.run();
        }
    }
}
