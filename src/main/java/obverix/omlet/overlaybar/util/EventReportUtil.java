/*
 * Sends named user-action events through the service's client and logs each one at verbose level;
 * the partner overload prefixes the event name with the partner and a colon.
 */
package obverix.omlet.overlaybar.util;

import android.util.Log;

import obverix.omlib.service.OmlibService;

public class EventReportUtil {
    private static final String TAG = "EventReportUtil";
    public static final String Event_Click_Recording = "click_Recording";
    public static final String Event_Click_Screenshot = "click_Screenshot";
    public static final String Event_Click_Upload = "click_Upload";
    public static final String Event_Click_CancelUpload = "click_CancelUpload";

    public static void sendEvent(OmlibService omlibService, String event){
        omlibService.getLdClient().Games.singleEventReportRequest(event);
        Log.v(TAG, "send event: " + event);
    }
    public static void sendEvent(OmlibService omlibService, String partner, String event){
        // For example, partner "abc" and Event_Click_Upload are sent as "abc:click_Upload".
        String event_for_partner = partner+":"+event;
        omlibService.getLdClient().Games.singleEventReportRequest(event_for_partner);
        Log.v(TAG, "send event: " + event_for_partner);
    }
}
