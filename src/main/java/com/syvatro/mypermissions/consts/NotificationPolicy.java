/*
 * Notification frequency presets, each holding a label resource and millisecond intervals for
 * scanning, app notifications, login notifications and mandatory-upgrade reminders, with a second
 * set of debug intervals stored alongside. The two static getters give a fixed 30-day window for
 * recent apps and new permissions.
 */
package com.syvatro.mypermissions.consts;

import android.text.format.DateUtils;

import com.syvatro.core.R.string;

public enum NotificationPolicy
{
	/**
	 * Scans every 300,000 ms (5*60*1000, five minutes), uses a zero app-notification interval,
	 * sends login notifications after a week and the mandatory upgrade after three days.
	 */
	AsItHappens(string.V4_NotificationPolicy_AsItHappens,
			5*60*1000, 0L, DateUtils.WEEK_IN_MILLIS,	3*DateUtils.DAY_IN_MILLIS,
			10*60*1000, 0L, 4*DateUtils.HOUR_IN_MILLIS,	1*DateUtils.HOUR_IN_MILLIS), 
	
	/**
	 * Hourly scans with one app notification per day, while the login and upgrade intervals match
	 * AsItHappens.
	 */
	OnceADay(string.V4_NotificationPolicy_OncePerDay,
			1*DateUtils.HOUR_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,	3*DateUtils.DAY_IN_MILLIS,
			10*60*1000, 1*DateUtils.HOUR_IN_MILLIS, 3*DateUtils.HOUR_IN_MILLIS,	1*DateUtils.HOUR_IN_MILLIS), 
	
	OnceAWeek(string.V4_NotificationPolicy_OncePerWeek,
			3*DateUtils.HOUR_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,	3*DateUtils.DAY_IN_MILLIS,
			30*60*1000, 3*DateUtils.HOUR_IN_MILLIS, 3*DateUtils.HOUR_IN_MILLIS,	1*DateUtils.HOUR_IN_MILLIS), 
	
	/**
	 * Long.MAX_VALUE is the largest long, so an elapsed time compared against it never reaches it,
	 * while adding it to a timestamp would overflow to a negative value.
	 */
	Never(string.V4_NotificationPolicy_Never,
			24*DateUtils.HOUR_IN_MILLIS, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE,
			1*DateUtils.HOUR_IN_MILLIS, Long.MAX_VALUE, Long.MAX_VALUE,	Long.MAX_VALUE), 
	
	;
	
	private final long scanInterval;
	private final long appsNotificationInterval;
	private final long loginNotificationInterval;
	private final long upgradeMandatoryInterval;
	private final long debugScanInterval;
	private final long debugNotificationInterval;
	private final long debugLoginNotificationInterval;
	private final long debugUpgradeMandatoryInterval;
	public final int labelId;

	/**
	 * Arguments come as the label, then the four regular intervals in field order, then the four
	 * debug intervals in the same order.
	 */
	private NotificationPolicy(final int labelId,
			final long scanInterval, final long appsNotificationInterval, final long loginNotificationInterval, final long upgradeMandatoryInterval,
			final long debugScanInterval, final long debugNotificationInterval, final long debugLoginNotificationInterval, final long debugUpgradeMandatoryInterval)
	{
		this.labelId = labelId;
		
		this.scanInterval = scanInterval;
		this.appsNotificationInterval = appsNotificationInterval;
		this.loginNotificationInterval = loginNotificationInterval;
		this.upgradeMandatoryInterval = upgradeMandatoryInterval;
		
		this.debugScanInterval = debugScanInterval;
		this.debugNotificationInterval = debugNotificationInterval;
		this.debugLoginNotificationInterval = debugLoginNotificationInterval;
		this.debugUpgradeMandatoryInterval = debugUpgradeMandatoryInterval;
	}
	
	public long getScanInterval(boolean debug){ return scanInterval; }
	public long getNotificationInterval(){ return appsNotificationInterval; }
	public long getLoginNotificationInterval(){ return loginNotificationInterval; }
	public long getUpgradeMandatoryInterval(){ return upgradeMandatoryInterval; }

	// 30 days
	public static long getLatestAppsInterval(){ return 2592000000L; }
	/**
	 * Same 2592000000 ms window as getLatestAppsInterval; the value exceeds Integer.MAX_VALUE,
	 * hence the L suffix.
	 */
	public static long getNewPermissionsInterval(){ return 2592000000L; }
}
