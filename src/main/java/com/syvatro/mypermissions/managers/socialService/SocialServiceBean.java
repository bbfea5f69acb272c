/*
 * Plain holder for one service's configuration: the key, display name, script locations, cookie
 * and count keys, colors, and image strings that SocialService decodes into bitmaps. Only name and
 * scanSupported have setters.
 */
package com.syvatro.mypermissions.managers.socialService;

public final class SocialServiceBean
{
	public final static String	BaseURL				= "http://app-host.example";

	private String				name;													// also used for the js file name

	private String				displayName;

	private String				appsScanningScript;

	/**
	 * Defaults to 5000, and getRevokeTimeout returns it unchanged.
	 */
	private int					revokeTimeout	= 5000;

	private String				androidAppId;

	private String				loginScript;

	private boolean				scanSupported;

	private String				loginCookieName;

	private String				mobileAppsUrl;

	private String				backgroundColor;

	private String				appsCountKey;

	/**
	 * The five image strings are package-private so SocialService.createIcons can read them
	 * directly.
	 */
	String						icon;

	String						bigIcon;

	String						waterMark;

	String						addServiceIconEnabled;

	String						addServiceIconDisabled;

	private String				revokeScriptRelativeUrl;

	private String				lastUsedScript;

	private String				oldAppIdsKey;

	private String				permissionsScannerScript;

	public final boolean isScanSupported()
	{
		return scanSupported;
	}

	public String getDisplayName()
	{
		return this.displayName;
	}

	/**
	 * The key is the name field, which toString also returns.
	 */
	public final String getKey()
	{
		return name;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final String getScriptUrl()
	{
		return appsScanningScript;
	}

	@Override
	public String toString()
	{
		return this.name;
	}

	public String getLoginCookieKey()
	{
		return loginCookieName;
	}

	public String getBackgroundColor()
	{
		return backgroundColor;
	}

	/**
	 * Appends ".js" to the key: key "android" gives "android.js", and a null key gives "null.js"
	 * because String.valueOf turns null into "null".
	 */
	public String getFileName()
	{
		return new StringBuilder(String.valueOf(name)).append(".js").toString();
	}

	public final String getMobileAppsUrl()
	{
		return mobileAppsUrl;
	}

	public void setScrapable(boolean b)
	{
		this.scanSupported = b;
	}

	public final String getAppsCountKey()
	{
		return this.appsCountKey;
	}

	public String getRevokeScriptUrl()
	{
		return revokeScriptRelativeUrl;
	}

	public String getLastUsedScriptUrl()
	{
		return this.lastUsedScript;
	}

	public String getLoginScriptUrl()
	{
		return this.loginScript;
	}

	public String getOldAppIdsKey()
	{
		return this.oldAppIdsKey;
	}

	public String getPermissionsScannerScriptUrl()
	{
		return this.permissionsScannerScript;
	}

	public int getRevokeTimeout()
	{
		return this.revokeTimeout;
	}

	public String getMatchingAndroidAppId()
	{
		return androidAppId;
	}


}
