package obverix.omlib.service.baidu;

import android.content.Context;

import obverix.util.OMLog;

/**
 * Baidu push for Omlib. The Baidu push SDK is not shipped with this library.
 */
public class OmlibBaiduPushReceiver {
    private static final String TAG = "OmlibBaiduPush";
    private static final String PUSH_MANAGER_CLASS = "com.baidu.android.pushservice.PushManager";

    public static boolean isBaiduPushAvailable(Context context) {
        try {
            Class.forName(PUSH_MANAGER_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void startBaiduPush(Context context) {
        OMLog.w(TAG, "Baidu push SDK is not part of this build; push not started");
    }
}
