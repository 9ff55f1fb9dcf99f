/*
 * Checks two exchanges between the example game's overlay and the server. The overlay fetches the
 * maximum video length and stores it in OmpPreferences, and it reports an event when the
 * screenshot shortcut is clicked. Each test starts GameActivity, waits for the effect to show up
 * and pauses the game at the end.
 */
package obverix.omlet;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import obverix.example.GameActivity;
import obverix.omlet.overlaybar.util.OmpPreferences;
import obverix.omlet.overlaybar.util.RecorderConfigUtil;
import obverix.omlib.StandinTestBase;
import obverix.omlib.api.OmletApiManager;
import standin.Screen;
import standin.server.Games;

/** O8 and O9: what the overlay of the example game gets from and tells the server. */
public class OverlayServerTest extends StandinTestBase {
    @Test
    public void maxVideoLengthIsFetchedAndStored() {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // The server gives the limit in minutes; it is converted to milliseconds, so 5 minutes
        // becomes 300000.
        long fromServer = (long) (Games.MAX_VIDEO_MINUTES * 60 * 1000);
        waitFor("the stored length", () -> OmpPreferences.getVideoMaxLengthMs(game.get()) == fromServer);
        // RecorderConfigUtil must give the same stored value.
        assertEquals(fromServer, (long) RecorderConfigUtil.getVideoMaxLengthMs(game.get()));
        game.pause();
    }

    @Test
    public void aScreenshotClickIsReportedThroughADurableJob() {
        // Marks the tutorial as seen, so only the overlay button needs to be handled.
        OmpPreferences.setTutorialOverlayBarPref(RuntimeEnvironment.getApplication(), true);
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        waitFor("the api", () -> OmletApiManager.getInstance().isConnected());
        View button = Screen.window("text_view_omplay_button_counter");
        int[] c = Screen.centre(button);
        // A 250 ms hold opens the shortcut bar, sliding onto the camera shortcut selects
        // screenshots, and the later tap takes one.
        Screen.hold(button, c[0], c[1], 250);
        Screen.slideTo(button, "shortcut_camera");
        Screen.pass(300);
        Screen.tap(button);
        waitFor("the event report", () -> !Games.EVENTS.isEmpty());
        // The first reported event must have this key.
        assertEquals("none:click_Screenshot", Games.EVENTS.get(0).Key);
        game.pause();
    }
}
