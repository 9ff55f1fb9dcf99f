package obverix.omlet;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import eldaro.Initializer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import obverix.omlet.overlaybar.OverlayBarService;
import obverix.omlet.overlaybar.ui.activity.OmplayActivity;
import obverix.omlet.overlaybar.ui.fragment.EmbeddedVideoViewFragment;
import obverix.util.ResUtil;

/**
 * Static entry points for the overlay. Each resumed game activity gets its own OverlayBarService,
 * held in sOverlayService until that activity pauses.
 */
public final class OmletGameSDK {
    private OmletGameSDK() {}

    /**
     * Keyed by the activity instance. An entry exists only between onGameActivityResume and
     * onGameActivityPause, and the map holds the activity until pause removes it.
     */
    private static Map<Context, OverlayBarService> sOverlayService = new HashMap<Context, OverlayBarService>();
    /**
     * Process-wide setting. It is re-applied to each new overlay on resume, so it outlives
     * individual activities.
     */
    private static boolean sRecordingControlsEnabled;

    /**
     * Sets up the overlay for the given game activity when it resumes.
     */
    public static void onGameActivityResume(Activity context){
        // A leftover entry means the previous pause was never reported. The old overlay is torn
        // down before the new one is stored, so two overlays never run for one activity.
        OverlayBarService overlayService = sOverlayService.remove(context);
        if(overlayService!=null){
            Log.e("OverlayBarService","Application logic error missing propert onPause callbacks for overlay SDK");
            overlayService.teardown();
        }

        overlayService = new OverlayBarService(context.getApplicationContext(), context, false);
        sOverlayService.put(context, overlayService);
        overlayService.setup();

        // Pushes the stored flag to every live overlay, including the one just created. The flag
        // can only be true if recording was supported when it was set.
        setRecordingControlsEnabled(context, sRecordingControlsEnabled);
    }

    public static void onGameActivityPause(Activity context){
        // Removing before teardown means a repeated pause takes the logging branch and does not
        // tear down twice.
        OverlayBarService overlayService = sOverlayService.remove(context);
        if(overlayService==null){
            Log.e("OverlayBarService","Application logic error missing propert onResume callbacks for overlay SDK");
            return;
        }

        overlayService.teardown();
    }

    /**
     * Check if the full media recording is supported on the device.
     * Requires {@link Build.VERSION_CODES#JELLY_BEAN_MR2} or higher,
     * a device that is not blacklisted and no ARM emulation.
     *
     * @return true if media recording and screen capture are supported
     */
    public static boolean isRecordingSupported(Context context) {

        // Without native GL recording the result is false at any API level.
        if(!Initializer.GL_RECORDING_AVAILABLE){
            return false;
        }

        boolean isApiSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && !isBlacklisted() && !isUnderArmEmulation();

        return isApiSupported;
    }

    /**
     * Check if the high resolution screen capture is supported on the device.
     * @return true if the screen capture (screenshot) is supported.
     */
    public static boolean isScreenshotSupported(Context context) {

        // Screenshots need only ICE_CREAM_SANDWICH and skip the model and emulation checks used
        // for recording.
        boolean isApiSupported =  Initializer.GL_RECORDING_AVAILABLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

        return isApiSupported;
    }

    public static void setRecordingControlsEnabled(Context context, boolean enabled) {
        // Enabling on an unsupported device shows a toast and leaves the flag unchanged. Disabling
        // is always accepted.
        if (!isRecordingSupported(context) && enabled) {
            Toast.makeText(context, ResUtil.getString(context,"omp_omletGameSDK_recording_not_supported"), Toast.LENGTH_LONG).show();
            return;
        }

        sRecordingControlsEnabled = enabled;
        // Applies to every registered overlay, not only the one for this context.
        for (OverlayBarService service : sOverlayService.values()) {
            service.setRecordingControlsEnabled(context, enabled);
        }
    }

    /**
     * The context is ignored; this returns the process-wide flag.
     */
    public static boolean areRecordingControlsEnabled(Context context) {
        return sRecordingControlsEnabled;
    }

    public static void launchGameContentActivity(Context c) {
        try {
            Intent i = new Intent(c, OmplayActivity.class);
            // NEW_TASK lets the launch work when c is not an Activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(c, ResUtil.getString(c, "omp_feature_coming_soon"), Toast.LENGTH_SHORT).show();
        }
    }

    public static Fragment createEmbeddedVideoViewFragment() {
        return new EmbeddedVideoViewFragment();
    }

    private static boolean isBlacklisted() {
        String targetModel = Build.MODEL;

        // Case-insensitive exact match on Build.MODEL.
        if(targetModel.equalsIgnoreCase("ALE-L02")){
            return true;
        }

        return  false;
    }

    /**
     * Heuristic for detecting that the SDK runs on an ARM build on top
     * of the houdini emulation layer.
     */
    private static boolean isUnderArmEmulation() {
        // Both conditions must hold: the houdini library is present and the reported ABI starts
        // with "arm".
        return hasHoudini() && Build.CPU_ABI.startsWith("arm");
    }

    private static boolean hasHoudini() {
        // Only this single system library path is checked.
        String LIB_HOUDINI_PATH = "/system/lib/libhoudini.so";
        File f = new File(LIB_HOUDINI_PATH);
        return f.exists();
    }
}
