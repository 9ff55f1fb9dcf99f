package obverix.omlet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.baidu.gamesdk.BDGameSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import obverix.longdan.LDProtocols.LDGetAppSigninLinkRequest;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlib.api.OmletApiManager;
import obverix.util.ResUtil;
import standin.BaiduGameRunner;
import standin.Screen;
import standin.server.StandinServer;

/** B1-B3: the example game built for Baidu (its flavor string "baidu", the Baidu game SDK shipped). */
@RunWith(BaiduGameRunner.class)
public class BaiduFlavorTest extends OverlayTestBase {
    private VideoEditorActivity editor;

    /** The game's player signs in to Baidu, records a clip and opens the upload screen from the editor. */
    private void openUploadScreen() {
        BDGameSDK.login((code, description, none) -> { });
        startGame();
        tap();
        Screen.pass(3200);
        tap();
        editor = Robolectric.buildActivity(VideoEditorActivity.class, nextActivity()).setup().get();
        view(editor, "relative_layout_preview_bottom_bar").performClick();
        waitFor("the upload screen", () -> view(editor, "checkbox_agree") != null && ((CheckBox) view(editor, "checkbox_agree")).isChecked());
    }

    private static View view(Activity a, String id) {
        return a.findViewById(ResUtil.getId(a, id));
    }

    @Test
    public void b1SignInWithTheBaiduTokenFromTheUploadScreen() {
        openUploadScreen();
        ((EditText) view(editor, "edit_text_title")).setText("Boss fight");
        ((EditText) view(editor, "edit_text_name")).setText("player_one");
        view(editor, "view_group_video_upload_button").performClick();
        // not on Wi-Fi: the player goes on over mobile data
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the sign-in", () -> OmletApiManager.getInstance().getConnectedService().auth().getAccount() != null);
        LDGetAppSigninLinkRequest asked = StandinServer.received(LDGetAppSigninLinkRequest.class).get(0);
        assertEquals("BAIDU", asked.Partner);
        assertEquals(BDGameSDK.getLoginAccessToken(), asked.LoginKey);
    }
}
