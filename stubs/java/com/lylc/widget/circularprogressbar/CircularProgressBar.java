// Stand-in for the CircularProgressBar widget library (com.lylc.widget.circularprogressbar; no registry serves it): a ring showing a percentage with a title, only the members the SDK calls.
package com.lylc.widget.circularprogressbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a ring whose arc covers progress/100 of the circle, with a title in the middle.
 */
public class CircularProgressBar extends View {

    /** Follows an {@link #animateProgressTo} run. */
    public interface ProgressAnimationListener {
        void onAnimationStart();

        void onAnimationProgress(int progress);

        void onAnimationFinish();
    }

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBounds = new RectF();

    private int mProgress;
    private String mTitle = "";

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(0xff33b5e5);
        mTitlePaint.setColor(Color.WHITE);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setTitle(String title) {
        mTitle = title;
        invalidate();
    }

    /** Animates the progress from one value to another over the given time. */
    public void animateProgressTo(int from, int to, int durationMs, final ProgressAnimationListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (Integer) animation.getAnimatedValue();
                setProgress(progress);
                listener.onAnimationProgress(progress);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationFinish();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float stroke = size / 12f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = (size - stroke) / 2f;
        mCircleBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mBackgroundPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        canvas.drawArc(mCircleBounds, 0, 360, false, mBackgroundPaint);
        canvas.drawArc(mCircleBounds, -90, 360f * mProgress / 100f, false, mProgressPaint);

        mTitlePaint.setTextSize(size / 5f);
        float baseline = cy - (mTitlePaint.descent() + mTitlePaint.ascent()) / 2f;
        canvas.drawText(mTitle, cx, baseline, mTitlePaint);
    }
}
