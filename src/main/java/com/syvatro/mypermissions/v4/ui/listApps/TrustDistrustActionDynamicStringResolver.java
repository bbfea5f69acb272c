/*
 * Picks a trust or a distrust message resolver once, from isTrusted, and forwards each
 * resolveString call to it, so callers can hold one resolver for either action.
 */
package com.syvatro.mypermissions.v4.ui.listApps;

import com.syvatro.core.utils.DynamicStringResolver;

public class TrustDistrustActionDynamicStringResolver implements DynamicStringResolver
{
	private DynamicStringResolver resolver;

	public TrustDistrustActionDynamicStringResolver(boolean isTrusted, int numApps)
	{
		if (isTrusted)
			resolver = new TrustDynamicStringResolver(numApps);
		else
			resolver = new DistrustDynamicStringResolver(numApps);
	}


	@Override
	public String resolveString()
	{
		return resolver.resolveString();
	}
}
