package com.syvatro.core.managers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.syvatro.core.ui.BaseManager;

import java.util.HashMap;

public class ThreadsManager extends BaseManager
{

    /**
     * Both maps are plain HashMaps with no locking, so they should only be touched from one thread
     * at a time.
     */
    private HashMap<String, HandlerThread> threads = new HashMap<String, HandlerThread>();
    private HashMap<String, Handler> handlers = new HashMap<String, Handler>();

    /**
     * return the handler of the given tag.
     * tag example: "TaskManager" or "TaskManager-NotForOtherTasks" or mainThread
     * a thread will be created for the first time if there is no thread with that tag.
     *
     * @param tag thread tag
     * @return Handler associated with this thread
     */
    public final Handler getDefaultHandler(String tag)
    {
        Handler handler = handlers.get(tag);
        if (handler == null)
        {
            // The handler is cached by tag, so callers that pass the same tag share one thread and
            // one message queue.
            handler = new Handler(getLopper(tag));
            handlers.put(tag, handler);
        }
        return handler;
    }

    //------------------------------------
    // generate Lopper of a given TAG
    //------------------------------------
    public final Looper getLopper(String tag)
    {
        // get thread if exists
        HandlerThread thread = threads.get(tag);

        if (thread == null)
        {
            // create thread if not exists
            thread = createNewThread(tag);
        }

        // return thread
        return thread.getLooper();
    }

    /**
     * get a reference to the HandlerThread and not the Looper.
     * it allows getting a nother handler to the same thread
     */
    public final HandlerThread getHandlerThread(String tag)
    {
        // get thread if exists
        HandlerThread thread = threads.get(tag);

        if (thread == null)
        {
            // create thread if not exists
            thread = createNewThread(tag);
        }

        // return thread
        return thread;
    }

    //---------------
    // dispose
    //---------------
    public void dispose(String title)
    {
        logInfo("Disposing of thread: " + title);
        HandlerThread thread = threads.remove(title);
        handlers.remove(title);
        if (thread != null)
        {
            // quit drops any messages still waiting, so work that was posted but not yet run is
            // lost. A later request for this tag starts a new thread.
            thread.getLooper().quit();
        }
    }

    //---------------
    // private helpers
    //---------------
    private HandlerThread createNewThread(String tag)
    {
        logInfo("Creating new thread: " + tag);
        HandlerThread thread = new HandlerThread(tag);
        // The thread has to be started before getLooper can return its looper.
        thread.start();
        threads.put(tag, thread);
        return thread;
    }


    //----------------------------
    // init
    //----------------------------
    @Override
    public void init()
    {
    }
}
