// Stand-in for the RangeBar widget library (com.edmodo:rangebar; no registry serves it): a bar with ticks and two draggable thumbs, only the members the SDK calls.
package com.edmodo.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar split into ticks with a left and a right thumb, each sitting on a tick.
 * Dragging a thumb snaps it to the nearest tick and reports the new indices.
 */
public class RangeBar extends View {

    /** Told whenever the thumb indices change. */
    public interface OnRangeBarChangeListener {
        void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
    }

    private static final int NONE = 0;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;

    private int mTickCount = 3;
    private int mLeftIndex = 0;
    private int mRightIndex = mTickCount - 1;
    private int mPressedThumb = NONE;
    private OnRangeBarChangeListener mListener;

    public RangeBar(Context context) {
        this(context, null);
    }

    /**
     * This stub reads nothing from attrs beyond what View itself takes: the thumb radius, bar
     * widths and colours are fixed here, while the library's RangeBar sets its tick count, colours
     * and sizes from its own XML attributes.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = 10 * density;
        mBarPaint.setColor(Color.LTGRAY);
        mBarPaint.setStrokeWidth(2 * density);
        mRangePaint.setColor(0xff33b5e5);
        mRangePaint.setStrokeWidth(4 * density);
        mThumbPaint.setColor(Color.WHITE);
    }

    /** Sets the number of ticks and puts the thumbs on the first and the last one. */
    public void setTickCount(int tickCount) {
        // Any tick count is taken here, including 0, 1 or a negative one, unlike the library's
        // RangeBar, which throws IllegalArgumentException when the count is less than 2.
        mTickCount = tickCount;
        mLeftIndex = 0;
        mRightIndex = tickCount - 1;
        invalidate();
    }

    /** Moves both thumbs and tells the listener, if one is set. */
    public void updateThumbIndices(int leftThumbIndex, int rightThumbIndex) {
        mLeftIndex = leftThumbIndex;
        mRightIndex = rightThumbIndex;
        invalidate();
        if (mListener != null) {
            mListener.onIndexChangeListener(this, mLeftIndex, mRightIndex);
        }
    }

    public int getLeftIndex() {
        return mLeftIndex;
    }

    public int getRightIndex() {
        return mRightIndex;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize((int) (4 * mThumbRadius), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(barLeft(), y, barRight(), y, mBarPaint);
        for (int i = 0; i < mTickCount; i++) {
            float x = tickX(i);
            canvas.drawLine(x, y - mThumbRadius / 2, x, y + mThumbRadius / 2, mBarPaint);
        }
        canvas.drawLine(tickX(mLeftIndex), y, tickX(mRightIndex), y, mRangePaint);
        canvas.drawCircle(tickX(mLeftIndex), y, mThumbRadius, mThumbPaint);
        canvas.drawCircle(tickX(mRightIndex), y, mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Take the thumb nearer to the touch.
                mPressedThumb = Math.abs(x - tickX(mLeftIndex)) <= Math.abs(x - tickX(mRightIndex)) ? LEFT : RIGHT;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int index = nearestTick(x);
                if (mPressedThumb == LEFT) {
                    index = Math.min(index, mRightIndex);
                    if (index != mLeftIndex) {
                        updateThumbIndices(index, mRightIndex);
                    }
                } else if (mPressedThumb == RIGHT) {
                    index = Math.max(index, mLeftIndex);
                    if (index != mRightIndex) {
                        updateThumbIndices(mLeftIndex, index);
                    }
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    mPressedThumb = NONE;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mPressedThumb = NONE;
                return true;
            default:
                return false;
        }
    }

    private float barLeft() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - mThumbRadius;
    }

    private float tickX(int index) {
        if (mTickCount < 2) {
            return barLeft();
        }
        return barLeft() + index * (barRight() - barLeft()) / (mTickCount - 1);
    }

    private int nearestTick(float x) {
        if (mTickCount < 2 || barRight() <= barLeft()) {
            return 0;
        }
        int index = Math.round((x - barLeft()) * (mTickCount - 1) / (barRight() - barLeft()));
        return Math.max(0, Math.min(mTickCount - 1, index));
    }
}
