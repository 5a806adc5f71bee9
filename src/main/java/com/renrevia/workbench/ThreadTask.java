/*
 * Runs a subclass's task method on a SwingWorker thread with no status display, dropping
 * InterruptedException and passing other failures to the program's error handler.
 */
package com.renrevia.workbench;

import com.renrevia.swingx.sun.SwingWorker;

public class ThreadTask
{
	SwingWorker mWorker;

	public static void checkStatus() throws InterruptedException
	{
		if (Thread.interrupted())
		{
			throw new InterruptedException();
		}
	}

	public void task() throws Exception
	{
		// Override.
	}

	public void go()
	{
		mWorker = new SwingWorker()
					  {
		  public Object construct()
		  {
			  return doWork();
		  }

		  public void finished()
		  {
			  // nothing
		  }
					  };

		mWorker.start();
	}

	// worker thread task ////////////////////////////
	private Object doWork()
	{
		try
		{
			task();
		}
		catch (InterruptedException ie)
		{
			// Task was stopped; nothing to report
		}
		catch (Exception ex)
		{
			Kit.handleProgramException(ex);
		}

		return null;
	}

	/**
	 * Valid only after go, which is the only place mWorker is assigned.
	 */
	public void interrupt()
	{
		mWorker.interrupt();
	}
}
