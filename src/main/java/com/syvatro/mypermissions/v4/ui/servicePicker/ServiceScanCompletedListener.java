/*
 * Defines a callback fired with a service once its scan completes.
 */
package com.syvatro.mypermissions.v4.ui.servicePicker;

import com.syvatro.mypermissions.managers.services.ServiceType;

public interface ServiceScanCompletedListener
{
    void onServiceScanCompleted(ServiceType serviceType);
}
