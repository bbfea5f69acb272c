package com.syvatro.core.interfaces;

/**
 * Empty activity callbacks, so subclasses override only the ones they need.
 */
public abstract class ActivityLifecycleListenerImpl implements ActivityLifecycleListener {

	@Override
	public void onCreate()
	{

	}

	@Override
	public void onStart()
	{

	}

	@Override
	public void onResume()
	{

	}

	@Override
	public void onPause()
	{

	}

	@Override
	public void onStop()
	{

	}

	@Override
	public void onDestroy()
	{

	}
}
