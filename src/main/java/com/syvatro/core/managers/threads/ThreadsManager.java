/*
 * Keeps one started HandlerThread per string key. getLopper and getHandlerThread create the thread
 * lazily on the first request for a key and return the same thread after that. dispose removes the
 * entry and quits its looper, so a later request for that key starts a fresh thread.
 */
package com.syvatro.core.managers.threads;

import android.os.HandlerThread;
import android.os.Looper;

import com.syvatro.core.BaseManager;

import java.util.HashMap;

public class ThreadsManager extends BaseManager {

    private HashMap<String, HandlerThread> threads = new HashMap<String, HandlerThread>();

    @Override
    protected void init() {
    }

    public final Looper getLopper(final String key) {
        Looper loop = null;
        HandlerThread thread = this.threads.get(key);
        if (thread == null) {
            thread = createNewThread(key);
        }

        // HandlerThread.getLooper waits until the started thread has prepared its looper, so a
        // thread created just above still returns a usable looper.
        loop = thread.getLooper();
        return loop;
    }

    public final HandlerThread getHandlerThread(final String key) {
        HandlerThread thread = this.threads.get(key);
        if (thread == null) {
            thread = createNewThread(key);
        }
        return thread;
    }

    public void dispose(final String key) {
        logInfo("Disposing of thread: " + key);
        // The entry is removed before its looper quits, so the quit thread can never be handed out
        // again under this key.
        final HandlerThread thread = this.threads.remove(key);
        if (thread != null) {
            thread.getLooper().quit();
        }
    }

    private final HandlerThread createNewThread(final String key) {
        logInfo("Creating new thread: " + key);
        final HandlerThread thread = new HandlerThread(key);
        thread.start();
        this.threads.put(key, thread);
        return thread;
    }
}
