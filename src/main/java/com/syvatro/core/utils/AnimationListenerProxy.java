/*
 * Fans one Android animation listener out to many callbacks, each bound to its own View. Attach
 * the proxy to an Animation, and each start, repeat or end event calls the matching hook of every
 * registered AnimationViewListener in registration order, passing the View it was built with.
 * Registrations are kept in a synchronized Vector.
 */
package com.syvatro.core.utils;

import android.view.View;
import android.view.animation.Animation;

import java.util.Vector;

public class AnimationListenerProxy implements Animation.AnimationListener{
	private final Vector<AnimationViewListener> animationViewListeners = new Vector<AnimationViewListener>();
	
	/**
	 * Subclasses override only the hooks they need, because the defaults do nothing.
	 */
	public static abstract class AnimationViewListener{
		private final View view;

		public AnimationViewListener(View view){
			this.view = view;
		}
		
		protected void onAnimationEnd(View view, Animation animation){}

		protected void onAnimationRepeat(View view, Animation animation){}

		protected void onAnimationStart(View view, Animation animation){}
		
	};
	
	public final void addAnimationViewListener(AnimationViewListener animationListener){
		// Duplicates are allowed, and a listener added twice is called once per registration.
		animationViewListeners.add(animationListener);
	}
	
	public final void removeAnimationViewListener(AnimationViewListener animationListener){
		// Removes the first entry equal to the argument and does nothing if it was never added.
		animationViewListeners.remove(animationListener);
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Copies the listeners to an array before iterating, so a callback may add or remove
		// listeners without a ConcurrentModificationException. Such changes apply from the next
		// event.
		AnimationViewListener[] listeners = animationViewListeners.toArray(new AnimationViewListener[animationViewListeners.size()]);
		for (AnimationViewListener animationViewListener : listeners) {
			animationViewListener.onAnimationEnd(animationViewListener.view, animation);
		}		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		AnimationViewListener[] listeners = animationViewListeners.toArray(new AnimationViewListener[animationViewListeners.size()]);
		for (AnimationViewListener animationViewListener : listeners) {
			animationViewListener.onAnimationRepeat(animationViewListener.view, animation);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		AnimationViewListener[] listeners = animationViewListeners.toArray(new AnimationViewListener[animationViewListeners.size()]);
		for (AnimationViewListener animationViewListener : listeners) {
			animationViewListener.onAnimationStart(animationViewListener.view, animation);
		}		
	}

}
