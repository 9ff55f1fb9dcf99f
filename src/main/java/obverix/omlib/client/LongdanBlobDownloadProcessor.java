package obverix.omlib.client;

import android.os.CancellationSignal;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanClientException;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.longdan.exception.LongdanPermanentException;
import obverix.omlib.client.interfaces.LongdanBlobDownloadListener;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMBlob;
import obverix.omlib.db.entity.OMBlobSource;
import obverix.omlib.model.OmletModel;
import obverix.util.OMLog;

/**
 * start must be called before getBlobForHash; until then mExecutor is null and every request fails
 * at once with a client exception.
 */
public class LongdanBlobDownloadProcessor {
    public final static String TAG = "Omlib-blobs";
    /**
     * Upper bound, in seconds, on the retry delay that rescheduleFailedDownload computes as two to
     * the power of the fail count.
     */
    static final long MAX_BACKOFF_SEC = 480L;
    private final LongdanClient mClient;
    private final Object mBackoffLock = new Object();
    /**
     * Set from connectivity callbacks and read by worker threads under mBackoffLock; while true,
     * retried requests wait before downloading.
     */
    private volatile boolean mNetworkUnavailable;
    /**
     * Set once by stop; after that, new requests are refused and
     * throwIfCancelled(CancellationSignal) throws.
     */
    private volatile boolean mDisposed;
    private ExecutorService mExecutor;
    /**
     * Holds one entry per blob hash in flight, including deferred ones; the entry is removed only
     * when listeners are notified, so a new request for a hash still here joins the existing
     * entry.
     */
    final HashMap<ByteBuffer, PendingBlobDownloadRequest> mPendingRequests =
            new HashMap<ByteBuffer, PendingBlobDownloadRequest>();
    /**
     * Order in which the runner considers pending hashes; a key may be absent from
     * mPendingRequests, in which case scans drop it.
     */
    final LinkedList<ByteBuffer> mRequestQueue = new LinkedList<ByteBuffer>();
    /**
     * Hashes whose blob has no known source yet; they are out of the queue but still in
     * mPendingRequests, waiting for sourcesBecameAvailable or the abandon timer.
     */
    final Set<ByteBuffer> mDeferredRequests = new HashSet<ByteBuffer>();
    /**
     * With the unbounded LinkedBlockingQueue used in start, ThreadPoolExecutor never grows past
     * this core size, so at most two downloads run at once.
     */
    final int CORE_POOL_SIZE = 2;
    final int MAX_POOL_SIZE = 4;
    final long THREAD_KEEPALIVE_SEC = 10L;
    /**
     * Set by start; purgeBlobs reads the root again from the client instead of using this field.
     */
    File blobRootDir;

    public LongdanBlobDownloadProcessor(LongdanClient client) {
        mClient = client;
    }

    /**
     * Core threads may time out after THREAD_KEEPALIVE_SEC of idleness, so an idle processor holds
     * no threads.
     */
    public synchronized void start() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE,
                  MAX_POOL_SIZE, THREAD_KEEPALIVE_SEC,
                  TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        mExecutor = executor;
        blobRootDir = mClient.Blob.getBlobRootDir();
        // A plain file occupying the blob root is deleted so the directory can be created; if
        // mkdirs still fails, start throws and mExecutor stays assigned.
        if (!blobRootDir.isDirectory()) {
            if (blobRootDir.exists()) {
                blobRootDir.delete();
            }
            if (!blobRootDir.mkdirs()) {
                throw new IllegalStateException("Blob directory not available");
            }
        }
    }

    /**
     * Stop any in progress requests and cleanup for app shutdown.
     */
    public synchronized void stop() {
        mDisposed = true;
        OMLog.d(TAG, "stop called on blob processor");
        try {
            // shutdownNow interrupts running workers, which makes a runner blocked waiting for the
            // network fail its request; the two-second wait is bounded and any exception is
            // ignored.
            mExecutor.shutdownNow();
            mExecutor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (Exception e) {}
    }

    /**
     * Once the executor is shut down, the job is silently dropped, and a rejected submission is
     * only logged, so the queued key stays in mRequestQueue until another runner picks it up.
     */
    private void executeSafely(Runnable r) {
        try {
            if (!mExecutor.isShutdown()) {
                mExecutor.submit(r);
            }
        } catch (Exception e) {
            OMLog.w(TAG, "Executor not accepting job", e);
        }
    }

    /**
     * Deletes everything under the blob root but keeps the root directory itself, because the top
     * call passes false for deleteSelf.
     */
    public void purgeBlobs() {
        deleteDir(mClient.Blob.getBlobRootDir(), false);
    }

    /**
     * Recurses depth first so each directory is empty before its own delete; a file or unreadable
     * directory gives null from listFiles and is simply deleted when deleteSelf is true.
     */
    void deleteDir(File file, boolean deleteSelf) {
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                deleteDir(f, true);
            }
        }
        if (deleteSelf) {
            file.delete();
        }
    }

    /**
     * Results always arrive asynchronously through postBlobDownloaded or postBlobFailed, never on
     * the calling thread, even when refused early or the file is already stored.
     */
    void getBlobForHash(final byte[] blobHash, boolean frontOfQueue,
            final LongdanBlobDownloadListener listener, CancellationSignal cancellationSignal) {
        if (mExecutor == null) {
            OMLog.w(TAG, "executor is null so ignoring getblob");
            postBlobFailed(listener, blobHash, new LongdanClientException("Downloader not available", false));
            return;
        }
        if (mDisposed) {
            OMLog.w(TAG, "Blob download processor not running.");
            postBlobFailed(listener, blobHash, new LongdanClientException("Downloader not available", false));
            return;
        }
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            postBlobFailed(listener, blobHash, new LongdanCancellationException());
            return;
        }
        File path = mClient.Blob.getStoragePathForBlobWithHash(blobHash);
        // A blob already in storage is reported at once without creating a pending request or
        // touching the queue.
        if (path.exists()) {
            postBlobDownloaded(listener, blobHash, path);
            return;
        }
        synchronized (mRequestQueue) {
            // ByteBuffer equality and hashing compare the remaining bytes, so two distinct arrays
            // holding the same hash map to the same pending request.
            ByteBuffer wrapped = ByteBuffer.wrap(blobHash);
            PendingBlobDownloadRequest pbr = mPendingRequests.get(wrapped);
            if (pbr == null) {
                pbr = new PendingBlobDownloadRequest(blobHash, frontOfQueue);
                mPendingRequests.put(wrapped, pbr);
                if (frontOfQueue) {
                    mRequestQueue.addFirst(wrapped);
                } else {
                    mRequestQueue.addLast(wrapped);
                }
                executeSafely(mBlobDownloadRunner);
            } else {
                // Priority only ever rises; a later normal request never demotes a high-priority
                // one.
                pbr.highPriority |= frontOfQueue;
                // Moves an already queued key to the front; if the key is deferred or currently
                // being processed, remove returns false and the queue is left alone.
                if (frontOfQueue && mRequestQueue.remove(wrapped)) {
                    mRequestQueue.addFirst(wrapped);
                }
            }
            // Every caller's listener and signal are attached, including the first caller's; the
            // download is abandoned only when all attached signals are cancelled.
            pbr.addListener(listener, cancellationSignal);
        }
    }

    /**
     * A null listener is tolerated; the job is still queued on the callback executor and does
     * nothing.
     */
    private void postBlobDownloaded(final LongdanBlobDownloadListener listener, final byte[] blobHash, final File path) {
        mClient.getCallbackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBlobDownloaded(blobHash, path);
                }
            }
        });
    }

    /**
     * Same delivery path as postBlobDownloaded, so success and failure callbacks keep the callback
     * executor's threading and ordering.
     */
    private void postBlobFailed(final LongdanBlobDownloadListener listener, final byte[] blobHash, final LongdanException e) {
        mClient.getCallbackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBlobFailed(blobHash, e);
                }
            }
        });
    }

    /**
     * Synchronously retrieves a blob, blocking for the specified amount of time.
     */
    File getBlobForHashAndWait(byte[] blobHash, boolean frontOfQueue, int timeoutSeconds,
            CancellationSignal cancellationSignal) throws LongdanException {
        // A private signal is created when the caller passes none, so an interrupt below can still
        // cancel this caller's share of the shared download.
        CancellationSignal cancellation = cancellationSignal != null? cancellationSignal :
            new CancellationSignal();
        this.throwIfCancelled(cancellation);
        File path = mClient.Blob.getStoragePathForBlobWithHash(blobHash);
        if (path.exists()) {
            return path;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final BlobPathHolder holder = new BlobPathHolder();
        // Single-element array so the anonymous listener can store the failure; the latch's
        // countDown happens before await returns, which makes both this and holder visible here.
        final LongdanException[] failure = new LongdanException[1];
        boolean interrupted =  false;
        getBlobForHash(blobHash, frontOfQueue, new LongdanBlobDownloadListener() {
            public void onBlobDownloaded(byte[] blobHash, File blobFile) {
                holder.blobFile = blobFile;
                latch.countDown();
            }
            public void onBlobFailed(byte[] blobHash, LongdanException e) {
                failure[0] = e;
                latch.countDown();
            }
        }, cancellation);
        try {
            // A timeout of zero or less waits without limit; on timeout the listener stays
            // attached and the download keeps running in the background.
            if (timeoutSeconds > 0) {
                latch.await(timeoutSeconds, TimeUnit.SECONDS);
            } else {
                latch.await();
            }
        } catch (InterruptedException e) {
            // Cancelling only withdraws this caller; the download continues while any other
            // attached signal is still live.
            cancellation.cancel();
            interrupted = true;
        }
        // A failure delivered before the timeout or interrupt takes precedence over both timeout
        // and interruption.
        if (failure[0] != null) {
            throw failure[0];
        }
        // No file and no failure means either an interrupt or a timeout; interruption is reported
        // as a user error, timeout as a retryable network error.
        if (holder.blobFile == null) {
            if (interrupted) {
                throw new LongdanException("Download cancelled/interrupted") {
                    @Override
                    public boolean isNetworkError() {
                        return false;
                    }

                    @Override
                    public boolean isPermanentError() {
                        return false;
                    }

                    @Override
                    public boolean isUserError() {
                        return true;
                    }
                };
            } else {
                throw new LongdanException("Request Timed Out") {
                    @Override
                    public boolean isNetworkError() {
                        return true;
                    }

                    @Override
                    public boolean isPermanentError() {
                        return false;
                    }
                };
            }
        }
        return holder.blobFile;
    }

    /**
     * Waking every waiter lets runners blocked on a lost network or sleeping through a backoff
     * re-check state at once.
     */
    void onNetworkConnectivityChanged(boolean connected) {
        synchronized (mBackoffLock) {
            mNetworkUnavailable = !connected;
            if (connected) {
                // On reconnect, queued retries lose their backoff so they are tried immediately
                // instead of after up to MAX_BACKOFF_SEC.
                resetBackoff();
            }
            mBackoffLock.notifyAll();
        }
    }

    /**
     * Keys with no pending request are pruned during the same pass that clears each remaining
     * request's fail count and eligibility time.
     */
    private void resetBackoff() {
        synchronized (mRequestQueue) {
            ListIterator<ByteBuffer> iter = mRequestQueue.listIterator();
            while (iter.hasNext()) {
                ByteBuffer blobHashWrapped = iter.next();
                PendingBlobDownloadRequest pbr = mPendingRequests.get(blobHashWrapped);
                if (pbr == null) {
                    iter.remove();
                    continue;
                }
                // Zero means eligible now: the runner picks it without searching for the earliest
                // time and skips the backoff wait.
                pbr.eligibleTime = 0L;
                pbr.failCount = 0;
            }
        }
    }

    /**
     * Each execution handles exactly one request, so one submission is made per enqueue or
     * requeue. It picks a request, waits out its backoff if it has failed before, finds sources in
     * the database, downloads, and then completes, fails, defers or reschedules it.
     */
    final Runnable mBlobDownloadRunner = new Runnable() {
        @Override
        public void run() {

            // Find the next blob
            ByteBuffer blobHashWrapped = null;
            PendingBlobDownloadRequest pbr = null;
            synchronized (mRequestQueue) {
                // An empty queue is normal here, because earlier runs may already have consumed
                // the key this run was submitted for.
                if (mRequestQueue.isEmpty()) {
                    OMLog.d(TAG, "No blobs remaining in download queue.");
                    return;
                }
                ByteBuffer earliestHash = null;
                PendingBlobDownloadRequest earliestPbr = null;
                ListIterator<ByteBuffer> iter = mRequestQueue.listIterator();
                // Picks the first eligible request in queue order; if none is eligible, falls back
                // to the one with the earliest eligibleTime. Example: queue [A at now+5s, B at
                // now+2s] gives B, which then sleeps about 2s.
                long now = System.currentTimeMillis();
                while (iter.hasNext()) {
                    blobHashWrapped = iter.next();
                    pbr = mPendingRequests.get(blobHashWrapped);
                    if (pbr == null) {
                        OMLog.w(TAG, "Not interested in blob " + OmletModel.Blobs.bytesToHex(blobHashWrapped.array()));
                        iter.remove();
                        continue;
                    }
                    // An eligible request wins immediately; clearing the earliest candidate makes
                    // the post-loop code keep the key just removed by the iterator.
                    if (pbr.eligibleTime == 0L || pbr.eligibleTime < now) {
                        earliestHash = null;
                        earliestPbr = null;
                        iter.remove();
                        break;
                    }
                    // Tracks the soonest future eligibility time among the requests that are not
                    // yet eligible.
                    if (earliestPbr == null || pbr.eligibleTime < earliestPbr.eligibleTime) {
                        earliestHash = blobHashWrapped;
                        earliestPbr = pbr;
                    }
                }
                // No eligible request was found, so the soonest one is taken out of the queue and
                // will wait its backoff below.
                if (earliestHash != null) {
                    blobHashWrapped = earliestHash;
                    pbr = earliestPbr;
                    mRequestQueue.remove(blobHashWrapped);
                }
            }
            if (pbr == null) {
                OMLog.w(TAG, "No blob to download.");
                return;
            }

            // Check to see if the blob was already downloaded.
            File path = mClient.Blob.getStoragePathForBlobWithHash(pbr.blobHash);
            // Another path may have stored the file since this hash was queued, so listeners are
            // satisfied without network work.
            if (path.exists()) {
                completeDownload(blobHashWrapped, pbr, path);
                return;
            }

            // Wait for backoff.
            if (pbr.eligibleTime > 0L) {
                // Only requests that failed before have a nonzero eligibleTime; first attempts
                // skip both the network wait and the backoff sleep.
                synchronized (mBackoffLock) {
                    // Loops while the network is down; an interrupt here, such as from stop, fails
                    // the whole request rather than retrying it.
                    while (mNetworkUnavailable) {
                        try {
                            mBackoffLock.wait();
                        } catch (InterruptedException e) {
                            blobDownloadFailed(blobHashWrapped, pbr,
                                    new LongdanClientException("Downloader not available", false));
                            return;
                        }
                    }
                    try {
                        OMLog.d(TAG, "Waiting for blob backoff...");
                        // The wait may end early through notifyAll on a connectivity change, and
                        // an interrupt is swallowed; in both cases the download is attempted right
                        // away.
                        long waitTime = pbr.eligibleTime - System.currentTimeMillis();
                        if (waitTime > 0L) {
                            mBackoffLock.wait(waitTime);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (OMLog.LOG_LEVEL <= 3) {
                OMLog.d(TAG, "Attempting to download " + OmletModel.Blobs.bytesToHex(pbr.blobHash));
            }
            // Checked again because the backoff sleep may have been long enough for the blob to
            // arrive another way.
            path = mClient.Blob.getStoragePathForBlobWithHash(pbr.blobHash);
            if (path.exists()) { // may have been downloaded elsewhere
                completeDownload(blobHashWrapped, pbr, path);
                return;
            }

            OMSQLiteHelper dbh = mClient.getDbHelper();
            // No blob row or no source rows defers the request rather than failing it, giving
            // sourcesBecameAvailable ten seconds to supply one.
            OMBlob blob = dbh.getObjectByKey(OMBlob.class, pbr.blobHash);
            if (blob == null) {
                blobSourceNotAvailable(blobHashWrapped);
                return;
            }
            // The query selects source rows for this blob's numeric id, for example "blobId=42"
            // when the row's id is 42.
            String query = String.format("%s=%d", "blobId", blob.id);
            List<OMBlobSource> sources = dbh.getObjectsByQuery(OMBlobSource.class, query);
            if (sources.isEmpty()) {
                blobSourceNotAvailable(blobHashWrapped);
                return;
            }

            try {
                // The request's CancellationSignalSet lets the transfer stop once every caller has
                // cancelled.
                File file = downloadBlobFromSources(pbr, sources, pbr.mCancellation);
                completeDownload(blobHashWrapped, pbr, file);
                return;
            } catch (LongdanException e) {
                OMLog.e(TAG, "Blob download failed", e);
                // Permanent and user errors, which include cancellation, end the request for all
                // listeners; other download errors are retried later with backoff.
                if (e.isPermanentError() || e.isUserError()) {
                    blobDownloadFailed(blobHashWrapped, pbr, e);
                    return;
                }
                // The request goes back to the tail of the queue with a new eligibleTime and a
                // fresh runner submission.
                rescheduleFailedDownload(blobHashWrapped, pbr);
            } catch (Exception e) {
                OMLog.e(TAG, "Unknown exception during blob download", e);
                blobDownloadFailed(blobHashWrapped, pbr, new LongdanClientException(e));
            }
        }
    };

    /**
     * Tries sources in three passes: local file paths, then direct HTTP(S) URLs, then ticketed
     * links. The first success returns the stored file; otherwise the first error met is thrown,
     * or a generic client error if no source had a usable scheme.
     */
    private File downloadBlobFromSources(final PendingBlobDownloadRequest pbr,
            Collection<OMBlobSource> sources, CancellationSignalSet cancellationSignal)
            throws LongdanException {
        throwIfCancelled(cancellationSignal);
        for (OMBlobSource src : sources) {
            if (src.source.startsWith("file://")) {
                File file = new File(src.source.substring("file://".length()));
                if (file.isFile()) {
                    return file;
                }
                removeBlobSource(src); // remove if it's gone
            }
        }
        // Only the first error is kept, so later sources cannot mask the original reason for
        // failure.
        LongdanException err = null;
        File finalPath = mClient.Blob.getStoragePathForBlobWithHash(pbr.blobHash);
        File tmpPath = mClient.Blob.getTempStoragePathForBlobWithHash(pbr.blobHash);
        File parent = tmpPath.getParentFile();
        // Both downloaders write the temp file and then rename it, so the final path exists only
        // with complete, hash-checked content.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new LongdanClientException("Failed to create download path");
        }
        // Try http(s) urls...
        for (OMBlobSource src : sources) {
            if (src.source.startsWith("http://") || src.source.startsWith("https://")) {
                try {
                    // Direct URLs are fetched with no extra headers and no decryption.
                    byte[] dlHash = downloadFileFromURL(src.source, tmpPath, cancellationSignal);
                    // The returned value is the MD5 of the written bytes, so a blob's hash is its
                    // content MD5; a mismatch leaves the temp file and moves on.
                    if (!Arrays.equals(dlHash, pbr.blobHash)) {
                        throw new LongdanClientException("Hash mismatch.");
                    }
                    return moveFile(tmpPath, finalPath);
                } catch (IOException e) {
                    if (err == null) {
                        err = new LongdanNetworkException(e);
                    }
                    // Try another source.
                } catch (LongdanException e) {
                    if (err == null) {
                        err = e;
                    }
                    // Try another source.
                }
            }
        }
        // Try Longdan urls...
        for (OMBlobSource src : sources) {
            if (src.source.startsWith("longdan://")
                    || src.source.startsWith("hosted://")) {
                try {
                    Cipher cipher = null;
                    // The blob hash serves as both the AES key and the CBC IV; a 16-byte MD5 hash
                    // gives an AES-128 key.
                    if (Boolean.TRUE.equals(src.encrypted)) {
                        try {
                            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                            final Key key = new SecretKeySpec(pbr.blobHash, "AES");
                            final IvParameterSpec iv = new IvParameterSpec(pbr.blobHash);
                            cipher.init(Cipher.DECRYPT_MODE, key, iv);
                        } catch (Exception e) {
                            throw new LongdanClientException("Decryption not available", e);
                        }
                    }
                    LDProtocols.LDGetDownloadTicketRequest ticketRequest = new LDProtocols.LDGetDownloadTicketRequest();
                    ticketRequest.BlobLinkString = src.source;
                    // A synchronous server call turns the link into a concrete download URL plus
                    // request headers.
                    LDProtocols.LDGetDownloadTicketResponse resp = mClient.msgClient().callSynchronous(
                            ticketRequest, LDProtocols.LDGetDownloadTicketResponse.class);
                    byte[] dlHash = downloadFileFromURL(resp.BlobDownloadTicket.Url,
                            resp.BlobDownloadTicket.Headers, tmpPath, cipher, cancellationSignal);
                    if (!Arrays.equals(dlHash, pbr.blobHash)) {
                        throw new LongdanClientException("Hash mismatch.");
                    }
                    return moveFile(tmpPath, finalPath);
                } catch (IOException e) {
                    if (err == null) {
                        err = new LongdanNetworkException(e);
                    }
                    // Try another source.
                } catch (LongdanException e) {
                    // A permanent error removes this source row and waits for the database thread
                    // to finish, so later lookups do not try it again.
                    if (e.isPermanentError()) {
                        // Permanent error for this link: delete it and try the others.
                        OMLog.w(TAG, "got error for link from blobsource so deleting", e);
                        mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
                            @Override
                            public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                                dbHelper.deleteObject(src);
                            }
                        });
                    }
                    if (err == null) {
                        err = e;
                    }
                }
            }
        }
        // Reached only when no source succeeded; a list with no matching scheme leaves err null
        // and gives the generic error.
        if (err != null) {
            throw err;
        }
        throw new LongdanClientException("Failed to download from any source");
    }

    /**
     * Reads an error body as UTF-8 text for logging only; a null stream gives an empty string, and
     * read errors are swallowed so partial text is returned.
     */
    static String slurp(final InputStream is) {
        final int bufferSize = 1024;
        final char[] buffer = new char[bufferSize];
        final StringBuilder out = new StringBuilder();
        // Checked after the buffers are built but before any reading, so the finally block never
        // closes a null stream.
        if (is == null) {
            return "";
        }
        try {
            Reader in = new InputStreamReader(is, "UTF-8");
            for (;;) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0) {
                    break;
                }
                out.append(buffer, 0, rsz);
            }
        }
        catch (UnsupportedEncodingException ex) {
        }
        catch (IOException ex) {
        }
        finally {
            try {
                is.close();
            } catch (IOException ex) {
            }
        }
        return out.toString();
    }

    /**
     * Streams a GET response into destination, decrypting first if a cipher is given, and returns
     * the MD5 of the bytes written. Only status 200 writes the file; 403 is permanent, while 503,
     * 504, any other status and any IOException are network errors that the runner retries.
     */
    private static byte[] downloadFileFromURL(String urlString, Map<String, String> headers,
            File destination, Cipher decryptionCipher, CancellationSignalSet cancellationSignal)
            throws LongdanException {
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            // The digest is created before connecting so a missing algorithm fails without opening
            // a connection.
            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new LongdanPermanentException(e); //unlikely
            }
            // Cancellation is checked before and after connect, since connect can block for a long
            // time.
            throwIfCancelled(cancellationSignal);
            conn.connect();
            throwIfCancelled(cancellationSignal);
            // getResponseCode sends the request and reads the status line, and can throw
            // IOException, which the outer catch turns into a network error.
            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    InputStream ins = conn.getInputStream();
                    OutputStream fos = null;
                    try {
                        fos = new FileOutputStream(destination);
                        // Wrapping after the file is opened means the digest and the file both
                        // receive decrypted bytes, matching the plain-content hash checked by the
                        // caller.
                        if (decryptionCipher != null) {
                            ins = new CipherInputStream(ins, decryptionCipher);
                        }
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        byte[] buf = new byte[4096];
                        int read = 0;
                        // Cancellation is checked after each chunk of up to 4096 bytes, so an
                        // abandoned download stops within one chunk and leaves only a partial temp
                        // file.
                        while ((read = ins.read(buf)) > 0) {
                            throwIfCancelled(cancellationSignal);
                            md5.update(buf, 0, read);
                            bos.write(buf, 0, read);
                        }
                        bos.flush();
                        fos.close();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ignored) {
                            }
                        }
                        try {
                            ins.close();
                        } catch (IOException ignored) {
                        }
                        conn.disconnect();
                    }
                    break;
                // Forbidden counts as permanent, which for ticketed links makes
                // downloadBlobFromSources delete the source row.
                case HttpURLConnection.HTTP_FORBIDDEN:
                    OMLog.d(TAG, "Error: " + slurp(conn.getErrorStream()));
                    throw new LongdanPermanentException("Forbidden");
                // Service-unavailable and gateway-timeout are treated as temporary network errors,
                // so the runner reschedules the request with backoff.
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    OMLog.d(TAG, "Error: " + slurp(conn.getErrorStream()));
                    throw new LongdanNetworkException("Http Unavailable"); // Temporary error
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    OMLog.d(TAG, "Error: " + slurp(conn.getErrorStream()));
                    throw new LongdanNetworkException("Http Gateway Timeout"); // Temporary error
                default:
                    OMLog.d(TAG, "Error: " + slurp(conn.getErrorStream()));
                    throw new LongdanNetworkException("Bad status code "
                            + conn.getResponseCode());
            }
            return md5.digest();
        } catch (IOException e) {
            OMLog.w(TAG, "IOException while reading blob", e);
            throw new LongdanNetworkException(e);
        }
    }

    /**
     * Throws if the client is disposed or a cancellation signal is canceled.
     */
    private void throwIfCancelled(CancellationSignal c) throws LongdanException {
        // A caller's own signal is checked first, so a cancelled caller sees a cancellation error
        // even after stop.
        if ((c != null && c.isCanceled())) {
            throw new LongdanCancellationException();
        }
        if (mDisposed) {
            throw new LongdanClientException("Downloader not available", false);
        }
    }

    /**
     * Throws if all download requests attached have been cancelled.
     */
    private static void throwIfCancelled(CancellationSignalSet c) throws LongdanException {
        // Checks only the combined caller signals, not the disposed flag; an empty set never
        // counts as cancelled.
        if (c.allCancelled()) {
            throw new LongdanCancellationException();
        }
    }

    /**
     * Reported as a user error, so the runner fails the request instead of rescheduling it.
     */
    private static class LongdanCancellationException extends LongdanException {
        LongdanCancellationException() {
            super("Operation Cancelled");
        }
        public boolean isNetworkError() {return false;}
        public boolean isPermanentError() { return false;}
        public boolean isUserError() {return true;}
    }

    /**
     * Convenience form for direct URLs: no request headers and no decryption.
     */
    private static byte[] downloadFileFromURL(String urlString, File destination,
            CancellationSignalSet cancellationSignal)
            throws LongdanException {
        return downloadFileFromURL(urlString, null, destination, null, cancellationSignal);
    }

    /**
     * A failed rename becomes an IOException, which the download passes treat as a network error
     * before trying the next source.
     */
    private static File moveFile(File tmpPath, File finalPath) throws IOException {
        if (tmpPath.renameTo(finalPath)) {
            return finalPath;
        }
        throw new IOException("Error saving file to " + finalPath);
    }

    /**
     * Removing the map entry under the lock lets a later request for the same hash start fresh.
     * Listeners are notified outside the lock through the callback executor.
     */
    private void blobDownloadFailed(ByteBuffer blobHashWrapped, PendingBlobDownloadRequest pbr,
                                    LongdanException e) {
        Collection<LongdanBlobDownloadListener> listeners;
        synchronized (mRequestQueue) {
            // The list is taken by reference; once the entry leaves the map, no later
            // getBlobForHash call can add to it.
            listeners = pbr.listeners;
            mPendingRequests.remove(blobHashWrapped);
        }
        for (final LongdanBlobDownloadListener l : listeners) {
            postBlobFailed(l, pbr.blobHash, e);
        }
    }

    /**
     * Mirrors blobDownloadFailed: removes the pending entry under the lock, then posts success
     * with the same file to every attached listener.
     */
    private void completeDownload(ByteBuffer blobHashWrapped, PendingBlobDownloadRequest pbr,
                                  File file) {
        Collection<LongdanBlobDownloadListener> listeners;
        synchronized (mRequestQueue) {
            listeners = pbr.listeners;
            mPendingRequests.remove(blobHashWrapped);
        }
        for (final LongdanBlobDownloadListener l : listeners) {
            postBlobDownloaded(l, pbr.blobHash, file);
        }
    }

    /**
     * Deletion runs on the database thread without waiting, unlike the permanent-error path, which
     * waits.
     */
    private void removeBlobSource(final OMBlobSource source) {
        mClient.runOnDbThread(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                dbHelper.deleteObject(source);
            }
        });
    }

    /**
     * Doubles the delay per failure up to the cap: one failure gives 2s, three give 8s, eight give
     * 256s, and nine or more give 480s instead of 512.
     */
    private void rescheduleFailedDownload(ByteBuffer blobHashKey, PendingBlobDownloadRequest pbr) {
        // Back off and reschedule.
        pbr.failCount += 1;
        // Math.pow works in doubles; the cast is exact for these small powers of two.
        long backoffSec = Math.min(MAX_BACKOFF_SEC, (long)Math.pow(2.0, pbr.failCount));
        pbr.eligibleTime = System.currentTimeMillis() + (backoffSec * 1000L);
        synchronized (mRequestQueue) {
            mRequestQueue.addLast(blobHashKey);
            executeSafely(mBlobDownloadRunner);
        }
    }

    /**
     * Moves the request into the deferred set and starts a ten-second timer after which it fails
     * unless sources arrive first.
     */
    private void blobSourceNotAvailable(final ByteBuffer blobHash) {
        synchronized (mRequestQueue) {
            mDeferredRequests.add(blobHash);
        }
        // The timer holds only the hash; the task looks up the pending request when it fires.
        mClient.getTimer().schedule(new AbandonDeferredBlobTask(blobHash), 10000L);
    }

    /**
     * Fires on the client's timer; removing the hash from the deferred set decides the race with
     * sourcesBecameAvailable, so the request is either requeued or failed, never both.
     */
    private class AbandonDeferredBlobTask extends TimerTask {
        final ByteBuffer mBlobHash;

        public AbandonDeferredBlobTask(ByteBuffer blobHash) {
            mBlobHash = blobHash;
        }

        @Override
        public void run() {
            PendingBlobDownloadRequest pbr = null;
            synchronized (mRequestQueue) {
                // A false result means sourcesBecameAvailable already requeued the hash, and the
                // task does nothing.
                if (mDeferredRequests.remove(mBlobHash)) {
                    pbr = mPendingRequests.get(mBlobHash);
                }
            }
            if (pbr != null) {
                // The failure is reported as permanent so callers know retrying is pointless until
                // new sources exist.
                blobDownloadFailed(mBlobHash, pbr, new LongdanException("No blob source available.") {
                    @Override
                    public boolean isNetworkError() {
                        return false;
                    }

                    @Override
                    public boolean isPermanentError() {
                        return true;
                    }
                });
            }
        }
    };

    /**
     * Mutable box that carries the downloaded file out of the anonymous listener in
     * getBlobForHashAndWait.
     */
    class BlobPathHolder {
        public File blobFile;
    }

    /**
     * Only hashes in the deferred set are requeued; hashes that were never deferred, or already
     * abandoned, are ignored.
     */
    public void sourcesBecameAvailable(Collection<byte[]> hashesWithSource) {
        synchronized (mRequestQueue) {
            for (byte[] blobHash : hashesWithSource) {
                ByteBuffer wrapped = ByteBuffer.wrap(blobHash);
                // A high-priority request goes back to the front of the queue, and each requeued
                // hash gets its own runner submission.
                if (mDeferredRequests.remove(wrapped)) {
                    PendingBlobDownloadRequest pbr = mPendingRequests.get(wrapped);
                    if (pbr != null) {
                        if (pbr.highPriority) {
                            mRequestQueue.addFirst(wrapped);
                        } else {
                            mRequestQueue.addLast(wrapped);
                        }
                        executeSafely(mBlobDownloadRunner);
                    }
                }
            }
        }
    }

    /**
     * Pending state for one hash, shared by every caller that asked for it. failCount and
     * eligibleTime drive backoff; an eligibleTime of zero means eligible now, otherwise it is a
     * wall-clock time in milliseconds.
     */
    static class PendingBlobDownloadRequest {
        /**
         * Stands in for callers that passed no signal; as long as this signal is not cancelled,
         * allCancelled stays false for requests it is attached to.
         */
        final static CancellationSignal mUncancellable = new CancellationSignal();
        final byte[] blobHash;
        final List<LongdanBlobDownloadListener> listeners = new ArrayList<LongdanBlobDownloadListener>();
        final CancellationSignalSet mCancellation;
        boolean highPriority;
        int failCount;
        long eligibleTime;

        public PendingBlobDownloadRequest(byte[] blobHash, boolean highPriority) {
            this.blobHash = blobHash;
            mCancellation = new CancellationSignalSet();
            this.highPriority = highPriority;
        }

        public void addListener(final LongdanBlobDownloadListener listener,
                CancellationSignal cancellation) {
            if (listener != null) {
                listeners.add(listener);
            }
            // Every call adds a signal even when the listener is null, so a caller without a
            // listener can still keep the download alive.
            mCancellation.addCancellationSignal(cancellation == null? mUncancellable : cancellation);
        }
    }

    /**
     * Lets a shared download be abandoned only once every caller has cancelled; the methods are
     * synchronized because callers add signals while worker threads check them.
     */
    static class CancellationSignalSet {
        final Set<CancellationSignal> mCancellationSignals =
                new HashSet<CancellationSignal>();
        
        public synchronized void addCancellationSignal(CancellationSignal cancellation) {
            mCancellationSignals.add(cancellation);
        }

        public synchronized boolean allCancelled() {
            // An empty set counts as not cancelled, so a request with no signals attached keeps
            // running.
            if (mCancellationSignals.isEmpty()) {
                return false;
            }
            for (CancellationSignal signal : mCancellationSignals) {
                if (!signal.isCanceled()) {
                    return false;
                }
            }
            return true;
        }
    }
}
