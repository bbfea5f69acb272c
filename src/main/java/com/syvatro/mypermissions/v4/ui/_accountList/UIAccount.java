/*
 * Read-only holder for an account's name, stored as an int, and its account and service bitmaps;
 * no code in this class assigns the fields.
 */
package com.syvatro.mypermissions.v4.ui._accountList;

import android.graphics.Bitmap;

public class UIAccount {

    public Bitmap getServiceIcon() {
        return serviceIcon;
    }

    public Bitmap getAccountIcon() {
        return accountIcon;
    }

    public int getAccountName() {
        return accountName;
    }

    private int accountName;

    private Bitmap accountIcon;

    private Bitmap serviceIcon;
}
