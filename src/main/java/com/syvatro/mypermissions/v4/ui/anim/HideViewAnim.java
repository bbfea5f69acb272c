/*
 * Collapses a view to zero height while fading it out over 400 ms, scaling from the height the
 * view had when this animation was constructed.
 */
package com.syvatro.mypermissions.v4.ui.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HideViewAnim extends Animation {

    private View view;
    private int startHeight;

    public HideViewAnim(View view) {
        this.view = view;
        startHeight = view.getHeight();
        setDuration(400);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newHeight;
        view.setAlpha(1 - interpolatedTime);
        ViewGroup.LayoutParams p = view.getLayoutParams();
        // For example, with startHeight 200 at time 0.25 the height is 150, and at time 1.0 it is
        // 0.
        newHeight = (int) (startHeight * (1 - interpolatedTime));
        p.height = newHeight;
        view.setLayoutParams(p);
    }
}
