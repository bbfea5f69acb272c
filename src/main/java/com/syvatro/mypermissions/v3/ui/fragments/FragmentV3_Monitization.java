/*
 * Web-based service fragment that, on each resume, flags the services as changed once its service
 * has signed, or otherwise closes the activity when JustPurchased is set and scanned is false.
 */
package com.syvatro.mypermissions.v3.ui.fragments;

import com.syvatro.mypermissions.ui.fragments.webView.ServiceWebFragment;

public class FragmentV3_Monitization extends ServiceWebFragment
{
	private boolean scanned;

	@Override
    public void onResume()
    {
    	super.onResume();
    	if (service!=null && service.hasSigned())
    	{
        	servicesManager.flagServicesHaveChanged(true);
    	}	 
		else if (JustPurchased && !scanned)
		{
			finishActivity();
		}
    }
    
    public static boolean JustPurchased;
}
