/*
 * Two-state toggle that shows one of two text options at a time. setState records which side is
 * active and makes only that option visible. A click on the whole view flips the state and reports
 * the new value to the registered listener, but only once a listener is set. The regular click
 * listener is blocked, so the toggle logic set in init stays in place.
 */
package com.syvatro.mypermissions.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;

public class Switch extends LinearLayout
{

    private FontableTextView leftOption;

    private FontableTextView rightOption;

    private OnStateChangedListener onStateChangedListener;

    /**
     * True when the left option is active. It is false before any setState call, while the visible
     * option until then comes from the inflated layout.
     */
    private boolean left;

    public Switch(Context context)
    {
        super(context);
        init(context);
    }

    public Switch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public Switch(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        if (!isInEditMode())
        {
            LayoutInflater.from(context).inflate(R.layout.switch_view, this, true);
        }
        leftOption = (FontableTextView) findViewById(R.id.ShowMore);
        rightOption = (FontableTextView) findViewById(R.id.ToggleOn);
        // Calling super bypasses the throwing override below.
        super.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a listener, a click leaves the state unchanged.
                if (onStateChangedListener != null)
                {
                    setState(!left);
                    onStateChangedListener.onStateChanged(left);
                }
            }
        });
    }

    @Override
    @Deprecated
    public void setOnClickListener(OnClickListener l)
    {
        // Replacing the click listener would drop the toggle logic, so any call fails at once.
        throw new RuntimeException("DO NOT CALL THIS METHOD!");
    }

    public void setOnStateChangedListener(OnStateChangedListener l)
    {
        this.onStateChangedListener = l;
    }

    public void setState(boolean isLeft)
    {
        this.left = isLeft;
        leftOption.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
        rightOption.setVisibility(left ? View.INVISIBLE : View.VISIBLE);
    }

    public boolean getState()
    {
        return this.left;
    }

    public interface OnStateChangedListener
    {
        void onStateChanged(boolean isLeft);
    }

}
