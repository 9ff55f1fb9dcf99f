package obverix.example;

import com.baidu.gamesdk.BDGameSDK;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.BaiduGameRunner;

/**
 * Starts the example game built for Baidu: its own resources set omp_config_flavor to "baidu" and it
 * ships the Baidu game SDK, with which the player signs in first. Run it with
 * {@code mvn -B test -Dtest=StartBaiduExampleGame -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(BaiduGameRunner.class)
public class StartBaiduExampleGame extends StartExampleGame {
    @Override
    @Test
    public void start() throws Exception {
        BDGameSDK.login((code, description, none) -> System.out.println("[example game] Baidu game SDK login: "
                + code + " " + description + ", account " + BDGameSDK.getLoginUid()));
        super.start();
    }
}
