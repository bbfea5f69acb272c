/*
 * Turns a fraction into a whole percentage, clamping negatives to 0 and truncating, so 0.456
 * becomes 45.
 */
package com.syvatro.mypermissions.utils;

public class MPUtils {

    public static final int normalizeLevel(float levelAsPercentage) {
        if (levelAsPercentage < 0) {
            levelAsPercentage = 0;
        }

        return (int) (levelAsPercentage * 100);
    }
}
