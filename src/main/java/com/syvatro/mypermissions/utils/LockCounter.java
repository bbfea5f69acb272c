/*
 * Caps how many tasks run at once and lets a caller wait until all of them finish. countUp waits
 * on this object's monitor while the count is at max, then increments. countDown decrements, wakes
 * one waiting countUp when the count is below max, and wakes block() callers on mainLock when the
 * count reaches zero. Every countUp must be paired with one countDown.
 */
package com.syvatro.mypermissions.utils;

public class LockCounter {

    private final Object mainLock = new Object();
    private volatile int running;
    private final int max;
    private int increment;
    private int decrement;


    public LockCounter(int max) {
        this.max = max;
    }

    /**
     * Blocks until the running count drops to zero.
     */
    public final void block() {
        synchronized (mainLock) {
            // Returns at once if nothing is running.
            if (running == 0) {
                return;
            }
            try {
                mainLock.wait();
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * Counts down the running count.
     */
    public final synchronized void countDown() {
        decrement();
        if (running < max) {
            notify();
        }
        if (running == 0) {
            synchronized (mainLock) {
                mainLock.notifyAll();
            }
        }
    }

    /**
     * Counts up the running count, waiting first if the maximum is reached.
     */
    public synchronized void countUp() {
        while (running >= max) {
            try {
            	wait();
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
        }
        increment();
    }

    private synchronized void decrement() {
        running--;
        decrement++;
    }

    private synchronized void increment() {
        running++;
        increment++;
    }
}
