/*
 * Fans one Animation's callbacks out to many listeners, each bound to its own View when it is
 * built. Each callback forwards the animation together with that listener's view, so several views
 * can react to one animation. The Vector makes each add or remove call synchronized.
 */
package com.syvatro.mypermissions.ui.animations;

import android.view.View;
import android.view.animation.Animation;

import java.util.Vector;

public class AnimationListenerProxy implements Animation.AnimationListener
{
	private final Vector<AnimationViewListener> animationViewListeners = new Vector<AnimationViewListener>();

	public final void addAnimationViewListener(AnimationViewListener l)
	{
		animationViewListeners.add(l);
	}

	public final void removeAnimationViewListener(AnimationViewListener l)
	{
		animationViewListeners.remove(l);
	}


	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Iterating over a snapshot lets a listener add or remove listeners mid-callback without a
		// ConcurrentModificationException; such changes apply from the next callback.
		AnimationViewListener[] listeners = animationViewListeners.toArray(new AnimationViewListener[animationViewListeners.size()]);
		for (AnimationViewListener animationViewListener : listeners)
		{
			animationViewListener.onAnimationEnd(animationViewListener.view, animation);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
		AnimationViewListener[] listeners = animationViewListeners.toArray(new AnimationViewListener[animationViewListeners.size()]);
		for (AnimationViewListener animationViewListener : listeners)
		{
			animationViewListener.onAnimationRepeat(animationViewListener.view, animation);
		}
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		AnimationViewListener[] listeners = animationViewListeners.toArray(new AnimationViewListener[animationViewListeners.size()]);
		for (AnimationViewListener animationViewListener : listeners)
		{
			animationViewListener.onAnimationStart(animationViewListener.view, animation);
		}
	}

	public static abstract class AnimationViewListener
	{
		/**
		 * Fixed at construction; the enclosing proxy reads it to pass the view into each callback.
		 */
		private final View view;

		public AnimationViewListener(View view)
		{
			this.view = view;
		}

		/**
		 * Default no-ops, so subclasses override only the events they need.
		 */
		protected void onAnimationEnd(View view, Animation animation)
		{
		}

		protected void onAnimationRepeat(View view, Animation animation)
		{
		}

		protected void onAnimationStart(View view, Animation animation)
		{
		}
	}
}
