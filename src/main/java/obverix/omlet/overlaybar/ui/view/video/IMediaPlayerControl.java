/*
 * Adds volume control and player-state reporting to the standard media player control.
 */
package obverix.omlet.overlaybar.ui.view.video;

import android.widget.MediaController;

public interface IMediaPlayerControl extends MediaController.MediaPlayerControl {
    void setVolume(float leftVolume, float rightVolume);

    OmMediaPlayer.State getCurrentState();
}
