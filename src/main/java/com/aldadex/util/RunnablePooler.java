package com.aldadex.util;

import java.util.HashMap;
import java.util.Map;

import dutil.DThreadPooler;

/**
 * Runs added runnables each on its own thread through DThreadPooler: at most getLimit at once, in
 * the order added. A runnable calls remove(this) when it is done, which starts the next one.
 */
public class RunnablePooler extends DThreadPooler {
	
	/**
	 * Keeps the thread made for each runnable so remove can find it. A runnable added twice keeps
	 * only its newest thread here.
	 */
	private Map<Runnable, Thread> _threads = new HashMap<Runnable, Thread>();
	
	public synchronized void add(Runnable runnable) {
		Thread thread = new Thread(runnable);
		_threads.put(runnable, thread);
		queue(thread);
	}
	
	public synchronized void remove(Runnable runnable) {
		// A runnable that is unknown or already removed is ignored, so a second remove dequeues
		// nothing.
		Thread thread = _threads.remove(runnable);
		if (thread != null) {
			dequeue(thread);
		}
	}
}
