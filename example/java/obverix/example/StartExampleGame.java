/*
 * Drives GameActivity through one scripted session and prints each step. start() empties the
 * screenshot folder, walks the tutorial, records a clip, follows the editor it opens, answers the
 * recovery dialog, uses the long-press shortcut bar to take a screenshot, opens the Community
 * screen and then tears the game down. open() handles every activity the game starts. The shot
 * counter numbers each saved file in order. The toasts counter and the clearing in broadcasts()
 * make each report show only what happened since the previous report.
 */
package obverix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eldaro.Initializer;
import standin.AndroidHost;
import standin.RecorderDevice;
import standin.Screen;

/**
 * Starts the example game under Robolectric with the stand-ins, prints what the SDK did and leaves
 * PNGs of the windows it showed in target/screenshots/. Run it with
 * {@code mvn -B test -Dtest=StartExampleGame -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExampleGame {
    /**
     * Every PNG and the copied clip are written here. start() deletes the folder's files first, so
     * files from an earlier run never mix with this one.
     */
    private final File shots = new File("target/screenshots");
    /**
     * Incremented before each file name is built, so the files sort in the order they were taken:
     * 1-game-with-tutorial.png, 2-tutorial-page-2.png, and so on.
     */
    private int shot;
    /**
     * Toast count seen by the last broadcasts() call. Comparing it with the current count tells
     * whether a new toast appeared since then.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // listFiles returns null when the folder does not exist yet, which the loop condition
        // covers.
        File[] old = shots.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        AndroidHost.start();
        Screen.on();
        say("recorder loaded, GL_RECORDING_AVAILABLE = " + Initializer.GL_RECORDING_AVAILABLE);

        // setup() takes the activity through create, start and resume, so the SDK's resume call
        // has already run before the first window listing.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        Screen.pass(1000);
        say("game resumed; windows: " + windows());
        save("game-with-tutorial");
        // The tutorial has two pages, so the same button id is tapped once per page before the
        // overlay button is looked for.
        Screen.tap(Screen.view("tutorial_ok"));
        Screen.pass(2000);
        save("tutorial-page-2");
        Screen.tap(Screen.view("tutorial_ok"));
        Screen.pass(2500);
        say("tutorial finished; windows: " + windows());
        save("game-with-overlay-button");

        // The first tap starts recording and the second one, below, stops it. Each broadcasts()
        // report lists only the actions sent by that tap.
        Screen.tap(button());
        say("tapped the overlay button: " + broadcasts());
        Screen.pass(3200);
        say("recording, button label " + label());
        save("recording");
        Screen.tap(button());
        Screen.pass(200);
        say("tapped again: " + broadcasts());
        // getNextStartedActivity removes the intent it returns, so each call here reads the
        // activity started by the tap just before it.
        Intent editor = shadowOf(app).getNextStartedActivity();
        String clip = editor.getStringExtra("extra_video_path");
        say("started " + editor.getComponent().getShortClassName() + " with extra_video_path " + clip
                + " (" + new File(clip).length() + " bytes)");
        // The copy is made before the recovery dialog's Delete is tapped, so the recording is kept
        // in the screenshots folder whatever that button does to the original.
        java.nio.file.Files.copy(new File(clip).toPath(), new File(shots, "recording.mp4").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        open(game, editor, "video-editor");

        say("unuploaded video badge shown: " + Screen.view("text_view_omplay_button_counter").isShown());
        Screen.tap(button());
        // Returns the most recently created dialog, which is the one the overlay tap just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        say("tapped the overlay button: dialog \"" + shadowOf(dialog).getTitle() + "\"");
        save("recovery-dialog");
        Screen.tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        say("tapped Delete: " + broadcasts() + "; clip still there: " + new File(clip).exists());

        // The hold happens at the button's centre; c[0] is x and c[1] is y.
        int[] c = Screen.centre(button());
        Screen.hold(button(), c[0], c[1], 250);
        Screen.pass(300);
        say("long press shows the shortcut bar; windows: " + windows());
        save("shortcut-bar");
        Screen.slideTo(button(), "shortcut_camera");
        Screen.pass(300);
        say("released over the camera shortcut; button label " + label());
        save("screenshot-mode");
        Screen.tap(button());
        Screen.pass(200);
        say("tapped the overlay button: " + broadcasts());
        Intent shotEditor = shadowOf(app).getNextStartedActivity();
        say("started " + shotEditor.getComponent().getShortClassName() + " with extra_screenshot_path "
                + shotEditor.getStringExtra("extra_screenshot_path"));
        open(game, shotEditor, "screenshot-editor");

        // The content view's first child is the LinearLayout built in GameActivity.onCreate. Its
        // child 1 is the Community button, after the title at 0, so reordering those views breaks
        // this tap.
        android.view.ViewGroup content = game.get().findViewById(android.R.id.content);
        Screen.tap(((android.view.ViewGroup) content.getChildAt(0)).getChildAt(1));
        Intent community = shadowOf(app).getNextStartedActivity();
        say("tapped the game's Community button: started " + community.getComponent().getShortClassName());
        open(game, community, "community");
        say("game's own frame as the recorder sees it saved as "
                + Screen.save(RecorderDevice.drawGameWindow(), new File(shots, (++shot) + "-game-frame.png")));

        // Full teardown. idle() then runs pending work, so the final listing shows the windows
        // left after the pause.
        game.pause().stop().destroy();
        Screen.idle();
        say("game paused; windows: " + windows());
    }

    /** The game goes to the background while another activity shows, and comes back after it. */
    private void open(ActivityController<GameActivity> game, Intent intent, String what) throws Exception {
        // The game is paused before the other activity is built, as Android pauses the caller
        // before the next activity resumes.
        game.pause();
        say("game paused for " + intent.getComponent().getShortClassName() + "; windows: " + windows());
        // Any failure while starting the other activity is caught and printed. The game is still
        // resumed, so the rest of the session runs.
        try {
            // The class comes from the intent's component and is built with that same intent, so
            // its extras reach onCreate.
            ActivityController<? extends Activity> other = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Screen.pass(1000);
            save(what);
            other.pause().stop().destroy();
        } catch (Throwable t) {
            say(intent.getComponent().getShortClassName() + " failed: " + t);
        }
        game.resume();
        Screen.pass(300);
        say("game resumed; windows: " + windows());
    }

    private void say(String line) {
        System.out.println("[example game] " + line);
    }

    private View button() {
        return Screen.window("text_view_omplay_button_counter");
    }

    private String label() {
        return ((TextView) Screen.view("text_view_omplay_button")).getText().toString();
    }

    /**
     * Describes each window root as its name, its size ("full" when width is -1, MATCH_PARENT,
     * else WxH), a hidden marker and its position, for example "FrameLayout 200x200 at 10,40".
     */
    private String windows() {
        StringBuilder s = new StringBuilder();
        for (View root : Screen.windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            s.append(s.length() == 0 ? "" : ", ").append(name(root)).append(" ").append(lp.width == -1 ? "full" : lp.width + "x" + lp.height)
                    .append(root.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                    .append(" at ").append(lp.x).append(",").append(lp.y);
        }
        return s.toString();
    }

    private String name(View root) {
        // Roots without an id print only their class name; the others add #entry.
        String entry = root.getId() == View.NO_ID ? "" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(root.getId());
        return root.getClass().getSimpleName() + (entry.isEmpty() ? "" : "#" + entry);
    }

    /**
     * Joins the broadcast actions with the prefix removed, then clears them, so the next call
     * starts empty.
     */
    private String broadcasts() {
        StringBuilder s = new StringBuilder();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            s.append(s.length() == 0 ? "" : ", ").append(i.getAction().replace("omlet.eldaro.", ""));
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // For example, if toasts is 2 and the shown count is now 3, the latest toast text is
        // appended and toasts becomes 3.
        boolean toast = ShadowToast.shownToastCount() > toasts;
        toasts = ShadowToast.shownToastCount();
        return s + (toast ? "; toast \"" + ShadowToast.getTextOfLatestToast() + "\"" : "");
    }

    private void save(String what) throws Exception {
        say("screen saved as " + Screen.save(Screen.drawScreen(), new File(shots, (++shot) + "-" + what + ".png")));
    }
}
