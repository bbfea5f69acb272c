package com.syvatro.core.interfaces;

/**
 * Enables notification when a keyboard pops out and in
 *
 */
public interface OnKeyboardVisibilityListener {
    /**
     * True when the keyboard has opened, false when it has closed.
     */
    public void onKeyboardVisibilityChanged(boolean isOpen);
}
