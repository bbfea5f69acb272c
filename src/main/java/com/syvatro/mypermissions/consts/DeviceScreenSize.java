/*
 * Turns a screen layout bit field into a size constant by masking out the size bits and comparing
 * them with each constant's value. Values with no match give Undefined.
 */
package com.syvatro.mypermissions.consts;

import android.content.res.Configuration;

/**
 * This enum corresponds to Configuration.SCREENLAYOUT_SIZE_* and addtional 'TV' value
 */
public enum DeviceScreenSize
{


	Undefined(0),
	Small(1),
	Normal(2),
	Large(3),
	XLarge(4),
	TV(-1);

	private int value;

	DeviceScreenSize(int value)
	{
		this.value = value;
	}

	public static final DeviceScreenSize getValueByScreenLayout(int screenSize)
	{
		for (DeviceScreenSize e : DeviceScreenSize.values())
		{
			// The masked value is never negative, so TV(-1) never matches here, and masked sizes
			// with no constant fall through to Undefined.
			if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == e.value)
				return e;
		}
		return Undefined;

	}


}
