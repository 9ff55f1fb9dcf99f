/*
 * Uploads a locally stored blob and, once the upload is done, schedules a direct message that
 * refers to it. perform checks that the local file exists, records its length in mLength and waits
 * on the blob uploader. requestComplete then builds a BlobReferenceObj from the request, the
 * upload record and mLength, schedules a DirectMessageOverwriteJobHandler to send it, and records
 * the blob source. A missing file and permanent upload errors reach requestComplete as an
 * Exception result rather than being thrown.
 */
package obverix.omlib.jobs;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import obverix.longdan.LDObjects;
import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.ClientBlobUtils;
import obverix.omlib.client.LongdanBlobUploadProcessor;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.util.OMLog;

/**
 * Wrapper for send-blob-direct, this job will upload a blob and then
 * send a reference to it in a message.
 */
public class DirectBlobUploadJobHandler extends AwaitableDurableJobHandler<Object> {
    public static final String TYPE = "direct-upload";
    @SerializedName("request") public LongdanBlobUploadProcessor.PendingBlobUploadRequest request;
    @SerializedName("inline") public boolean inline;
    @SerializedName("slice") public long slice;

    public DirectBlobUploadJobHandler() {}

    public DirectBlobUploadJobHandler(LongdanClient client, LongdanBlobUploadProcessor.PendingBlobUploadRequest request) {
        this.request = request;
        // Only the thumbnail category counts as inline, and this also picks the slice.
        this.inline = ClientBlobUtils.THUMBNAIL_CATEGORY.equals(request.category);

        this.slice = makeSlice(client, request.sender, request.recipients, request.feedKind, inline);
    }

    /**
     * An inline upload uses the string hash of the canonical feed key, and any other upload hashes
     * that key with "-sidechannel" appended, so the two kinds for one feed fall in different
     * slices. For a key printing as "F", the slices are "F".hashCode() and
     * "F-sidechannel".hashCode(). When no canonical key can be made, each kind gets its own fixed
     * constant.
     */
    static long makeSlice(LongdanClient client, LDProtocols.LDIdentity sender, List<LDProtocols.LDIdentity> recipients, String feedKind, boolean inline) {
        final LDProtocols.LDFeed feed = client.Feed.makeCanonicalFeedKey(sender, recipients, feedKind);
        if (feed == null) {
            return inline
                ? 314159265359L
                : 314159265360L;
        }
        final String feedKey = feed.toString();
        return inline
            ? feedKey.hashCode()
            : String.format("%s-sidechannel", feedKey.toString()).hashCode();
    }

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit postCommit) {
    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    @Override
    public long getSlice() {
        return this.slice;
    }

    /**
     * Written in perform and read in requestComplete, so the reference length is correct only when
     * both run on the same instance.
     */
    long mLength;

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        final File f = client.Blob.getStoragePathForBlobWithHash(request.blobHash);
        if (!f.isFile()) {
            // The exception is returned, not thrown, so requestComplete receives it as the result
            // and logs it as a failed upload.
            return new FileNotFoundException("Local file not found.");
        }
        mLength = f.length();

        try {
            return client.getBlobUploader().performUploadAndWait(request);
        } catch (LongdanException e) {
            // Permanent errors become the job's result. Any other LongdanException is rethrown to
            // the job processor.
            if (e.isPermanentError()) {
                return e;
            }
            throw e;
        }
    }

    @Override
    public void requestComplete(LongdanClient client, Object result, OMSQLiteHelper dbHelper, PostCommit postCommit) {
        if (result instanceof Exception) {
            OMLog.e("Omlib-job", "Blob upload failed", (Exception)result);
            super.requestComplete(client, result, dbHelper, postCommit);
        } else {
            final long thisTimestamp = System.currentTimeMillis();
            final BlobUploadListener.BlobUploadRecord record = (BlobUploadListener.BlobUploadRecord)result;
            // A decrypted hash in the upload record marks the blob as encrypted, which also
            // selects the "eref" id type instead of "ref".
            final boolean encrypted = record.decryptedHash != null;

            final LDObjects.BlobReferenceObj bref = new LDObjects.BlobReferenceObj();
            bref.Hash = request.blobHash;
            bref.Source = record.blobLinkString;
            bref.Category = request.category;
            bref.MimeType = request.mimeType;
            bref.PushType = request.pushType;
            bref.NoBackup = request.noBackup;
            // The same timestamp goes into the reference and into ensureBlobSource, so both
            // records agree.
            bref.Timestamp = thisTimestamp;
            bref.Length = mLength;
            bref.Encrypted = encrypted;

            final String type = encrypted ? "eref" : "ref";

            final LDProtocols.LDSendDirectMessageRequest sdmr = new LDProtocols.LDSendDirectMessageRequest();
            sdmr.Sender = request.sender;
            sdmr.Recipients = request.recipients;
            sdmr.FeedKind = request.feedKind;
            sdmr.Id = client.Messaging.generateTypedId(type);

            sdmr.Body = client.Messaging.encodeMessageBody(bref);
            // The reference is sent as its own durable job, whose constructor works out the
            // canonical feed and slice.
            final DirectMessageOverwriteJobHandler sendRef = new DirectMessageOverwriteJobHandler(client, sdmr);
            client.getDurableJobProcessor().scheduleJob(sendRef);

            client.Blob.ensureBlobSource(dbHelper, postCommit, request.blobHash, record.blobLinkString,
                    thisTimestamp, request.mimeType, request.category, mLength, encrypted, null);

            super.requestComplete(client, result, dbHelper, postCommit);
        }
    }
}
