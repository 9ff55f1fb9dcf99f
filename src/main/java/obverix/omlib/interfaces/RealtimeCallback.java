package obverix.omlib.interfaces;

import java.util.List;

import obverix.omlib.model.RealtimePushObject;

/**
 * Handler for a realtime push message
 */
public interface RealtimeCallback {
    /**
     * One call may deliver several push objects at once.
     */
    public void onRealtimeMessage(List<RealtimePushObject> messages);
}
