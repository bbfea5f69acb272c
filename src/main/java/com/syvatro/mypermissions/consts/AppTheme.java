/*
 * Maps each app theme to a colour resource id, kept in the public themeColor field.
 */
package com.syvatro.mypermissions.consts;

import com.syvatro.core.R;

public enum AppTheme
{
	Permissions(R.color.V4_Green),
	FamilyHub(R.color.yellow),
	SafeStore(R.color.blue);

	final public int themeColor;
	
	AppTheme(int themeColor)
	{
		this.themeColor = themeColor;
	}
}
