package com.renrevia.swingx.sun;

import javax.swing.SwingUtilities;

/**
 * Runs a piece of work on a thread of its own and then calls {@link #finished()} on the event
 * dispatch thread. Subclasses put the work in {@link #construct()}; {@link #start()} begins it,
 * {@link #interrupt()} stops it, {@link #get()} waits for its value.
 */
public abstract class SwingWorker {

	private Object value;

	/** the running thread, cleared when the work ends */
	private static class ThreadVar {
		private Thread thread;

		ThreadVar(Thread t) {
			thread = t;
		}

		synchronized Thread get() {
			return thread;
		}

		synchronized void clear() {
			thread = null;
		}
	}

	private ThreadVar threadVar;

	protected synchronized Object getValue() {
		return value;
	}

	private synchronized void setValue(Object x) {
		value = x;
	}

	/**
	 * Computes the value returned by {@link #get()}; runs off the event thread.
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatch thread after {@link #construct()} has returned.
	 */
	public void finished() {
	}

	/**
	 * Interrupts the worker thread.
	 */
	public void interrupt() {
		Thread t = threadVar.get();
		if (t != null)
			t.interrupt();
		threadVar.clear();
	}

	/**
	 * Waits for the work to end and returns the value of {@link #construct()}, or null if the
	 * waiting thread was interrupted.
	 */
	public Object get() {
		while (true) {
			Thread t = threadVar.get();
			if (t == null)
				return getValue();
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	/**
	 * Prepares the worker thread; {@link #start()} runs it.
	 */
	public SwingWorker() {
		final Runnable doFinished = new Runnable() {
			public void run() {
				finished();
			}
		};

		Runnable doConstruct = new Runnable() {
			public void run() {
				try {
					setValue(construct());
				} finally {
					threadVar.clear();
				}
				SwingUtilities.invokeLater(doFinished);
			}
		};

		Thread t = new Thread(doConstruct, "SwingWorker");
		threadVar = new ThreadVar(t);
	}

	/**
	 * Starts the worker thread.
	 */
	public void start() {
		Thread t = threadVar.get();
		if (t != null)
			t.start();
	}
}
