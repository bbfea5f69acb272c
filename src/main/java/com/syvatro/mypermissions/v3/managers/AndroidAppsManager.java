/*
 * Queries and acts on installed packages through the PackageManager, using each SocialAppBean's
 * app id as the package name. A package that is not installed counts as absent. It gets no icon
 * and reads as revoked and not updated. Its update time is the bean's own timestamp.
 */
package com.syvatro.mypermissions.v3.managers;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.syvatro.core.BaseManager;
import com.syvatro.core.utils.ImageTools;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;

/**
 * The apps installed on the device (the "android" service), whose app id is the package name.
 */
public class AndroidAppsManager extends BaseManager
{
	@Override
	protected void init()
	{
	}

	/**
	 * Loads the app's launcher icon into the bean; an app that is not installed keeps no icon.
	 */
	public void getIcon(SocialAppBean app)
	{
		try
		{
			// Throws NameNotFoundException when no package by that name is installed.
			app.setAppIcon(ImageTools.drawableToBitmap(application.getPackageManager().getApplicationIcon(app.getAppId())));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			logWarning("No icon for " + app.getAppId(), e);
		}
	}

	/**
	 * Opens the system uninstaller for the app; checkAppRevoked tells afterwards whether it went.
	 */
	public void uninstallApp(SocialAppBean app)
	{
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.getAppId()));
		// Needed to start an activity from the application context rather than from an activity;
		// the call returns at once, before the user answers the uninstaller.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		application.startActivity(intent);
	}

	/**
	 * True once the app is no longer installed.
	 */
	public boolean checkAppRevoked(SocialAppBean app)
	{
		return getPackageInfo(app) == null;
	}

	/**
	 * True if the installed app was updated after it was first installed.
	 */
	public boolean hasUpdated(SocialAppBean app)
	{
		PackageInfo packageInfo = getPackageInfo(app);
		// E.g. an app installed once and never updated has equal times, so this gives false.
		return packageInfo != null && packageInfo.lastUpdateTime != packageInfo.firstInstallTime;
	}

	/**
	 * The time the app was last installed or updated; the app's own timestamp if it is not installed.
	 */
	public long getUpdateTime(SocialAppBean app)
	{
		PackageInfo packageInfo = getPackageInfo(app);
		return packageInfo == null ? app.getInstalledTimestamp() : packageInfo.lastUpdateTime;
	}

	private PackageInfo getPackageInfo(SocialAppBean app)
	{
		try
		{
			// Flags 0 is enough, since the install and update times are part of the basic info.
			return application.getPackageManager().getPackageInfo(app.getAppId(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
