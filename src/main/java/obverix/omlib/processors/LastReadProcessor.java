/*
 * Records how far each feed member has read and, for owned accounts, marks the whole feed as read.
 * processMessage looks up the sender's feed-member row and parses the message body as a
 * LastReadObj. Stored read times are only ever moved forward. The batch and delete callbacks are
 * empty, so nothing is kept between calls.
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
 * Stores remote user last-read-times for feeds
 * such that outbound messages know how to decide
 * if they have been read or not.
 *
 */
public class LastReadProcessor implements DurableMessageProcessor {

    public LastReadProcessor() {}

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) {}

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, OMAccount sender, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        // The member row is keyed by sender and feed together. A sender with no row in this feed
        // gets no member update, but the feed-level step below still runs.
        byte[] key = ClientFeedUtils.getFeedMemberRowKey(sender.id, feed.id);
        OMFeedMember member = dbh.getObjectByKey(OMFeedMember.class, key);
        LDObjects.LastReadObj lro = SerializationUtils.fromJson(msg.Body, LDObjects.LastReadObj.class);
        long timestamp = lro.LastReadTime;
        // Read times only advance. With a stored lastRead of 100, a timestamp of 90 leaves the row
        // alone while 120 replaces it. A null lastRead always takes the new value.
        if (member != null && (member.lastRead == null || member.lastRead < timestamp)) {
            if (OMLog.LOG_LEVEL <= Log.DEBUG) {
            	OMLog.d("Omlib-processor", "Updating last read time for feed #" + feed.id + " member " + member.accountId);
            }
            member.lastRead = timestamp;
            dbh.updateObject(member);
        }

        // For an owned sender, a newer read time also resets numUnread to zero along with the
        // feed's lastReadTime. An older or equal time changes nothing.
        if (sender.owned && feed.lastReadTime < timestamp) {
            feed.lastReadTime = timestamp;
            feed.numUnread = 0;
            dbh.updateObject(feed);
        }
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) {}
}
