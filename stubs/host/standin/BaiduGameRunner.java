// Host part (stand-in for a Baidu-flavor game's build): runs a test class as the example game built
// for Baidu, whose own resources (example/baidu/res) override the SDK's omp_config_flavor with "baidu",
// and points the BBS name service's fixed address at its stand-in (standin.server.BaiduBBS) through
// the JVM's HTTP proxy setting, which OkHttp honours; loopback stays direct. The game ships the Baidu
// game SDK (stand-in: com.baidu.gamesdk). Same sandbox configuration as every other test.
package standin;

import java.io.File;
import java.util.Properties;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import standin.server.BaiduBBS;

public class BaiduGameRunner extends RobolectricTestRunner {
    public BaiduGameRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** The build's resource package of the Baidu-flavor game instead of the plain example's. */
    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties p = new Properties();
        p.putAll(super.getBuildSystemApiProperties());
        File apk = new File(p.getProperty("android_resource_apk"));
        p.setProperty("android_resource_apk", new File(apk.getParentFile(), "baidu-game/" + apk.getName()).getPath());
        return p;
    }

    @Override
    public void run(RunNotifier notifier) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(BaiduBBS.PORT));
        try {
            super.run(notifier);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
