/*
 * Tests two video screens against the server the tests run with. The example game's
 * PostVideoActivity plays a post through a VideoViewGroup with seek, volume, pause, like, share
 * and close controls. WatchVideoActivity plays a blob from its blob link. Both playback tests
 * first call uploadAClip, which signs in, records a clip in the game and sends it through
 * FileUploadIntentService so that a post exists in Posts.ALL. The error tests build each activity
 * with no id, or with an id the server does not know, and check for the loading-error toast.
 */
package obverix.omlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import obverix.example.PostVideoActivity;
import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.WatchVideoActivity;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.FileUploadIntentService;
import obverix.omlet.overlaybar.util.Misc;
import obverix.omlib.api.OmletApi;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.util.ResUtil;
import standin.AndroidHost;
import standin.Screen;
import standin.VideoOutput;
import standin.server.Posts;
import standin.server.StandinServer;

/** C12: a post's video played in the game through the embedded video view; C13: a blob in WatchVideoActivity. */
public class EmbeddedVideoTest extends OverlayTestBase {
    @Test
    public void c12TheGameHostsAPostsVideoWithItsControls() {
        LDProtocols.LDVideoPost post = uploadAClip();
        Activity screen = watch(post.PostId);
        VideoViewGroup video = (VideoViewGroup) screen.findViewById(ResUtil.getId(app, "video_view_group"));
        // waitFor polls until a frame has been rendered, the view reports playing and the pause
        // button is on screen, so every later tap acts on a running player.
        waitFor("playback", () -> VideoOutput.frame() && video.isPlaying() && Screen.view("image_button_pause_video").isShown());
        assertEquals(post.Title, ((TextView) Screen.view("text_view_media_title")).getText().toString());
        int duration = video.getDuration();
        // The duration the player reports must be within 50 ms of the duration the server holds
        // for the post.
        assertEquals(post.Duration, duration, 50);

        // Taps the seek bar at three quarters of its width; playback must go on after the seek.
        tapAt(Screen.view("media_seekbar"), 0.75f);
        assertTrue(video.isPlaying());
        // The position must land near three quarters of the duration, within a tenth of it; for a
        // 4000 ms clip that is 3000 ms plus or minus 400 ms.
        assertEquals(duration * 3 / 4, video.getCurrentPosition(), duration / 10);

        Screen.tap(Screen.view("btn_volume"));
        View volume = Screen.view("volume_seekbar");
        assertTrue(volume.isShown());
        // A tap at fraction 0 lands one pixel inside the bar's left edge (see tapAt), which should
        // set the volume to its lowest.
        tapAt(volume, 0);
        // Reads the view's private _MediaPlayer field by reflection so its shadow can report the
        // volume that was set.
        ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(video, "_MediaPlayer"));
        assertEquals(0f, player.getLeftVolume(), 0f);

        Screen.tap(Screen.view("image_button_pause_video"));
        assertFalse(video.isPlaying());
        Screen.tap(Screen.view("image_button_play_video"));
        assertTrue(video.isPlaying());

        Screen.tap(Screen.view("image_button_like"));
        // post.Likes belongs to the server's copy of the post and changes only when the like
        // arrives, so the test waits for it instead of asserting at once.
        waitFor("the like on the server", () -> post.Likes == 1);
        assertEquals("1", ((TextView) Screen.view("text_view_like_count")).getText().toString());

        Screen.tap(Screen.view("image_button_share"));
        // getNextStartedActivity takes the share intent off the activity's shadow, so the same
        // intent is not returned again.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(post.LinkUrl, share.getStringExtra(Intent.EXTRA_TEXT));

        Screen.tap(Screen.view("image_button_close"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutAPostIdOrForAPostTheServerLacksTheLoadingErrorShows() {
        String error = app.getString(ResUtil.getString(app, "omp_videoDetailsFragment_error_loading_video"));
        // With no id the toast is already shown after setup and is asserted directly; an unknown
        // id needs a round trip to the server, so that case is polled.
        watch(null);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // Clears the toast so the second check cannot pass on the first toast.
        ShadowToast.reset();
        LDProtocols.LDPostId missing = new LDProtocols.LDPostId();
        missing.Poster = "acct0";
        missing.PostId = new byte[] {1, 2, 3};
        missing.PostType = LDProtocols.LDPost.PostTypeValues.VALUE_Video;
        watch(missing);
        waitFor("the loading error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void c13WatchVideoActivityPlaysABlobThroughItsDownloadTicket() {
        LDProtocols.LDVideoPost post = uploadAClip();
        Intent intent = new Intent(app, WatchVideoActivity.class).putExtra(WatchVideoActivity.EXTRA_BLOB_LINK, post.BlobLinkString);
        ActivityController<WatchVideoActivity> screen = Robolectric.buildActivity(WatchVideoActivity.class, intent).setup();
        VideoView video = screen.get().findViewById(ResUtil.getId(app, "video"));
        waitFor("playback", () -> video.isPlaying());
        assertEquals(post.Duration, video.getDuration(), 50);
        assertFalse("the loading dialog closes once the video plays", ShadowDialog.getLatestDialog().isShowing());
        screen.pause().stop().destroy();
    }

    @Test
    public void c13WithoutABlobLinkOrForABlobTheServerLacksTheScreenSaysSo() {
        // Only create() runs, because with no blob link the activity shows its toast and finishes
        // during creation.
        ActivityController<WatchVideoActivity> none = Robolectric.buildActivity(WatchVideoActivity.class, new Intent(app, WatchVideoActivity.class)).create();
        assertEquals(app.getString(ResUtil.getString(app, "omp_watchVideoActivity_invalid_video")), toast());
        assertTrue(none.get().isFinishing());
        none.destroy();

        // A hash link for a blob the server does not hold.
        Intent missing = new Intent(app, WatchVideoActivity.class).putExtra(WatchVideoActivity.EXTRA_BLOB_LINK, "hash://unknownblob");
        ActivityController<WatchVideoActivity> screen = Robolectric.buildActivity(WatchVideoActivity.class, missing).setup();
        String error = app.getString(ResUtil.getString(app, "omp_watchVideoActivity_error_loading_video"));
        // Besides the error toast, the loading dialog must be closed.
        waitFor("the loading error, its dialog closed", () -> error.equals(toast()) && !ShadowDialog.getLatestDialog().isShowing());
        screen.pause().stop().destroy();
    }

    /** Signed in, a clip recorded in the game and uploaded by the upload service (E4). */
    private LDProtocols.LDVideoPost uploadAClip() {
        VideoOutput.install();
        OmletApi api = connect();
        // Success is found by polling isAuthenticated. The listener only turns a sign-in exception
        // into a test failure.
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
        // The first tap starts recording. 3200 ms pass, which is more than three seconds, and the
        // second tap stops it. The editor intent that follows carries the clip path.
        tap();
        Screen.pass(3200);
        tap();
        String clip = nextActivity().getStringExtra("extra_video_path");
        FileUploadIntentService.uploadVideo(app, clip, "My best run", null, app.getPackageName(), null);
        // Runs the service that uploadVideo started, so the upload reaches the server in this
        // thread.
        AndroidHost.runStartedServices();
        waitFor("the post", () -> !Posts.ALL.isEmpty());
        // Takes the first post, which assumes Posts.ALL held no post before this upload.
        return Posts.ALL.get(0).VideoPost;
    }

    /** A tap on a bar at this fraction of its width. */
    private static void tapAt(View bar, float fraction) {
        int[] c = Screen.centre(bar);
        // x is the bar's left edge plus at least one pixel. For example, with a centre of 150 and
        // a width of 200 the left edge is 50: fraction 0.75 gives 50 + 150 = 200, and fraction 0
        // gives 51.
        int x = c[0] - bar.getWidth() / 2 + Math.max(1, (int) (bar.getWidth() * fraction));
        // The down and up events go to the root view at the same point, which makes a tap rather
        // than a drag.
        Screen.touch(bar.getRootView(), MotionEvent.ACTION_DOWN, x, c[1]);
        Screen.touch(bar.getRootView(), MotionEvent.ACTION_UP, x, c[1]);
    }

    /** The example game's video screen for a post (no id at all when null). */
    private Activity watch(LDProtocols.LDPostId id) {
        Intent intent = new Intent(app, PostVideoActivity.class);
        if (id != null) {
            // The post id travels as its Base32 encoding; with no id, no extra is put at all.
            intent.putExtra("extra_embedded_post_id", Misc.getBase32EncodedPostId(id));
        }
        return Robolectric.buildActivity(PostVideoActivity.class, intent).setup().get();
    }
}
