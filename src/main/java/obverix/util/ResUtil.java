/*
 * Turns resource names into ids at run time through Resources.getIdentifier. Each public method
 * only fixes the type string and hands over to getIdentifier. getIdentifier also remembers the
 * first application context it sees, so later calls may pass null.
 */
package obverix.util;

import android.content.Context;

/**
 * Looks up resource ids by name in the application's package. A null Context falls back to the
 * application context cached from an earlier call.
 */
public class ResUtil {
    /**
     * Set by the first call with a non-null context and never replaced afterwards.
     */
    private static Context sAppContext;

    public static int getAnim(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    public static int getAnimator(Context context, String name) {
        return getIdentifier(context, name, "animator");
    }

    public static int getArray(Context context, String name) {
        return getIdentifier(context, name, "array");
    }

    public static int getColor(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int getDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getPlurals(Context context, String name) {
        return getIdentifier(context, name, "plurals");
    }

    public static int getRaw(Context context, String name) {
        return getIdentifier(context, name, "raw");
    }

    public static int getString(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    /**
     * Returns 0 when no resource of that name and type exists in the package; a null context
     * before any non-null call finds sAppContext still null.
     */
    private static int getIdentifier(Context context, String name, String type) {
        if (context == null) {
            context = sAppContext;
        } else if (sAppContext == null) {
            Context app = context.getApplicationContext();
            // The given context is kept only when getApplicationContext returns null.
            sAppContext = app != null ? app : context;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
