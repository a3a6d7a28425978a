/*
 * Draws a horizontal progress bar as a single line whose length is the view's width scaled by
 * progress over maximum. Its height is fixed from a dimension resource, and the layout editor gets
 * a fixed-length preview line.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyrilor.android.R;

public class MXRHorizontalProgressIndicator extends View {

    private int mHeight, mWidth;

    /**
     * Held as a float so the width divided by it in onDraw keeps its fraction rather than being
     * cut by integer division.
     */
    private float mMax;

    private int mProgress;

    private Paint mProgressPaint;

    public MXRHorizontalProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MXRHorizontalProgressIndicator(Context context) {
        super(context);

        init();
    }

    public MXRHorizontalProgressIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // The same value sets the stroke width and, in onMeasure, the view's height, so the line
        // fills the view's thickness.
        mHeight = getResources().getDimensionPixelSize(R.dimen.horizontal_progress_height);
        mProgressPaint = new Paint();
        mProgressPaint.setStrokeWidth(mHeight);
        mProgressPaint.setColor(getResources().getColor(R.color.mxr_yellow));
        mProgressPaint.setAntiAlias(true);
    }

    /**
     * Sets maximum value
     * 
     * @param max
     */
    public void setMax(int max) {
        // Unlike setProgress this does not redraw, so a new maximum shows at the next draw.
        mMax = max;
    }

    /**
     * Sets current progress value
     * 
     * @param progress
     */
    public void setProgress(int progress) {
        mProgress = progress;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            canvas.drawLine(0, 0, 150, 0, mProgressPaint);
        } else {
            // Until a non-zero maximum is set nothing is drawn, which also avoids dividing by
            // zero.
            if (mMax != 0) {
                // For example a width of 300, max 4 and progress 3 gives 300 / 4 * 3 = 225 pixels.
                canvas.drawLine(0, 0, mWidth / mMax * mProgress, 0, mProgressPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Takes the size from the spec whatever its mode, and ignores the height spec in favour of
        // the resource height.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(mWidth, mHeight);
    }
}
