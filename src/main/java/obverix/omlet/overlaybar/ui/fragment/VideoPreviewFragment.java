/*
 * Plays a recorded video, given by path, in a `VideoViewGroup` and offers cut, upload,
 * save-to-device and redo actions inside the host `VideoEditorActivity`. The host keeps the
 * current file path, which changes after editing. `_Path` follows that path while `_OriginPath`
 * keeps the argument path, and `reloadVideoIfNecessary` reloads the player and shows redo when
 * they differ, on resume or when the fragment is shown again. The cut, upload and save actions
 * first check that `_VideoFile` exists and that disk space suffices. The `OmletApiManager` is
 * connected in `onStart` and disconnected in `onStop`, and messaging is told of resume and pause.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

import obverix.omlet.overlaybar.ui.activity.SigninActivity;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.ui.view.video.OmMediaPlayer;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.Misc;
import obverix.omlet.overlaybar.util.RecorderConfigUtil;
import obverix.omlet.overlaybar.util.media.MediaUtil;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

public class VideoPreviewFragment extends Fragment implements VideoViewGroup.OnVideoViewSizeChangedListener, OnBackPressedListener {

    public static final String TAG = "VideoPreviewFragment";

    /**
     * Bundle key for the hidden flag written in `onSaveInstanceState` and read back in `onCreate`.
     */
    private static final String STATE_FRAGMENT_IS_HIDDEN = "state_fragment_is_hidden";

    /**
     * Argument key for the video path. `onCreate` reads it without a check, so the fragment must
     * be created with it set.
     */
    public static final String ARGUMENT_FILE_PATH = "path";

    /**
     * Tolerance in ms allowed when comparing the video duration against the maximum length.
     */
    static final long VIDEO_LENGTH_THRESHOLD = 200;

    /* Data */
    private OmletApiManager _OmletHelper;
    private String _OriginPath;// Video origin source
    private String _Path;		// Video real time source
    /**
     * Rebuilt whenever `_Path` changes; each action handler returns silently when this file no
     * longer exists.
     */
    private File _VideoFile;

    /* View */
    View _BackButton;
    View _SaveButton;
    RelativeLayout _TopBarRelativeLayout;
    RelativeLayout _BottomBarRelativeLayout;
    ImageView _CutImage;
    /**
     * Starts hidden and is shown by `reloadVideoIfNecessary` when the host's path differs from
     * `_Path`.
     */
    View _RedoBtn;

    /* Video view group */
    VideoViewGroup _VideoViewGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            boolean isHidden = savedInstanceState.getBoolean(STATE_FRAGMENT_IS_HIDDEN, false);
            // Re-applies the hidden state saved before recreation, so a fragment that was hidden
            // stays hidden.
            if (isHidden) {
                getFragmentManager()
                    .beginTransaction()
                    .hide(this)
                    .commit();
            }
        }

        _OmletHelper = OmletApiManager.getInstance();

        _OriginPath = getArguments().getString(ARGUMENT_FILE_PATH);
        _Path = _OriginPath;
        // `_Path` starts equal to `_OriginPath` and changes only in `reloadVideoIfNecessary` and
        // the redo handler.
        _VideoFile = new File(_Path);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // inflate layout
        View screen = inflater.inflate(
                ResUtil.getLayout(getActivity(), "omp_fragment_video_preview"), container, false);

        _BackButton = screen.findViewById(ResUtil.getId(getActivity(), "back"));
        _BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissActivity();
            }
        });

        _TopBarRelativeLayout = (RelativeLayout) screen.findViewById(ResUtil.getId(getActivity(), "relative_layout_preview_top_bar"));
        _BottomBarRelativeLayout = (RelativeLayout) screen.findViewById(ResUtil.getId(getActivity(), "relative_layout_preview_bottom_bar"));

        // video widget
        _VideoViewGroup = (VideoViewGroup) screen.findViewById(ResUtil.getId(getActivity(), "common_video_view_groups"));

        // make configuration
        VideoViewGroup.Configuration configuration =
                new VideoViewGroup.Configuration(_Path)
                        .setAlwaysHideMediaController(false)
                        .setAutoplay(true)
                        .setDefaultPlayFullscreen(false)
                        .setUsingHlsLink(false)
                        .setUseCriticalErrorView(true)
                        .setOnVideoViewSizeChangeListener(this);

        // The configuration above plays a local file rather than an HLS link, autoplays without
        // fullscreen, and registers this fragment as size listener so `fitVideoToContainer` and
        // `fitVideoToDeviceScreen` reach the host.
        _VideoViewGroup.setConfiguration(configuration);


        // Cut image
        _CutImage = (ImageView) screen.findViewById(ResUtil.getId(getActivity(), "image_edit_cut"));

        View cutButton = screen.findViewById(ResUtil.getId(getActivity(), "linear_layout_cut_btn"));
        // The touch listener only swaps the icon and returns false, so this click listener still
        // fires.
        cutButton.setOnTouchListener(_CutButtonOnTouchEvent);
        cutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!_VideoFile.exists()) {
                    return;
                } else if (hasEnoughDiskSpace()) {
                    showEditScreen();
                }
            }
        });

        // upload
        _BottomBarRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upload starts from a tap anywhere on the bottom bar; a missing file ends it
                // silently, and low space ends it with a toast.
                if (!_VideoFile.exists()) {
                    return;
                } else if (hasEnoughDiskSpace()) {
                    uploadVideo();
                }
            }
        });

        _SaveButton = screen.findViewById(ResUtil.getId(getActivity(), "linear_layout_save_btn"));
        _SaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_VideoFile.exists()) {
                    return;
                } else if (hasEnoughDiskSpace()) {
                    // A new task is created per click, since an `AsyncTask` instance can be
                    // executed only once.
                    new SaveVideoTask().execute();
                }
            }
        });

        _RedoBtn = screen.findViewById(ResUtil.getId(getActivity(), "redo_btn"));
        _RedoBtn.setVisibility(View.GONE);
        _RedoBtn.setOnTouchListener(_RedoButtonOnTouchEvent);
        _RedoBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!_VideoFile.exists()) {
                    return;
                } else {
                    _RedoBtn.setVisibility(View.GONE);
                    // Reverts the host to the original file, then reads the path back from the
                    // host so `_Path` matches what the host now reports, and restarts the player
                    // on it.
                    if (_Path != _OriginPath) {
                        ((VideoEditorActivity) getActivity()).setCurrentFilePath(_OriginPath);
                        _Path = ((VideoEditorActivity) getActivity()).getCurrentFilePath();
                        _VideoFile = new File(_Path);
                        _VideoViewGroup.resetMediaPlayer(_Path);
                    }
                }
            }
        });

        return screen;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // `isHidden` reflects show and hide transactions; `onCreate` re-applies it from this flag.
        outState.putBoolean(STATE_FRAGMENT_IS_HIDDEN, isHidden());
    }

    private void pauseVideo() {
        // Pauses only when the player allows it, but always hides the media controller.
        if (_VideoViewGroup.canPause()) {
            _VideoViewGroup.pause();
        }

        _VideoViewGroup.setMediaControllerVisible(false);
    }

    private void showEditScreen(Bundle... args) {
        // Below API 18 (Jelly Bean MR2) the edit screen is refused with a toast. Otherwise
        // playback is paused first and any bundles are passed on to the host.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Toast.makeText(getActivity(), getActivity().getString(
                    ResUtil.getString(getActivity(), "omp_videoPreviewFragment_feature_requires_api_18_plus")), Toast.LENGTH_SHORT).show();
        } else {
            pauseVideo();
            ((VideoEditorActivity) getActivity()).showScreen(VideoEditorActivity.Screen.Edit, args);
        }
    }

    private View.OnTouchListener _CutButtonOnTouchEvent = new View.OnTouchListener() {
        public boolean onTouch (View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                _CutImage.setImageResource(ResUtil.getDrawable(getActivity(), "omp_btn_edit_cut_click"));
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                _CutImage.setImageResource(ResUtil.getDrawable(getActivity(), "omp_btn_edit_cut_normal"));
            }

            // Returning false keeps the event unconsumed, so the click listener still receives the
            // tap.
            return false;
        }
    };

    private View.OnTouchListener _RedoButtonOnTouchEvent = new View.OnTouchListener() {
        public boolean onTouch (View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                _RedoBtn.setBackgroundResource(
                        ResUtil.getDrawable(getActivity(), "omp_white_border_omletblue_fill_round_background"));
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                _RedoBtn.setBackgroundResource(
                        ResUtil.getDrawable(getActivity(), "omp_white_border_round_background"));
            }

            // Same pattern as the cut button: only the background changes and the click still goes
            // through.
            return false;
        }
    };

    /**
     * Called from `onResume` and from `onHiddenChanged` when shown. The host's current path is
     * compared with `_Path`, and a difference makes the edited file current and offers redo.
     */
    void reloadVideoIfNecessary() {
        // check video has been modified or not
        if (_Path != ((VideoEditorActivity) getActivity()).getCurrentFilePath()) {
            // show redo button
            _RedoBtn.setVisibility(View.VISIBLE);

            // update path
            _Path = ((VideoEditorActivity) getActivity()).getCurrentFilePath();
            _VideoFile = new File(_Path);

            // The reload route depends on player state. With no state yet, the path is simply set;
            // at END the path is set and the size listener is registered again before redrawing;
            // in any other state the player is reset onto the new path.
            if (_VideoViewGroup.getCurrentState() == null) {
                _VideoViewGroup.setVideoPath(_Path);
                _VideoViewGroup.setOnVideoViewSizeChangeListner(this);
            } else if (_VideoViewGroup.getCurrentState() == OmMediaPlayer.State.END) {
                _VideoViewGroup.setVideoPath(_Path);
                _VideoViewGroup.setOnVideoViewSizeChangeListner(this);
                _VideoViewGroup.invalidate();
            } else {
                _VideoViewGroup.resetMediaPlayer(_Path);
            }
        }
    }

    @Override
    public void fitVideoToContainer() {
        // The activity check keeps the size callback from reaching the host while the fragment is
        // detached; the same holds in `fitVideoToDeviceScreen`.
        if (getActivity() != null) {
            ((VideoEditorActivity)getActivity()).showOverlayDefaultSize();
        }
    }

    @Override
    public void fitVideoToDeviceScreen() {
        if (getActivity() != null) {
            ((VideoEditorActivity)getActivity()).setOverlayToFullScreen();
        }
    }

    @Override
    public void OnVideoViewGroupPrepared() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with disconnect in `onStop`. The service calls in `onResume`, `onPause` and
        // `uploadVideo` go through this same manager.
        _OmletHelper.connect(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        _OmletHelper.disconnect(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here picks up a file that was edited while another screen was on top.
        reloadVideoIfNecessary();

        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi omletApi) {
                omletApi.messaging().onMessagingActivityResumed();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden == false) {
            reloadVideoIfNecessary();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses unconditionally, unlike `pauseVideo`, which checks `canPause` first.
        _VideoViewGroup.pause();

        _OmletHelper.run(new ServiceRunnable<OmletApi>() {

            @Override
            public void run(OmletApi omletApi) {
                omletApi.messaging().onMessagingActivityPaused();
            }
        });
    }

    public void dismissActivity() {
        // Ends the whole host activity, not just this fragment.
        getActivity().finish();
    }

    private boolean hasEnoughDiskSpace() {
        // The second argument is passed as true. On a false result, a long toast reports the lack
        // of space if the fragment is still attached.
        boolean hasEnoughDiskSpace = Misc.hasEnoughDiskSpace(_VideoFile, true);
        if (!hasEnoughDiskSpace && getActivity() != null) {
            Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "omp_videoPreviewFragment_out_of_space"), Toast.LENGTH_LONG).show();
        }
        return hasEnoughDiskSpace;
    }

    /**
     * Copies the current file to the device's public movies folder off the UI thread. A progress
     * dialog shows meanwhile, and a toast reports the outcome.
     */
    private class SaveVideoTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mDialog = ProgressDialog.show(getActivity(),
                    getActivity().getString(ResUtil.getString(getActivity(), "omp_saving_to_device_title")),
                    getActivity().getString(ResUtil.getString(getActivity(), "omp_saving_to_device_message")),
                    false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception from the copy is reported as failure rather than escaping the
                // background thread.
                MediaUtil.copyVideoToPublicMovieDir(getActivity(), _Path);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (mDialog != null) {
                mDialog.dismiss();
            }

            // Toasts only while the fragment is attached; the dialog is dismissed either way.
            if (success && getActivity() != null)
                Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "omp_video_preview_toast_save_succeeded"), Toast.LENGTH_SHORT).show();
            else if (getActivity() != null)
                Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "omp_video_preview_toast_save_failed"), Toast.LENGTH_SHORT).show();

            // Leaves the save button enabled after every run, whatever the result.
            _SaveButton.setEnabled(true);
        }
    }

    public void uploadVideo() {
        if (getActivity() == null) return;

        // A duration over the configured maximum plus the 200 ms tolerance leads to the too-long
        // dialog instead of upload. With a 60000 ms maximum, a 60150 ms clip uploads and a 60300
        // ms clip shows the dialog.
        if (MediaUtil.getVideoDurationMs(_Path) > RecorderConfigUtil.getVideoMaxLengthMs(getActivity()) + VIDEO_LENGTH_THRESHOLD) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The edit screen is opened with the too-long alert suppressed and the current
                    // path attached.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("extraHideVideoTooLongAlert", true);
                    bundle.putString("path", _Path);
                    showEditScreen(bundle);
                }
            };
            UIHelper.createToUploadViewTooLongDialog(getActivity(), onClickListener).show();
        } else {
            _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                @Override
                public void run(OmletApi omletApi) {
                    // `getActivity` is checked again inside the callback and before the final UI
                    // post, since the fragment may be detached by then.
                    if (getActivity() == null) {
                        return;
                    }
                    // sign-in is required unless the flavor is baidu
                    if (!(getString(ResUtil.getString(getActivity(), "omp_config_flavor")).equals("baidu"))) {
                        // Without an account, a toast is shown and `SigninActivity` is started on
                        // the UI thread, and the upload screen is not opened.
                        if (omletApi.auth().getAccount() == null) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getActivity(), getActivity().getString(
                                                ResUtil.getString(getActivity(), "omp_error_not_signed_in")), Toast.LENGTH_SHORT).show();

                                        Intent intent = new Intent(getActivity(), SigninActivity.class);
                                        getActivity().startActivity(intent);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    if (getActivity() == null) {
                        return;
                    }

                    // Posting keeps the pause and the switch to the upload screen on the UI
                    // thread, whichever thread runs the callback.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pauseVideo();
                            ((VideoEditorActivity)getActivity()).showScreen(VideoEditorActivity.Screen.Upload);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity here: it only asks the video group to fit the video to
        // its container, while the top-bar back button finishes through `dismissActivity`.
        _VideoViewGroup.fitVideoToContainer();
    }
}
