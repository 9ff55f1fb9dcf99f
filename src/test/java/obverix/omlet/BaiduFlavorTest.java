package obverix.omlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.baidu.gamesdk.BDGameSDK;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import obverix.longdan.LDProtocols.LDGetAppSigninLinkRequest;
import obverix.longdan.LDProtocols.LDPostVideoRequest;
import obverix.omlet.overlaybar.ui.activity.UploadCompleteActivity;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.util.BaiduGameBBSUtil;
import obverix.omlib.api.OmletApiManager;
import obverix.util.ResUtil;
import standin.AndroidHost;
import standin.BaiduGameRunner;
import standin.Screen;
import standin.server.BaiduBBS;
import standin.server.Posts;
import standin.server.StandinServer;

/** B1-B3: the example game built for Baidu (its flavor string "baidu", the Baidu game SDK shipped). */
@RunWith(BaiduGameRunner.class)
public class BaiduFlavorTest extends OverlayTestBase {
    /**
     * The game's player signs in to Baidu, records a clip, opens the upload screen from the editor,
     * gives a title and a BBS name and uploads over mobile data.
     */
    private void upload() {
        BDGameSDK.login((code, description, none) -> { });
        startGame();
        tap();
        Screen.pass(3200);
        tap();
        Activity editor = Robolectric.buildActivity(VideoEditorActivity.class, nextActivity()).setup().get();
        view(editor, "relative_layout_preview_bottom_bar").performClick();
        waitFor("the upload screen", () -> view(editor, "checkbox_agree") != null && ((CheckBox) view(editor, "checkbox_agree")).isChecked());
        ((EditText) view(editor, "edit_text_title")).setText("Boss fight");
        ((EditText) view(editor, "edit_text_name")).setText("player_one");
        view(editor, "view_group_video_upload_button").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs the services the screen starts (the upload after the sign-in) until the upload completes. */
    private Intent uploadComplete() {
        waitFor("the upload complete screen", () -> {
            AndroidHost.runStartedServices();
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        return nextActivity();
    }

    private static View view(Activity a, String id) {
        return a.findViewById(ResUtil.getId(a, id));
    }

    @Test
    public void b1SignInWithTheBaiduTokenFromTheUploadScreen() {
        upload();
        // Signed in, and the sign-in's wait dialog closed: the screen goes on with the upload.
        waitFor("the sign-in", () -> OmletApiManager.getInstance().getConnectedService().auth().getAccount() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        LDGetAppSigninLinkRequest asked = StandinServer.received(LDGetAppSigninLinkRequest.class).get(0);
        assertEquals("BAIDU", asked.Partner);
        assertEquals(BDGameSDK.getLoginAccessToken(), asked.LoginKey);
    }

    @Test
    public void b2UploadWithTheBbsNameAndReportMetadata() {
        upload();
        uploadComplete();
        assertEquals("Boss fight", Posts.ALL.get(0).VideoPost.Title);
        assertEquals(Map.of("duokuid", BDGameSDK.getLoginUid(), "username", "player_one"),
                StandinServer.received(LDPostVideoRequest.class).get(0).ReportMeta);
        assertEquals("player_one", BaiduBBS.NAMES.get(BDGameSDK.getLoginUid()));
    }

    /** In a game that targets API 24 or later, the DuoKu id is read before the Baidu SDK opens its file. */
    @Test
    public void b2ReadTheDuokuIdFirstInAGameTargetingApi24() {
        app.getApplicationInfo().targetSdkVersion = 24;
        assertNull(BaiduGameBBSUtil.getGlobalSharedDuokuUid(app));
        BDGameSDK.login((code, description, none) -> { });
        assertEquals(BDGameSDK.getLoginUid(), BaiduGameBBSUtil.getGlobalSharedDuokuUid(app));
    }

    @Test
    public void b3UploadCompleteOffersThe18183Link() {
        upload();
        Intent complete = uploadComplete();
        assertEquals(UploadCompleteActivity.class.getName(), complete.getComponent().getClassName());
        Activity done = Robolectric.buildActivity(UploadCompleteActivity.class, complete).setup().get();
        assertEquals(View.GONE, view(done, "share_to_others").getVisibility());
        view(done, "open_18183").performClick();
        Intent browser = shadowOf(done).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(complete.getStringExtra("share_link"), browser.getDataString());
        assertEquals("bbs.g.baidu.com", browser.getData().getHost());
    }
}
