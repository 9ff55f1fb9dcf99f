/*
 * Walks a sign-in and sign-out through the community screens. The game's second content child
 * opens OmplayActivity, its button0 opens SigninActivity, and signInOnThePage fills in the page. A
 * long press on button0 then asks for confirmation, and the positive button signs out. Each
 * activity is built by hand from the intent taken off the previous activity's shadow. The account
 * on OmletApiManager's connected service is checked after each step.
 */
package obverix.omlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;



import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import obverix.example.GameActivity;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.StandinTestBase;
import obverix.omlib.api.OmletApiManager;
import obverix.util.ResUtil;

/** C1: sign in from the community screens through the sign-in page, then sign out. */
public class SigninTest extends StandinTestBase {
    @Test
    public void signInThroughTheSignInPageAndSignOutWithALongPress() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        OmplayActivity omplay = Robolectric.buildActivity(OmplayActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        omplay.findViewById(ResUtil.getId(omplay, "button0")).performClick();
        // peek leaves the intent in place, so the next line can take it.
        waitFor("the sign-in screen", () -> shadowOf(omplay).peekNextStartedActivity() != null);
        Intent intent = shadowOf(omplay).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), intent.getComponent().getClassName());
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
        assertTrue(signInOnThePage(signin, "player@example.com"));
        waitFor("signed in", signin::isFinishing);
        assertNotNull(OmletApiManager.getInstance().getConnectedService().auth().getAccount());

        omplay.findViewById(ResUtil.getId(omplay, "button0")).performLongClick();
        // A ProgressDialog shows first, so the test waits until the latest alert is the confirm
        // dialog.
        waitFor("the confirm dialog", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("signed out", omplay::isFinishing);
        assertNull(OmletApiManager.getInstance().getConnectedService().auth().getAccount());
    }
}
