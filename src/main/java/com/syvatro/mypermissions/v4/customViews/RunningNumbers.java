/*
 * Animates an integer counter toward a target on a UI Handler, moving it a small random step every
 * 70 ms and passing each value to render until it equals the target, then calling onCompleted.
 * Subclasses supply render, callers set the initial and target counts, and the fragment lifecycle
 * callbacks start the loop when the view is created and stop it when the view or fragment is
 * destroyed.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.os.Handler;

import com.syvatro.core.interfaces.FragmentLifecycleListenerImpl;

import java.util.Random;

public abstract class RunningNumbers extends FragmentLifecycleListenerImpl implements Runnable {
    protected int counter;
    private Random random = new Random();
    private boolean stop;
    private int appsCount;
    private Handler uiHandler;

    public RunningNumbers(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    @Override
    public final void run() {
        // Drops any pending post of this runnable, so only one chain of frames is queued at a
        // time.
        uiHandler.removeCallbacks(this);
        if (stop)
            return;
        int direction = appsCount > counter ? 1 : -1;
        int delta = (appsCount - counter);
        if (delta == 0) {
            render(counter);
            onCompleted();
            return; // We are Done
        }
        delta *= direction;
        // The step limit is a tenth of the remaining gap, clamped to 1..5: at a gap of 100 each
        // step is a random 1 to 5, and at a gap of 3 it is exactly 1, so the counter lands on the
        // target without passing it.
        int division = delta / 10;
        if (division > 5)
            division = 5;
        if (division == 0) {
            division = 1;
        }
        if (delta > division)
            delta = random.nextInt(division) + 1;
        append(delta * direction);
        render(counter);
        runNextFrame();
    }

    private boolean runNextFrame() {
        return uiHandler.postDelayed(this, 70);
    }

    private void append(int delta) {
        counter += delta;
    }

    protected void onCompleted() {
    }

    protected abstract void render(int i);

    public final void setTargetCount(int appsCount) {
        this.appsCount = appsCount;
    }

    public void setInitialCount(final int counter) {
        this.counter = counter;
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        stop = false;
        runNextFrame();
    }

    @Override
    public void onViewDestroyed() {
        super.onViewDestroyed();
        stop = true;
    }

    public final void stop() {
        stop = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop = true;
    }
}
