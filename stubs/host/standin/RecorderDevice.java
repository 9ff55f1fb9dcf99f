// Stand-in for the native recorder libglshim (a device: plain stand-in). stubs/native/glshim.c hands
// each native call on to this class, which records the game's window as a device would: START opens
// a clip, STOP writes it as an MP4 (moov after mdat, one video track of JPEG frames of the game's
// window), SCREENSHOT draws the window into a PNG; each answer is a broadcast to the app's package
// with the file's "path". Each clip is also told to Robolectric's shadowed media stack; its samples
// are read from the file by DeviceMediaExtractor.
package standin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import eldaro.NativeReceiver;
import obverix.util.OMLog;

/**
 * Imitates the native recorder in plain Java. While recording, the game's base application window
 * is drawn into a bitmap every 500 ms. STOP packs those frames as JPEG key frames into an MP4 with
 * no audio track, since setAudioEnabled only changes a log line. It then registers the clip's
 * duration, size and frames with Robolectric's shadowed retriever and player.
 */
public final class RecorderDevice {
    private static final String TAG = "RecorderDevice";
    private static final long FRAME_INTERVAL_MS = 500;

    private static Context sContext;
    private static Handler sHandler;
    private static File sClip;
    private static boolean sRecording;
    private static boolean sPaused;
    private static boolean sAudioEnabled;
    private static long sRecordedNs;
    private static long sResumedAtNs;
    private static final List<Bitmap> sFrames = new ArrayList<>();
    private static final List<Long> sFrameTimesUs = new ArrayList<>();

    private RecorderDevice() {}

    /** nSetContext: a new process; registers the recorder's receiver on the app context. */
    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
        sHandler = new Handler(Looper.getMainLooper());
        sRecording = false;
        sPaused = false;
        sFrames.clear();
        sFrameTimesUs.clear();
        IntentFilter filter = new IntentFilter("omlet.eldaro.START");
        filter.addAction("omlet.eldaro.STOP");
        filter.addAction("omlet.eldaro.SCREENSHOT");
        if (Build.VERSION.SDK_INT >= 33) {
            sContext.registerReceiver(new NativeReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            sContext.registerReceiver(new NativeReceiver(), filter);
        }
    }

    /** True from START to STOP, paused included. */
    public static boolean isRecording() {
        return sRecording;
    }

    public static void pauseRecording() {
        if (sRecording && !sPaused) {
            captureFrame();
            sRecordedNs += System.nanoTime() - sResumedAtNs;
            sPaused = true;
        }
    }

    /** Goes on writing the clip and announces it again, after the caller has set up. */
    public static void resumeRecording() {
        if (sRecording && sPaused) {
            sPaused = false;
            sResumedAtNs = System.nanoTime();
            sHandler.post(() -> answer("omlet.eldaro.VIDEO_START_RECORDING", sClip.getPath()));
            sHandler.postDelayed(RecorderDevice::tick, FRAME_INTERVAL_MS);
        }
    }

    public static void setAudioEnabled(boolean enabled) {
        sAudioEnabled = enabled;
    }

    public static void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("omlet.eldaro.START".equals(action)) {
            start();
        } else if ("omlet.eldaro.STOP".equals(action)) {
            stop();
        } else if ("omlet.eldaro.SCREENSHOT".equals(action)) {
            screenshot();
        }
    }

    /** NativeRunnable.nRun: the device posts no native work. */
    public static void run(Object runnable) {}

    /** nFinalize of a NativeReceiver or NativeRunnable: the device holds nothing for them. */
    public static void release(Object object) {}

    private static void start() {
        if (sRecording) {
            return;
        }
        try {
            File dir = folder("Recordings");
            sClip = new File(dir, "clip_" + System.currentTimeMillis() + ".mp4");
            new FileOutputStream(sClip).close();
            sRecording = true;
            sPaused = false;
            sRecordedNs = 0;
            sResumedAtNs = System.nanoTime();
            sFrames.clear();
            sFrameTimesUs.clear();
            if (!captureFrame()) {
                throw new IOException("no game window to record");
            }
        } catch (IOException e) {
            OMLog.w(TAG, "start failed: " + e);
            sRecording = false;
            answer("omlet.eldaro.VIDEO_CANCELLED", null);
            return;
        }
        OMLog.d(TAG, "recording " + sClip + " (audio " + sAudioEnabled + ")");
        sHandler.postDelayed(RecorderDevice::tick, FRAME_INTERVAL_MS);
        answer("omlet.eldaro.VIDEO_START_RECORDING", sClip.getPath());
    }

    private static void tick() {
        if (sRecording && !sPaused) {
            captureFrame();
            sHandler.postDelayed(RecorderDevice::tick, FRAME_INTERVAL_MS);
        }
    }

    private static void stop() {
        if (!sRecording) {
            return;
        }
        pauseRecording();
        sRecording = false;
        sHandler.removeCallbacksAndMessages(null);
        long durationUs = Math.max(sRecordedNs / 1000, sFrameTimesUs.get(sFrameTimesUs.size() - 1) + 1000);
        try {
            writeClip(durationUs);
        } catch (IOException e) {
            OMLog.w(TAG, "writing " + sClip + " failed: " + e);
            answer("omlet.eldaro.VIDEO_CANCELLED", null);
            return;
        }
        answer("omlet.eldaro.VIDEO_AVAILABLE", sClip.getPath());
    }

    private static void screenshot() {
        Bitmap frame = drawGameWindow();
        if (frame == null) {
            return;
        }
        try {
            File png = new File(folder("Screenshots"), "screenshot_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            answer("omlet.eldaro.SCREENSHOT_AVAILABLE", png.getPath());
        } catch (IOException e) {
            OMLog.w(TAG, "screenshot failed: " + e);
        }
    }

    private static File folder(String name) throws IOException {
        File dir = new File(sContext.getExternalFilesDir(null), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }

    private static void answer(String action, String path) {
        Intent intent = new Intent(action).setPackage(sContext.getPackageName());
        if (path != null) {
            intent.putExtra("path", path);
        }
        sContext.sendBroadcast(intent);
    }

    private static boolean captureFrame() {
        Bitmap frame = drawGameWindow();
        if (frame == null) {
            return false;
        }
        long recordedNs = sRecordedNs + (sPaused ? 0 : System.nanoTime() - sResumedAtNs);
        long timeUs = sFrameTimesUs.isEmpty() ? 0 : Math.max(recordedNs / 1000, sFrameTimesUs.get(sFrameTimesUs.size() - 1) + 1000);
        sFrames.add(frame);
        sFrameTimesUs.add(timeUs);
        return true;
    }

    /** The game's own window (the topmost activity window); overlay windows are not in the picture. */
    public static Bitmap drawGameWindow() {
        View game = null;
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                game = view;
            }
        }
        return game == null ? null : draw(game);
    }

    /** Draws a laid-out window's root view into a bitmap (real pixels under native graphics). */
    public static Bitmap draw(View root) {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void writeClip(long durationUs) throws IOException {
        List<byte[]> jpegs = new ArrayList<>();
        for (Bitmap frame : sFrames) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            jpegs.add(jpeg.toByteArray());
        }
        writeMp4(sClip, sFrames.get(0).getWidth(), sFrames.get(0).getHeight(), jpegs, sFrameTimesUs, durationUs);
        tellMediaStack(sClip.getPath(), durationUs, sFrames, sFrameTimesUs);
    }

    /** Writes an MP4 (moov after mdat) of one video track of JPEG key frames at the given times. */
    static void writeMp4(File file, int width, int height, List<byte[]> jpegs, List<Long> timesUs, long durationUs)
            throws IOException {
        int n = jpegs.size();
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        int[] sizes = new int[n];
        for (int i = 0; i < n; i++) {
            samples.write(jpegs.get(i), 0, jpegs.get(i).length);
            sizes[i] = jpegs.get(i).length;
        }
        long durationMs = durationUs / 1000;
        byte[] ftyp = box("ftyp", "isom".getBytes(), i32(512), "isomiso2mp41".getBytes());
        int dataOffset = ftyp.length + 8;

        ByteArrayOutputStream stts = new ByteArrayOutputStream();
        ByteArrayOutputStream stss = new ByteArrayOutputStream();
        ByteArrayOutputStream stsz = new ByteArrayOutputStream();
        write(stts, i32(0), i32(n));
        write(stss, i32(0), i32(n));
        write(stsz, i32(0), i32(0), i32(n));
        for (int i = 0; i < n; i++) {
            long next = i + 1 < n ? timesUs.get(i + 1) : durationUs;
            write(stts, i32(1), i32((int) ((next - timesUs.get(i)) / 1000)));
            write(stss, i32(i + 1)); // every JPEG frame is a key frame
            write(stsz, i32(sizes[i]));
        }
        byte[] matrix = cat(i32(0x10000), i32(0), i32(0), i32(0), i32(0x10000), i32(0), i32(0), i32(0), i32(0x40000000));
        byte[] stsd = box("stsd", i32(0), i32(1), box("jpeg", new byte[6], i16(1), new byte[16],
                i16(width), i16(height), i32(0x480000), i32(0x480000), i32(0), i16(1), new byte[32],
                i16(24), i16(-1)));
        byte[] stbl = box("stbl", stsd, box("stts", stts.toByteArray()), box("stss", stss.toByteArray()),
                box("stsc", i32(0), i32(1), i32(1), i32(n), i32(1)), box("stsz", stsz.toByteArray()),
                box("stco", i32(0), i32(1), i32(dataOffset)));
        byte[] minf = box("minf", box("vmhd", i32(1), new byte[8]),
                box("dinf", box("dref", i32(0), i32(1), box("url ", i32(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", i32(0), i32(0), i32(0), i32(1000), i32((int) durationMs), i16(0x55c4), i16(0)),
                box("hdlr", i32(0), i32(0), "vide".getBytes(), new byte[12], "VideoHandler\0".getBytes()), minf);
        byte[] tkhd = box("tkhd", i32(3), i32(0), i32(0), i32(1), i32(0), i32((int) durationMs), new byte[8],
                i32(0), i32(0), matrix, i32(width << 16), i32(height << 16));
        byte[] mvhd = box("mvhd", i32(0), i32(0), i32(0), i32(1000), i32((int) durationMs), i32(0x10000), i16(0x100),
                new byte[10], matrix, new byte[24], i32(2));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write(ftyp);
            out.writeInt(8 + samples.size());
            out.writeBytes("mdat");
            samples.writeTo(out);
            out.write(box("moov", mvhd, box("trak", tkhd, mdia)));
        }
    }

    /**
     * What a device's media stack would read from the file (DeviceMediaExtractor reads the file
     * itself): metadata and frames for MediaMetadataRetriever, the duration for MediaPlayer.
     */
    static void tellMediaStack(String path, long durationUs, List<Bitmap> frames, List<Long> timesUs) {
        int width = frames.get(0).getWidth();
        int height = frames.get(0).getHeight();
        String durationMs = Long.toString(durationUs / 1000);
        // ShadowMediaMetadataRetriever answers only keys added for this path, whereas a device's
        // retriever parses the file. These values repeat what writeMp4 put into the file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, Integer.toString(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, Integer.toString(height));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        for (int i = 0; i < frames.size(); i++) {
            ShadowMediaMetadataRetriever.addFrame(path, timesUs.get(i), frames.get(i));
        }
        // The shadow matches times exactly; a device answers the frame nearest to any time, and the
        // thumbnail is asked at half the duration in whole ms (ThumbnailUtils reads METADATA_KEY_DURATION).
        long halfUs = durationUs / 1000 * 1000 / 2;
        ShadowMediaMetadataRetriever.addFrame(path, halfUs, frames.get(nearestFrame(timesUs, halfUs)));
        for (String source : new String[] {path, "file://" + path}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                    new ShadowMediaPlayer.MediaInfo((int) (durationUs / 1000), 0));
        }
    }

    private static int nearestFrame(List<Long> timesUs, long timeUs) {
        int best = 0;
        for (int i = 0; i < timesUs.size(); i++) {
            if (timesUs.get(i) <= timeUs) {
                best = i;
            }
        }
        return best;
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(i32(8 + body.length), type.getBytes(), body);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, parts);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[]... parts) {
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
    }

    private static byte[] i32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] i16(int v) {
        return new byte[] {(byte) (v >>> 8), (byte) v};
    }
}
