/*
 * Keeps per-sender like counts on the object that a like message points at. processMessage
 * resolves the referenced message within the same feed and defers the like if that message has not
 * arrived yet. It then rewrites two sender-to-count maps on the parent object, one for plain likes
 * and one for aggregate likes, and stores their sums as likeCount and aggregateLikeCount.
 */
package obverix.omlib.processors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import obverix.longdan.LDObjects;
import obverix.longdan.LDProtocols;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.helper.LikeEncoder;
import obverix.serialization.SerializationUtils;

/**
 * Processes the "like" signal.
 *
 */
public class LikeProcessor implements DurableMessageProcessor {

	List<byte[]> mBatch;

    public LikeProcessor() {}

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper dbh) {
    	mBatch = new ArrayList<byte[]>();
    }

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, OMAccount sender, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
        LDObjects.LikeObj like = SerializationUtils.fromJson(msg.Body, LDObjects.LikeObj.class);

        // Get the message
        LDProtocols.LDTypedId referenceId = SerializationUtils.fromJson(msg.Id.Id, LDProtocols.LDMessage.class).Id;

        // Find message in the database
        byte[] encodedReferenceId = client.Feed.makeFeedIdTypedId(feed.getLdFeed(), referenceId);
        // The message id's bytes hold a JSON LDMessage whose Id names the liked message. Combined
        // with this feed, that id forms the key looked up here.
        OMMessage parentMsg = dbh.getObjectByKey(OMMessage.class, encodedReferenceId);
        if (parentMsg == null) {
        	// If the liked message is not stored yet, the like is handed back to the message
        	// processor to wait on that key, and nothing changes now.
        	client.getMessageProcessor().deferMessageForDependency(msg, encodedReferenceId);
        	return;
        }

        OMObject parentObj = dbh.getObjectByKey(OMObject.class, parentMsg.id);
        if (parentObj == null)
			return;

        Map<Long, Long> likes = LikeEncoder.decode(parentObj.encodedLikes);
        Map<Long, Long> aggregateLikes = LikeEncoder.decode(parentObj.encodedAggregateLikes);

        // A null Tally counts as 0. A positive value replaces this sender's entry and zero or less
        // removes it, so repeated likes from one sender never stack. Example: {5:2, 7:1} with
        // sender 7 sending Tally 3 gives {5:2, 7:3} and likeCount 5; sending 0 instead gives {5:2}
        // and likeCount 2.
        Long count = new Long(like.Tally == null ? 0 : like.Tally);
        if (count > 0) {
        	likes.put(sender.id, count);
        } else {
        	likes.remove(sender.id);
        }

        long tally = 0;
        for (Long l : likes.values()) {
        	tally += l;
        }

        // The aggregate map follows the same replace-or-remove rule, using the Aggregate field.
        count = new Long(like.Aggregate == null ? 0 : like.Aggregate);
        if (count > 0) {
        	aggregateLikes.put(sender.id, count);
        } else {
        	aggregateLikes.remove(sender.id);
        }

        long aggTally = 0;
        for (Long l : aggregateLikes.values()) {
        	aggTally += l;
        }

        parentObj.likeCount = tally;
        parentObj.encodedLikes = LikeEncoder.encode(likes);
        parentObj.aggregateLikeCount = aggTally;
        parentObj.encodedAggregateLikes = LikeEncoder.encode(aggregateLikes);
        dbh.updateObject(parentObj);
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit, OMFeed feed, LDProtocols.LDMessage msg, ProcessedMessageReceipt record) {
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper dbh, PostCommit postCommit) {

    }
}
