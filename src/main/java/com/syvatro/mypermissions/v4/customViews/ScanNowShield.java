/*
 * Draws the image, then a scan line that sweeps down and back up over it, clipped to a shield
 * shape two thirds the view's size and centred in the view. Each draw moves the line by the time
 * elapsed since the last draw, composites line and mask in an offscreen bitmap, and requests
 * another draw, so the sweep keeps running while the view is drawn.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syvatro.core.R;

public class ScanNowShield extends ImageView {

    private Bitmap lineOverlay;
    private Canvas lineOverlayCanvas;
    private PorterDuffXfermode filter;
    private Paint paint;
    private float lineY;
    private Bitmap mask;
    private Bitmap line;
    private int direction;
    private long lastDraw;

    /**
     * This constructor is used when the view is created in code; it runs init like the others.
     */
    public ScanNowShield(Context context) {
        super(context);
        init();
    }

    public ScanNowShield(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScanNowShield(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public ScanNowShield(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        line = BitmapFactory.decodeResource(getResources(), R.drawable.scan_white_shape);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        filter = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        direction = 1;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Setup waits for the first draw because the view's width and height are needed to scale
        // the mask; that first frame then has zero elapsed time.
        if (0 == lastDraw) {
            lastDraw = System.currentTimeMillis();
            mask = BitmapFactory.decodeResource(getResources(), R.drawable.shield_green_blank);
            mask = Bitmap.createScaledBitmap(mask, (int) (getWidth() * .66), (int) (getHeight() * .66), true);
            lineOverlay = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
            lineOverlayCanvas = new Canvas(lineOverlay);
        }

        float seconds = (System.currentTimeMillis() - lastDraw) / 1000F;
        lastDraw = System.currentTimeMillis();

        float halfHeight = getHeight() / 2;
        lineY += direction * seconds * halfHeight;

        // Turning at 90% of the height and at 0 lets the line pass each limit by up to one frame's
        // movement before it reverses.
        if (direction > 0 && lineY > getHeight() * .9) {
            direction = -1;
        } else if (direction < 0 && lineY < 0) {
            direction = 1;
        }

        lineOverlay.eraseColor(0);

        lineOverlayCanvas.drawBitmap(line, 0, lineY, paint);
        // DST_IN keeps the line already drawn only where the mask is opaque; the mode is cleared
        // right after so the final draw onto the view composites normally.
        paint.setXfermode(filter);
        lineOverlayCanvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);
        canvas.drawBitmap(lineOverlay, getWidth() / 2 - lineOverlay.getWidth() / 2, getHeight() / 2 - lineOverlay.getHeight() / 2, paint);

        postInvalidate();
    }
}
