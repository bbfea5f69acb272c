package com.syvatro.core.interfaces;

import android.view.animation.Animation;

/**
 * Empty animation callbacks, so subclasses override only the ones they need.
 */
public abstract class AnimationListenerImpl implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation)
	{

	}

	@Override
	public void onAnimationEnd(Animation animation)
	{

	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{

	}
}
