/*
 * Callback that receives a message when an outside activity could not be opened.
 */
package com.syvatro.core.interfaces;

public interface CantOpenExternalActivityListener {

    public void cantOpenExternalActivity(String msg);
}
