/*
 * Queues game clip and screenshot uploads in a background service, turns each into a blob upload
 * plus a post, and reports progress through one notification and a package-local broadcast. A
 * caller uses uploadVideo or uploadScreenshot to start the service; onStart registers the request
 * in the static pending map as Queued, and onHandleIntent then runs the upload on the worker
 * thread. The pending map is keyed by file path and is shared with callers of getStatus,
 * clearStatus and cancel. Each status or progress change goes through sendStatusChanged, which
 * dedupes repeats before notifying and broadcasting.
 */
package obverix.omlet.overlaybar.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.util.media.MediaUtil;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.DroidPlatformImage;
import obverix.util.PlatformUtils;
import obverix.util.ResUtil;

import net.ypresto.qtfaststart.QtFastStart;

public class FileUploadIntentService extends IntentService {
    private static final String TAG = "VideoUploader";

    /**
     * Intent action and extra keys carry the upload request from the static starters to onStart
     * and onHandleIntent, which both read the path extra to find the same pending entry.
     */
    private static final String ACTION_UPLOAD = "omlet.eldaro.UPLOAD_VIDEO";
    private static final String EXTRA_UPLOAD_TYPE = "Type";
    private static final String EXTRA_PATH = "Path";
    private static final String EXTRA_TITLE = "Title";
    private static final String EXTRA_DESCRIPTION = "Description";
    private static final String EXTRA_PRIMARY_TAG = "PrimaryTag";
    private static final String EXTRA_SECONDARY_TAGS = "SecondaryTags";
    static final String UPLOAD_TYPE_GAME_CLIP = "game_clip";
    static final String UPLOAD_TYPE_GAME_SCREENSHOT = "game_shot";
    private static final int UPLOAD_NOTIFICATION_ID = 268641313;

    public enum Status {
        Queued,
        Uploading,
        Completed,
        Cancelled,
        Failed,
        RetryableFailure,
    }

    /**
     * Mutable record for one upload, shared between the worker thread, listeners and UI callers
     * through the pending map; readers see the public fields directly, without a copy.
     */
    public static class UploadProgress {
        public Status status;
        public int progress;
        public CancellationSignal cancellation;
        String type;
        String path;
        String title;
        String description;
        LDProtocols.LDPostTag primaryTag;
        List<LDProtocols.LDPostTag> secondaryTags;
        /**
         * lastModified of the file right after it was made streamable, so a retried upload of an
         * unchanged file skips the fast-start rewrite.
         */
        Long streamableFileTime;

        public String resultShareLink;
        public LDProtocols.LDPostId resultPostId;
        public Throwable resultFailure;
        /**
         * Set only while blocked in RetryableFailure; the UI answers through it to resume or give
         * up.
         */
        public RetryResult retryResult;
    }

    /**
     * One entry per file path, outliving service instances; every lookup and insert locks on this
     * map.
     */
    private static HashMap<String, UploadProgress> pending = new HashMap<String, UploadProgress>();

    /**
     * Connected in onCreate and disconnected in onDestroy; onHandleIntent runs uploads through it
     * with runAndWait.
     */
    private OmletApiManager omletHelper;

    public FileUploadIntentService() {
        super("VideoUploader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        omletHelper = new OmletApiManager();
        omletHelper.connect(this);
    }

    public void onDestroy() {
        omletHelper.disconnect(this);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Runs before super.onStart so the entry is already Queued when the base class hands the
        // intent to onHandleIntent on the worker thread.
        startGameVideoUpload(intent);
        super.onStart(intent, startId);
    }

    /**
     * Despite its name this registers both clip and screenshot requests. Reuse of an entry is
     * allowed only if its status is Cancelled or Failed (or not yet set); any other status is
     * rejected as a duplicate, and onHandleIntent later skips that intent because the entry is not
     * Queued.
     */
    private void startGameVideoUpload(Intent intent) {
        final String type = intent.getStringExtra(EXTRA_UPLOAD_TYPE);
        final String path = intent.getStringExtra(EXTRA_PATH);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        final String description = intent.getStringExtra(EXTRA_DESCRIPTION);
        String primaryTag = intent.getStringExtra(EXTRA_PRIMARY_TAG);
        String[] secondaryTags = intent.getStringArrayExtra(EXTRA_SECONDARY_TAGS);

        UploadProgress upload;
        synchronized(pending) {
            upload = pending.get(path);
            if (upload == null) {
                upload = new UploadProgress();
                pending.put(path, upload);
            } else {
                if (upload.status != null &&
                    upload.status != Status.Cancelled &&
                    upload.status != Status.Failed) {
                    Log.e(TAG, "duplicate or concurrent upload request for " + upload.path);
                    return;
                }
            }

            upload.status = Status.Queued;
            upload.type = type;
            upload.path = path;
            upload.title = title;
            upload.description = description;
            upload.primaryTag = new LDProtocols.LDPostTag();
            upload.primaryTag.TagType = "Game";
            upload.primaryTag.Tag = primaryTag;
            // With no secondary tags in the intent, the entry's secondaryTags field is cleared.
            if (secondaryTags != null) {
                upload.secondaryTags = new ArrayList<LDProtocols.LDPostTag>(secondaryTags.length);
                for (String tag : secondaryTags) {
                    LDProtocols.LDPostTag ldTag = new LDProtocols.LDPostTag();
                    ldTag.TagType = "String";
                    ldTag.Tag = tag;
                    upload.secondaryTags.add(ldTag);
                }
            } else {
                upload.secondaryTags = null;
            }
            upload.progress = 0;
            upload.resultFailure = null;
            upload.resultPostId = null;
            upload.resultShareLink = null;
            // A new signal per attempt, so a cancel from a previous attempt does not carry over.
            upload.cancellation = new CancellationSignal();
        }

        sendStatusChanged(upload);

        try {
            // Failure to go foreground is only logged; the upload still proceeds as a normal
            // service.
            startForeground(UPLOAD_NOTIFICATION_ID, getUploadNotification(upload));
        } catch (Throwable t) {
            Log.e(TAG, "unable to go high priority", t);
        }
    }

    /**
     * Notification state below is guarded by the instance lock that both synchronized methods
     * take.
     */
    NotificationManager mNotifyManager;
    Notification.Builder mNotificationBuilder;
    /**
     * Last upload, status and progress notified; mCurrentUpload is kept only while Uploading, so a
     * repeated terminal status is never skipped.
     */
    UploadProgress mCurrentUpload;
    Status mNotifiedStatus;
    int mNotificationProgress;

    /**
     * Builds the builder once, with the title looked up by resource name through ResUtil, then
     * reuses it and only updates the progress bar out of 100.
     */
    private synchronized Notification getUploadNotification(UploadProgress upload) {
        if (mNotificationBuilder == null) {
            Notification.Builder builder = new Notification.Builder(this);
            int uploadMsgRes = ResUtil.getString(this, "omp_upload_msg");
            builder.setContentTitle(getString(uploadMsgRes))
            .setOngoing(true)
            .setSmallIcon(android.R.drawable.stat_sys_upload);

            mNotificationBuilder = builder;
            try {
                Bitmap largeIconBitmap = ((BitmapDrawable) getPackageManager().getApplicationIcon(getPackageName())).getBitmap();
                builder.setLargeIcon(largeIconBitmap);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Couldnt find own package...");
            }
        }
        mNotificationBuilder.setProgress(100, upload.progress, false);
        Notification notification = mNotificationBuilder.build();
        return notification;
    }

    /**
     * Skips the call when the same upload reports the same status and progress as last time, which
     * keeps per-part progress calls from flooding the notification manager and receivers.
     */
    private synchronized void sendStatusChanged(UploadProgress upload) {
        Status status = upload.status;
        int progress = upload.progress;
        if (mCurrentUpload == upload && status == mNotifiedStatus
            && progress == mNotificationProgress) {
            return;
        }

        mCurrentUpload = status == Status.Uploading ? upload : null;
        mNotifiedStatus = status;
        mNotificationProgress = progress;

        mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, getUploadNotification(upload));

        Intent intent = new Intent(UPLOAD_STATUS_CHANGED);
        // Restricting the broadcast to this package limits receivers to this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public static final String UPLOAD_STATUS_CHANGED = "omlet.eldaro.UPLOAD_STATUS_CHANGED";

    /**
     * Runs on the worker thread, one intent at a time. The status moves from Queued to Uploading
     * under the map lock, so a second intent for the same path returns here.
     */
    protected void onHandleIntent(final Intent workIntent) {
        final UploadProgress upload;
        synchronized(pending) {
            String path = workIntent.getStringExtra(EXTRA_PATH);
            upload = pending.get(path);
            if (upload == null || upload.status != Status.Queued) {
                return;
            }
            upload.status = Status.Uploading;
        }

        sendStatusChanged(upload);

        try {
            // runAndWait blocks until the upload body has run against the connected API; checked
            // exceptions are wrapped so they escape the runnable and land in the catch below.
            omletHelper.runAndWait(new ServiceRunnable<OmletApi>() {
                @Override
                public void run(OmletApi omlet) {
                    try {
                        String type = upload.type;
                        if (UPLOAD_TYPE_GAME_CLIP.equals(type)) 
                            doVideoUpload(omlet, upload);
                        else if (UPLOAD_TYPE_GAME_SCREENSHOT.equals(type))
                            doScreenshotUpload(omlet, upload);
                        else
                            throw new IllegalArgumentException("Unsupported upload type " + type);

                    } catch (Throwable t) {
                        throw PlatformUtils.makeUncheckedForThrow(t);
                    }
                }
            });

            upload.status = Status.Completed;
            sendStatusChanged(upload);
        } catch (Throwable t) {
            // A cancel anywhere in the cause chain ends as Cancelled with no failure recorded; any
            // other throwable ends as Failed and is kept in resultFailure.
            if (PlatformUtils.includesCancelledException(t)) {
                upload.status = Status.Cancelled;
            } else {
                Log.e(TAG, "Video upload failed", t);
                upload.status = Status.Failed;
                upload.resultFailure = t;
            }
            sendStatusChanged(upload);
        }
    }

    private void doScreenshotUpload(final OmletApi omlet, final UploadProgress upload) throws IOException, LongdanException {
        File imageFile = new File(upload.path);
        DroidPlatformImage.ImageReference thumbnailImage = DroidPlatformImage.getResizedImage(this, Uri.fromFile(imageFile), 540);

        // the original image is bigger.  figure out the real split
        long imageLength = imageFile.length();
        long thumbLength = thumbnailImage.file.length();
        // Example: a 3,000,000 byte image and a 1,000,000 byte thumbnail give floor(100 * 3e6 /
        // 4e6) = 75, so the image reports 0 to 75 and the thumbnail 75 to 99; 100 is set only
        // after the post succeeds.
        int thumbPercentage = (int)Math.floor(100.0F * imageLength / ((float) imageLength + thumbLength));
        VideoPartUploadListener handler = new VideoPartUploadListener(upload, 0, thumbPercentage);
        VideoPartUploadListener thumbnailHandler = new VideoPartUploadListener(upload, thumbPercentage, 99);

        UIHelper.Size imageSize = MediaUtil.getImageSize(upload.path);

        BlobUploadListener.BlobUploadRecord imageBlob = omlet.blobs().uploadBlobWithProgress(imageFile, handler, "image/png", upload.cancellation);
        BlobUploadListener.BlobUploadRecord thumbnailBlob = omlet.blobs().uploadBlobWithProgress(thumbnailImage.file, thumbnailHandler, "image/png", upload.cancellation);

        // Cancellation is checked on both sides of the one-second pause, so a cancel during the
        // pause stops before the post is created.
        upload.cancellation.throwIfCanceled();
        try { Thread.sleep(1000); } catch (InterruptedException ie) {}
        upload.cancellation.throwIfCanceled();

        HashMap<String, String> reportMeta = null;
        if (getApplicationContext().getString(ResUtil.getString(this, "omp_config_flavor")).equals("baidu")) {
            reportMeta = BaiduGameBBSUtil.getReportMetaMap(getApplicationContext());
        }
        LDProtocols.LDAddPostResponse resp = ((OmlibService) omlet).getLdClient().Games.postScreenshot(upload.title, upload.description, imageBlob.blobLinkString, thumbnailBlob.blobLinkString, upload.primaryTag, upload.secondaryTags, imageSize.width, imageSize.height, reportMeta);
        upload.resultShareLink = resp.ExternalShareLink;
        // When the response has no external link, the post is fetched again and its screenshot
        // link used instead.
        if (upload.resultShareLink == null || upload.resultShareLink.equals("")) {
            upload.resultShareLink = ((OmlibService) omlet).getLdClient().Games.getPost(resp.PostId).Post.ScreenShotPost.LinkUrl;
        }
        upload.resultPostId = resp.PostId;
        upload.progress = 100;

        sendStatusChanged(upload);
    }

    private void doVideoUpload(final OmletApi omlet, final UploadProgress upload) throws net.ypresto.qtfaststart.QtFastStart.MalformedFileException, net.ypresto.qtfaststart.QtFastStart.UnsupportedFileException, IOException, LongdanException {
        UIHelper.Size videoSize = MediaUtil.getVideoSize(upload.path);
        long durationMs = MediaUtil.getVideoDurationMs(upload.path);

        File videoFile = new File(upload.path);

        // Fast-start rewriting runs on the first attempt or when the file changed since the last
        // one. The streamable copy replaces the original by two renames; if the second rename
        // fails, the original is left at the .tmp path.
        if (upload.streamableFileTime == null || videoFile.lastModified() != upload.streamableFileTime) {
            File videoStreamableTarget = new File(upload.path + ".streamable");
            File videoOriginalTarget = new File(upload.path + ".tmp");
            boolean isNewStreamable = net.ypresto.qtfaststart.QtFastStart.fastStart(videoFile, videoStreamableTarget);
            if (isNewStreamable) {
                // Back up original and use streamable
                boolean originalRenamed = videoFile.renameTo(videoOriginalTarget);
                if (!originalRenamed) {
                    throw new RuntimeException("Unable to move non-streamable file");
                }
                boolean streamableRenamed = videoStreamableTarget.renameTo(videoFile);
                if (!streamableRenamed) {
                    throw new RuntimeException("Unable to move streamable file");
                }
                videoOriginalTarget.delete();
            }
            upload.streamableFileTime = videoFile.lastModified();
        }

        // This may have changed...
        videoFile = new File(upload.path);
        // The thumbnail is written as JPEG at quality 85 to a temp file that the finally block
        // deletes whether or not the blob uploads succeed.
        Bitmap thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(upload.path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        File thumbnailImage = File.createTempFile("thumbnail", "jpg");
        BlobUploadListener.BlobUploadRecord thumbBlob;
        BlobUploadListener.BlobUploadRecord blob;
        try {
            FileOutputStream outStream = new FileOutputStream(thumbnailImage);
            try {
                thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
            } finally {
                outStream.close();
            }
            thumbnailBitmap.recycle();

            long videoLength = videoFile.length();
            long thumbLength = thumbnailImage.length();
            // Example: a 1,000,000 byte thumbnail and a 99,000,000 byte video give ceil(100 * 1e6
            // / 1e8) = 1, so the thumbnail reports 0 to 1 and the video 1 to 99.
            int thumbPercentage = (int)Math.ceil(100.0F * thumbLength / (videoLength + thumbLength));
            VideoPartUploadListener thumbnailHandler = new VideoPartUploadListener(upload, 0, thumbPercentage);
            VideoPartUploadListener handler = new VideoPartUploadListener(upload, thumbPercentage, 99);
            thumbBlob = omlet.blobs().uploadBlobWithProgress(thumbnailImage, thumbnailHandler, "image/png", upload.cancellation);
            blob = omlet.blobs().uploadBlobWithProgress(videoFile, handler, "video/mp4", upload.cancellation);
        } finally {
            thumbnailImage.delete();
        }

        upload.cancellation.throwIfCanceled();
        try { Thread.sleep(1000); } catch (InterruptedException ie) {}
        upload.cancellation.throwIfCanceled();
        HashMap<String, String> reportMeta = null;
        if (getApplicationContext().getString(ResUtil.getString(this, "omp_config_flavor")).equals("baidu")) {
            reportMeta = BaiduGameBBSUtil.getReportMetaMap(getApplicationContext());
        }
        LDProtocols.LDAddPostResponse resp = ((OmlibService) omlet).getLdClient().Games.postVideo(upload.title,
                upload.description,
                blob.blobLinkString,
                thumbBlob.blobLinkString,
                upload.primaryTag,
                upload.secondaryTags,
                videoSize.width,
                videoSize.height,
                durationMs, reportMeta);

        // Video recovery state is reset only once the post has been created.
        OmpPreferences.resetVideoRecovery(this);
        upload.resultShareLink = resp.ExternalShareLink;
        if(upload.resultShareLink == null || upload.resultShareLink.equals("")){
            upload.resultShareLink = ((OmlibService) omlet).getLdClient().Games.getPost(resp.PostId).Post.VideoPost.LinkUrl;
        }
        upload.resultPostId = resp.PostId;
        upload.progress = 100;
        sendStatusChanged(upload);
    }

    /**
     * One-shot answer to a blocked retry: only the first trySetResult counts and later calls
     * return false; await blocks until it is set.
     */
    public class RetryResult {
        private final CountDownLatch latch = new CountDownLatch(1);
        boolean retry;
        public synchronized boolean trySetResult(boolean retry) {
            if (latch.getCount() == 0) {
                return false;
            }
            this.retry = retry;
            latch.countDown();
            return true;
        }
        public void await() throws InterruptedException {
            latch.await();
        }
    }

    /**
     * Maps one blob's fractional progress into the [min, max] slice of the overall percentage and
     * handles retryable network errors.
     */
    class VideoPartUploadListener implements BlobUploadListener {
        UploadProgress mUpload;
        int mMinProgress;
        int mMaxProgress;
        boolean failed = false;
        public VideoPartUploadListener(UploadProgress upload, int min, int max) {
            mUpload = upload;
            mMinProgress = min;
            mMaxProgress = max;
        }
        @Override
        public boolean onRetryableError(LongdanNetworkException exception) {
            // The first retryable error for this blob retries at once without asking; the flag is
            // never reset, so every later error blocks.
            if (!failed) {
                Log.d(TAG, "Failed uploading once, retrying");
                failed = true;
                return true;
            }
            Log.d(TAG, "Failed uploading more than once. Blocking...");
            // Blocks the worker thread in RetryableFailure until someone answers through
            // retryResult, such as clearStatus answering false. An interrupt ends the wait with
            // retry still false, so the upload gives up.
            RetryResult rr = new RetryResult();
            mUpload.retryResult = rr;
            mUpload.status = Status.RetryableFailure;
            mUpload.resultFailure = exception;
            sendStatusChanged(mUpload);
            try {
                mUpload.retryResult.await();
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted while waiting for retry result", e);
            }
            mUpload.resultFailure = null;
            if (rr.retry) {
                mUpload.status = Status.Uploading;
                sendStatusChanged(mUpload);
            }
            return rr.retry;
        }

        @Override
        public void onPermanentFailure(LongdanException exception) {
        }

        @Override
        public void onPartUploaded(float p) {
            // Example: p = 0.5 with a slice of 1 to 99 gives floor(0.5 * 98) = 49, so progress is
            // 50.
            int percentage = (int)Math.floor(p * (mMaxProgress - mMinProgress));
            mUpload.progress = mMinProgress + percentage;
            sendStatusChanged(mUpload);
        }
    }

    /**
     * Returns the live shared record, or null for an unknown path.
     */
    public static UploadProgress getStatus(String path) {
        synchronized(pending) {
            return pending.get(path);
        }
    }

    /**
     * Entries still Queued or Uploading are kept. A RetryableFailure entry releases its blocked
     * worker with a no-retry answer before it is removed.
     */
    public static void clearStatus(String path) {
        synchronized(pending) {
            UploadProgress upload = pending.get(path);
            if (upload == null) {
                return;
            }
            if (upload.status == Status.RetryableFailure) {
                upload.retryResult.trySetResult(false);
                pending.remove(path);
            } else if (
                upload.status == Status.Cancelled ||
                upload.status == Status.Completed ||
                upload.status == Status.Failed) {
                pending.remove(path);
            }
        }
    }

    /**
     * Only signals the cancellation; the worker notices it at its next check, and the status
     * becomes Cancelled in onHandleIntent.
     */
    public static void cancel(String path) {
        synchronized(pending) {
            UploadProgress upload = pending.get(path);
            if (upload == null) {
                return;
            }
            if (upload.status == Status.Queued ||
                upload.status == Status.Uploading) {
                upload.cancellation.cancel();
            }
        }
    }

    /**
     * Path, title and primary tag are required; description and secondary tags are added only when
     * non-null. Validation runs in the caller's thread before the service is started.
     */
    public static void uploadVideo(Context context, String path, String title, String description, String primaryTag, List<String> secondaryTags) {
        if (path == null) {
            throw new IllegalArgumentException("Missing upload path");
        }
        if (title == null) {
            throw new IllegalArgumentException("Missing upload title");
        }
        if (primaryTag == null) {
            throw new IllegalArgumentException("Missing upload primary tag");
        }

        Intent intent = new Intent(context, FileUploadIntentService.class);
        intent.putExtra(EXTRA_UPLOAD_TYPE, UPLOAD_TYPE_GAME_CLIP);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_TITLE, title);
        if (description != null) {
            intent.putExtra(EXTRA_DESCRIPTION, description);
        }
        intent.putExtra(EXTRA_PRIMARY_TAG, primaryTag);
        if (secondaryTags != null) {
            intent.putExtra(EXTRA_SECONDARY_TAGS, secondaryTags.toArray(new String[secondaryTags.size()]));
        }
        context.startService(intent);
    }

    /**
     * Same checks and extras as uploadVideo, but tagged as a screenshot so onHandleIntent routes
     * it to doScreenshotUpload.
     */
    public static void uploadScreenshot(Context context, String path, String title, String description, String primaryTag, List<String> secondaryTags) {
        if (path == null) {
            throw new IllegalArgumentException("Missing upload path");
        }
        if (title == null) {
            throw new IllegalArgumentException("Missing upload title");
        }
        if (primaryTag == null) {
            throw new IllegalArgumentException("Missing upload primary tag");
        }

        Intent intent = new Intent(context, FileUploadIntentService.class);
        intent.putExtra(EXTRA_UPLOAD_TYPE, UPLOAD_TYPE_GAME_SCREENSHOT);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_TITLE, title);
        if (description != null) {
            intent.putExtra(EXTRA_DESCRIPTION, description);
        }
        intent.putExtra(EXTRA_PRIMARY_TAG, primaryTag);
        if (secondaryTags != null) {
            intent.putExtra(EXTRA_SECONDARY_TAGS, secondaryTags.toArray(new String[secondaryTags.size()]));
        }
        context.startService(intent);
    }
}
