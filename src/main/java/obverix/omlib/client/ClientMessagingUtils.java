/*
 * Sends, likes and deletes messages for a LongdanClient, and tracks how far each sent object has
 * got in delivery. Outgoing objects go through send: finalizeSendable turns a JsonSendable into a
 * typed sendable in sendableForTypedDictionary, which saves pictures, files and thumbnails as
 * blobs and attaches them, and send then schedules a MessageOverwriteJobHandler on the durable job
 * processor. Likes and owner deletes are also queued as durable jobs, while delete first runs on
 * the database thread and waits for it. The Notifications inner class keeps three maps, keyed by
 * object id and by blob hash. Its notify methods update these maps and turn them into
 * MessageDeliveryListener callbacks on the main thread.
 */
package obverix.omlib.client;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import obverix.longdan.LDObjects.BlobReferenceObj;
import obverix.longdan.LDProtocols.LDDeleteMessageRequest;
import obverix.longdan.LDProtocols.LDFeed;
import obverix.longdan.LDProtocols.LDJSONLoggable;
import obverix.longdan.LDProtocols.LDMessage;
import obverix.longdan.LDProtocols.LDTypedId;
import obverix.longdan.LDProtocols.LDUrlToStoryRequest;
import obverix.longdan.LDProtocols.LDUrlToStoryResponse;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.jobs.ControlMessageJobHandler;
import obverix.omlib.jobs.LikeMessageOverwriteJobHandler;
import obverix.omlib.jobs.MessageOverwriteJobHandler;
import obverix.omlib.processors.DeleteProcessor;
import obverix.omlib.sendable.JsonSendable;
import obverix.serialization.SerializationUtils;
import obverix.util.DroidPlatformImage;
import obverix.util.DroidPlatformImage.ImageReference;
import obverix.util.OMLog;
import obverix.util.PlatformUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientMessagingUtils {
    static final String TAG = "Omlib-msg";

    /**
     * Source of the database thread, the durable job processor, the Blob helper, Auth and the
     * application context used throughout.
     */
    private final LongdanClient mClient;
    ClientMessagingUtils(LongdanClient client) {
        mClient = client;
    }

    /**
     * Created lazily by generateMessageId and only touched while that method holds the class lock,
     * so one generator is shared by every caller.
     */
    static SecureRandom sRandom;

    /**
     * Queues the like and returns at once; nothing is changed here, and the like takes effect only
     * when the durable job runs.
     */
    public void like(long objectId) {
        LikeMessageOverwriteJobHandler cmd = new LikeMessageOverwriteJobHandler();
        cmd.referenceObjId = objectId;
        cmd.tally = 1;
        cmd.aggregateLike = false;
        mClient.getDurableJobProcessor().scheduleJob(cmd);
    }

    /**
     * Differs from like only in the job fields: a zero tally with ignoreExisting set, so the job
     * is told to disregard the likes already recorded for the object.
     */
    public void resetLikes(long objectId) {
        LikeMessageOverwriteJobHandler cmd = new LikeMessageOverwriteJobHandler();
        cmd.referenceObjId = objectId;
        cmd.tally = 0;
        cmd.ignoreExisting = true;
        cmd.aggregateLike = false;
        mClient.getDurableJobProcessor().scheduleJob(cmd);
    }

    /**
     * Blocks the caller until the database runnable finishes and returns true if a remote delete
     * was queued or the local rows were deleted. It returns false when the object id or its
     * message row is not found.
     */
    public boolean delete(final long objectId, final boolean localOnly) {
        // A one-element array, because the anonymous runnable cannot assign a local variable of
        // this method; it is read only after runOnDbThreadAndWait returns.
        final boolean[] result = new boolean[1];
        mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                OMObject objToDelete = dbHelper.getObjectById(OMObject.class, objectId);
                OMMessage messageToDelete = objToDelete != null
                        ? dbHelper.getObjectById(OMMessage.class, objToDelete.messageId) : null;
                OMFeed objFeed = objToDelete != null
                        ? dbHelper.getObjectById(OMFeed.class, objToDelete.feedId) : null;

                // The remote step needs the object, its message, its feed and its sender all to be
                // present; if any is missing, only the local delete below can happen.
                if (!localOnly && objToDelete != null && messageToDelete != null) {
                    // The message's typed id, decoded from its stored key, names the message in
                    // both remote paths below.
                    LDTypedId refId = ClientFeedUtils.decodeTypedIdFromMessageKey(messageToDelete.feedIdTypedId);
                    OMAccount sender = dbHelper.getObjectById(OMAccount.class, objToDelete.senderId);
                    if (objFeed != null && sender != null) {
                        // The owner's own object: a send still waiting in the job queue is
                        // cancelled first, so the message is not uploaded after the delete
                        // request.
                        if (sender.owned) {
                            mClient.getDurableJobProcessor().cancelSendJobIfExists(dbHelper, postCommit, objectId);
                            LDDeleteMessageRequest deleteMessageRequest = new LDDeleteMessageRequest();
                            deleteMessageRequest.Feed = objFeed.getLdFeed();
                            deleteMessageRequest.Id = refId;
                            ControlMessageJobHandler job = new ControlMessageJobHandler(deleteMessageRequest);
                            // Scheduled through the database-thread variant with the current
                            // dbHelper and postCommit, so the job is recorded within this same
                            // database run.
                            mClient.getDurableJobProcessor().scheduleFromDbThread(job, false, dbHelper, postCommit);
                        }
                        else
                        {
                            // For an object sent by someone else, a "delete" object whose
                            // referenceId is the typed id's string bytes is posted to the feed
                            // instead. OMSendable is not a JsonSendable, so send passes it through
                            // unchanged.
                            OMSendable deleteReq = new OMSendable("delete");
                            deleteReq.obj.referenceId = refId.toString().getBytes();
                            send(objFeed.getLdFeed(), deleteReq);
                        }
                        result[0] = true;
                    }
                }
                // Runs even when localOnly is false, so the local rows are always removed once the
                // object and its message exist, whichever remote path was taken.
                if (objToDelete != null && messageToDelete != null) {
                    DeleteProcessor.performDelete(dbHelper, postCommit, objFeed, objToDelete);
                    result[0] = true;
                }
           }
        });
        return result[0];
    }

    /**
     * Asks the server synchronously to turn a URL into a story and builds a sendable from it.
     * Server and JSON errors are wrapped in IOException, and so is any response whose type lacks
     * the "obj/" prefix.
     */
    public Sendable fetchStoryForUrl(URI uri) throws IOException {
        LDUrlToStoryRequest getUrlMetadata = new LDUrlToStoryRequest();
        getUrlMetadata.Url = uri.toString();

        try {
            LDUrlToStoryResponse response = mClient.msgClient().callSynchronous(getUrlMetadata, LDUrlToStoryResponse.class);
            // For example a ResponseType of "obj/picture" gives the type "picture", and the UTF-8
            // ResponseData is parsed as that type's JSON dictionary.
            if (response.ResponseType.startsWith("obj/")) {
                String type = response.ResponseType.substring("obj/".length());
                JSONObject jsonObject = new JSONObject(new String(response.ResponseData, "UTF-8"));
                return sendableForTypedDictionary(type, jsonObject);
            }
        } catch (LongdanException e) {
            throw new IOException(e);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        throw new IOException("Story not found");
    }

    public void send(LDFeed feed, Sendable obj) {
        send(feed, obj, null);
    }

    /**
     * The listener is passed into the job handler, not registered with notification here.
     */
    public void send(LDFeed feed, Sendable obj, MessageDeliveryListener listener) {
        if (obj == null) {
            throw new NullPointerException("Attempting to send a null object");
        }

        // A JsonSendable is rebuilt here, which may read local files and save blobs on the calling
        // thread; other sendables come back unchanged.
        obj = finalizeSendable(obj);
        if (obj == null) {
            // preparing the object failed, drop it silently
            return;
        }

        MessageOverwriteJobHandler cmd = MessageOverwriteJobHandler.create(feed, obj, listener);
        mClient.getDurableJobProcessor().scheduleJob(cmd);
    }

    /**
     * Serializes any loggable protocol object to JSON bytes for use as a message body.
     */
    public <TObject extends LDJSONLoggable> byte[] encodeMessageBody(TObject obj) {
        return SerializationUtils.toJson(obj);
    }

    /**
     * The type is kept as given; the id is a fresh 32-byte random value.
     */
    public LDTypedId generateTypedId(String type) {
        LDTypedId id = new LDTypedId();
        id.Type = type;
        id.Id = generateMessageId();
        return id;
    }

    /**
     * Synchronized on the class so the generator is created only once and calls to nextBytes do
     * not overlap. Each call returns a new 32-byte (256-bit) array.
     */
    public static synchronized byte[] generateMessageId() {
        if (sRandom == null) {
            sRandom = new SecureRandom();
        }
        byte[] id = new byte[32];
        sRandom.nextBytes(id);
        return id;
    }

    /**
     * Shared zero-length array that getHashForSend uses when a message has no Body.
     */
    static final byte[] EMPTY = new byte[0];

    /**
     * Combines the hashes of feed account, feed key, body, deleted flag, owner and version with
     * XOR. A null field is replaced by a default first (empty body, false, empty owner, version
     * 0), so a message with a null Body hashes the same as one with an empty Body.
     */
    public long getHashForSend(LDMessage msg) {
        return OMBase.safeHashCode(msg.Feed.Account) ^ OMBase.safeHashCode(msg.Feed.Key)
                ^ OMBase.safeHashCode(msg.Body != null ? msg.Body : EMPTY)
                ^ OMBase.safeHashCode(msg.Deleted != null ? msg.Deleted : false)
                ^ OMBase.safeHashCode(msg.Owner != null ? msg.Owner : "")
                ^ OMBase.safeHashCode(msg.Version != null ? msg.Version : 0l);
    }

    /**
     * Tracks delivery of each registered object: the object counts as delivered once it has been
     * sent and every one of its attachments has finished uploading. Each of the three maps is
     * guarded by its own monitor. findListenersInterestedInBlob nests them in the order listeners,
     * blob map, sendable references, so any other nesting must keep that order to avoid deadlock.
     */
    public class Notifications {
        /**
         * Per-object delivery state; it lives in mSendableReferences from
         * registerObjectForDelivery until the delivery is found complete.
         */
        private class SendableReference {
            public long objectId;
            /**
             * Sum of the on-disk sizes of the attachment blobs, taken at registration and used as
             * the overall total in progress callbacks.
             */
            long totalBlobLength;
            public List<byte[]> attachments;
            /**
             * Incremented once for each completion callback whose blob is among this object's
             * attachments, and compared with attachments.size() to decide whether the uploads are
             * done.
             */
            int blobTransfersComplete;
            boolean objectSent;
            /**
             * Keyed by ByteBuffer.wrap(hash), because a ByteBuffer compares by content while a
             * byte[] compares by identity; each blob keeps only its latest byte count.
             */
            private Map<ByteBuffer, Long> mBytesTransferredPerBlob = new HashMap<ByteBuffer, Long>();

            public void updateBlobProgress(byte[] blobHash, long bytesTransferred) {
                mBytesTransferredPerBlob.put(ByteBuffer.wrap(blobHash), bytesTransferred);
            }

            /**
             * For example, if one blob reports 100 bytes and another 50, the total is 150, which
             * is shown against totalBlobLength.
             */
            public long totalBytesTransferred() {
                long total = 0;
                for (Long x : mBytesTransferredPerBlob.values()) {
                    total += x;
                }
                return total;
            }
        }

        // Delivery state is kept by object id and by blob hash, so blob callbacks can find the objects that use a blob.
        final Map<Long, SendableReference> mSendableReferences = new HashMap<Long, SendableReference>();
        /**
         * Listeners stored under MessageDeliveryListener.ANY_OBJECT receive events for every
         * object.
         */
        final Map<Long, Set<MessageDeliveryListener>> mMessageDeliveryListeners = new HashMap<Long, Set<MessageDeliveryListener>>();
        /**
         * Reverse index from blob hash to the ids of objects that attach it, so one blob event can
         * reach every object that shares the blob.
         */
        final Map<ByteBuffer, Set<Long>> mObjectBlobMap = new HashMap<ByteBuffer, Set<Long>>();

        /**
         * Snapshot taken for one object affected by a blob event: its state, the listeners to
         * call, the blob's position among its attachments, and the attachment count.
         */
        private class InterestedListeners {
            SendableReference sendableReference;
            Collection<MessageDeliveryListener> listeners;
            int blobIndex;
            int blobCount;
        }

        /**
         * A set per object id, so registering the same listener twice for one id keeps a single
         * entry.
         */
        public void registerForDeliveryNotifications(MessageDeliveryListener listener, long objectId) {
            synchronized (mMessageDeliveryListeners) {
                Set<MessageDeliveryListener> ls = mMessageDeliveryListeners.get(objectId);

                if (ls == null) {
                    ls = new HashSet<MessageDeliveryListener>();
                    mMessageDeliveryListeners.put(objectId, ls);
                }
                ls.add(listener);
            }
        }

        /**
         * Drops the id's entry once its last listener leaves, so the map does not keep empty sets.
         */
        public void unregisterForDeliveryNotifications(MessageDeliveryListener listener, long objectId) {
            synchronized (mMessageDeliveryListeners) {
                Set<MessageDeliveryListener> ls = mMessageDeliveryListeners.get(objectId);
                if (ls != null) {
                    ls.remove(listener);
                    if (ls.isEmpty()) {
                        mMessageDeliveryListeners.remove(objectId);
                    }
                }
            }
        }

        /**
         * Must run before the blob and sent notifications for this object, because those
         * notifications look up the reference and only log a warning when it is missing.
         * Registering the same id again replaces its earlier state.
         */
        public void registerObjectForDelivery(long objectId, List<byte[]> attachments) {
            SendableReference sr = new SendableReference();
            sr.objectId = objectId;
            sr.attachments = attachments;

            synchronized (mSendableReferences) {
                mSendableReferences.put(objectId, sr);
            }

            synchronized (mObjectBlobMap) {
                for (byte[] blobHash : attachments) {
                    File source = mClient.Blob.getStoragePathForBlobWithHash(blobHash);
                    // Reads each blob file's size from local storage at registration time; the
                    // total does not change later even if a file does.
                    sr.totalBlobLength += source.length();
                    ByteBuffer blobKey = ByteBuffer.wrap(blobHash);
                    Set<Long> objectsForBlob = mObjectBlobMap.get(blobKey);
                    if (objectsForBlob == null) {
                        objectsForBlob = new HashSet<Long>();
                        mObjectBlobMap.put(blobKey, objectsForBlob);
                    }
                    // The object id is added to the blob's set only once, even if its attachment
                    // list names the same blob more than once.
                    boolean found = false;
                    for (Long oid: objectsForBlob) {
                        if (oid == objectId) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        objectsForBlob.add(objectId);
                    }
                }
            }
        }

        /**
         * Only forwards the event to listeners; no delivery state is changed.
         */
        public void notifyDeliveryScheduled(long objectId, int attachmentCount) {
            // The listener list is copied under the lock, so the callbacks run on the main thread
            // without holding it.
            final List<MessageDeliveryListener> ls = getListenersForObject(objectId);

            if (ls.isEmpty()) {
                return;
            }

            PlatformUtils.runOnMainThread(new Runnable() {
                public void run() {
                    for (MessageDeliveryListener l : ls) {
                        l.onObjectDeliveryScheduled(objectId, attachmentCount);
                    }
                }
            });
        }

        public void notifyObjectSent(long objectId) {
            final List<MessageDeliveryListener> ls = getListenersForObject(objectId);

            if (!ls.isEmpty()) {
                PlatformUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        for (MessageDeliveryListener l : ls) {
                            l.onObjectSent(objectId);
                        }
                    }
                });
            }

            // Marks the object as sent before checking completion; an object with no attachments
            // is complete at this point.
            synchronized(mSendableReferences) {
                SendableReference r = mSendableReferences.get(objectId);
                if (r != null) {
                    r.objectSent = true;
                }
            }
            // With attachments still uploading this check finds the object incomplete, and the
            // final blob completion repeats the check later.
            checkDeliveryComplete(objectId);
        }

        /**
         * Does nothing unless some registered object uses this blob and has a per-object or global
         * listener.
         */
        public void notifyBlobTransferBegin(byte[] blobHash) {
            final List<InterestedListeners> interested = findListenersInterestedInBlob(blobHash);

            if (interested.isEmpty()) {
                return;
            }

            PlatformUtils.runOnMainThread(new Runnable() {
                public void run() {
                    for (InterestedListeners il : interested) {
                        for (MessageDeliveryListener m : il.listeners) {
                            m.onAttachmentTransferBegin(il.sendableReference.objectId, il.blobIndex, il.blobCount);
                        }
                    }
                }
            });
        }

        public void notifyBlobTransferComplete(byte[] blobHash) {
            final List<InterestedListeners> interested = findListenersInterestedInBlob(blobHash);

            if (interested.isEmpty()) {
                return;
            }

            PlatformUtils.runOnMainThread(new Runnable() {
                public void run() {
                    for (InterestedListeners il : interested) {
                        for (MessageDeliveryListener m : il.listeners) {
                            m.onAttachmentTransferComplete(il.sendableReference.objectId, il.blobIndex, il.blobCount);
                        }
                        boolean allBlobsDone;
                        synchronized (mSendableReferences) {
                            // The counter is raised inside the main-thread runnable, so completion
                            // is decided on the main thread after the attachment callbacks. For
                            // example, with two attachments the second completion makes 2 == 2,
                            // and delivery is complete only if the object was already sent.
                            ++il.sendableReference.blobTransfersComplete;
                            allBlobsDone = il.sendableReference.attachments.size() == il.sendableReference.blobTransfersComplete;
                        }
                        if (allBlobsDone) {
                            checkDeliveryComplete(il.sendableReference.objectId);
                        }
                    }
                }
            });
        }

        public void notifyBlobTransferFailed(byte[] blobHash) {
            final List<InterestedListeners> interested = findListenersInterestedInBlob(blobHash);

            if (interested.isEmpty()) {
                return;
            }

            PlatformUtils.runOnMainThread(new Runnable() {
                public void run() {
                    for (InterestedListeners il : interested) {
                        // Resets this blob's progress to zero, so the overall byte total drops by
                        // what it had reported.
                        il.sendableReference.updateBlobProgress(blobHash, 0);
                        for (MessageDeliveryListener m : il.listeners) {
                            m.onAttachmentTransferFailed(il.sendableReference.objectId, il.blobIndex, il.blobCount);
                        }
                    }
                }
            });
        }

        public void notifyBlobTransferProgress(byte[] blobHash, long bytesSent, long totalBytes) {
            final List<InterestedListeners> interested = findListenersInterestedInBlob(blobHash);

            if (interested.isEmpty()) {
                return;
            }

            PlatformUtils.runOnMainThread(new Runnable() {
                public void run() {
                    for (InterestedListeners il : interested) {
                        // Records this blob's latest count before the callbacks, so the overall
                        // total passed to them already includes it.
                        il.sendableReference.updateBlobProgress(blobHash, bytesSent);
                        for (MessageDeliveryListener m : il.listeners) {
                            m.onAttachmentProgress(il.sendableReference.objectId, il.blobIndex, il.blobCount,
                                    bytesSent, totalBytes, il.sendableReference.totalBytesTransferred(), il.sendableReference.totalBlobLength);
                        }
                    }
                }
            });
        }

        /**
         * Completion needs both conditions, sent and all uploads finished, and the reference is
         * removed under the same lock that checks them, so only one caller can see the object as
         * complete and notify.
         */
        private void checkDeliveryComplete(long objectId) {
            boolean complete = false;
            SendableReference r;
            synchronized (mSendableReferences) {
                r = mSendableReferences.get(objectId);
                if (r == null) {
                    OMLog.w(TAG, "Missing sendable reference for " + objectId);
                } else {
                    complete = (r.blobTransfersComplete == r.attachments.size()) && r.objectSent;
                    if (complete) {
                        mSendableReferences.remove(objectId);
                    }
                }
            }
            if (complete) {
                notifyDeliveryComplete(r);
            }
        }

        /**
         * Clears every trace of the object (its reference, its per-object listeners and its
         * entries in the blob index) and then tells the listeners gathered beforehand.
         */
        private void notifyDeliveryComplete(SendableReference r) {
            final long objectId = r.objectId;
            // Gathered before the listener entry is removed below, so the per-object listeners
            // still hear onDeliveryComplete.
            final List<MessageDeliveryListener> listeners = getListenersForObject(objectId);

            synchronized (mSendableReferences) {
                mSendableReferences.remove(objectId);
            }

            synchronized(mMessageDeliveryListeners) {
                mMessageDeliveryListeners.remove(objectId);
            }

            synchronized(mObjectBlobMap) {
                for (byte[] attachment : r.attachments) {
                    ByteBuffer blobKey = ByteBuffer.wrap(attachment);
                    Set<Long> map = mObjectBlobMap.get(blobKey);
                    if (map != null) {
                        map.remove(objectId);
                        // A blob no other object uses any longer is dropped from the index, so
                        // later events for it find no interested objects.
                        if (map.isEmpty()) {
                            mObjectBlobMap.remove(blobKey);
                        }
                    }
                }
            }

            if (listeners.isEmpty()) {
                return;
            }

            PlatformUtils.runOnMainThread(new Runnable() {
                public void run() {
                    for (MessageDeliveryListener l : listeners) {
                        l.onDeliveryComplete(objectId);
                    }
                }
            });
        }


        /**
         * Returns a new list with the object's own listeners followed by the global ANY_OBJECT
         * listeners; it is empty when neither is registered.
         */
        private List<MessageDeliveryListener> getListenersForObject(long objectId) {
            ArrayList<MessageDeliveryListener> listeners = new ArrayList<MessageDeliveryListener>();
            Set<MessageDeliveryListener> ls;
            synchronized(mMessageDeliveryListeners) {
                ls = mMessageDeliveryListeners.get(objectId);
                if (ls != null) {
                    listeners.addAll(ls);
                }
                ls = mMessageDeliveryListeners.get(MessageDeliveryListener.ANY_OBJECT);  // global listeners
                if (ls != null) {
                    listeners.addAll(ls);
                }
            }
            return listeners;
        }

        /**
         * Builds one entry for every object that attaches this blob, has a reference and has at
         * least one listener. It returns an empty list when no object uses the blob.
         */
        private List<InterestedListeners> findListenersInterestedInBlob(byte[] blobHash) {
            Set<MessageDeliveryListener> objectListeners;
            Set<MessageDeliveryListener> globalListeners;
            Set<MessageDeliveryListener> mergedListeners;
            synchronized(mMessageDeliveryListeners) {
                synchronized(mObjectBlobMap) {
                    Set<Long> objectsWithBlob = mObjectBlobMap.get(ByteBuffer.wrap(blobHash));

                    if (objectsWithBlob == null) {
                        return Collections.EMPTY_LIST;
                    }

                    List<InterestedListeners> interested = new ArrayList<InterestedListeners>();
                    for (Long objectId : objectsWithBlob) {
                        objectListeners = mMessageDeliveryListeners.get(objectId);
                        globalListeners = mMessageDeliveryListeners.get(MessageDeliveryListener.ANY_OBJECT);
                        SendableReference r = null;
                        synchronized (mSendableReferences) {
                             r = mSendableReferences.get(objectId);
                        }
                        if (r == null) {
                            OMLog.w(TAG, "Missing sendable reference for objectId " + objectId);
                            continue;
                        }


                        if ((objectListeners != null && !objectListeners.isEmpty())
                                || (globalListeners != null && !globalListeners.isEmpty())) {
                            // Position of the first matching hash in the object's attachment list,
                            // reported to listeners as the blob's index; -1 means the blob is not
                            // in this object's list.
                            int blobIndex = -1;
                            int len = r.attachments.size();
                            for (int i = 0; i< len; ++i) {
                                byte[] hash = r.attachments.get(i);
                                if (Arrays.equals(blobHash, hash)) {
                                    blobIndex = i;
                                    break;
                                }
                            }
                            if (blobIndex == -1) {
                                OMLog.w(TAG, "Failed to find attachment for sendable");
                            } else {
                                // The listeners go into a set, so a listener registered both for
                                // the object and globally is called once for this object.
                                if (objectListeners == null || objectListeners.isEmpty()) {
                                    mergedListeners = new HashSet<MessageDeliveryListener>(globalListeners);
                                } else if (globalListeners == null || globalListeners.isEmpty()) {
                                    mergedListeners = new HashSet<MessageDeliveryListener>(objectListeners);
                                } else {
                                    mergedListeners = new HashSet<MessageDeliveryListener>(objectListeners);
                                    mergedListeners.addAll(globalListeners);
                                }
                                InterestedListeners il = new InterestedListeners();
                                il.sendableReference = r;
                                il.listeners = mergedListeners;
                                il.blobIndex = blobIndex;
                                il.blobCount = r.attachments.size();
                                interested.add(il);
                            }
                        }
                    }
                    return interested;
                }
            }
        }
    }
    public final Notifications notification = new Notifications();

    /**
     * Returns null when a JsonSendable cannot be prepared, such as a picture without _imageUrl or
     * a file that cannot be read; other sendables are returned unchanged.
     */
    Sendable finalizeSendable(final Sendable obj) {
        if (obj instanceof JsonSendable) {
            try {
                Sendable prepared = sendableForTypedDictionary(obj.getType(), ((JsonSendable)obj).getBodyAsJson());
                // A plain JSON object keeps the id set on it (e.g. "lastRead" under the account)
                // and the attachments added to it (e.g. a sticker's images).
                if (prepared instanceof JsonSendable) {
                    ((JsonSendable) prepared).setId(obj.getId());
                    // Only when the result is again a plain JsonSendable (any type without a
                    // special branch) are the original id and attachments copied; the typed
                    // branches build an OMSendable with a new id and their own attachments.
                    prepared.getAttachments().addAll(obj.getAttachments());
                }
                return prepared;
            } catch (IOException e) {
                OMLog.e(TAG, "Error sending object", e);
                return null;
            }
        }

        return obj;
    }

    /**
     * Loads any attached data referred to by URL and builds a sendable for the given type.
     */
    Sendable sendableForTypedDictionary(String type, JSONObject json) throws IOException {
        // Chooses the handling by type, tested in order: picture; app and rdl; file, video and
        // audio; animated_gif; any type starting with "+"; and all other types, which stay plain
        // JSON objects.
        if ("picture".equals(type)) {
            String pictureUriString = json.optString("_imageUrl", null);
            if (pictureUriString == null) {
                throw new IOException("no picture specified");
            }

            Uri pictureUri = Uri.parse(pictureUriString);
            // The same image is resized twice, with 540 for the thumbnail and 1920 for the
            // full-size copy, and each result is saved as its own blob.
            ImageReference thumbnail = DroidPlatformImage.getResizedImage(mClient.getApplicationContext(), pictureUri, 540);
            ImageReference fullsize = DroidPlatformImage.getResizedImage(mClient.getApplicationContext(), pictureUri, 1920);

            BlobReferenceObj thumbnailObj = mClient.Blob.saveAndHashBlob(new FileInputStream(thumbnail.file));
            BlobReferenceObj fullsizeObj = mClient.Blob.saveAndHashBlob(new FileInputStream(fullsize.file));

            thumbnailObj.MimeType = "image/jpeg";
            thumbnailObj.Category = ClientBlobUtils.THUMBNAIL_CATEGORY;
            fullsizeObj.MimeType = "image/jpeg";

            OMSendable sendable = new OMSendable(type, json);
            sendable.obj.latitude = thumbnail.latitude;
            sendable.obj.longitude = thumbnail.longitude;
            sendable.obj.thumbnailWidth = thumbnail.width;
            sendable.obj.thumbnailHeight = thumbnail.height;
            sendable.obj.fullsizeHeight = fullsize.height;
            sendable.obj.fullsizeWidth = fullsize.width;
            sendable.obj.thumbnailHash = thumbnailObj.Hash;
            // The thumbnail is attached before the full-size image, so its blobIndex in delivery
            // callbacks is 0 and the full-size image's is 1.
            sendable.addAttachment(thumbnailObj);
            sendable.obj.fullsizeHash = fullsizeObj.Hash;
            sendable.addAttachment(fullsizeObj);
            return sendable;
        } else if ("app".equals(type) || "rdl".equals(type)) {
            OMSendable sendable = new OMSendable(type, json);

            String imageUrl = json.optString("imageUrl", null);
            if (imageUrl != null) {
                // The image URL is turned into a blob hash; when that works, the blob's source is
                // recorded and the blob is requested on the database thread. This work runs
                // asynchronously and does not hold up the return.
                final byte[] blobHash = mClient.Blob.hashFromLongdanUrl(imageUrl);
                if (blobHash != null) {
                    mClient.runOnDbThread(new DatabaseRunnable() {
                        public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                            mClient.Blob.ensureBlobSource(dbHelper, postCommit, blobHash, imageUrl, 0, null, null, null, null, null);
                            mClient.Blob.getBlobForHash(blobHash, true, null, null);
                        }
                    });

                }
            }
            byte[] imageData = ClientBlobUtils.fromBase64String(json.optString("displayThumbnailData", null));

            // Of the three ways to supply a display thumbnail, only one is used, tested in this
            // order: a URL to resize, inline base64 data, or the base64 hash of an existing blob.
            if (json.has("displayThumbnailUrl")) {
                String pictureUriString = json.optString("displayThumbnailUrl", null);
                if (pictureUriString == null) {
                    throw new IOException("no picture specified");
                }

                Uri pictureUri = Uri.parse(pictureUriString);
                ImageReference thumbnail = DroidPlatformImage.getResizedImage(mClient.getApplicationContext(), pictureUri, 540);

                BlobReferenceObj thumbnailObj = mClient.Blob.saveAndHashBlob(new FileInputStream(thumbnail.file));
                thumbnailObj.MimeType = "image/jpeg";
                thumbnailObj.Category = ClientBlobUtils.THUMBNAIL_CATEGORY;

                sendable.obj.displayThumbnailHash = thumbnailObj.Hash;
                sendable.obj.fullsizeWidth = thumbnail.width;
                sendable.obj.fullsizeHeight = thumbnail.height;
                sendable.addAttachment(thumbnailObj);
            } else if (imageData != null) {
                // The inline image is saved as a single blob whose hash serves as both the display
                // thumbnail and the full-size image, with the same width and height for both.
                BlobReferenceObj blobReferenceObj = mClient.Blob.saveAndHashBlob(new ByteArrayInputStream(imageData));
                ImageReference reference = DroidPlatformImage.GetImageReference(imageData);
                sendable.obj.thumbnailWidth = reference.width;
                sendable.obj.thumbnailHeight = reference.height;
                sendable.obj.displayThumbnailHash = blobReferenceObj.Hash;
                sendable.obj.fullsizeWidth = reference.width;
                sendable.obj.fullsizeHeight = reference.height;
                sendable.obj.fullsizeHash = blobReferenceObj.Hash;
                sendable.addAttachment(blobReferenceObj);
            } else {
                if (json.optString("displayThumbnailHash", null) != null) {
                    sendable.obj.displayThumbnailHash = ClientBlobUtils.fromBase64String(json.optString(
                            "displayThumbnailHash", null));
                    if (sendable.obj.displayThumbnailHash != null) {
                        // Only requests the blob already named by the hash; nothing is attached to
                        // the sendable.
                        mClient.runOnDbThread(new DatabaseRunnable() {
                            public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                                mClient.Blob.getBlobForHash(sendable.obj.displayThumbnailHash, true, null, null);
                            }
                        });
                    }
                }
            }

            // These fields are copied again from the JSON even though OMSendable's constructor
            // deserialized the whole dictionary into obj.
            sendable.obj.noun = json.optString("noun", null);
            sendable.obj.displayTitle = json.optString("displayTitle", null);
            sendable.obj.displayText = json.optString("displayText", null);
            sendable.obj.displayCaption = json.optString("displayCaption", null);
            sendable.obj.callback = json.optString("callback", null);
            sendable.obj.webCallback = json.optString("webCallback", null);
            sendable.obj.thumbnailHash = ClientBlobUtils.fromBase64String(json.optString("thumbnailHash", null));

            return sendable;
        } else if ("file".equals(type) || "video".equals(type) || "audio".equals(type)) {
            OMSendable sendable = new OMSendable(type, json);
            sendable.obj.filename = json.optString("filename", null);
            sendable.obj.mimeType = json.optString("mimeType", null);

            String fileUrl = json.optString("fileUrl", null);
            // The file is streamed from fileUrl into a blob and attached; without a fileUrl the
            // object is sent with no attachment.
            if (fileUrl != null) {
                URI uri = URI.create(fileUrl);
                InputStream inputStream = PlatformUtils.openInputStream(mClient.getApplicationContext(), uri);
                BlobReferenceObj fileRef = mClient.Blob.saveAndHashBlob(inputStream);

                sendable.addAttachment(fileRef);
                if ("audio".equals(type)) {
                    // Audio stores the hash in audioHash, while file and video store it in
                    // fileHash.
                    sendable.obj.audioHash = fileRef.Hash;
                } else {
                    sendable.obj.fileHash = fileRef.Hash;
                }
            }
            return sendable;
        } else if ("animated_gif".equals(type)) {
            OMSendable sendable = new OMSendable(type, json);
            String fileUrl = json.optString("gifUrl", null);
            if (fileUrl != null) {
                URI uri = URI.create(fileUrl);
                InputStream inputStream = PlatformUtils.openInputStream(mClient.getApplicationContext(), uri);
                BlobReferenceObj fileRef = mClient.Blob.saveAndHashBlob(inputStream);

                sendable.obj.gifHash = fileRef.Hash;
                sendable.addAttachment(fileRef);
            }
            return sendable;
        } else if (type.startsWith("+")) {
            OMSendable sendable = new OMSendable(type, json);
            String fileUrl = json.optString("fileUrl", null);
            if (fileUrl != null) {
                URI uri = URI.create(fileUrl);
                InputStream inputStream = PlatformUtils.openInputStream(mClient.getApplicationContext(), uri);
                BlobReferenceObj fileRef = mClient.Blob.saveAndHashBlob(inputStream);

                sendable.obj.fileHash = fileRef.Hash;
                sendable.addAttachment(fileRef);
            }
            String thumbnailUriString = json.optString("thumbnailUrl", null);
            if (thumbnailUriString != null) {
                if (thumbnailUriString == null) {
                    throw new IOException("no picture specified");
                }

                Uri pictureUri = Uri.parse(thumbnailUriString);
                ImageReference thumbnail = DroidPlatformImage.getResizedImage(mClient.getApplicationContext(), pictureUri, 540);

                BlobReferenceObj thumbnailObj = mClient.Blob.saveAndHashBlob(new FileInputStream(thumbnail.file));
                thumbnailObj.MimeType = "image/jpeg";
                thumbnailObj.Category = ClientBlobUtils.THUMBNAIL_CATEGORY;

                sendable.obj.thumbnailHash = thumbnailObj.Hash;
                sendable.obj.thumbnailWidth = thumbnail.width;
                sendable.obj.thumbnailHeight = thumbnail.height;
                sendable.addAttachment(thumbnailObj);
            }
            return sendable;
        } else {
            // We have to add this information to _any_ object we're sending
            long profileVersion = mClient.getDbHelper().getObjectByKey(OMAccount.class, mClient.Auth.getAccount()).profileVersion;
            try {
                json.put("profileVersion", profileVersion);
            } catch (JSONException ex) {
                OMLog.e(TAG, "error putting profile version", ex);
            }

            return new JsonSendable(type, json);
        }
    }

    /**
     * Sendable whose body is an ExtendedOMObject that is serialized when getBody is called, so
     * fields set on obj after construction are part of what is sent.
     */
    private class OMSendable implements Sendable {
        final String mType;
        final List<BlobReferenceObj> mAttachments;
        public final ExtendedOMObject obj;
        private final byte[] mMsgId;

        public OMSendable(String type) {
            mType = type;
            obj = new ExtendedOMObject();
            mAttachments = new ArrayList<BlobReferenceObj>(5);
            // Each instance gets a new random 32-byte id, so two sendables built from the same
            // JSON are still different messages.
            mMsgId = generateMessageId();

            setCommonFields();
        }

        public OMSendable(String type, JSONObject content) {
            mType = type;
            mAttachments = new ArrayList<BlobReferenceObj>(5);
            mMsgId = generateMessageId();
            // The JSON dictionary is deserialized straight into the object, so any keys matching
            // its fields are filled before the type branches set more.
            obj = SerializationUtils.fromJson(content.toString(), ExtendedOMObject.class);

            setCommonFields();
        }

        private void setCommonFields() {
            // Reads the current account row through the database helper, so every OMSendable
            // carries the account's profileVersion at construction time.
            long profileVersion = mClient.getDbHelper().getObjectByKey(OMAccount.class, mClient.Auth.getAccount()).profileVersion;
            obj.profileVersion = profileVersion;
        }


        @Override
        public String getType() {
            return mType;
        }

        @Override
        public byte[] getId() {
            return mMsgId;
        }

        @Override
        public byte[] getBody() {
            return SerializationUtils.toJson(obj);
        }

        void addAttachment(BlobReferenceObj o) {
            mAttachments.add(o);
        }

        @Override
        public List<BlobReferenceObj> getAttachments() {
            // Returns the live list, not a copy.
            return mAttachments;
        }
    }

    /**
     * Adds the silent and notify fields to the object, read from and written to JSON under those
     * names.
     */
    public static class ExtendedOMObject extends OMObject {
        @SerializedName("silent")
        public Boolean silent;

        @SerializedName("notify")
        public List<String> notify;

    }
}
