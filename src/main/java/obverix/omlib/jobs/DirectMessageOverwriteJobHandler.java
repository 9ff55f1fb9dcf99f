/*
 * Sends one direct message as a durable job and keeps the local database in step with it. On first
 * scheduling it builds an LDMessage from the request, stores it through the message processor,
 * sets up delivery tracking and attachment sends, and keeps the local message and object ids and
 * the send hash. Every scheduling then registers the message as pending. perform returns the
 * server's response. requestComplete applies the response's feed, timestamp and metadata to the
 * local records only if the stored message's last send hash still equals this job's hash, and then
 * removes the pending entry.
 */
package obverix.omlib.jobs;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obverix.longdan.LDObjects;
import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.util.OMLog;

public class DirectMessageOverwriteJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "msg-direct-overwrite";
    /**
     * A null localMsgId means the message has not yet been stored locally; once set, it and
     * hashForSend tie this job to its database record.
     */
    @SerializedName("localId") public Long localMsgId;
    @SerializedName("hashForSend") public Long hashForSend;
    @SerializedName("objId") public Long localObjId;
    @SerializedName("request") public LDProtocols.LDSendDirectMessageRequest request;

    @SerializedName("slice") public Long slice;
    @SerializedName("attachments") public List<LDObjects.BlobReferenceObj> attachments;
    /**
     * Used only during the first scheduling, to register for delivery notifications on the new
     * local object.
     */
    public volatile MessageDeliveryListener deliveryListener;

    public DirectMessageOverwriteJobHandler(LongdanClient client, LDProtocols.LDSendDirectMessageRequest request) {
        this.request = request;
        // The request's own Feed is replaced with the canonical key built from sender, recipients
        // and kind, and the slice is that key's hashCode.
        this.request.Feed = client.Feed.makeCanonicalFeedKey(request.Sender, request.Recipients, request.FeedKind);
        this.slice = new Long(request.Feed.hashCode());
    }

    public DirectMessageOverwriteJobHandler() {
    }

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public long getSlice() {
        return slice;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client,
            OMSQLiteHelper dbHelper, PostCommit postCommit) {
        // The body below runs only once. A job that already has localMsgId skips it and only
        // registers itself as pending again.
        if (localMsgId == null) {
            final LDProtocols.LDMessage msg = new LDProtocols.LDMessage();
            msg.Feed = request.Feed;
            msg.Body = request.Body;
            msg.Deleted = false;
            msg.Id = request.Id;
            msg.Owner = client.Auth.getAccount();
            // A Version of 0 is sent as null.
            msg.Version = request.Version == 0 ? null : request.Version;

            // This hash marks this send; requestComplete compares it with the stored message's
            // lastHashForSend before applying the server response.
            hashForSend = new Long(client.Messaging.getHashForSend(msg));

            final DurableMessageProcessor.ProcessedMessageReceipt receipt = new DurableMessageProcessor.ProcessedMessageReceipt();
            receipt.hashForSend = hashForSend;

            client.getMessageProcessor().processDurableMessageForSending(msg, receipt, dbHelper, postCommit);
            List<byte[]> attch = Collections.emptyList();
            // Attachment hashes are collected only when a local object was created; otherwise the
            // delivery registration gets an empty list.
            if (this.attachments != null && receipt.localObjectId != null) {
                attch = new ArrayList<byte[]>(this.attachments.size());
                for (LDObjects.BlobReferenceObj blob : this.attachments) {
                    attch.add(blob.Hash);
                }
            }
            if (receipt.localObjectId != null) {
                client.Messaging.notification.registerObjectForDelivery(receipt.localObjectId, attch);
                if (deliveryListener != null) {
                    client.Messaging.notification.registerForDeliveryNotifications(deliveryListener, receipt.localObjectId);
                }
            }

            // Each attachment is sent directly whether or not a local object was created.
            if (this.attachments != null) {
                for (LDObjects.BlobReferenceObj blob : this.attachments) {
                    client.Blob.ensureBlobSentDirect(blob, request.Sender, request.Recipients, request.FeedKind);
                }
            }

            // Remember the local record IDs for requestComplete().
            localMsgId = receipt.databaseRecord.id;
            localObjId = receipt.localObjectId;

            if (localObjId != null) {
                int attachmentCount = attachments == null ? 0 : attachments.size();
                client.Messaging.notification.notifyDeliveryScheduled(localObjId, attachmentCount);
            }
        }
        client.getMessageProcessor().addPendingMessage(localMsgId, hashForSend);
    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        return client.msgClient().callSynchronous(request, LDProtocols.LDSendDirectMessageResponse.class);
    }

    @Override
    public void requestComplete(LongdanClient client, Object result,
            OMSQLiteHelper dbHelper, PostCommit postCommit) {
        final OMMessage msg = dbHelper.getObjectById(OMMessage.class, localMsgId);
        if (msg == null) {
            OMLog.d("Omlib-job","Completed message but no record found");
            return;
        }

        boolean found = false;
        // If either hash is null or the two differ, found stays false: the records are left as
        // they are, but the pending entry is still removed at the end.
        if (msg.lastHashForSend != null && hashForSend != null) {
            if (msg.lastHashForSend.longValue() == hashForSend.longValue()) {
                found = true;
            }
        }

        if (found) {
            // The result is the LDSendDirectMessageResponse returned by perform.
            final LDProtocols.LDSendDirectMessageResponse resp = (LDProtocols.LDSendDirectMessageResponse)result;
            final long timestamp = resp.Timestamp;

            OMFeed feed = dbHelper.getObjectByKey(OMFeed.class, resp.Feed);
            if (feed == null) {
                feed = client.Feed.getOrCreateFeed(dbHelper, postCommit, resp.Feed);
            }

            // The feed from the server response takes precedence; a differing local feed id is
            // logged and replaced.
            if (feed.id != msg.feedId) {
                OMLog.w("Omlib-job",
                        String.format("msg feed id mismatch, %d -> %d",
                                msg.feedId, feed.id));
                msg.feedId = feed.id;
            }
            msg.timestamp = timestamp;
            dbHelper.updateObject(msg);

            if (localObjId != null) {
                final OMObject o = dbHelper.getObjectById(OMObject.class, localObjId);
                if (o != null) {
                    if (feed.id != o.feedId.longValue()) {
                        OMLog.w("Omlib-job",
                                String.format("obj feed id mismatch, %d -> %d",
                                        o.feedId, feed.id));
                        o.feedId = feed.id;
                    }
                    o.serverMetadata = resp.Metadata;
                    // The response timestamp is divided by 1000 for the object, so 1500 becomes 1,
                    // while the message keeps the full value.
                    o.serverTimestamp = timestamp / 1000;
                    o.outgoingId = null;
                    o.messageStatus = 2;
                    dbHelper.updateObject(o);

                    OMFeed f = dbHelper.getObjectById(OMFeed.class, o.feedId);
                    // The feed's renderable object moves to this one only when its server time is
                    // strictly later; an equal time leaves the feed unchanged.
                    if (f != null && o.serverTimestamp > f.renderableTime) {
                        f.renderableObjId = o.id;
                        f.renderableTime = o.serverTimestamp;
                        dbHelper.updateObject(f);
                    }
                }
            }
        }

        // Runs whether or not the hashes matched; only the early return for a missing message
        // record skips it.
        client.getMessageProcessor().removePendingMessage(localMsgId, hashForSend);
    }
}
