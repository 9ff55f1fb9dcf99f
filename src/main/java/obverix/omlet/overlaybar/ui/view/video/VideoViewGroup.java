package obverix.omlet.overlaybar.ui.view.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import obverix.omlet.overlaybar.ui.helper.UIHelper;
import obverix.omlet.overlaybar.util.OmpPreferences;
import obverix.omlet.overlaybar.util.media.MediaUtil;
import obverix.util.ResUtil;

public class VideoViewGroup extends RelativeLayout implements TextureView.SurfaceTextureListener, IMediaPlayerControl {

    // Views and functions comprising VideoViewGroup:

    // - _Container        - This ViewGroup contains _TextureView and the IMediaController

    // - _TextureView      - The TextureView contains the surface being used by MediaPlayer

    // - _IMediaController - The IMediaController is configurable to be optionally provided
    //                       by this application, another application or left be null. IMediaController
    //                       allows the user to manipulate certain functions of the video such as
    //                       pause/play


    /***** Configurable Features And Properties *****/

    // _Container - This container will contain both the TextureView (being used as the ViewSurface
    //              for MediaPlayer) and MediaController
    private ViewGroup _Container;

    // The reference to the _TextureView used by MediaPlayer for video output
    private TextureView _TextureView;

    // The _IMediaController optionally provided by this application
    private IMediaController _IMediaController;

    // The _IMediaController can be provided by this application OR left null by default for other
    // third party MediaController to be attached to an instance of IMediaController in the future.
    // If prefer to not be attached with any MediaController, enable the following configuration.
    private boolean _AlwaysHideMediaController = false;

    // When playback starts, the default configuration will switch the video player to fullscreen.
    // However, if a different configuration is preferred then disable the following configuration.
    private boolean _DefaultPlayFullscreen = true;

    // Automatically start playing the video once it is loaded.
    private boolean _Autoplay = false;

    // Is loading video from an HLS link, set false by default
    private boolean _UsingHlsLink = false;

    // Use OmMediaController as this application's MediaController
    private boolean _UseOmMediaController = false;

    // Interface callback for OmMediaController events - only applicable if using _UseOmMediaController
    private OmMediaController.OmMediaControlListener _OmMediaControlListener;

    // Path to the video that will be loaded into _MediaPlayer - this is either a local path or an
    // HLS link
    private String _FilePath;

    // The OnVideoViewSizeChangeListener is an abstracted interface which allows a third party to
    // resize this VideoViewGroup whenever the video is fitted to the container or to the device
    // screen. Providing the needed logic on the third party side is required for resizing of the
    // VideoViewGroup and its contents.
    private OnVideoViewSizeChangedListener _OnVideoViewSizeChangedListener;

    // A reference to this RelativeLayout's original LayoutParams as defined in the XML layout
    private ViewGroup.LayoutParams _OriginalLayoutParams;

    // A reference to _MediaPlayer's most recent video size
    private UIHelper.Size _VideoSize;

    // A reference to this RelativeLayout's original measured size for portrait mode
    private UIHelper.Size _OriginalPortraitMeasuredSize;

    // A reference to this RelativeLayout's original measured size for landscape mode
    private UIHelper.Size _OriginalLandscapeMeasuredSize;

    // A toggle to keep track of whether or not _MediaPlayer is playing fullscreen. If _MediaPlayer
    // is set to play in portrait mode, it remembers the fact that you have previously 'flipped'
    // _MediaPlayer to fullscreen and keeps it at fullscreen when you flip your device as long as
    // this were true.
    private boolean _IsPlayingFullscreen;


    /***** classes *****/

    public static class Configuration {

        /**
         * Settings that setConfiguration copies into the view. Each setter returns this so calls
         * can be chained.
         */
        private String videoPath;

        // By default, IMediaController will be automatically enabled
        private boolean alwaysHideMediaController = false;

        // By default, video will not automatically start playing upon load
        private boolean autoplay = false;

        // By default, video will play fullscreen
        private boolean defaultPlayFullscreen = true;

        // Load this video from an HLS link
        private boolean usingHlsLink = false;

        // Use the critical error view
        private boolean useCriticalErrorView = false;

        /**
         * Must be set, or init never runs.
         */
        private OnVideoViewSizeChangedListener onVideoViewSizeChangeListener;

        // Use OmMediaController as this application's MediaController
        private boolean useOmMediaController = false;

        // Interface callback for OmMediaController events - only applicable if useOmMediaController is true
        private OmMediaController.OmMediaControlListener omMediaControlListener;

        public Configuration(String videoPath) {
            this.videoPath = videoPath;
        }

        public Configuration setAlwaysHideMediaController(boolean alwaysHideMediaController) {
            this.alwaysHideMediaController = alwaysHideMediaController;
            return this;
        }

        public Configuration setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public Configuration setDefaultPlayFullscreen(boolean defaultPlayFullscreen) {
            this.defaultPlayFullscreen = defaultPlayFullscreen;
            return this;
        }

        public Configuration setUsingHlsLink(boolean usingHlsLink) {
            this.usingHlsLink = usingHlsLink;
            return this;
        }

        public Configuration setUseCriticalErrorView(boolean useCriticalErrorView) {
            this.useCriticalErrorView = useCriticalErrorView;
            return this;
        }

        public Configuration setOnVideoViewSizeChangeListener(OnVideoViewSizeChangedListener onVideoViewSizeChangeListener) {
            this.onVideoViewSizeChangeListener = onVideoViewSizeChangeListener;
            return this;
        }

        public Configuration setUseOmMediaController(boolean useOmMediaController) {
            this.useOmMediaController = useOmMediaController;
            return this;
        }

        public Configuration setOmMediaControlListener(OmMediaController.OmMediaControlListener omMediaControlListener) {
            this.omMediaControlListener = omMediaControlListener;
            return this;
        }
    }

    // This VideoViewGroup provides an interface event to allow a third party to resize this
    // VideoViewGroup based on the video size. This event is triggered after...
    //    - a configuration change such as fullscreen
    //    - when the video has finished playing
    public interface OnVideoViewSizeChangedListener {

        // A size based on the dimension as defined in the original LayoutParams of this VideoViewGroup
        void fitVideoToContainer();

        // A fullscreen size based on the native resolution of this device's screen
        void fitVideoToDeviceScreen();

        /**
         * Called at the end of every prepare, once the first frame or playback has been requested.
         */
        void OnVideoViewGroupPrepared();
    }



    /***** class constructors *****/

    public VideoViewGroup(Context context) {
        super(context);
        initViews(context);
    }

    public VideoViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VideoViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private ImageView _ThumbnailImageView;
    private ImageView _PlayImageView;
    private View _LoadingView;
    private ImageView _LoadingImageView;
    private View _MediaErrorView;
    private TextView _MediaErrorSeeLater;
    private TextView _MediaErrorTryAgain;

    private View _MediaErrorCriticalView;
    private TextView _MediaErrorResetAndBack;

    WeakReference<Context> _WeakReference;
    private void initViews(final Context context) {
        // Inflated into this view itself; every findViewById below depends on the ids in this
        // layout.
        LayoutInflater.from(context).inflate(ResUtil.getLayout(context, "omp_view_common_video_view"), this);

        // Held weakly so the view does not keep its context alive. The Activity casts below
        // require the context to be an Activity.
        _WeakReference = new WeakReference<Context>(context);

        // Hookup views to code references
        _Container = (ViewGroup) findViewById(ResUtil.getId(context, "view_group_video_container"));
        _ThumbnailImageView = (ImageView) findViewById(ResUtil.getId(context, "image_view_thumbnail"));
        _PlayImageView = (ImageView) findViewById(ResUtil.getId(context, "image_view_play_video"));
        _LoadingView = findViewById(ResUtil.getId(context, "view_group_player_loading"));
        _LoadingImageView = (ImageView) findViewById(ResUtil.getId(context, "image_view_player_loading"));
        _MediaErrorView = findViewById(ResUtil.getId(context, "view_group_media_error"));
        _MediaErrorSeeLater = (TextView) findViewById(ResUtil.getId(context, "text_view_see_later"));
        _MediaErrorTryAgain = (TextView) findViewById(ResUtil.getId(context, "text_view_try_again"));

        _MediaErrorCriticalView = findViewById(ResUtil.getId(context, "view_group_media_error_critical"));
        _MediaErrorResetAndBack = (TextView) findViewById(ResUtil.getId(context, "text_view_reset_and_back"));

        // Update color and background as user presses the "See Later" button
        _MediaErrorSeeLater.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _MediaErrorSeeLater.setTextColor(getResources().getColor(ResUtil.getColor(context, "omp_omlet_blue")));
                    _MediaErrorSeeLater.setBackgroundResource(ResUtil.getDrawable(context, "omp_view_om_media_controller_error_button_background_press"));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    _MediaErrorSeeLater.setTextColor(Color.WHITE);
                    _MediaErrorSeeLater.setBackgroundResource(ResUtil.getDrawable(context, "omp_view_om_media_controller_error_button_background"));
                }
                // Returning false leaves the event unconsumed so the click listener still fires.
                return false;
            }
        });

        // Update color and background as user presses the "Try Again" button
        _MediaErrorTryAgain.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _MediaErrorTryAgain.setTextColor(Color.WHITE);
                    _MediaErrorTryAgain.setBackgroundResource(ResUtil.getDrawable(context, "omp_view_om_media_controller_error_button_background_press"));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    _MediaErrorTryAgain.setTextColor(getResources().getColor(ResUtil.getColor(context, "omp_omlet_blue")));
                    _MediaErrorTryAgain.setBackgroundResource(ResUtil.getDrawable(context, "omp_view_om_media_controller_error_button_background"));
                }
                return false;
            }
        });

        // Update color and background as user presses the "Reset and Back" button on critical error view
        _MediaErrorResetAndBack.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _MediaErrorResetAndBack.setTextColor(Color.WHITE);
                    _MediaErrorResetAndBack.setBackgroundResource(ResUtil.getDrawable(context, "omp_view_om_media_controller_error_button_background_press"));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    _MediaErrorResetAndBack.setTextColor(getResources().getColor(ResUtil.getColor(context, "omp_omlet_blue")));
                    _MediaErrorResetAndBack.setBackgroundResource(ResUtil.getDrawable(context, "omp_view_om_media_controller_error_button_background"));
                }
                return false;
            }
        });


        // Setup actions to perform when user clicks different buttons
        _MediaErrorSeeLater.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ask the OmMediaController listener to close the player
                if (_UseOmMediaController && _OmMediaControlListener != null) {
                    _OmMediaControlListener.onCloseListener();
                }
            }
        });
        _MediaErrorTryAgain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide the error view and show the loading animation
                _MediaErrorView.setVisibility(GONE);
                _LoadingView.setVisibility(VISIBLE);
                Animation rotator = AnimationUtils.loadAnimation(getContext(), ResUtil.getAnim(context, "omp_rotator"));
                _LoadingImageView.startAnimation(rotator);

                resetMediaPlayer(_FilePath);
            }
        });

        // Critical error view functions
        _MediaErrorResetAndBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the recorded video and clears recovery state before closing the hosting
                // Activity.
                File videoFile = new File(_FilePath);
                if (videoFile.exists()) {
                    videoFile.delete();
                }
                OmpPreferences.resetVideoRecovery(_WeakReference.get());
                ((Activity)_WeakReference.get()).finish();
            }
        });

        Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), ResUtil.getAnim(context, "omp_rotator"));
        _LoadingImageView.startAnimation(rotateAnimation);
    }

    /***** configuration setup *****/

    /**
     * This MUST be run after instantiation and before use of VideoViewGroup
     * @param configuration         - the configuration to apply to this VideoViewGroup
     */
    public void setConfiguration(final Configuration configuration) {
        // Provide the configurations
        this.setVideoPath(configuration.videoPath);
        this._AlwaysHideMediaController = configuration.alwaysHideMediaController;
        this._Autoplay = configuration.autoplay;
        this._DefaultPlayFullscreen = configuration.defaultPlayFullscreen;
        this._UsingHlsLink = configuration.usingHlsLink;
        this._UseCriticalErrorView = configuration.useCriticalErrorView;
        this._OnVideoViewSizeChangedListener = configuration.onVideoViewSizeChangeListener;
        this._UseOmMediaController = configuration.useOmMediaController;
        this._OmMediaControlListener = configuration.omMediaControlListener;

        // Index 0 puts the texture first in the container's child order, so the controller and
        // overlays draw over it.
        _TextureView = new TextureView(_WeakReference.get());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _TextureView.setLayoutParams(layoutParams);
        _Container.addView(_TextureView, 0);

        if (_UseOmMediaController) {
            // Created here for the Om controller; init only creates a SimpleMediaController when
            // neither the Om controller nor always-hide is chosen.
            _IMediaController = new OmMediaController(_WeakReference.get());
            LayoutParams omMediaControllerLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The Om controller is pinned to the bottom of the container, across its full width.
            omMediaControllerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, TRUE);
            ((OmMediaController) _IMediaController).setLayoutParams(omMediaControllerLayoutParams);
            _Container.addView((OmMediaController) _IMediaController);
            ((OmMediaController)_IMediaController).setOmMediaControlListener(_OmMediaControlListener);
        }

        // Setup listener that allows this view to be updated based on SurfaceTexture events
        _TextureView.setSurfaceTextureListener(this);

        // Continue with init() on onSurfaceTextureAvailable
    }

    Boolean _Initialized = false;
    boolean _UseCriticalErrorView = false;
    private void init() {
        // Set first so that a second surface callback cannot re-run init.
        _Initialized = true;

        // Create and setup _IMediaController
        // if we are not always hiding the MediaController, create a SimpleMediaController
        // otherwise, leave _IMediaController as is.
        if (!_AlwaysHideMediaController  && !_UseOmMediaController) {
            _IMediaController = new SimpleMediaController(_WeakReference.get());
        }

        // Fallback size used when MediaUtil cannot read the file, for example for a stream.
        // onVideoSizeChanged replaces it once the player reports the real size.
        _VideoSize = new UIHelper.Size(720, 480);
        try {
            _VideoSize = MediaUtil.getVideoSize(_FilePath);
        } catch (Exception e) {
        }

        // The thumbnail is shown until a real video frame is drawn.
        reloadThumbnail();

        _MediaPlayer = new OmMediaPlayer();

        try {
            _MediaPlayer.setDataSource(_FilePath);
            // _Surface was created in onSurfaceTextureAvailable just before init, so the video
            // renders into this TextureView.
            _MediaPlayer.setSurface(_Surface);
            // Returns at once. The prepared and error callbacks below fire later on the player's
            // events.
            _MediaPlayer.prepareAsync();

            _MediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    _VideoSize = new UIHelper.Size(width, height);
                }
            });

            _MediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                    ((OmMediaPlayer) mediaPlayer).setCurrentStateError();
                    showMediaErrorView();
                    if (_UseCriticalErrorView) {
                        // Stop playing the video and prevent the user from fiddling with the controller
                        // until the user resets or goes back
                        _MediaPlayer.stop();
                        _MediaPlayer.release();
                        if (_IMediaController != null) {
                            _IMediaController.resetProgress();
                            _IMediaController.setEnabled(false);
                        }
                        // After release the player is unusable, so the controller is detached.
                        // Later null checks skip it until the user resets or leaves.
                        _IMediaController = null;

                        File videoFile = new File(_FilePath);
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }
                        OmpPreferences.resetVideoRecovery(_WeakReference.get());
                    }
                    // Returning false means the completion listener below also runs, refitting the
                    // view and showing the play button and thumbnail.
                    return false;
                }
            });

            _MediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    final OmMediaPlayer omp = (OmMediaPlayer) mp;
                    omp.setCurrentStatePrepared();

                    _PlayImageView.setVisibility(VISIBLE);
                    _ThumbnailImageView.setVisibility(VISIBLE);

                    _TextureView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // TODO we may still accidentally hide the controller when it is used to resize the video!

                            // While playing, toggle the controller; otherwise start or pause the video
                            if (!_AlwaysHideMediaController && omp.isPlaying()) {
                                // Reached only while playing with the controller allowed; taps
                                // then toggle the controller instead of pausing.
                                setMediaControllerVisible(!_IMediaController.isShowing());
                            } else if (!omp.isPlaying()) {
                                start();
                            } else {
                                pause();
                            }
                        }
                    });

                    // Reset the view when playback is completed
                    omp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            ((OmMediaPlayer) mp).setCurrentStatePlaybackCompleted();
                            // Playback ending always returns to the container size, whatever the
                            // start mode was.
                            fitVideoToContainer();
                            // Show play button and thumbnail when video is completed
                            _PlayImageView.setVisibility(VISIBLE);
                            _ThumbnailImageView.setVisibility(VISIBLE);

                            // get current state
                            if (((OmMediaPlayer) mp).getCurrentState() != OmMediaPlayer.State.ERROR
                                    && _UsingHlsLink){
                                // With autoplay off, the reloaded stream's onPrepared goes through
                                // prepareSeekTo and shows a paused first frame instead of
                                // replaying.
                                _Autoplay = false;  // prevent it from starting again.
                                resetMediaPlayer(_FilePath);  // reload the stream.
                            }
                        }
                    });

                    // Re-enables taps that resetMediaPlayer disabled while the player was being
                    // reset.
                    _TextureView.setEnabled(true);
                    _MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    if (_IMediaController != null) {
                        _IMediaController.setOnRequestChangeVideoZoomlistener(new IMediaController.OnRequestChangeVideoZoomListener() {
                            @Override
                            public void onRequestChangeVideoZoom() {
                                // The zoom button toggles between the two layouts based on the
                                // controller's current state.
                                if (_IMediaController.getVideoState() == IMediaController.VideoState.FullScreen) {
                                    fitVideoToContainer();
                                } else {
                                    fitVideoToDeviceScreen();
                                }
                            }
                        });
                    }

                    if (_Autoplay) {
                        // Just go ahead and play!
                        _LoadingView.setVisibility(GONE);
                        _LoadingImageView.clearAnimation();
                        start();
                    } else {
                        // Call prepareSeekTo to set up the video view for showing a frame of the video
                        prepareSeekTo();
                    }

                    // Called on every prepare, including after resetMediaPlayer and the HLS reload
                    // on completion.
                    _OnVideoViewSizeChangedListener.OnVideoViewGroupPrepared();
                }
            });

            if (_IMediaController != null) {
                // The controller drives playback through this view's IMediaPlayerControl methods,
                // not the player directly.
                _IMediaController.setMediaPlayer(this);
                _IMediaController.setEnabled(true);
            }

            // Anchor an Android MediaController to the texture view
            if (_IMediaController != null && _IMediaController instanceof MediaController) {
                ((MediaController) _IMediaController).setAnchorView(_TextureView);
            }

        } catch (IOException e) {
            Toast.makeText(_WeakReference.get(), ResUtil.getString(getContext(), "omp_video_details_cannot_open_video"), Toast.LENGTH_SHORT).show();
        }

        // Registered only after init and removed in onSurfaceTextureDestroyed, so resizing follows
        // the player's lifetime.
        getViewTreeObserver().addOnGlobalLayoutListener(_OnGlobalLayoutListener);
    }

    ViewTreeObserver.OnGlobalLayoutListener _OnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            // While fullscreen the layout params are the device-size ones from
            // fitVideoToDeviceScreen; returning here keeps them from being saved as the original
            // params.
            if (_IsPlayingFullscreen) {
                // Leave the fullscreen video as is
                return;
            }

            // Each layout pass outside fullscreen saves the current params, which
            // fitVideoToContainer later restores.
            _OriginalLayoutParams = getLayoutParams();

            if (_WeakReference.get() != null) {

                if (_WeakReference.get().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {

                    // We are in portrait mode
                    if (_OriginalPortraitMeasuredSize == null || _OriginalPortraitMeasuredSize.height != getMeasuredHeight() || _OriginalPortraitMeasuredSize.width != getMeasuredWidth()) {
                        _OriginalPortraitMeasuredSize = new UIHelper.Size(getMeasuredWidth(), getMeasuredHeight());

                        // Resize to the _OriginalLayoutParams as defined from XML
                        fitVideoToContainer();
                    }

                } else if (_WeakReference.get().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                    // We are in landscape mode

                    if (_OriginalLandscapeMeasuredSize == null || _OriginalLandscapeMeasuredSize.height != getMeasuredHeight() || _OriginalLandscapeMeasuredSize.width != getMeasuredWidth()) {
                        // Landscape records a new size and refits only on change.
                        _OriginalLandscapeMeasuredSize = new UIHelper.Size(getMeasuredWidth(), getMeasuredHeight());

                        // Flip back to the _OriginalLayoutParams as defined from XML
                        fitVideoToContainer();
                    }

                }
            }
        }
    };

    /**
     * The critical view replaces the normal error view when configured. Either way the loading
     * view and the controller are hidden.
     */
    void showMediaErrorView () {
        _LoadingView.setVisibility(GONE);
        _LoadingImageView.clearAnimation();
        if (_IMediaController != null) {
            _IMediaController.hide();
        }

        if (_UseCriticalErrorView) {
            _MediaErrorCriticalView.setVisibility(VISIBLE);
        } else {
            _MediaErrorView.setVisibility(VISIBLE);
        }
    }

    private OmMediaPlayer _MediaPlayer;
    private Surface _Surface;

    void reloadThumbnail() {
        // Display the thumbnail until we are ready to show the video frame
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(_FilePath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        // createVideoThumbnail returns null when no frame can be extracted, for example for a
        // remote path; the previous image is then kept.
        if (bitmap != null) {
            this._ThumbnailImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Does nothing when no player exists yet, and then the new path is not stored either; before
     * init use setVideoPath.
     */
    public void resetMediaPlayer(String filePath) {
        if (_MediaPlayer != null) {

            if (_IMediaController != null) {
                _IMediaController.resetProgress();
                _IMediaController.hide();
            }

            // Taps are ignored until onPrepared enables the view again, so they cannot start a
            // player that is still resetting.
            _TextureView.setEnabled(false);
            _PlayImageView.setVisibility(GONE);

            _FilePath = filePath;
            // reset puts the player back to idle, which setDataSource requires before a new source
            // can be loaded.
            _MediaPlayer.reset();

            reloadThumbnail();

            _LoadingView.setVisibility(VISIBLE);
            Animation rotator = AnimationUtils.loadAnimation(getContext(), ResUtil.getAnim(getContext(), "omp_rotator"));
            _LoadingImageView.startAnimation(rotator);

            try {
                _MediaPlayer.setDataSource(_FilePath);
                _MediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                showMediaErrorView();
            }
        }
    }

    /***** _TextureView.SurfaceTextureListener functions: *****/
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The SurfaceTexture is ready to be used by a MediaPlayer object as an output surface

        _Surface = new Surface(surfaceTexture);

        // Finish initializing after receiving the video path and the onVideoViewSizeChangedListener (for video resizing)
        if (!_Initialized && _FilePath != null && _OnVideoViewSizeChangedListener != null) {
            init();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // The SurfaceTexture's width and height has changed
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Remove any listeners tied to this VideoViewGroup and release the player
        getViewTreeObserver().removeOnGlobalLayoutListener(_OnGlobalLayoutListener);

        if (_MediaPlayer != null) {
            _MediaPlayer.release();
        }
        if (_IMediaController != null) {
            _IMediaController.hide();
        }
        // Clearing the flag lets the next onSurfaceTextureAvailable run init again and build a new
        // player for the new surface. Returning true lets the TextureView release the
        // SurfaceTexture itself.
        _Initialized = false;
        return true;
    }

    /**
     * Set only by prepareSeekTo and consumed by the next onSurfaceTextureUpdated.
     */
    private boolean _PreparingSeekTo = false;

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // The SurfaceTexture has been updated!

        // Check if we are currently preparing seek to a particular time. The seekTo will change
        // the frame seen by TextureView
        if (_PreparingSeekTo) {
            // The flag is cleared before anything else, so only the first frame update after
            // prepareSeekTo pauses and seeks; later frames pass through untouched.
            _PreparingSeekTo = false;

            // Make sure the video is paused
            pause();

            // Register an event for when the seek is complete.
            _MediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    // Unregister this event...we only want it triggered once
                    mediaPlayer.setOnSeekCompleteListener(null);

                    // Unmute audio
                    setVolume(1,1);

                    // Once the seek is complete, hide the "fake" loading and re-show the play button
                    _LoadingView.setVisibility(GONE);
                    _LoadingImageView.clearAnimation();
                    _PlayImageView.setVisibility(VISIBLE);
                }
            });

            // Start seeking to the beginning of the video
            seekTo(0);
        }
    }

    /**
     * Plays the video muted until the first frame is shown, then pauses and seeks to the start.
     */
    public void prepareSeekTo() {
        // Muted playback makes the TextureView draw a first frame. onSurfaceTextureUpdated then
        // pauses, seeks to 0, and on seek completion unmutes, hides the loading view and shows the
        // play button.
        _PreparingSeekTo = true;

        // Mute audio
        setVolume(0,0);

        // Begin playing with muted audio...
        // When seek is complete, we will pause and unmute
        if (_MediaPlayer != null && _MediaPlayer.canStart() && !_MediaPlayer.isPlaying()) {
            _MediaPlayer.start();
        }
    }

    /**
     * Function which resizes this RelativeLayout so that the video is correctly contained within it.
     * This function will try to resize the VideoViewGroup keeping in-mind to maintain aspectRatio
     * based on _OriginalPortraitMeasuredSize and _OriginalLandscapeMeasuredSize depending on the
     * current configuration orientation.
     *
     * This function is called in many different contexts:
     *    - On a configuration change (from portrait to landscape etc.)
     *    - Once the video has finished playing
     *    - Once the user presses on the resize button
     */
    public void fitVideoToContainer(android.content.res.Configuration... configurations) {

        // No layout pass has recorded the original params yet, so there is nothing to restore.
        if (_OriginalLayoutParams == null) {
            return;
        }

        // Skipped until init has set a video size.
        if (_VideoSize == null) {
            return;
        }

        // Cleared before anything else so that the next layout pass is allowed to save the params
        // again.
        this._IsPlayingFullscreen = false;

        if (_IMediaController != null) {
            _IMediaController.setVideoState(IMediaController.VideoState.FitToContainer);
        }

        // Stays 0x0 when no measured size has been recorded for the chosen orientation.
        UIHelper.Size currentSize = new UIHelper.Size(0, 0);

        // Only the first configuration passed is used, to pick the remembered size for its
        // orientation. Without one, the context's current orientation is used.
        if (configurations != null && configurations.length > 0) {

            // Where we provide an existing configuration for the incoming change in orientation
            android.content.res.Configuration changedConfiguration = configurations[0];

            if (changedConfiguration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                if (_OriginalPortraitMeasuredSize != null) {
                    currentSize = _OriginalPortraitMeasuredSize;
                }
            } else {
                if (_OriginalLandscapeMeasuredSize != null) {
                    currentSize = _OriginalLandscapeMeasuredSize;
                }
            }

        } else {

            // If no configuration is provided, use the current orientation
            if (_WeakReference.get() != null) {

                if (_WeakReference.get().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                    if (_OriginalPortraitMeasuredSize != null) {
                        currentSize = _OriginalPortraitMeasuredSize;
                    }
                } else {
                    if (_OriginalLandscapeMeasuredSize != null) {
                        currentSize = _OriginalLandscapeMeasuredSize;
                    }
                }
            }
        }

        UIHelper.Size videoSize = UIHelper.calculateScaledSize(currentSize.width, currentSize.height, _VideoSize.width, _VideoSize.height);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(videoSize.width, videoSize.height);
        lp.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        _TextureView.setLayoutParams(lp);

        // Run and interface event to have third party do its own resize of its VideoViewGroup
        _OnVideoViewSizeChangedListener.fitVideoToContainer();

        // Resize to the _OriginalLayoutParams as defined from XML
        // Do this after the third party has run its own resizing of the VideoViewGroup
        setLayoutParams(_OriginalLayoutParams);
    }

    public void fitVideoToDeviceScreen() {
        if (_VideoSize == null) {
            return;
        }

        // Set before the layout changes so that onGlobalLayout does not save the fullscreen params
        // as the original ones.
        this._IsPlayingFullscreen = true;

        if (_IMediaController != null) {
            _IMediaController.setVideoState(IMediaController.VideoState.FullScreen);
        }

        // Needs the context to be an Activity to reach its window manager.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)_WeakReference.get()).getWindowManager().getDefaultDisplay().getMetrics(dm);

        UIHelper.Size videoSize = UIHelper.calculateScaledSize(dm.widthPixels, dm.heightPixels, _VideoSize.width, _VideoSize.height);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(videoSize.width, videoSize.height);

        lp.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        _TextureView.setLayoutParams(lp);

        // Resize this VideoViewGroup to the full device screen
        RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
        fullScreenParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);

        setLayoutParams(fullScreenParams);
        // Black fills the screen area around the video that the texture does not cover.
        setBackgroundColor(Color.BLACK);


        _OnVideoViewSizeChangedListener.fitVideoToDeviceScreen();
    }


    /**
     * Returns the TextureView which contains the MediaPlayer surface.
     * @return          -TextureView object
     */
    public TextureView getTextureView() {
        return _TextureView;
    }

    /**
     * Returns the ImageView which contains the Thumbnail
     */
    public ImageView getThumbnailImageView() {
        return _ThumbnailImageView;
    }

    /**
     * Function returns whether or not the MediaPlayer can be seeked
     * @return          -true if media player can seek, false otherwise
     */
    public boolean canMediaPlayerSeek() {
        // Only valid after init has created the player.
        return _MediaPlayer.canSeek();
    }

    public void setVideoPath(String path) {
        this._FilePath = path;

        // Show the LoadingView if the path is not a local file or content URI.
        boolean loadingViewVisible = false;
        if (_FilePath == null || (!_FilePath.startsWith("/") && !_FilePath.startsWith("file://") && !_FilePath.startsWith("content://"))) {
            loadingViewVisible = true;
        }
        _LoadingView.setVisibility(loadingViewVisible ? VISIBLE : GONE);
    }

    /**
     * Set listener which resizes the video view group according to the video size.
     */
    public void setOnVideoViewSizeChangeListner(OnVideoViewSizeChangedListener listner) {
        _OnVideoViewSizeChangedListener = listner;
    }

    public void setLikeCount(long likeCount) {
        if (_IMediaController != null) {
            _IMediaController.setLikeCount(likeCount);
        }
    }

    public void setYouLiked(boolean youLiked) {
        if (_IMediaController != null) {
            _IMediaController.setYouLiked(youLiked);
        }
    }

    public void setMediaTitle(String mediaTitle) {
        if (_IMediaController != null) {
            _IMediaController.setMediaTitle(mediaTitle);
        }
    }

    /**
     * Sets the visibility of _IMediaController. If set to true, show _IMediaController. If set to
     * false, hide _IMediaController.
     * @param visible
     */
    public void setMediaControllerVisible(boolean visible) {
        if (_IMediaController != null) {
            if (visible) {
                _IMediaController.show();
            } else {
                _IMediaController.hide();
            }
        }
    }


    /***** IMediaPlayerControl Hook functions *****/


    /**
     * Function call public IMediaPlayerControl's canStart() function which determines whether or
     * not a video is in a state where it can continue with playing or start playing.
     * @return          -true if video can start or continue playing, false otherwise
     */
    public boolean canStart() {
        // Only valid after init has created the player.
        return _MediaPlayer.canStart();
    }

    @Override
    public void start() {
        if (_MediaPlayer == null) {
            Log.i("VideoViewGroup", "start without a media player");
            // start before init has built a player is remembered, so onPrepared starts playback
            // once the video is ready.
            _Autoplay = true;
            return;
        }

        // Only when the player can start and is idle, so repeated taps do not refit or restart it.
        if (_MediaPlayer.canStart() && !_MediaPlayer.isPlaying()) {
            // Resize whenever start or re-start is clicked
            // To cover the case:
            // - We are playing a fullscreen video in portrait
            // - the video completes
            // - the user hits replay
            // - we have to resize to fullscreen once again for correct display

            //  Requesting fullscreen video
            if (_DefaultPlayFullscreen || _IsPlayingFullscreen) {
                fitVideoToDeviceScreen();
            } else {
                // Otherwise resize to the original container
                fitVideoToContainer();
            }

            try {
                _MediaPlayer.start();

                // Hide the play button and the thumbnail
                _PlayImageView.setVisibility(GONE);
                _ThumbnailImageView.setVisibility(GONE);

                if (!_AlwaysHideMediaController) {
                    if (_IMediaController != null) {
                        _IMediaController.show();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pause() {
        // Pause and show the Play button…don’t dim the thumbnail
        if (_MediaPlayer == null) {
            Log.i("VideoViewGroup", "pause without a media player");
            // Cancels a start that was requested before the player existed.
            _Autoplay = false;
            return;
        }

        // Pausing an idle or unprepared player is a no-op here.
        if (_MediaPlayer.canPause() && _MediaPlayer.isPlaying()) {
            try {
                _MediaPlayer.pause();

                // Show play button when video is paused
                _PlayImageView.setVisibility(VISIBLE);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getDuration() {
        // Reports 0 before prepare or after release, so a controller polling for progress gets a
        // value either way.
        try {
            return _MediaPlayer.getDuration();
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        try {
            return _MediaPlayer.getCurrentPosition();
        } catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public void seekTo(int i) {
        try {
            // Hiding the thumbnail lets the frame at the new position show through.
            _MediaPlayer.seekTo(i);

            // Hide the thumbnail
            _ThumbnailImageView.setVisibility(GONE);
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean isPlaying() {
        try {
            return _MediaPlayer.isPlaying();
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public int getBufferPercentage() {
        // Buffer progress is not tracked; this always reports 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        if (_MediaPlayer != null) {
            return _MediaPlayer.canPause();
        }
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        if (_MediaPlayer != null) {
            return _MediaPlayer.canSeek();
        }
        return false;
    }

    @Override
    public boolean canSeekForward() {
        if (_MediaPlayer != null) {
            return _MediaPlayer.canSeek();
        }
        return false;
    }

    @Override
    public int getAudioSessionId() {
        if (_MediaPlayer != null) {
            return _MediaPlayer.getAudioSessionId();
        }
        // -1 when there is no player.
        return -1;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        // Volume is only changed when the player's own state allows it, so muting before prepare
        // has no effect.
        if (_MediaPlayer != null && _MediaPlayer.canSetVolume()) {
            _MediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * Return the current state of the VideoViewGroup's media player.
     */
    public OmMediaPlayer.State getCurrentState() {
        if (_MediaPlayer != null) {
            return _MediaPlayer.getCurrentState();
        }

        // Null until init has created the player.
        return null;
    }
}
