/*
 * Service-based screen shown on a transparent window background, which is set before the base
 * class creates the view so the screen looks like a dialog.
 */
package com.syvatro.mypermissions.ui.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.syvatro.mypermissions.core.ServiceBasedActivity;

public class DialogActivity extends ServiceBasedActivity
{

	@Override
	protected void createView(Bundle savedInstanceState)
	{
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		super.createView(savedInstanceState);
	}


}
