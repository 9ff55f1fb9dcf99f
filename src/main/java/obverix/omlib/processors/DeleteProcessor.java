/*
 * Applies delete messages. The body's referenceId names the target message and is combined with
 * the feed to form the OMMessage row key. If that message is not stored yet, a placeholder row
 * with the key and the delete's timestamp is stored and processing stops. Otherwise, a delete from
 * an account not owned here only marks the linked object deleted, while an owned sender's delete
 * removes it via performDelete. performDelete is shared with ChatObjectProcessor and also fixes
 * the feed's unread count and newest renderable object.
 */
package obverix.omlib.processors;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LDProtocols;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.serialization.SerializationUtils;

/**
 * Incoming deletes remove or mark deleted a message in the database.
 *
 */
public class DeleteProcessor implements DurableMessageProcessor {
    List<byte[]> mBatch;

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) {
        mBatch = new ArrayList<byte[]>();
    }

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, OMAccount sender, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        OMObject omo = SerializationUtils.fromJson(msg.Body, OMObject.class);
        LDProtocols.LDTypedId referenceId = SerializationUtils.fromJson(omo.referenceId, LDProtocols.LDTypedId.class);
        // Builds the same feed-plus-typed-id key under which OMMessage rows are stored.
        byte[] encodedReferenceId = client.Feed.makeFeedIdTypedId(feed.getLdFeed(), referenceId);
        OMMessage parentMsg = dbh.getObjectByKey(OMMessage.class, encodedReferenceId);

        if (parentMsg == null) {
            // referenced message not known yet; store a placeholder for it
            parentMsg = new OMMessage();
            // The placeholder holds only the key and the delete's timestamp; it has no object row.
            parentMsg.feedIdTypedId = encodedReferenceId;
            parentMsg.timestamp = msg.Timestamp;
            dbh.insertObject(parentMsg);
            return;
        }

        OMObject parentObj = dbh.getObjectByKey(OMObject.class, parentMsg.id);
        // A message row with no object, such as a placeholder, leaves nothing to delete.
        if (parentObj == null) {
            return;
        }
        // Marking keeps the row for display, while an owner's delete removes it outright.
        if (!sender.owned) {
            parentObj.deleted = true;
            dbh.updateObject(parentObj);
        } else {
            performDelete(dbh, postCommit, feed, parentObj);
        }
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        // Do nothing on delete
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) {
    }

    /**
     * Deletes the object row, then adjusts the feed and writes the feed row only if a field
     * changed.
     */
    public static void performDelete(OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, OMObject o) {
        dbh.deleteObject(o);

        boolean feedUpdated = false;
        // Objects at or after lastReadTime counted as unread, so one unread is removed but never
        // below zero. For example, lastReadTime 500, object time 600 and numUnread 3 gives 2.
        if (feed.lastReadTime <= o.serverTimestamp && feed.numUnread > 0) {
            feedUpdated = true;
            feed.numUnread--;
        }

        // If the deleted object was the feed's preview, the newest remaining one is found.
        if (feed.renderableObjId == o.id) {
            updateFeedRenderables(dbh, postCommit, feed);
            feedUpdated = true;
        }

        if (feedUpdated) {
            dbh.updateObject(feed);
        }
    }

    private static void updateFeedRenderables(OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed) {
        // Reset first, so a feed with no remaining objects ends with id and time 0.
        feed.renderableObjId = 0;
        feed.renderableTime = 0;

        StringBuilder query = new StringBuilder();
        // Newest non-deleted object in this feed by serverTimestamp (deleted is NULL until set).
        query.append("feedId").append("=?")
             .append(" AND (deleted IS NULL OR deleted != 1) ORDER BY ").append("serverTimestamp").append(" DESC LIMIT 1");
        // The query returns at most one row: the newest object in this feed not marked deleted.
        List<OMObject> res = dbh.getObjectsByQuery(OMObject.class,
                query.toString(), new String[]{Long.toString(feed.id)});
        if (!res.isEmpty()) {
            OMObject o = res.get(0);
            feed.renderableObjId = o.id;
            feed.renderableTime = o.serverTimestamp;
        }
    }
}
