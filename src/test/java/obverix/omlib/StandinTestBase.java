package obverix.omlib;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import standin.AndroidHost;
import standin.Screen;
import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.util.ResUtil;
import standin.server.StandinServer;

/** Each test is a fresh app process on the host, talking to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandinTestBase {
    @Before
    public void startServerAndHost() {
        StandinServer.start();
        // Reset follows start, so no state carries over from an earlier test.
        StandinServer.reset();
        AndroidHost.start();
        Screen.on();
    }

    @After
    public void endProcess() {
        AndroidHost.endProcess();
    }

    /** Connects as an outside caller does and waits for the API. */
    protected static OmletApi connect() {
        // A one-element array lets the anonymous listener hand back the API it receives.
        final OmletApi[] api = new OmletApi[1];
        OmletApiManager.getInstance().connect(RuntimeEnvironment.getApplication(), new OmletApiManager.ApiReadyListener() {
            @Override
            public void onApiReady(OmletApi service) {
                api[0] = service;
            }

            @Override
            public void onApiError(OmletApiManager.Error error) {
                // Any API error fails the test at once, so waitFor does not wait out its timeout.
                fail("api error " + error);
            }
        });
        waitFor("the api", () -> api[0] != null);
        return api[0];
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked before any idling, so a condition that is already true returns
        // at once; otherwise the test fails once 20,000 ms have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs pending main-looper work, where client callbacks are delivered, then sleeps 20
            // ms between checks.
            Screen.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of a checked exception.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The person on the sign-in page: enters an email address and submits; the WebView's client
     * gets the redirect. Returns whether the client took it.
     */
    protected static boolean signInOnThePage(SigninActivity signin, String email) throws IOException {
        WebView web = signin.findViewById(ResUtil.getId(signin, "webview"));
        waitFor("the sign-in page", () -> shadowOf(web).getLastLoadedUrl() != null);
        OkHttpClient browser = new OkHttpClient();
        // Redirects are not followed, so the Location header of the form response stays readable.
        browser.setFollowRedirects(false);
        String page = browser.newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute().body().string();
        // Takes the form's action path and the value of its hidden "k" field from the page HTML.
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"k\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, form.find());
        Response submitted = browser.newCall(new Request.Builder().url(StandinServer.BASE_URL + form.group(1)
                + "?k=" + form.group(2) + "&email=" + email.replace("@", "%40")).build()).execute();
        // The redirect target goes to the WebView client as the page would send it; its return
        // value is the result.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, submitted.header("Location"));
    }
}
