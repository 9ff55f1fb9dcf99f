// Host part (stand-in for a device's media muxer; Robolectric's ShadowMediaMuxer writes the raw
// samples only): writes the samples of its one video track (JPEG key frames, as DeviceMediaExtractor
// reads them) into an MP4 as the recorder stand-in does, and tells the shadowed media stack about it
// as a device's media stack would read it. Enabled for every test in robolectric.properties.
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class DeviceMediaMuxer {
    private File file;
    private MediaFormat format;
    private boolean started;
    private final List<byte[]> samples = new ArrayList<>();
    private final List<Long> timesUs = new ArrayList<>();

    @Implementation
    protected void __constructor__(String path, int outputFormat) throws IOException {
        file = new File(path);
        new FileOutputStream(file).close();
    }

    @Implementation
    protected int addTrack(MediaFormat trackFormat) {
        if (started || format != null) {
            throw new IllegalStateException("one video track, added before start");
        }
        format = trackFormat;
        return 0;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
    }

    @Implementation
    protected void start() {
        if (format == null) {
            throw new IllegalStateException("no track added");
        }
        started = true;
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!started || track != 0) {
            throw new IllegalStateException("not started or no such track");
        }
        byte[] sample = new byte[info.size];
        ByteBuffer in = buffer.duplicate();
        in.position(info.offset);
        in.get(sample);
        samples.add(sample);
        timesUs.add(info.presentationTimeUs);
    }

    @Implementation
    protected void stop() {
        if (!started) {
            throw new IllegalStateException("not started");
        }
        started = false;
        if (samples.isEmpty()) {
            throw new IllegalStateException("no samples written");
        }
        int n = timesUs.size();
        // The last frame lasts as long as the one before it (a device muxer does the same).
        long durationUs = timesUs.get(n - 1) + Math.max(1000, n > 1 ? timesUs.get(n - 1) - timesUs.get(n - 2) : 0);
        List<Bitmap> frames = new ArrayList<>();
        for (byte[] jpeg : samples) {
            frames.add(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        }
        try {
            RecorderDevice.writeMp4(file, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT),
                    samples, timesUs, durationUs);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        RecorderDevice.tellMediaStack(file.getPath(), durationUs, frames, timesUs);
    }

    @Implementation
    protected void release() {
    }
}
