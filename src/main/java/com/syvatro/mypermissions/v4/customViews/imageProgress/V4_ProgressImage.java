/*
 * Clips an ImageView's drawing to a horizontal band whose upper edge rises as progress nears max,
 * revealing a matching share of the image from the bottom. The band is inset at both ends by half
 * the height difference between two shield bitmaps, scaled by the vertical factor a parent passes
 * through setScaleFactor, and each measure pass refreshes the size used.
 */
package com.syvatro.mypermissions.v4.customViews.imageProgress;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syvatro.core.R;
import com.syvatro.core.utils.Log;
import com.syvatro.mypermissions.utils.ProgressAnimator;

public class V4_ProgressImage extends ImageView implements ProgressAnimator.Progressable {
    private Bitmap fgBitmap, fgBitmap2;
    private int measuredWidth;
    private int measuredHeight = -1;
    private int max = 100;
    private int progress = 100;
    private Rect dst = new Rect();
    private Rect src = new Rect();
    private float scaleFactorX;
    private float scaleFactorY;

    /**
     * This constructor has no attributes, so init runs with null.
     */
    public V4_ProgressImage(Context context) {
        super(context);
        init(null);
    }

    public V4_ProgressImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public V4_ProgressImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public V4_ProgressImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            // A Bundle holds progress, max and the wrapped framework state under "instanceState",
            // which is unwrapped before super sees it.
            progress = b.getInt("Progress");
            max = b.getInt("Max");
            state = b.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    private void init(AttributeSet attrs) {
        // Both bitmaps are decoded only so draw can use their height difference; attrs is not
        // read.
        fgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v4_shield__large_red_);
        fgBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.v4_shield__large_red);
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }

    @Override
    public void setProgress(int type, int progress, int max) {
        this.progress = progress;
        this.max = max;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        float gap = (1F * progress / max);
        gap = 1 - gap;

        // Halving is integer division done before scaling, and scaleFactorY stays 0 until
        // setScaleFactor is called, which makes the inset 0.
        int adjustment = (int) ((fgBitmap2.getHeight() - fgBitmap.getHeight()) / 2 * scaleFactorY);
        int top = measuredHeight - adjustment;
        // Despite the names, bottom is the band's upper edge: with height 400, progress 25 of 100,
        // bitmap heights 220 and 200 and factor 2, the inset is 20, so the band runs from y=320 to
        // y=380.
        int bottom = (int) (measuredHeight * gap + adjustment);

        Log.d("WTF", scaleFactorY + ", " + bottom + " ==> " + top);
        dst.set(0, bottom, measuredWidth, top);
        // Clipping before super.draw limits all of the image view's drawing, background included,
        // to the band.
        canvas.clipRect(dst);

        super.draw(canvas);
    }

    @Override
    public void setMax(int max) {
        this.max = max;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    public void setScaleFactor(float scaleFactorX, float scaleFactorY) {
        this.scaleFactorX = scaleFactorX;
        this.scaleFactorY = scaleFactorY;
    }
}
