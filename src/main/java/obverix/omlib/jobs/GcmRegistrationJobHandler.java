/*
 * Gets a push token from the Google Instance ID API and schedules a ControlMessageJobHandler that
 * registers the token with the server. The registration therefore happens in a second job, and
 * this one only fetches the token. The job uses the global slice and can carry a callback that
 * requestComplete runs.
 */
package obverix.omlib.jobs;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;

/**
 * Registers this app instance for push notifications.
 */
public class GcmRegistrationJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "gcm-registration";
    /**
     * The sender id passed to InstanceID.getToken with the "GCM" scope.
     */
    static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Marked transient, so Java serialization and Gson's default settings skip it; only the
     * instance built with a callback can run one.
     */
    private transient Runnable synchronousCallback = null;

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public long getSlice() {
        return DurableJobHandler.GLOBAL_SLICE;
    }

    public GcmRegistrationJobHandler() {
        this.synchronousCallback = null;
    }

    public GcmRegistrationJobHandler(Runnable synchronousCallback) {
        this.synchronousCallback = synchronousCallback;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client,
            OMSQLiteHelper dbHelper, PostCommit postCommit) {
    }

    @Override
    public boolean onReconstitutedRequest() {
        // Unlike the other handlers here, it always reports false after being loaded back.
        return false;
    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        try {
            InstanceID instanceID = InstanceID.getInstance(client.getApplicationContext());
            // getToken blocks on network I/O; its IOException is wrapped as a
            // LongdanNetworkException.
            String token = instanceID.getToken(GCM_SENDER_ID, "GCM", null);
            LDProtocols.LDRegisterPushNotificationKeyRequest req = new LDProtocols.LDRegisterPushNotificationKeyRequest();
            req.PushKey = new LDProtocols.LDPushKey();
            req.PushKey.Type = "GCM";
            req.PushKey.Key = token;

            final ControlMessageJobHandler sendJob = new ControlMessageJobHandler(req);
            // Scheduling returns before the token reaches the server, so the callback in
            // requestComplete runs after scheduling, not after the registration.
            client.getDurableJobProcessor().scheduleJob(sendJob);
        } catch (IOException e) {
            throw new LongdanNetworkException(e);
        }
        return null;
    }

    @Override
    public void requestComplete(LongdanClient client, Object result,
            OMSQLiteHelper dbHelper, PostCommit postCommit) {
        if (synchronousCallback != null) {
            synchronousCallback.run();
        }
    }
}
