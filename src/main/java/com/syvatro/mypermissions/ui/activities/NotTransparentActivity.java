/*
 * Base-activity screen with the title bar removed; the request comes before the superclass builds
 * the view, because Android needs features requested before content.
 */
package com.syvatro.mypermissions.ui.activities;

import android.os.Bundle;
import android.view.Window;

import com.syvatro.mypermissions.core.MyPermissionsBaseActivity;

public class NotTransparentActivity extends MyPermissionsBaseActivity
{

	@Override
	protected void createView(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.createView(savedInstanceState);
	}

}
