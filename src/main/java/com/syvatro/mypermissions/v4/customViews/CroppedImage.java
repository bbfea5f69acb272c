/*
 * An ImageView that clips its whole drawing to a rounded rectangle. The corner radius comes from
 * the radius styleable attribute. Every setter also records the image as a bitmap in a field.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syvatro.core.R;
import com.syvatro.core.utils.ImageTools;

public class CroppedImage extends ImageView {

    /**
     * Set from setImageBitmap or setImageResource on every call. A drawable fills it only while it
     * is still null.
     */
    private Bitmap bitmap;

    /**
     * The context-only constructor skips init, so radius stays 0 and corners are square.
     */
    public CroppedImage(Context context) {
        super(context);
    }

    public CroppedImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CroppedImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public CroppedImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private int radius;

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CroppedImage);
        try {
            // Read in pixels; it defaults to 0, which makes the clip a plain rectangle.
            radius = a.getDimensionPixelSize(R.styleable.CroppedImage_radius, 0);
        } finally {
            a.recycle();
        }
    }

    public int getRadius() {
        return radius;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (bitmap == null) {
            bitmap = ImageTools.drawableToBitmap(drawable);
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        // The resource is decoded to a bitmap and sent through setImageBitmap, so the bitmap field
        // follows resource images too.
        setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), resId));
    }

    @Override
    public void draw(Canvas canvas) {

        Path p = new Path();
        float width = (float) getMeasuredWidth();
        float height = (float) getMeasuredHeight();
        final float padding = 0;
        RectF rect = new RectF(padding, padding, width - padding, height - padding);
        // The rounded rectangle spans the full measured size. For example, a 100 x 100 view with
        // radius 8 gives an 8 px rounded corner on each side.
        p.addRoundRect(rect, radius, radius, Path.Direction.CW);
        try {
            // The clip is set before super.draw, so the background and image are both cut to the
            // rounded shape. Where clipping throws, drawing goes on unclipped.
            canvas.clipPath(p);
        } catch (UnsupportedOperationException e) {
            // on some few devices, clipPath is unsupported
            e.printStackTrace();
        }
        super.draw(canvas);
    }
}
