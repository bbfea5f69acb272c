/*
 * Risk levels from VeryHigh down to Unknown, each with a long and a short label, a colour, a
 * threshold and two explanation resources. getRiskLevel turns a score into a level by finding the
 * adjacent pair of thresholds that brackets it.
 */
package com.syvatro.mypermissions.consts;

import com.syvatro.core.R.color;
import com.syvatro.core.R.string;

public enum RiskLevel
{
	/**
	 * Constants must stay in descending threshold order, because getRiskLevel compares each one
	 * only with the next in declaration order.
	 */
	VeryHigh(					string.V4_RiskLevel_Label_VeryHigh, 		string.V4_RiskLevel_Label_Short_VeryHigh, 		color.V4_RiskLevel_VeryHigh, 	1.0f, 					string.V4_RiskLevel_General_Description, 	string.V4_RiskLevel_Description_VeryHighRisk), 
	High(						string.V4_RiskLevel_Label_High, 			string.V4_RiskLevel_Label_Short_High, 			color.V4_RiskLevel_High, 		0.75f, 					string.V4_RiskLevel_General_Description, 	string.V4_RiskLevel_Description_HighRisk), 
	Medium(						string.V4_RiskLevel_Label_Medium, 			string.V4_RiskLevel_Label_Short_Medium, 		color.V4_RiskLevel_Medium, 		0.5f, 					string.V4_RiskLevel_General_Description, 	string.V4_RiskLevel_Description_MediumRisk), 
	Low(						string.V4_RiskLevel_Label_Low, 				string.V4_RiskLevel_Label_Short_Low, 			color.V4_RiskLevel_Low, 		0.25f, 					string.V4_RiskLevel_General_Description, 	string.V4_RiskLevel_Description_LowRisk), 
	Unknown(					string.V4_RiskLevel_Label__Unknown, 		string.V4_RiskLevel_Label__Unknown, 			color.V4_RiskLevel_Unknown, 	0.0f, 					string.V4_RiskLevel_General_Description, 	string.V4_Text__EmptyString), 
	;
	
	public final int riskLabel;	
	public final int riskLabelShort;	
	public final int riskColor;	
	public final float riskLevel;
	public final int riskLevelExplainLabel1;
	public final int riskLevelExplainLabel2;
	
	private RiskLevel(final int riskLabel, final int riskLabelShort, final int riskColor, final float riskLevel, final int riskLevelExplainLabel1, final int riskLevelExplainLabel2)
	{
		this.riskLabel = riskLabel;	
		this.riskLabelShort = riskLabelShort;	
		this.riskColor = riskColor;	
		this.riskLevel = riskLevel;
		this.riskLevelExplainLabel1 = riskLevelExplainLabel1;
		this.riskLevelExplainLabel2 = riskLevelExplainLabel2;
	}

	public static RiskLevel getRiskLevel(final float riskLevel)
	{
		// we always taking the bigger level if there is a conflict between two levels
		// this is why we going from high to low and compare the risk level
		for(int i = 0 ; i < RiskLevel.values().length - 1 ; i++)
		{
			RiskLevel currentRiskLevel = RiskLevel.values()[i];
			RiskLevel nextRiskLevel = RiskLevel.values()[i + 1];
			// Examples: 0.6 sits between 0.75 and 0.5 and gives High; 0.75 already satisfies the
			// first pair and gives VeryHigh; 0.0 gives Low, paired with Unknown.
			if(currentRiskLevel.riskLevel >= riskLevel && riskLevel >= nextRiskLevel.riskLevel)
			{
				return currentRiskLevel;
			}
		}
		
		// Unknown is never the current element of a pair, so it comes only from here: scores above
		// 1.0, below 0.0, or NaN.
		return RiskLevel.Unknown;
	}
}
