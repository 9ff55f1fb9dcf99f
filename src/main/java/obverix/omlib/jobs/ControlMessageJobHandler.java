/*
 * Wraps one protocol request as a durable job so that it can be stored and sent later. Before
 * scheduling, requestAboutToBeScheduled saves the request's class name and JSON. After the job is
 * loaded back, onReconstitutedRequest rebuilds the request from those two strings, and perform
 * sends it synchronously through the message client. The slice is fixed when the handler is built,
 * from the feed key if one is given and otherwise from the type string.
 */
package obverix.omlib.jobs;

import com.google.gson.annotations.SerializedName;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.util.OMBase;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;

/**
 * Convenience container for special force-send operations like registering
 * for push notifications.
 */
public class ControlMessageJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "CONTROL";
    /**
     * The live request object; onReconstitutedRequest rebuilds it from requestClassName and
     * requestJson.
     */
    public LDProtocols.LDJSONLoggable request;
    
    @SerializedName("requestClassName")
    public String requestClassName;
    @SerializedName("requestJson")
    public String requestJson;
    @SerializedName("slice")
    public Long slice;
    
    public ControlMessageJobHandler() {
        this(null, null);
    }
    
    public ControlMessageJobHandler(LDProtocols.LDJSONLoggable request) {
        this(request, null);
    }
    
    /**
     * Requests for the same feed key get the same slice; without a key, every control job shares
     * the slice taken from "CONTROL".hashCode().
     */
    public ControlMessageJobHandler(LDProtocols.LDJSONLoggable request, LDProtocols.LDFeed sliceKey) {
        this.request = request;
        if (sliceKey != null) {
            slice = OMBase.safeHashCode(sliceKey);
        } else {
            slice = (long)TYPE.hashCode();
        }
    }
    
    @Override
    public long getSlice() {
        return slice;
    }

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client,
            OMSQLiteHelper dbHelper, PostCommit postCommit) {
        // The request must be non-null here, but the no-argument constructor leaves it null, so it
        // has to be set before such a handler is scheduled.
        requestClassName = request.getClass().getName();
        requestJson = SerializationUtils.toJsonString(request);
    }

    @Override
    public boolean onReconstitutedRequest() {
        try {
            // Only an unknown class name is caught, logged and reported as false; exceptions
            // thrown by fromJson are not caught here.
            Class<?> messageClass = Class.forName(requestClassName);
            request = (LDProtocols.LDJSONLoggable)SerializationUtils.fromJson(requestJson, messageClass);
            return true;
        } catch (ClassNotFoundException e) {
            OMLog.e("Omlib-job","Failed to reconstitute request of type " + requestClassName, e);
            return false;
        }
    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        // The response is discarded: perform always returns null and requestComplete does nothing
        // with it.
        client.msgClient().callSynchronous(request, true);
        return null;
    }

    @Override
    public void requestComplete(LongdanClient client, Object result,
            OMSQLiteHelper dbHelper, PostCommit postCommit) {
    }
}
