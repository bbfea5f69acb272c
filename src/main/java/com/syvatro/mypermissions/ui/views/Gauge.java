/*
 * Animated gauge: a RelativeLayout that inflates its own children and starts two spinner
 * animations turning in opposite directions as soon as it is built. In the layout editor nothing
 * is inflated, so the view is empty there. hideLogo hides the logo child while keeping its space.
 */
package com.syvatro.mypermissions.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.syvatro.mypermissions.R;

public class Gauge extends RelativeLayout
{

    public Gauge(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public Gauge(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public Gauge(final Context context)
    {
        super(context);
        init(context);
    }

    private void init(final Context context)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (!this.isInEditMode())
        {
            // With attachToRoot set to true this view becomes the parent of the inflated children,
            // which is why the findViewById calls below find them.
            layoutInflater.inflate(R.layout.guage, this, true);
            View spinner1 = findViewById(R.id.GaugeSpinner1);
            Animation spinningAnimation1 = AnimationUtils.loadAnimation(getContext(), R.animator.rotate_around_center);
            // The animations start at construction time, without waiting for the view to be
            // attached.
            spinner1.startAnimation(spinningAnimation1);

            View spinner2 = findViewById(R.id.GaugeSpinner2);
            Animation spinningAnimation2 = AnimationUtils.loadAnimation(getContext(), R.animator.rotate_around_center_otherway);
            spinner2.startAnimation(spinningAnimation2);
        }
    }

    public void hideLogo() {
        // INVISIBLE rather than GONE keeps the logo's space, so siblings positioned relative to it
        // do not shift.
        findViewById(R.id.GaugeBackground_logo).setVisibility(View.INVISIBLE);
    }
}
