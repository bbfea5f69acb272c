/*
 * Supplies empty view callbacks so subclasses override only the fragment events they need.
 */
package com.syvatro.core.interfaces;

public abstract class FragmentLifecycleListenerImpl extends ActivityLifecycleListenerImpl implements FragmentLifecycleListener {

	@Override
	public void onViewCreated()
	{

	}

	@Override
	public void onViewDestroyed()
	{

	}
}
