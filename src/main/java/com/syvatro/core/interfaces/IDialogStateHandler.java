package com.syvatro.core.interfaces;

/**
 * This interface allows the implementer to set and get if a dialog is shown.
 *
 */
public interface IDialogStateHandler {

    /**
     * Records whether a dialog is currently displayed.
     */
    public void setIsDialogShown(boolean isDialogShown);

    public boolean isDialogShown();
}
