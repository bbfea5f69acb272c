/*
 * Builds the confirmation text after apps are trusted, choosing a singular or plural string
 * resource by the app count.
 */
package com.syvatro.mypermissions.v4.ui.listApps;

import com.syvatro.core.R;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.core.utils.DynamicStringResolver;

public class TrustDynamicStringResolver implements DynamicStringResolver
{
	private final int numApps;

	public TrustDynamicStringResolver(int numApps)
	{
		this.numApps = numApps;
	}

	@Override
	public String resolveString()
	{
		// Any count above 1 selects the multi string, and 1, 0 or a negative count selects the
		// single one. For example, 3 gives TrustedMulti formatted with 3, and 1 gives
		// TrustedSingle formatted with 1.
		int stringId = (numApps > 1) ? R.string.V4_Toast__TrustedMulti : R.string.V4_Toast__TrustedSingle;
		return MiniCyBuilder.getInstance().getString(stringId, numApps);
	}
}
