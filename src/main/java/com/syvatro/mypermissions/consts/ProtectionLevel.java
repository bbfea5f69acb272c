/*
 * Two protection levels with a colour and a threshold; getProtectionLevel returns the first
 * constant in declaration order whose threshold is at least the given value.
 */
package com.syvatro.mypermissions.consts;

import com.syvatro.core.R.color;

public enum ProtectionLevel
{
	Low(							-1, 			color.red, 			0.45f), 
	High(							-1, 			color.V4_Green, 	1.0f), 
	;
	
	
	public final int riskLabel;	
	public final int riskColor;	
	public final float riskLevel;

	private ProtectionLevel(final int riskLabel, final int riskColor, final float riskLevel)
	{
		this.riskLabel = riskLabel;
		this.riskColor = riskColor;
		this.riskLevel = riskLevel;
	}
	
	public static ProtectionLevel getProtectionLevel(final float riskLevel)
	{
		for(ProtectionLevel protectionLevel : ProtectionLevel.values())
		{
			if(riskLevel <= protectionLevel.riskLevel)
			{
				return protectionLevel;
			}
		}
		
		// Reached for values above 1.0 or NaN, which map to High as well; for example 0.3 gives
		// Low and 0.6 gives High.
		return ProtectionLevel.High;
	}
}
