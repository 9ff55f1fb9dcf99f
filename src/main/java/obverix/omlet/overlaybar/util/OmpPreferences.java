/*
 * Wraps two private SharedPreferences files, one named by PREF_TUTORIAL and one by PREF_VIDEO,
 * behind static getters and setters so callers never handle raw keys. The tutorial file holds
 * one-time flags, including the MIUI warning flag. The video file holds the details of a recording
 * to recover, a resume length, the min and max length limits and a cancelled flag. Every setter
 * uses apply(), which updates the in-memory values at once and writes to disk in the background,
 * so a getter called right after sees the new value. Getters return false, an empty string, an
 * empty set or 0 for a key never written, and RecorderConfigUtil treats a 0 length as unset.
 */
package obverix.omlet.overlaybar.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Has only static members and constants and keeps no state of its own, since every value lives in
 * one of the two preference files.
 */
public final class OmpPreferences {

    /**
     * Name of the tutorial preference file, not a key inside it; the four keys below are all read
     * and written in that file.
     */
    public static final String PREF_TUTORIAL = "TUTORIAL";
    public static final String PREF_TUTORIAL_PROFILE = "TUTORIAL_PROFILE";
    public static final String PREF_TUTORIAL_NAME = "TUTORIAL_NAME";
    public static final String PREF_TUTORIAL_OVERLAY_BAR = "TUTORIAL_OVERLAY_BAR";
    /**
     * Kept in the tutorial file even though it is a warning switch; setMiuiWarningDisablePref
     * stores true here to disable the warning.
     */
    public static final String PREF_MIUI_WARNING = "PREF_MIUI_WARNING";

    /**
     * Name of the second preference file; every key from here down is read and written in it.
     */
    public static final String PREF_VIDEO = "VIDEO";
    public static final String PREF_VIDEO_PATH_TO_RECOVER = "VIDEO_PATH_TO_RECOVER";
    public static final String PREF_VIDEO_TO_RESUME_VIDEO_LENGTH = "VIDEO_TO_RESUME_VIDEO_LENGTH";
    public static final String PREF_VIDEO_TITLE_TO_RECOVER = "VIDEO_TITLE_TO_RECOVER";
    public static final String PREF_VIDEO_DESCRIPTION_TO_RECOVER = "VIDEO_DESCRIPTION_TO_RECOVER";
    public static final String PREF_VIDEO_TAGS_TO_RECOVER = "VIDEO_TAGS_TO_RECOVER";
    public static final String PREF_VIDEO_MAX_LENGTH_MS = "VIDEO_MAX_LENGTH_MS";
    public static final String PREF_VIDEO_MIN_LENGTH_MS = "VIDEO_MIN_LENGTH_MS";
    public static final String PREF_VIDEO_RECORDING_WAS_CANCELLED = "VIDEO_RECORDING_WAS_CANCELLED";
    /**
     * Wall-clock time in ms of the last max-length write, stored together with it by
     * setPrefVideoMaxLengthMs and compared by needsVideoMaxLengthMsUpdate.
     */
    public static final String PREF_VIDEO_MAX_LENGTH_MS_UPDATE_TIME = "VIDEO_MAX_LENGTH_MS_UPDATE_TIME";

    /**
     * Defaults to false, so on a fresh install each tutorial flag reads as not yet shown.
     */
    public static boolean getTutorialProfilePref(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_TUTORIAL, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_TUTORIAL_PROFILE, false);
    }

    public static void setTutorialProfilePref(Context context, boolean showed) {
        SharedPreferences pref = context.getSharedPreferences(PREF_TUTORIAL, Context.MODE_PRIVATE);
        pref.edit().putBoolean(PREF_TUTORIAL_PROFILE, showed).apply();
    }

    public static boolean getTutorialNamePref(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_TUTORIAL, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_TUTORIAL_NAME, false);
    }

    public static void setTutorialNamePref(Context context, boolean showed) {
        SharedPreferences pref = context.getSharedPreferences(PREF_TUTORIAL, Context.MODE_PRIVATE);
        pref.edit().putBoolean(PREF_TUTORIAL_NAME, showed).apply();
    }

    public static boolean getTutorialOverlayBarPref(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_TUTORIAL, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_TUTORIAL_OVERLAY_BAR, false);
    }

    public static void setTutorialOverlayBarPref(Context context, boolean showed) {
        SharedPreferences pref = context.getSharedPreferences(PREF_TUTORIAL, Context.MODE_PRIVATE);
        pref.edit().putBoolean(PREF_TUTORIAL_OVERLAY_BAR, showed).apply();
    }

    /**
     * Returns false until setMiuiWarningDisablePref(context, true) has run, so the disable flag
     * starts off.
     */
    public static boolean getMiuiWarningDisablePref(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_TUTORIAL, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_MIUI_WARNING, false);
    }

    public static void setMiuiWarningDisablePref(Context context, boolean disable) {
        SharedPreferences pref = context.getSharedPreferences(PREF_TUTORIAL, Context.MODE_PRIVATE);
        pref.edit().putBoolean(PREF_MIUI_WARNING, disable).apply();
    }

    /**
     * Returns an empty string, not null, when no path was stored or after resetVideoRecovery, so
     * callers test for emptiness rather than null.
     */
    public static String getVideoPathToRecover(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        return pref.getString(PREF_VIDEO_PATH_TO_RECOVER, "");
    }

    public static void setVideoPathToRecover(Context context, String videoPath) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        pref.edit().putString(PREF_VIDEO_PATH_TO_RECOVER, videoPath).apply();
    }

    public static String getVideoTitleToRecover(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        return pref.getString(PREF_VIDEO_TITLE_TO_RECOVER, "");
    }

    public static void setVideoTitleToRecover(Context context, String title) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        pref.edit().putString(PREF_VIDEO_TITLE_TO_RECOVER, title).apply();
    }

    public static String getVideoDescriptionToRecover(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        return pref.getString(PREF_VIDEO_DESCRIPTION_TO_RECOVER, "");
    }

    public static void setVideoDescriptionToRecover(Context context, String description) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        pref.edit().putString(PREF_VIDEO_DESCRIPTION_TO_RECOVER, description).apply();
    }

    /**
     * The default is a new empty HashSet, so a missing key yields an empty set instead of null.
     */
    public static Set<String> getVideoTagsToRecover(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        return pref.getStringSet(PREF_VIDEO_TAGS_TO_RECOVER, new HashSet<String>());
    }

    public static void setVideoTagsToRecover(Context context, Set<String> tags) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        pref.edit().putStringSet(PREF_VIDEO_TAGS_TO_RECOVER, tags).apply();
    }

    /**
     * Returns 0 when nothing was stored; within this class only setVideoToResumeLength writes this
     * key.
     */
    public static long getVideoToResumeLength(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        return pref.getLong(PREF_VIDEO_TO_RESUME_VIDEO_LENGTH, 0);
    }

    /**
     * Sets path, title and description to empty strings and the tags to an empty set, the same
     * values the getters return when a key is unset, so after a reset a cleared entry looks like
     * one never written. The resume length, the limits and the cancelled flag keep their values.
     * Each key is cleared through its own edit and apply.
     */
    public static void resetVideoRecovery(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        pref.edit().putString(PREF_VIDEO_PATH_TO_RECOVER, "").apply();

        pref.edit().putString(PREF_VIDEO_TITLE_TO_RECOVER, "").apply();
        pref.edit().putString(PREF_VIDEO_DESCRIPTION_TO_RECOVER, "").apply();
        pref.edit().putStringSet(PREF_VIDEO_TAGS_TO_RECOVER, new HashSet<String>()).apply();
    }

    public static void setVideoToResumeLength(Context context, long toResumeVideoLength) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        pref.edit().putLong(PREF_VIDEO_TO_RESUME_VIDEO_LENGTH, toResumeVideoLength).apply();
    }

    public static long getVideoMaxLengthMs(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        return pref.getLong(PREF_VIDEO_MAX_LENGTH_MS, 0);
    }

    /**
     * Writes the length and the current time in a single edit, so the two values change together
     * and the timestamp belongs to the stored length.
     */
    public static void setPrefVideoMaxLengthMs(Context context, long videoMaxLength) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        pref.edit().putLong(PREF_VIDEO_MAX_LENGTH_MS, videoMaxLength)
                .putLong(PREF_VIDEO_MAX_LENGTH_MS_UPDATE_TIME, System.currentTimeMillis())
                .apply();
    }

    /**
     * Example: after a write 2 days ago the difference is 172,800,000 ms, which is not above
     * 259,200,000, so the result is false. With no timestamp stored, the default 0 makes the
     * difference the whole current epoch time, so the result is true. The product 259,200,000 fits
     * in an int, so the int multiplication does not overflow.
     */
    public static boolean needsVideoMaxLengthMsUpdate(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        long timeSinceLastUpdate = System.currentTimeMillis() - pref.getLong(PREF_VIDEO_MAX_LENGTH_MS_UPDATE_TIME, 0);
        return timeSinceLastUpdate > 3 * 24 * 60 * 60 * 1000; // Three days
    }

    /**
     * Returns 0 when unset, and RecorderConfigUtil then falls back to its own default.
     */
    public static long getVideoMinLengthMs(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        return pref.getLong(PREF_VIDEO_MIN_LENGTH_MS, 0);
    }

    public static void setPrefVideoMinLengthMs(Context context, long videoMinLength) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        pref.edit().putLong(PREF_VIDEO_MIN_LENGTH_MS, videoMinLength).apply();
    }

    public static boolean getVideoRecordingWasCancelled(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        return pref.getBoolean(PREF_VIDEO_RECORDING_WAS_CANCELLED, false);
    }

    /**
     * Unlike setPrefVideoMaxLengthMs, this records no timestamp alongside the flag.
     */
    public static void setPrefVideoRecordingWasCancelled(
            Context context, boolean videoRecordingWasCancelled) {
        SharedPreferences pref = context.getSharedPreferences(PREF_VIDEO, Context.MODE_PRIVATE);
        pref.edit().putBoolean(
                PREF_VIDEO_RECORDING_WAS_CANCELLED, videoRecordingWasCancelled).apply();
    }
}
