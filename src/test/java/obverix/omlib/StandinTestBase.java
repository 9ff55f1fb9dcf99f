package obverix.omlib;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import standin.AndroidHost;
import standin.Screen;
import standin.server.StandinServer;

/** Each test is a fresh app process on the host, talking to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandinTestBase {
    @Before
    public void startServerAndHost() {
        StandinServer.start();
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
        final OmletApi[] api = new OmletApi[1];
        OmletApiManager.getInstance().connect(RuntimeEnvironment.getApplication(), new OmletApiManager.ApiReadyListener() {
            @Override
            public void onApiReady(OmletApi service) {
                api[0] = service;
            }

            @Override
            public void onApiError(OmletApiManager.Error error) {
                fail("api error " + error);
            }
        });
        waitFor("the api", () -> api[0] != null);
        return api[0];
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Screen.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
