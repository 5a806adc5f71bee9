/*
 * Runs a subclass's task method on a SwingWorker thread. When given a StatusPanel, it shows
 * progress for the task's duration and, if stoppable, a stop button. go wires the stop button and
 * then starts the worker, whose construct calls doWork. doWork turns progress on, runs task, and
 * afterwards hides the button and strips its listeners. Long tasks are expected to call
 * checkStatus, so that a stop request ends them through InterruptedException.
 */
package com.renrevia.workbench;

import com.renrevia.swingx.sun.SwingWorker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class StatusTask
{
	StatusPanel mStatusPanel;
	SwingWorker mWorker;
	boolean mStoppable;

	public StatusTask(StatusPanel pStatusPanel,
					  boolean pStoppable)
	{
		mStatusPanel = pStatusPanel;
		mStoppable = pStoppable;
	}

	public StatusTask(StatusPanel pStatusPanel)
	{
		mStatusPanel = pStatusPanel;
		mStoppable = false;
	}

	public void task() throws Exception
	{
		// Override.
	}

	public void go()
	{
		// The stop listener reads mWorker at click time, so it can be registered before the worker
		// below is created.
		if (mStatusPanel != null && mStoppable)
		{
			JButton stopButton = mStatusPanel.getStopButton();

			stopButton.setVisible(true);
			stopButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						Runnable doSetProgressBarValue = new Runnable()
						{
							public void run()
							{
								mStatusPanel.set("Operation interrupted.  Cleaning up...");
							}
						};

						// The message is posted to the event thread, then the worker is
						// interrupted; the task notices only when it next checks its interrupt
						// status.
						SwingUtilities.invokeLater(doSetProgressBarValue);

						mWorker.interrupt();
					}
				});
		}

		mWorker = new SwingWorker()
					  {
		  public Object construct()
		  {
			  try
			  {
				  return doWork();
			  }
			  catch (Exception ex)
			  {
				  Kit.handleProgramException(ex);

				  return null;
			  }
		  }

		  public void finished()
		  {
			  if (mStatusPanel != null)
			  {
				  Runnable doSetProgressBarValue = new Runnable()
				  {
					  public void run()
					  {
						  if (Thread.interrupted())
						  {
							  mStatusPanel.set("Task Interrupted.");
						  }
					  }
				  };

				  SwingUtilities.invokeLater(doSetProgressBarValue);
			  }
		  }
					  };

		mWorker.start();
	}

	// worker thread task ////////////////////////////
	private Object doWork()
	{
		if (mStatusPanel != null)
		{
			mStatusPanel.showProgress(true);
		}

		// InterruptedException is the expected way out after a stop and is dropped; any other
		// failure goes to the program's error handler.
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

		if (mStatusPanel != null)
		{
			mStatusPanel.showProgress(false);

			if (mStoppable)
			{
				JButton stopButton = mStatusPanel.getStopButton();

				stopButton.setVisible(false);

				// All listeners come off the shared stop button, so a later stoppable task does
				// not also interrupt this finished worker.
				ActionListener[] listeners = stopButton.getActionListeners();

				for (int i = 0; i < listeners.length; i++)
				{
					ActionListener listener = listeners[i];

					stopButton.removeActionListener(listener);
				}
			}
		}

		return null;
	}

	public static void checkStatus() throws InterruptedException
	{
		// Thread.interrupted clears the flag as it reads it, so one stop request throws only once.
		if (Thread.interrupted())
		{
			throw new InterruptedException();
		}
	}
}
