/*
 * Shows a shield whose red fill rises from the bottom in proportion to progress / max, with a
 * movable indicator and a percentage label. It also draws an optional service icon, tinted white,
 * over the shield. init inflates the layered image views and lets ShieldSize load the drawables.
 * onMeasure records the hidden foreground view's size and its centering offsets, which setProgress
 * uses to place the indicator and label, and which draw uses to paint a cropped slice of fgBitmap.
 * Progress and max are saved in a Bundle and restored through the state callbacks.
 */
package com.syvatro.mypermissions.v4.customViews.imageProgress;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.utils.ProgressAnimator;

public class V4_ShieldProgressOld extends FrameLayout implements ProgressAnimator.Progressable {

    /**
     * Offsets of the foreground image inside its parent, set in onMeasure and shared by
     * setProgress and draw.
     */
    private int         marginTop       = 0,  marginLeft;
    /**
     * Size of the foreground image; the height stays -1 until the first measure pass, so positions
     * computed before that are not meaningful.
     */
    private int         measuredHeight  = -1, measuredWidth;
    private int         max             = 100;
    /**
     * Starts at 100 of 100, so the shield is drawn fully red until a smaller progress is set.
     */
    private int         progress        = 100;

    private View        protectionScoreWrapper;
    private TextView    protectionScoreValue;

    private ImageView   bgImage;
    private ImageView   fgImage;
    private ImageView   glowImage;
    private ImageView   indicatorImage;
    private Bitmap      fgBitmap;
    private Bitmap      serviceIcon;
    private Paint       paint;

    /**
     * Reused on every draw to avoid allocating; both rects are first set for the red slice and
     * then overwritten for the icon.
     */
    private Rect        dst             = new Rect();
    private Rect        src             = new Rect();

    /**
     * This constructor runs init with no attributes, so the defaults apply.
     */
    public V4_ShieldProgressOld(Context context)                                                { super(context);     init(null);    }
    public V4_ShieldProgressOld(Context context, AttributeSet attrs)                            { super(context, attrs);     init(attrs); }
    public V4_ShieldProgressOld(Context context, AttributeSet attrs, int defStyle)              { super(context, attrs, defStyle); init(attrs); }
    /**
     * The four-argument super constructor exists only from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) public V4_ShieldProgressOld(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);
        init(attrs);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            progress    = bundle.getInt("Progress");
            max         = bundle.getInt("Max");
            state       = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    public final void setService(ServiceType serviceType) {
        // Decodes a new bitmap from the service's icon resource on each call; null removes the
        // icon, and invalidate makes draw repaint it.
        if(serviceType !=null) this.serviceIcon = BitmapFactory.decodeResource(getResources(), serviceType.getServiceIcon());
        else this.serviceIcon = null;
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The keys written here must match the ones read in onRestoreInstanceState.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState",    super.onSaveInstanceState());
        bundle.putInt       ("Progress", progress);
        bundle.putInt       ("Max",      max);
        return bundle;
    }

    private void init(AttributeSet attrs) {
        TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.V4_ShieldProgress, 0, 0);
        // The size attribute is used as an index into ShieldSize.values(), so it must be 0 (Small)
        // or 1 (Large); it defaults to Large.
        int         insetRes         = attributes.getInteger(R.styleable.V4_ShieldProgress_shieldSize, ShieldSize.Large.ordinal());
        boolean     showIndicator   = attributes.getBoolean (R.styleable.V4_ShieldProgress_showIndicator, true);
        ShieldSize  shieldSize      = ShieldSize.values()[insetRes];

        paint  =  new Paint(Color.WHITE);
        // SRC_IN with white keeps only the icon's alpha, so the service icon is drawn as a white
        // silhouette.
        PorterDuffColorFilter cf = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(cf);
        inflate(getContext(), R.layout.v4_custom__risk_factor_shield, this);
        glowImage           = (ImageView) findViewById(R.id.background);
        bgImage             = (ImageView) findViewById(R.id.Layer1);
        fgImage             = (ImageView) findViewById(R.id.Layer2);
        indicatorImage      = (ImageView) findViewById(R.id.Indicator);
        protectionScoreWrapper  =         findViewById(R.id.ProtectionScoreWrapper);
        protectionScoreValue=(TextView)   findViewById(R.id.ProtectionScoreValue);

        // The foreground view only provides the measured size and position; the red fill itself is
        // painted in draw from fgBitmap.
        fgImage            .setVisibility (INVISIBLE);
        protectionScoreWrapper .setVisibility (showIndicator ? VISIBLE : GONE);
        indicatorImage     .setVisibility (showIndicator ? VISIBLE : GONE);

        // Must come after the findViewById calls, because set writes into those image views and
        // fills fgBitmap, which draw needs to be non-null.
        shieldSize.set(this);

        // enables draw() so the foreground bitmap and service icon get painted
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredHeight      = fgImage.getMeasuredHeight();
        measuredWidth       = fgImage.getMeasuredWidth();
        marginTop           = (((ViewGroup) fgImage.getParent()).getMeasuredHeight() -  measuredHeight) / 2;
        marginLeft          = (((ViewGroup) fgImage.getParent()).getMeasuredWidth () -  measuredWidth ) / 2;

        setProgress(0, progress, max);
    }

    @Override
    public void setProgress(int startProgress, int progress, int max) {
        this.progress = progress;
        this.max = max;

        float   ratio       = progress * 1f / max;

        int indicatorTopMargin = marginTop + (int) ((1 - ratio) * measuredHeight) - Tools.dpToPx(getResources(), 2);

        protectionScoreValue.setText("" + (int) (100 * ratio));
        RelativeLayout.LayoutParams paramsIndicator   = (RelativeLayout.LayoutParams) indicatorImage.getLayoutParams();

        paramsIndicator.topMargin = indicatorTopMargin;
        // Puts the indicator's left edge on the shield's horizontal center.
        paramsIndicator.leftMargin = (marginLeft + measuredWidth / 2);
        ((ViewGroup)indicatorImage.getParent()).updateViewLayout(indicatorImage, paramsIndicator);


        // Center protection score number on indicator if possible
        int wrapperHeight       = protectionScoreWrapper.getMeasuredHeight();
        RelativeLayout.LayoutParams paramsValue = (RelativeLayout.LayoutParams) protectionScoreWrapper.getLayoutParams();
        // Centers the label vertically on the indicator but clamps it at 0 so it never goes above
        // the parent. The wrapper height is the one from the last measure pass.
        paramsValue.topMargin =  Math.max(indicatorTopMargin - wrapperHeight / 2, 0);
        ((ViewGroup)protectionScoreWrapper.getParent()).updateViewLayout(protectionScoreWrapper, paramsValue);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {

        int     sw = 0;
        int     sh = 0;

        float   ratio      =  progress * 1f / max;

        // Inverted so that ratio is the unfilled top fraction.
        ratio               = 1 - ratio;

        super.draw(canvas);

        // With progress 25 of 100, ratio is 0.75. src keeps the bitmap's bottom quarter and dst
        // maps it onto the shield's bottom quarter, so the red rises from the bottom.
        src.set(0, (int)(fgBitmap.getHeight() * ratio), fgBitmap.getWidth(), fgBitmap.getHeight());
        dst.set(marginLeft, marginTop + (int) (ratio * measuredHeight),  marginLeft + measuredWidth, marginTop + measuredHeight);

        canvas.drawBitmap(fgBitmap, src, dst, null);

        if(serviceIcon != null) {
            // shrink the icon until it fits inside the shield with a margin of at least 10px
            for (int scale = 1; scale < 5; scale++) {
                src.set(0, 0, serviceIcon.getWidth(), serviceIcon.getHeight());
                sw = (measuredWidth - (serviceIcon.getWidth()/scale)) /2;
                sh = (measuredHeight- (serviceIcon.getHeight()/scale))/2;
                if (sw >= 10 && sh >= 10) break;
            }
            // If even scale 4 leaves less than 10 px, each inset is raised to 10 and the icon is
            // stretched into what remains. Width and height are inset independently.
            dst.set(marginLeft + ((sw >= 10) ? sw : 10), marginTop + ((sh >= 10) ? sh : 10), marginLeft + measuredWidth - ((sw >= 10) ? sw : 10) , marginTop + measuredHeight -((sh >= 10) ? sh : 10));
            canvas.drawBitmap(serviceIcon, src, dst, paint);
        }
    }

    @Override
    public void setMax(int max) {
        this.max = max;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    /**
     * Each size maps to its glow, green and red drawables.
     */
    enum ShieldSize {
        Small   (R.drawable.v4_shield__small_outer_glow,    R.drawable.v4_shield__small_green,  R.drawable.v4_shield__small_red_)
        ,Large  (R.drawable.v4_shield__large_outer_glow,    R.drawable.v4_shield__large_green,  R.drawable.v4_shield__large_red_);

        final int glowId;
        final int greenId;
        final int redId;

        ShieldSize(int glowId, int greenId, int redId) {
            this.glowId     = glowId;
            this.greenId    = greenId;
            this.redId      = redId;
        }

        /**
         * The green drawable is the visible background layer. The red one goes into the hidden
         * foreground view for sizing and is also decoded into fgBitmap for draw.
         */
        public void set(V4_ShieldProgressOld shield) {
            shield.bgImage.setImageResource(greenId);
            shield.fgImage.setImageResource(redId);
            shield.fgBitmap = BitmapFactory.decodeResource(shield.getResources(), redId);
            shield.glowImage.setImageResource(glowId);
        }
    }
}
