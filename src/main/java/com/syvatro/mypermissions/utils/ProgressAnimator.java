/*
 * Animates a Progressable from a start value to a target over a given duration, posting itself to
 * the main-thread Handler every 20 ms. animate() records the start time and range. Each run() then
 * pushes the current value to the Progressable and the listener, computes the next value from
 * elapsed time, and clamps it at the target. Pausing through the fragment lifecycle stops frames
 * and adds the paused time to delays, so the animation resumes where it left off. With repeat set,
 * reaching the target restarts the animation in reverse.
 */
package com.syvatro.mypermissions.utils;

import android.os.Handler;
import android.os.Looper;

import com.syvatro.core.interfaces.FragmentLifecycleListenerImpl;

public class ProgressAnimator extends FragmentLifecycleListenerImpl implements Runnable {

	private static final long FramesDelayInterval = 20;

	final Handler handler;
	private OnProgressChangedListener listener;
	private Progressable progressable;

	private int factor;
	private int max;
	private int endValue;
	private int initValue;
	private int progressLevel;

	private int progress;
	private int interval;

	private long startAt;
	private long delays;
	private long pausedAt = -1;

	private boolean stop;
	private boolean repeat;
	private final boolean relativeToMax;


	public ProgressAnimator() {
		this(false);
	}

	public ProgressAnimator(Progressable progressable) {
		this(progressable, false);
	}

	public ProgressAnimator(boolean isRelatedToMax) {
		relativeToMax = isRelatedToMax;
		handler = new Handler(Looper.getMainLooper());
	}

	public ProgressAnimator(Progressable progressable, boolean isRelatedToMax) {
		this(isRelatedToMax);
		this.progressable = progressable;
	}

	public void setProgressable(Progressable progressable) {
		this.progressable = progressable;
	}

	public final void repeat(boolean repeat) {
		this.repeat = repeat;
	}

	public void setListener(OnProgressChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * An init of -1 continues from the current progress. The factor is +1 when counting up and -1
	 * otherwise.
	 */
	public final void animate(int max, int init, int target, int animationDuration, int progressLevel) {
		stop = false;
		delays = 0;
		pausedAt = -1;

		interval = animationDuration;
		this.max = max;
		endValue = target;
		this.progressLevel = progressLevel;

		if (init != -1) {
			progress = init;
			initValue = init;
		} else {
			initValue = progress;
		}

		factor = initValue < endValue ? 1 : -1;
		startAt = System.currentTimeMillis();

		runNextFrame();
	}

	private void runNextFrame() {
		handler.postDelayed(this, FramesDelayInterval);
	}

	@Override
	public void run() {
		if (stop || max == 0) {
			return;
		} else if (pausedAt != -1) {
			long currentTimeMillis = System.currentTimeMillis();
			delays += (currentTimeMillis - pausedAt);
			pausedAt = -1;
		}

		progressable.setMax(max);
		progressable.setProgress(progressLevel, progress, max);
		if (listener != null) {
			listener.onProgressChanged(progressable);
		}

		if (progress == endValue) {
			if (repeat) {
				this.animate(max, endValue, initValue, interval, progressLevel);
			}
			return;
		}

		int diff = relativeToMax ? (factor * max) : (endValue - initValue);
		// Example: init 0, target 50, max 100, duration 1000 ms, 500 ms elapsed. Without
		// relativeToMax, progress is 0 + 50 * 0.5 = 25. With relativeToMax, it is 0 + 100 * 0.5 =
		// 50, which reaches the target early.
		progress = (int) (initValue + diff * ((float) (System.currentTimeMillis() - startAt - delays) / interval));
		if (factor == -1 && progress < endValue || factor == 1 && progress > endValue) {
			progress = endValue;
		}

		runNextFrame();
	}

	@Override
	public void onResume() {
		super.onResume();
		stop = false;
		runNextFrame();
	}

	@Override
	public void onPause() {
		super.onPause();
		pausedAt = System.currentTimeMillis();
		stop = true;
	}

	public interface Progressable {

		void setMax(int max);

		void setProgress(int progressLevel, int progress, int max);

		int getProgress();
	}

	public interface OnProgressChangedListener {

		void onProgressChanged(Progressable progressable);
	}
}
