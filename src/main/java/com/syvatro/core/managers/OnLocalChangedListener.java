/*
 * Callback run after the app's resource locale has been changed.
 */
package com.syvatro.core.managers;

public interface OnLocalChangedListener {

    void onLocalChanged();
}
