/*
 * Shared setup for the overlay tests. It marks the overlay tutorial as seen before each test, then
 * starts GameActivity instances and remembers them. After each test it pauses, stops and destroys
 * any that are still alive. The helpers reach the overlay button window, its label, the next
 * started activity and the latest toast through Screen, ShadowToast and the application's shadow.
 */
package obverix.omlet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import obverix.example.GameActivity;
import obverix.omlet.overlaybar.util.OmpPreferences;
import obverix.omlib.StandinTestBase;
import standin.Screen;

/** Starts the example game with the stand-ins and drives the overlay through its own views. */
public abstract class OverlayTestBase extends StandinTestBase {
    protected Application app;
    /**
     * Every game started through startGame, in start order, for teardown.
     */
    private final List<ActivityController<GameActivity>> games = new ArrayList<>();

    @Before
    public void skipTutorial() {
        app = RuntimeEnvironment.getApplication();
        OmpPreferences.setTutorialOverlayBarPref(app, true);
    }

    @After
    public void endGames() {
        for (ActivityController<GameActivity> game : games) {
            // Each step runs only if the game is not already past it, so a test may leave its
            // games paused, stopped or destroyed.
            if (game.get().isResumed()) {
                game.pause();
            }
            if (!game.get().isDestroyed()) {
                game.stop().destroy();
            }
        }
    }

    protected ActivityController<GameActivity> startGame() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        games.add(game);
        // Lets 500 ms pass on Screen after setup before the game is handed back.
        Screen.pass(500);
        return game;
    }

    /** The overlay button's window. */
    protected View button() {
        // Returns null when no window holds that view, as after a pause.
        return Screen.window("text_view_omplay_button_counter");
    }

    protected String label() {
        return ((TextView) Screen.view("text_view_omplay_button")).getText().toString();
    }

    protected void tap() {
        Screen.tap(button());
    }

    /** Long press on the button, then slide to a shortcut of the bar and let go there. */
    protected void shortcut(String id) {
        int[] c = Screen.centre(button());
        Screen.hold(button(), c[0], c[1], 250);
        Screen.slideTo(button(), id);
        Screen.pass(300);
    }

    protected Intent nextActivity() {
        // Each call takes the next started intent off the application's shadow and returns null
        // when there is none.
        return shadowOf(app).getNextStartedActivity();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
