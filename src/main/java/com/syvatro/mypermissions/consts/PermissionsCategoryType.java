/*
 * Permission categories, each with an icon, label and title resource, a string key and an integer
 * bit id, looked up by key or by bit id. Both getGroupType lookups fall back to PersonalInfo when
 * nothing matches.
 */
package com.syvatro.mypermissions.consts;

import com.syvatro.core.R.drawable;
import com.syvatro.core.R.string;

public enum PermissionsCategoryType
{
	/**
	 * Declaration order differs from bit id order (0, 3, 2, 1, 4), so values() order is not bit
	 * order.
	 */
	Post(			0, drawable.v4_ic_category__post, 		string.V4_CategoryLabel_Post, 				string.V4_CategoryLabel_Post, 					"post"), 
	PicturesAndFiles(3, drawable.v4_ic_category__media, 	string.V4_CategoryLabel_PicturesAndFiles, 	string.V4_CategoryLabel_PicturesAndFiles,		"media"), 
	InboxAndContacts(2, drawable.v4_ic_category__inbox, 	string.V4_CategoryLabel_InboxAndContacts, 	string.V4_CategoryLabel_InboxAndContacts, 		"inbox"), 
	Location(		 1, drawable.v4_ic_category__location, 	string.V4_CategoryLabel_Location, 			string.V4_CategoryLabel_Location, 				"location"), 
	PersonalInfo(	 4, drawable.v4_ic_category__info, 		string.V4_CategoryLabel_PersonalInfo, 		string.V4_CategoryLabel_PersonalInfo, 			"info"), 

	;
	public	final String	key;
	public	final int		iconId;
	public	final int		categoryLabel;
	public	final int		categoryTitle;
	private	final int		bitId;
		
	private PermissionsCategoryType(int bitId, int iconId, int categoryLabelId, int categoryTitleId, String key)
	{
		this.iconId = iconId;
		this.categoryLabel = categoryLabelId;
		this.categoryTitle = categoryTitleId;
		this.key = key;
		this.bitId = bitId;
		
	}
	
	public static PermissionsCategoryType getGroupType(String nameId)
	{
		for(PermissionsCategoryType group : values())
		{
			// A null nameId makes equals return false for every key, so the lookup ends at the
			// PersonalInfo fallback.
			if(group.key.equals(nameId))
			{
				return group;
			}
		}
		
		return PersonalInfo;
	}

	public static PermissionsCategoryType getGroupType(int bitId)
	{
		for(PermissionsCategoryType group : values())
		{
			if(group.bitId == bitId)
			{
				return group;
			}
		}

		return PersonalInfo;
	}

	public static int getGroupTypeID(String nameId)
	{
		for(PermissionsCategoryType group : values())
		{
			if(group.key.equals(nameId))
			{
				return group.bitId;
			}
		}

		// An unknown key returns 0, which is Post's bit id, whereas getGroupType(String) falls
		// back to PersonalInfo (bit 4) for the same input.
		return 0;
	}

	public int getBitId() { return bitId; }
}
