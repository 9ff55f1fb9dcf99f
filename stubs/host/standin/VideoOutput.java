// Stand-in for the device's video output and network playback (a device: plain stand-in), which
// Robolectric lacks: a TextureView gets its SurfaceTexture once it is shown on a window, as the
// compositor gives it one; the media player opens http:// sources by fetching them (the length read
// from the clip's MP4 header); a VideoView opens its URI in a media player and reports it prepared.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class VideoOutput {
    private static final Set<View> sOpened = Collections.newSetFromMap(new WeakHashMap<>());

    private VideoOutput() {}

    /** At process start: http:// sources play as the server sends them. */
    static void install() {
        sOpened.clear();
        ShadowMediaPlayer.setMediaInfoProvider(VideoOutput::stream);
    }

    /** Each frame: shown TextureViews get their surface, shown VideoViews open their URI. */
    static void frame() {
        for (View root : Screen.windows()) {
            open(root);
        }
    }

    private static void open(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextureView && ((TextureView) v).getSurfaceTextureListener() != null && sOpened.add(v)) {
            ((TextureView) v).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(false), v.getWidth(), v.getHeight());
        } else if (v instanceof VideoView) {
            ShadowVideoView video = shadowOf((VideoView) v);
            if (video.getVideoURIString() != null && video.getOnPreparedListener() != null && sOpened.add(v)) {
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(video.getVideoURIString());
                    player.prepare();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                video.setDuration(player.getDuration());
                video.getOnPreparedListener().onPrepared(player);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                open(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** Fetches an http:// source; its length is the mvhd duration of the MP4 it holds. */
    private static ShadowMediaPlayer.MediaInfo stream(DataSource source) {
        String url = ReflectionHelpers.getField(source, "dataSource");
        if (url == null || !url.startsWith("http://")) {
            return null;
        }
        try {
            Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            return r.isSuccessful() ? new ShadowMediaPlayer.MediaInfo(durationMs(ByteBuffer.wrap(r.body().bytes())), 0) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static int durationMs(ByteBuffer mp4) {
        while (mp4.remaining() >= 8) {
            int start = mp4.position();
            long size = mp4.getInt() & 0xffffffffL;
            String type = new String(new byte[] {mp4.get(), mp4.get(), mp4.get(), mp4.get()});
            if (size == 1) {
                size = mp4.getLong();
            }
            if (type.equals("moov")) {
                continue;
            }
            if (type.equals("mvhd")) {
                boolean v1 = mp4.get() == 1;
                mp4.position(mp4.position() + 3 + (v1 ? 16 : 8));
                long scale = mp4.getInt() & 0xffffffffL;
                long duration = v1 ? mp4.getLong() : mp4.getInt() & 0xffffffffL;
                return (int) (duration * 1000 / scale);
            }
            if (size < 8 || start + size > mp4.limit()) {
                break;
            }
            mp4.position((int) (start + size));
        }
        return 0;
    }
}
