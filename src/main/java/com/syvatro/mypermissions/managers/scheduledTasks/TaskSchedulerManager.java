/*
 * Schedules tasks as one-shot alarms and runs them on a handler bound to the background
 * script-execution looper. addTask turns a task into a broadcast PendingIntent that carries its
 * class name and is keyed by the task id. When the alarm fires, TasksReceiver passes the intent
 * back to executeTask, which recreates the task by class name, cancels its alarm, wires in this
 * manager and the application, then posts it. Tasks report completion or cancellation through
 * onTaskEnded and onTaskCanceled, which fan out to registered listeners.
 */
package com.syvatro.mypermissions.managers.scheduledTasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syvatro.core.BaseManager;
import com.syvatro.core.managers.threads.ThreadsManager;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.utils.AndroidLogger;
import com.syvatro.mypermissions.utils.Tools;

import java.util.Vector;

/**
 * Manages tasks which should be executed using the {@link Handler} class, or
 * scheduled to be executed at later times
 */
public final class TaskSchedulerManager extends BaseManager {

	public static interface ITaskEventListener {
		void onTaskEnded(BaseTask task);

		void onTaskCanceled(BaseTask task);
	}

	/**
	 * Intent extra holding the task's fully qualified class name; written by addTask and
	 * cancelTask, read by extractTaskFromIntent.
	 */
	private static final String TASK_CLASS_TYPE = "TaskClassType";

	/**
	 * TaskScheduling Handler
	 */
	private Handler tasksHandler;

	/**
	 * Using alarm scheduler system for scheduling future tasks
	 */
	private AlarmManager alarmManager;

	private Vector<ITaskEventListener> taskListeners = new Vector<TaskSchedulerManager.ITaskEventListener>();

	public final void addListener(ITaskEventListener listener) {
		taskListeners.add(listener);
	};

	public final void removeListener(ITaskEventListener listener) {
		taskListeners.remove(listener);
	};

	@Override
	protected void init() {

		Looper lopper = getManager(ThreadsManager.class).getLopper(
				"Thread_BackgroundScriptExecution");

		// Every executed task runs on this looper's thread, one at a time in post order.
		tasksHandler = new Handler(lopper);

		alarmManager = (AlarmManager) application
				.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Schedules a task for execution, according to the data in the given intent
	 * 
	 * @param delay
	 *            in milliseconds
	 */
	public final void addTask(Intent intent, int delay) {
		BaseTask task;
		try {
			// An unknown class name is reported and logged, and nothing is scheduled.
			task = extractTaskFromIntent(intent);
		} catch (ClassNotFoundException e) {
			sendException(
					"ERROR_ADDING_TASK/"
							+ intent.getStringExtra(TASK_CLASS_TYPE), e, false);
			logError("Error", e);
			return;
		}

		// The recreated task's own interval is replaced by the given delay.
		task.interval = delay;
		addTask(task);

	}

	/**
	 * Schedules a task for execution in the given delay time
	 * 
	 * @param delay
	 *            in milliseconds
	 */
	public final <Task extends BaseTask> void addTask(Task task, int delay) {
		((BaseTask) task).interval = delay;
		addTask(task);
	}

	/**
	 * Schedules a task for execution using its interval
	 */
	public final <Task extends BaseTask> void addTask(Task task) {

		// PendingIntent matching ignores extras, so the task id used as request code is what
		// separates alarms. A task whose id is already pending replaces that alarm, and
		// FLAG_UPDATE_CURRENT writes the new class name into it.
		Intent alaramIntent = new Intent(application, TasksReceiver.class);
		alaramIntent.putExtra(TASK_CLASS_TYPE, task.getClass().getName());

		PendingIntent pi = PendingIntent.getBroadcast(application, ((BaseTask) task).id,
				alaramIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		logInfo("Scheduling Task: " + task + ", Interval: "
				+ ((BaseTask) task).interval);

		// One-shot alarm at the current elapsed time plus the interval, on the elapsed-realtime
		// clock, which does not wake a sleeping device; a task repeats only if it calls addTask
		// again, as RunScansTask does.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, elapsedTimeMillis()
				+ ((BaseTask) task).interval, pi);
	}

	/**
	 * Executes a Task according to the information in the given intent
	 */
	public final <Task extends BaseTask> void executeTask(Intent intent) {
		BaseTask task;
		try {
			task = extractTaskFromIntent(intent);
		} catch (ClassNotFoundException e) {
			sendException(
					"ERROR_EXECUTING_TASK/"
							+ intent.getStringExtra(TASK_CLASS_TYPE), e, false);
			logError("Error", e);
			return;
		}

		@SuppressWarnings("unchecked")
		Task genericTask = (Task) task;
		executeTask(genericTask);
	}

	/**
	 * extracts the task from the given intent
	 */
	@SuppressWarnings("unchecked")
	private <Task extends BaseTask> Task extractTaskFromIntent(Intent intent)
			throws ClassNotFoundException {
		String className = intent.getStringExtra(TASK_CLASS_TYPE);
		Class<? extends BaseTask> taskClass;
		// Loaded with this manager's class loader; the unchecked cast does not verify that the
		// class extends BaseTask.
		taskClass = (Class<? extends BaseTask>) getClass().getClassLoader()
				.loadClass(className);

		Task task = (Task) Tools.createNewInstance(taskClass);
		return task;
	}

	/**
	 * Executes the Task run method, not scheduling it to run again a the
	 * interval
	 */
	public final <Task extends BaseTask> void executeTask(Task task) {

		executeTask(task, 0);
	}

	public final <Task extends BaseTask> void executeTask(Task task, int delay) {

		// Canceling first drops any pending alarm for the same id, so the task is not also fired
		// later by that alarm.
		cancelTask(task);

		executeTaskImpl(task, delay);
	}

	private final synchronized <Task extends BaseTask> void executeTaskImpl(
			Task task, int delay) {
		logInfo("Executing Task: " + task);
		((BaseTask) task).managerDelegator = this;
		task.application = (MyPermissionsApplication) application;
		if (delay == 0) {
			// Delay 0 posts at once; any other value posts after that many milliseconds.
			tasksHandler.post(task);

		} else {
			tasksHandler.postDelayed(task, delay);

		}
	}

	/**
	 * Cancels a scheduled task
	 */
	public final <Task extends BaseTask> void cancelTask(Task task) {

		// Rebuilds the same intent and request code as addTask so the PendingIntent matches that
		// alarm.
		Intent alaramIntent = new Intent(application, TasksReceiver.class);
		alaramIntent.putExtra(TASK_CLASS_TYPE, task.getClass().getName());

		PendingIntent pi = PendingIntent.getBroadcast(application, ((BaseTask) task).id,
				alaramIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		logInfo("Canceling Task: " + task);
		alarmManager.cancel(pi);
	}

	public void onTaskEnded(BaseTask task) {
		// Dispatches over a snapshot, so listeners can add or remove themselves during a callback
		// without disturbing the loop.
		ITaskEventListener[] listeners = taskListeners.toArray(new ITaskEventListener[taskListeners.size()]);
		
		for (ITaskEventListener listener : listeners) {
			listener.onTaskEnded(task);
		}
	}

	public void onTaskCanceled(BaseTask task) {
		ITaskEventListener[] listeners = taskListeners.toArray(new ITaskEventListener[taskListeners.size()]);
		
		for (ITaskEventListener listener : listeners) {
			listener.onTaskCanceled(task);
		}
	}

	/**
	 * Base for scheduled work. It holds the id used as alarm request code and the interval read by
	 * addTask, and forwards manager lookups and analytics calls to a delegator that stays null
	 * until executeTaskImpl sets it.
	 */
	public static abstract class BaseTask extends AndroidLogger implements
			Runnable, BL_ManagerDelegator {

		private int id;
		private int interval;

		protected MyPermissionsApplication application;
		private BL_ManagerDelegator managerDelegator;

		public BaseTask(int id, int interval) {
			this.id = id;
			this.interval = interval;

		}

		/**
		 * Affects only the next addTask; an alarm already set keeps its time.
		 */
		protected final void setExecutionInterval(int executionInterval) {
			interval = executionInterval;
		}

		@Override
		public <Type extends BaseManager> Type getManager(Class<Type> managerType) {
			return managerDelegator.getManager(managerType);
		}

		@Override
		public String toString() {
			return "Task: " + this.getClass().getSimpleName() + ", Id: " + id;
		}

		@Override
		public void sendEvent(String category, String action, String label,
				long value) {
			managerDelegator.sendEvent(category, action, label, value);
		}

		@Override
		public void sendException(String descroption, Throwable t,
				boolean isFatal) {
			managerDelegator.sendException(descroption, t, isFatal);
		}

		@Override
		public void sendView(String viewName) {
			managerDelegator.sendView(viewName);
		}

		@Override
		public final void run() {
			execute();
		}

		protected abstract void execute();
	}
}
