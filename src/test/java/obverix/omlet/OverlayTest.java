/*
 * Drives the example game's overlay through its button window. It checks the overlay's lifecycle,
 * the support and tutorial checks, recording into the video editor and screenshots into the
 * screenshot editor. It also covers the shortcut bar's drag and trash, recovery of an unuploaded
 * clip, and a recording carried from one game activity to the next. Each test starts the game with
 * startGame and acts with tap, shortcut and Screen.pass to let time go by. It reads the result
 * from the button label, the latest toast, Initializer's recording state or the next started
 * activity.
 */
package obverix.omlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import eldaro.Initializer;
import obverix.example.GameActivity;
import obverix.omlet.overlaybar.ui.activity.ScreenshotEditActivity;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.util.OmpPreferences;
import obverix.omlet.overlaybar.util.media.MediaUtil;
import obverix.util.ResUtil;
import standin.Screen;

public class OverlayTest extends OverlayTestBase {
    /**
     * The toast expected when a recording is stopped before three seconds; the tests that see it
     * also expect the recording to go on.
     */
    private static final String TOO_SHORT = "Please record for at least 3 seconds.";

    @Test
    public void o1OverlayComesAndGoesWithTheActivity() {
        ActivityController<GameActivity> game = startGame();
        assertEquals(View.VISIBLE, button().getVisibility());
        game.pause();
        // Pausing removes the overlay window, so button() finds none and returns null.
        assertNull(button());
        game.resume();
        View first = button();
        // A second resume call with no pause in between must replace the old window, leaving
        // exactly one window that holds the counter view.
        OmletGameSDK.onGameActivityResume(game.get()); // the pause before this resume was missed
        Screen.idle();
        assertFalse(Screen.windows().contains(first));
        assertEquals(1, Screen.windows().stream().filter(w -> w.findViewById(ResUtil.getId(app, "text_view_omplay_button_counter")) != null).count());
    }

    @Test
    public void o2ControlsRefusedWhenUnsupportedAndTutorialOnFirstEnable() {
        // The game must show the unsupported toast and hide the button.
        Initializer.GL_RECORDING_AVAILABLE = false; // a device the recorder cannot run on
        ActivityController<GameActivity> game = startGame();
        assertEquals("Recording is not supported on this device.", toast());
        assertFalse(OmletGameSDK.isRecordingSupported(app));
        assertEquals(View.GONE, button().getVisibility());
        game.pause();

        Initializer.GL_RECORDING_AVAILABLE = true;
        // With the tutorial not yet seen it appears on start. The first OK reveals, after 2000 ms,
        // a "don't show again" box that is already checked. The second OK closes the tutorial and
        // stores the preference as true.
        OmpPreferences.setTutorialOverlayBarPref(app, false);
        startGame();
        assertTrue(OmletGameSDK.isScreenshotSupported(app) && OmletGameSDK.areRecordingControlsEnabled(app));
        Screen.tap(Screen.view("tutorial_ok"));
        Screen.pass(2000);
        CheckBox dontShowAgain = (CheckBox) Screen.view("tutorial_disable");
        assertTrue(dontShowAgain.isShown() && dontShowAgain.isChecked());
        Screen.tap(Screen.view("tutorial_ok"));
        Screen.pass(300);
        assertNull(Screen.window("tutorial_ok"));
        assertEquals(View.VISIBLE, button().getVisibility());
        assertTrue(OmpPreferences.getTutorialOverlayBarPref(app));
    }

    @Test
    public void o3RecordIntoTheVideoEditor() {
        // A 2000 ms limit makes the 3200 ms recording too long, which produces the trim warning
        // that reads "0 minutes 2 seconds".
        OmpPreferences.setPrefVideoMaxLengthMs(app, 2000);
        startGame();
        tap();
        assertTrue(Initializer.isRecording());
        // This stop comes right after the start, so it is refused as too short and recording
        // continues.
        tap();
        assertEquals(TOO_SHORT, toast());
        assertTrue(Initializer.isRecording());
        Screen.pass(3200);
        // The label shows elapsed time as mm:ss, so 3200 ms reads "00:03".
        assertEquals("00:03", label());
        assertEquals("Videos longer than 0 minutes 2 seconds cannot be uploaded. You will need to trim this one.", toast());
        tap();
        assertFalse(Initializer.isRecording());
        Intent editor = nextActivity();
        assertEquals(VideoEditorActivity.class.getName(), editor.getComponent().getClassName());
        String clip = editor.getStringExtra("extra_video_path");
        // The whole recording is kept even though it is over the limit; trimming is left to the
        // editor.
        assertTrue(MediaUtil.getVideoDurationMs(clip) >= 3000);
        assertEquals(Screen.windows().get(0).getWidth(), MediaUtil.getVideoSize(clip).width);
    }

    @Test
    public void o4ScreenshotIntoTheScreenshotEditor() throws IOException {
        startGame();
        shortcut("shortcut_camera");
        assertEquals("Screenshot", label());
        tap();
        Intent editor = nextActivity();
        assertEquals(ScreenshotEditActivity.class.getName(), editor.getComponent().getClassName());
        // A PNG begins with an 8-byte signature, then the IHDR chunk's 4-byte length and 4-byte
        // type. After reading 4 bytes, skipping 12 lands on the width, which must equal the window
        // width.
        try (DataInputStream png = new DataInputStream(new FileInputStream(editor.getStringExtra("extra_screenshot_path")))) {
            assertEquals(0x89504e47, png.readInt());
            png.skipBytes(12);
            assertEquals(Screen.windows().get(0).getWidth(), png.readInt());
        }
    }

    @Test
    public void o5ShortcutBarDragAndTrash() {
        ActivityController<GameActivity> game = startGame();
        int[] c = Screen.centre(button());
        // The press is held 250 ms to bring up the trash shortcut. The button is then dragged 200
        // px right and 50 px down and let go there.
        Screen.touch(button(), MotionEvent.ACTION_DOWN, c[0], c[1]);
        Screen.pass(250);
        assertNotNull(Screen.view("shortcut_trash"));
        Screen.touch(button(), MotionEvent.ACTION_MOVE, c[0] + 200, c[1] + 50);
        Screen.touch(button(), MotionEvent.ACTION_UP, c[0] + 200, c[1] + 50);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) button().getLayoutParams();
        // After release the button snaps to the right edge, so x is the window width minus the
        // button width, while y keeps where it was dropped.
        int rightEdge = Screen.windows().get(0).getWidth() - button().getWidth();
        assertEquals(rightEdge, at.x);
        int y = at.y;
        shortcut("shortcut_camera");
        game.pause();
        // After a pause and resume the position and the chosen shortcut's label must come back
        // unchanged.
        game.resume();
        at = (WindowManager.LayoutParams) button().getLayoutParams();
        assertEquals(rightEdge + "," + y + " Screenshot", at.x + "," + at.y + " " + label());

        // Dropping on the trash turns the recording controls off and hides the button.
        shortcut("shortcut_trash");
        assertFalse(OmletGameSDK.areRecordingControlsEnabled(app));
        assertFalse(button().isShown());
    }

    @Test
    public void o5TurningControlsOffDropsARunningRecording() {
        startGame();
        tap();
        assertTrue(Initializer.isRecording());
        // Turning the controls off mid-recording must stop it without opening the editor and
        // without leaving a file in Recordings.
        OmletGameSDK.setRecordingControlsEnabled(app, false);
        Screen.pass(500);
        assertFalse(Initializer.isRecording());
        assertNull(nextActivity());
        File clips = new File(app.getExternalFilesDir(null), "Recordings");
        assertEquals(0, clips.list().length);
    }

    @Test
    public void o6RecoverAnUnuploadedVideo() {
        ActivityController<GameActivity> game = startGame();
        tap();
        Screen.pass(3100);
        tap();
        String clip = nextActivity().getStringExtra("extra_video_path");
        game.pause();
        // Set while the game is paused, so the resume that follows finds a clip to recover and
        // shows the counter.
        OmpPreferences.setVideoPathToRecover(app, clip); // the editor was left without an upload
        game.resume();
        assertEquals(View.VISIBLE, Screen.view("text_view_omplay_button_counter").getVisibility());

        // The tap raises a dialog. The positive button reopens the editor with the same clip; the
        // negative button deletes the file and hides the counter.
        tap();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Screen.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(clip, nextActivity().getStringExtra("extra_video_path"));

        tap();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Screen.tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("The video was deleted.", toast());
        assertFalse(new File(clip).exists());
        assertEquals(View.GONE, Screen.view("text_view_omplay_button_counter").getVisibility());
        assertFalse(Initializer.isRecording());
    }

    /** Records 1.5 s in one game activity and goes on in a second one; returns the second. */
    private ActivityController<GameActivity> carryRecording() {
        // The first game is paused before the second starts and stopped only after it, so the
        // recording must survive the handover. The 1500 ms recorded so far reads "00:01".
        ActivityController<GameActivity> first = startGame();
        tap();
        Screen.pass(1500);
        first.pause();
        ActivityController<GameActivity> second = startGame();
        first.stop();
        assertTrue(Initializer.isRecording());
        assertEquals("00:01", label());
        return second;
    }

    @Test
    public void o7RecordingCarriedAcrossTwoActivities() {
        carryRecording();
        // 1500 ms plus 1600 ms is 3100 ms, past the three-second minimum, so the stop opens the
        // editor with a clip of at least 3000 ms.
        Screen.pass(1600);
        tap();
        Intent editor = nextActivity();
        assertEquals(VideoEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(MediaUtil.getVideoDurationMs(editor.getStringExtra("extra_video_path")) >= 3000);
    }

    @Test
    public void newRecordingAfterACarriedOneIsTimedAfresh() {
        carryRecording();
        // Turning the controls off drops the carried recording. After 2000 ms a new start followed
        // at once by a stop must be too short, which shows the new recording is timed from its own
        // start.
        OmletGameSDK.setRecordingControlsEnabled(app, false);
        OmletGameSDK.setRecordingControlsEnabled(app, true);
        Screen.pass(2000);
        tap();
        tap();
        assertEquals(TOO_SHORT, toast());
        assertTrue(Initializer.isRecording());
    }
}
