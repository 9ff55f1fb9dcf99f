/*
 * Lets the user trim a video file by choosing a start and end on a range bar, previewing the clip,
 * and saving a trimmed copy through TrimVideoAsyncTask. onCreate reads the file's sync-frame
 * timestamps and builds a tick list with 100 to 1000 entries, each entry snapped to the nearest
 * sync frame. The range bar and the seek bar share this tick index space. The range bar listener
 * keeps the chosen window between the configured minimum and maximum lengths, writes _TrimStartUs
 * and _TrimEndUs, and keeps the seek bar inside the thumbs. OnVideoViewGroupPrepared must run once
 * playback is ready, because that is where both listeners are attached. Trim state is saved in
 * onSaveInstanceState and restored in onCreate and onCreateView.
 */
package obverix.omlet.overlaybar.ui.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.rangebar.RangeBar;

import java.util.ArrayList;
import java.util.TreeSet;

import obverix.omlet.overlaybar.ui.activity.VideoEditorActivity;
import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.ui.view.NoSkipSeekBar;
import obverix.omlet.overlaybar.ui.view.video.VideoViewGroup;
import obverix.omlet.overlaybar.util.RecorderConfigUtil;
import obverix.omlet.overlaybar.util.media.IAsyncTaskResponse;
import obverix.omlet.overlaybar.util.media.MediaUtil;
import obverix.omlet.overlaybar.util.media.TrimVideoAsyncTask;
import obverix.util.ResUtil;

/**
 * Passes itself to the VideoViewGroup configuration as the size-change listener, and to its host
 * as a back-press listener.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoEditFragment extends Fragment implements OnBackPressedListener, VideoViewGroup.OnVideoViewSizeChangedListener {
    /** Boolean argument to hide video too long alert dialog */
    public static final String EXTRA_HIDE_VIDEO_TOO_LONG_ALERT = "extraHideVideoTooLongAlert";
    /**
     * Tolerance in ms added to the maximum length before the too-long dialog is shown: with a
     * 60000 ms limit, a 60150 ms recording gets no dialog because 60150 is not above 60200.
     */
    static final long VIDEO_LENGTH_THRESHOLD = 200; // This is to prevent the recorded videos with length slightly larger than the threshold to show
    /**
     * Upper bound on the tick count; the count is the number of sync frames clamped into [MIN,
     * MAX], so 2500 sync frames give 1000 ticks.
     */
    final static int MAX_RANGE_BAR_TICK_COUNT = 1000;
    /**
     * Lower bound on the tick count: a video with 37 sync frames still gets 100 ticks, and several
     * neighbouring ticks then share one timestamp.
     */
    final static int MIN_RANGE_BAR_TICK_COUNT = 100;

    /**
     * The range bar tick count and the seek bar max are both set from this value, so seek bar
     * progress compares directly with thumb indices.
     */
    int                 _RangBarTickCount = MIN_RANGE_BAR_TICK_COUNT;

    /**
     * Argument key for the source video path; onCreate reads the arguments bundle without a null
     * check, so it must be supplied.
     */
    public final static String ARGUMENT_FILE_PATH      = "path";

    ImageButton         _BackButton;

    /**
     * One path feeds the sync-frame lookup, the duration, the preview player and the trim task.
     */
    String              _originalFilePath;

    /**
     * Thumb indices select ticks, and their tick timestamps become the trim start and end.
     */
    RangeBar            _rangeBar;
    /**
     * Progress is measured in ticks (max = tick count), not in milliseconds.
     */
    NoSkipSeekBar       _seekBar;

    View                _saveButton;

    TextView _startTimeTextView;
    TextView _endTimeTextView;
    View                _cancelBtn;

    /**
     * Set after a state restore or an onPause; when true, OnVideoViewGroupPrepared keeps the
     * current thumbs instead of resetting them to the default window.
     */
    boolean             _wasResumed;
    VideoViewGroup      _VideoViewGroup;

    /**
     * Bundle keys; the two range positions are read back in onCreateView, the others in onCreate.
     */
    static final String STATE_MAX_DURATION = "STATE_MAX_DURATION";
    static final String STATE_VIDEO_DURATION = "STATE_VIDEO_DURATION";
    static final String STATE_TRIM_START = "STATE_TRIM_START";
    static final String STATE_TRIM_END = "STATE_TRIM_END";
    static final String STATE_SEEK_TIME = "STATE_SEEK_TIME";
    static final String STATE_VIDEO_POS = "STATE_VIDEO_POS";
    static final String STATE_MAX_VID_LENGTH = "STATE_MAX_VID_LENGTH";
    static final String STATE_MIN_VID_LENGTH = "STATE_MIN_VID_LENGTH";
    static final String STATE_RANGE_LEFT_POS = "STATE_RANGE_LEFT_POS";
    static final String STATE_RANGE_RIGHT_POS = "STATE_RANGE_RIGHT_POS";

    /**
     * Maximum trim duration allowed
     */
    long _TrimMaxDurationMs;

    /**
     * Video duration
     */
    long _VideoDurationMs;

    /**
     * Trim start time in microsecond.
     */
    long _TrimStartUs = 0;

    /**
     * Trim end time in microsecond.
     */
    long _TrimEndUs = 0;

    /**
     * Millisecond position that a tap on the video resumes from, derived from seek bar progress in
     * the seek bar listener.
     */
    long _ToSeekTimeMs = 0;
    /**
     * Last player position, recorded on pause and on seek bar changes and kept across recreation.
     */
    int _VideoPosition = 0;

    boolean             _HideVideoTooLongAlert;
    /**
     * Limits from RecorderConfigUtil in ms; the maximum caps the trim window and the minimum sets
     * its floor.
     */
    long                _MaxVideoLengthMs = 0;
    long                _MinVideoLengthMs = 0;

    /**
     * The range bar listener removes any pending post of this runnable before adjusting the
     * thumbs.
     */
    Handler _PauseVideoHandler;
    Runnable _PauseVideoRunnable;

    /**
     * Drives the 100 ms preview loop that moves the seek bar and stops playback at the trim end.
     */
    Handler _UpdateVideoProgressHandler;
    Runnable _UpdateVideoProgressRunnable;

    /**
     * The sorted timestamps of all sync frames in the video.
     */
    TreeSet<Long> _VideoTimeStampsUsSet;

    /**
     * List of tick time stamps
     */
    ArrayList<Long> _TickTimeStampsUsList;

    /**
     * Kept so onPause can cancel a trim that is still running.
     */
    TrimVideoAsyncTask _TrimVideoAsyncTask;

    /**
     * Order matters: the duration must be known before the tick list is built, since both
     * targetUsForIndex and closestTimestampUsOfTimeStampUs read _VideoDurationMs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments= getArguments();
        _HideVideoTooLongAlert = arguments.getBoolean(EXTRA_HIDE_VIDEO_TOO_LONG_ALERT, false);
        _originalFilePath = getArguments().getString(ARGUMENT_FILE_PATH);

        // Sorted sync-frame times in µs; the tick list and the floor and ceiling lookups in the
        // allowed-index helpers all use this set.
        _VideoTimeStampsUsSet = MediaUtil.getSyncFrameTimestampsUsTreeSet(_originalFilePath);

        // Initialize params
        if (null == savedInstanceState) {
            // Placeholder only; the value is recomputed at the end of onCreate from the duration
            // and the maximum length.
            _TrimMaxDurationMs = 0;
            _VideoDurationMs = MediaUtil.getVideoDurationMs(_originalFilePath);
            _TrimStartUs = 0;
            // The whole video is selected at first: a 45000 ms file gives an end of 45,000,000 µs.
            _TrimEndUs = _VideoDurationMs * 1000;
            _ToSeekTimeMs = 0;
            _VideoPosition = 0;
            _MaxVideoLengthMs = RecorderConfigUtil.getVideoMaxLengthMs(getActivity());
            _MinVideoLengthMs = RecorderConfigUtil.getVideoMinLengthMs(getActivity());
        } else {
            // Marks a restore so the prepared callback does not overwrite the restored thumbs.
            _wasResumed = true;
            _TrimMaxDurationMs = savedInstanceState.getLong(STATE_MAX_DURATION);
            _VideoDurationMs = savedInstanceState.getLong(STATE_VIDEO_DURATION);
            _TrimStartUs = savedInstanceState.getLong(STATE_TRIM_START);
            _TrimEndUs = savedInstanceState.getLong(STATE_TRIM_END);
            _ToSeekTimeMs = savedInstanceState.getLong(STATE_SEEK_TIME);
            _VideoPosition = savedInstanceState.getInt(STATE_VIDEO_POS);
            _MaxVideoLengthMs = savedInstanceState.getLong(STATE_MAX_VID_LENGTH);
            _MinVideoLengthMs = savedInstanceState.getLong(STATE_MIN_VID_LENGTH);
        }

        // Define tick counts with bounds.
        _RangBarTickCount = _VideoTimeStampsUsSet.size() > MIN_RANGE_BAR_TICK_COUNT ? _VideoTimeStampsUsSet.size() : MIN_RANGE_BAR_TICK_COUNT;
        // Second half of the clamp: 1500 sync frames give 1500 after the lower bound, then 1000
        // here.
        _RangBarTickCount = _RangBarTickCount <= MAX_RANGE_BAR_TICK_COUNT ? _RangBarTickCount : MAX_RANGE_BAR_TICK_COUNT;

        // Tick list: entry i is the sync frame nearest to duration/tickCount*i. The list is
        // non-decreasing and may repeat values where sync frames are sparse, which the
        // prefer-first and prefer-last helpers rely on.
        _TickTimeStampsUsList = new ArrayList<Long>();


        for (int index = 0; index < _RangBarTickCount; index++) {
            // Example: 10000 ms and 100 ticks give tick 24 a target of 2,400,000 µs; with sync
            // frames at 2,000,000 and 3,000,000, the floor is nearer (400,000 < 600,000), so the
            // tick is 2,000,000.
            long st = closestTimestampUsOfTimeStampUs(targetUsForIndex(index));
            _TickTimeStampsUsList.add(st);
        }

        // Smaller of the duration and the maximum length, so a 90000 ms video with a 60000 ms
        // limit gives 60000; this overwrites any restored value.
        _TrimMaxDurationMs = _VideoDurationMs > _MaxVideoLengthMs ? _MaxVideoLengthMs : _VideoDurationMs;
    }

    /**
     * Saves the timing fields plus both thumb indices; _rangeBar is dereferenced, so this relies
     * on onCreateView having run.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(STATE_MAX_DURATION, _TrimMaxDurationMs);
        outState.putLong(STATE_VIDEO_DURATION, _VideoDurationMs);
        outState.putLong(STATE_TRIM_START, _TrimStartUs);
        outState.putLong(STATE_TRIM_END, _TrimEndUs);
        outState.putLong(STATE_SEEK_TIME, _ToSeekTimeMs);
        outState.putInt(STATE_VIDEO_POS, _VideoPosition);
        outState.putLong(STATE_MAX_VID_LENGTH, _MaxVideoLengthMs);
        outState.putLong(STATE_MIN_VID_LENGTH, _MinVideoLengthMs);
        outState.putInt(STATE_RANGE_LEFT_POS, _rangeBar.getLeftIndex());
        outState.putInt(STATE_RANGE_RIGHT_POS, _rangeBar.getRightIndex());
    }

    /**
     * Views are found by resource name through ResUtil. The tick count is applied to both bars
     * before the thumbs are restored, and the player is set up without autoplay. The pause and
     * progress runnables are created here, so onPause and the listeners depend on onCreateView
     * having run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View screen = inflater.inflate(
                ResUtil.getLayout(getActivity(), "omp_fragment_video_edit"),
                container,
                false);
        _BackButton = (ImageButton) screen.findViewById(ResUtil.getId(getActivity(), "back"));
        _BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        _startTimeTextView = (TextView)screen.findViewById(ResUtil.getId(getActivity(), "textview_start_time"));
        _endTimeTextView = (TextView)screen.findViewById(ResUtil.getId(getActivity(), "textview_end_time"));
        _rangeBar = (RangeBar) screen.findViewById(ResUtil.getId(getActivity(), "rangeBar"));
        // The restored thumb indices refer to ticks, and onCreate rebuilds the same tick count
        // from the same file.
        _rangeBar.setTickCount(_RangBarTickCount);
        if (null != savedInstanceState) {
            _rangeBar.updateThumbIndices(savedInstanceState.getInt(STATE_RANGE_LEFT_POS, 0), savedInstanceState.getInt(STATE_RANGE_RIGHT_POS, 0));
        }
        _seekBar = (NoSkipSeekBar) screen.findViewById(ResUtil.getId(getActivity(), "seekBar"));
        _seekBar.init();
        // Matching the seek bar max to the tick count lets listeners compare progress with
        // getLeftIndex and getRightIndex directly.
        _seekBar.setMax(_RangBarTickCount);

        _saveButton = screen.findViewById(ResUtil.getId(getActivity(), "button_save"));
        _saveButton.setOnClickListener(_saveButtonOnClickListener);

        _cancelBtn = screen.findViewById(ResUtil.getId(getActivity(), "cancel_btn"));
        // The touch listener only swaps the pressed and released backgrounds; it returns false, so
        // the click listener below still fires.
        _cancelBtn.setOnTouchListener(_cancelButtonOnTouchEvent);
        _cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        _VideoViewGroup = (VideoViewGroup) screen.findViewById(ResUtil.getId(getActivity(), "video_view_group"));

        // The media controller is hidden and autoplay is off, so playback only starts from the tap
        // handler set in OnVideoViewGroupPrepared.
        VideoViewGroup.Configuration configuration = new VideoViewGroup.Configuration(_originalFilePath)
                .setAlwaysHideMediaController(true)
                .setAutoplay(false)
                .setDefaultPlayFullscreen(false)
                .setUsingHlsLink(false)
                .setUseCriticalErrorView(true)
                .setOnVideoViewSizeChangeListener(this)
                ;
        _VideoViewGroup.setConfiguration(configuration);

        _PauseVideoHandler = new Handler();
        // Stops the progress loop first, then pauses and records where playback stopped.
        _PauseVideoRunnable = new Runnable() {
            @Override
            public void run() {
                _UpdateVideoProgressHandler.removeCallbacks(_UpdateVideoProgressRunnable);
                _VideoViewGroup.pause();
                _VideoPosition = _VideoViewGroup.getCurrentPosition();
            }
        };

        _UpdateVideoProgressHandler = new Handler();
        // Converts the player position to ticks: position 3000 of 10000 with max 100 gives
        // progress 30. It reposts itself every 100 ms until the preview passes the trim end, and
        // it then pauses, seeks back to the trim start and moves progress to the left thumb.
        _UpdateVideoProgressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Keep updating at interval 100ms.
                    int duration = _VideoViewGroup.getDuration();
                    int currentPosition = _VideoViewGroup.getCurrentPosition();

                    // Update seekbar.
                    int progress = (int) (((float) currentPosition / (float) duration) * _seekBar.getMax());
                    _seekBar.setProgress(progress);

                    // Check if the preview exceeds the trim end time.
                    int currentVideoTimeMs = (int) (_VideoDurationMs * ((float) currentPosition / (float) duration));
                    if (currentVideoTimeMs > _TrimEndUs / 1000) {
                        // stop playback
                        _VideoViewGroup.pause();
                        _VideoViewGroup.seekTo((int) (_TrimStartUs / 1000));
                        _seekBar.setProgress(_rangeBar.getLeftIndex());
                    } else {
                        // Only this branch reposts, so the loop ends at the trim end, when
                        // callbacks are removed, or when the catch below swallows an exception.
                        _UpdateVideoProgressHandler.postDelayed(this, 100);
                    }
                } catch (Exception ex) {
                    // VideoView currentPosition or duration throws when the player is not started.
                }

            }

        };

        {
            updateInfoViews();
        }

        // Shown only when the video exceeds the maximum length plus the tolerance and the caller
        // did not pass the hide flag; its button handler does nothing beyond the dialog's own
        // handling.
        if (_VideoDurationMs > _MaxVideoLengthMs + VIDEO_LENGTH_THRESHOLD && _HideVideoTooLongAlert == false) {
            UIHelper.createToUploadViewTooLongDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).show();
        }

        return screen;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Stops the progress loop and playback, cancels a running trim task with interruption, and
     * marks _wasResumed so a later prepare keeps the current thumbs.
     */
    @Override
    public void onPause() {
        super.onPause();
        _UpdateVideoProgressHandler.removeCallbacks(_UpdateVideoProgressRunnable);
        _VideoViewGroup.pause();
        if (null != _TrimVideoAsyncTask && _TrimVideoAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            _TrimVideoAsyncTask.cancel(true);
        }
        _wasResumed = true;
    }

    /**
     * Does nothing here; the back and cancel buttons call the activity's onBackPressed instead.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Casts the host to VideoEditorActivity, so this fragment must be hosted by that activity.
     */
    public void fitVideoToContainer(){
        ((VideoEditorActivity)getActivity()).showOverlayDefaultSize();
    }

    public void fitVideoToDeviceScreen(){

    }

    /**
     * The listeners are attached only here, so thumb and seek changes before preparation run no
     * trim logic. On a first run the thumbs are set to the start and the farthest end allowed by
     * the maximum length. A tap on the video toggles play; it does not start when progress is
     * already at or past the right thumb.
     */
    public void OnVideoViewGroupPrepared(){
        _seekBar.setOnSeekBarChangeListener(_seekBarChangeListener);
        _rangeBar.setOnRangeBarChangeListener(_rangeBarChangeListener);
        if(!_wasResumed) {
            _rangeBar.updateThumbIndices(0, getAllowedMaxRightIndex(0));
            setTrimEndUsForIndex(getAllowedMaxRightIndex(0));
        }
        
        _VideoViewGroup.fitVideoToContainer();
        _VideoViewGroup.getTextureView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_VideoViewGroup.isPlaying()) {
                    if (_seekBar.getProgress() >= _rangeBar.getRightIndex())
                        return;
                    _VideoViewGroup.seekTo((int)_ToSeekTimeMs);
                    _VideoViewGroup.start();
                    _UpdateVideoProgressHandler.post(_UpdateVideoProgressRunnable);
                } else {
                    _UpdateVideoProgressHandler.removeCallbacks(_UpdateVideoProgressRunnable);
                    _VideoViewGroup.pause();
                    _VideoPosition = _VideoViewGroup.getCurrentPosition();
                }
            }
        });
        updateInfoViews();
    }

    /**
     * Get the closest value's index in the list of tick time stamps for the specified microsecond
     * timestamp
     *
     *
     * @param timestampUs
     * @param nextValue
     * @param previousValue
     * @return
     */

    private int indexOfclosestValueInTickTimeStampsList(long timestampUs, boolean nextValue, boolean previousValue) {
        // Scans adjacent tick pairs for the pair that brackets the timestamp. An exact match
        // returns that index, nextValue picks the upper tick and previousValue the lower;
        // otherwise the nearer tick wins, with ties going to the lower. A zero timestamp returns
        // 0, and one past every tick returns the last index. Ticks [0, 1.0M, 2.0M] with 1.4M and
        // no flags give 1 (0.4M <= 0.6M); with nextValue they give 2.
        if (0 == timestampUs) return 0;

        // Linear scan over at most 1000 ticks.
        for (int index = 1; index < _TickTimeStampsUsList.size(); index++) {
            long currentValue = _TickTimeStampsUsList.get(index);
            if (currentValue == timestampUs) return index;

            long previousValueFromList = _TickTimeStampsUsList.get(index - 1);
            if (timestampUs >= previousValueFromList && timestampUs <= currentValue) {
                if (nextValue) {
                    return index;
                } else if (previousValue) {
                    return index - 1;
                }

                return (((Math.abs(timestampUs - previousValueFromList)) <= (Math.abs(currentValue - timestampUs))) ?
                        (index - 1) : index);


            }
        }

        return _TickTimeStampsUsList.size() - 1;
    }


    /**
     * Get the allowed max right index for current left index
     *
     * @param leftIndex
     * @return
     */
    private int getAllowedMaxRightIndex(int leftIndex) {
        // Adds the maximum length to the left tick's time; if that reaches the video end, any
        // right index is allowed. Otherwise the limit is floored to a sync frame and mapped to the
        // nearest tick. Example: left 5,000,000 µs with a 60000 ms limit gives 65,000,000, which
        // is below a 90000 ms duration.
        final boolean nextValue = false;
        final boolean previousValue = false;
        long leftTime = _TickTimeStampsUsList.get(leftIndex);

        long compensatedNextTime = leftTime + (_MaxVideoLengthMs * 1000);

        if (compensatedNextTime >= (_VideoDurationMs * 1000)) {
            return (_RangBarTickCount - 1);
        }


        long floorTs = _VideoTimeStampsUsSet.floor(compensatedNextTime);
        // The variable is reused here to hold a tick index rather than a timestamp.
        floorTs = indexOfclosestValueInTickTimeStampsList(floorTs, nextValue, previousValue);

        return (int) floorTs;
    }


    /**
     * Get the allowed min Right index for current left index
     *
     * @param leftIndex
     * @param preferLastIndexWithValue Prefer the last index that has the matching value
     * @return
     */
    private int getAllowedMinRightIndex(int leftIndex, boolean preferLastIndexWithValue) {
        // The earliest right tick is the first tick at or after the left time plus the minimum
        // length (nextValue). With preferLastIndexWithValue the index moves to the last tick of a
        // run sharing that timestamp: if ticks 30 to 32 all hold 3.0M and tick 33 holds 3.5M, 30
        // becomes 32.
        final boolean nextValue = true;
        final boolean previousValue = false;

        long leftTime = _TickTimeStampsUsList.get(leftIndex);
        long nextTime = leftTime + (_MinVideoLengthMs * 1000);

        int index = indexOfclosestValueInTickTimeStampsList(nextTime, nextValue, previousValue);
        if (preferLastIndexWithValue) {
            int i;
            for (i = index; i < _TickTimeStampsUsList.size() - 1; i++) {
                if (!(_TickTimeStampsUsList.get(i).equals(_TickTimeStampsUsList.get(i + 1)))) {
                    return i;
                }
            }
            return i;
        }

        return index;
    }


    /**
     * Get the allowed max Left index for current Right Index
     *
     * @param rightIndex
     * @param preferFirstIndexWithValue
     * @return
     */
    private int getAllowedMaxLeftIndex(int rightIndex, boolean preferFirstIndexWithValue) {
        // The latest left tick is the last tick at or before the right time minus the minimum, and
        // 0 when that difference is negative. Example: right 8,000,000 µs with a 3000 ms minimum
        // gives 5,000,000.
        final boolean nextValue = false;
        final boolean previousValue = true;

        long rightTime = _TickTimeStampsUsList.get(rightIndex);
        long previousTime = rightTime - (_MinVideoLengthMs * 1000);

        if (previousTime < 0) return 0;

        int index = indexOfclosestValueInTickTimeStampsList(previousTime, nextValue, previousValue);

        if (preferFirstIndexWithValue) {
            Long value = _TickTimeStampsUsList.get(index);

            // Because the list is non-decreasing, equal values are contiguous, so indexOf returns
            // the first tick of the run.
            return _TickTimeStampsUsList.indexOf(value);
        }

        return index;

    }


    /**
     * Get the allowed min Left index for current Right index
     *
     * @param rightIndex
     * @return
     */
    private int getAllowedMinLeftIndex(int rightIndex) {
        // Subtracts the maximum length from the right time, taking the full duration when the
        // right thumb is among the rightmost ticks. The result is raised to a sync frame with
        // ceiling and mapped to the tick at or before it. Example: 90000 ms video, rightmost
        // thumb, 60000 ms limit gives 30,000,000 µs before snapping.
        final boolean nextValue = false;
        final boolean previousValue = true;


        long rightTime = 0;

        if (isRightMostTicks(rightIndex)) {
            rightTime = _VideoDurationMs * 1000;
        } else {
            rightTime = _TickTimeStampsUsList.get(rightIndex);
        }

        long previousTime = rightTime - (_MaxVideoLengthMs * 1000);

        Long ceilingTs = _VideoTimeStampsUsSet.ceiling(previousTime);

        int index = indexOfclosestValueInTickTimeStampsList(ceilingTs, nextValue, previousValue);

        return index;

    }

    /**
     * Get the target trim duration for specified range indices
     *
     * @param leftIndex
     * @param rightIndex
     * @return
     */
    private long getTargetTrimDurationUs(int leftIndex, int rightIndex) {
        // Uses tick timestamps only, so a last index contributes its tick time rather than the
        // full duration that setTrimEndUsForIndex stores for it.
        long right = _TickTimeStampsUsList.get(rightIndex);
        long left = _TickTimeStampsUsList.get(leftIndex);
        return right - left;
    }


    /**
     * Whether the it's inside right most ticks.
     *
     * @param rightIndex
     * @return
     */
    private boolean isRightMostTicks(int rightIndex) {
        // The last tick and the tickCount/200 ticks before it count as rightmost: with 1000 ticks
        // that is indices 994 to 999, and with 100 ticks (100/200 = 0) only index 99.
        return (rightIndex >= (_RangBarTickCount - 1 - _RangBarTickCount / 200));
    }

    /**
     * Identify if user is currently moving the right range to the shortest allowed range.
     *
     * @param leftIndex
     * @param rightIndex
     * @return
     */
    private boolean isShortestAllowedRangeMovingRight(int leftIndex, int rightIndex) {
        // Steps to the tick just before the first one sharing the right thumb's timestamp. It
        // returns true when no such tick exists or when ending there would make the window shorter
        // than the minimum, meaning the right thumb cannot move further left.
        int possibleNewRightIndex = _TickTimeStampsUsList.indexOf(_TickTimeStampsUsList.get(rightIndex)) - 1;
        if (possibleNewRightIndex < 0) return true;
        if (getTargetTrimDurationUs(leftIndex, possibleNewRightIndex) < _MinVideoLengthMs * 1000)
            return true;
        return false;
    }

    /**
     * Identify if user is currently moving the left range to the shortest allowed range.
     *
     * @param leftIndex
     * @param rightIndex
     * @return
     */
    private boolean isShortestAllowedRangeMovingLeft(int leftIndex, int rightIndex) {
        // Finds the first tick after the left thumb with a different timestamp (the last index if
        // none) and reports whether starting there would make the window shorter than the minimum.
        int possibleNewLeftIndex = _RangBarTickCount - 1;
        for (int i = leftIndex; i < _TickTimeStampsUsList.size() - 1; i++) {
            if (!(_TickTimeStampsUsList.get(i).equals(_TickTimeStampsUsList.get(i + 1)))) {
                possibleNewLeftIndex = i + 1;
                break;
            }
        }
        if (getTargetTrimDurationUs(possibleNewLeftIndex, rightIndex) < _MinVideoLengthMs * 1000)
            return true;
        return false;
    }


    /**
     * With no sync frame below, the floor defaults to 0; with none above, the ceiling defaults to
     * the full duration. The nearer of the two is returned, and ties go to the ceiling: 2,500,000
     * between 2,000,000 and 3,000,000 returns 3,000,000.
     */
    private long closestTimestampUsOfTimeStampUs(long timestampUs) {
        long floors    = 0;
        long ceilings  = (long) (_VideoDurationMs * 1000);

        if (null != _VideoTimeStampsUsSet.floor(timestampUs)) {
            floors = _VideoTimeStampsUsSet.floor(timestampUs);
        }

        if (null != _VideoTimeStampsUsSet.ceiling(timestampUs)) {
            ceilings = _VideoTimeStampsUsSet.ceiling(timestampUs);
        }

        if (Math.abs(timestampUs - floors) < Math.abs(timestampUs - ceilings)) {
            return floors;
        } else {
            return ceilings;
        }
    }

    /**
     * Get microsecond timestamp of the range bar index
     *
     * @param index
     */
    private long targetUsForIndex(int index) {
        // Evenly spaced targets in double precision: 10000 ms with 100 ticks puts index 37 at
        // 3,700,000 µs, and the last index stops one step short of the end.
        return (long) ((((double) _VideoDurationMs / (double)_RangBarTickCount) * index) * 1000);
    }


    /**
     * Set the trim start time (in microseconds) from the tick timestamp at the index
     *
     * @param index
     */

    private void setTrimStartUsForIndex(int index) {
        // The start is always a tick timestamp, which is itself a snapped sync frame or a default
        // bound.
        _TrimStartUs = _TickTimeStampsUsList.get(index);
    }

    /**
     * Set the trim end time (in microseconds) from the tick timestamp at the index
     *
     * @param index
     */
    private void setTrimEndUsForIndex(int index) {
        // The last index maps to the full duration because its tick targets one step before the
        // end: 100 ticks over 10000 ms put index 99 at about 9,900,000 µs.
        if (index >= _RangBarTickCount - 1) {
            _TrimEndUs = _VideoDurationMs * 1000;
        } else {
            _TrimEndUs = _TickTimeStampsUsList.get(index);
        }
    }

    private View.OnTouchListener _cancelButtonOnTouchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                _cancelBtn.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_white_border_omletblue_fill_round_background"));
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                _cancelBtn.setBackgroundResource(ResUtil.getDrawable(getActivity(), "omp_white_border_round_background"));
            }
            return false;
        }
    };

    /**
     * Rejects an end before the start. Otherwise it runs TrimVideoAsyncTask behind a progress
     * dialog. An empty result path shows a failure toast; a non-empty one is handed to
     * VideoEditorActivity. Either way the fragment navigates back before the dialog is dismissed.
     */
    private View.OnClickListener _saveButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (_TrimEndUs < _TrimStartUs) {
                Toast.makeText(getActivity(), getActivity().getString(ResUtil.getString(getActivity(), "omp_videoEditFragment_end_time_must_be_larger_than_start_time")), Toast.LENGTH_SHORT).show();
                return;
            }
            // The four-argument ProgressDialog.show builds an indeterminate dialog that the user
            // cannot cancel, so it stays until completion or cancellation dismisses it.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getActivity().getString(ResUtil.getString(getActivity(), "omp_videoEditFragment_processing")), getActivity().getString(ResUtil.getString(getActivity(), "omp_videoEditFragment_please_wait")), true);
            _TrimVideoAsyncTask = new TrimVideoAsyncTask(new IAsyncTaskResponse() {
                @Override
                public void onProgressUpdate(Object... output) {

                }

                @Override
                public void onTaskComplete(Object output) {
                    // The task's output is treated as the trimmed file's path.
                    String filePath = (String) output;
                    if (TextUtils.isEmpty(filePath)) {
                        Toast.makeText(getActivity(), getActivity().getString(ResUtil.getString(getActivity(), "omp_videoEditFragment_fail_to_trim")), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(ResUtil.getString(getActivity(), "omp_videoEditFragment_finished_trimming")), Toast.LENGTH_SHORT).show();
                        ((VideoEditorActivity) getActivity()).setCurrentFilePath((String) output);
                    }

                    getActivity().onBackPressed();
                    progressDialog.dismiss();
                }

                @Override
                public void onTaskCancelled(Object output) {
                    progressDialog.dismiss();
                }
            });

            // The arguments are passed in the order path, start µs, end µs.
            _TrimVideoAsyncTask.execute(_originalFilePath, _TrimStartUs, _TrimEndUs);
        }
    };

    /**
     * Records the player position and recomputes the seek target. Progress equal to a thumb index
     * returns early; progress outside the thumbs is clamped back to the nearer thumb. Only
     * user-driven changes seek the player.
     */
    private SeekBar.OnSeekBarChangeListener _seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            _VideoPosition = _VideoViewGroup.getCurrentPosition();
            // Integer division truncates: 10050 ms over 100 ticks gives 100 ms per tick, so
            // progress 37 gives 3700 ms.
            _ToSeekTimeMs = _VideoDurationMs/_RangBarTickCount * _seekBar.getProgress();
            if (_rangeBar.getLeftIndex() == i || _rangeBar.getRightIndex() == i)
                return;

            if (_rangeBar.getLeftIndex() > i) {
                _seekBar.setProgress(_rangeBar.getLeftIndex());
            } else if (_rangeBar.getRightIndex() < i) {
                _seekBar.setProgress(_rangeBar.getRightIndex());
            }

            _ToSeekTimeMs = _VideoDurationMs/_RangBarTickCount * _seekBar.getProgress();
            if (b) {
                if (_VideoViewGroup.canMediaPlayerSeek()) {
                    _VideoViewGroup.seekTo((int)_ToSeekTimeMs);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * The two fields keep the last accepted thumb indices, and comparing them with the incoming
     * indices tells which thumb moved. Only the moved thumb's branch runs, and that branch may
     * also shift the other thumb to keep the window between the minimum and maximum lengths.
     */
    private RangeBar.OnRangeBarChangeListener _rangeBarChangeListener = new RangeBar.OnRangeBarChangeListener() {
        int _previousLeftIndex = 0;
        int _previousRightIndex = _RangBarTickCount - 1;

        @Override
        public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {

            // Stops the progress loop and any pending pause, then pauses playback so the preview
            // does not run while the thumbs change.
            _UpdateVideoProgressHandler.removeCallbacks(_UpdateVideoProgressRunnable);
            _PauseVideoHandler.removeCallbacks(_PauseVideoRunnable);
            if (_VideoViewGroup.isPlaying()) {
                _VideoViewGroup.pause();
            }
            if(leftThumbIndex != _previousLeftIndex){
                boolean rangeAdjusted = false;

                // Left thumb index validation
                if (leftThumbIndex < 0) {
                    leftThumbIndex = 0;
                    rangeAdjusted = true;
                }

                // When the right thumb is at the end and the left thumb has reached its shortest
                // allowed window, the left thumb is held at the latest start that still leaves the
                // minimum length.
                if(_previousRightIndex == _RangBarTickCount - 1 && isShortestAllowedRangeMovingLeft(leftThumbIndex, _previousRightIndex)) {
                    leftThumbIndex = getAllowedMaxLeftIndex(rightThumbIndex, true);
                    rangeAdjusted = true;
                }

                setTrimStartUsForIndex(leftThumbIndex);

                // Left thumbs within the first tickCount/200 ticks snap to 0 with a start of 0,
                // and the stored right index shifts left by the same amount: with 1000 ticks, left
                // 3 and right 600 become 0 and 597.
                if(leftThumbIndex < _RangBarTickCount / 200) {
                    _previousRightIndex = _previousRightIndex - leftThumbIndex;
                    leftThumbIndex = 0;
                    _TrimStartUs = 0;
                    rangeAdjusted = true;
                }

                // The preview jumps to the new start so the frame matches the left thumb.
                if (_VideoViewGroup.canMediaPlayerSeek()) {
                    _VideoViewGroup.seekTo((int)(_TrimStartUs / 1000));
                }


                // A window longer than the maximum pulls the right thumb in to the farthest
                // allowed index for this left, capped at the last index.
                if(_VideoDurationMs > _MaxVideoLengthMs && getTargetTrimDurationUs(leftThumbIndex, rightThumbIndex) > (_MaxVideoLengthMs * 1000)) {
                    _previousRightIndex = getAllowedMaxRightIndex(leftThumbIndex);

                    if(_previousRightIndex >= _RangBarTickCount) {
                        _previousRightIndex = (_RangBarTickCount - 1);
                    }
                    rangeAdjusted = true;
                }
                // A window shorter than the minimum moves the left thumb back when the right thumb
                // is at the end. Otherwise the right thumb is pushed out, and if that still falls
                // short, the left thumb is moved back from the new right.
                if(getTargetTrimDurationUs(leftThumbIndex, rightThumbIndex) < (_MinVideoLengthMs * 1000)) {
                    if(_previousRightIndex == (_RangBarTickCount - 1)) {
                        leftThumbIndex = getAllowedMaxLeftIndex(_previousRightIndex, true);

                    } else {
                        _previousRightIndex = getAllowedMinRightIndex(leftThumbIndex, true);
                        if (getTargetTrimDurationUs(leftThumbIndex, _previousRightIndex) < (_MinVideoLengthMs * 1000)) {
                            leftThumbIndex = getAllowedMaxLeftIndex(_previousRightIndex, true);
                        }
                    }

                    rangeAdjusted = true;
                }

                _previousLeftIndex = leftThumbIndex;

                // Corrections are written to both trim times and to the bar, so the labels and the
                // saved range match what is shown.
                if(rangeAdjusted) {
                    setTrimEndUsForIndex(_previousRightIndex);
                    setTrimStartUsForIndex(leftThumbIndex);
                    _rangeBar.updateThumbIndices(leftThumbIndex, (_previousRightIndex));
                }
            } else if (rightThumbIndex != _previousRightIndex) { // Right thumb moved
                boolean rangeAdjusted = false;

                // Right thumb index validation
                if (rightThumbIndex > _RangBarTickCount) {
                    rightThumbIndex = _RangBarTickCount - 1;
                    rangeAdjusted = true;
                }

                // With the left thumb at 0 and the right thumb at its shortest allowed window, the
                // right thumb is pushed to the earliest end that keeps the minimum length.
                if(_previousLeftIndex == 0 && isShortestAllowedRangeMovingRight(leftThumbIndex, rightThumbIndex)) {
                    rightThumbIndex = getAllowedMinRightIndex(leftThumbIndex, true);
                    rangeAdjusted = true;
                }

                setTrimEndUsForIndex(rightThumbIndex);

                // Rightmost ticks snap to the last index with the full duration as the end, and
                // the left index shifts right by the same number of ticks: with 1000 ticks, right
                // 996 and left 400 become 999 and 403.
                if(isRightMostTicks(rightThumbIndex)) {
                    int right = _RangBarTickCount - 1;
                    _previousLeftIndex = leftThumbIndex + (right - rightThumbIndex);
                    rightThumbIndex = right;
                    _TrimEndUs = _VideoDurationMs * 1000;
                    rangeAdjusted = true;
                }

                // The preview jumps to the new end so the frame matches the right thumb.
                if (_VideoViewGroup.canMediaPlayerSeek()) {
                    _VideoViewGroup.seekTo((int)(_TrimEndUs / 1000));
                }

                // A window that is too long pulls the left thumb up to the earliest start allowed
                // for this right. One that is too short moves the left thumb back, and if the
                // minimum still is not met, the right thumb is pushed out from the new left.
                if(_VideoDurationMs > _MaxVideoLengthMs && getTargetTrimDurationUs(leftThumbIndex, rightThumbIndex) > (_MaxVideoLengthMs * 1000)) {
                    _previousLeftIndex = getAllowedMinLeftIndex(rightThumbIndex);
                    rangeAdjusted = true;
                } else if (getTargetTrimDurationUs(leftThumbIndex, rightThumbIndex) < (_MinVideoLengthMs * 1000)) {
                    _previousLeftIndex = getAllowedMaxLeftIndex(rightThumbIndex, true);
                    if (getTargetTrimDurationUs(_previousLeftIndex, rightThumbIndex) < (_MinVideoLengthMs * 1000)) {
                        rightThumbIndex = getAllowedMinRightIndex(_previousLeftIndex, true);
                    }

                    rangeAdjusted = true;
                }

                _previousRightIndex = rightThumbIndex;

                if(rangeAdjusted) {
                    setTrimStartUsForIndex(_previousLeftIndex);
                    setTrimEndUsForIndex(rightThumbIndex);
                    _rangeBar.updateThumbIndices(_previousLeftIndex, (rightThumbIndex));
                }

            }


            // Keeps the seek position inside the final thumbs, so a later tap does not play from
            // outside the selection.
            if (_seekBar.getProgress() > _rangeBar.getRightIndex()) {
                _seekBar.setProgress(_rangeBar.getRightIndex());
            } else if (_seekBar.getProgress() < _rangeBar.getLeftIndex()) {
                _seekBar.setProgress(_rangeBar.getLeftIndex());
            }

            updateInfoViews();
        }
    };

    /**
     * Converts the trim times from µs to ms and shows them formatted to tenths of a second.
     */
    void updateInfoViews() {
        _startTimeTextView.setText(UIHelper.formatVideoTimeToTenthOfSecond(_TrimStartUs / 1000));
        _endTimeTextView.setText(UIHelper.formatVideoTimeToTenthOfSecond(_TrimEndUs / 1000));
    }
}
