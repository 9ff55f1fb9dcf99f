/*
 * Durable job that overwrites an existing message in a feed, or writes it to a public chat, and
 * keeps the local database and delivery notifications in step with the server. Either create
 * method builds the job. The Sendable form also carries attachments and a delivery listener; the
 * other takes a raw id and body. On first scheduling, requestAboutToBeScheduled passes the message
 * through the message processor to create local records, records a send hash, and registers
 * delivery tracking and attachment uploads. perform sends the request. requestComplete writes back
 * the server timestamp and status only while the stored message still has the same send hash.
 */
package obverix.omlib.jobs;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obverix.longdan.LDObjects;
import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.Sendable;
import obverix.util.OMLog;

public class MessageOverwriteJobHandler implements DurableJobHandler<Object> {
    public static final String TYPE = "msg-overwrite";
    @SerializedName("feed")
    public LDProtocols.LDFeed feed;
    @SerializedName("body")
    public byte[] body;
    @SerializedName("messageId")
    public LDProtocols.LDTypedId messageId;
    /**
     * Null until the first scheduling; once set, later calls to requestAboutToBeScheduled skip
     * creating local records and only re-add the pending entry.
     */
    @SerializedName("localId")
    public Long localMsgId;
    @SerializedName("objId")
    public Long localObjId;
    /**
     * Hash of the message as built at scheduling; requestComplete applies results only if the
     * record's lastHashForSend still equals it.
     */
    @SerializedName("hashForSend")
    public Long hashForSend;

    @SerializedName("attachments")
    public List<LDObjects.BlobReferenceObj> attachments;

    /**
     * Set only by the Sendable factory; when present and a local object exists, it is registered
     * for delivery notifications on that object.
     */
    public volatile MessageDeliveryListener deliveryListener;

    public static MessageOverwriteJobHandler create(LDProtocols.LDFeed feed, Sendable obj, MessageDeliveryListener listener) {
        MessageOverwriteJobHandler cmd = new MessageOverwriteJobHandler();
        cmd.feed = feed;
        cmd.body = obj.getBody();
        cmd.messageId = new LDProtocols.LDTypedId();
        cmd.messageId.Type = obj.getType();
        cmd.messageId.Id = obj.getId();
        cmd.attachments = obj.getAttachments();
        cmd.deliveryListener = listener;
        return cmd;
    }

    /**
     * Builds a job with no attachments and no listener, so scheduling creates only the local
     * message and the pending entry.
     */
    public static MessageOverwriteJobHandler create(LDProtocols.LDFeed feed, LDProtocols.LDTypedId msgId, byte[] body) {
        MessageOverwriteJobHandler cmd = new MessageOverwriteJobHandler();
        cmd.feed = feed;
        cmd.body = body;
        cmd.messageId = msgId;
        return cmd;
    }

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public long getSlice() {
        // Slice comes from the feed's string form, so every job for one feed maps to the same
        // slice value.
        return feed.toString().hashCode();
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        if (localMsgId == null) {
            LDProtocols.LDMessage msg = new LDProtocols.LDMessage();
            msg.Feed = feed;
            msg.Body = body;
            msg.Deleted = false;
            msg.Id = messageId;
            msg.Owner = client.Auth.getAccount();
            msg.Version = null;
            // The hash is taken on this in-memory message, owned by the current account, before
            // processing; the same value goes into the receipt and the pending entry.
            hashForSend = new Long(client.Messaging.getHashForSend(msg));

            final DurableMessageProcessor.ProcessedMessageReceipt receipt = new DurableMessageProcessor.ProcessedMessageReceipt();
            receipt.hashForSend = hashForSend;

            client.getMessageProcessor().processDurableMessageForSending(msg, receipt, dbHelper, postCommit);

            // Attachment hashes are collected only when the processor produced a local object;
            // otherwise the empty list stays and is not used.
            List<byte[]> attch = Collections.EMPTY_LIST;
            if (attachments != null && receipt.localObjectId != null) {
                attch = new ArrayList<byte[]>(attachments.size());
                for (LDObjects.BlobReferenceObj blob : attachments) {
                    attch.add(blob.Hash);
                }
            }
            if (receipt.localObjectId != null) {
                client.Messaging.notification.registerObjectForDelivery(receipt.localObjectId, attch);
                if (deliveryListener != null) {
                    client.Messaging.notification.registerForDeliveryNotifications(deliveryListener, receipt.localObjectId);
                }
            }

            if (attachments != null) {
                for (LDObjects.BlobReferenceObj blob : attachments) {
                    // Runs for each attachment even when receipt.localObjectId is null, passing
                    // that null on.
                    client.Blob.ensureBlobSentToFeed(blob, feed, receipt.localObjectId);
                }
            }

            localMsgId = receipt.databaseRecord.id;
            localObjId = receipt.localObjectId;
            if (localObjId != null) {
                int attachmentCount = attachments == null ? 0 : attachments.size();
                client.Messaging.notification.notifyDeliveryScheduled(localObjId, attachmentCount);
            }
        }
        // Runs on every call, whether or not the local records were just created, pairing with
        // removePendingMessage in requestComplete.
        client.getMessageProcessor().addPendingMessage(localMsgId, hashForSend);
    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        // For public feeds a failure is returned rather than thrown, so requestComplete sees a
        // LongdanException result and marks delivery failed; other feed kinds let the exception
        // propagate.
        if (OmletFeedApi.FeedKind.Public.equals(feed.Kind)) {
            try {
                LDProtocols.LDWriteToPublicChatRequest request = new LDProtocols.LDWriteToPublicChatRequest();
                request.Feed = feed;
                request.Body = body;
                request.TypedId = messageId;

                return client.msgClient().callSynchronous(request, LDProtocols.LDSimpleResponse.class);
            } catch (LongdanException e) {
                return e;
            }
        } else {
            LDProtocols.LDOverwriteMessageRequest request = new LDProtocols.LDOverwriteMessageRequest();
            request.Feed = feed;
            request.Body = body;
            request.Id = messageId;

            return client.msgClient().callSynchronous(request, LDProtocols.LDSimpleResponse.class);
        }
    }

    @Override
    public void requestComplete(LongdanClient client, Object result, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        OMMessage msg = dbHelper.getObjectById(OMMessage.class, localMsgId);
        if (msg == null) {
            OMLog.d("Omlib-job", "Completed message but no record found");
            return;
        }

        boolean deliveryFailed = result instanceof LongdanException;
        // Results are applied only when both hashes exist and match; if the record was sent again
        // with a different hash, its timestamp and status are left alone.
        if (msg.lastHashForSend != null && hashForSend != null
                && msg.lastHashForSend.longValue() == hashForSend.longValue()) {
            long timestamp;

            if (deliveryFailed) {
                // A failure yields timestamp 0, so the object's serverTimestamp becomes 0 and the
                // message's own timestamp is not changed.
                timestamp = 0;
            } else {
                // The server returns the timestamp as a Double in Value; the message keeps it as
                // is, while the object stores it divided by 1000, e.g. 5000123 becomes 5000.
                Double d = (Double) ((LDProtocols.LDSimpleResponse) result).Value;
                timestamp = d.longValue();
                msg.timestamp = timestamp;
                dbHelper.updateObject(msg);
            }
            if (this.localObjId != null) {
                OMObject o = dbHelper.getObjectById(OMObject.class, localObjId);
                if (o != null) {
                    o.serverTimestamp = (timestamp / 1000);
                    o.outgoingId = null;
                    // The literals -1 and 2 are the failed and delivered status values written
                    // here.
                    o.messageStatus = deliveryFailed ? -1 : 2;
                    dbHelper.updateObject(o);

                    OMFeed f = dbHelper.getObjectById(OMFeed.class, o.feedId);
                    // The feed's renderable object moves to this one only when its server time is
                    // strictly newer than the feed's current renderableTime.
                    if (f != null && o.serverTimestamp > f.renderableTime) {
                        f.renderableObjId = o.id;
                        f.renderableTime = o.serverTimestamp;
                        dbHelper.updateObject(f);
                    }
                }
            }
        }
        // Runs whether or not the hashes matched, so the pending entry added at scheduling is
        // always removed.
        client.getMessageProcessor().removePendingMessage(localMsgId, hashForSend);

        if (localObjId != null) {
           client.Messaging.notification.notifyObjectSent(localObjId);
        }
    }
}
