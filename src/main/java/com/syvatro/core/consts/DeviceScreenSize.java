/*
 * Maps an Android screenLayout bit field to a named size class by masking out the size bits and
 * comparing them to each constant's value.
 */
package com.syvatro.core.consts;

import android.content.res.Configuration;

public enum DeviceScreenSize {
    Undefined(0),
    Small(1),
    Normal(2),
    Large(3),
    XLarge(4),
    TV(-1);
    private int value;
    private DeviceScreenSize(int screenSize) {
        this.value = screenSize;
    }

    public static final DeviceScreenSize getValueByScreenLayout(int screenLayout) {
        for (DeviceScreenSize screenType : values()) {
            // The mask drops the other layout flags, so any screenLayout whose size bits equal 3
            // yields Large.
            if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == screenType.value)
                return screenType;
        }
        return Undefined;
    }
}
