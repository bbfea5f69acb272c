/*
 * A progress bar whose fill drawable is chosen from the mpStyle attribute, which selects one of
 * two styles, red or green. Red is used when there are no attributes or the attribute is absent.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.syvatro.core.R;

public class LinearProgressBar extends V4_ProgressBar {
    public LinearProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public LinearProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LinearProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    enum ProgressStyles {
        Red(R.drawable.style_linear_progrress_bar_fill_red),
        Green(R.drawable.style_linear_progrress_bar_fill_green);

        int progressDrawable;
        ProgressStyles(int progressDrawable){
            this.progressDrawable = progressDrawable;
        }
    }

    public void init(Context context, AttributeSet attrs){
        ProgressStyles style = ProgressStyles.Red;
        if(attrs != null) {
            // The integer is used directly as an enum ordinal: 0 is Red and 1 is Green. Any other
            // value throws when indexing values().
            int styleInt = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LinearProgressBar, 0, 0).getInteger(R.styleable.LinearProgressBar_mpStyle, ProgressStyles.Red.ordinal());
            style = ProgressStyles.values()[styleInt];
        }


        // Only API 21 uses the theme-aware getDrawable overload; every other version uses the
        // single-argument form.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP){
            setProgressDrawable(context.getResources().getDrawable(style.progressDrawable,context.getTheme()));
        } else {
            setProgressDrawable(context.getResources().getDrawable(style.progressDrawable));
        }


    }

}
