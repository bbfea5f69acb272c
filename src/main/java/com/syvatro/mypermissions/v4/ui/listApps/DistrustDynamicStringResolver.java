/*
 * Builds the toast text that reports how many apps were distrusted, choosing between singular and
 * plural wording.
 */
package com.syvatro.mypermissions.v4.ui.listApps;

import com.syvatro.core.R;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.core.utils.DynamicStringResolver;

public class DistrustDynamicStringResolver implements DynamicStringResolver
{
	private final int numApps;

	public DistrustDynamicStringResolver(int numApps)
	{
		this.numApps = numApps;
	}

	@Override
	public String resolveString()
	{
		int appIdRes = R.string.V4_Toast__DistrustedSingle;
		// Any count of 1 or less keeps the single string. For example, 3 selects the multi string,
		// and 3 is passed as its format argument.
		if (numApps > 1)
			appIdRes = R.string.V4_Toast__DistrustedMulti;
		return MiniCyBuilder.getInstance().getString(appIdRes, numApps);
	}
}
