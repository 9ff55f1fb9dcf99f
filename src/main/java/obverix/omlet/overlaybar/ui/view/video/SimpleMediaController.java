package obverix.omlet.overlaybar.ui.view.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;

import obverix.util.ResUtil;

public class SimpleMediaController extends MediaController implements IMediaController {

    Context _context;
    IMediaController.VideoState _VideoState;
    private IMediaController.OnRequestChangeVideoZoomListener _listener;
    private ImageButton _ZoomButton;

    public SimpleMediaController(Context context) {
        super(context);
        _context = context;
    }

    @SuppressLint("NewApi")
    public void setAnchorView (View view) {
        super.setAnchorView(view);

        // We add a zoom button inside the media controller.
        // If this is as simple controller, we add the zoom button in the top right
        // corner of the media controller. Otherwise, we have to deal with
        // the original media controller view, and put the zoom button inside
        // media controller together with previous, rewind, play/pause, forward, next views.
        boolean added = false;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        _ZoomButton = new ImageButton(_context);
        _ZoomButton.setBackground(null);
        _ZoomButton.setImageResource(ResUtil.getDrawable(_context, "omp_btn_playbar_zoomout"));
        _ZoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onRequestChangeVideoZoom();
                }
            }
        });
        for (int i =0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            // Find LinearLayout which contains media control panel
            if (v instanceof LinearLayout) {
                // Then find LinearLayout which contains previous, rewind, play/pause, next, forward buttons
                if (((LinearLayout) v).getChildCount() > 0) {
                    View v2 = ((LinearLayout) v).getChildAt(0);
                    // Put zoom button into this
                    if (v2 instanceof LinearLayout) {
                        ((LinearLayout) v2).addView(_ZoomButton, params);
                        added = true;
                    }
                }
                break;
            }
        }

        if (!added) {
            // Still failed? Use the following layout to add zoom button
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            this.addView(_ZoomButton, params);
        }
    }

    public void setMediaPlayer(IMediaPlayerControl player) {
        super.setMediaPlayer(player);
    }

    public void resetProgress() {}

    public void setLikeCount(long count) {}

    public void setYouLiked(boolean youLiked) {}

    public void setMediaTitle(String title) {}

    public void setVideoState(VideoState state) {
        _VideoState = state;
        if (_ZoomButton != null) {
            switch (_VideoState) {
                case FitToContainer:
                    _ZoomButton.setImageResource(ResUtil.getDrawable(_context, "omp_btn_playbar_zoomout"));
                    break;
                case FullScreen:
                    _ZoomButton.setImageResource(ResUtil.getDrawable(_context, "omp_btn_playbar_zoomin"));
                    break;
                default:
                    break;
            }
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        //Intercept back key in full screen to request leaving full screen
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (_VideoState == VideoState.FullScreen) && (_listener != null)) {
            _listener.onRequestChangeVideoZoom();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    public VideoState getVideoState() {
        return _VideoState;
    }

    public void setOnRequestChangeVideoZoomlistener(IMediaController.OnRequestChangeVideoZoomListener listener) {
        _listener = listener;
    }
}
