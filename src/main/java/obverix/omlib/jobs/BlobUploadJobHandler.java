/*
 * Durable job that uploads one blob stored locally and, on success, records where the blob now
 * lives. perform checks the local file, records its length and blocks on the blob uploader. For a
 * feed, requestComplete then schedules an upsert that writes a reference message into that feed.
 * It also registers the blob source in the database and schedules any follow-up job with the
 * reference attached. Failures are returned as results instead of being thrown, except retryable
 * errors for public feeds, which are rethrown. Because the class extends the awaitable handler,
 * callers can block until requestComplete finishes.
 */
package obverix.omlib.jobs;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileNotFoundException;

import obverix.longdan.LDObjects;
import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.client.LongdanBlobUploadProcessor;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.util.OMLog;

public class BlobUploadJobHandler extends AwaitableDurableJobHandler<Object> {
    public static final String TYPE = "upload";

    @SerializedName("objId")
    public Long referenceObjId;
    @SerializedName("request")
    public LongdanBlobUploadProcessor.PendingBlobUploadRequest request;
    @SerializedName("inline")
    public boolean inline;
    /**
     * Gson skips transient fields by default, so this follow-up job is not persisted with the
     * request.
     */
    @SerializedName("continueWithJob")
    public transient BaseJobWithBlob postJob;

    /**
     * Set by perform and read by requestComplete; it is transient, so it holds a value only within
     * one run of the same instance.
     */
    transient long mLength;

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public long getSlice() {
        // Jobs without a feed share the global slice; inline uploads use the feed's hash, and
        // other uploads use the hash of the feed string plus "-sidechannel", a separate slice for
        // the same feed.
        if (request.feed == null) {
            return DurableJobHandler.GLOBAL_SLICE;
        } else {
            return inline ? request.feed.hashCode() : String.format("%s-sidechannel", request.feed.toString()).hashCode();
        }
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit) {

    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        File file = client.Blob.getStoragePathForBlobWithHash(request.blobHash);
        // A missing file is returned, not thrown, as a FileNotFoundException, and requestComplete
        // then logs it as a failed upload.
        if (!file.isFile()){
            return new FileNotFoundException("Local file not found.");
        }
        mLength = file.length();
        try {
            return client.getBlobUploader().performUploadAndWait(request);
        } catch (LongdanException e) {
            // For a public feed a non-permanent error is rethrown; every other failure becomes the
            // result passed to requestComplete.
            if (skipRetryForFeed(request.feed) && !e.isPermanentError()) {
                throw e;
            }
            return e;
        }
    }

    private boolean skipRetryForFeed(LDProtocols.LDFeed feed) {
        return feed != null && OmletFeedApi.FeedKind.Public.equals(request.feed.Kind);
    }

    @Override
    public void requestComplete(LongdanClient client, Object result, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        if (result instanceof Exception) {
            OMLog.e("Omlib-job", "Blob upload failed", (Exception)result);

            // For a public feed, a failed inline upload also cancels the pending send job of the
            // referencing object, if one exists.
            if (skipRetryForFeed(request.feed)) {
                if (referenceObjId != null && inline) {
                    client.getDurableJobProcessor().cancelSendJobIfExists(dbHelper, postCommit, referenceObjId);
                }
            }
            // Calling super releases callers blocked in await, even on failure.
            super.requestComplete(client, result, dbHelper, postCommit);
            return;
        }

        long now = System.currentTimeMillis();
        Long feedId = null;
        // Any result that is not an exception is cast to the upload record returned by
        // performUploadAndWait.
        BlobUploadListener.BlobUploadRecord uploadRecord = (BlobUploadListener.BlobUploadRecord) result;
        // A decrypted hash marks the blob as encrypted, which selects the message type "eref"
        // below instead of "ref".
        boolean encrypted = uploadRecord.decryptedHash != null;
        LDObjects.BlobReferenceObj refObj = new LDObjects.BlobReferenceObj();
        refObj.Hash = request.blobHash;
        refObj.Source = uploadRecord.blobLinkString;
        refObj.Category = request.category;
        refObj.MimeType = request.mimeType;
        refObj.PushType = request.pushType;
        refObj.NoBackup = request.noBackup;
        refObj.Timestamp = now;
        refObj.Length = mLength;
        refObj.Encrypted = encrypted;
        if (request.feed != null) {
            String type = encrypted ? "eref" : "ref";
            LDProtocols.LDTypedId tid = client.Messaging.generateTypedId(type);
            byte[] refBytes = client.Messaging.encodeMessageBody(refObj);
            boolean upsert = true;
            // The reference is written into the feed as a message with a new typed id, scheduled
            // with upsert set to true.
            MessageOverwriteJobHandler refBase = MessageOverwriteJobHandler.create(request.feed, tid, refBytes);
            client.getDurableJobProcessor().scheduleJob(refBase, upsert);
            // The feed's local row id is passed to ensureBlobSource when the feed is in the
            // database; otherwise it stays null.
            OMFeed feedRecord = dbHelper.getObjectByKey(OMFeed.class, request.feed);
            if (feedRecord != null) {
                feedId = feedRecord.id;
            }
        }

        client.Blob.ensureBlobSource(dbHelper, postCommit, request.blobHash, uploadRecord.blobLinkString, now,
                request.mimeType, request.category, mLength, encrypted, feedId);

        if (this.postJob != null) {
            // The follow-up job receives the same reference object that was written to the feed.
            this.postJob.setBlobRecord(refObj);
            client.getDurableJobProcessor().scheduleJob(postJob);
        }
        super.requestComplete(client, result, dbHelper, postCommit);
    }
}
