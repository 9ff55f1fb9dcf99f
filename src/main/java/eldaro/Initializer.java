/*
 * Enables native GL recording support when the Android system creates this content provider, and
 * offers static recording controls that do nothing unless that setup succeeded. onCreate loads the
 * "glshim" native library, hands it the context, and sets GL_RECORDING_AVAILABLE only if the
 * device check passes. The static wrappers read that flag before each native call, so no native
 * method is reached when the library was never loaded.
 */
package eldaro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public class Initializer extends ContentProvider {
    /**
     * Starts false and is set true only in onCreate. It stays false on API levels below 18, on any
     * load failure, and on a blacklisted device.
     */
    public static boolean GL_RECORDING_AVAILABLE = false;

    @Override
    public boolean onCreate() {
        // Any Throwable, including an UnsatisfiedLinkError from loading the library, is swallowed
        // and the flag stays false. onCreate still returns true, so the provider itself always
        // starts.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                return true;

            System.loadLibrary("glshim");
            nSetContext(getContext());
            if (checkNotBlacklisted()) {
                GL_RECORDING_AVAILABLE = true;
            }
        } catch (Throwable e) {}

        return true;
    }

    /**
     * Returns false only when all four checks hold: the manufacturer contains "samsung", the model
     * contains "n7100", the SDK level is exactly 18, and the fingerprint is null or contains
     * "EMI6".
     */
    private boolean checkNotBlacklisted() {
        // Known-bad device/firmware combination
        if (Build.MANUFACTURER.toLowerCase().contains("samsung") &&
                Build.MODEL.toLowerCase().contains("n7100") &&
                Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                (Build.FINGERPRINT == null || Build.FINGERPRINT.contains("EMI6"))) {
            return false;
        }
        return true;
    }

    /**
     * The provider serves no data, so these required overrides return null or 0.
     */
    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings2, String s2) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    private static native void nSetContext(Context context);

    public static boolean isRecording() {
        // Short-circuits, so nIsRecording is never called while the flag is false and the result
        // is then false.
        return GL_RECORDING_AVAILABLE && nIsRecording();
    }

    public static void pauseRecording() {
        if (GL_RECORDING_AVAILABLE) {
            nPauseRecording();
        }
    }

    public static void resumeRecording() {
        if (GL_RECORDING_AVAILABLE) {
            nResumeRecording();
        }
    }

    public static void setAudioEnabled(boolean enabled) {
        if (GL_RECORDING_AVAILABLE) {
            nSetAudioEnabled(enabled);
        }
    }

    public static native boolean nIsRecording();
    public static native void nPauseRecording();
    public static native void nResumeRecording();
    public static native void nSetAudioEnabled(boolean enabled);
}
