/*
 * A seek bar whose progress moves only when a touch starts on the thumb, so a tap elsewhere on the
 * track never jumps the position. setThumb records each thumb drawable so onTouchEvent can
 * hit-test touches against its bounds. A dragging flag is raised by a down inside the thumb and
 * cleared on up or cancel, and the thumb image switches between pressed and normal resources to
 * match. Call init to reset progress, install the normal thumb and hide the track.
 */
package obverix.omlet.overlaybar.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import obverix.util.ResUtil;

public class NoSkipSeekBar extends SeekBar {
    /**
     * Last drawable passed to setThumb; while it is null, onTouchEvent falls back to the standard
     * SeekBar handling.
     */
    Drawable mThumb;

    public NoSkipSeekBar(Context context) {
        super(context);
    }

    public NoSkipSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSkipSeekBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets progress to zero, installs the normal cut-time thumb and makes the progress drawable
     * transparent, so only the thumb stays visible.
     */
    public void init() {
        setProgress(0);
        setThumb(ResourcesCompat.getDrawable(getResources(), ResUtil.getDrawable(getContext(), "omp_btn_playbar_cut_time_normal"), null));
        setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Recorded here because the platform thumb is not read back; isWithinThumb and the null check
     * in onTouchEvent rely on mThumb.
     */
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        mThumb = thumb;
    }

    public Drawable getSeekBarThumb() {
        return mThumb;
    }

    /**
     * Touch coordinates are truncated to int and tested against the thumb's current bounds
     * rectangle.
     */
    private boolean isWithinThumb(final MotionEvent event) {
        return getSeekBarThumb().getBounds().contains((int) event.getX(), (int) event.getY());
    }

    /**
     * True only between a down inside the thumb and the next up or cancel; move events are passed
     * on only while it is set.
     */
    private boolean isDragging;

    private void increment(final int diff) {
        if (diff == 0) {
            return;
        } else if (diff < 0) {
            // e.g., left arrow key (back)
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
            onKeyDown(event.getKeyCode(), event);
        } else {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
            onKeyDown(event.getKeyCode(), event);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // With the bar disabled or no thumb recorded, there is nothing to hit-test, so standard
        // behavior applies.
        if (!isEnabled() || getSeekBarThumb() == null) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down outside the thumb declines the whole gesture, so the
                // view receives none of its later events and progress stays put.
                if (isWithinThumb(event)) {

                    isDragging = true;
                    setThumb(ResourcesCompat.getDrawable(getResources(), ResUtil.getDrawable(getContext(), "omp_btn_playbar_cut_time_click"), null));

                    return super.onTouchEvent(event);
                } else {
                    return false;
                }

            case MotionEvent.ACTION_UP:
                // Ends the drag and restores the normal thumb image before SeekBar finishes its
                // own tracking.
                isDragging = false;
                setThumb(ResourcesCompat.getDrawable(getResources(), ResUtil.getDrawable(getContext(), "omp_btn_playbar_cut_time_normal"), null));
                if (isWithinThumb(event)) {

                    return super.onTouchEvent(event);
                } else {
                    return super.onTouchEvent(event);
                }

            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                setThumb(ResourcesCompat.getDrawable(getResources(), ResUtil.getDrawable(getContext(), "omp_btn_playbar_cut_time_normal"), null));
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves with no drag that began on the thumb are consumed here and never reach
                // SeekBar, so progress does not follow the finger.
                if (!isDragging) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
