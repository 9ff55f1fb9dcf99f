/*
 * Wraps the platform MediaPlayer and keeps a local copy of its lifecycle state so callers can ask
 * the can* methods before making a call that would throw IllegalStateException in the wrong state.
 * Each overridden lifecycle call runs the real call first and then records the new state; if the
 * call throws, the state becomes ERROR and the same exception is rethrown. Some transitions come
 * from asynchronous callbacks rather than from calls on this object. Those are recorded only
 * through the public setCurrentState* setters, so the owner of the player must call them from its
 * listeners.
 */
package obverix.omlet.overlaybar.ui.view.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class OmMediaPlayer extends MediaPlayer {

    /**
     * PLAYBACK_COMPLETED is never set by the overrides here, only through
     * setCurrentStatePlaybackCompleted.
     */
    public enum State {
        IDLE,
        INITIALIZED,
        PREPARED,
        STARTED,
        PLAYBACK_COMPLETED,
        PAUSED,
        STOPPED,
        PREPARING,
        END,
        ERROR;
    }

    /**
     * Starts as IDLE and is written only by this class's overrides and setters, so it stays
     * correct only while every lifecycle call goes through this subclass.
     */
    private State _CurrentState;

    public OmMediaPlayer() {
        super();
        _CurrentState = State.IDLE;
    }

    public State getCurrentState() {
        return _CurrentState;
    }

    /**
     * After prepareAsync the state stays PREPARING until this is called, typically from the
     * prepared callback, so canStart and canSeek return false until then.
     */
    public void setCurrentStatePrepared() {
        _CurrentState = State.PREPARED;
    }

    public void setCurrentStateError() {
        _CurrentState = State.ERROR;
    }

    public void setCurrentStatePlaybackCompleted() {
        _CurrentState = State.PLAYBACK_COMPLETED;
    }

    /**
     * A stopped player reports STOPPED, so this returns false until it is prepared again; for
     * example stop() followed by start() is refused here.
     */
    public boolean canStart() {
        return (_CurrentState == State.PREPARED
                || _CurrentState == State.STARTED
                || _CurrentState == State.PAUSED
                || _CurrentState == State.PLAYBACK_COMPLETED);
    }

    /**
     * Unlike canStart, PREPARED is excluded, so a player that has been prepared but never started
     * cannot be paused.
     */
    public boolean canPause() {
        return (_CurrentState == State.STARTED
                || _CurrentState == State.PAUSED
                || _CurrentState == State.PLAYBACK_COMPLETED);
    }

    public boolean canSeek() {
        return (_CurrentState == State.PREPARED
                || _CurrentState == State.STARTED
                || _CurrentState == State.PAUSED
                || _CurrentState == State.PLAYBACK_COMPLETED);
    }

    /**
     * Only ERROR rules this out; every other state, including IDLE and STOPPED, returns true.
     */
    public boolean canGetIsPlaying() {
        if (_CurrentState == State.ERROR) {
            return false;
        }

        return true;
    }

    public boolean canSetVolume() {
        if (_CurrentState == State.ERROR) {
            return false;
        }

        return true;
    }

    /**
     * The same pattern is used by every setDataSource overload. INITIALIZED is recorded only after
     * the real call returns, and any of the four caught exception types sets ERROR and is rethrown
     * unchanged.
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        try {
            super.setDataSource(context, uri);
            _CurrentState = State.INITIALIZED;
        }
        catch (IOException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch (IllegalArgumentException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch(SecurityException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch(IllegalStateException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        try {
            super.setDataSource(context, uri, headers);
            _CurrentState = State.INITIALIZED;
        }
        catch (IOException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch (IllegalArgumentException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch(SecurityException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch(IllegalStateException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        try {
            super.setDataSource(path);
            _CurrentState = State.INITIALIZED;
        }
        catch (IOException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch (IllegalArgumentException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch(SecurityException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch(IllegalStateException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
    }

    /**
     * This overload does not declare SecurityException, but it still catches it because it is
     * unchecked, and it marks the state ERROR before rethrowing.
     */
    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        try {
            super.setDataSource(fd);
            _CurrentState = State.INITIALIZED;
        }
        catch (IOException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch (IllegalArgumentException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch(SecurityException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch(IllegalStateException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
        try {
            super.setDataSource(fd, offset, length);
            _CurrentState = State.INITIALIZED;
        }
        catch (IOException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch (IllegalArgumentException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch(SecurityException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch(IllegalStateException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        try {
            super.prepare();
            _CurrentState = State.PREPARED;
        }
        catch (IOException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
        catch(IllegalStateException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        try {
            // PREPARING is set before the call so that a throw from prepareAsync overwrites it
            // with ERROR. On success it stays PREPARING until setCurrentStatePrepared or
            // setCurrentStateError is called.
            _CurrentState = State.PREPARING;
            super.prepareAsync();
        }
        catch(IllegalStateException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
    }

    @Override
    public void start() throws IllegalStateException {
        try {
            // STARTED is recorded only when the platform accepts the call; a refused start leaves
            // the player in ERROR.
            super.start();
            _CurrentState = State.STARTED;
        }
        catch(IllegalStateException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        try {
            super.stop();
            // After stop the player needs another prepare before canStart or canSeek return true
            // again.
            _CurrentState = State.STOPPED;
        }
        catch(IllegalStateException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        try {
            super.pause();
            _CurrentState = State.PAUSED;
        }
        catch(IllegalStateException e) {
            _CurrentState = State.ERROR;
            throw e;
        }
    }

    @Override
    public void reset() {
        // There is no catch here, so reset always returns the tracked state to IDLE after the real
        // reset runs.
        super.reset();
        _CurrentState = State.IDLE;
    }

    @Override
    public void release() {
        // END marks the player as released; the tracked state stays END until another call changes
        // it.
        super.release();
        _CurrentState = State.END;
    }
}
