/*
 * A video player's control overlay. It inflates its layout by resource name, wires the seek,
 * volume, play/pause, like, share and close controls, and drives a weakly held
 * IMediaPlayerControl. A Handler-posted Runnable polls the player to move the seek bar and the
 * time labels. Dragging the seek bar stops that poll, and seekVideo restarts it; window attach and
 * detach also stop and restart it. Like, share and close taps go out through an optional
 * OmMediaControlListener, while setLikeCount and setYouLiked let the host push state in. Play,
 * pause, seek and volume reach no player until setMediaPlayer has been called.
 */
package obverix.omlet.overlaybar.ui.view.video;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.util.ResUtil;

public class OmMediaController extends RelativeLayout implements IMediaController {
    /**
     * Period of the position poll, in ms. The runnable aligns each wake-up to a multiple of it in
     * playback time: at position 1730 ms it waits 500 - 230 = 270 ms, so the label ticks near each
     * half-second of the video.
     */
    private static final long PROGRESS_UPDATE_INTERVAL_MILLI_SECOND = 500;
    /**
     * Length of the alpha fades that show and hide run on the bar and its panels.
     */
    private static final long FADE_IN_OUT_ANIMATION_DURATION_MILLI_SECOND = 200;

    private View _VolumeControllerView;
    private SeekBar _VolumeSeekbar;
    private View _ShareDialogView;

    private ImageButton _ShareDialogCloseButton;
    private ImageButton _ShareDialogCheckButton;
    private EditText _ShareDialogLinkText;
    private Button _ShareDialogCopyButton;

    private TextView _TitleTextView;

    private SeekBar _MediaSeekBar;

    private ImageButton _VolumeButton;

    private ImageButton _PlayButton;
    private ImageButton _PauseButton;
    private TextView _VideoTimeTextView;
    private TextView _TimePointTextView;
    private ImageButton _LikeButton;
    private TextView _LikeCountTextView;
    private ImageButton _ShareButton;
    private ImageButton _CloseButton;

    /**
     * Toggled by the like button and overwritten by setYouLiked. Its new value goes to the
     * listener after each tap.
     */
    private boolean _IsLiked;
    /**
     * Held weakly so this view does not keep the player alive. Every use goes through
     * IsMediaPlayerAvailable first, which turns false once the referent is cleared.
     */
    private WeakReference<IMediaPlayerControl> _MediaPlayerReference;
    /**
     * Bound to the looper of the thread that builds the view. The progress runnable reposts itself
     * here until its callbacks are removed.
     */
    private Handler _ShowProgressHandler;
    private Runnable _ShowProgressRunnable;

    /**
     * Hearts from the latest like burst. They are kept so the next burst can remove them from the
     * layout first, instead of piling up children.
     */
    private List<ImageView> _HeartImageList;

    private OmMediaControlListener _OmMediaControlListener;

    /**
     * Fired only from user taps, never from setLikeCount or setYouLiked, so the host can push
     * state without hearing it echoed back.
     */
    public interface OmMediaControlListener {
        void onLikedListener(boolean isLiked);

        void onSharedListener();

        void onCloseListener();
    }

    public OmMediaController(Context context) {
        super(context);
        initViews(context);
    }

    public OmMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public OmMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Every constructor calls this once. Each child is looked up by resource name through ResUtil,
     * so the inflated layout must define all of these ids, or the casts and listener registrations
     * below fail.
     */
    public void initViews(final Context context) {
        LayoutInflater.from(context).inflate(ResUtil.getLayout(context, "omp_view_om_media_controller"), this);
        _MediaSeekBar = (SeekBar) findViewById(ResUtil.getId(context, "media_seekbar"));
        _TitleTextView = (TextView) findViewById(ResUtil.getId(context, "text_view_media_title"));
        _VolumeControllerView = findViewById(ResUtil.getId(context, "view_group_volume_controller"));
        _VolumeSeekbar = (SeekBar) findViewById(ResUtil.getId(context, "volume_seekbar"));
        _ShareDialogView = findViewById(ResUtil.getId(context, "view_group_share_dialog"));
        _ShareDialogCloseButton = (ImageButton) findViewById(ResUtil.getId(context, "button_close_share"));
        _ShareDialogCheckButton = (ImageButton) findViewById(ResUtil.getId(context, "image_button_check"));
        _ShareDialogLinkText = (EditText) findViewById(ResUtil.getId(context, "edit_text_share_link"));
        _ShareDialogCopyButton = (Button) findViewById(ResUtil.getId(context, "button_copy"));

        _VolumeButton = (ImageButton) findViewById(ResUtil.getId(context, "btn_volume"));

        _PlayButton = (ImageButton) findViewById(ResUtil.getId(context, "image_button_play_video"));
        _PauseButton = (ImageButton) findViewById(ResUtil.getId(context, "image_button_pause_video"));
        _VideoTimeTextView = (TextView) findViewById(ResUtil.getId(context, "text_view_video_time"));
        _TimePointTextView = (TextView) findViewById(ResUtil.getId(context, "text_view_time_point"));
        _LikeButton = (ImageButton) findViewById(ResUtil.getId(context, "image_button_like"));
        _LikeCountTextView = (TextView) findViewById(ResUtil.getId(context, "text_view_like_count"));
        _ShareButton = (ImageButton) findViewById(ResUtil.getId(context, "image_button_share"));
        _CloseButton = (ImageButton) findViewById(ResUtil.getId(context, "image_button_close"));

        _ShowProgressHandler = new Handler();
        _ShowProgressRunnable = new Runnable() {
            @Override public void run() {
                final int currentPosition = setProgress();
                // schedule the next update on the next interval boundary of the playback position
                _ShowProgressHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL_MILLI_SECOND - (currentPosition % PROGRESS_UPDATE_INTERVAL_MILLI_SECOND));
            }
        };

        // Polling starts as soon as the view is built and keeps running while paused. A
        // seek-bar drag or detaching from the window removes it; seekVideo or attaching posts it
        // again.
        _ShowProgressHandler.post(_ShowProgressRunnable);


        _MediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and also for setProgress calls from the poll. The shown time
                // is derived from the bar fraction, not read from the player. Example: progress
                // 250 of max 1000 on an 80000 ms video gives 20000 ms. With no player, duration is
                // 0 and both labels show zero.
                final float seekbarPosition = (float) seekBar.getProgress() / (float) seekBar.getMax();
                final int duration = IsMediaPlayerAvailable() ? _MediaPlayerReference.get().getDuration() : 0;
                final int currentPosition = (int) (seekbarPosition * duration);
                _VideoTimeTextView.setText(UIHelper.formatVideoTime(currentPosition) + " / " + UIHelper.formatVideoTime(duration));

                _TimePointTextView.setText(UIHelper.formatVideoTime(currentPosition));
                // keep the time label centered over the thumb, clamped to the seek bar bounds
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _TimePointTextView.getLayoutParams();
                // The label is treated as 48dp wide. With density 2, width 600 and progress 500 of
                // 1000, the thumb is at 300 and the margin is 300 - 48 = 252. At progress 990 the
                // thumb is at 594, and 594 + 48 > 600, so the margin is pinned to 600 - 96 = 504.
                int thumb_pos = (seekBar.getWidth() * seekBar.getProgress() / seekBar.getMax());
                if ((thumb_pos - (int) (24 * getResources().getDisplayMetrics().density)) < 0) {
                    lp.leftMargin = 0;
                } else if ((thumb_pos + (int) (24 * getResources().getDisplayMetrics().density)) > seekBar.getWidth()) {
                    lp.leftMargin = seekBar.getWidth() - (int) (48 * getResources().getDisplayMetrics().density);
                } else {
                    lp.leftMargin = thumb_pos - (int) (24 * getResources().getDisplayMetrics().density);
                }
                _TimePointTextView.setLayoutParams(lp);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                _TimePointTextView.setVisibility(View.VISIBLE);
                _VolumeControllerView.setVisibility(View.GONE);
                _ShareDialogView.setVisibility(View.GONE);

                // Polling stops during the drag so that setProgress from the poll does not move
                // the thumb under the finger. A playing video is paused. A paused one already
                // shows the pause button, because release will start playback through seekVideo.
                _ShowProgressHandler.removeCallbacks(_ShowProgressRunnable);
                if (IsMediaPlayerAvailable()) {
                    if (_MediaPlayerReference.get().isPlaying()) {
                        _MediaPlayerReference.get().pause();
                    } else {
                        _PauseButton.setVisibility(VISIBLE);
                        _PlayButton.setVisibility(GONE);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                _TimePointTextView.setVisibility(View.GONE);
                // On release the fraction goes to seekVideo, which seeks, starts playback and
                // reposts the poll.
                final float seekbarPosition = (float) seekBar.getProgress() / (float) seekBar.getMax();
                seekVideo(seekbarPosition);
            }
        });

        _VolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Icon thresholds: 0 is muted, 1 to 5 is mid, above 5 is full. These do not depend
                // on the bar's max.
                if (progress > 5) {
                    _VolumeButton.setImageResource(ResUtil.getDrawable(context, "omp_btn_player_full_speaker"));
                } else if (progress == 0) {
                    _VolumeButton.setImageResource(ResUtil.getDrawable(context, "omp_btn_player_close_speaker"));
                } else {
                    _VolumeButton.setImageResource(ResUtil.getDrawable(context, "omp_btn_player_mid_speaker"));
                }

                if (IsMediaPlayerAvailable()) {
                    // Both channels get the same fraction of the bar's max. For example, progress
                    // 10 of max 15 gives a volume of about 0.667.
                    float volume = (float) progress / (float) seekBar.getMax();
                    _MediaPlayerReference.get().setVolume(volume, volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        _VolumeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                _ShareDialogView.setVisibility(View.GONE);
                // Toggles the volume panel and always closes the share panel, so at most one of
                // them is open after the tap.
                _VolumeControllerView.setVisibility(_VolumeControllerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        _PlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback starts only if it is not already running. The panels are closed in
                // either case, but only when a player is set.
                if (IsMediaPlayerAvailable()) {
                    if (!_MediaPlayerReference.get().isPlaying()) {
                        _MediaPlayerReference.get().start();
                        _PauseButton.setVisibility(VISIBLE);
                        _PlayButton.setVisibility(GONE);
                    }
                    _VolumeControllerView.setVisibility(View.GONE);
                    _ShareDialogView.setVisibility(View.GONE);
                }
            }
        });
        _PauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsMediaPlayerAvailable()) {
                    // Playback is paused only if the player reports it can be, and the buttons
                    // swap only then.
                    if (_MediaPlayerReference.get().canPause()) {
                        _MediaPlayerReference.get().pause();
                        _PauseButton.setVisibility(GONE);
                        _PlayButton.setVisibility(VISIBLE);
                    }
                    _VolumeControllerView.setVisibility(View.GONE);
                    _ShareDialogView.setVisibility(View.GONE);
                }
            }
        });

        _LikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is read back from the label text, changed by one and written again, so
                // the label must hold a plain integer, as setLikeCount writes it. An unlike never
                // takes the count below 0. The state flips only after the label update, and the
                // listener then receives the new state.
                if (_IsLiked) {
                    _LikeButton.setImageResource(ResUtil.getDrawable(context, "omp_btn_player_like"));
                    int likeCount = Integer.parseInt(_LikeCountTextView.getText().toString());
                    if(likeCount > 0)
                        likeCount--;
                    _LikeCountTextView.setText(Long.toString(likeCount));
                } else {
                    _LikeButton.setImageResource(ResUtil.getDrawable(context, "omp_btn_player_like_red"));
                    // Liking also scales the button and launches the heart burst. Unliking just
                    // restores the plain icon.
                    Animation anim = AnimationUtils.loadAnimation(context, ResUtil.getAnim(context, "omp_scale_heart"));
                    _LikeButton.startAnimation(anim);
                    showHeartAnimation(context);
                    int likeCount = Integer.parseInt(_LikeCountTextView.getText().toString()) + 1;
                    _LikeCountTextView.setText(likeCount + "");
                }
                _IsLiked = !_IsLiked;
                if (_OmMediaControlListener != null) {
                    _OmMediaControlListener.onLikedListener(_IsLiked);
                }
            }
        });

        _ShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the volume panel and hands the action to the listener. This tap does
                // not open the share panel view held by this class.
                _VolumeControllerView.setVisibility(GONE);
                if (_OmMediaControlListener != null) {
                    _OmMediaControlListener.onSharedListener();
                }
            }
        });

        _CloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_OmMediaControlListener != null) {
                    _OmMediaControlListener.onCloseListener();
                }
            }
        });

        _ShareDialogCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _ShareDialogView.setVisibility(GONE);
            }
        });
        _ShareDialogCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain selected-state toggle. Nothing in this class reads it back.
                _ShareDialogCheckButton.setSelected(!_ShareDialogCheckButton.isSelected());
            }
        });
        _ShareDialogCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever the link field currently holds, including any text the user has
                // edited.
                UIHelper.CopyShareLink(context, _ShareDialogLinkText.getText().toString());
            }
        });
    }

    /**
     * Launches five hearts from the like button. Their screen position is converted to this view's
     * coordinates by subtracting this view's own screen position. Example: button at (400, 900),
     * view at (0, 100), density 2 gives margins 414 and 814. All five hearts share one
     * LayoutParams object.
     */
    private void showHeartAnimation(Context ctx) {
        final long HEART_ANIMATION_START_OFFSET_MILLI_SECOND = 500;
        final long HEART_ANIMATION_DELTA_MILLI_SECOND = 200;

        // Removes the previous burst's hearts before a new burst, so repeated likes keep at most
        // five extra children.
        if (_HeartImageList != null) {
            for (int i = 0; i < _HeartImageList.size(); i++) {
                removeView(_HeartImageList.get(i));
            }
            _HeartImageList.clear();
        }

        _HeartImageList = new ArrayList<>(5);

        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        int[] locations = new int[2];
        _LikeButton.getLocationOnScreen(locations);
        int x = locations[0];
        int y = locations[1];

        int[] main_locations = new int[2];
        getLocationOnScreen(main_locations);
        int main_x = main_locations[0];
        int main_y = main_locations[1];

        lp.leftMargin = (int) (x + 7 * getResources().getDisplayMetrics().density) - main_x;
        lp.topMargin = (int) (y + 7 * getResources().getDisplayMetrics().density) - main_y;

        for (int i = 0; i < 5; i++) {
            ImageView iv = new ImageView(ctx);
            iv.setImageResource(ResUtil.getDrawable(ctx, "omp_btn_player_like_red"));
            iv.setLayoutParams(lp);
            _HeartImageList.add(iv);
            addView(iv);

            Animation anim = AnimationUtils.loadAnimation(ctx, ResUtil.getAnim(ctx, "omp_move_heart_01"));
            // The paths cycle 01, 02, 03, 01, 02 across the five hearts.
            switch (i) {
                case 0:
                case 3:
                    anim = AnimationUtils.loadAnimation(ctx, ResUtil.getAnim(ctx, "omp_move_heart_01"));
                    break;
                case 1:
                case 4:
                    anim = AnimationUtils.loadAnimation(ctx, ResUtil.getAnim(ctx, "omp_move_heart_02"));
                    break;
                case 2:
                    anim = AnimationUtils.loadAnimation(ctx, ResUtil.getAnim(ctx, "omp_move_heart_03"));
                    break;
            }
            // Hearts are staggered: start offsets are 500, 700, 900, 1100 and 1300 ms.
            anim.setStartOffset(HEART_ANIMATION_START_OFFSET_MILLI_SECOND + (HEART_ANIMATION_DELTA_MILLI_SECOND * i));
            iv.startAnimation(anim);
        }

    }

    /**
     * Pass null to stop receiving like, share and close callbacks. Each one checks for null before
     * firing.
     */
    public void setOmMediaControlListener(OmMediaControlListener l) {
        _OmMediaControlListener = l;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The runnable is removed before it is posted, so re-attaching leaves exactly one pending
        // callback rather than stacking a second poll.
        _ShowProgressHandler.removeCallbacks(_ShowProgressRunnable);
        _ShowProgressHandler.post(_ShowProgressRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending polls are dropped before detaching, so the handler stops calling into a view
        // that is off screen.
        _ShowProgressHandler.removeCallbacks(_ShowProgressRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Fractions above 1 are ignored. Otherwise the fraction is mapped onto the duration: 0.5 of
     * 120000 ms seeks to 60000. Playback then starts regardless of its prior state, and polling is
     * posted again.
     */
    private void seekVideo(float seekbarPosition) {
        if (!IsMediaPlayerAvailable() || seekbarPosition > 1) {
            return;
        }

        final int duration = _MediaPlayerReference.get().getDuration();
        _MediaPlayerReference.get().seekTo((int) (seekbarPosition * duration));
        _MediaPlayerReference.get().start();
        _ShowProgressHandler.post(_ShowProgressRunnable);
    }


    /**
     * Returns 0 when there is no player, and 0 with no UI change while paused, so the runnable
     * then waits a full 500 ms. While playing, the position is mapped onto the bar: 30000 of
     * 120000 ms with max 1000 gives progress 250. Setting the progress also fires
     * onProgressChanged above. A zero duration skips the bar update, which avoids dividing by
     * zero.
     */
    private int setProgress() {
        if (!IsMediaPlayerAvailable()) {
            return 0;
        }

        int currentPosition = 0;
        if (_MediaPlayerReference.get().isPlaying()) {
            currentPosition = _MediaPlayerReference.get().getCurrentPosition();
            final int duration = _MediaPlayerReference.get().getDuration();

            if (_MediaSeekBar != null && duration > 0) {
                int progress = (int) (((float) currentPosition / (float) duration) * _MediaSeekBar.getMax());
                _MediaSeekBar.setProgress(progress);
            }

            _VideoTimeTextView.setText(UIHelper.formatVideoTime(currentPosition) + " / " + UIHelper.formatVideoTime(duration));
            _TimePointTextView.setText(UIHelper.formatVideoTime(currentPosition));
            _PauseButton.setVisibility(VISIBLE);
        }
        return currentPosition;
    }

    private boolean IsMediaPlayerAvailable() {
        if (_MediaPlayerReference != null && _MediaPlayerReference.get() != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setMediaPlayer(IMediaPlayerControl mediaPlayerControl) {
        // Each call wraps a fresh weak reference. The caller must hold the player strongly, or the
        // controls go inert once it is collected.
        _MediaPlayerReference = new WeakReference<>(mediaPlayerControl);
    }

    @Override
    public void show() {
        // Picks the play or pause button from the current player state, then fades that button and
        // this view in from alpha 0. Visibility becomes VISIBLE when the animation starts. With no
        // player set, nothing is shown.
        View[] views = null;
        if (IsMediaPlayerAvailable()) {
            if (_MediaPlayerReference.get().isPlaying()) {
                _PlayButton.setVisibility(View.GONE);
                views = new View[]{OmMediaController.this, _PauseButton};
            } else {
                _PauseButton.setVisibility(View.GONE);
                views = new View[]{OmMediaController.this, _PlayButton};
            }
        }

        if (views != null) {
            for (final View view : views) {
                view.setAlpha(0);
                view.animate()
                        .alpha(1)
                        .setDuration(FADE_IN_OUT_ANIMATION_DURATION_MILLI_SECOND)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                view.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
            }
        }
    }

    @Override
    public boolean isShowing() {
        // Only visibility is checked, not alpha. During a hide fade this stays true until the fade
        // ends and sets GONE.
        return this.getVisibility() == View.VISIBLE ? true : false;
    }

    @Override
    public void hide() {
        // Fades this view and both panels out, then sets them GONE. Alpha is reset to 1, so a
        // later plain setVisibility shows them opaque; show starts its own fade from 0.
        View[] views = new View[]{OmMediaController.this, _VolumeControllerView, _ShareDialogView};
        for (final View view : views) {
            view.animate()
                    .alpha(0)
                    .setDuration(FADE_IN_OUT_ANIMATION_DURATION_MILLI_SECOND)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.GONE);
                            view.setAlpha(1);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }
    }

    @Override
    public void resetProgress() {
        // Setting 0 also fires onProgressChanged, which resets the time labels and moves the
        // time-point label to the left edge.
        if (_MediaSeekBar != null) {
            _MediaSeekBar.setProgress(0);
        }
    }

    /**
     * Zoom requests and video state are not handled in this class. The two setters ignore their
     * arguments, and getVideoState returns null.
     */
    @Override
    public void setOnRequestChangeVideoZoomlistener(OnRequestChangeVideoZoomListener onRequestChangeVideoZoomlistener) {

    }

    @Override
    public void setVideoState(VideoState videoState) {

    }

    @Override
    public VideoState getVideoState() {
        return null;
    }

    @Override
    public void setLikeCount(long count) {
        // Writes the text that the like button later parses and adjusts by one, so the count shown
        // and the tap logic stay in step.
        if (_LikeCountTextView != null) {
            _LikeCountTextView.setText(Long.toString(count));
        }
    }

    @Override
    public void setYouLiked(boolean isLiked) {
        // Sets the state and icon without the scale or heart animation and without calling the
        // listener. Only a user tap does those.
        _IsLiked = isLiked;
        if (_LikeButton != null) {
            if (isLiked) {
                _LikeButton.setImageResource(ResUtil.getDrawable(getContext(), "omp_btn_player_like_red"));
            } else {
                _LikeButton.setImageResource(ResUtil.getDrawable(getContext(), "omp_btn_player_like"));
            }
        }
    }

    @Override
    public void setMediaTitle(String title) {
        // Ignored if the title view is missing from the layout.
        if (_TitleTextView != null) {
            _TitleTextView.setText(title);
        }
    }
}
