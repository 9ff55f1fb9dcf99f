/*
 * Runs a full-screen video flow of preview, edit and upload screens inside one overlay container.
 * The starting path from EXTRA_VIDEO_PATH is kept as originalFilePath. currentFilePath follows the
 * latest output and is what new Edit and Upload screens receive; both paths survive recreation
 * through the saved instance state. The starting path is also stored as the video to recover.
 * Leaving by the close button, or by back from the bottom screen, clears the video's directory
 * except for that file. Edit and Upload are stacked above the preview on the back stack, and
 * fragments can switch the container between full screen and its stored layout.
 */
package obverix.omlet.overlaybar.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

import obverix.omlet.overlaybar.ui.fragment.MediaUploadFragment;
import obverix.omlet.overlaybar.ui.fragment.OnBackPressedListener;
import obverix.omlet.overlaybar.ui.fragment.VideoEditFragment;
import obverix.omlet.overlaybar.ui.fragment.VideoPreviewFragment;
import obverix.omlet.overlaybar.util.Misc;
import obverix.omlet.overlaybar.util.OmpPreferences;
import obverix.util.ResUtil;

/**
 * video editor
 */

public class VideoEditorActivity extends Activity implements MediaUploadFragment.InteractionListener {
    /**
     * Bundle keys under which both paths are saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_ORIGINAL_FILE_PATH = "original";
    private static final String STATE_CURRENT_FILE_PATH = "current";

    /**
     * Must provide path to the file to edit when starting this activity
     */
    public final static String EXTRA_VIDEO_PATH = "extra_video_path";
    /**
     * Optional; when present, it is passed to the upload fragment as "package_id".
     */
    public final static String EXTRA_PACKAGE_ID = "extra_package_id";

    FragmentManager fragmentManager = null;

    RelativeLayout contentRelativeLayout;

    /**
     * Signin has no case in showScreen, so passing it commits no transaction.
     */
    public enum Screen {
        Preview, Edit, Signin, Upload
    }

    private final String TAG_EDITOR_CONTENT = "editor_content";

    VideoPreviewFragment videoPreviewFragment;

    RelativeLayout closeButtonRelativeLayout;

    /**
     * File path to the current output file (maybe same as input file, maybe temporary)
     */
    String currentFilePath = null;

    /**
     * Original file to be kept as a clear source on every edit (NOT changed after being set)
     */
    String originalFilePath = null;

    /**
     * Stored parameters for overlay layout so we can return to Normal size
     * after using it in fullscreen
     */
    ViewGroup.LayoutParams contentContainerLayoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        fragmentManager = getFragmentManager();

        //no status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //request contentView
        setContentView(ResUtil.getLayout(this, "omp_activity_video_editor"));

        closeButtonRelativeLayout = (RelativeLayout) findViewById(ResUtil.getId(this,"relative_layout_close_button"));
        closeButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //cancel
                Toast.makeText(VideoEditorActivity.this, ResUtil.getString(VideoEditorActivity.this, "omp_videoEditorActivity_close"), Toast.LENGTH_LONG).show();
                clearTempVideoFiles();
                finish();
            }
        });

        contentRelativeLayout = (RelativeLayout) findViewById(ResUtil.getId(this,"relative_layout_video_editor_overlay_container"));
        contentContainerLayoutParams = contentRelativeLayout.getLayoutParams();

        // Only a fresh start reads the intent and shows the preview; after recreation, the
        // restored paths are used and the fragment manager brings back its own fragments.
        if(savedInstanceState == null) {
            // newly created
            originalFilePath = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
            currentFilePath = originalFilePath;
            showScreen(Screen.Preview);

            // as soon as we have a new video path, we need to update our pref to reflect it
            OmpPreferences.setVideoPathToRecover(this, originalFilePath);
        } else {
            // saved instance is here, use it
            originalFilePath = savedInstanceState.getString(STATE_ORIGINAL_FILE_PATH);
            currentFilePath = savedInstanceState.getString(STATE_CURRENT_FILE_PATH);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_ORIGINAL_FILE_PATH, originalFilePath);
        outState.putString(STATE_CURRENT_FILE_PATH, currentFilePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Delete all the temp files
     */
    public void clearTempVideoFiles(){
        // Passes the original video's parent directory to Misc.clearDirectory, with the recovery
        // path as the one entry to keep; originalFilePath must be non-null, since new File(null)
        // throws.
        File videoFile = new File(originalFilePath);
        File videoDir = videoFile.getParentFile();
        String videoToRecover = OmpPreferences.getVideoPathToRecover(this);
        Misc.clearDirectory(videoDir, new String[]{videoToRecover});
    }

    /**
     * The optional bundles are read only by Edit, whose first bundle replaces the default
     * arguments; for example, showScreen(Screen.Edit, b) hands b to the new edit fragment, while
     * showScreen(Screen.Edit) gives it {"path": currentFilePath}.
     */
    @SuppressWarnings("unchecked")
    public void showScreen(Screen screenType, Bundle ...bundles){
        Fragment fragment = null;
        switch (screenType){
            case Preview:
                // The preview fragment is created once, so its path argument is the
                // currentFilePath at its first display, even if later edits change that path.
                if(videoPreviewFragment == null){
                   videoPreviewFragment = new VideoPreviewFragment();
                    Bundle args = new Bundle();
                    args.putString("path", currentFilePath);
                    videoPreviewFragment.setArguments(args);
                }
                fragment = videoPreviewFragment;
                break;
            case Edit:
                //always recreate since every time a new path
                fragment = new VideoEditFragment();
                Bundle args;
                if (bundles.length > 0) {
                    args = bundles[0];
                } else {
                    args = new Bundle();
                    args.putString("path", currentFilePath);
                }
                fragment.setArguments(args);

                break;
            case Upload:
                fragment = new MediaUploadFragment();
                Bundle b = new Bundle();
                if (getIntent().hasExtra(EXTRA_PACKAGE_ID)) {
                    b.putString("package_id", getIntent().getStringExtra(EXTRA_PACKAGE_ID));
                }
                b.putString("path", getCurrentFilePath());
                b.putString("type", MediaUploadFragment.TYPE_VIDEO);
                fragment.setArguments(b);
                break;
        }

        if(fragment != null){
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Edit and Upload hide the current fragment and go on the back stack, so each back
            // press pops one level and unhides the screen below; only Preview is placed with
            // replace and tagged.
            if(fragment instanceof VideoEditFragment || fragment instanceof MediaUploadFragment){
                //add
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
    public void onBackPressed() {
        // At the bottom of the stack, back acts like the close button without its toast; otherwise
        // the tagged preview is notified if it listens, and then the top screen is popped.
        if(fragmentManager.getBackStackEntryCount() == 0){
            clearTempVideoFiles();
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

    /**
     * Sizes the container to the display's full pixel width and height, centers it, and hides the
     * close button; -1 is RelativeLayout's value for true in addRule.
     */
    public void setOverlayToFullScreen(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        contentRelativeLayout.setLayoutParams(layoutParams);
        closeButtonRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the layout params saved in onCreate, so setOverlayToFullScreen can be undone any
     * number of times.
     */
    public void showOverlayDefaultSize(){
        contentRelativeLayout.setLayoutParams(contentContainerLayoutParams);
        closeButtonRelativeLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUploadComplete() {
        // originalFilePath is left unchanged, so clearTempVideoFiles can still find the directory
        // after an upload.
        setCurrentFilePath(null);
    }
}
