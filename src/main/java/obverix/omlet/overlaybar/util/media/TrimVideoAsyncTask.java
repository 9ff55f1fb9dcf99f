package obverix.omlet.overlaybar.util.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;

import obverix.util.OMLog;

/**
 * Cuts a video to a time range without re-encoding: every track's samples from the sync frame at
 * or before the start up to the end are copied into a new MP4 next to the source.
 * <p>
 * Params: {@code execute(String sourcePath, long startUs, long endUs)}. The result is the path of
 * the new file, or null when the trim failed or was cancelled.
 */
public class TrimVideoAsyncTask extends BaseAsyncTask<Object, Void, String> {
    private static final String TAG = "TrimVideoAsyncTask";
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    public TrimVideoAsyncTask(IAsyncTaskResponse asyncTaskResponse) {
        super(asyncTaskResponse);
    }

    @Override
    protected String doInBackground(Object... params) {
        String srcPath = (String) params[0];
        long startUs = (Long) params[1];
        long endUs = (Long) params[2];

        File srcFile = new File(srcPath);
        File dstFile = new File(srcFile.getParentFile(), "trim_" + System.currentTimeMillis() + ".mp4");

        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        boolean success = false;
        try {
            extractor.setDataSource(srcPath);
            muxer = new MediaMuxer(dstFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Select every track and map it to a muxer track.
            int trackCount = extractor.getTrackCount();
            int[] muxerTracks = new int[trackCount];
            int bufferSize = DEFAULT_BUFFER_SIZE;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                muxerTracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }

            int rotation = readRotation(srcPath);
            if (rotation != 0) {
                muxer.setOrientationHint(rotation);
            }

            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            muxer.start();
            muxerStarted = true;

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long baseUs = -1;
            while (!isCancelled()) {
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                long sampleTimeUs = extractor.getSampleTime();
                if (sampleTimeUs > endUs) {
                    break;
                }
                // The first copied sample (the sync frame before the start) becomes time 0.
                if (baseUs < 0) {
                    baseUs = sampleTimeUs;
                }
                info.offset = 0;
                info.size = size;
                info.presentationTimeUs = Math.max(0, sampleTimeUs - baseUs);
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
                muxer.writeSampleData(muxerTracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            success = !isCancelled();
        } catch (Exception e) {
            OMLog.e(TAG, "Failed to trim " + srcPath, e);
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (Exception e) {
                    OMLog.e(TAG, "Failed to finish " + dstFile, e);
                    success = false;
                }
                muxer.release();
            }
        }

        if (!success) {
            dstFile.delete();
            return null;
        }
        return dstFile.getAbsolutePath();
    }

    /** Returns the source's rotation in degrees, or 0 when it is not known. */
    private static int readRotation(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return rotation == null ? 0 : Integer.parseInt(rotation);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing to do.
            }
        }
    }
}
