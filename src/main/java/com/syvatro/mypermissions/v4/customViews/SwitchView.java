/*
 * Builds a toggle switch from an inflated track image and knob image: the checked flag picks the
 * tint of both and whether the knob sits at the track's left or right edge. A tap toggles the
 * state and then notifies an optional click listener and an optional state listener, while
 * setChecked changes the state without notifying either.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvatro.core.R;

public class SwitchView extends RelativeLayout implements View.OnClickListener {

    private ImageView trackImageView, knobImageView;

    private int trackColor_Checked, trackColor_Unchecked;
    private int knobColor_Checked, knobColor_Unchecked;
    private boolean checked;

    private OnSwitchCheckChangedListener switchListener;
    private OnClickListener onClickListener;

    public SwitchView(Context context) {
        super(context);
        init();
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.v4_cv__switch, this, true);

        trackImageView = (ImageView) findViewById(R.id.SwitchTrack_ImageView);
        knobImageView = (ImageView) findViewById(R.id.SwitchKnob_ImageView);

        knobColor_Checked = getContext().getResources().getColor(R.color.V4_Green);
        trackColor_Checked = getContext().getResources().getColor(R.color.V4_GreenTrack);
        knobColor_Unchecked = getContext().getResources().getColor(R.color.V4_GrayTrack);
        trackColor_Unchecked = getContext().getResources().getColor(R.color.V4_GrayLight);

        // The internal handler is registered through super because the overridden
        // setOnClickListener below only stores an outside listener, so callers cannot replace the
        // toggle logic.
        super.setOnClickListener(this);

        // Must run after the two image views are looked up, since render uses them.
        setChecked(false);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        onClickListener = l;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
        render();
    }

    public boolean isChecked() {
        return this.checked;
    }

    private void render() {

        knobImageView.setColorFilter(checked ? knobColor_Checked : knobColor_Unchecked);

        RelativeLayout.LayoutParams knobParams = (LayoutParams) knobImageView.getLayoutParams();

        // Passing 0 to addRule removes that rule, so only one alignment is active: when checked,
        // ALIGN_LEFT is cleared and the knob aligns to the track's right edge; when unchecked, the
        // reverse.
        int clearedRule = checked ? RelativeLayout.ALIGN_LEFT : RelativeLayout.ALIGN_RIGHT;
        int addedRule = !checked ? RelativeLayout.ALIGN_LEFT : RelativeLayout.ALIGN_RIGHT;
        knobParams.addRule(clearedRule, 0);
        knobParams.addRule(addedRule, R.id.SwitchTrack_ImageView);

        ((ViewGroup) knobImageView.getParent()).updateViewLayout(knobImageView, knobParams);

        trackImageView.setColorFilter(checked ? trackColor_Checked : trackColor_Unchecked);
    }

    public final void toggleState() {
        setChecked(!this.checked);
    }

    public void setOnSwitchCheckListener(SwitchView.OnSwitchCheckChangedListener switchCheckedListener) {
        this.switchListener = switchCheckedListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming ACTION_DOWN is needed for the matching ACTION_UP to reach this view;
                // the up event then toggles directly through onClick.
                return true;

            case MotionEvent.ACTION_UP:
                onClick(this);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // The state flips before any listener runs, so isChecked inside a callback already returns
        // the new value.
        toggleState();

        if (null != onClickListener) {
            onClickListener.onClick(this);
        }

        if (null != switchListener) {
            switchListener.onSwitchStateChanged(this);
        }
    }

    interface OnSwitchCheckChangedListener {
        void onSwitchStateChanged(SwitchView button);
    }
}
