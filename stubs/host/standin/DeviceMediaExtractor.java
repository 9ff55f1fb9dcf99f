// Host part (stand-in for a device's media extractor; Robolectric's ShadowMediaExtractor gives no
// sample times, flags or seeking): reads the MP4 files the recorder stand-in and DeviceMediaMuxer
// write (one video track of JPEG key frames: stts, stss, stsz, stsc, stco) from the file itself.
// Enabled for every test in src/test/resources/robolectric.properties.
package standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Unlike the platform's extractor, which reads many containers and tracks, this reads only the
 * first trak of a local MP4. When setDataSource is called, it builds per-sample offsets, sizes,
 * times and sync flags from that track's sample tables.
 */
@Implements(MediaExtractor.class)
public class DeviceMediaExtractor {
    private RandomAccessFile file;
    private MediaFormat format;
    private long[] offsets;
    private int[] sizes;
    private long[] timesUs;
    private final Set<Integer> syncSamples = new HashSet<>();
    private boolean selected;
    private int sample;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        setDataSource(path, null);
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        file = new RandomAccessFile(path.startsWith("file://") ? path.substring(7) : path, "r");
        ByteBuffer moov = box(file, 0, file.length(), "moov");
        if (moov == null) {
            throw new IOException("no moov box in " + path);
        }
        ByteBuffer trak = child(moov, "trak");
        ByteBuffer tkhd = child(trak, "tkhd");
        ByteBuffer mdia = child(trak, "mdia");
        ByteBuffer mdhd = child(mdia, "mdhd");
        ByteBuffer stbl = child(child(mdia, "minf"), "stbl");
        long timescale = mdhd.getInt(12) & 0xffffffffL;
        int width = tkhd.getInt(tkhd.limit() - 8) >>> 16;
        int height = tkhd.getInt(tkhd.limit() - 4) >>> 16;
        ByteBuffer stsz = child(stbl, "stsz");
        int n = stsz.getInt(8);
        sizes = new int[n];
        timesUs = new long[n];
        offsets = new long[n];
        int maxSize = 0;
        for (int i = 0; i < n; i++) {
            sizes[i] = stsz.getInt(4) != 0 ? stsz.getInt(4) : stsz.getInt(12 + 4 * i);
            maxSize = Math.max(maxSize, sizes[i]);
        }
        ByteBuffer stts = child(stbl, "stts");
        long t = 0;
        for (int e = 0, i = 0; e < stts.getInt(4); e++) {
            for (int k = 0; k < stts.getInt(8 + 8 * e); k++, i++) {
                timesUs[i] = t * 1000000 / timescale;
                t += stts.getInt(12 + 8 * e) & 0xffffffffL;
            }
        }
        ByteBuffer stss = child(stbl, "stss");
        for (int e = 0; stss != null && e < stss.getInt(4); e++) {
            syncSamples.add(stss.getInt(8 + 4 * e) - 1);
        }
        ByteBuffer stsc = child(stbl, "stsc");
        ByteBuffer stco = child(stbl, "stco");
        int chunks = stco.getInt(4);
        for (int chunk = 0, i = 0; chunk < chunks; chunk++) {
            int perChunk = 0;
            for (int e = 0; e < stsc.getInt(4); e++) {
                if (stsc.getInt(8 + 12 * e) - 1 <= chunk) {
                    perChunk = stsc.getInt(12 + 12 * e);
                }
            }
            long offset = stco.getInt(8 + 4 * chunk) & 0xffffffffL;
            for (int k = 0; k < perChunk && i < n; k++, i++) {
                offsets[i] = offset;
                offset += sizes[i];
            }
        }
        // The format carries only the MIME type, width, height, duration and maximum input size.
        format = MediaFormat.createVideoFormat("video/mjpeg", width, height);
        format.setLong(MediaFormat.KEY_DURATION, (mdhd.getInt(16) & 0xffffffffL) * 1000000 / timescale);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize);
        sample = 0;
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // The index is ignored and the single track's format is always returned, whereas the
        // platform returns the format of the track at that index.
        return new MediaFormat(format);
    }

    @Implementation
    protected void selectTrack(int index) {
        // The index is ignored; there is only one track to select.
        selected = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected = false;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int before = 0;
        int after = -1;
        for (int i = 0; i < timesUs.length; i++) {
            if (syncSamples.contains(i) && timesUs[i] <= timeUs) {
                before = i;
            }
            if (syncSamples.contains(i) && timesUs[i] >= timeUs && after < 0) {
                after = i;
            }
        }
        if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
            sample = after < 0 ? timesUs.length : after;
        } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && after >= 0
                && timesUs[after] - timeUs < timeUs - timesUs[before]) {
            sample = after;
        } else {
            sample = before;
        }
    }

    @Implementation
    protected boolean advance() {
        if (sample < timesUs.length) {
            sample++;
        }
        return sample < timesUs.length;
    }

    private boolean hasSample() {
        return selected && file != null && sample < timesUs.length;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!hasSample()) {
            return -1;
        }
        byte[] data = new byte[sizes[sample]];
        try {
            file.seek(offsets[sample]);
            file.readFully(data);
        } catch (IOException e) {
            return -1;
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(data);
        buffer.limit(offset + data.length);
        buffer.position(offset);
        return data.length;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return hasSample() ? 0 : -1;
    }

    @Implementation
    protected long getSampleTime() {
        return hasSample() ? timesUs[sample] : -1;
    }

    @Implementation
    protected long getSampleSize() {
        return hasSample() ? sizes[sample] : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return hasSample() && syncSamples.contains(sample) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected void release() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            // Nothing to do.
        }
        file = null;
    }

    /** The body of the first box of this type between start and end of the file, or null. */
    private static ByteBuffer box(RandomAccessFile f, long start, long end, String type) throws IOException {
        for (long at = start; at + 8 <= end; ) {
            f.seek(at);
            long size = f.readInt() & 0xffffffffL;
            byte[] name = new byte[4];
            f.readFully(name);
            if (size < 8) {
                return null;
            }
            if (type.equals(new String(name, "ISO-8859-1"))) {
                byte[] body = new byte[(int) size - 8];
                f.readFully(body);
                return ByteBuffer.wrap(body);
            }
            at += size;
        }
        return null;
    }

    /** The body of the first child box of this type, or null. */
    private static ByteBuffer child(ByteBuffer parent, String type) {
        for (int at = 0; at + 8 <= parent.limit(); ) {
            int size = parent.getInt(at);
            String name = new String(new byte[] {parent.get(at + 4), parent.get(at + 5), parent.get(at + 6), parent.get(at + 7)});
            if (size < 8) {
                return null;
            }
            if (name.equals(type)) {
                ByteBuffer body = parent.duplicate();
                body.position(at + 8);
                body.limit(at + size);
                return body.slice();
            }
            at += size;
        }
        return null;
    }
}
