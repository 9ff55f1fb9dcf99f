package obverix.omlet.overlaybar.util.media;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.TreeSet;

import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.util.OMLog;

/**
 * Reads sizes, durations and sync frames of local media files, and saves them to the public
 * media folders.
 */
public class MediaUtil {
    private static final String TAG = "MediaUtil";
    private static final int DEFAULT_SAMPLE_BUFFER_SIZE = 1024 * 1024;

    /**
     * Returns the displayed size of a video: width and height are swapped when the video is
     * rotated by 90 or 270 degrees. Throws when the file cannot be read.
     */
    public static UIHelper.Size getVideoSize(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rotation != null && (Integer.parseInt(rotation) % 180) != 0) {
                return new UIHelper.Size(height, width);
            }
            return new UIHelper.Size(width, height);
        } finally {
            release(retriever);
        }
    }

    /** Returns the duration of a video in milliseconds. Throws when the file cannot be read. */
    public static long getVideoDurationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            release(retriever);
        }
    }

    /** Returns the size of an image file without decoding its pixels. */
    public static UIHelper.Size getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new UIHelper.Size(options.outWidth, options.outHeight);
    }

    /**
     * Returns the sorted times (in µs) of the video track's sync frames. Empty, never null, when
     * the file has no readable video track.
     */
    public static TreeSet<Long> getSyncFrameTimestampsUsTreeSet(String path) {
        TreeSet<Long> timestamps = new TreeSet<Long>();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            int bufferSize = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    bufferSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                            ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_SAMPLE_BUFFER_SIZE;
                    break;
                }
            }
            if (bufferSize > 0) {
                // Samples are read, not only skipped: readSampleData returning -1 marks the end.
                ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
                while (extractor.readSampleData(buffer, 0) >= 0) {
                    if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                        timestamps.add(extractor.getSampleTime());
                    }
                    if (!extractor.advance()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            OMLog.w(TAG, "Cannot read sync frames of " + path + ": " + e);
        } finally {
            extractor.release();
        }
        return timestamps;
    }

    /** Copies a video into the public Movies folder and lets the media scanner index it. */
    public static void copyVideoToPublicMovieDir(Context context, String path) throws IOException {
        copyToPublicDir(context, path, Environment.DIRECTORY_MOVIES);
    }

    /** Copies a screenshot into the public Pictures folder and lets the media scanner index it. */
    public static void copyScreenshotToPublicPictureDir(Context context, String path) throws IOException {
        copyToPublicDir(context, path, Environment.DIRECTORY_PICTURES);
    }

    private static void copyToPublicDir(Context context, String path, String type) throws IOException {
        File src = new File(path);
        File dir = Environment.getExternalStoragePublicDirectory(type);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File dst = new File(dir, src.getName());
        // Never overwrite an earlier saved file of the same name.
        if (dst.exists()) {
            dst = new File(dir, System.currentTimeMillis() + "_" + src.getName());
        }

        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        MediaScannerConnection.scanFile(context, new String[]{dst.getAbsolutePath()}, null, null);
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing to do.
        }
    }
}
