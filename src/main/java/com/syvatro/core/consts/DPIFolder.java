package com.syvatro.core.consts;

import android.content.Context;

import com.syvatro.core.R;

/**
 * Keeps information about {@link DeviceScreenDensity} related with the application resources folder names.
 *
 */
public enum DPIFolder {

    XXXHDPI("xxxhdpi"),
    XXHDPI("xxhdpi"),
    XHDPI("xhdpi"),
    HDPI("hdpi"),
    MDPI("mdpi"),
    LDPI("ldpi"),
    /**
     * DEFAULT is also what getFolderType returns when no label matches the resource string.
     */
    DEFAULT("default"),
    /**
     * The empty label matches only when the DPI_Folder string is itself empty.
     */
    UNKNOWN("");
    private final String expectedLabel;

    private DPIFolder(String folderName) {
        this.expectedLabel = folderName;
    }

    /**
     * @param context
     * @return The folder type matching the DPI_Folder resource string, or {@link #DEFAULT} if none matches.
     */
    public static final DPIFolder getFolderType(Context context) {
        // The resource string differs per density qualifier folder, so it reports which folder the
        // system picked.
        String dpiFolderName = context.getString(R.string.DPI_Folder);

        // Scans in declaration order and returns the first exact, case-sensitive label match.
        for(DPIFolder folder : values()){
            if(folder.expectedLabel.equals(dpiFolderName))
                return folder;
        }

        return DEFAULT;
    }
}
