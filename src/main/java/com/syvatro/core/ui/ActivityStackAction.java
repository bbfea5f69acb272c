/*
 * Declares a single callback that receives a BaseActivity to act on.
 */
package com.syvatro.core.ui;

public interface ActivityStackAction {
    public void execute(BaseActivity baseActivity);
}
