/*
 * Layers a green shield background, a red V4_ProgressImage fill, a V4_Indicator score and a
 * service icon from one inflated layout. setProgress stores the values and forwards them to the
 * indicator and the fill image, and onMeasure computes how far the background is scaled relative
 * to the red shield bitmap so the fill image can scale its inset. Progress and max are saved in a
 * Bundle and restored into the fields only; the children receive them again on the next
 * setProgress call.
 */
package com.syvatro.mypermissions.v4.customViews.imageProgress;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvatro.core.R;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.utils.ProgressAnimator;

public class V4_ShieldProgress extends FrameLayout implements ProgressAnimator.Progressable {

    private V4_ProgressImage progressImage;
    private ImageView background;
    private Bitmap bgImage, fgBitmap;
    private int max = 100;
    private int progress = 100;
    private V4_Indicator indicator;
    private int shieldWidth = -1;
    private ImageView serviceIcon;

    /**
     * This constructor runs init with no attributes, so the defaults apply.
     */
    public V4_ShieldProgress(Context context) {
        super(context);
        init(null);
    }

    public V4_ShieldProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public V4_ShieldProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public V4_ShieldProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            progress = b.getInt("Progress");
            max = b.getInt("Max");
            state = b.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    public final void setService(ServiceType service) {
        if (null == service) {
            // A null service clears the icon instead of looking up a resource.
            serviceIcon.setImageBitmap(null);
        } else {
            serviceIcon.setImageResource(service.getServiceIcon());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle instanceState = new Bundle();
        // The framework's own state is wrapped under "instanceState" so onRestoreInstanceState can
        // unwrap it before calling super.
        instanceState.putParcelable("instanceState", super.onSaveInstanceState());
        instanceState.putInt("Progress", progress);
        instanceState.putInt("Max", max);
        return instanceState;
    }

    private void init(AttributeSet attrs) {
        View.inflate(getContext(), R.layout.v4_cv__image_progress_bar_new_not_working, this);

        indicator = (V4_Indicator) this.findViewById(R.id.Indicator);
        progressImage = (V4_ProgressImage) findViewById(R.id.ImageProgress);
        serviceIcon = (ImageView) findViewById(R.id.Icon_Service);
        background = (ImageView) findViewById(R.id.Background);

        bgImage = BitmapFactory.decodeResource(getResources(), R.drawable.v4_shield__large_green);

        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.V4_ShieldProgress, 0, 0);
        boolean showIndicator = typedArray.getBoolean(R.styleable.V4_ShieldProgress_showIndicator, true);
        // Only the child indicator is hidden here; the indicator also reads the same styleable
        // attribute from its own attributes.
        indicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);

        setWillNotDraw(false);

        // Just to calculate proper scaling factor
        fgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.v4_shield__large_red_);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure so the background is already measured; a background measured
        // 300 px wide over a 150 px bitmap gives a factor of 2.
        float scaleFactorX = 1F * background.getMeasuredWidth() / fgBitmap.getWidth();
        float scaleFactorY = 1F * background.getMeasuredHeight() / fgBitmap.getHeight();
        // The factors reach the fill image before its next draw, where only the vertical one is
        // used to scale the inset.
        progressImage.setScaleFactor(scaleFactorX, scaleFactorY);
    }

    @Override
    public void setProgress(int type, int progress, int max) {
        this.progress = progress;
        this.max = max;
        indicator.setProgress(type, progress, max);
        progressImage.setProgress(type, progress, max);
        // The type is passed through unchanged; both children ignore it.
        invalidate();
    }

    @Override
    public void setMax(int max) {
        // Stores max locally only; the children keep theirs until the next setProgress call.
        this.max = max;
    }

    @Override
    public int getProgress() {
        return progress;
    }
}
