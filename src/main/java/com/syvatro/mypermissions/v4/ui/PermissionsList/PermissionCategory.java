/*
 * Holds one category type with the app's permission names in it, plus a flag the list fragment
 * sets when any of those names is new. Equality and hash use the type alone, so two instances with
 * different lists still compare equal.
 */
package com.syvatro.mypermissions.v4.ui.PermissionsList;

import com.syvatro.mypermissions.consts.PermissionsCategoryType;

public class PermissionCategory {
	PermissionsCategoryType type;
	String[] permissions;
	boolean hasNewPermissions;

	public PermissionCategory(PermissionsCategoryType type, String[] permissions) {
		this.type = type;
		this.permissions = permissions;
	}

	public PermissionsCategoryType getType() {
		return type;
	}

	public void setType(PermissionsCategoryType type) {
		this.type = type;
	}

	public String[] getPermissions() {
		return permissions;
	}

	public void setPermissions(String[] permissions) {
		this.permissions = permissions;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o instanceof PermissionCategory == false) {
			return false;
		}

		return ((PermissionCategory) o).type == this.type;
	}

	@Override
	public int hashCode() {
		return type.ordinal();
	}

}
