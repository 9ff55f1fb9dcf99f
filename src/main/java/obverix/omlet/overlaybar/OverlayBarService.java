/*
 * Shows a floating record/screenshot button in its own window, through either the host activity's
 * window manager or the system one, and turns taps, long presses and drags on it into recorder
 * commands. Commands go out as broadcasts addressed to this app's package: START, STOP and
 * SCREENSHOT. Replies come back as VIDEO_START_RECORDING, VIDEO_CANCELLED and
 * VIDEO_AVAILABLE/SCREENSHOT_AVAILABLE. These update the button, the once-a-second record timer
 * and the editor activities. setup() must run first, on a thread with a Looper, because it creates
 * the views, the shared layout params and the Handler that timer callbacks post to. teardown()
 * undoes setup and saves the button position, the action and the resume length. A nested helper
 * shows a two-page animated tutorial in a window of its own.
 */
package obverix.omlet.overlaybar;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eldaro.Initializer;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import obverix.longdan.LDProtocols;
import obverix.longdan.exception.LongdanException;
import obverix.omlet.OmletGameSDK;
import obverix.omlet.overlaybar.ui.activity.ScreenshotEditActivity;
import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.util.EventReportUtil;
import obverix.omlet.overlaybar.util.Misc;
import obverix.omlet.overlaybar.util.OmpPreferences;
import obverix.omlet.overlaybar.util.RecorderConfigUtil;
import obverix.omlib.api.OmletApi;
import obverix.omlib.api.OmletApiManager;
import obverix.omlib.service.OmlibService;
import obverix.omlib.service.util.ServiceRunnable;
import obverix.util.ResUtil;

/**
 * Not an Android Service subclass: the owner builds it, calls setup once and later teardown. Each
 * window it adds is keyed to one WindowManager, chosen by getWindowManager, so the same manager
 * must be used for add, update and remove.
 */
public class OverlayBarService {

    /**
     * Actions listened for in setup. Each receiver drops any intent whose explicit package is not
     * this app's package.
     */
    public static final String VIDEO_START_RECORDING = "omlet.eldaro.VIDEO_START_RECORDING";
    public static final String VIDEO_CANCELLED_BROADCAST = "omlet.eldaro.VIDEO_CANCELLED";
    public static final String VIDEO_AVAILABLE_BROADCAST = "omlet.eldaro.VIDEO_AVAILABLE";
    public static final String SCREENSHOT_AVAILABLE_BROADCAST = "omlet.eldaro.SCREENSHOT_AVAILABLE";

    /**
     * Scale applied to a highlighted shortcut, both here and in the tutorial. It is static and is
     * overwritten by every setup call: 1.0 for the "baidu" flavor, otherwise 1.2.
     */
    private static float _ShortcutScaleFactor = 1.2f;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Application context used for system services, resources, receivers and preferences. It is
     * also the context editors are started from, which is why those intents carry
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;
    /**
     * Null when usePhoneOverlay is set, or when no activity was given. A null here switches
     * windows to the system window manager, makes getFullscreen return no flags, and selects a
     * non-application window type.
     */
    private final Activity activity;
    private final boolean usePhoneOverlay;

    /**
     * Created in setup on the calling thread, so the Timer tasks can hand their UI work back to
     * that thread.
     */
    private Handler handler;

    /**
     * Gives whoever holds the binder a direct reference to this instance.
     */
    public class LocalBinder extends Binder {
        public OverlayBarService getService() {
            return OverlayBarService.this;
        }
    }

    public static final String TAG = "OverlayBarService";

    /**
     * Floating button window and its children: label, icon and the counter badge that marks a
     * video waiting to be recovered.
     */
    private View _OmplayButtonContainer;
    private TextView _OmplayButtonTextView;
    private ImageView _OmplayButtonImageView;
    private TextView _OmplayButtonCounterTextView;
    /**
     * Background window: 1x1 when idle, stretched to full screen on each press, and always
     * NOT_TOUCHABLE so input passes through it.
     */
    private View _OverlayBackgroundContainer;
    private View _OverlayBackground;
    /**
     * Shortcut bar window: inflated once and cached, added again at every press, removed when
     * fadeOutBackground ends.
     */
    private View _OverlayShortcutBarContainer;
    private View _OverlayShortcutBar;
    private View _ShortcutRecord;
    private View _ShortcutCamera;
    private View _ShortcutTrash;
    /**
     * Frames behind each shortcut; the highlight methods swap their drawables between selected and
     * normal.
     */
    private View _ShortcutRecordBackground;
    private View _ShortcutCameraBackground;
    private View _ShortcutTrashBackground;
    /**
     * True from fadeInBackground until fadeOutBackground. Release hit tests run only while it is
     * true, and ShowRecordingControlsCallback does nothing while it is true.
     */
    private boolean _OverlayBackgroundVisible;
    /**
     * Layout params of the button window. Down, move and up events, loadOverlayButtonPosition, the
     * fade timer and moveButtonToLocationBeforeDrag all change it in place, and each change needs
     * updateViewLayoutSafe before it appears on screen.
     */
    private WindowManager.LayoutParams params;
    /**
     * Set by startRecording and by setup when the recorder is still running. Cleared by
     * stopRecording, by the cancel broadcast and by the video-available broadcast.
     */
    private boolean _Recording = false;
    private String _VideoPath;
    /**
     * Built from the "path" extra of the start broadcast; RecordTimerTask uses it for its
     * disk-space check.
     */
    private File _VideoFile;
    private boolean _RecordingControlsEnabled;
    /**
     * True after ACTION_UP and false during down and move. The fade-out end listener reads it so
     * that a new press made during the 200 ms fade keeps the background full screen.
     */
    private boolean _TouchActionUp;

    Timer fadeTimer = null;
    /**
     * Delay in milliseconds before scheduleFadeTimer snaps the button to an edge.
     */
    private int activeDuration = 1000;
    private int buttonXbeforeDrag;
    private int buttonYbeforeDrag;

    private Timer _RecordTimer;
    private long _RecordStartTime;

    /**
     * Set by setup when it finds a recording already running. setup then starts the timer itself,
     * and the start receiver must not start it a second time.
     */
    private boolean _ResumeRecording = false;
    /**
     * Length already recorded before this instance was set up. getEstimatedVideoLengthMs adds it
     * to the current timer, so the shown time continues from there.
     */
    private long _ToResumeVideoLength = 0;

    /**
     * True from a non-rejected stopRecording until the video-available broadcast. While it is true
     * the button reads "saving" and teardown does not store a resume length.
     */
    private boolean _StoppedRecording = false;
    /**
     * Threshold for the one-time "too long" hint. It starts from RecorderConfigUtil and may be
     * replaced by the server value fetched in setup.
     */
    private long _MaxVideoLengthMs;

    private OmletApiManager _OmletHelper;
    /**
     * Window type used for every window this class adds; setup picks it from usePhoneOverlay and
     * activity.
     */
    private int _LayoutParamsTYPE;

    /**
     * Keys in the "overlay_bar_preferences" SharedPreferences file that hold the button position
     * and the chosen action.
     */
    public static class Prefs {
        public static final String OVERLAY_BAR_PREFS = "overlay_bar_preferences";
        public static final String OVERLAY_BUTTON_CONTAINER_X = "overlay_button_container_x";
        public static final String OVERLAY_BUTTON_CONTAINER_Y = "overlay_button_container_y";
        public static final String OVERLAY_BUTTON_ACTION = "overlay_button_action";
    }

    private enum PopupState {
        BUTTON_FULL,
        BUTTON_HALF,
        MENU_OPTIONS,
        FRAME_POPUP;
    }

    PopupState _PopupState;

    /**
     * What a tap on the idle button does: VIDEO starts recording, SCREENSHOT takes a screenshot,
     * NOTHING does nothing. It also decides which shortcuts a long press shows.
     */
    private enum ActionState {
        NOTHING,
        VIDEO,
        SCREENSHOT;
    }

    /**
     * Every add, update and remove in this class goes through here. With an activity, the windows
     * belong to that activity; without one, they go to the system window manager.
     */
    private WindowManager getWindowManager() {
        if (activity != null) {
            return activity.getWindowManager();
        }
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Records the start time and runs RecordTimerTask at once and then every 1000 ms. The elapsed
     * time is measured from _RecordStartTime plus _ToResumeVideoLength.
     */
    void startTimer() {
        _RecordStartTime = System.currentTimeMillis();
        _RecordTimer = new Timer();
        _RecordTimer.schedule(new RecordTimerTask(), 0, 1000);
    }

    private final BroadcastReceiver _OnRecordStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getPackage is the package the sender set explicitly. Implicit broadcasts, or ones
            // aimed at another package, are ignored here and in the other two receivers.
            if (intent.getPackage() == null || !context.getPackageName().equals(intent.getPackage())) {
                return;
            }

            _VideoPath = intent.getStringExtra("path");
            _VideoFile = new File(_VideoPath);
            // When resuming, setup already started the timer. Starting it again here would reset
            // _RecordStartTime and run a second timer.
            if (!_ResumeRecording) {
                startTimer();
            }
            // startRecording disabled the button; the recorder's confirmation is what re-enables
            // it.
            if (_OmplayButtonContainer != null) {
                _OmplayButtonContainer.setEnabled(true);
            }
        }
    };

    private final BroadcastReceiver _OnRecordingCancelReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getPackage() == null || !context.getPackageName().equals(intent.getPackage())) {
                return;
            }

            // Recorder failed to start or stopped early: stop the timer and put the idle record
            // icon and label back.
            if (_RecordTimer != null) {
                _RecordTimer.cancel();
                _RecordTimer.purge();
            }
            _Recording = false;
            _OmplayButtonImageView.setImageResource(ResUtil.getDrawable(context, "omp_btn_tool_record"));
            _OmplayButtonTextView.setText(ResUtil.getString(context, "omp_button_record_video"));
            // In the "baidu" flavor the label stays hidden while idle and is shown only while
            // recording.
            if (_IsBaidu) {
                _OmplayButtonTextView.setVisibility(View.GONE);
            }
            _StoppedRecording = false;
            if (_OmplayButtonContainer != null) {
                _OmplayButtonContainer.setEnabled(true);
            }
            Toast.makeText(context, context.getString(ResUtil.getString(context, "omp_overlayBarService_recording_failed")), Toast.LENGTH_SHORT).show();
        }
    };

    private final BroadcastReceiver _ScreenshotVideoBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getPackage() == null || !context.getPackageName().equals(intent.getPackage())) {
                return;
            }

            // Screenshot result: open the screenshot editor on the file given in the "path" extra.
            if (intent.getAction().equals(SCREENSHOT_AVAILABLE_BROADCAST)) {
                String picturePath = intent.getStringExtra("path");
                Log.d(TAG, "Picture: " + picturePath);
                Intent screenshotIntent = new Intent(context, ScreenshotEditActivity.class);
				screenshotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                screenshotIntent.putExtra("extra_screenshot_path", picturePath);
                context.startActivity(screenshotIntent);
            } else if (intent.getAction().equals(VIDEO_AVAILABLE_BROADCAST)) {
                String videoPath = intent.getStringExtra("path");
                Log.d(TAG, "Video: " + videoPath);

                // Video result: recording is over however it ended, so the timer stops and the
                // state flags return to idle before the branch below.
                if (_RecordTimer != null) {
                    _RecordTimer.cancel();
                    _RecordTimer.purge();
                }
                _Recording = false;

                _OmplayButtonImageView.setImageResource(ResUtil.getDrawable(context, "omp_btn_tool_record"));
                _StoppedRecording = false;

                // stopRecording stored whether this stop was forced. The flag is read and cleared
                // at once so it applies to this one video only.
                boolean wasCancelled = OmpPreferences.getVideoRecordingWasCancelled(context);
                OmpPreferences.setPrefVideoRecordingWasCancelled(context, false);

                // Forced stop: the file is deleted, the idle label comes back and the recovery
                // path is emptied, so hasVideoToRecover returns false for it.
                if (wasCancelled) {
                    File video = new File(videoPath);
                    if (video.exists()) {
                        video.delete();
                    }
                    _OmplayButtonTextView.setText(ResUtil.getString(context, "omp_button_record_video"));
                    if (_IsBaidu) {
                        _OmplayButtonTextView.setVisibility(View.GONE);
                    }
                    if (_OmplayButtonContainer != null) {
                        _OmplayButtonContainer.setEnabled(true);
                    }
                    OmpPreferences.setVideoPathToRecover(context, "");
                } else {
                    // Normal stop: the button is left disabled and the editor is opened on the new
                    // video. Nothing in this receiver enables the button again.
                    if (_OmplayButtonContainer != null) {
                        _OmplayButtonContainer.setEnabled(false);
                    }

                    Intent videoEditIntent = new Intent(context, VideoEditorActivity.class);
					videoEditIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    videoEditIntent.putExtra("extra_video_path", videoPath);
                    context.startActivity(videoEditIntent);
                }
            } else {
                Log.e(TAG, "unknown broadcast: " + intent.getAction());
            }
        }
    };

    /**
     * Stores the inputs only; views, receivers and the Handler are created in setup. With
     * usePhoneOverlay the activity is dropped, so every window goes to the system manager.
     */
    public OverlayBarService(Context applicationContext, Activity activity, boolean usePhoneOverlay) {
        this.context = applicationContext;
        this.usePhoneOverlay = usePhoneOverlay;
        if (!usePhoneOverlay) {
            this.activity = activity;
        } else {
            this.activity = null;
        }
    }

    /**
     * Copies the host activity's fullscreen state into window flags for the overlay windows.
     * FLAG_FULLSCREEN is set when the activity window has FEATURE_NO_TITLE or its decor hides the
     * status bar, and another flag bit is added when the decor hides navigation. Without an
     * activity it returns 0.
     */
    private int getFullscreen() {
        if (activity == null) {
            return 0;
        }
        int fullscreenFlag = 0;
        Window window = activity.getWindow();
        fullscreenFlag |= window.hasFeature(Window.FEATURE_NO_TITLE) ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0;
        View decorView = window.getDecorView();
        if (decorView != null) {
            int systemUiVisibility = decorView.getSystemUiVisibility();
            fullscreenFlag |= (systemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 ? 0 : 0x08000000;
            fullscreenFlag |= (systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        return fullscreenFlag;
    }

    public void setup() {
        // Get the config flavor
        String flavor = context.getString(ResUtil.getString(context, "omp_config_flavor"));
        // The flavor is read first because the label visibility, and the shortcut scale used
        // later, depend on _IsBaidu.
        if (flavor.equals("baidu")) {
            _IsBaidu = true;
            _ShortcutScaleFactor = 1.0f;
        } else {
            _IsBaidu = false;
            _ShortcutScaleFactor = 1.2f;
        }

        // Must come before the Omlet calls at the end of this method and before any event report.
        _OmletHelper = OmletApiManager.getInstance();
        _MaxVideoLengthMs = RecorderConfigUtil.getVideoMaxLengthMs(context);
        handler = new Handler();

        // Turn on record if was recording
        Initializer.resumeRecording();
        // resumeRecording runs before isRecording so that a recording paused by an earlier
        // teardown counts as running. In that case the button starts in VIDEO and the timer is
        // restarted below. Otherwise the stored resume length is set to 0 so it cannot inflate the
        // next recording's time.
        _Recording = Initializer.isRecording();
        if (_Recording) {
            // Provisional: loadLocalData later in this method replaces _ActionState with the
            // stored value.
            _ActionState = ActionState.VIDEO;
            _ResumeRecording = true;
        } else {
            OmpPreferences.setVideoToResumeLength(context, 0);
        }

        // Example: if the last teardown stored 42000 ms, the timer display starts at 42 s instead
        // of 0.
        _ToResumeVideoLength = OmpPreferences.getVideoToResumeLength(context);

        // TYPE_PHONE for a system-wide overlay, TYPE_APPLICATION when attached to the activity,
        // and TYPE_TOAST when no activity is available.
        if (usePhoneOverlay) {
            _LayoutParamsTYPE = WindowManager.LayoutParams.TYPE_PHONE;
        } else if (activity != null) {
            _LayoutParamsTYPE = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else {
            _LayoutParamsTYPE = WindowManager.LayoutParams.TYPE_TOAST;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _OmplayButtonContainer = inflater.inflate(ResUtil.getLayout(context, "omp_omplay_button"), null);
        _OmplayButtonTextView = (TextView) _OmplayButtonContainer.findViewById(ResUtil.getId(context, "text_view_omplay_button"));
        _OmplayButtonImageView = (ImageView) _OmplayButtonContainer.findViewById(ResUtil.getId(context, "image_view_omplay_button"));
        _OmplayButtonCounterTextView = (TextView) _OmplayButtonContainer.findViewById(ResUtil.getId(context, "text_view_omplay_button_counter"));
        // _ActionState is still null here unless resuming, and null is not VIDEO, so the badge
        // starts hidden.
        updateCounterVisibility();
        // The resume case starts the timer here because the start broadcast will not, since
        // _ResumeRecording is true.
        if (_ResumeRecording) {
            startTimer();
        }

        // WRAP_CONTENT window that is NOT_FOCUSABLE, so key input stays with the app underneath
        // while the button still takes touches.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                _LayoutParamsTYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | getFullscreen(),
                PixelFormat.TRANSLUCENT);

        _OmplayButtonContainer.setOnTouchListener(_OnTouchListener);

        // Origin is the top-left corner, so params.x and params.y are screen offsets. The 0/100
        // position is replaced by loadLocalData below.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

        // Background window is added before the button; it must exist before the first touch,
        // because ACTION_DOWN resizes it.
        addOverlayBackground();
        getWindowManager().addView(_OmplayButtonContainer, params);
        _PopupState = PopupState.BUTTON_FULL;

        // _RecordingControlsEnabled is false until setRecordingControlsEnabled runs, so the button
        // starts hidden.
        _OmplayButtonContainer.setVisibility(_RecordingControlsEnabled ? View.VISIBLE : View.GONE);

        // Needs params and the button window in place, because it writes the stored position into
        // params and updates the layout.
        loadLocalData();

        IntentFilter filter = new IntentFilter();
        filter.addAction(VIDEO_START_RECORDING);
        registerAppReceiver(_OnRecordStartReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(VIDEO_CANCELLED_BROADCAST);
        registerAppReceiver(_OnRecordingCancelReceiver, filter);

        // Begin listening for video available message
        filter = new IntentFilter();
        // A single receiver handles both result actions and tells them apart by action.
        filter.addAction(VIDEO_AVAILABLE_BROADCAST);
        filter.addAction(SCREENSHOT_AVAILABLE_BROADCAST);
        registerAppReceiver(_ScreenshotVideoBroadcastReceiver, filter);

        _OmletHelper.connect(context);

        // check and update video max length
        _OmletHelper.run(new ServiceRunnable<OmletApi>() {
            @Override
            public void run(OmletApi api) {
                // Runs the fetch only when the preferences say the stored max length is out of
                // date.
                if (!OmpPreferences.needsVideoMaxLengthMsUpdate(context)) {
                    return;
                }

                LDProtocols.LDGetStandardPostTagsResponse tagResponse = null;
                try {
                    // On a LongdanException the trace is printed and tagResponse stays null, which
                    // takes the early return below.
                    tagResponse = ((OmlibService) api).getLdClient().Games.getStandardPostTags();
                } catch (LongdanException e) {
                    e.printStackTrace();
                }

                if (tagResponse == null || tagResponse.MaxVideoLength == null) {
                    return;
                }

                // MaxVideoLength is treated as minutes. For example, 5 becomes 5 × 60 × 1000 =
                // 300000 ms, which is stored and also used at once by running timers.
                long maxLengthMs = (long) (tagResponse.MaxVideoLength * 60.0 * 1000.0);
                OmpPreferences.setPrefVideoMaxLengthMs(context, maxLengthMs);
                _MaxVideoLengthMs = maxLengthMs;
            }
        });
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33, receivers for non-system broadcasts must state whether they are exported.
        // Not exported means only this app can deliver to them; older versions use the plain
        // overload.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * touchId identifies the current touch so that a pending
     * ShowRecordingControlsCallback from an earlier touch is ignored.
     */
    final long TAP_DURATION = 200;
    /**
     * ACTION_UP increments it. A ShowRecordingControlsCallback posted at ACTION_DOWN therefore
     * runs only if no release has happened in the TAP_DURATION (200 ms) since.
     */
    long touchId;

    /**
     * Drives the button: a press prepares the shortcut windows, holding 200 ms reveals them,
     * moving past 200 ms drags the button, and releasing either acts on a shortcut, performs a tap
     * or snaps the button to an edge.
     */
    View.OnTouchListener _OnTouchListener = new View.OnTouchListener() {
        // Button position, finger raw position and time captured at ACTION_DOWN. Later events
        // measure from these.
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;
        private long initialTime;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Screen size is fetched on every event for the edge snap on release.
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);

            long currentTime = System.currentTimeMillis();
            boolean touchedShortcut = false;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each press stretches the still-invisible background, re-adds the transparent
                // shortcut bar and remembers the start position for
                // moveButtonToLocationBeforeDrag.
                _TouchActionUp = false;
                maxOverlayBackground();
                addShortcutControls();
                saveButtonLocationBeforeDrag(params.x, params.y);
                initialX = params.x;
                initialY = params.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                initialTime = currentTime;
                // Reveals the shortcuts after TAP_DURATION unless this touch has ended by then;
                // the current touchId tags the callback.
                _OmplayButtonContainer.postDelayed(
                        new ShowRecordingControlsCallback(touchId),
                        TAP_DURATION);
                return true;
            case MotionEvent.ACTION_UP:
                _TouchActionUp = true;
                // Invalidates the callback posted at ACTION_DOWN if the release came first.
                touchId++;
                if (_OverlayBackgroundVisible) {
                    // Raw screen coordinates are tested against each shortcut's on-screen bounds;
                    // shortcuts hidden with GONE never match.
                    if (checkCoordinatesContains(_ShortcutRecord, event.getRawX(), event.getRawY())) {
                        setActionState(ActionState.VIDEO);
                        touchedShortcut = true;
                    } else if (checkCoordinatesContains(_ShortcutCamera, event.getRawX(), event.getRawY())) {
                        // Camera shortcut: if a video is still waiting to be recovered, the dialog
                        // opens instead of switching to SCREENSHOT, and touchedShortcut stays
                        // false.
                        if (hasVideoToRecover()) {
                            // show unuploaded video
                            showUnuploadedVideoDialog();
                        } else {
                            setActionState(ActionState.SCREENSHOT);
                            touchedShortcut = true;
                        }
                    } else if (checkCoordinatesContains(_ShortcutTrash, event.getRawX(), event.getRawY())) {
                        // Trash: controls are turned off through the SDK and the button is hidden
                        // right away.
                        OmletGameSDK.setRecordingControlsEnabled(context, false);
                        touchedShortcut = true;
                        _OmplayButtonContainer.setVisibility(View.INVISIBLE);
                    }

                    // Any release while the bar is shown fades it out, whether or not a shortcut
                    // was hit.
                    fadeOutBackground();
                }

                // Tap test: under TAP_DURATION and signed raw deltas under 15 px. Example: down at
                // t=1000 and up at t=1150 with dx=4 and dy=-2 counts as a tap.
                if (currentTime - initialTime < TAP_DURATION
                        && event.getRawX() - initialTouchX < 15
                        && event.getRawY() - initialTouchY < 15) {
                    // A tap puts back the exact start position, undoing any small movement during
                    // the tap.
                    params.x = initialX;
                    params.y = initialY;
                    updateViewLayoutSafe(_OmplayButtonContainer, params);

                    // if it reaches here, it is a click: stop the recording
                    // or perform the current action
                    if (_Recording) {
                        stopRecording(false /* forceCancel */);
                    } else {
                        performActionState();
                    }
                } else {
                    if (touchedShortcut) {
                        // move the button back to initial position
                        params.x = initialX;
                        // Released on a shortcut: the button returns to where the press began
                        // instead of snapping.
                        params.y = initialY;
                    } else if (params.x < (size.x - _OmplayButtonContainer.getWidth()) / 2){
                        params.x = 0;
                    } else {
                        params.x = size.x - _OmplayButtonContainer.getWidth();
                    }
                }

                if (!_Recording) {
                }

                updateViewLayoutSafe(_OmplayButtonContainer, params);

                // Only idle graphics are refreshed here; while recording, startRecording and the
                // timer set the stop icon and the time label.
                if (!_Recording) {
                    modifyButtonGraphic();
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                _TouchActionUp = false;

                // For the first TAP_DURATION the button stays put, so a quick tap does not jitter.
                // After that it follows the finger by the raw offset from the press.
                if (currentTime - initialTime > TAP_DURATION) {
                    // if the finger has been moving for some time, assume not a click,
                    // change the location of the button to follow it.
                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                }

                // Highlights the shortcut under the finger even before the bar is visible. The
                // shortcut views exist from the press, because addShortcutControls ran at
                // ACTION_DOWN.
                if (checkCoordinatesContains(_ShortcutRecord, event.getRawX(), event.getRawY())) {
                    highlightShortcutRecord();
                } else if (checkCoordinatesContains(_ShortcutCamera, event.getRawX(), event.getRawY())) {
                    highlightShortcutCamera();
                } else if (checkCoordinatesContains(_ShortcutTrash, event.getRawX(), event.getRawY())) {
                    highlightShortcutTrash();
                } else {
                    highlightShortcutNone();
                }

                updateViewLayoutSafe(_OmplayButtonContainer, params);

                return true;
            }
            // Other actions, such as ACTION_CANCEL, are not consumed and leave the windows as they
            // are.
            return false;
        }
    };

    /**
     * Show the overlay background and shortcuts when the finger stays on the button for certain time 
     *
     */
    class ShowRecordingControlsCallback implements Runnable {
        /**
         * The touchId current when the press was posted; run compares it with the outer field.
         */
        final long touchId;
        public ShowRecordingControlsCallback(
                long touchId) {
            this.touchId = touchId;
        }
        public void run() {
            // Skipped if the bar is already showing or a recording is running. While recording, a
            // hold therefore leaves the shortcuts hidden and only drags.
            if (_OverlayBackgroundVisible || _Recording) {
                return;
            }
            if (touchId != OverlayBarService.this.touchId) {
                return;
            }
            fadeInBackground();
        }
    }

    /**
     * Replaces any existing background window with a new 1x1 one that is NOT_TOUCHABLE. Its view
     * is made transparent unless attached as TYPE_APPLICATION, and held at alpha 0 until
     * fadeInBackground.
     */
    private void addOverlayBackground() {
        if (_OverlayBackgroundContainer != null) {
            getWindowManager().removeView(_OverlayBackgroundContainer);
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _OverlayBackgroundContainer = inflater.inflate(ResUtil.getLayout(context, "omp_overlay_background"), null);
        _OverlayBackground = _OverlayBackgroundContainer.findViewById(ResUtil.getId(context, "background"));
        if (_LayoutParamsTYPE != WindowManager.LayoutParams.TYPE_APPLICATION) {
            _OverlayBackground.setBackgroundColor(Color.TRANSPARENT);
        }
        _OverlayBackgroundVisible = false;

        WindowManager.LayoutParams backgroundParams = new WindowManager.LayoutParams(1, 1,
                _LayoutParamsTYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | getFullscreen(),
                PixelFormat.TRANSLUCENT);

        getWindowManager().addView(_OverlayBackgroundContainer, backgroundParams);
        // A zero-length 0→0 alpha animation with fill-after keeps the view invisible without
        // changing its visibility.
        AlphaAnimation transAnimation = new AlphaAnimation(0, 0);
        transAnimation.setDuration(0);
        transAnimation.setFillAfter(true);
        _OverlayBackground.startAnimation(transAnimation);
    }

    /**
     * Stretches the background over the whole screen but keeps it NOT_TOUCHABLE, so touches still
     * reach the button and the app. The view stays GONE until fadeInBackground's start listener
     * shows it.
     */
    private void maxOverlayBackground() {
        WindowManager.LayoutParams backgroundParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                _LayoutParamsTYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | getFullscreen(),
                PixelFormat.TRANSLUCENT);
        _OverlayBackground.setVisibility(View.GONE);
        updateViewLayoutSafe(_OverlayBackgroundContainer, backgroundParams);
    }

    /**
     * Shrinks the background back to 1x1; it runs from the fade-out end listener, and only after
     * the finger is up.
     */
    private void minOverlayBackground() {
        WindowManager.LayoutParams backgroundParams = new WindowManager.LayoutParams(
                1, 1,
                _LayoutParamsTYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | getFullscreen(),
                PixelFormat.TRANSLUCENT);

        updateViewLayoutSafe(_OverlayBackgroundContainer, backgroundParams);
    }

    /**
     * First call inflates and caches the shortcut views. Later calls remove the cached window
     * first, because adding a view that is already attached would fail.
     */
    private void addShortcutControls() {
        if (_OverlayShortcutBarContainer == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _OverlayShortcutBarContainer = inflater.inflate(ResUtil.getLayout(context, "omp_overlay_shortcut_bar"), null);
            _OverlayShortcutBar = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context, "shortcut_bar"));
            _ShortcutRecord = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context, "shortcut_record"));
            _ShortcutCamera = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context, "shortcut_camera"));
            _ShortcutTrash = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context, "shortcut_trash"));
            _ShortcutRecordBackground = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context, "shortcut_record_background"));
            _ShortcutCameraBackground = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context, "shortcut_camera_background"));
            _ShortcutTrashBackground = _OverlayShortcutBarContainer.findViewById(ResUtil.getId(context, "shortcut_trash_background"));
        } else {
            removeViewSafe(_OverlayShortcutBarContainer);
        }

        WindowManager.LayoutParams backgroundParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                _LayoutParamsTYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | getFullscreen(),
                PixelFormat.TRANSLUCENT);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The bar is placed by a y offset of the screen height minus 100.
        backgroundParams.y = size.y - 100;

        getWindowManager().addView(_OverlayShortcutBarContainer, backgroundParams);

        // Added fully transparent; fadeInBackground animates it to opaque, and fadeOutBackground's
        // end listener removes the window again.
        AlphaAnimation transAnimation = new AlphaAnimation(0, 0);
        transAnimation.setDuration(0);
        transAnimation.setFillAfter(true);
        _OverlayShortcutBar.startAnimation(transAnimation);
    }

    /**
     * Hit test on screen coordinates. Width and height are multiplied by the current scale, so a
     * highlighted shortcut has larger bounds. Example: at loc (100, 1800), width 80 and scale 1.2,
     * x from 100 to 196 matches.
     */
    private boolean checkCoordinatesContains(View view, float x, float y) {
        if (view.getVisibility() == View.GONE) {
            return false;
        }
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        if (x < loc[0] ||
                x > loc[0] + view.getWidth() * view.getScaleX() ||
                y < loc[1] ||
                y > loc[1] + view.getHeight() * view.getScaleY()) {
            return false;
        }

        return true;
    }

    private boolean _IsBaidu;

    /**
     * Each highlight method gives one shortcut the selected frame and the others the normal frame,
     * and enlarges only that shortcut. highlightShortcutNone resets all three scales to 1.
     */
    private void highlightShortcutRecord() {
        _ShortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_record_selected_bg"));
        _ShortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_screenshot_normal_bg"));
        _ShortcutTrashBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_close_normal_bg"));
        _ShortcutRecord.setScaleX(_ShortcutScaleFactor);
        _ShortcutRecord.setScaleY(_ShortcutScaleFactor);
    }

    private void highlightShortcutCamera() {
        _ShortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_record_normal_bg"));
        _ShortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_screenshot_selected_bg"));
        _ShortcutTrashBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_close_normal_bg"));
        _ShortcutCamera.setScaleX(_ShortcutScaleFactor);
        _ShortcutCamera.setScaleY(_ShortcutScaleFactor);
    }

    private void highlightShortcutTrash() {
        _ShortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_record_normal_bg"));
        _ShortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_screenshot_normal_bg"));
        _ShortcutTrashBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_close_selected_bg"));
        _ShortcutTrash.setScaleX(_ShortcutScaleFactor);
        _ShortcutTrash.setScaleY(_ShortcutScaleFactor);
    }

    private void highlightShortcutNone() {
        _ShortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_record_normal_bg"));
        _ShortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_screenshot_normal_bg"));
        _ShortcutTrashBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_close_normal_bg"));
        _ShortcutRecord.setScaleX(1.0f);
        _ShortcutRecord.setScaleY(1.0f);
        _ShortcutCamera.setScaleX(1.0f);
        _ShortcutCamera.setScaleY(1.0f);
        _ShortcutTrash.setScaleX(1.0f);
        _ShortcutTrash.setScaleY(1.0f);
    }

    /**
     * The shortcut for the current action is hidden, since choosing it would change nothing. Trash
     * appears only when an action is set.
     */
    private void updateShortcutsViewState() {
        switch (_ActionState) {
        case VIDEO:
            // only allow taking screenshot and turn off
            _ShortcutRecord.setVisibility(View.GONE);
            _ShortcutCamera.setVisibility(View.VISIBLE);
            _ShortcutTrash.setVisibility(View.VISIBLE);
            break;
        case SCREENSHOT:
            // only allow recording video and turn off
            _ShortcutRecord.setVisibility(View.VISIBLE);
            _ShortcutCamera.setVisibility(View.GONE);
            _ShortcutTrash.setVisibility(View.VISIBLE);
            break;
        case NOTHING:
            // allow recording video and taking screenshot
            _ShortcutRecord.setVisibility(View.VISIBLE);
            _ShortcutCamera.setVisibility(View.VISIBLE);
            _ShortcutTrash.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Fades the background and the bar from 0 to 1 over 200 ms. The background's visibility is
     * restored at the animation start because maxOverlayBackground set it to GONE. The visible
     * flag is set at once, not when the fade ends.
     */
    private void fadeInBackground() {
        updateShortcutsViewState();

        AlphaAnimation transAnimation = new AlphaAnimation(0, 1);
        transAnimation.setDuration(200);
        transAnimation.setFillAfter(true);
        transAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                _OverlayBackground.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // do nothing
            }
        });
        _OverlayBackground.startAnimation(transAnimation);

        AlphaAnimation barAnimation = new AlphaAnimation(0, 1);
        barAnimation.setDuration(200);
        barAnimation.setFillAfter(true);
        _OverlayShortcutBar.startAnimation(barAnimation);
        _OverlayBackgroundVisible = true;
    }

    /**
     * Fades both views out over 200 ms and clears the visible flag at once. When the fade ends,
     * the background shrinks only if the finger is up, and the bar window is removed.
     */
    private void fadeOutBackground() {
        AlphaAnimation transAnimation = new AlphaAnimation(1, 0);
        transAnimation.setDuration(200);
        transAnimation.setFillAfter(true);
        transAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (_TouchActionUp) {
                    minOverlayBackground();
                }
            }
        });
        _OverlayBackground.startAnimation(transAnimation);

        AlphaAnimation barAnimation = new AlphaAnimation(1, 0);
        barAnimation.setDuration(200);
        barAnimation.setFillAfter(true);
        barAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if (_OverlayShortcutBarContainer != null) {
                    removeViewSafe(_OverlayShortcutBarContainer);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
        _OverlayShortcutBar.startAnimation(barAnimation);
        _OverlayBackgroundVisible = false;
    }

    /**
     * Cancels the fade timer and drops its queued tasks.
     */
    private void clearFadeTimer() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer.purge();
        }
    }

    /**
     * After activeDuration ms, on the Handler thread, snaps the button to the edge of the half of
     * the screen it is on. On the left edge the label is mirrored with scaleX -1. Timer.schedule
     * throws IllegalStateException on a cancelled timer; the catch logs it.
     */
    private void scheduleFadeTimer(final WindowManager.LayoutParams params) {
        try {
            fadeTimer = new Timer();
            fadeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Point size = new Point();
                            getWindowManager().getDefaultDisplay().getSize(size);
                            if (params.x < size.x / 2) {
                                params.x = 0;
                                _OmplayButtonTextView.setScaleX(-1);
                            } else {
                                params.x = size.x - _OmplayButtonContainer.getWidth();
                                _OmplayButtonTextView.setScaleX(1);
                            }

                            _OmplayButtonTextView.setBackgroundResource(ResUtil.getDrawable(context, "omp_om_button_idle"));
                            updateViewLayoutSafe(_OmplayButtonContainer, params);
                        }
                    });
                }
            }, activeDuration);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error in scheduling Omlet button fade: " + e.getMessage());
        }
    }

    /**
     * Example: started at 10000, now 25000, resumed length 42000 → 15000 + 42000 = 57000 ms.
     */
    long getEstimatedVideoLengthMs() {
        return (System.currentTimeMillis() - _RecordStartTime) + _ToResumeVideoLength;
    }

    /**
     * Exceptions from the window manager, such as a view that is not attached, are caught and
     * logged here.
     */
    private void removeViewSafe(View v) {
        try {
            getWindowManager().removeViewImmediate(v);
        } catch (Exception e) {
            Log.i(TAG, "failed to clear window " + activity);
        }
    }

    private void updateViewLayoutSafe(View v, WindowManager.LayoutParams params) {
        try {
            getWindowManager().updateViewLayout(v, params);
        } catch (Exception e) {
            Log.i(TAG, "failed to update layout params " + activity);
        }
    }

    /**
     * Removes all three windows and the tutorial, then pauses the recorder. setup will resume it
     * and continue the time from the stored length. unregisterReceiver throws
     * IllegalArgumentException for a receiver never registered, so setup must have run first.
     */
    public void teardown() {
        if (_OverlayShortcutBarContainer != null) {
            removeViewSafe(_OverlayShortcutBarContainer);
        }
        if (_OverlayBackgroundContainer != null) {
            removeViewSafe(_OverlayBackgroundContainer);
        }
        if (_OmplayButtonContainer != null) {
            removeViewSafe(_OmplayButtonContainer);
        }
        getTutorialHelper().removeTutorial();
        Initializer.pauseRecording();
        context.unregisterReceiver(_OnRecordStartReceiver);
        context.unregisterReceiver(_OnRecordingCancelReceiver);
        context.unregisterReceiver(_ScreenshotVideoBroadcastReceiver);

        // Unless a stop is pending, the elapsed length is stored so the next setup starts its
        // timer display from it.
        if (!_StoppedRecording) {
            OmpPreferences.setVideoToResumeLength(context, getEstimatedVideoLengthMs());
        }
        cancelRecordTimer();
        _OmletHelper.disconnect(context);

        saveLocalData();
    }

    /**
     * Disabling remembers the action and enabling restores it, so a hide/show cycle keeps the
     * button's mode. Disabling during a recording force-cancels it, so the video-available
     * receiver deletes the file.
     */
    public void setRecordingControlsEnabled(Context context, boolean enabled) {
        _RecordingControlsEnabled = enabled;
        if (_RecordingControlsEnabled) {
            if (_PreviousActionState != null) {
                _ActionState = _PreviousActionState;
            }
        } else {
            _PreviousActionState = _ActionState;
        }
        modifyButtonGraphic();
        // The tutorial takes the place of the visibility update the first time controls are
        // enabled; finishTutorial shows the button when it ends.
        if (!OmpPreferences.getTutorialOverlayBarPref(context) && _RecordingControlsEnabled) {
            getTutorialHelper().showTutorial();
        } else {
            _OmplayButtonContainer.post(_UpdateUiRunnable);
        }
        if (_Recording && !enabled) {
            stopRecording(true);
        }
    }

    /**
     * Posted to the button so visibility changes in the view's message queue order.
     */
    Runnable _UpdateUiRunnable = new Runnable() {
        @Override
        public void run() {
            _OmplayButtonContainer.setVisibility(_RecordingControlsEnabled ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * The event is reported only when already connected. The SCREENSHOT broadcast is sent either
     * way, and its file arrives later as SCREENSHOT_AVAILABLE.
     */
    public void takeScreenshot() {
        // Send report event
        if (_OmletHelper.isConnected()) {
            _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                @Override
                public void run(OmletApi api) {
                    EventReportUtil.sendEvent((OmlibService) api, context.getString(ResUtil.getString(context, "omp_config_flavor")), "click_Screenshot");
                }
            });
        }
        Intent screenshotIntent = new Intent();
        screenshotIntent.setAction("omlet.eldaro.SCREENSHOT");
        screenshotIntent.setPackage(context.getPackageName());
        context.sendBroadcast(screenshotIntent);
    }

    private boolean isAudioPermissionAllowed() {
        return true;
    }

    public void startRecording() {
        // Warn the user if they are out of space
        if (Environment.getExternalStorageDirectory().getUsableSpace() < Misc.MIN_STORAGE_SPACE_TO_LEAVE_BYTES) {
            Toast.makeText(context, ResUtil.getString(context, "omp_overlayBarService_out_of_space"), Toast.LENGTH_SHORT).show();
            return;
        }

        if (_OmletHelper.isConnected()) {
            _OmletHelper.run(new ServiceRunnable<OmletApi>() {
                @Override
                public void run(OmletApi api) {
                    EventReportUtil.sendEvent((OmlibService) api, context.getString(ResUtil.getString(context, "omp_config_flavor")), "click_Recording");
                }
            });
        }

        // A new recording carries nothing over from a resumed one: its start answer starts the timer.
        _ResumeRecording = false;
        _ToResumeVideoLength = 0;
        Initializer.setAudioEnabled(isAudioPermissionAllowed());

        Intent startVideoIntent = new Intent();
        startVideoIntent.setAction("omlet.eldaro.START");
        startVideoIntent.setPackage(context.getPackageName());
        context.sendBroadcast(startVideoIntent);
        // Disabled until VIDEO_START_RECORDING or VIDEO_CANCELLED re-enables it. The icon and
        // label switch to recording at once, before the recorder confirms.
        _OmplayButtonContainer.setEnabled(false);
        Toast.makeText(context, context.getString(ResUtil.getString(context, "omp_overlayBarService_recording_started")), Toast.LENGTH_SHORT)
        .show();
        _Recording = true;

        _OmplayButtonImageView.setImageResource(ResUtil.getDrawable(context, "omp_btn_tool_stop"));
        _OmplayButtonTextView.setText(UIHelper.formatVideoTime(0));
        _OmplayButtonTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Stops requested before this length are refused with a toast unless forced.
     */
    private static final int MIN_VIDEO_RECORD_LENGTH_MS = 3000;
    private Toast _ShowingToast;

    /**
     * The forceCancel flag is stored first so the video-available receiver knows to delete the
     * result. Example: at 2400 ms a normal stop is refused with a message showing 3000/1000 = 3,
     * and the recording continues.
     */
    public void stopRecording(boolean forceCancel) {
        OmpPreferences.setPrefVideoRecordingWasCancelled(context, forceCancel);
        if (getEstimatedVideoLengthMs() < MIN_VIDEO_RECORD_LENGTH_MS && !forceCancel) {
            // Cancels the previous too-short toast so repeated taps do not queue several.
            if (_ShowingToast != null) {
                _ShowingToast.cancel();
            }
            _ShowingToast = Toast.makeText(context, String.format(context.getString(ResUtil.getString(context,"omp_video_length_too_short_dialog_description")), MIN_VIDEO_RECORD_LENGTH_MS / 1000), Toast.LENGTH_SHORT);
            _ShowingToast.show();
        } else {
            // _Recording is cleared now, but _StoppedRecording stays true until the file arrives,
            // which keeps the "saving" label.
            _StoppedRecording = true;
            _OmplayButtonContainer.setEnabled(false);
            _Recording = false;
            Intent stopVideoIntent = new Intent();
            stopVideoIntent.setAction("omlet.eldaro.STOP");
            stopVideoIntent.setPackage(context.getPackageName());
            context.sendBroadcast(stopVideoIntent);
            cancelRecordTimer();
        }
    }

    private void cancelRecordTimer() {
        if (_RecordTimer != null) {
            _RecordTimer.cancel();
            _RecordTimer.purge();
        }
    }

    private long getExternalStorageFreeSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * Runs on the Timer thread and posts all view work to the Handler. Each tick shows the elapsed
     * time, stops the recording if disk space runs out once past 3 s, and shows the too-long hint
     * once.
     */
    class RecordTimerTask extends TimerTask {
        long mEstimatedVideoLengthMs;
        /**
         * Kept per task instance, so each startTimer call gives a fresh hint.
         */
        boolean isHintShown = false;

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mEstimatedVideoLengthMs = getEstimatedVideoLengthMs();
                    _OmplayButtonTextView.setText(UIHelper.formatVideoTime(mEstimatedVideoLengthMs));

                    // Stop recording and warn the user if they are out of space
                    if (mEstimatedVideoLengthMs > MIN_VIDEO_RECORD_LENGTH_MS &&
                            _VideoFile != null && !Misc.hasEnoughDiskSpace(_VideoFile, false)) {
                        // A normal stop is used here; because the length is past 3 s by then, it
                        // is never refused.
                        stopRecording(false /* forceCancel */);
                        Toast.makeText(context, ResUtil.getString(context, "omp_overlayBarService_out_of_space"), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isHintShown && mEstimatedVideoLengthMs > _MaxVideoLengthMs) {
                        isHintShown = true;
                        Toast.makeText(context, String.format(context.getString(ResUtil.getString(context,"omp_video_length_too_long_dialog_description")), UIHelper.formatTimeToMinutesSecondsString(context, _MaxVideoLengthMs)), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Hides the floating button and records MENU_OPTIONS; dismissPopup shows the button again.
     */
    public void showPopup() {
        WindowManager.LayoutParams popupParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                _LayoutParamsTYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        popupParams.gravity = Gravity.CENTER;
        _PopupState = PopupState.MENU_OPTIONS;
        _OmplayButtonContainer.setVisibility(View.GONE);
        _PopupState = PopupState.MENU_OPTIONS;
    }

    public void dismissPopup() {
        _OmplayButtonContainer.setVisibility(View.VISIBLE);
        _PopupState = PopupState.BUTTON_FULL;
    }

    /**
     * Pair used by teardown and setup: position and action are written to and read from the prefs
     * file.
     */
    public void saveLocalData() {
        saveOverlayButtonPosition();
        saveButtonActionState();
    }

    public void loadLocalData() {
        loadOverlayButtonPosition();
        loadButtonActionState();
    }

    public void saveButtonActionState() {
        // commit writes synchronously, so the value is on disk when teardown returns.
        SharedPreferences pref = context.getSharedPreferences(Prefs.OVERLAY_BAR_PREFS, 0);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(Prefs.OVERLAY_BUTTON_ACTION, _ActionState.toString());
        ed.commit();
    }

    public void loadButtonActionState() {
        SharedPreferences pref = context.getSharedPreferences(Prefs.OVERLAY_BAR_PREFS, 0);
        // Defaults to VIDEO. Any stored value other than "SCREENSHOT", including "NOTHING", also
        // maps to VIDEO.
        String enumString = pref.getString(Prefs.OVERLAY_BUTTON_ACTION, ActionState.VIDEO.toString());
        if (enumString.equals("VIDEO")) {
            setActionState(ActionState.VIDEO);
        } else if (enumString.equals("SCREENSHOT")) {
            setActionState(ActionState.SCREENSHOT);
        } else {
            setActionState(ActionState.VIDEO);
        }
    }

    public void saveOverlayButtonPosition() {
        // Stores the current params offsets, including any snap applied since the last drag.
        int x = params.x;
        int y = params.y;
        SharedPreferences pref = context.getSharedPreferences(Prefs.OVERLAY_BAR_PREFS, 0);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(Prefs.OVERLAY_BUTTON_CONTAINER_X, x);
        ed.putInt(Prefs.OVERLAY_BUTTON_CONTAINER_Y, y);
        ed.commit();
    }

    public void loadOverlayButtonPosition() {
        SharedPreferences pref = context.getSharedPreferences(Prefs.OVERLAY_BAR_PREFS, 0);
        int x = pref.getInt(Prefs.OVERLAY_BUTTON_CONTAINER_X, 0);
        // With no saved position the button appears at (0, 200).
        int y = pref.getInt(Prefs.OVERLAY_BUTTON_CONTAINER_Y, 200);
        params.x = x;
        params.y = y;
        updateViewLayoutSafe(_OmplayButtonContainer, params);
    }

    /**
     * Stored at each press; moveButtonToLocationBeforeDrag puts the button back there.
     */
    private void saveButtonLocationBeforeDrag(int x, int y) {
        buttonXbeforeDrag = x;
        buttonYbeforeDrag = y;
    }

    private void clearButtonLocationBeforeDrag() {
        buttonXbeforeDrag = 0;
        buttonYbeforeDrag = 0;
    }

    public void moveButtonToLocationBeforeDrag() {
        params.x = buttonXbeforeDrag;
        params.y = buttonYbeforeDrag;
        updateViewLayoutSafe(_OmplayButtonContainer, params);
    }

    ActionState _PreviousActionState;
    ActionState _ActionState;

    /**
     * Every change of action redraws the button and re-checks the recovery badge.
     */
    public void setActionState(ActionState actionState) {
        this._ActionState = actionState;
        modifyButtonGraphic();
    }

    private void modifyButtonGraphic() {
        // Update the main button
        if (_ActionState == ActionState.NOTHING) {
            // NOTHING leaves the icon and label as they were.
            modifyButtonGraphicNothing();
        } else if (_ActionState == ActionState.VIDEO) {
            modifyButtonGraphicVideo();
        } else if (_ActionState == ActionState.SCREENSHOT) {
            modifyButtonGraphicScreenshot();
        }

        updateCounterVisibility();
    }

    private void modifyButtonGraphicNothing() {
        // do nothing
    }

    /**
     * While a stop is pending the icon is already the record icon, but the label reads "saving"
     * until the video-available broadcast clears _StoppedRecording.
     */
    private void modifyButtonGraphicVideo() {
        if (_Recording) {
            _OmplayButtonImageView.setImageResource(ResUtil.getDrawable(context, "omp_btn_tool_stop"));
            if (_IsBaidu) {
                _OmplayButtonTextView.setVisibility(View.VISIBLE);
            }
        } else {
            _OmplayButtonImageView.setImageResource(ResUtil.getDrawable(context, "omp_btn_tool_record"));
            if (_IsBaidu && !_StoppedRecording) {
                _OmplayButtonTextView.setVisibility(View.GONE);
            }
        }

        if (_StoppedRecording) {
            _OmplayButtonTextView.setText(ResUtil.getString(context, "omp_button_saving"));
        } else {
            _OmplayButtonTextView.setText(ResUtil.getString(context, "omp_button_record_video"));
        }
    }

    private void modifyButtonGraphicScreenshot() {
        _OmplayButtonImageView.setImageResource(ResUtil.getDrawable(context, "omp_btn_tool_screenshot"));
        if (_IsBaidu) {
            _OmplayButtonTextView.setVisibility(View.GONE);
        }
        _OmplayButtonTextView.setText(ResUtil.getString(context, "omp_button_screenshot"));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Video recovery
    ///////////////////////////////////////////////////////////////////////////

    private void showUnuploadedVideoDialog() {
        // Offers to open or delete the video stored for recovery. Delete passes the video's whole
        // parent directory to Misc.clearDirectory, resets the recovery preferences and hides the
        // badge.
        final String videoPath = OmpPreferences.getVideoPathToRecover(context);
        AlertDialog.Builder builder;
        if (activity != null) {
            builder = UIHelper.createCommonAlertDialogBuilder(activity);
        } else {
            builder = UIHelper.createCommonAlertDialogBuilder(context);
        }
        builder.setTitle(ResUtil.getString(context, "omp_unupload_video_dialog_title"));
        builder.setMessage(ResUtil.getString(context, "omp_unupload_video_dialog_message"));

        builder.setPositiveButton(ResUtil.getString(context, "omp_unupload_video_dialog_action_open"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Open video editor
                Intent videoEditIntent = new Intent(context, VideoEditorActivity.class);
				videoEditIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				videoEditIntent.putExtra("extra_video_path", videoPath);
                context.startActivity(videoEditIntent);
            }
        });

        builder.setNegativeButton(ResUtil.getString(context, "omp_unupload_video_dialog_action_delete"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete the video
                File video = new File(videoPath);
                if (video.exists()) {
                    Misc.clearDirectory(video.getParentFile(), null);
                }
                OmpPreferences.resetVideoRecovery(context);
                dialog.dismiss();
                updateCounterVisibility();
                Toast.makeText(context, ResUtil.getString(context, "omp_unupload_video_deleted"), Toast.LENGTH_SHORT).show();
            }
        });

        AlertDialog dialog = builder.create();

        // Without an activity the dialog needs an overlay window type. TYPE_APPLICATION is swapped
        // for TYPE_TOAST because an application window needs an activity.
        if (activity == null) {
            dialog.getWindow().setType(_LayoutParamsTYPE == WindowManager.LayoutParams.TYPE_APPLICATION
                    ? WindowManager.LayoutParams.TYPE_TOAST : _LayoutParamsTYPE);
        }

        dialog.setCancelable(true);
        dialog.show();
    }

    private void updateCounterVisibility() {
        // The badge shows only in VIDEO mode and only when a recoverable file exists.
        if (!hasVideoToRecover() || _ActionState != ActionState.VIDEO) {
            _OmplayButtonCounterTextView.setVisibility(View.GONE);
        } else {
            _OmplayButtonCounterTextView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasVideoToRecover() {
        // An empty or null path means nothing to recover. A stored path whose file is gone resets
        // the recovery preferences as a side effect.
        String videoPath = OmpPreferences.getVideoPathToRecover(context);
        if (videoPath == null || videoPath.length() == 0) {
            return false;
        }

        File video = new File(videoPath);
        if (!video.exists()) {
            OmpPreferences.resetVideoRecovery(context);
            return false;
        }

        return true;
    }


    /**
     * Called on a tap that happens while not recording; the mode decides whether to record, take a
     * screenshot or do nothing.
     */
    public void performActionState() {
        if (_ActionState == ActionState.NOTHING) {
            performActionStateNothing();
        } else if (_ActionState == ActionState.VIDEO) {
            performActionStateVideo();
        } else if (_ActionState == ActionState.SCREENSHOT) {
            performActionStateScreenshot();
        }
    }

    private void performActionStateNothing() {
        // do nothing
    }

    private void performActionStateVideo() {
        // A pending recoverable video blocks new recordings until the user opens or deletes it.
        if (!hasVideoToRecover()) {
            startRecording();
        } else {
            // show unuploaded video
            showUnuploadedVideoDialog();
        }
    }

    private void performActionStateScreenshot() {
        takeScreenshot();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Tutorial
    ///////////////////////////////////////////////////////////////////////////

    private TutorialHelper getTutorialHelper() {
        // The helper is created on first use, so teardown's removeTutorial works even if the
        // tutorial never appeared.
        if (_TutorialHelper == null) {
            _TutorialHelper = new TutorialHelper();
        }
        return _TutorialHelper;
    }

    TutorialHelper _TutorialHelper;

    /**
     * Draws a full-screen tutorial window with a mock button and shortcut bar. Page 0 loops a
     * tapping finger until the user taps OK or the mock button. Page 1 loops moving the mock
     * button onto the alternate shortcut until OK or a right-down swipe. mTutorial_page is 0, 1,
     * or -1 once ending.
     */
    class TutorialHelper {
        View _OmplayTutorialContainer;
        ImageView omplayTutorialFinger;
        TextView omplayTutorialOK;
        ImageView omplayTutorialPoint;
        ImageView omplayButtonImageView;
        TextView omplayButtonTextView;
        View omplayButtonViewGroup;
        View omplayTutorialHintContainer; 
        TextView omplayTutorialHintText;
        View overlayShortcutBar;
        View shortcutRecord;
        View shortcutCamera;
        View shortcutRecordBackground;
        View shortcutCameraBackground;
        View overlayBackground;

        CheckBox disableTutorialCheckBox;
        AnimatorSet clickFingerAnimatorSet;
        AnimatorSet clickPointAnimatorSet;
        AnimatorSet translationAnimatorSet;

        ActionState buttonState;

        int mTutorial_page = 0;

        /**
         * The window is added invisible; _UpdateTutorialUiRunnable sets the alphas and makes it
         * visible.
         */
        private void addTutorial() {
            mTutorial_page = 0;
            buttonState = ActionState.VIDEO;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _OmplayTutorialContainer = inflater.inflate(ResUtil.getLayout(context, "omp_omplay_tutorial"), null);
            omplayTutorialOK = (TextView) _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "tutorial_ok"));
            omplayTutorialOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK moves page 0 to page 1. A second OK sets -1 and cancels the translation
                    // set. AnimatorSet.cancel also calls onAnimationEnd, whose listener calls
                    // finishTutorial because the page is no longer 1.
                    if (mTutorial_page == 0) {
                        mTutorial_page = 1;
                    } else {
                        mTutorial_page = -1;
                        // cancel the translationAnimator
                        if (translationAnimatorSet != null) {
                            translationAnimatorSet.cancel();
                        }
                    }
                }
            });

            WindowManager.LayoutParams tutorialParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    _LayoutParamsTYPE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | getFullscreen(),
                    PixelFormat.TRANSLUCENT);

            getWindowManager().addView(_OmplayTutorialContainer, tutorialParams);
            _OmplayTutorialContainer.setVisibility(View.INVISIBLE);

            omplayButtonViewGroup = _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "view_group_omplay_button"));
            omplayButtonImageView = (ImageView) _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "image_view_omplay_button"));
            // The mock label is looked up only outside the "baidu" flavor, so the graphic methods
            // below check it for null.
            if (!_IsBaidu) {
                omplayButtonTextView = (TextView) _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "text_view_omplay_button"));
            }

            omplayTutorialFinger = (ImageView) _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "tutorial_finger"));
            omplayTutorialPoint = (ImageView) _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "tutorial_point"));
            omplayTutorialHintContainer = _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "tutorial_hint_container"));
            omplayTutorialHintText = (TextView) _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "tutorial_hint_text"));
            overlayBackground = _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "background"));
            if (_LayoutParamsTYPE != WindowManager.LayoutParams.TYPE_APPLICATION) {
                overlayBackground.setBackgroundColor(Color.TRANSPARENT);
            }

            overlayShortcutBar = _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "shortcut_bar"));
            shortcutRecord = _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "shortcut_record"));
            shortcutRecordBackground = _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "shortcut_record_background"));
            shortcutCamera = _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "shortcut_camera"));
            shortcutCameraBackground = _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "shortcut_camera_background"));
            disableTutorialCheckBox = (CheckBox) _OmplayTutorialContainer.findViewById(ResUtil.getId(context, "tutorial_disable"));
            // Checked and hidden now, shown on page 1. finishTutorial stores its state as the
            // tutorial preference, and setRecordingControlsEnabled shows the tutorial only while
            // that preference is false.
            disableTutorialCheckBox.setChecked(true);
            disableTutorialCheckBox.setVisibility(View.GONE);

            overlayBackground.setOnTouchListener(new OnSwipeTouchListener(context) {
                @Override
                public void onSwipeRightDown() {
                    // On page 1 a right-down swipe ends the tutorial the same way as the second
                    // OK.
                    if (mTutorial_page == 1) {
                        mTutorial_page = -1;
                        // cancel the translationAnimator
                        if (translationAnimatorSet != null) {
                            translationAnimatorSet.cancel();
                        }
                    }
                }

                @Override
                public void onClickUp(MotionEvent event) {
                    // On page 0 a tap on the mock button advances the tutorial like OK does.
                    if (mTutorial_page == 0 && checkCoordinatesContains(omplayButtonViewGroup, event.getRawX(), event.getRawY())) {
                        mTutorial_page = 1;
                    }
                }
            });
        }

        public void removeTutorial() {
            try {
                if (_OmplayTutorialContainer != null) {
                    // Pending runnables are removed before the window, so none runs against a
                    // detached view. The null field makes showTutorial rebuild it next time.
                    _OmplayTutorialContainer.removeCallbacks(_UpdateTutorialUiRunnable);
                    _OmplayTutorialContainer.removeCallbacks(_UpdateTutorialUiRunnable2);
                    removeViewSafe(_OmplayTutorialContainer);
                    _OmplayTutorialContainer = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "removeTutorial() got exception: " + e.toString());
            }
        }

        public void showTutorial() {
            // Builds the window on first show, then starts page 0 through a post.
            if (_OmplayTutorialContainer == null) {
                addTutorial();
            }
            _OmplayTutorialContainer.post(_UpdateTutorialUiRunnable);
        }

        private void finishTutorial() {
            // stop showing tutorial from now on
            if (disableTutorialCheckBox != null) {
                // Saves the checkbox state as the tutorial preference before the window goes away,
                // then shows the real button.
                OmpPreferences.setTutorialOverlayBarPref(context, disableTutorialCheckBox.isChecked());
            }
            removeTutorial();
            _OmplayButtonContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Mirrors updateShortcutsViewState on the mock views: the shortcut for the current mock
         * mode is hidden.
         */
        private void updateState() {
            if (buttonState == ActionState.VIDEO) {
                modifyButtonGraphicVideo();
                shortcutRecord.setVisibility(View.GONE);
                shortcutCamera.setVisibility(View.VISIBLE);
            } else {
                modifyButtonGraphicScreenshot();
                shortcutRecord.setVisibility(View.VISIBLE);
                shortcutCamera.setVisibility(View.GONE);
            }
        }

        private void modifyButtonGraphicVideo() {
            omplayButtonImageView.setImageResource(ResUtil.getDrawable(context, "omp_btn_tool_record"));
            if (!_IsBaidu && omplayButtonTextView != null) {
                omplayButtonTextView.setText(ResUtil.getString(context, "omp_button_record_video"));
            }
        }

        private void modifyButtonGraphicScreenshot() {
            omplayButtonImageView.setImageResource(ResUtil.getDrawable(context, "omp_btn_tool_screenshot"));
            if (!_IsBaidu && omplayButtonTextView != null) {
                omplayButtonTextView.setText(ResUtil.getString(context, "omp_button_screenshot"));
            }
        }

        private void highlightShortcutRecord() {
            shortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_record_selected_bg"));
            shortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_screenshot_normal_bg"));
            shortcutRecord.setScaleX(_ShortcutScaleFactor);
            shortcutRecord.setScaleY(_ShortcutScaleFactor);
        }

        private void highlightShortcutCamera() {
            shortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_record_normal_bg"));
            shortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_screenshot_selected_bg"));
            shortcutCamera.setScaleX(_ShortcutScaleFactor);
            shortcutCamera.setScaleY(_ShortcutScaleFactor);
        }

        private void highlightShortcutNone() {
            shortcutRecordBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_record_normal_bg"));
            shortcutCameraBackground.setBackgroundResource(ResUtil.getDrawable(context, "omp_btn_switch_screenshot_normal_bg"));
            shortcutRecord.setScaleX(1f);
            shortcutRecord.setScaleY(1f);
            shortcutCamera.setScaleX(1f);
            shortcutCamera.setScaleY(1f);
        }

        Runnable _UpdateTutorialUiRunnable = new Runnable() {
            @Override
            public void run() {
                // Page 0: resets to the VIDEO mock and fades in the hint and background after 500
                // ms. It then loops the tap-point animation.
                buttonState = ActionState.VIDEO;
                updateState();

                // 1. Set the Views' alpha to 0.0, hide omplayTutorialPoint and omplayTutorialFinger, set _OmplayTutorialContainer to VISIBLE
                omplayTutorialHintContainer.setAlpha(0.0f);
                overlayBackground.setAlpha(0.0f);
                overlayShortcutBar.setAlpha(0.0f);
                omplayTutorialPoint.setAlpha(0.0f);
                omplayTutorialFinger.setAlpha(0.0f);
                _OmplayTutorialContainer.setVisibility(View.VISIBLE);

                // generate the animation sets to be executed
                // 2. omplayTutorialHintContainer: 0->1
                ValueAnimator hintTextAnimator = ObjectAnimator.ofFloat(omplayTutorialHintContainer, "alpha", 0.0f, 1.0f);
                hintTextAnimator.setDuration(200);

                // 3. overlayBackground: 0->1
                ValueAnimator overlayBackgroundAnimator = ObjectAnimator.ofFloat(overlayBackground, "alpha", 0.0f, 1.0f);
                overlayBackgroundAnimator.setDuration(200);

                // 4. Put 2 and 3 together so they execute at the same time
                AnimatorSet animatorSet1 = new AnimatorSet();
                animatorSet1.playTogether(hintTextAnimator, overlayBackgroundAnimator);

                // 5. play the 4
                animatorSet1.setStartDelay(500);
                animatorSet1.start();

                // finger start to reciprocate tapping
                clickPointAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, ResUtil.getAnimator(context, "omp_tutorial_click_point"));
                // Each cycle of the point animation starts the finger animation while on page 0.
                // When a cycle ends on page 0 it restarts; on any other page it resets the scale
                // and posts page 1.
                clickPointAnimatorSet.setTarget(omplayTutorialPoint);
                clickPointAnimatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (mTutorial_page == 0) {
                            clickFingerAnimatorSet.start();
                        }
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mTutorial_page == 0) {
                            clickPointAnimatorSet.start();
                        } else {
                            // set the scale back to 1 and go to the next phase
                            omplayTutorialPoint.setScaleX(1.0f);
                            omplayTutorialPoint.setScaleY(1.0f);
                            _OmplayTutorialContainer.post(_UpdateTutorialUiRunnable2);
                        }
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });

                clickFingerAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, ResUtil.getAnimator(context, "omp_tutorial_click_finger"));
                clickFingerAnimatorSet.setTarget(omplayTutorialFinger);

                // start the animation set
                clickPointAnimatorSet.start();
            }
        };

        Runnable _UpdateTutorialUiRunnable2 = new Runnable() {
            @Override
            public void run() {
                // put the views back to their initial state
                updateState();
                // Page 1, run once per loop: updateState shows the mode flipped by the previous
                // loop, and the views reset from page 0 or the last move. Then the finger and
                // point fade in and the mock button slides to the opposite shortcut.
                highlightShortcutNone();

                // 1. Set omplayTutorialHintText's text to second page text, omplayTutorialOK's text to the "got it" text
                disableTutorialCheckBox.setVisibility(View.VISIBLE);
                omplayTutorialHintText.setText(context.getString(ResUtil.getString(context, "omp_tutorial_overlay_bar_selection_instruction2")));
                omplayTutorialOK.setText(context.getString(ResUtil.getString(context, "omp_tutorial_overlay_bar_got_it")));

                // 2. Set overlayBackground's alpha back to 1, overlayShortcutBar's alpha back to 1
                overlayBackground.setAlpha(1.0f);
                overlayShortcutBar.setAlpha(1.0f);

                // 3. Set omplayTutorialFinger's translation back to 0, omplayTutorialPoint's scale back to 1,
                //     set omplayButtonViewGroup's alpha back to 1, set omplayTutorialPoint and omplayTutorialFinger's alpha back to 0
                omplayTutorialFinger.setTranslationX(0);
                omplayTutorialPoint.setScaleX(1.0f);
                omplayTutorialPoint.setScaleY(1.0f);
                omplayButtonViewGroup.setAlpha(1.0f);
                omplayTutorialPoint.setAlpha(0.0f);
                omplayTutorialFinger.setAlpha(0.0f);

                // 4. Set omplayButtonViewGroup's translation back to 0, and make _OmplayTutorialContainer VISIBLE
                omplayButtonViewGroup.setTranslationX(0);
                omplayButtonViewGroup.setTranslationY(0);
                _OmplayTutorialContainer.setVisibility(View.VISIBLE);

                // generate the animation sets to be executed
                // 5. omplayTutorialFinger: 0->1
                ValueAnimator omplayTutorialFingerAnimator = ObjectAnimator.ofFloat(omplayTutorialFinger, "alpha", 0.0f, 1.0f);
                omplayTutorialFingerAnimator.setDuration(200);

                // 6. omplayTutorialPoint: 0->1
                ValueAnimator omplayTutorialPointAnimator = ObjectAnimator.ofFloat(omplayTutorialPoint, "alpha", 0.0f, 1.0f);
                omplayTutorialPointAnimator.setDuration(200);

                // 7. Put 5 and 6 together, play the pair
                AnimatorSet fingerAppearAnimatorSet = new AnimatorSet();
                fingerAppearAnimatorSet.playTogether(omplayTutorialFingerAnimator, omplayTutorialPointAnimator);
                fingerAppearAnimatorSet.setStartDelay(500);

                // 8. omplayButtonViewGroup: translate to shortcut icon
                int[] locationFrom = new int[2];
                int[] locationTo = new int[2];
                // Start and target screen locations; the target is the camera shortcut in VIDEO
                // mode and the record shortcut otherwise.
                omplayButtonViewGroup.getLocationOnScreen(locationFrom);

                if (buttonState == ActionState.VIDEO) {
                    shortcutCamera.getLocationOnScreen(locationTo);
                } else {
                    shortcutRecord.getLocationOnScreen(locationTo);
                }

                PropertyValuesHolder translateX = PropertyValuesHolder.ofFloat("translationX", 0, locationTo[0]);
                PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat("translationY", 0, locationTo[1] - locationFrom[1]);
                ValueAnimator translationAnimator = ObjectAnimator.ofPropertyValuesHolder(omplayButtonViewGroup, translateX, translateY);
                translationAnimator.setDuration(1000);

                // 9. put 7 and 8 together, add a listener to go to next page, play the result
                translationAnimatorSet = new AnimatorSet();
                // The finger fade, after its 500 ms delay, runs before the 1000 ms slide.
                translationAnimatorSet.play(fingerAppearAnimatorSet).before(translationAnimator);
                translationAnimatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // do nothing
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // do nothing
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Still on page 1: highlight the reached shortcut, flip the mock mode,
                        // hide the mock button and run this page again after 500 ms. On any other
                        // page, including after a cancel, the tutorial finishes.
                        if (mTutorial_page == 1) {
                            // switch tutorial mode, scale up the corresponding icon, and reset the omplayButton
                            if (buttonState == ActionState.VIDEO) {
                                highlightShortcutCamera();
                                buttonState = ActionState.SCREENSHOT;
                            } else {
                                highlightShortcutRecord();
                                buttonState = ActionState.VIDEO;
                            }

                            // set the alpha of omplayButtonViewGroup to 0
                            omplayButtonViewGroup.setAlpha(0.0f);
                            if (_OmplayTutorialContainer != null && _UpdateTutorialUiRunnable2 != null) {
                                _OmplayTutorialContainer.postDelayed(_UpdateTutorialUiRunnable2, 500);
                            }
                        } else {
                            finishTutorial();
                        }
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // do nothing
                    }
                });
                // start the animation set
                translationAnimatorSet.start();
            }
        };
    }

    /**
     * Turns raw touches into two hooks, onSwipeRightDown and onClickUp, that an anonymous subclass
     * overrides; the tutorial background uses it.
     */
    public class OnSwipeTouchListener implements View.OnTouchListener {
        private final GestureDetector gestureDetector;

        public OnSwipeTouchListener(Context context) {
            gestureDetector = new GestureDetector(context, new GestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
      // Every event goes to the GestureDetector, and its result decides whether the view consumes
      // the event.
      return gestureDetector.onTouchEvent(event);
    }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

      /**
       * Movement in pixels, along either axis, before a scroll counts as a swipe.
       */
      private static final int SWIPE_DISTANCE_THRESHOLD = 100;

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClickUp(e);
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
        // Returning true for the down event keeps the rest of the gesture coming to this listener.
        return true;
      }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // e1 is the down event, so the differences are totals since the press. Example:
                // dx=120 and dy=30 passes the threshold and fires the hook; dx=-150 is consumed
                // but fires nothing. onScroll repeats during a move, so one swipe can fire the
                // hook several times.
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                boolean result = false;
                if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD || Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD) {
                    if (diffX > 0 && diffY > 0) {
                        onSwipeRightDown();
                    }
                    result = true;
                }
                return result;
            }
    }

        /**
         * Empty default hooks; subclasses override only the ones they need.
         */
        public void onSwipeRightDown() {
        }

        public void onClickUp(MotionEvent event) {
        }
    }
}
