/*
 * Builds a "like" message that replaces this account's earlier like of a stored object, on top of
 * MessageOverwriteJobHandler. Before the parent schedules, populateRequest loads the referenced
 * object, reads this account's current count from its encoded likes, and sets the inherited feed,
 * body and messageId. The body is JSON holding the new tally. The message id is the JSON of an
 * LDMessage holding the owner and the referenced message's typed id, typed "like", so each account
 * has one like key per referenced message.
 */
package obverix.omlib.jobs;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Map;

import obverix.longdan.LDProtocols;
import obverix.omlib.client.ClientFeedUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.helper.LikeEncoder;
import obverix.serialization.SerializationUtils;

public class LikeMessageOverwriteJobHandler extends MessageOverwriteJobHandler {
    public static final String TYPE = "like-overwrite";

    /**
     * Local database id of the OMObject being liked.
     */
    @SerializedName("refId")
    public long referenceObjId;
    /** how many likes to add to the tally */
    @SerializedName("tally")
    public int tally;
    /** totals or deltas for like count */
    @SerializedName("total")
    public boolean ignoreExisting;
    /** whether this includes aggregate likes */
    @SerializedName("agg")
    public boolean aggregateLike;


    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client,
            OMSQLiteHelper dbHelper, PostCommit postCommit) {
        // populateRequest must run first, because it sets the feed, body and messageId that the
        // parent's scheduling uses.
        populateRequest(client, dbHelper, postCommit);
        super.requestAboutToBeScheduled(client, dbHelper, postCommit);
    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    void populateRequest(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        // 1. Look up the existing like count from this user.
        OMObject obj = dbHelper.getObjectById(OMObject.class, referenceObjId);
        if (obj == null || obj.messageId == null) {
            // Thrown during scheduling when the object is missing or has no message, so nothing is
            // queued.
            throw new IllegalArgumentException("Referenced object does not exist");
        }

        Map<Long, Long> existingLikes;
        // With ignoreExisting set, or with no encoded likes, counting starts from zero. For
        // example, an existing count of 3 and a tally of 1 give Tally 4, but give 1 when
        // ignoreExisting is set.
        if (!ignoreExisting && obj.encodedLikes != null) {
            existingLikes = LikeEncoder.decode(obj.encodedLikes);
        } else {
            existingLikes = Collections.emptyMap();
        }

        OMAccount me = dbHelper.getObjectByKey(OMAccount.class, client.Auth.getAccount());
        // The decoded map is keyed by local account id, so the current user's OMAccount row is
        // looked up first.
        Long existingCount = existingLikes.get(me.id);
        if (existingCount == null) {
            existingCount = 0L;
        }

        // 2. Copy over references from the existing message.
        OMMessage msg = dbHelper.getObjectById(OMMessage.class, obj.messageId);
        ClientFeedUtils.FeedIdTypedId key = ClientFeedUtils.decodeMessageKey(msg.feedIdTypedId);
        LDProtocols.LDTypedId refId = key.id;
        LDProtocols.LDFeed feed = key.feed;
        this.feed = feed;

        // 3. Make the tally
        body = makeLikeBody(existingCount + tally, 0L);
        messageId = makeLikeKey(refId, client.Auth.getAccount());
    }

    private byte[] makeLikeBody(long likeCount, long aggregateCount) {
        LikeObj obj = new LikeObj();
        obj.tally = likeCount;
        obj.aggregate = aggregateCount;
        byte[] body = SerializationUtils.toJson(obj);
        return body;
    }

    /**
     * Serialized with the JSON field names "Tally" and "Aggregate".
     */
    private class LikeObj {
        @SerializedName("Tally")
        public Long tally;
        @SerializedName("Aggregate")
        public Long aggregate;
    }

    private LDProtocols.LDTypedId makeLikeKey(LDProtocols.LDTypedId refId, String account) {
        LDProtocols.LDMessage msg = new LDProtocols.LDMessage();
        msg.Owner = account;
        msg.Id = refId;
        byte[] id = SerializationUtils.toJson(msg);

        LDProtocols.LDTypedId tid = new LDProtocols.LDTypedId();
        tid.Id = id;
        tid.Type = "like";
        return tid;

    }
}
