// Host part (stand-in for what Android does and Robolectric does not): starts a fresh app process
// (Robolectric keeps static fields from test to test), with the stand-in server up, installs the
// manifest's content providers, binds OmlibService with its real binder and runs started services.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import eldaro.Initializer;
import standin.server.StandinServer;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.service.LongdanClientHelper;
import obverix.omlib.service.OmlibContentProvider;
import obverix.omlib.service.OmlibService;

public final class AndroidHost {
    private static final Map<String, Service> sServices = new HashMap<>();
    private static int sStartId;

    private AndroidHost() {}

    /** Does what the system does when the app's process starts. */
    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        endProcess();
        StandinServer.start();
        VideoOutput.install();
        Robolectric.setupContentProvider(Initializer.class, app.getPackageName() + ".eldaro");
        Robolectric.setupContentProvider(OmlibContentProvider.class, OmlibContentProvider.getAuthority(app));
        Service omlib = service(OmlibService.class.getName(), new Intent(app, OmlibService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OmlibService.class), omlib.onBind(new Intent(app, OmlibService.class)));
    }

    /** Ends the process (also one an earlier run left): stops the client, forgets its singletons. */
    public static void endProcess() {
        sServices.clear();
        try {
            LongdanClient client = (LongdanClient) staticField(LongdanClientHelper.class, "sLdClient").get(null);
            if (client != null) {
                client.stopDataSync();
                client.dispose();
            }
            staticField(LongdanClientHelper.class, "sLdClient").set(null, null);
            staticField(OmletApiManager.class, "sInstance").set(null, null);
            staticField(OMSQLiteHelper.class, "mInstance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field staticField(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Delivers every startService intent so far to its service, created on first use. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName(), intent).onStartCommand(intent, 0, ++sStartId);
        }
    }

    private static Service service(String className, Intent intent) {
        Service service = sServices.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent)
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sServices.put(className, service);
        }
        return service;
    }
}
