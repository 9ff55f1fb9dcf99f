/*
 * Handles local blob storage and transfer for the client: it hashes incoming data into hash-named
 * files under a blobs directory, records hash-to-link mappings in the database, schedules durable
 * upload jobs, and performs the uploads themselves. An upload opens the file and asks the message
 * client for an upload ticket. Files up to FIVE_MB get one ticket; larger files get a ticket list.
 * The bytes are PUT to the ticket URLs over HTTP, with progress reported through the listener, and
 * then a completion request is sent whose response value becomes the blob link. Network interest
 * on the message client is raised for the whole upload and lowered in a finally block. Downloads
 * go to the client's blob downloader, and links are turned back into hashes by decoding a base64
 * variant from their tail.
 */
package obverix.omlib.client;

import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.nio.channels.Channels;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import obverix.longdan.LDObjects;
import obverix.longdan.LDProtocols.LDBlobMetadata;
import obverix.longdan.LDProtocols.LDBlobUploadTicket;
import obverix.longdan.LDProtocols.LDFeed;
import obverix.longdan.LDProtocols.LDGetMultipartUploadTicketRequest;
import obverix.longdan.LDProtocols.LDGetMultipartUploadTicketResponse;
import obverix.longdan.LDProtocols.LDGetUploadTicketRequest;
import obverix.longdan.LDProtocols.LDGetUploadTicketResponse;
import obverix.longdan.LDProtocols.LDIdentity;
import obverix.longdan.LDProtocols.LDSimpleResponse;
import obverix.longdan.LDProtocols.LDVerifyUploadCompletedRequest;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.longdan.exception.LongdanPermanentException;
import obverix.omlib.client.LongdanBlobUploadProcessor.PendingBlobUploadRequest;
import obverix.omlib.client.interfaces.LongdanBlobDownloadListener;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMBlob;
import obverix.omlib.db.entity.OMBlobSource;
import obverix.omlib.interfaces.BlobDownloadListener;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.omlib.jobs.BaseJobWithBlob;
import obverix.omlib.jobs.BlobUploadJobHandler;
import obverix.omlib.jobs.DirectBlobUploadJobHandler;
import obverix.omlib.model.OmletModel;
import obverix.util.OMLog;

import okio.BufferedSink;

public class ClientBlobUtils {
    private static final String TAG = "ClientBlobUtils";

    /**
     * The owning client, used for configuration, the db thread, job scheduling, authentication and
     * the message connection.
     */
    final LongdanClient mClient;

    /**
     * 5,242,880 bytes. It is both the cutoff between single-part and multipart upload and the size
     * of every multipart piece except the last.
     */
    public static final long FIVE_MB = 5 * 1024 * 1024;
    /**
     * Category value that makes a feed upload job run inline; it is a mutable static field, not a
     * final constant.
     */
    public static String THUMBNAIL_CATEGORY = "thumbnails";

    ClientBlobUtils(LongdanClient client) {
        mClient = client;
    }

    /**
     * Blocks until the downloader returns the file for the hash, or until the timeout or
     * cancellation ends the wait; this method only passes the call through.
     */
    public File getBlobForHashAndWait(final byte[] blobHash, boolean frontOfQueue, int timeout, CancellationSignal cancellationSignal) throws LongdanException {
        return mClient.getBlobDownloader().getBlobForHashAndWait(blobHash, frontOfQueue, timeout, cancellationSignal);
    }

    /**
     * Asynchronous counterpart of the waiting call; the result arrives through the listener
     * instead of a return value.
     */
    public void getBlobForHash(final byte[] blobHash, boolean frontOfQueue, final LongdanBlobDownloadListener listener, CancellationSignal signal) {
        mClient.getBlobDownloader().getBlobForHash(blobHash, frontOfQueue, listener, signal);
    }

    /**
     * Registers the link as a source for its blob hash and starts fetching the blob.
     * Does nothing if no hash can be parsed from the link.
     */
    public void getBlobForLink(final String link, final boolean frontOfQueue, final BlobDownloadListener listener, final CancellationSignal cancellationSignal) {
        // The link is parsed on the caller's thread; only the database write and the fetch request
        // run on the db thread.
        final byte[] blobHash = mClient.Blob.hashFromLongdanUrl(link);
        if (blobHash != null) {
            mClient.runOnDbThread(new DatabaseRunnable() {
                @Override
                public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                    // Uses timestamp 0 and null metadata. Because ensureBlobSource updates an
                    // existing source only for a strictly greater timestamp, this call can create
                    // a missing source row but never overwrites a stored one.
                    mClient.Blob.ensureBlobSource(dbHelper, postCommit, blobHash, link, 0, null, null, null, null, null);
                    // Requested inside the same db runnable, so the download starts only after the
                    // source row has been written.
                    mClient.Blob.getBlobForHash(blobHash, frontOfQueue, listener, cancellationSignal);
                }
            });
        }
    }

    /**
     * Gets the directory for blobs.
     * @return the directory where blobs are stored.
     */
    public File getBlobRootDir() {
        // Every blob path in this class, permanent or temporary, sits under this directory inside
        // the platform's data path.
        return new File(mClient.getPlatformConfiguration().dataPath, "blobs");
    }

    /**
     * Gets the permanent storage path for a given blob.
     * @param blobHash the hash of the blob.
     * @return the path where this blob should be permanently stored.
     */
    public File getStoragePathForBlobWithHash(byte blobHash[]) {
        String blobName = OmletModel.Blobs.bytesToHex(blobHash);
        // Blobs are sharded by the first two hex characters of the hash, so a hash whose hex
        // begins "ab" is stored as blobs/ab/<full hex>.dat.
        File parentDirectory = new File(getBlobRootDir(), blobName.substring(0, 2));
        String storageName = String.format("%s.dat", blobName);
        return new File(parentDirectory, storageName);
    }

    /**
     * Returns the temporary storage path for the blob with the given hash.
     */
    File getTempStoragePathForBlobWithHash(byte blobHash[]) {
        // Same shard directory as the permanent path but with a .tmp suffix, so the two paths
        // differ only by extension.
        String blobName = OmletModel.Blobs.bytesToHex(blobHash);
        File parentDirectory = new File(getBlobRootDir(), blobName.substring(0, 2));
        String storageName = String.format("%s.tmp", blobName);
        return new File(parentDirectory, storageName);
    }

    /**
     * Gets a randomly named temporary path where an in-progress blob should be written.
     * The blob can be renamed to {@link #getStoragePathForBlobWithHash(byte[])} once complete.
     * @return the path where this blob should be written.
     */
    private File getTempStoragePathForBlob() {
        // 32 random bytes give a 64-character hex name, which keeps concurrent saves apart. This
        // name is not the content hash.
        byte[] blobHash = new byte[32];
        new Random().nextBytes(blobHash);
        String blobName = OmletModel.Blobs.bytesToHex(blobHash);
        // All randomly named files share a single tmp directory instead of the two-character
        // shards.
        File parentDirectory = new File(getBlobRootDir(), "tmp");
        String storageName = String.format("%s.dat", blobName);
        return new File(parentDirectory, storageName);
    }

    /**
     * Queues a durable job that sends a blob to an explicit sender and recipient list rather than
     * to a feed. The hash is required, and the remaining blob metadata is copied into the pending
     * request.
     */
    public void ensureBlobSentDirect(
            LDObjects.BlobReferenceObj blob,
            LDIdentity sender,
            List<LDIdentity> recipients,
            String feedKind) {
        // Fails fast here, before a job without a hash could be persisted and scheduled.
        if (blob.Hash == null) throw new IllegalArgumentException("blobHash");

        PendingBlobUploadRequest pbr = new PendingBlobUploadRequest();
        pbr.blobHash = blob.Hash;
        pbr.sender = sender;
        pbr.recipients = recipients;
        pbr.feedKind = feedKind;
        pbr.mimeType = blob.MimeType;
        pbr.category = blob.Category;
        pbr.pushType = blob.PushType;
        // Unboxing a null Boolean would throw, so a null NoBackup is treated as false.
        pbr.noBackup = (blob.NoBackup == null ? false : blob.NoBackup);

        DirectBlobUploadJobHandler job = new DirectBlobUploadJobHandler(mClient, pbr);
        mClient.getDurableJobProcessor().scheduleJob(job);
    }

    /**
     * Schedules uploading a blob (if needed) and attaching a reference to it in a Longdan feed.
     * @param blob
     * @param feed
     */
    public void ensureBlobSentToFeed(LDObjects.BlobReferenceObj blob, LDFeed feed, final Long objId) {
        // Delegates with no follow-up job.
        ensureBlobSentToFeed(blob, feed, null, objId);
    }

    /**
     * Schedules uploading a blob (if needed) and attaching a reference to it in a Longdan feed.
     *
     * @param blob     a LDObjects.BlobReferenceObject that includes details and metadata about the blob
     * @param feed     the LDFeed obj representing the feed to upload the blob to
     * @param postJob  the job to do after uploading blob
     */
    public void ensureBlobSentToFeed(LDObjects.BlobReferenceObj blob, LDFeed feed, BaseJobWithBlob postJob, final Long objId) {
        if (blob.Hash == null) throw new IllegalArgumentException("blobHash");

        PendingBlobUploadRequest pbr = new PendingBlobUploadRequest();
        pbr.blobHash = blob.Hash;
        pbr.feed = feed;
        pbr.mimeType = blob.MimeType;
        pbr.category = blob.Category;
        pbr.pushType = blob.PushType;
        pbr.noBackup = (blob.NoBackup == null ? false : blob.NoBackup);

        // The job goes to the durable job processor, so the upload runs after this call returns
        // rather than inside it.
        BlobUploadJobHandler job = new BlobUploadJobHandler();
        job.referenceObjId = objId;
        job.postJob = postJob;
        job.request = pbr;
        // Only blobs in the thumbnail category that target a feed are marked inline; any other
        // category, or a null feed, leaves inline false.
        job.inline =
            THUMBNAIL_CATEGORY.equals(blob.Category)
                 && pbr.feed != null;
        mClient.getDurableJobProcessor().scheduleJob(job);
    }

    /**
     * Uploads a blob to Longdan, in a single part or in parts of FIVE_MB for larger files.
     *
     * @param blobFile
     * @param feed
     * @param blobUploadListener
     * @return
     */
    public BlobUploadListener.BlobUploadRecord uploadBlobWithProgress(
            File blobFile,
            LDFeed feed,
            BlobUploadListener blobUploadListener,
            String mimeType,
            CancellationSignal cancellationSignal) throws LongdanException, IOException, NoSuchAlgorithmException {
        // A missing path or a directory is rejected before any network interest is taken.
        if (!blobFile.isFile()) {
            throw new FileNotFoundException();
        }

        // The increment is paired with the decrement in the outer finally, so a failure while
        // opening, hashing or uploading still lowers the count.
        mClient.msgClient().incrementInterest();
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(blobFile, "r");
            try {
                final long final_length = randomAccessFile.length();
                // Boundary example: a file of exactly 5,242,880 bytes goes single-part, and one
                // byte more goes multipart with one 5 MB part and one 1-byte part.
                if (final_length <= FIVE_MB) {
                    return uploadSinglePart(randomAccessFile, final_length, feed, blobUploadListener, mimeType, cancellationSignal);
                } else {
                    return uploadMultiPart(randomAccessFile, final_length, feed, blobUploadListener, mimeType, cancellationSignal);
                }
            } finally {
                // The file is closed inside the interest block, so it closes before interest
                // drops.
                randomAccessFile.close();
            }
        } finally {
            mClient.msgClient().decrementInterest();
        }
    }

    /**
     * Hashes the whole file with MD5, requests one upload ticket, and then either reuses the link
     * the server already has or PUTs the file and confirms completion. It returns null when the
     * ticket is neither already uploaded nor carries an upload URL.
     */
    private BlobUploadListener.BlobUploadRecord uploadSinglePart(
            RandomAccessFile randomAccessFile, final long final_length, LDFeed feed,
            BlobUploadListener blobUploadListener, String mimeType,
            CancellationSignal cancellationSignal)
            throws LongdanException, IOException, NoSuchAlgorithmException {
        BlobUploadListener.BlobUploadRecord remote = null;
        // Shared byte counter that the request body increments while streaming; it is reset at the
        // start of every attempt.
        final AtomicLong uploaded = new AtomicLong(0);

        //  Calculate MD5 to populate LDGetUploadTicketRequest
        MessageDigest md5 = MessageDigest.getInstance("md5");
        byte[] buf = new byte[2048];

        int read;
        // Reads until the end of the file, feeding each chunk into the digest; the buffer size
        // affects only speed.
        while ((read = randomAccessFile.read(buf, 0, buf.length)) > 0) {
            md5.update(buf, 0, read);
        }
        // Rewinds the file, because hashing has moved its position to the end.
        randomAccessFile.seek(0);

        //  Craft LDGetUploadTicketRequest
        LDGetUploadTicketRequest upr = new LDGetUploadTicketRequest();
        // Uploads for a feed are requested under that feed's account; without a feed, the
        // signed-in account is used.
        upr.Account = (feed != null) ? feed.Account : mClient.Auth.getAccount();
        upr.Metadata = new LDBlobMetadata();
        upr.Metadata.Hash = md5.digest();
        upr.Metadata.MimeType = mimeType;
        upr.Metadata.Size = final_length;

        //  Send LDGetUploadTicketRequest
        LDGetUploadTicketResponse ticket =
                mClient.msgClient().callSynchronous(upr, LDGetUploadTicketResponse.class);
        // The server already holds this content, so progress jumps to 100% and no bytes are sent.
        if (ticket.BlobUploadTicket.AlreadyUploaded) {
            blobUploadListener.onPartUploaded(1.0f);

            remote = new BlobUploadListener.BlobUploadRecord();
            remote.blobLinkString = ticket.BlobUploadTicket.BlobLinkString;
        } else if (ticket.BlobUploadTicket.UploadUrl != null) {
            boolean uploadSuccessful = false;
            // Loops until an attempt succeeds. uploadSmallBlobWithProgress returns false only when
            // the listener asks for a retry and throws otherwise, so the listener decides when
            // this loop ends.
            while(!uploadSuccessful) {
                //  Reset progress and file position
                uploaded.set(0);
                // Each attempt restarts from byte zero. The stream below wraps the file's channel,
                // and reading it moves the file position, so without this seek a retry would
                // resume mid-file.
                randomAccessFile.seek(0);

                //  Create InputStream
                InputStream ins = Channels.newInputStream(randomAccessFile.getChannel());

                //  Upload, and return whether it succeeded
                uploadSuccessful = uploadSmallBlobWithProgress(ins, mimeType, ticket.BlobUploadTicket, blobUploadListener, final_length, uploaded, cancellationSignal);
            }

            //  Craft LDVerifyUploadCompletedRequest
            LDVerifyUploadCompletedRequest completion = new LDVerifyUploadCompletedRequest();
            completion.BlobUploadTicket = ticket.BlobUploadTicket;

            //  Send LDVerifyUploadCompletedRequest
            LDSimpleResponse sResponse = mClient.msgClient().callSynchronous(completion,
                    LDSimpleResponse.class, true);
            // The link is the completion response's value converted with toString.
            final String link = sResponse.Value.toString();

            remote = new BlobUploadListener.BlobUploadRecord();
            remote.blobLinkString = link;
        }
        return remote;
    }

    /**
     * Makes two passes over the file in FIVE_MB slices. The first pass builds per-part metadata
     * and a whole-file hash for the ticket request. The second PUTs each part to its own ticket
     * and collects the ETags, which are added as headers to the first ticket before the completion
     * request. It returns null if the first ticket is not a finished upload and no part tickets
     * came back.
     */
    private BlobUploadListener.BlobUploadRecord uploadMultiPart(
            RandomAccessFile randomAccessFile, final long final_length, LDFeed feed,
            BlobUploadListener blobUploadListener, String mimeType,
            CancellationSignal cancellationSignal) throws LongdanException, IOException, NoSuchAlgorithmException {
        BlobUploadListener.BlobUploadRecord remote = null;
        final AtomicLong uploaded = new AtomicLong(0);

        //  Populate whole metadata
        LDGetMultipartUploadTicketRequest upr = new LDGetMultipartUploadTicketRequest();
        upr.Account = (feed != null) ? feed.Account : mClient.Auth.getAccount();
        upr.WholeMetadata = new LDBlobMetadata();
        upr.WholeMetadata.MimeType = mimeType;
        upr.WholeMetadata.Size = final_length;

        //  Populate parts metadata
        List<LDBlobMetadata> partialMetadatas =
                new ArrayList<LDBlobMetadata>();
        upr.PartMetadataList = partialMetadatas;
        // The SHA-256 and per-part MD5 digesters are reused across parts; digest() resets them, so
        // each part is hashed from a clean state.
        MessageDigest shaHasher = MessageDigest.getInstance("SHA-256");
        MessageDigest md5PartHasher = MessageDigest.getInstance("MD5");
        MessageDigest md5CompleteHasher = MessageDigest.getInstance("MD5");

        // The number of parts is the length divided by FIVE_MB, rounded up. For example, 12 MB
        // gives parts of 5 MB, 5 MB and 2 MB at offsets 0, 5,242,880 and 10,485,760.
        for (int i = 0; FIVE_MB * i < final_length; ++i) {
            int offset = (int) (FIVE_MB * i);
            int end = (int) Math.min(offset + FIVE_MB, final_length);
            int partLength = end - offset;

            //  Reset offset for each
            randomAccessFile.seek(offset);

            //  Calculate sha-256 and md5
            byte[] buf = new byte[8192];
            int read;
            // maxRead caps each read at the part's end, so hashing never spills into the next
            // slice. Once offset reaches end, maxRead is 0, read returns 0 and the loop stops.
            int maxRead = Math.min(buf.length, end - offset);

            while ((read = randomAccessFile.read(buf, 0, maxRead)) > 0) {
                md5PartHasher.update(buf, 0, read);
                shaHasher.update(buf, 0, read);
                offset += read;
                maxRead = Math.min(buf.length, end - offset);
            }

            // The whole-file hash is an MD5 over the concatenated per-part MD5 digests, not over
            // the file bytes; the hashes listed per part are SHA-256.
            md5CompleteHasher.update(md5PartHasher.digest());

            //  Construct single part metadata
            LDBlobMetadata partialMetadata = new LDBlobMetadata();
            partialMetadata.Hash = shaHasher.digest();
            partialMetadata.Size = partLength;
            // Parts carry no MIME type; only the whole-file metadata has one.
            partialMetadata.MimeType = null;

            partialMetadatas.add(partialMetadata);
        }
        upr.WholeMetadata.Hash = md5CompleteHasher.digest();

        //  Send LDGetMultipartUploadTicketRequest
        LDGetMultipartUploadTicketResponse ticketsResponse =
                mClient.msgClient().callSynchronous(upr, LDGetMultipartUploadTicketResponse.class);
        if (OMLog.LOG_LEVEL <= Log.DEBUG) {
            OMLog.d(TAG, "response: " + ticketsResponse);
        }

        // Index 0 is the whole-blob ticket, and part i uses index i + 1, so part tickets are read
        // in the same order as PartMetadataList.
        LDBlobUploadTicket mainTicket = ticketsResponse.BlobUploadTickets.get(0);
        // Requires both the uploaded flag and a link, whereas the single-part path checks only
        // AlreadyUploaded.
        if (mainTicket.AlreadyUploaded && mainTicket.BlobLinkString != null) {
            blobUploadListener.onPartUploaded(1.0f);
            remote = new BlobUploadListener.BlobUploadRecord();
            remote.blobLinkString = mainTicket.BlobLinkString;
        } else if (ticketsResponse.BlobUploadTickets.size() > 1) {
            List<String> etags = new ArrayList<String>();
            for (int i = 0; FIVE_MB * i < final_length; ++i) {
                int offset = (int) (FIVE_MB * i);
                int end = (int) Math.min(offset + FIVE_MB, final_length);
                int partLength = end - offset;

                // Seeks before every part, retries included, because the upload stream shares the
                // file's position.
                randomAccessFile.seek(offset);
                LDBlobUploadTicket ticket = ticketsResponse.BlobUploadTickets.get(i + 1);
                if (ticket.AlreadyUploaded) {
                    // A part the server already holds counts toward progress without being read,
                    // and its ETag slot stays empty so later parts keep their numbers.
                    etags.add(null);
                    uploaded.getAndAdd(end - offset);
                    blobUploadListener.onPartUploaded(uploaded.get() / (float) final_length);
                } else {
                    // Remembers the progress made before this part, so a failed attempt can roll
                    // the counter back instead of counting its bytes twice.
                    long alreadySent = uploaded.get();
                    InputStream ins = Channels.newInputStream(randomAccessFile.getChannel());
                    boolean pieceComplete = uploadPiece(ins, mimeType, ticket, etags, blobUploadListener, partLength, final_length, uploaded, cancellationSignal);
                    if (!pieceComplete) {
                        //  Retry this part
                        uploaded.set(alreadySent);
                        // Decrementing i makes the loop's ++i repeat this same part. Retries end
                        // only when uploadPiece succeeds or throws.
                        --i;
                    }
                }
            }

            // One header per collected ETag, named by part number: part1, part2 and so on. Parts
            // are sent one after another, so the list is in part order; an empty slot adds none.
            int count = 1;
            for (String etag : etags) {
                if (etag != null) {
                    mainTicket.UploadHeaders.put("part" + count, etag);
                }
                count++;
            }

            // The completion request reuses the whole-blob ticket, which now carries the part
            // ETags in its upload headers.
            LDVerifyUploadCompletedRequest completion = new LDVerifyUploadCompletedRequest();
            completion.BlobUploadTicket = mainTicket;
            LDSimpleResponse sResponse = mClient.msgClient().callSynchronous(completion,
                    LDSimpleResponse.class, true);
            final String link = sResponse.Value.toString();

            remote = new BlobUploadListener.BlobUploadRecord();
            remote.blobLinkString = link;
        }
        return remote;
    }

    /**
     * Streams the whole input as one HTTP PUT to the ticket URL. It returns true on status 200 and
     * false when the listener wants a retry after an I/O failure, and throws otherwise.
     */
    private boolean uploadSmallBlobWithProgress(
            final InputStream blobInputStream, final String mimeType,
            LDBlobUploadTicket ticket, final BlobUploadListener handler,
            final long totalLength, final AtomicLong uploaded,
            CancellationSignal cancellationSignal) throws LongdanException {
        // When no signal is given, a fresh one that nothing cancels is used, so the body can call
        // throwIfCanceled unconditionally.
        if (cancellationSignal == null) cancellationSignal = new CancellationSignal();
        final CancellationSignal cancellation = cancellationSignal;

        try {
            final Request.Builder rb = new Request.Builder();
            // Every ticket header is copied unchanged onto the PUT request.
            if (ticket.UploadHeaders != null) {
                for (Map.Entry<String, String> e : ticket.UploadHeaders.entrySet()) {
                    rb.addHeader(e.getKey(), e.getValue());
                }
            }
            final RequestBody body = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return mimeType == null ? null : MediaType.parse(mimeType);
                }

                @Override
                public void writeTo(BufferedSink bufferedSink) throws IOException {
                    byte[] data = new byte[8192];
                    int read;
                    while ((read = blobInputStream.read(data)) > 0) {
                        bufferedSink.write(data, 0, read);
                        // Flushing after each chunk pushes the bytes out, so the progress reported
                        // next reflects data actually written.
                        bufferedSink.flush();

                        uploaded.getAndAdd(read);
                        handler.onPartUploaded(uploaded.get() / (float) totalLength);
                        // Cancellation raises OperationCanceledException, a runtime exception. It
                        // is not an IOException, so the handler below does not catch it and it
                        // ends the upload instead of triggering a retry.
                        cancellation.throwIfCanceled();
                    }
                }

                @Override
                public long contentLength() throws IOException {
                    // The declared length is the whole file size, so the body must deliver exactly
                    // that many bytes from the stream.
                    return totalLength;
                }
            };

            rb.url(ticket.UploadUrl).put(body);

            // A new OkHttp client is built for each attempt.
            OkHttpClient oks = new OkHttpClient();
            Response resp = oks.newCall(rb.build()).execute();
            try {
                // Only 200 counts as success; any other status becomes an IOException, so it
                // passes through the same retry decision as a network error.
                if (resp.code() != 200) {
                    OMLog.e(TAG, "Failed part upload with status=" + resp.code() + " (" + resp.message() + ")");
                    throw new IOException("Got response code: " + resp.code() + " temporary error");
                }

                return true;
            } finally {
                // Runs on success and on the non-200 path alike, releasing the response body.
                resp.body().close();
            }
        } catch (MalformedURLException e) {
            // A malformed URL is reported to the listener as permanent and then rethrown. It is an
            // IOException subclass, so this catch must come before the general one.
            handler.onPermanentFailure(new LongdanPermanentException(e));
            throw new LongdanNetworkException(e);
        } catch (IOException e) {
            OMLog.e(TAG, "IOException", e);
            // The listener's answer decides the outcome: true returns false so the caller retries,
            // and false rethrows as a network exception.
            boolean retry = handler.onRetryableError(new LongdanNetworkException(e));
            if (retry) {
                return false;
            } else {
                throw new LongdanNetworkException(e);
            }
        }
    }

    /**
     * Works like the single-blob PUT but sends only partLength bytes from the stream's current
     * position. On success it appends the response's ETag to the shared list.
     */
    private boolean uploadPiece(
            final InputStream blobInputStream, final String mimeType,
            LDBlobUploadTicket ticket, final List<String> etags, final BlobUploadListener handler,
            final long partLength, final long totalLength, final AtomicLong uploaded,
            CancellationSignal cancellationSignal) throws LongdanNetworkException {
        if (cancellationSignal == null) {
            cancellationSignal = new CancellationSignal();
        }
        final CancellationSignal cancellation = cancellationSignal;

        try {
            final Request.Builder rb = new Request.Builder();
            if (ticket.UploadHeaders != null) {
                for (Map.Entry<String, String> e : ticket.UploadHeaders.entrySet()) {
                    rb.addHeader(e.getKey(), e.getValue());
                }
            }
            final RequestBody body = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return mimeType == null ? null : MediaType.parse(mimeType);
                }

                @Override
                public void writeTo(BufferedSink bufferedSink) throws IOException {
                    byte[] data = new byte[8192];
                    // Counts bytes sent in this part only; the shared counter tracks progress
                    // across the whole file.
                    int offset = 0;

                    int read;
                    // Caps reads so the body stops at partLength even though the stream runs on
                    // into the next part. With a 5,242,880-byte part, the final read asks only for
                    // the remaining bytes, and a maxRead of 0 then ends the loop.
                    int maxRead = Math.min(data.length, (int) partLength - offset);

                    while ((read = blobInputStream.read(data, 0, maxRead)) > 0) {
                        bufferedSink.write(data, 0, read);

                        //  Flush to keep progress updates relevant
                        bufferedSink.flush();
                        uploaded.getAndAdd(read);
                        handler.onPartUploaded(uploaded.get() / (float) totalLength);
                        cancellation.throwIfCanceled();
                        offset += read;
                        maxRead = Math.min(data.length, (int) partLength - offset);
                    }
                }

                @Override
                public long contentLength() throws IOException {
                    // The declared length is this part's size, which matches the capped reads
                    // above.
                    return partLength;
                }
            };

            rb.url(ticket.UploadUrl).put(body);

            OkHttpClient okClient = new OkHttpClient();
            Response resp = okClient.newCall(rb.build()).execute();
            try {
                if (resp.code() != 200) {
                    OMLog.e(TAG, "Failed part upload with status=" + resp.code() + " (" + resp.message() + ")");
                    throw new IOException("Got response code: " + resp.code() + " temporary error");
                }
                //  Strip the surrounding quotes from the ETag
                String etag = resp.header("ETag");
                // For example, a header value of "abc" including its quotes is stored as abc.
                etag = etag.substring(1, etag.length() - 1);
                OMLog.d(TAG, "got etag: " + etag);
                etags.add(etag);

                return true;
            } finally {
                resp.body().close();
            }
        } catch (IOException e) {
            OMLog.e(TAG, "IOException", e);
            // Same retry decision as the single-part upload: true lets uploadMultiPart repeat this
            // part, and false ends the upload with an exception.
            boolean retry = handler.onRetryableError(new LongdanNetworkException(e));
            if (retry) {
                return false;
            } else {
                throw new LongdanNetworkException(e);
            }
        }
    }

    /**
     * Saves the mapping from blob hash to a longdan url string.
     * Call this if the blob is stored in a permanent location.
     *
     * @param dbh
     * @param postCommit
     * @param brl
     * @param decryptedHash
     * @param mimeType
     * @param length
     */
    public byte[] ensurePermanentBlobSource(OMSQLiteHelper dbh, PostCommit postCommit, String brl, byte[] decryptedHash, String mimeType, Long length) {
        // The hash parsed from the link is what gets returned, even when the database row is keyed
        // by decryptedHash.
        byte[] hash = hashFromLongdanUrl(brl);
        // The current time is used as the timestamp, so this call overwrites any existing source
        // row for the link that has an earlier timestamp.
        long timestamp = System.currentTimeMillis();
        if ( decryptedHash != null)
        {
            // With a decrypted hash the row is keyed by that hash and marked encrypted; otherwise
            // it is keyed by the link's own hash and marked unencrypted.
            ensureBlobSource(dbh, postCommit, decryptedHash, brl, timestamp, mimeType, null, length, true, null);
        }
        else
        {
            ensureBlobSource(dbh, postCommit, hash, brl, timestamp, mimeType , null, length, false, null);
        }
        return hash;
    }


    /**
     * Saves the mapping between a blob's hash and the provided brl in the db.
     *
     * @param dbh
     * @param hash
     * @param brl
     */
    public void ensureBlobSource(OMSQLiteHelper dbh, PostCommit postCommit, byte[] hash, String brl, long timestamp, String mimeType, String category, Long length, Boolean encrypted, Long feedId) {
        // Upserts one blob row per hash and one source row per link. An existing source is
        // replaced only by a strictly newer timestamp, so calls with equal or older timestamps
        // leave it unchanged.
        OMBlobSource source = null;
        OMBlob blob = dbh.getObjectByKey(OMBlob.class, hash);
        // A newly created blob skips the source lookup, so a source row is always inserted for it.
        if (blob == null) {
            blob = new OMBlob();
            blob.blobHash = hash;
            // Size is set only when the blob row is first created; later calls with a different
            // length do not change it.
            blob.size = length;
            dbh.insertObject(blob);
        } else {
            source = dbh.getObjectByKey(OMBlobSource.class, brl);
        }

        if (source == null) {
            source = new OMBlobSource();
            source.blobId = blob.id;
            source.timestamp = timestamp;
            source.category = category;
            source.mimeType = mimeType;
            source.feedId = feedId;
            source.encrypted = encrypted;
            source.source = brl;
            dbh.insertObject(source);
        } else if (timestamp > source.timestamp) {
            source.blobId = blob.id;
            source.timestamp = timestamp;
            source.category = category;
            source.mimeType = mimeType;
            source.feedId = feedId;
            source.encrypted = encrypted;
            source.source = brl;
            dbh.updateObject(source);
        }
    }

    /**
     * Reads the provided input stream, saving it to a temporary location. The {@code blobStream}
     * will be closed on completion.
     * @param blobStream the input stream for the data.
     * @return a BlobReferenceObj with the size and MD5 hash filled in. The source will be
     * set to a file:// URI.
     * @throws IOException
     */
    public LDObjects.BlobReferenceObj saveAndHashBlob(InputStream blobStream) throws IOException {
        // Copies the stream into a randomly named temp file while computing its MD5 and length,
        // then moves the file to the permanent path named by that MD5.
        long length = 0;
        FileOutputStream fout = null;

        // A random name is needed first, because the content hash, and so the final file name, is
        // known only after the whole stream has been read.
        File tmp = getTempStoragePathForBlob();
        tmp.getParentFile().mkdirs();

        MessageDigest md5;
        try {
            fout = new FileOutputStream(tmp);
            BufferedOutputStream bout = new BufferedOutputStream(fout);
            // The MD5 of the content becomes both the blob hash and the storage file name.
            md5 = MessageDigest.getInstance("MD5");

            byte[] bytes = new byte[4096];
            int read;
            // Stops at the end of the stream; length counts every byte written.
            while ((read = blobStream.read(bytes)) > 0) {
                md5.update(bytes, 0, read);
                bout.write(bytes, 0, read);
                length += read;
            }
            bout.flush();
        } catch (NoSuchAlgorithmException t) {
            throw new IOException("MD5 not available on this platform", t);
        } catch (IOException e) {
            // On a read or write error, the partial file is closed and deleted before the
            // exception is rethrown.
            if (fout != null) try { fout.close(); }catch (IOException ignored){}
            tmp.delete();
            throw e;
        } finally {
            // Runs on every path: it closes the file (a second close after an error is ignored)
            // and always closes the caller's stream.
            if (fout != null) try { fout.close(); }catch (IOException ignored){}
            try { blobStream.close(); }catch (IOException ignored){}
        }

        byte[] blobHash = md5.digest();
        File path = getStoragePathForBlobWithHash(blobHash);
        path.getParentFile().mkdirs();
        // A failed rename is reported as an IOException, and the temp file is left where it was
        // written.
        if (!tmp.renameTo(path)) {
            throw new IOException("Failed to rename file");
        }

        LDObjects.BlobReferenceObj blob = new LDObjects.BlobReferenceObj();
        blob.Hash = blobHash;
        // The returned Source is the file: URI of the permanent hash-named path.
        blob.Source = path.toURI().toString();
        blob.Length = length;
        return blob;
    }

    /**
     * Takes the longdan url and returns the hash by decoding the part after the last '/'
     * (longdan://) or the last '#' (hosted://) with fromBase64String.
     * @param url longdan url string.
     * @return the decoded hash, or null if the url is null, unsupported or badly encoded.
     */
    public byte[] hashFromLongdanUrl(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("hosted://")) {
            // With no '#', lastIndexOf gives -1 and the whole URL is decoded. A decoding error
            // gives null.
            int lastIndex = url.lastIndexOf("#");
            String hash = url.substring(lastIndex + 1);
            try {
                return ClientBlobUtils.fromBase64String(hash);
            } catch (IllegalArgumentException e) {
                OMLog.e("Omlib", hash + " is bad base64!", e);
                return null;
            }
        }
        else if (url.startsWith("longdan://")) {
            int lastIndex = url.lastIndexOf("/");
            String key_part = url.substring(lastIndex + 1);
            // Restores percent-encoded '=' padding before decoding, so a tail ending in "%3D%3D"
            // becomes one ending in "==".
            key_part = key_part.replace("%3D", "=");
            try {
                return ClientBlobUtils.fromBase64String(key_part);
            } catch (Exception e) {
                OMLog.e("Omlib", key_part + " is bad base64!", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Converts a base64 string (e.g. A/mdK.-) into a byte array.
     * @param b64s a string encoded w/ some variation on base64 ({@code [+/.-]}).
     * @return the decoded byte array representation of the base-64 data.
     */
    static byte[] fromBase64String(String b64s) {
        if (b64s == null) {
            return null;
        }
        // Maps URL-safe characters back to standard base64: '_' becomes '/', '-' becomes '+' and
        // '.' becomes '='. For example, "ab-_cd.." turns into "ab+/cd==".
        b64s = b64s.replace('_', '/').replace('-', '+').replace('.', '=');
        // Android's Base64.decode throws IllegalArgumentException on malformed input, and
        // hashFromLongdanUrl catches it and returns null.
        return Base64.decode(b64s, Base64.NO_WRAP);
    }
}
