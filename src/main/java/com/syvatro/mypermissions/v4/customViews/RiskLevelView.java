/*
 * A compound view showing a risk icon and a label, both tinted with the colour of a RiskLevel. XML
 * attributes select the icon orientation drawable, the label text style, the label position (below
 * or to the right), a text size in sp, an override text colour and an optional initial risk level.
 * setRiskLevel can be called later to change the level. It relies on riskLabel and textStyle,
 * which are only assigned when attributes were supplied.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.consts.RiskLevel;

public class RiskLevelView extends RelativeLayout {


    private RiskLevelOrientation riskLevelOrientation = RiskLevelOrientation.None;

    /**
     * HorizontalInverted reuses the horizontal drawable; setRiskLevel flips it vertically with
     * scaleY -1.
     */
    private enum RiskLevelOrientation {
        /**
         * None keeps whatever icon the layout already has, because setRiskLevel only swaps the
         * drawable when the orientation is not None.
         */
        None(0),
        Horizontal(R.drawable.v4_ic_general__risk_horizontal),
        Vertical(R.drawable.v4_ic_general__risk_vertical),
        HorizontalInverted(R.drawable.v4_ic_general__risk_horizontal);

        RiskLevelOrientation(int res) {
            drawableRes = res;
        }

        int drawableRes;

        public int getDrawable() {
            return drawableRes;
        }
    }

    private TextStyle textStyle;

    private enum TextStyle {
        None {
            @Override
            protected String getText(RiskLevel riskLevel, Context context) {
                // The None style still sets empty text, but setRiskLevel then hides the label
                // entirely.
                return context.getString(R.string.V4_Text__EmptyString);
            }
        },
        Regular {
            @Override
            protected String getText(final RiskLevel riskLevel, final Context context) {
                return context.getString(riskLevel.riskLabel);
            }
        },
        Short {
            @Override
            protected String getText(final RiskLevel riskLevel, final Context context) {
                return context.getString(riskLevel.riskLabelShort);
            }
        };

        protected abstract String getText(RiskLevel riskLevel, Context context);
    }

    /**
     * Zero means no override: setRiskLevel then keeps the risk colour on the label.
     */
    private int riskLabelTextColor;

    private RiskLevel riskLevel;

    private TextView riskLabel;
    private ImageView riskLevelIcon;

    public RiskLevelView(Context context) {
        super(context);
        init(context, null);
    }

    public RiskLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RiskLevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public RiskLevelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        LayoutInflater.from(context).
                inflate(R.layout.v4_cv__risk_score, this, true);
        riskLevelIcon = (ImageView) findViewById(R.id.Icon_AppRisk);
        // Both label variants start hidden; the chosen one is made visible below. If there are no
        // attributes, both stay hidden.
        findViewById(R.id.AppRiskLabelBottom).setVisibility(GONE);
        findViewById(R.id.AppRiskLabelRight).setVisibility(GONE);

        if (attrs == null) {
            return;
        }

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RiskLevelView, 0, 0);
        try {
            // -1 marks an unset size. A value such as 14 is read as sp and converted to pixels for
            // the chosen label.
            int textSize = a.getInteger(R.styleable.RiskLevelView_riskScoreSize, -1);

            int orientationInt = a.getInteger(R.styleable.RiskLevelView_orientation, RiskLevelOrientation.None.ordinal());
            // Attribute values are enum ordinals: 0 None, 1 Horizontal, 2 Vertical, 3
            // HorizontalInverted. An out-of-range value throws.
            riskLevelOrientation = RiskLevelOrientation.values()[orientationInt];

            // Defaults to Regular, so the full risk label is shown unless a style is given.
            int style = a.getInteger(R.styleable.RiskLevelView_textStyle, TextStyle.Regular.ordinal());
            textStyle = TextStyle.values()[style];

            // A colour of 0 means none was set, matching the check in setRiskLevel.
            riskLabelTextColor = a.getColor(R.styleable.RiskLevelView_labelTextColor, 0);

            int riskGravityInt = a.getInteger(R.styleable.RiskLevelView_textGravity, RiskLevelTextGravity.Bottom.ordinal());
            RiskLevelTextGravity riskGravity = RiskLevelTextGravity.values()[riskGravityInt];

            switch (riskGravity) {
                // None falls through to Bottom, so only an explicit Right places the label beside
                // the icon.
                case None:
                case Bottom:
                    riskLabel = (TextView) findViewById(R.id.AppRiskLabelBottom);
                    break;
                case Right:
                    riskLabel = (TextView) findViewById(R.id.AppRiskLabelRight);
                    break;
            }
            riskLabel.setVisibility(VISIBLE);

            // applied once the label view has been chosen
            if (textSize != -1) {
                riskLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tools.spToPx(getResources(), textSize));
            }

            // -1 means no level in XML. Otherwise the ordinal selects a RiskLevel and the view is
            // drawn with it immediately.
            int riskLevelInt = a.getInt(R.styleable.RiskLevelView_riskLevel, -1);
            if (riskLevelInt != -1) {
                riskLevel = RiskLevel.values()[riskLevelInt];
                setRiskLevel(riskLevel);
            }
        } finally {
            // The TypedArray is recycled in finally so it is released even if an ordinal lookup
            // throws.
            a.recycle();
        }

    }

    public void setRiskLevel(RiskLevel value) {
        riskLabel.setText(value.riskLabel);
        // One colour resource tints both the icon, through a colour filter, and the label.
        int color = getResources().getColor(value.riskColor);
        riskLevelIcon.setColorFilter(color);
        riskLabel.setTextColor(color);
        if (riskLevelOrientation != RiskLevelOrientation.None) {
            riskLevelIcon.setImageResource(riskLevelOrientation.getDrawable());
            riskLevelIcon.setScaleY(riskLevelOrientation == RiskLevelOrientation.HorizontalInverted ? -1 : 1);
        }

        // The text from the style replaces the full label set a few lines above. For example,
        // Short shows the level's short label.
        String text = textStyle.getText(value, getContext());
        riskLabel.setText(text);
        if (textStyle == TextStyle.None) {
            riskLabel.setVisibility(GONE);
        }

        // Applied last, so an XML label colour overrides the risk colour on the text while the
        // icon keeps the risk tint.
        if (riskLabelTextColor != 0) {
            riskLabel.setTextColor(riskLabelTextColor);
        }
    }

    /**
     * Ordinals match the textGravity attribute values: 0 None, 1 Right, 2 Bottom.
     */
    private enum RiskLevelTextGravity {
        None, Right, Bottom
    }
}
