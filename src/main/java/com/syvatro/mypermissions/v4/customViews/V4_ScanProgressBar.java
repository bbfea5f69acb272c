/*
 * A LinearProgressBar with a float overload of setProgress that scales a 0-1 fraction to the bar's
 * integer range.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The scan animation's progress bar: takes the progress as a fraction from 0 to 1.
 */
public class V4_ScanProgressBar extends LinearProgressBar {
    public V4_ScanProgressBar(Context context) {
        super(context);
    }

    public V4_ScanProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public V4_ScanProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgress(float fraction) {
        // Math.round rounds half up: with max 100, 0.374 gives 37 and 0.375 gives 38.
        setProgress(Math.round(fraction * getMax()));
    }
}
