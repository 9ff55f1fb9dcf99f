/*
 * Builds and caches the one LongdanClient for the process, and gathers what its constructor needs.
 * That is the storage path, the build and package details, the device identity and a notification
 * provider. The device identity is read from the stored device row, or created and saved on first
 * run. getInstance and resetInstance both lock LongdanClient.sharedLock, so creating and replacing
 * the cached client never overlap.
 */
package obverix.omlib.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import obverix.crypto.Curve25519;
import obverix.longdan.net.ClientDeviceInfo;
import obverix.longdan.net.ClientVersionInfo;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.PlatformConfiguration;
import obverix.omlib.client.interfaces.NotificationProvider;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMDevice;
import obverix.util.OMLog;

public class LongdanClientHelper {

    // How much previous history to synchronize in the background.
    public static final int SYNC_WINDOW_MS = 1000 * 60 * 60 * 24 * 14;

    /**
     * Reported to the server as ClientVersionInfo.OmlibVersion.
     */
    final static int OMLIB_VERSION = 0;
    /**
     * Rebuilt on every call to initializeDevice, so it holds the identity used by the most
     * recently created client.
     */
    private static ClientDeviceInfo sDeviceInfo;
    private static LongdanClient sLdClient;

    /**
     * Creates the client lazily on first use and returns the cached one after that; the null check
     * and the creation share one lock, so two threads cannot both build it.
     */
    public static LongdanClient getInstance(Context context) {
        synchronized (LongdanClient.sharedLock) {
            if (sLdClient == null) {
                resetInstance(context);
            }
            return sLdClient;
        }
    }

    /**
     * Builds a fresh client and replaces the cached one; callers that already hold the old
     * reference keep using it.
     */
    public static LongdanClient resetInstance(Context context) {
        synchronized (LongdanClient.sharedLock) {
            sLdClient = new LongdanClient(
                context, makePlatformConfiguration(context),
                getClientVersionInfo(context), initializeDevice(context),
                getNotificationProvider(context));
            return sLdClient;
        }
    }

    /**
     * Returns the identity from the stored device row when one exists. Otherwise it generates a
     * new key and install time and inserts a row, so the next launch takes the first branch.
     */
    private static ClientDeviceInfo initializeDevice(Context c) {
        OMSQLiteHelper dbh = OMSQLiteHelper.getInstance(c);
        OMDevice device = dbh.getObjectById(OMDevice.class, OMDevice.DEVICE_ROW_ID);

        sDeviceInfo = new ClientDeviceInfo();
        if (device != null) {
            sDeviceInfo.devicePrivateKey = device.deviceKey;
            sDeviceInfo.appId = device.appId;
            if(device.scopes != null)
                sDeviceInfo.scopes = device.scopes.split(",");
            sDeviceInfo.account = device.account;
            sDeviceInfo.cluster = device.cluster;
            sDeviceInfo.initialInstallTime = device.initialInstallTime;
        } else {
            try {
                sDeviceInfo.devicePrivateKey = generateDeviceKey();
                sDeviceInfo.initialInstallTime = System.currentTimeMillis();
            } catch (NoSuchAlgorithmException e) {
                // SHA-256 is needed to derive the device key, so a missing provider is treated as
                // fatal.
                throw new IllegalStateException("Missing critical hash function");
            }

            // Start of the background sync window: now minus 14 days, in milliseconds.
            long i = System.currentTimeMillis() - SYNC_WINDOW_MS;
            device = new OMDevice();
            device.id = 1L;
            device.feedSyncStart = 0L;
            // Split and end both start at the window start multiplied by 1000, while the start is
            // 0.
            device.feedSyncSplit = 1000L * i;
            device.feedSyncEnd = 1000L * i;
            device.deviceKey = sDeviceInfo.devicePrivateKey;
            device.initialInstallTime = sDeviceInfo.initialInstallTime;
            dbh.insertObject(device);
        }

        return sDeviceInfo;
    }

    private static NotificationProvider getNotificationProvider(Context c) {
        return new OmlibContentProvider.ContentNotificationProvider(c);
    }

    /**
     * Hashes 128 random bytes with SHA-256 to get a 32-byte value, then clamps it so it has the
     * bit layout Curve25519 requires of a private scalar.
     */
    public static byte[] generateDeviceKey() throws NoSuchAlgorithmException {
        SecureRandom rand = new SecureRandom();
        byte[] privateKeyBytes = new byte[128];
        rand.nextBytes(privateKeyBytes);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(privateKeyBytes);
        privateKeyBytes = md.digest();
        Curve25519.clamp(privateKeyBytes);
        return privateKeyBytes;
    }

    /**
     * Fills the device and package fields sent to the server; if the package lookup fails,
     * PackageVersion is simply left unset and the rest is still returned.
     */
    static ClientVersionInfo getClientVersionInfo(Context ctx) {
        ClientVersionInfo info = new ClientVersionInfo();
        info.Model = Build.MODEL;
        info.OsVersion = Build.VERSION.RELEASE;
        info.Manufacturer = Build.MANUFACTURER;
        info.Locale = Locale.getDefault().getLanguage();
        String packageName = ctx.getPackageName();
        info.PackageId = packageName;
        info.OmlibVersion = OMLIB_VERSION;

        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
            info.PackageVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            OMLog.e("Omlib", "Failed to look up our own package info!", e);
        }
        return info;
    }

    static PlatformConfiguration makePlatformConfiguration(Context ctx) {
        PlatformConfiguration config = new PlatformConfiguration();
        File extDir = ctx.getExternalCacheDir();
        // The external cache directory is used only when storage is mounted writable and the
        // directory exists; otherwise the app-private "omlib" directory from getDir is used (mode
        // 0 is private).
        if ((!isExternalStorageWritable()) || (extDir == null)) {
            config.dataPath = ctx.getDir("omlib", 0).getAbsolutePath();
        } else {
            config.dataPath = extDir.getAbsolutePath();
        }
        return config;
    }

    static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
