/*
 * Supplies recording settings: a default tag list from a string-array resource, and min and max
 * video lengths that use the values stored in OmpPreferences when they are positive and fall back
 * to fixed defaults otherwise.
 */
package obverix.omlet.overlaybar.util;

import android.content.Context;

import obverix.util.ResUtil;

public class RecorderConfigUtil {
    private static final long VIDEO_MAX_LENGTH = 120000;
    private static final long VIDEO_MIN_LENGTH = 3000;

    public static String[] getTags(Context context) {
        return context.getResources().getStringArray(
                ResUtil.getArray(context, "omp_default_tags"));
    }

    /**
     * A stored value of 0, meaning unset, or less yields 120000 ms, while a stored 90000 is
     * returned as is.
     */
    public static Long getVideoMaxLengthMs(Context context) {
        long prefVideoMaxLengthMs = OmpPreferences.getVideoMaxLengthMs(context);
        return prefVideoMaxLengthMs > 0
                ? prefVideoMaxLengthMs
                : VIDEO_MAX_LENGTH;
    }

    /**
     * Same fallback rule as the maximum: 0 or less yields 3000 ms.
     */
    public static Long getVideoMinLengthMs(Context context) {
        long prefVideoMinLengthMs = OmpPreferences.getVideoMinLengthMs(context);
        return prefVideoMinLengthMs > 0
                ? prefVideoMinLengthMs
                : VIDEO_MIN_LENGTH;
    }
}
