package obverix.omlib.service.gcm;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Google Cloud Messaging push for Omlib.
 */
public class OmlibGcmListenerService {
    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * GCM needs both the Play services client library and the Play services app on the device.
     */
    public static boolean isGcmAvailable(Context context) {
        try {
            Class.forName("com.google.android.gms.iid.InstanceID");
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return true;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
