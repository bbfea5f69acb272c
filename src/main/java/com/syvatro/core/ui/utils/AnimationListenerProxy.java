/*
 * Fans out one Animation's start, repeat and end callbacks to any number of registered
 * AnimationViewListener objects. Each listener carries the View it was built with and gets that
 * view back with every callback. Subclasses override only the hooks they need, since the base
 * hooks do nothing.
 */
package com.syvatro.core.ui.utils;

import android.view.View;
import android.view.animation.Animation;

import java.util.Vector;

public class AnimationListenerProxy implements Animation.AnimationListener {

    public static abstract class AnimationViewListener {
        /**
         * Set once at construction and handed back to every callback of this listener.
         */
        private final View view;

        public AnimationViewListener(View view) {
            this.view = view;
        }

        protected void onAnimationEnd(View view, Animation animation) {

        }

        protected void onAnimationRepeat(View view, Animation animation) {
        }

        protected void onAnimationStart(View view, Animation animation) {
        }

    }

    /**
     * A synchronized list, so listeners can be added or removed from another thread while
     * callbacks are being sent.
     */
    private final Vector<AnimationViewListener> animationViewListeners = new Vector<AnimationViewListener>();

    public final void addAnimationViewListener(AnimationViewListener l) {
        // No duplicate check: a listener added twice is notified twice per event, and one remove
        // call drops only its first occurrence.
        animationViewListeners.add(l);
    }

    public final void removeAnimationViewListener(AnimationViewListener l){
        animationViewListeners.remove(l);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        for (AnimationViewListener animationViewListener : animationViewListeners.toArray(new AnimationViewListener[animationViewListeners.size()])) {// iterate a copy, listeners may change the vector while being notified
            animationViewListener.onAnimationEnd(animationViewListener.view, animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        for (AnimationViewListener animationViewListener : animationViewListeners.toArray(new AnimationViewListener[animationViewListeners.size()])) {
            animationViewListener.onAnimationRepeat(animationViewListener.view, animation);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        for (AnimationViewListener animationViewListener : animationViewListeners.toArray(new AnimationViewListener[animationViewListeners.size()])) {
            animationViewListener.onAnimationStart(animationViewListener.view, animation);
        }

    }
}
