/*
 * Tracks one service's per-user progress: a lifecycle state starting at Locked, sign-in flags,
 * scan and first-keep flags, and timestamps taken from System.currentTimeMillis. SocialService
 * forwards its state calls here.
 */
package com.syvatro.mypermissions.managers.socialService;

public class SocialServiceState
{
	private String			key;

	private ServiceState	state	= ServiceState.Locked;

	/**
	 * Unlike isSigned, this never returns to false through setSignedIn; only setWasSignedIn can
	 * clear it.
	 */
	private boolean			wasSigned;

	private boolean			keepFirst;

	private long			lastAlertReceived;

	private boolean			scanned;

	private long			firstScanTimestamp;

	private boolean			isSigned;

	public final boolean hasSigned()
	{
		return wasSigned;
	}

	public final void setWasSignedIn(boolean b)
	{
		wasSigned = b;
	}

	public final String getKey()
	{
		return this.key;
	}

	public final void setKey(String key)
	{
		this.key = key;
	}

	public long getLastAlertReceivedTime()
	{
		return this.lastAlertReceived;
	}

	public void onNewAlertsReceived()
	{
		lastAlertReceived = System.currentTimeMillis();
	}

	public boolean isSignedIn()
	{
		return this.isSigned;
	}

	/**
	 * The first true call stamps firstScanTimestamp and sets wasSigned; later sign-outs and
	 * sign-ins keep that stamp, so the sequence true, false, true records the time once.
	 */
	public void setSignedIn(boolean signedIn)
	{
		this.isSigned = signedIn;
		// remember when the user signed in for the first time
		if (isSigned == true && wasSigned == false)
		{
			firstScanTimestamp = System.currentTimeMillis();
			wasSigned = signedIn;
		}
	}

	final void scanned()
	{
		this.scanned = true;
	}

	final void scanned(boolean sc)
	{
		this.scanned = sc;
	}

	public boolean hasScanned()
	{
		return this.scanned;
	}

	public final void sentFirstkeep()
	{
		this.keepFirst = true;
	}

	public boolean hasKeepFirst()
	{
		return this.keepFirst;
	}

	public final ServiceState getState()
	{
		return state;
	}

	public final void setState(ServiceState state)
	{
		this.state = state;
	}

	public final long getFirstScanTimestamp()
	{
		return firstScanTimestamp;
	}
}
