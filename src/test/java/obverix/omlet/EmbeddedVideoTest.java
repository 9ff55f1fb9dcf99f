package obverix.omlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import obverix.example.PostVideoActivity;
import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.omlet.overlaybar.ui.activity.WatchVideoActivity;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.Misc;
import obverix.omlib.api.OmletApi;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.omlib.service.OmlibService;
import obverix.util.ResUtil;
import standin.RecorderDevice;
import standin.Screen;
import standin.server.Posts;
import standin.server.StandinServer;

/** C12 and C13: a post's video played outside the community screens. */
public class EmbeddedVideoTest extends OverlayTestBase {
    @Test
    public void c12TheGameHostsAPostsVideoWithItsControls() throws Exception {
        LDProtocols.LDVideoPost post = uploadAClip();
        Activity screen = watch(post.PostId);
        VideoViewGroup video = (VideoViewGroup) screen.findViewById(ResUtil.getId(app, "video_view_group"));
        waitFor("playback", () -> video.isPlaying() && Screen.view("image_button_pause_video").isShown());
        assertEquals(post.Title, ((TextView) Screen.view("text_view_media_title")).getText().toString());
        int duration = video.getDuration();
        assertEquals(post.Duration, duration, 50);

        View bar = Screen.view("media_seekbar");
        int[] at = Screen.centre(bar);
        tapAt(bar, bar.getWidth() * 3 / 4 - bar.getWidth() / 2 + at[0], at[1]);
        assertTrue(video.isPlaying());
        assertEquals(duration * 3 / 4, video.getCurrentPosition(), duration / 10);

        Screen.tap(Screen.view("btn_volume"));
        View volume = Screen.view("volume_seekbar");
        assertTrue(volume.isShown());
        tapAt(volume, Screen.centre(volume)[0] - volume.getWidth() / 2 + 1, Screen.centre(volume)[1]);
        ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(video, "_MediaPlayer"));
        assertEquals(0f, player.getLeftVolume(), 0f);

        Screen.tap(Screen.view("image_button_pause_video"));
        assertFalse(video.isPlaying());
        Screen.tap(Screen.view("image_button_play_video"));
        assertTrue(video.isPlaying());

        Screen.tap(Screen.view("image_button_like"));
        waitFor("the like", () -> !StandinServer.received(LDProtocols.LDLikePostRequest.class).isEmpty());
        LDProtocols.LDLikePostRequest like = StandinServer.received(LDProtocols.LDLikePostRequest.class).get(0);
        assertTrue(like.Like && post.PostId.equals(like.PostId));
        assertEquals("1", ((TextView) Screen.view("text_view_like_count")).getText().toString());

        Screen.tap(Screen.view("image_button_share"));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(post.LinkUrl, share.getStringExtra(Intent.EXTRA_TEXT));

        Screen.tap(Screen.view("image_button_close"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void c13WatchVideoActivityPlaysABlobThroughItsDownloadTicket() throws Exception {
        LDProtocols.LDVideoPost post = uploadAClip();
        Activity watch = Robolectric.buildActivity(WatchVideoActivity.class, new Intent(app, WatchVideoActivity.class)
                .putExtra(WatchVideoActivity.EXTRA_BLOB_LINK, post.BlobLinkString)).setup().get();
        VideoView video = watch.findViewById(ResUtil.getId(app, "video"));
        waitFor("playback", () -> shadowOf(video).getCurrentVideoState() == org.robolectric.shadows.ShadowVideoView.START);
        assertTrue(shadowOf(video).getVideoURIString().startsWith(StandinServer.BASE_URL + "/blobs/"));
        assertEquals(post.Duration, video.getDuration(), 50);
    }

    @Test
    public void withoutAPostIdOrForAPostTheServerLacksTheLoadingErrorShows() {
        String error = app.getString(ResUtil.getString(app, "omp_videoDetailsFragment_error_loading_video"));
        watch(null);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        LDProtocols.LDPostId missing = new LDProtocols.LDPostId();
        missing.Poster = "acct0";
        missing.PostId = new byte[] {1, 2, 3};
        missing.PostType = LDProtocols.LDPost.PostTypeValues.VALUE_Video;
        watch(missing);
        waitFor("the loading error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Signed in, a clip recorded in the game, uploaded and posted as the upload service does (E4). */
    private LDProtocols.LDVideoPost uploadAClip() throws Exception {
        OmletApi api = connect();
        api.auth().authenticateWithServiceToken("omlet", "player1", new OnAuthenticationCompleteListener() {
            @Override
            public void onAccountConnected(String account) {
            }

            @Override
            public void onException(LongdanException e) {
                throw new AssertionError(e);
            }
        });
        waitFor("signed in", () -> api.auth().isAuthenticated());
        startGame();
        tap();
        Screen.pass(3200);
        tap();
        File clip = new File(nextActivity().getStringExtra("extra_video_path"));
        File thumbnail = new File(app.getCacheDir(), "thumbnail.png");
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            RecorderDevice.drawGameWindow().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaMetadataRetriever clipInfo = new MediaMetadataRetriever();
        clipInfo.setDataSource(clip.getPath());
        LDProtocols.LDPostTag game = new LDProtocols.LDPostTag();
        game.TagType = LDProtocols.LDPostTag.PostTagTypeValues.VALUE_String;
        game.Tag = app.getPackageName();
        ((OmlibService) api).getLdClient().Games.postVideo("My best run", null, upload(api, clip, "video/mp4"),
                upload(api, thumbnail, "image/png"), game, new ArrayList<>(), 320, 240,
                Double.parseDouble(clipInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)), null);
        return Posts.ALL.get(0).VideoPost;
    }

    private static String upload(OmletApi api, File file, String type) throws Exception {
        return api.blobs().uploadBlobWithProgress(file, new BlobUploadListener() {
            @Override
            public void onPartUploaded(float progress) {
            }

            @Override
            public void onPermanentFailure(LongdanException e) {
                throw new AssertionError(e);
            }

            @Override
            public boolean onRetryableError(LongdanNetworkException e) {
                throw new AssertionError(e);
            }
        }, type, null).blobLinkString;
    }

    private static void tapAt(View view, int x, int y) {
        Screen.touch(view.getRootView(), android.view.MotionEvent.ACTION_DOWN, x, y);
        Screen.touch(view.getRootView(), android.view.MotionEvent.ACTION_UP, x, y);
    }

    /** The example game's video screen for a post (no id at all when null). */
    private Activity watch(LDProtocols.LDPostId id) {
        Intent intent = new Intent(app, PostVideoActivity.class);
        if (id != null) {
            intent.putExtra("extra_embedded_post_id", Misc.getBase32EncodedPostId(id));
        }
        return Robolectric.buildActivity(PostVideoActivity.class, intent).setup().get();
    }
}
