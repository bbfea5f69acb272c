/*
 * Shows a score as text beside an indicator line, both inflated from a layout and hidden together
 * when the showIndicator attribute is false. Each setProgress call stores progress and max and
 * writes the progress value to the label. The first measure pass reapplies the stored values, so
 * the label shows 100 once measured unless a caller has set another score.
 */
package com.syvatro.mypermissions.v4.customViews.imageProgress;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.mypermissions.utils.ProgressAnimator;

public class V4_Indicator extends RelativeLayout implements ProgressAnimator.Progressable {

    private ImageView indicatorImage;
    private int marginTop = 0;
    private int measuredWidth;
    /**
     * -1 marks that no measure pass has happened yet; onMeasure replaces it once and never resets
     * it.
     */
    private int measuredHeight = -1;
    private int max = 100;
    private int progress = 100;
    private int marginLeft;
    private View protectionScoreWrapper;
    private Paint paint;
    private TextView protectionScoreValue;

    /**
     * This constructor runs init with no attributes, so the defaults apply.
     */
    public V4_Indicator(Context context) {
        super(context);
        init(null);
    }

    public V4_Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public V4_Indicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public V4_Indicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        paint = new Paint(-1);
        // SRC_IN with white keeps the alpha of whatever this paint draws and colours it white.
        ColorFilter filter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        View.inflate(getContext(), R.layout.v4_progress__indicator, this);

        indicatorImage = (ImageView) findViewById(R.id.IndicatorLine);
        protectionScoreWrapper = findViewById(R.id.ProtectionScoreWrapper);
        protectionScoreValue = (TextView) findViewById(R.id.ProtectionScoreValue);

        // With null attrs, as from the one-argument constructor, no value is given here, so unless
        // the theme supplies one the default of true applies and both views stay visible.
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.V4_ShieldProgress, 0, 0);
        boolean showIndicator = typedArray.getBoolean(R.styleable.V4_ShieldProgress_showIndicator, true);
        protectionScoreWrapper.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
        indicatorImage.setVisibility(showIndicator ? View.VISIBLE : View.GONE);

        // ViewGroups skip their own drawing by default; this turns it on.
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (-1 == measuredHeight) {
            measuredHeight = getMeasuredHeight();
            measuredWidth = getMeasuredWidth();
            setProgress(0, progress, max);
        }
    }

    @Override
    public void setProgress(int type, int progress, int max) {
        this.progress = progress;
        // The type argument is ignored and max is only stored; the label shows the raw progress,
        // such as 42, not a percentage.
        this.max = max;

        protectionScoreValue.setText("" + progress);
    }

    @Override
    public void setMax(int max) {
        this.max = max;
    }

    @Override
    public int getProgress() {
        return progress;
    }

}
