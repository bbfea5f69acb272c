/*
 * Adds nothing to BaseReceiver, so all receiving behavior comes from it.
 */
package com.syvatro.mypermissions.core;

import com.syvatro.core.ui.BaseReceiver;

public class MyPermissionsReceiver extends BaseReceiver {
}
