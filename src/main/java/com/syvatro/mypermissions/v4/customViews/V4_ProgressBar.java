/*
 * Adapts a standard ProgressBar to the ProgressAnimator.Progressable contract, routing animated
 * values by type.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.syvatro.mypermissions.utils.ProgressAnimator;

public class V4_ProgressBar extends ProgressBar implements ProgressAnimator.Progressable {
    public V4_ProgressBar(Context context) {
        super(context);
    }

    public V4_ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public V4_ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public V4_ProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setProgress(int type, int currentScore, int maxScore) {
        // Type 1 sets the primary progress and type 2 the secondary progress; any other type is
        // ignored, and maxScore is not passed on, so the bar keeps its own max.
        switch (type) {
            case 1:
                setProgress(currentScore);
                break;
            case 2:
                setSecondaryProgress(currentScore);
                break;
        }
    }
}
