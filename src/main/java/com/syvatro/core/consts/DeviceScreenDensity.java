/*
 * Maps a display density scale factor to a named density bucket by scanning the constants in order
 * for an exact match.
 */
package com.syvatro.core.consts;

public enum DeviceScreenDensity {
    Unknown(-1f),
    LDPI(0.75f),
    MDPI(1f),
    HDPI(1.5f),
    XHDPI(2f),
    XXHDPI(3f),
    XXXHDPI(4f);

    private float density;

    private DeviceScreenDensity(float density) {
        this.density = density;
    }

    public static final DeviceScreenDensity getValueByDensity(float density) {
        for (DeviceScreenDensity screenType : values()) {
            // Exact float comparison: 2f gives XHDPI, while 2.625f matches no constant and the
            // loop ends at Unknown.
            if (screenType.density == density)
                return screenType;
        }
        return Unknown;
    }
}
