/*
 * Hosts a full-screen screenshot flow in which a preview fragment fills the overlay container and
 * an upload fragment can be stacked on top of it. The screenshot path comes from
 * EXTRA_SCREENSHOT_PATH and is kept in currentFilePath. The upload fragment reads and changes that
 * path through the MediaUploadFragment.InteractionListener methods, and a finished upload clears
 * it to null. showScreen swaps the fragments and puts only the upload step on the back stack, so
 * onBackPressed returns to the preview before it finishes the activity. Every finish also resets
 * the stored video recovery preference.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import obverix.omlet.overlaybar.ui.fragment.MediaUploadFragment;
import obverix.omlet.overlaybar.ui.fragment.OnBackPressedListener;
import obverix.omlet.overlaybar.ui.fragment.ScreenshotPreviewFragment;
import obverix.omlet.overlaybar.util.OmpPreferences;
import obverix.util.ResUtil;

/**
 * screenshot preview and upload
 */

public class ScreenshotEditActivity extends Activity implements MediaUploadFragment.InteractionListener {
    /**
     * Must provide path to the file to edit when starting this activity
     */
    public final static String EXTRA_SCREENSHOT_PATH = "extra_screenshot_path";
    /**
     * Optional; when present, its value is passed to the upload fragment as "package_id".
     */
    public final static String EXTRA_PACKAGE_ID = "extra_package_id";

    FragmentManager fragmentManager = null;

    RelativeLayout contentRelativeLayout;

    /**
     * Screens that showScreen can display; Preview replaces the container content, while Upload is
     * stacked above it.
     */
    public enum Screen {
        Preview, Upload
    }

    /**
     * Tag given only to the fragment placed by replace, so onBackPressed can look up the preview
     * fragment again.
     */
    private final String TAG_EDITOR_CONTENT = "editor_content";

    /**
     * Created on first use and then reused, so returning to Preview shows the same instance.
     */
    ScreenshotPreviewFragment screenshotPreviewFragment;

    RelativeLayout closeButtonRelativeLayout;

    /**
     * Stored parameters for the overlay layout
     */
    ViewGroup.LayoutParams contentContainerLayoutParams;

    /**
     * Null until onCreate reads the extra, and set back to null by onUploadComplete.
     */
    String currentFilePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        fragmentManager = getFragmentManager();

        //no status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These window calls come before setContentView because requestWindowFeature must be made
        // before any content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //request contentView
        setContentView(ResUtil.getLayout(this, "omp_activity_screenshot_edit"));

        closeButtonRelativeLayout = (RelativeLayout) findViewById(ResUtil.getId(this,"relative_layout_close_button"));
        closeButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //cancel
                finish();
            }
        });

        contentRelativeLayout = (RelativeLayout) findViewById(ResUtil.getId(this, "relative_layout_video_editor_overlay_container"));
        contentContainerLayoutParams = contentRelativeLayout.getLayoutParams();

        // The preview fragment is committed before the path extra is read; with no path, the
        // activity stays open and only shows a toast.
        showScreen(Screen.Preview);

        currentFilePath = getIntent().getStringExtra(EXTRA_SCREENSHOT_PATH);
        if(currentFilePath == null){
            Toast.makeText(this, getString(ResUtil.getString(this, "omp_screenshot_could_not_be_found")), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    public void showScreen(Screen screenType){
        Fragment fragment = null;
        switch (screenType){
            case Preview:
                if(screenshotPreviewFragment == null){
                   screenshotPreviewFragment = new ScreenshotPreviewFragment();
                }
                fragment = screenshotPreviewFragment;
                break;
            case Upload:
                // A new upload fragment is built each time, with the media type, the current path
                // and, when given, the package id as its arguments.
                fragment = new MediaUploadFragment();
                Bundle b = new Bundle();
                b.putString("type", MediaUploadFragment.TYPE_SCREENSHOT);
                b.putString("path", getCurrentFilePath());
                if (getIntent().hasExtra(EXTRA_PACKAGE_ID)) {
                    b.putString("package_id", getIntent().getStringExtra(EXTRA_PACKAGE_ID));
                }
                fragment.setArguments(b);
                break;
        }

        if(fragment != null){
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Upload hides the current fragment instead of removing it and records the step on the
            // back stack, so popping restores the hidden preview; the upload fragment itself gets
            // no tag.
            if(fragment instanceof MediaUploadFragment){
                //add on top of the current screen
                Fragment currentFragment = fragmentManager.findFragmentById(contentRelativeLayout.getId());
                ft.hide(currentFragment);
                ft.add(contentRelativeLayout.getId(), fragment);
                ft.addToBackStack(null);
            } else {
                //just replace for the other screens
                ft.replace(contentRelativeLayout.getId(), fragment, TAG_EDITOR_CONTENT);
            }
            ft.commit();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() on every exit path, including the close button, back from the
        // preview and any other finish call.
        OmpPreferences.resetVideoRecovery(this);
    }

    @Override
    public void onBackPressed() {
        // With nothing on the back stack only the preview is showing, so back leaves the activity;
        // otherwise the tagged preview fragment is told first if it listens, then the upload step
        // is popped.
        if(fragmentManager.getBackStackEntryCount() == 0){
            finish();
        } else {
            if ((fragmentManager.findFragmentByTag(TAG_EDITOR_CONTENT) instanceof OnBackPressedListener)) {
                ((OnBackPressedListener)fragmentManager.findFragmentByTag(TAG_EDITOR_CONTENT)).onBackPressed();
            }
            fragmentManager.popBackStack();
        }
    }

    @Override
    public String getCurrentFilePath() {
        return currentFilePath;
    }

    @Override
    public void setCurrentFilePath(String path) {
        currentFilePath = path;
    }

    @Override
    public void onUploadComplete() {
        // Clearing the path after an upload means that a later Upload screen receives a null path.
        setCurrentFilePath(null);
    }
}
