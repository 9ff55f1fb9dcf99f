/*
 * Drives the overlay's video and screenshot editors under Robolectric, from recording or capture
 * through saving to public storage and uploading to the in-process server. Each test then reads
 * the server's Posts and Blobs to check what arrived. Each test starts the game, taps the overlay,
 * and builds whichever activity was started next with open. It then works the UI by view id names
 * through the Screen helpers. An upload follows a fixed order: sign in, open the form from the
 * bottom bar, fill it, accept the no-Wi-Fi warning, run the started upload service, then check the
 * complete screen. Blobs' static fields are set just before the upload whose puts they should
 * change.
 */
package obverix.omlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import net.ypresto.qtfaststart.QtFastStart;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import obverix.example.GameActivity;
import obverix.longdan.LDProtocols.LDScreenShotPost;
import obverix.longdan.LDProtocols.LDVideoPost;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.overlaybar.ui.activity.ScreenshotEditActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.activity.UploadCompleteActivity;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.ui.view.UploadCircularProgressDialog;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.FileUploadIntentService;
import obverix.omlet.overlaybar.util.OmpPreferences;
import obverix.omlet.overlaybar.util.media.MediaUtil;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.util.ResUtil;
import standin.AndroidHost;
import standin.Screen;
import standin.server.Blobs;
import standin.server.Posts;

/** E1-E5: the editors opened from the overlay, and uploads to the stand-in server. */
public class EditorUploadTest extends OverlayTestBase {

    @Test
    public void e1PreviewClosedReopenedFromTheRecoveryDialogPlaysAndSaves() throws Exception {
        // The first tap starts a recording and the second, after 3.1 s of screen time, ends it, so
        // the clip lasts about three seconds; e4 later relies on this when it requires a duration
        // of at least 3000 ms.
        ActivityController<GameActivity> game = startGame();
        tap();
        Screen.pass(3100);
        tap();
        Activity editor = open(nextActivity(), VideoEditorActivity.class);
        String clip = editor.getIntent().getStringExtra("extra_video_path");
        View outside = Screen.view("relative_layout_close_button"); // the area around the editor
        // A touch at (5, 5) of the root view falls outside the editor's content; it must close the
        // editor with the close toast and keep the clip file, which the recovery path below
        // reopens.
        Screen.touch(outside.getRootView(), MotionEvent.ACTION_DOWN, 5, 5);
        Screen.touch(outside.getRootView(), MotionEvent.ACTION_UP, 5, 5);
        assertEquals(app.getString(ResUtil.getString(app, "omp_videoEditorActivity_close")), toast());
        assertTrue(editor.isFinishing() && new File(clip).exists());
        // Pausing and resuming the game brings the overlay back, so the next tap reaches the badge
        // that offers to recover the kept clip.
        game.pause();
        game.resume();
        tap(); // the badge: the recovery dialog, open
        press(DialogInterface.BUTTON_POSITIVE);
        open(nextActivity(), VideoEditorActivity.class);

        VideoViewGroup player = (VideoViewGroup) Screen.view("common_video_view_groups");
        waitFor("the clip playing", player::isPlaying);
        // The player must report the same length that MediaUtil reads from the file, which shows
        // it loaded the recovered clip and not some other one.
        assertEquals(MediaUtil.getVideoDurationMs(clip), player.getDuration());
        click("linear_layout_save_btn");
        waitFor("saved", () -> app.getString(ResUtil.getString(app, "omp_video_preview_toast_save_succeeded")).equals(toast()));
        // Saving copies the clip under its own file name into the public Movies folder, and the
        // copy must match byte for byte.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), new File(clip).getName());
        assertArrayEquals(Files.readAllBytes(new File(clip).toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void e2TrimATooLongClipOverItsKeyFramesThenRedo() {
        // With a 5000 ms cap and a 7.1 s recording, the upload button finds the clip too long and
        // asks to trim it; the positive button accepts.
        OmpPreferences.setPrefVideoMaxLengthMs(app, 5000);
        startGame();
        tap();
        Screen.pass(7100);
        tap();
        VideoEditorActivity editor = open(nextActivity(), VideoEditorActivity.class);
        String clip = editor.getCurrentFilePath();
        click("relative_layout_preview_bottom_bar"); // upload: too long, so to the trim screen
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the trim screen", () -> Screen.view("rangeBar") != null && Screen.view("rangeBar").isShown());
        RangeBar bar = (RangeBar) Screen.view("rangeBar");
        TreeSet<Long> keyFrames = MediaUtil.getSyncFrameTimestampsUsTreeSet(clip);
        // At least six key frames are needed so the two snapped thumbs land on distinct key frames
        // with some left between them.
        assertTrue(keyFrames.toString(), keyFrames.size() >= 6);
        long durationMs = MediaUtil.getVideoDurationMs(clip);
        // Ticks run from 0 to 99 and tick t stands for t % of the clip; the editor places the
        // right thumb at the cap, below 99, once it has laid out the bar.
        waitFor("the thumbs set", () -> bar.getRightIndex() < 99);
        assertEquals(0, bar.getLeftIndex());

        // The finger goes down beside the left thumb (the seek bar's thumb lies over it), takes it
        // by way of tick 3 to tick 7, the key frame nearest 7 % of the clip (3 s at least are kept).
        drag(bar, 6, 3, 7);
        // Example: a 7100 ms clip puts tick 7 at 7100 * 1000 * 7 / 100 = 497000 µs, and the shown
        // start is the key frame nearest that time.
        long startUs = nearest(keyFrames, durationMs * 1000 * 7 / 100);
        assertEquals(UIHelper.formatVideoTimeToTenthOfSecond(startUs / 1000),
                ((TextView) Screen.view("textview_start_time")).getText().toString());
        int right = bar.getRightIndex();
        // The move goes by way of right - 2 so the bar sees a drag and not a tap; the end then
        // snaps to the key frame nearest (right - 8) %.
        drag(bar, right, right - 2, right - 8); // the right thumb back by 8 ticks
        long endUs = nearest(keyFrames, durationMs * 1000 * (right - 8) / 100);
        String end = UIHelper.formatVideoTimeToTenthOfSecond(endUs / 1000);
        assertEquals(end, ((TextView) Screen.view("textview_end_time")).getText().toString());
        click("button_save");
        waitFor("the trimmed clip in the preview", () -> !clip.equals(editor.getCurrentFilePath())
                && Screen.view("redo_btn") != null && Screen.view("redo_btn").isShown());
        String trimmed = editor.getCurrentFilePath();
        long trimmedMs = MediaUtil.getVideoDurationMs(trimmed);
        // The trimmed clip must stay between the 3 s minimum and the 5000 ms cap, with 200 ms of
        // slack because both ends snap to key frames.
        assertTrue(trimmedMs + " ms from " + startUs + " to " + end, trimmedMs <= 5200 && trimmedMs >= 3000);
        // The cut must keep exactly the source key frames lying between the snapped start and end,
        // both ends included.
        assertEquals(keyFrames.subSet(startUs, true, endUs, true).size(), MediaUtil.getSyncFrameTimestampsUsTreeSet(trimmed).size());
        VideoViewGroup player = (VideoViewGroup) Screen.view("common_video_view_groups");
        waitFor("the trimmed clip playing", () -> player.isPlaying() && player.getDuration() == trimmedMs);
        // The upload later needs a thumbnail, so the trimmed file must yield one.
        assertNotNull(ThumbnailUtils.createVideoThumbnail(trimmed, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND)); // for its upload

        // Redo drops the trimmed file and returns the editor to the recorded clip's path.
        click("redo_btn");
        assertEquals(clip, editor.getCurrentFilePath());
    }

    /**
     * Returns the time in the set closest to t; a tie goes to the later one, because the earlier
     * one wins only when strictly closer. Example: {0, 1000000} with t = 500000 gives 1000000. A t
     * past either end gives the end time, and the set must not be empty.
     */
    private static long nearest(TreeSet<Long> times, long t) {
        Long below = times.floor(t);
        Long above = times.ceiling(t);
        return below == null ? above : above == null || t - below < above - t ? below : above;
    }

    /** A finger goes down on the range bar at a tick, moves by way of a second and lifts at a third. */
    private static void drag(RangeBar bar, int downTick, int byTick, int toTick) {
        // Tick positions are worked out in screen pixels, because Screen.touch sends the events to
        // the root view and they must land on the bar where it is drawn.
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        // The first and last ticks sit one 10 dp thumb radius inside the padding. Example: a 1000
        // px wide bar with no padding at density 1 gives a step of (1000 - 20) / 99 ≈ 9.9 px, so
        // tick 7 lies about 79 px from the bar's left edge.
        float radius = 10 * bar.getResources().getDisplayMetrics().density;
        float left = at[0] + bar.getPaddingLeft() + radius;
        float step = (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - 2 * radius) / 99f;
        float y = at[1] + bar.getHeight() / 2f;
        Screen.touch(bar.getRootView(), MotionEvent.ACTION_DOWN, left + downTick * step, y);
        Screen.touch(bar.getRootView(), MotionEvent.ACTION_MOVE, left + byTick * step, y);
        Screen.touch(bar.getRootView(), MotionEvent.ACTION_MOVE, left + toTick * step, y);
        Screen.touch(bar.getRootView(), MotionEvent.ACTION_UP, left + toTick * step, y);
    }

    @Test
    public void e4UploadAVideoCancelledThenFailingAndRetried() throws Exception {
        startGame();
        tap();
        Screen.pass(3100);
        tap();
        Activity editor = open(nextActivity(), VideoEditorActivity.class);
        String clip = editor.getIntent().getStringExtra("extra_video_path");
        // The recorded bytes are read now, before the upload, so the expected uploaded file can be
        // rebuilt from them later.
        byte[] video = Files.readAllBytes(new File(clip).toPath());
        signIn();
        click("relative_layout_preview_bottom_bar");
        waitFor("the upload form", () -> Screen.view("edit_text_title") != null);
        fillForm("Big win", "Win");
        ((EditText) Screen.view("edit_text_description")).setText("Last round");
        // The form stores the title and description for recovery as they are typed.
        assertEquals("Big win Last round", OmpPreferences.getVideoTitleToRecover(app) + " " + OmpPreferences.getVideoDescriptionToRecover(app));

        // The one-count latch holds blob puts back, so the progress dialog stays up long enough to
        // be cancelled; releasing it after the cancel lets the held put end.
        Blobs.sSlowPuts = new CountDownLatch(1);
        uploadOverMobileData();
        runUploadService();
        waitFor("the progress dialog", () -> ShadowAlertDialog.getLatestDialog() instanceof UploadCircularProgressDialog);
        press(DialogInterface.BUTTON_NEGATIVE);
        Blobs.sSlowPuts.countDown();
        // A cancelled upload drops its status and creates no post.
        waitFor("cancelled", () -> FileUploadIntentService.getStatus(clip) == null);
        assertTrue(Posts.ALL.isEmpty());

        Blobs.sUnavailableForPuts = 2; // the automatic retry fails as well
        uploadOverMobileData();
        runUploadService();
        waitFor("the failure dialog", () -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && app.getString(ResUtil.getString(app, "omp_upload_failed"))
                        .equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())));
        // The failure dialog's positive button retries, and this time the upload goes through to
        // the complete screen.
        press(DialogInterface.BUTTON_POSITIVE);
        String link = uploadComplete();
        LDVideoPost post = Posts.ALL.get(0).VideoPost;
        // The package name comes first among the post's tags, then the tag picked in the form.
        assertEquals(Arrays.asList("Big win", "Last round", link, app.getPackageName(), "Win"),
                Arrays.asList(post.Title, post.Description, post.LinkUrl, post.PostTags.get(0).Tag, post.PostTags.get(1).Tag));
        File original = File.createTempFile("clip", ".mp4");
        File streamable = File.createTempFile("clip", ".streamable");
        Files.write(original.toPath(), video);
        // The server must hold the recorded file as rewritten by QtFastStart, with moov moved
        // ahead of mdat, and not the recorded bytes themselves.
        assertTrue("the recorder writes moov after mdat", QtFastStart.fastStart(original, streamable));
        assertArrayEquals(Files.readAllBytes(streamable.toPath()), Blobs.get(post.BlobLinkString).bytes);
        byte[] thumbnail = Blobs.get(post.ThumbnailBlobLinkString).bytes;
        // The thumbnail is as wide as the post's stated width, and that width is the width of the
        // first window.
        assertEquals((int) post.Width, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getWidth());
        assertTrue(post.Duration >= 3000);
        assertEquals(Screen.windows().get(0).getWidth(), (int) post.Width);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void e3e5ScreenshotSavedAndUploaded() throws Exception {
        startGame();
        // The camera shortcut switches the overlay to screenshots, so the next tap captures one
        // and opens the screenshot editor.
        shortcut("shortcut_camera");
        tap();
        Activity editor = open(nextActivity(), ScreenshotEditActivity.class);
        String png = editor.getIntent().getStringExtra("extra_screenshot_path");
        byte[] shot = Files.readAllBytes(new File(png).toPath());
        assertNotNull(((ImageView) Screen.view("screenshot_preview_image")).getDrawable());
        click("linear_layout_save_button");
        // Like the video, the screenshot is saved under its own name, here into the public
        // Pictures folder, byte for byte.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), new File(png).getName());
        assertArrayEquals(shot, Files.readAllBytes(saved.toPath()));

        click("relative_layout_preview_bottom_bar"); // signed out: the sign-in screen
        waitFor("the sign-in screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(SigninActivity.class.getName(), nextActivity().getComponent().getClassName());
        signIn();
        click("relative_layout_preview_bottom_bar");
        waitFor("the upload form", () -> Screen.view("edit_text_title") != null);
        fillForm("My best shot", "Epic");
        uploadOverMobileData();
        runUploadService();
        String link = uploadComplete();
        assertEquals(1, Posts.ALL.size());
        LDScreenShotPost post = Posts.ALL.get(0).ScreenShotPost;
        assertEquals("My best shot", post.Title);
        assertEquals(link, post.LinkUrl);
        assertEquals(Arrays.asList(app.getPackageName(), "Epic"), Arrays.asList(post.PostTags.get(0).Tag, post.PostTags.get(1).Tag));
        // Unlike the video, the screenshot is uploaded unchanged.
        assertArrayEquals(shot, Blobs.get(post.BlobLinkString).bytes);
        assertEquals(Screen.windows().get(0).getWidth(), (int) post.Width);
    }

    private <T extends Activity> T open(Intent intent, Class<T> type) {
        // Fails at once if the app started some other activity. Otherwise the activity is built
        // through its full setup, and Screen.idle runs pending posted work so its views are ready
        // for lookup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Screen.idle();
        return activity;
    }

    private static void click(String id) {
        // Idling first lets pending layout and posted tasks finish; without it the view may not
        // exist yet or may not take the tap.
        Screen.idle();
        Screen.tap(Screen.view(id));
    }

    private static void signIn() {
        // Any authentication error is rethrown as an AssertionError; success is seen by polling
        // isAuthenticated, since the listener is called asynchronously.
        connect().auth().authenticateWithServiceToken("omlet", "player1", new OnAuthenticationCompleteListener() {
            @Override
            public void onAccountConnected(String account) {
            }

            @Override
            public void onException(LongdanException e) {
                throw new AssertionError(e);
            }
        });
        waitFor("signed in", () -> connect().auth().isAuthenticated());
    }

    private void uploadOverMobileData() {
        // Clearing the dialogs makes getLatestDialog return the no-Wi-Fi warning raised by this
        // click rather than an older dialog.
        ShadowAlertDialog.reset();
        click("view_group_video_upload_button");
        AlertDialog noWifi = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(ResUtil.getString(app, "omp_upload_warning_msg_no_wifi_data")),
                shadowOf(noWifi).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a button of the topmost dialog once it is drawn. */
    private static void press(int button) {
        Screen.idle();
        Screen.tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button));
    }

    /** Fills the form: the title (required) and one tag. */
    private void fillForm(String title, String tag) {
        // Uploading with an empty title must raise the title warning, which checks that the title
        // is required before the form is filled.
        uploadOverMobileData();
        waitFor("the title warning", () -> Screen.view("view_group_title_warning").isShown());
        ((EditText) Screen.view("edit_text_title")).setText(title);
        click("view_group_video_tag_open_button");
        View flow = Screen.view("edit_tag_flowlayout");
        // Every touchable tag whose text equals tag is clicked, so duplicates are all picked and
        // an unknown tag leaves none picked.
        for (View v : flow.getTouchables()) {
            TextView text = v.findViewById(ResUtil.getId(app, "video_tag_text"));
            if (text != null && tag.equals(text.getText().toString())) {
                v.performClick();
            }
        }
    }

    private void runUploadService() {
        // The upload is requested through a started service; the test waits for that request and
        // then runs the started services itself.
        waitFor("the upload started", () -> shadowOf(app).peekNextStartedService() != null);
        AndroidHost.runStartedServices();
    }

    /** Waits for the upload's end; checks the complete screen and returns the shared link. */
    private String uploadComplete() {
        waitFor("the upload complete screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Activity done = open(nextActivity(), UploadCompleteActivity.class);
        String link = ((TextView) Screen.view("share_link")).getText().toString();
        // The link must point at the local test server, which shows the upload went there.
        assertTrue(link, link.startsWith("http://127.0.0.1:"));
        click("copy_link_btn");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click("share_to_others");
        Intent share = shadowOf(done).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped EXTRA_INTENT carries the link as its text.
        assertEquals(link, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        return link;
    }
}
