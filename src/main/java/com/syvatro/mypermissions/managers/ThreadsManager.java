/*
 * Keeps named HandlerThreads in a map, starting one the first time a name is requested and
 * quitting it when disposed, so callers that use the same name share one looper.
 */
package com.syvatro.mypermissions.managers;

import android.os.HandlerThread;
import android.os.Looper;

import com.syvatro.core.BaseManager;

import java.util.HashMap;

public class ThreadsManager extends BaseManager {

    private HashMap<String, HandlerThread> threads;

    public ThreadsManager() {
        this.threads = new HashMap<>();
    }

    @Override
    protected void init() {

    }

    /**
     * HandlerThread.getLooper blocks until the new thread has prepared its looper, so the returned
     * looper is ready to use.
     */
    public final Looper getLopper(String key) {
        HandlerThread thread = threads.get(key);
        if (thread == null) {
            thread = createNewThread(key);
        }
        return thread.getLooper();
    }

    public final HandlerThread getHandlerThread(String key) {
        HandlerThread thread = threads.get(key);
        if (thread == null) {
            thread = createNewThread(key);
        }
        return thread;
    }

    /**
     * An unknown key is ignored; after disposal, the next request for the same key starts a fresh
     * thread.
     */
    public void dispose(String key) {
        logInfo("Disposing of thread: " + key);
        HandlerThread thread = threads.remove(key);
        if(thread != null){
            thread.getLooper().quit();
        }
    }

    private final HandlerThread createNewThread(String id) {
        logInfo("Creating new thread: "+id);
        HandlerThread thread = new HandlerThread(id);
        thread.start();
        threads.put(id, thread);
        return thread;
    }
}
