/*
 * Wraps one configured service: static settings come from a SocialServiceBean, per-user progress
 * lives in a SocialServiceState, and this class adds the downloaded script texts and the decoded
 * icon bitmaps. Most getters simply forward to the bean or to the state. The icons stay null until
 * createIcons decodes the bean's image strings. Every state method needs setServiceState to have
 * been called first, because the state field starts null. The script texts are filled by their
 * setters and are only held here.
 */
package com.syvatro.mypermissions.managers.socialService;

import android.graphics.Bitmap;

import com.syvatro.core.utils.ImageTools;

public class SocialService
{
	/**
	 * Holds the fixed service description; the protected no-arg constructor supplies an empty bean
	 * so subclasses always have one.
	 */
	private SocialServiceBean	bean;

	/**
	 * The script fields hold script text set from outside, while the matching URL getters read
	 * locations from the bean instead.
	 */
	private String				scaningScript;

	private String				loginScript;

	private String				permissionsScannerScript;

	private String				revokeAppScript;

	private String				lastUsedScript;

	/**
	 * Null until setServiceState is called, so hasSigned, isSignedIn, getState and the other
	 * delegating methods fail before that.
	 */
	private SocialServiceState	state;

	protected Bitmap			notLoggedInIcon;

	protected Bitmap			serviceIconBitmap;

	protected Bitmap			serviceBigIconBitmap;

	protected Bitmap			addServiceIconEnabledBitmap;

	protected Bitmap			addServiceIconDisabledBitmap;

	protected Bitmap			waterMarkIconBitmap;

	public SocialService(SocialServiceBean bean)
	{
		this.bean = bean;
	}

	protected SocialService()
	{
		bean = new SocialServiceBean();
	}

	public Bitmap getAddServiceNotSelectedIcon()
	{
		return this.addServiceIconDisabledBitmap;
	}

	public Bitmap getBigIcon()
	{
		return this.serviceBigIconBitmap;
	}

	public Bitmap getAddServiceSelectedIcon()
	{
		return this.addServiceIconEnabledBitmap;
	}

	/**
	 * Decodes each bean image string with ImageTools and caches the bitmap in the field that the
	 * matching icon getter returns, so those getters return null until this runs.
	 */
	public void createIcons()
	{
		serviceIconBitmap = ImageTools.extractImageFromString(this.bean.icon);
		serviceBigIconBitmap = ImageTools.extractImageFromString(this.bean.bigIcon);
		addServiceIconEnabledBitmap = ImageTools.extractImageFromString(this.bean.addServiceIconEnabled);
		addServiceIconDisabledBitmap = ImageTools.extractImageFromString(this.bean.addServiceIconDisabled);
		notLoggedInIcon = ImageTools.extractImageFromString(this.bean.icon);
		waterMarkIconBitmap = ImageTools.extractImageFromString(this.bean.waterMark);
	}

	public Bitmap getIcon()
	{
		return this.serviceIconBitmap;
	}

	public String getScaningScript()
	{
		return this.scaningScript;
	}

	public void setScanScript(String scrapingScript)
	{
		this.scaningScript = scrapingScript;
	}

	public final boolean isScanSupported()
	{
		return bean.isScanSupported();
	}

	public String getDisplayName()
	{
		return bean.getDisplayName();
	}

	public String getKey()
	{
		return bean.getKey();
	}

	public final String getScanScriptUrl()
	{
		return bean.getScriptUrl();
	}

	public String getRevokeScriptUrl()
	{
		return bean.getRevokeScriptUrl();
	}

	public String getLoginCookieKey()
	{
		return bean.getLoginCookieKey();
	}

	public String getBackgroundColor()
	{
		return bean.getBackgroundColor();
	}

	public String getFileName()
	{
		return bean.getFileName();
	}

	/**
	 * Overwrites the bean's scanSupported flag, so isScanSupported reports this value afterwards.
	 */
	public void setScrapable(boolean scrapable)
	{
		bean.setScrapable(scrapable);

	}

	public boolean hasSigned()
	{
		return this.state.hasSigned();
	}

	public boolean isSignedIn()
	{
		return this.state.isSignedIn();
	}

	/**
	 * Package-private; SocialServiceState.setSignedIn also records the first sign-in time.
	 */
	final void setSignedIn(boolean signedIn)
	{
		this.state.setSignedIn(signedIn);
	}

	public long getLastAlertReceivedTime()
	{
		return this.state.getLastAlertReceivedTime();
	}

	void onNewAlertsReceived()
	{
		this.state.onNewAlertsReceived();
	}

	public String getAppsCountKey()
	{
		return bean.getAppsCountKey();
	}

	public final String getAppsUrl()
	{
		return bean.getMobileAppsUrl();
	}

	public void setRevokeScript(String revokeAppScript)
	{
		this.revokeAppScript = revokeAppScript;
	}

	public void setLastUsedScript(String lastUsedScript)
	{
		this.lastUsedScript = lastUsedScript;
	}

	public String getRevokeAppScript()
	{
		return this.revokeAppScript;
	}

	public String getLastUsedScript()
	{
		return this.lastUsedScript;
	}

	public final void sentFirstkeep()
	{
		this.state.sentFirstkeep();
	}

	public boolean hasKeepFirst()
	{
		return state.hasKeepFirst();
	}

	final void scanned()
	{
		this.state.scanned();
	}

	public boolean hasScanned()
	{
		return this.state.hasScanned();
	}

	public Bitmap getNotLoggedInIcon()
	{
		return notLoggedInIcon;
	}

	@Override
	public String toString()
	{
		// The key doubles as the string form, so anything that prints this object shows the key.
		return getKey();
	}

	public String getLastUsedScriptUrl()
	{
		return bean.getLastUsedScriptUrl();
	}

	public String getLoginScriptUrl()
	{
		return bean.getLoginScriptUrl();
	}

	public void setLoginScript(String script)
	{
		this.loginScript = script;
	}

	public String getLoginScript()
	{
		return this.loginScript;
	}

	// STATE

	final void setServiceState(SocialServiceState state)
	{
		this.state = state;
	}

	final SocialServiceState getServiceState()
	{
		return this.state;
	}

	public final ServiceState getState()
	{
		return state.getState();
	}

	public final void setState(ServiceState state)
	{
		this.state.setState(state);
	}

	public String getPermissionsScannerScriptUrl()
	{
		return bean.getPermissionsScannerScriptUrl();
	}

	public void setPermissionsScannerScript(String permissionsScannerScript)
	{
		this.permissionsScannerScript = permissionsScannerScript;
	}

	public String getPermissionsScannerScript()
	{
		return permissionsScannerScript;
	}

	public String getOldAppIdsKey()
	{
		return this.bean.getOldAppIdsKey();
	}

	public int getRevokeTimeout()
	{
		return bean.getRevokeTimeout();
	}

	/**
	 * Compares the key exactly and case-sensitively with "android".
	 */
	public boolean isAndroidService()
	{
		return getKey().equals("android");
	}

	/**
	 * This time is stamped on the first sign-in, not on a scan, and it stays 0 until then.
	 */
	public final long getFirstScanTimestamp()
	{
		return this.state.getFirstScanTimestamp();
	}

	/**
	 * True only when the bean has a non-empty matching id that occurs anywhere in appId; for
	 * example, matching id "abc" accepts "org.abc.client", while a null or empty matching id
	 * rejects every appId.
	 */
	public boolean matchAppId(String appId)
	{
		String matchingAndroidAppId = this.bean.getMatchingAndroidAppId();
		if (matchingAndroidAppId != null && matchingAndroidAppId.length() != 0
			&& appId.contains(matchingAndroidAppId))
		{
			return true;
		}
		return false;
	}

	public Bitmap getWaterMarkImage()
	{
		return this.waterMarkIconBitmap;
	}

	public void setScanned(boolean scanned)
	{
		this.state.scanned(false);
		
	}

}
