/*
 * Contract for a video control overlay: showing and hiding, binding to an IMediaPlayerControl,
 * full-screen or fit-to-container state, zoom-change requests through a listener, progress reset,
 * title, and like count and liked state.
 */
package obverix.omlet.overlaybar.ui.view.video;

public abstract interface IMediaController
{

	public static interface OnRequestChangeVideoZoomListener
	{
		public abstract void onRequestChangeVideoZoom();
	}

	void hide();

	boolean isShowing();

	void setMediaPlayer(IMediaPlayerControl iMediaPlayerControl);

	void show();

	public abstract void setEnabled(boolean enabled);

	public abstract void setVideoState(VideoState videoState);

	public abstract VideoState getVideoState();

	public abstract void setOnRequestChangeVideoZoomlistener(OnRequestChangeVideoZoomListener onRequestChangeVideoZoomListener);

	public abstract void resetProgress();

	public abstract void setLikeCount(long likeCount);

	public abstract void setYouLiked(boolean youLiked);

	void setMediaTitle(String title);

	public enum VideoState
	{
		FullScreen, FitToContainer
	}
}
