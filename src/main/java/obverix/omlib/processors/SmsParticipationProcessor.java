/*
 * Keeps a single boolean setting, keyed sms_available, in step with opt-out messages on the
 * features feed. processMessage stores the inverse of the body's optOut flag and processDelete
 * stores false. Both ignore messages from any other feed. setSmsAvailability inserts the setting
 * on first use and updates it afterwards.
 */
package obverix.omlib.processors;

import com.google.gson.annotations.SerializedName;

import obverix.longdan.LDProtocols;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMSetting;
import obverix.serialization.SerializationUtils;

/**
 * Stores the user's sms opt_out status.
 *
 */
public class SmsParticipationProcessor implements DurableMessageProcessor {

    public SmsParticipationProcessor() { }

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) { }

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, OMAccount sender, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        // Ignore sms opt out messages other than on the features/system feed.
        if (!client.Feed.isFeaturesFeed(msg.Feed)) return;
        SmsParticipationObj obj = SerializationUtils.fromJson(msg.Body, SmsParticipationObj.class);
        // optOut true stores false and optOut false stores true. If deserialization leaves optOut
        // unset, its default false marks SMS as available.
        setSmsAvailability(dbh, !obj.optOut);
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        if (!client.Feed.isFeaturesFeed(msg.Feed)) return;
        // Deleting the opt-out message makes SMS unavailable rather than restoring availability.
        setSmsAvailability(dbh, false);
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) { }

    /**
     * Upsert by key: a missing row is created with the key and value, and an existing row has only
     * booleanValue changed.
     */
    void setSmsAvailability(OMSQLiteHelper dbh, boolean available) {
        OMSetting setting = dbh.getObjectByKey(OMSetting.class, "sms_available");
        if (setting == null) {
            setting = new OMSetting();
            setting.key = "sms_available";
            setting.booleanValue = available;
            dbh.insertObject(setting);
        }
        else {
            setting.booleanValue = available;
            dbh.updateObject(setting);
        }
    }

    /**
     * JSON body shape for these messages; only optOut is read.
     */
    static class SmsParticipationObj {
        @SerializedName("optOut")
        public boolean optOut;
    }
}
