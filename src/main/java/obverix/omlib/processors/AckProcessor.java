/*
 * Records read acknowledgements. It finds the sender's membership row in the feed by a key built
 * from both ids, parses the AckObj body, and moves that member's lastAck forward to AckTime. The
 * batch hooks and delete handling do nothing, so each message stands alone.
 */
package obverix.omlib.processors;

import android.util.Log;

import obverix.longdan.LDObjects;
import obverix.longdan.LDProtocols;
import obverix.omlib.client.ClientFeedUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;

/**
 *
 * Incoming acks update the sender's last ack time in the feed.
 */
public class AckProcessor implements DurableMessageProcessor {
    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) {
    }

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed,
                               OMAccount sender, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        // A sender with no membership row in this feed gets null here, and the ack is ignored.
        byte[] key = ClientFeedUtils.getFeedMemberRowKey(sender.id, feed.id);
        OMFeedMember member = dbh.getObjectByKey(OMFeedMember.class, key);
        LDObjects.AckObj lao = SerializationUtils.fromJson(msg.Body, LDObjects.AckObj.class);
        // For example, with lastAck 500, an AckTime of 400 changes nothing, while 600 is stored; a
        // null lastAck always takes the new value.
        long timestamp = lao.AckTime;
        // Only move the member's ack time forward
        if(member != null && (member.lastAck == null || member.lastAck < timestamp)) {
            // The level check keeps the string concatenation off the path unless debug logging is
            // on.
            if (OMLog.LOG_LEVEL <= Log.DEBUG) {
                OMLog.d("Omlib-processor", "Updating last read time for feed #"
                        + feed.id);
            }
            member.lastAck = timestamp;
            dbh.updateObject(member);
        }
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed,
                              LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) {
    }
}
