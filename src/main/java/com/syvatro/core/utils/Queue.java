package com.syvatro.core.utils;

import java.util.Vector;

/**
 * A work queue: items added from any thread are handed one at a time to executeAction on the
 * threads started by createThreads, which all drain the same queue.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class Queue<Type> implements Runnable
{
	private Vector<Type> items = new Vector<Type>();
	private volatile boolean keepAlive = true;
	private int sleepInterval = 100;

	/**
	 * Starts one thread named name that runs this queue's loop.
	 */
	public final void createThreads(String name) {
		createThreads(name, 1);
	}

	public final void createThreads(String name, int count) {
		createThreads(name, count, 0);
	}

	/**
	 * Starts count threads that run this queue's loop; a stackSize of 0 means the default stack
	 * size.
	 */
	public final void createThreads(String name, int count, long stackSize) {
		for (int i = 0; i < count; i++) {
			new Thread(null, this, count == 1 ? name : name + " #" + i, stackSize).start();
		}
	}

	public final void run() {

		Type item = null;

		// After an empty wait returns, the loop goes round again without sleeping; the sleep only
		// follows a handled item.
		while (keepAlive) {
			item = getNextItem();
			if (item!=null) {
				try {
					executeAction(item);
				} catch (Exception e) {
					// A failing item is reported and dropped; the loop keeps going.
					onExecutionError(item, e);
				}
					
				try {
					Thread.sleep(sleepInterval);
				} catch (InterruptedException e) {
					System.out.println(e);
				}
			}
		}

	}

	private synchronized Type getNextItem() {
		Type item = null;
		if (items.size() == 0) {
			// No Item to Publish
			try {
				// Waits on the queue's monitor until addItem, addFirst or kill notifies it, then
				// returns null so the loop rechecks keepAlive.
				wait();
			} catch (InterruptedException e) {
				System.out.println(e);
			}
		} else {
			item = items.remove(0);
		}
		return item;
	}

	public final synchronized void addFirst(Type item) {
		items.add(0,item);
		/* Wake up Thread */
		this.notify();
	}

	@SafeVarargs
	public final synchronized void addItem(Type... newItems) {
		for (Type item : newItems) {
			items.add(item);
			/* Wake up Thread */
			this.notify();
		}
	}

	public final boolean isAlive() {
		return keepAlive;
	}

	int getSleepInterval() {
		return sleepInterval;
	}

	public final void setSleepInterval(int sleepInterval) {
		this.sleepInterval = sleepInterval;
	}

	public final synchronized void kill() {
		keepAlive = false;
		this.notifyAll();
	}

	// These accessors are not synchronized on the queue, so they rely on Vector's own locking
	// alone.
	public final boolean removeItem(Type item) {
		return items.remove(item);
	}

	public final Type removeItem(int index) {
		return items.remove(index);
	}

	public final int getItemsCount() {
		return items.size();
	}
	
	public final void clear() {
		items.clear();
	}

	protected abstract void executeAction(Type item) throws Exception;

	protected abstract void onExecutionError(Type item, Exception e);
}
