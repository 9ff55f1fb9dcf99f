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
import android.webkit.WebView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import obverix.example.GameActivity;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlib.StandinTestBase;
import obverix.omlib.api.OmletApiManager;
import obverix.util.ResUtil;
import standin.server.StandinServer;

/** C1: sign in from the community screens through the sign-in page, then sign out. */
public class SigninTest extends StandinTestBase {
    @Test
    public void signInThroughTheSignInPageAndSignOutWithALongPress() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        OmplayActivity omplay = Robolectric.buildActivity(OmplayActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        omplay.findViewById(ResUtil.getId(omplay, "button0")).performClick();
        waitFor("the sign-in screen", () -> shadowOf(omplay).peekNextStartedActivity() != null);
        Intent intent = shadowOf(omplay).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), intent.getComponent().getClassName());
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
        WebView web = signin.findViewById(ResUtil.getId(signin, "webview"));
        waitFor("the sign-in page", () -> shadowOf(web).getLastLoadedUrl() != null);

        // The person on the page: enters an email address and submits; the WebView's client gets the redirect.
        OkHttpClient browser = new OkHttpClient();
        browser.setFollowRedirects(false);
        String page = browser.newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute().body().string();
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"k\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, form.find());
        Response submitted = browser.newCall(new Request.Builder()
                .url(StandinServer.BASE_URL + form.group(1) + "?k=" + form.group(2) + "&email=player%40example.com").build()).execute();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, submitted.header("Location")));
        waitFor("signed in", signin::isFinishing);
        assertNotNull(OmletApiManager.getInstance().getConnectedService().auth().getAccount());

        omplay.findViewById(ResUtil.getId(omplay, "button0")).performLongClick();
        waitFor("the confirm dialog", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("signed out", omplay::isFinishing);
        assertNull(OmletApiManager.getInstance().getConnectedService().auth().getAccount());
    }
}
