/*
 * A TextView whose background is an oval in the V3_LightRed colour, with the number centred on it.
 */
package com.syvatro.mypermissions.uiCore.view;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.syvatro.mypermissions.R;

/**
 * A count drawn in the middle of a filled circle, as on the apps manager's tab headers.
 */
public class CountCircleView extends TextView {

	public CountCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// OvalShape fills the view's bounds, so the oval is a circle only when width and height
		// match.
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(getResources().getColor(R.color.V3_LightRed));
		setBackgroundDrawable(circle);
		setGravity(Gravity.CENTER);
	}

	public void setCount(int count) {
		// String.valueOf is needed because setText(int) would look the number up as a string
		// resource.
		setText(String.valueOf(count));
	}
}
