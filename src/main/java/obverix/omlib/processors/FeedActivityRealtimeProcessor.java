/*
 * Turns realtime feed-activity pushes from other accounts into RealtimePushObject values and hands
 * them to the feed client on the main thread. Sender and feed must already be stored locally.
 * Pushes naming either unknown, or sent by an owned account, are dropped. The body is read as
 * FeedPresence, whose JSON keys are a and d.
 */
package obverix.omlib.processors;

import com.google.gson.annotations.SerializedName;

import obverix.longdan.LDProtocols;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.RealtimeMessageProcessor;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.model.RealtimePushObject;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;
import obverix.util.PlatformUtils;

public class FeedActivityRealtimeProcessor implements RealtimeMessageProcessor {
    /**
     * Default push lifetime in milliseconds, 15 seconds.
     */
    private static final int DEFAULT_DURATION = 15 * 1000;
    private static final String TAG = "FeedActivityRealtimeProcessor";
    public static final String REALTIME_BROADCAST_ACTION = "omlib.realtime.broadcast";
    public static final String PUSH_OBJECT = "push_object";

    @Override
    public void processMessage(final LongdanClient client, LDProtocols.LDRealtimeMessage msg) {
        final OMAccount account = client.getDbHelper().getObjectByKey(OMAccount.class, msg.Sender);
        OMFeed feed = client.getDbHelper().getObjectByKey(OMFeed.class, msg.Feed);
        if (account == null || feed == null) {
            OMLog.w(TAG, "Got a realtime push for a feed that isnt synced yet ");
            return;
        }

        if (account.owned) {
            // skip realtime events from myself
            return;
        }

        FeedPresence fp = SerializationUtils.fromJson(msg.Body, FeedPresence.class);

        final RealtimePushObject pushObject = new RealtimePushObject();
        long currentTime = System.currentTimeMillis();
        // Duration is in seconds. For example, d = 5 gives now + 5000 ms, and no d gives now +
        // 15000 ms.
        pushObject.expiration = fp.Duration != null ? (currentTime + (fp.Duration.intValue() * 1000)) : currentTime + DEFAULT_DURATION;
        pushObject.feedId = feed.id;
        pushObject.action = fp.Activity;
        // Fallback display name when the account has none.
        pushObject.senderName = account.name != null ? account.name : "Vanishing Kitty";

        // notifyFeedStatus runs on the main thread; the account and push object are captured as
        // finals.
        PlatformUtils.runOnMainThread(new Runnable(){
            @Override
            public void run() {
                client.Feed.notifyFeedStatus(account.id, pushObject);
            }
        });

    }

    /**
     * JSON shape of a presence body: a is the activity string and d an optional duration in
     * seconds.
     */
    class FeedPresence {
        @SerializedName("a")
        public String Activity;
        @SerializedName("d")
        public Integer Duration;

    }

}
