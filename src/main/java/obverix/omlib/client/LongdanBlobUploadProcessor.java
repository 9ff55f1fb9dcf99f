/*
 * Uploads locally stored blobs on a small worker pool and reports the result to a listener.
 * performUpload queues a BlobUploadTask, and performUploadAndWait blocks on a latch until that
 * task's listener fires. Each task finds the blob file, asks the server for an upload ticket, and
 * does one of two things: it uses the link the ticket returns for an already-stored blob, or it
 * streams the file with an HTTP PUT to the ticket's URL and then asks the server to verify the
 * upload and return the link. Transfer begin, progress, completion and failure are reported
 * through the client's messaging notification object. start must run before uploads are queued.
 */
package obverix.omlib.client;

import com.google.gson.annotations.SerializedName;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;

import obverix.longdan.LDProtocols.LDBlobMetadata;
import obverix.longdan.LDProtocols.LDFeed;
import obverix.longdan.LDProtocols.LDGetUploadTicketRequest;
import obverix.longdan.LDProtocols.LDGetUploadTicketResponse;
import obverix.longdan.LDProtocols.LDIdentity;
import obverix.longdan.LDProtocols.LDSimpleResponse;
import obverix.longdan.LDProtocols.LDVerifyUploadCompletedRequest;
import obverix.longdan.exception.LongdanClientException;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.omlib.client.interfaces.LongdanBlobUploadListener;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.omlib.model.OmletModel;
import obverix.util.OMLog;

import okio.BufferedSink;

/*
 * A simple processor for uploading blobs with the client.
 */
public class LongdanBlobUploadProcessor {
    final static boolean ENCRYPT_UPLOADS = false;
    static String TAG = "Omlib-Upload";

    private final LongdanClient mClient;
    private ExecutorService mExecutor;
    /**
     * Pool bounds used by start. Because start uses an unbounded LinkedBlockingQueue, the standard
     * ThreadPoolExecutor queues extra tasks once two threads are busy instead of starting a third.
     */
    final int CORE_POOL_SIZE = 2;
    final int MAX_POOL_SIZE = 3;
    final long THREAD_KEEPALIVE_SEC = 10;

    public LongdanBlobUploadProcessor(LongdanClient client) {
        mClient = client;
    }

    public synchronized void start() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, THREAD_KEEPALIVE_SEC, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
        // Lets even core threads exit after 10 idle seconds, so an idle processor holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
        mExecutor = executor;
    }

    public synchronized void stop() {
        try {
            // shutdownNow interrupts running uploads and drops queued ones. The wait is capped at
            // 2 seconds, and exceptions, including the one thrown when start was never called, are
            // ignored.
            mExecutor.shutdownNow();
            mExecutor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (Exception e) { }
    }

    private void executeSafely(Runnable r) {
        try {
            // If submission throws (after stop, or before start when mExecutor is null), the
            // failure is only logged. The task never runs and its listener is never called.
            mExecutor.submit(r);
        } catch (Exception e) {
            OMLog.w(TAG, "Executor not accepting job", e);
        }
    }

    /**
     * Perform blocking upload.
     */
    public BlobUploadListener.BlobUploadRecord performUploadAndWait(PendingBlobUploadRequest request) throws LongdanException {
        // Filled by the worker thread and read here after await. The latch's countDown and await
        // order those writes before the read.
        final ResultContainer resultContainer = new ResultContainer();
        final CountDownLatch latch = new CountDownLatch(1);

        performUpload(request, new LongdanBlobUploadListener() {
            @Override
            public void onBlobUploadComplete(BlobUploadListener.BlobUploadRecord remote) {
                resultContainer.result = remote;
                latch.countDown();
            }
            @Override
            public void onBlobUploadFailed(LongdanException e) {
                resultContainer.exception = e;
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            resultContainer.exception = new LongdanClientException(e, false);
        }

        // Exactly one of the two fields is set by the listener. Success can still return null (see
        // handleBlobUpload).
        if (resultContainer.exception != null) {
            throw resultContainer.exception;
        } else {
            return resultContainer.result;
        }
    }

    class ResultContainer {
        BlobUploadListener.BlobUploadRecord result;
        LongdanException exception;
    }

    /**
     * Perform an asynchronous upload of the requested blob hash, reporting transfer progress
     * through the client's notifications.  When the remote blob upload has completed, the listener will fire.
     *
     * @param request The attachment object referring to this blob.
     * @param listener The listener for this blob upload.  May be null.
     */
    public void performUpload(PendingBlobUploadRequest request, LongdanBlobUploadListener listener) {
        // The call returns at once. Listener callbacks run on a pool thread.
        executeSafely(new BlobUploadTask(request, listener));
    }


   class BlobUploadTask implements Runnable {
        final PendingBlobUploadRequest mRequest;
        final LongdanBlobUploadListener mListener;

        public BlobUploadTask(PendingBlobUploadRequest pbr, LongdanBlobUploadListener listener) {
            mRequest = pbr;
            mListener = listener;
        }
        /**
         * LongdanException posts a failed transfer notification as well as calling the listener.
         * IOException is handled the same way, wrapped as LongdanNetworkException, and any other
         * runtime error is wrapped as LongdanClientException.
         */
        public void run() {
            try {
                // The begin notification is posted before any work. Each of the three caught
                // exception types then posts a failed notification after the listener has been
                // told.
                mClient.Messaging.notification.notifyBlobTransferBegin(mRequest.blobHash);

                BlobUploadListener.BlobUploadRecord remote = handleBlobUpload();
                successfulUpload(remote);

                mClient.Messaging.notification.notifyBlobTransferComplete(mRequest.blobHash);
            } catch (LongdanException e) {
                failedUpload(e);
                mClient.Messaging.notification.notifyBlobTransferFailed(mRequest.blobHash);
            } catch (IOException ioe) {
                failedUpload(new LongdanNetworkException(ioe));
                mClient.Messaging.notification.notifyBlobTransferFailed(mRequest.blobHash);
            } catch (RuntimeException re) {
                failedUpload(new LongdanClientException(re, false));
                mClient.Messaging.notification.notifyBlobTransferFailed(mRequest.blobHash);
            }
        }

        /**
         * Returns a record with the blob link, or null when the ticket is neither marked already
         * uploaded nor carries an upload URL.
         */
        BlobUploadListener.BlobUploadRecord handleBlobUpload() throws LongdanException, IOException {
            PendingBlobUploadRequest request = mRequest;
            // Get the storage location of the blob
            File source = mClient.Blob.getStoragePathForBlobWithHash(request.blobHash);
            // The blob must already be on disk under its hash; otherwise a LongdanClientException
            // wraps a FileNotFoundException naming the hash in hex.
            if (!source.isFile()) {
                throw new LongdanClientException(new FileNotFoundException(String.format("Blob not found on disk %s", OmletModel.Blobs.bytesToHex(request.blobHash))));
            }
            long blobSize = source.length();

            byte[] final_hash = request.blobHash;

            long uploadLength = blobSize;

            Cipher aesCipher = null;
            Key aesKey = null;
            IvParameterSpec iv = null;

            LDGetUploadTicketRequest upr = new LDGetUploadTicketRequest();
            // The ticket is requested for the feed's account when the request names a feed, and
            // for the logged-in account otherwise.
            upr.Account = request.feed != null ? request.feed.Account : mClient.Auth.getAccount();
            upr.Metadata = new LDBlobMetadata();
            upr.Metadata.Hash = final_hash;
            upr.Metadata.MimeType = request.mimeType;
            upr.Metadata.Size = uploadLength;
            LDGetUploadTicketResponse ticket = (LDGetUploadTicketResponse)mClient.msgClient().callSynchronous(upr, LDGetUploadTicketResponse.class);

            // After receiving the upload URL from the ticket, perform the upload right here.
            BlobUploadListener.BlobUploadRecord remote = null;
            // The server already holds this blob, so no bytes are sent and no completion check is
            // made.
            if (ticket.BlobUploadTicket.AlreadyUploaded) {
                remote = new BlobUploadListener.BlobUploadRecord();
                remote.blobLinkString = ticket.BlobUploadTicket.BlobLinkString;
                if (aesCipher != null) {
                    remote.decryptedHash = request.blobHash;
                }
            } else if (ticket.BlobUploadTicket.UploadUrl != null) {
                InputStream fileInput = new FileInputStream(source);
                if (aesCipher != null) {
                    try {
                        aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);
                        fileInput = new CipherInputStream(fileInput, aesCipher);
                    } catch (Exception e) {
                        // shouldn't ever happen...
                        throw new IllegalStateException("Used the key once, but then it broke.");
                    }
                }
                final InputStream blobInputStream = fileInput;

                Request.Builder rb = new Request.Builder();
                // The ticket's headers are copied as given onto the PUT.
                if (ticket.BlobUploadTicket.UploadHeaders != null) {
                    for (Map.Entry<String, String> e : ticket.BlobUploadTicket.UploadHeaders.entrySet()) {
                        rb.addHeader(e.getKey(), e.getValue());
                    }
                }

                // Streams the opened file as the request body in 8 KB chunks, reporting progress
                // as it writes. Its MIME type and length come from the ticket request's metadata.
                class CountingRequestBody extends RequestBody {

                    @Override
                    public MediaType contentType() {
                        String mime = upr.Metadata.MimeType;
                        return mime == null ? null : MediaType.parse(mime);
                    }

                    @Override
                    public void writeTo(BufferedSink bufferedSink) throws IOException {
                        byte[] data = new byte[8 * 1024];
                        int read;
                        int written = 0;
                        long length = upr.Metadata.Size;
                        float percentageComplete = 0;
                        // The loop stops when read returns -1 at end of stream. It would also stop
                        // on a zero-byte read.
                        while ((read = blobInputStream.read(data)) > 0) {
                            bufferedSink.write(data, 0, read);
                            written = written + read;
                            float percentage = ((float)written / length);
                            // Notify in .25% increments and near completion
                            if (percentage > 0.995F || percentage - percentageComplete > 0.0025F) {
                                mClient.Messaging.notification.notifyBlobTransferProgress(mRequest.blobHash, written, length);
                                percentageComplete = percentage;
                            }
                        }
                    }

                    @Override
                    public long contentLength() throws IOException {
                        // The length declared to the server is the file size read before the
                        // ticket request, so the file must not change size during the upload.
                        return upr.Metadata.Size;
                    }
                }

                rb.url(ticket.BlobUploadTicket.UploadUrl)
                        .put(new CountingRequestBody());

                Request r = rb.build();
                Response resp;
                // The input stream is closed even when execute throws.
                try {
                    resp = new OkHttpClient().newCall(r).execute();
                } finally {
                    blobInputStream.close();
                }
                // The body is closed before the status check, so the non-200 path leaves no open
                // response.
                resp.body().close();

                // Only status 200 counts as success. Any other code, such as 201 or 403, throws a
                // LongdanNetworkException carrying the code and message.
                if (resp.code() != 200) {
                    String status = resp.code() + " (" + resp.message() + ")";
                    if (OMLog.LOG_LEVEL <= android.util.Log.DEBUG) {
                        OMLog.d(TAG, "Finished upload with status=" + status);
                    }
                    throw new LongdanNetworkException(status);
                }

                LDVerifyUploadCompletedRequest completion = new LDVerifyUploadCompletedRequest();
                completion.BlobUploadTicket = ticket.BlobUploadTicket;
                // The PUT alone does not finish the upload: the server confirms it against the
                // same ticket and returns the blob link as its value.
                LDSimpleResponse msg = (LDSimpleResponse)mClient.msgClient().callSynchronous(completion, LDSimpleResponse.class);
                String link = msg.Value.toString();
                remote = new BlobUploadListener.BlobUploadRecord();
                remote.blobLinkString = link;
                if (aesCipher != null) {
                    remote.decryptedHash = request.blobHash;
                }
            }
            return remote;
        }

        /**
         * Both listener hooks do nothing when no listener was given.
         */
        void successfulUpload(BlobUploadListener.BlobUploadRecord remote) {
           if (mListener != null)
                mListener.onBlobUploadComplete(remote);
        }

        void failedUpload(LongdanException e) {
            if (mListener != null)
                mListener.onBlobUploadFailed(e);
        }
    }

    /**
     * Upload request with Gson field names. This class reads only blobHash, feed and mimeType.
     */
    public static class PendingBlobUploadRequest {
        @SerializedName("hash")
        public byte[] blobHash;
        @SerializedName("feed")
        public LDFeed feed;
        @SerializedName("sender")
        public LDIdentity sender;
        @SerializedName("recipients")
        public List<LDIdentity> recipients;
        @SerializedName("feedKind")
        public String feedKind;
        @SerializedName("category")
        public String category;
        @SerializedName("noBackup")
        public boolean noBackup;
        @SerializedName("mimeType")
        public String mimeType;
        @SerializedName("pushType")
        public String pushType;
    }
}
