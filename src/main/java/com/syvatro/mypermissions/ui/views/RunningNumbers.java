/*
 * Counts a shown number toward a target in small random steps. Each run moves the counter, calls
 * render and reposts itself on the handler every 70 ms. At the target it renders once more and
 * calls onCompleted. Set the initial and target counts before posting; stop jumps the counter to
 * the target so the next run finishes.
 */
package com.syvatro.mypermissions.ui.views;

import android.os.Handler;

import java.util.Random;

public abstract class RunningNumbers implements Runnable
{
    private Handler uiHandler;

    protected int counter;

    private int appsCount;

    private Random random = new Random();

    public RunningNumbers(final Handler uiHandler)
    {
        this.uiHandler = uiHandler;
    }

    @Override
    public final void run()
    {
        // Dropping any pending post of this runnable keeps a single chain of steps alive, even if
        // it was posted twice.
        uiHandler.removeCallbacks(this);
        int factor = appsCount > counter ? 1 : -1;
        int delta = appsCount - counter;
        if (delta == 0)
        {
            render(counter);
            onCompleted();
        }
        else
        {
            // The step cap is a tenth of the remaining distance, clamped to 1 to 5; e.g. 37 left
            // gives 3, 100 gives 5, and 4 gives 1.
            int maxValue = factor * delta / 10;
            if (maxValue > 5) maxValue = 5;
            if (maxValue == 0) maxValue = 1;
            // If the remaining distance fits within the cap it is covered in one step; otherwise a
            // random step from 1 to the cap is taken, so the counter never passes the target. E.g.
            // counting from 10 down to 0 moves by -1 each time.
            int value = (factor * delta <= maxValue ? factor * delta : 1 + random.nextInt(maxValue)) * factor;
            append(value);
            render(counter);
            uiHandler.postDelayed(this, 70);
        }
    }

    public final synchronized void stop()
    {
        // The next run then finds no distance left, renders the target and completes.
        counter = appsCount;
    }

    protected abstract void render(int count);

    private synchronized final void append(final int randomValue)
    {
        counter += randomValue;
    }

    protected void onCompleted()
    {
    }

    public final void setTargetCount(final int appsCount)
    {
        this.appsCount = appsCount;
    }

    public void setInitialCount(final int initialCount)
    {
        this.counter = initialCount;
    }
}
