/*
 * Schedules BaseTask subclasses as one-shot AlarmManager broadcasts and runs them on a background
 * Handler thread. addTask puts the task's class name in an Intent aimed at TasksReceiver and sets
 * an alarm that fires interval milliseconds ahead. When the alarm fires, the receiver calls
 * executeTask(Intent), which loads that class by name and builds an instance through
 * Tools.createNewInstance. executeTask then cancels any pending alarm for the same class, gives
 * the task this manager and the Application, and posts it. init must run before any other call,
 * because it creates the handler and the AlarmManager reference. Task end and cancel notices are
 * relayed to ITaskEventListener implementations through dispatchEvent.
 */
package com.syvatro.core.managers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.gson.Gson;
import com.syvatro.core.interfaces.BL_ManagerDelegator;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.AndroidLogger;
import com.syvatro.core.utils.Tools;

/**
 * A Manager for scheduling and executing tasks
 */
public final class TaskSchedulerManager extends BaseManager
{
    /**
     * Bound to a HandlerThread named after this class's simple name, obtained in init; every
     * executed task is posted to this one looper, so tasks run one after another rather than in
     * parallel.
     */
    private Handler tasksHandler;

    //----------------------------------------------------
    // methods
    //----------------------------------------------------

    // constructor
    public TaskSchedulerManager(){}

    // initialize
    @Override
    public void init()
    {
        tasksHandler = getManager(ThreadsManager.class).getDefaultHandler(getClass().getSimpleName());
        alarmManager = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Null until init runs, and addTask and cancelTask dereference it.
     */
    private AlarmManager alarmManager;

    //----------------------------------------------------
    // public functions
    //----------------------------------------------------

    public final void addTask(Intent i,long interval)
    {
        // The interval argument overrides whatever the task's constructor set; a non-positive
        // value is not filtered here but is still stopped by addTask(Task).
        BaseTask task;
        try
        {
            task =  extractTaskFromIntent(i);
        }
        catch (ClassNotFoundException e)
        {
            // A class name that cannot be loaded is reported non-fatally, tagged with the name
            // from the intent, and nothing is scheduled.
            sendException("ERROR_ADDING_TASK/"+i.getStringExtra(TaskSchedulerManager.TASK_CLASS_TYPE),e,false);
            logError("Error",e);
            return;
        }
        task.interval = interval;
        addTask(task);
    }

    /**
     * Returning early for interval <= 0 leaves the task's own interval untouched.
     */
    public final <Task extends BaseTask> void addTask(Task task, long interval)
    {
        // disabled tasks
        if (interval <= 0) return;

        task.interval = interval;
        addTask(task);
    }

    public final <Task extends BaseTask> void addTask(Task task)
    {
        // A zero or negative interval marks the task as disabled, so it gets no alarm.
        if (task.interval <= 0)
        {
            logInfo("Not Scheduling Task: " + task+", Interval: "+task.interval);
            return;
        }

        Intent intent = new Intent(getApplication(), TasksReceiver.class);
        // Only the class name travels in the intent, so this instance's field values are not
        // carried to the later run; a new instance is built from the name.
        intent.putExtra(TASK_CLASS_TYPE, task.getClass().getName());

        // task.id is the request code. PendingIntent matching ignores extras, so the id is what
        // keeps alarms for different task classes apart. FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing match instead of adding a second PendingIntent.
        PendingIntent pendigIntent = PendingIntent.getBroadcast(getApplication(), task.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        logInfo("Scheduling Task: " + task + ", Interval: " + task.interval);
        // set fires once. ELAPSED_REALTIME counts time since boot and does not wake a sleeping
        // device. For example, an interval of 60000 triggers about one minute after the value
        // elapsedTimeMillis returns.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, elapsedTimeMillis() + task.interval, pendigIntent);
    }

    /**
     * Extra key shared by the scheduling, canceling and extraction paths; all three must use it
     * for the class name to round-trip.
     */
    private static final String TASK_CLASS_TYPE = "TaskClassType";

    public final <Task extends BaseTask> void executeTask(Intent i)
    {
        BaseTask task;
        try
        {
            task =  extractTaskFromIntent(i);
        }
        catch (ClassNotFoundException e)
        {
            sendException("ERROR_EXECUTING_TASK/"+i.getStringExtra(TaskSchedulerManager.TASK_CLASS_TYPE),e,false);
            logError("Error",e);
            return;
        }
        executeTask(task);
    }

    private <Task extends BaseTask> Task extractTaskFromIntent(Intent i) throws ClassNotFoundException
    {
        String taskClassName = i.getStringExtra(TaskSchedulerManager.TASK_CLASS_TYPE);
        // Loads the class named in the intent through this class's own loader; a missing class
        // raises ClassNotFoundException, which both callers catch and report.
        return (Task) Tools.createNewInstance(getClass().getClassLoader().loadClass(taskClassName));
    }

    /**
     * execute task immediately
     */
    public final <Task extends BaseTask> void executeTask(Task task)
    {
        // A zero delay takes the immediate post branch in executeTaskImpl.
        executeTask(task,0);
    }

    /**
     * execute task after delay
     * @param task
     * @param delay
     */
    public final <Task extends BaseTask> void executeTask(Task task,int delay)
    {
        // cancel previous execution (if exists)
        cancelTask(task);
        
        // The delay is in milliseconds, as Handler.postDelayed expects.
        executeTaskImpl(task, delay);
    }

    private synchronized <Task extends BaseTask> void executeTaskImpl(Task task,int delay)
    {
        logInfo("Executing Task: " + task);
        // Set before posting so that execute(), running later on the handler thread, can reach
        // managers, analytics and the Application through the delegating methods.
        task.managerDelegator = this;
        task.application = getApplication();
        if (delay == 0)
        {
            tasksHandler.post(task);
        }
        else
        {
            tasksHandler.postDelayed(task, delay);
        }
    }

    public final <Task extends BaseTask> void cancelTask(Task task)
    {
        // Rebuilds an intent equal to the one addTask made for this class, with the same request
        // code, so cancel matches that alarm. It removes only a pending alarm and does not stop a
        // task already posted to the handler.
        Intent intent = new Intent(getApplication(), TasksReceiver.class);
        intent.putExtra(TASK_CLASS_TYPE, task.getClass().getName());

        PendingIntent pendigIntent = PendingIntent.getBroadcast(getApplication(), task.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        logInfo("Canceling Task: " + task);
        alarmManager.cancel(pendigIntent);
    }





    //----------------------------------------------------
    // task events
    //----------------------------------------------------
    
    public void onTaskEnded(final BaseTask task)
    {
        // Shows a debug toast, then relays the ended task to registered listeners.
        toastDebug("Task Ended: " + task.getClass().getSimpleName());
        dispatchEvent(ITaskEventListener.class, new Processor<ITaskEventListener>(){
            @Override
            public void process(ITaskEventListener instance)
            {
                instance.onTaskEnded(task);
            }
        });
    }

    public void onTaskCanceled(final BaseTask task)
    {
        toastDebug("Task Cancelled: " + task.getClass().getSimpleName());
        dispatchEvent(ITaskEventListener.class,new Processor<ITaskEventListener>(){
            @Override
            public void process(ITaskEventListener instance)
            {
                instance.onTaskCanceled(task);
            }
        });
    }
    
    //========================================================
    // ITaskEventListener
    //========================================================
    public interface ITaskEventListener
    {
        public void onTaskEnded(BaseTask task);
        public void onTaskCanceled(BaseTask task);
    }


    //========================================================
    // BaseTask
    //========================================================
    public static abstract class BaseTask extends AndroidLogger implements Runnable,BL_ManagerDelegator
    {
        /**
         * Set by executeTaskImpl just before the task is posted.
         */
        protected Application application;
        /**
         * Target of every delegating method below. It is null until executeTaskImpl sets it, so
         * calling those methods earlier throws NullPointerException.
         */
        BL_ManagerDelegator managerDelegator;
        /**
         * Milliseconds until the alarm fires; a value <= 0 disables scheduling.
         */
        long interval;
        final int id;
        
        //----------------------------------------------------
        // ctor
        //----------------------------------------------------
        public BaseTask(int interval)
        {
            this.interval = interval;
            // Derived from the simple class name, so all instances of one class share one id and
            // thus one alarm slot: scheduling two instances of a class back to back leaves a
            // single pending alarm.
            id = getClass().getSimpleName().hashCode();
        }

		/**
		 * change the task interval
		 * @param interval
		 */
        protected final void setExecutionInterval(long interval) {
            // Takes effect the next time this instance is passed to addTask(Task).
            this.interval = interval;
        }
        
        //----------------------------------------------------
        // BL_ManagerDelegator
        //----------------------------------------------------
        @Override
		public <Type extends BaseManager> Type getManager(Class<Type> managerClass)
        {
            return managerDelegator.getManager(managerClass);
        }
        @Override
        public String toString()
        {
        	return "Task: " + getClass().getSimpleName() + ", Id: " + id;
        }
		@Override
		public void sendEvent(String eventCategory, String eventAction,String label, long value) {
			managerDelegator.sendEvent(eventCategory, eventAction, label, value);
		}
		@Override
		public void sendException(String threadName, Throwable e,boolean isFatal) {
			managerDelegator.sendException(threadName, e,isFatal);
		}
        @Override
        public void sendView(String screenName)
        {
            managerDelegator.sendView(screenName);
        }
        @Override
        public void sendView(String screenNameFormat, Object... args) {
			managerDelegator.sendView(screenNameFormat, args);
		}

        /**
         * runs the task
         */
        @Override
        public final void run()
        {
            // run is final, so the handler always enters a task through execute.
            execute();
        }

        /**
         * runs the required logic for this task
         */
        protected abstract void execute();

        @Override
        public Gson getGson() {
            return managerDelegator.getGson();
        }

        @Override
        public void sendCrashlyticsLog(String msg) {
            managerDelegator.sendCrashlyticsLog(msg);
        }

        @Override
        public void sendCrashlyticsLog(String str, Object... args) {
            managerDelegator.sendCrashlyticsLog(str,args);
        }

        /**
         * Whether this task is allowed to run
         */
        public abstract boolean shouldAllowTaskToRun();

        /**
         * Returns true if the current battery level is above the input battery percentage(0-100)
         * @param percentage
         * @return
         */
        protected boolean isBatteryAboveLevel(final int percentage)
        {
            return getManager(TaskSchedulerManager.class).isBatteryAboveLevel(percentage);
        }
    }

}
