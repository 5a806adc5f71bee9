package com.renrevia.workbench.language.versioning;

import com.renrevia.swingx.sun.SwingWorker;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.IStepTask;
import com.renrevia.workbench.gui.StepProgressFrame;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.search.Roster;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * This monitors the update from server process.
 *
 */

public class Update implements IStepTask
{
	/**
	 * These are static, so every Update shares them; the most recently started run owns the frame
	 * that messages are sent to.
	 */
	static StepProgressFrame sUpdateFrame;
	static int sStepProgress;

	public static final String MODIFIED = Resources.get("UPDATE_TYPE_MODIFIED");
	public static final String CONFLICT = Resources.get("UPDATE_TYPE_CONFLICT");
	public static final String DELETED = Resources.get("UPDATE_TYPE_DELETED");
	public static final String ADDED = Resources.get("UPDATE_TYPE_ADDED");
	public static final String OTHER = Resources.get("UPDATE_TYPE_OTHER");

	private Set mConflictSet = new TreeSet();

	private boolean mDone = false;

	public Update()
		throws Exception
	{
		// The constructor resets the shared counter, which also resets the progress of any run
		// still in progress.
		sStepProgress = 0;
	}

	public void go( StepProgressFrame pUpdateFrame )
	{
		sUpdateFrame	= pUpdateFrame;
		mDone = false;

		SwingWorker	worker =
				new SwingWorker()
					{
						public Object construct()
						{
							UpdateTask task = null;
							try
							{
								// All the work runs inside UpdateTask's constructor on the worker
								// thread; if a step fails, later steps are skipped.
								task = new UpdateTask();
							}
							catch ( Exception ex )
							{
								Kit.handleProgramException( ex );
								LEKSKit.STATUS.showProgress( false );
								stop();
							}
							return task;
						}
					};

		worker.start();


	}

	/**
	 * Advance the progress a little.
	 *
	 * @param pStep The current step
	 */

	public void updateProgress( int pStep )
	{
		int progress = 0;
		try
		{
			// Both steps advance the same shared counter; stepDone resets it to 0 between steps.
			switch ( pStep )
			{
			case 0:
				progress = ++sStepProgress;
				break;
			case 1:
				progress = ++sStepProgress;
				break;
			}

			sUpdateFrame.setStepProgress(  pStep, progress );
		}

		catch ( Exception ex )
		{
			Kit.handleProgramException( ex );
		}

	}

	/**
	 * Mark the update as done and let the frame be closed.
	 *
	 */

	public void stop()
	{
		mDone = true;
		// The frame may be closed only after stop(), which also runs when an update fails.
		sUpdateFrame.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
	}

	public boolean isDone()
	{
		return mDone;
	}

	/**
	 * Set the status message
	 * @param pStatusKey Resource key of the status message
	 */

	public void setStatus( String pStatusKey )
	{
		LEKSKit.STATUS.set( Resources.get( pStatusKey ) );
	}


	class UpdateTask
	{
		public UpdateTask()
			throws UserDataException, Exception
		{
			LEKSKit.STATUS.showProgress( true );

			// 0
			updateDict();
			stepDone( 0 );

			// 1
			checkConflicts();
			stepDone( 1 );
			// Refreshing runs after the conflict roster is created, so that roster is refreshed
			// too.
			Roster.refreshRosters();

			LEKSKit.STATUS.showProgress( false );
			LEKSKit.STATUS.clear();
			setMessage( Resources.get("UPDATE_FINISHED_MSG" ) );

			stop();
		}
	}


	/**
	 * Update all dictionary objects
	 *
	 * @exception UserDataException
	 * @exception Exception
	 */

	public void updateDict()
		throws UserDataException, Exception
	{
		setStatus("UPDATE_STATUS_UPDATING_DICT" );
		// Do the update
		Object[] updates = DictionaryUtilities.updateAllWithInfo();

		// updates[0] holds the conflict set and updates[1] the changed objects; checkConflicts
		// later reads the conflict set.
		mConflictSet = (Set)updates[0];
		Set updateSet = (Set)updates[1];

		int updateType;
		if ( ( updateSet == null ) || ( updateSet.size() <= 0 ) )
		{
			setMessage( Resources.get("UPDATE_NO_UPDATES") );
		}
		else
		{
			setMessage( Resources.get( "UPDATE_UPDATES") );
			Iterator i = updateSet.iterator();
			while ( i.hasNext() )
			{
				DomainDataObject ddObject = (DomainDataObject)i.next();
				updateType = ddObject.getSVNUpdateType();
				String typeName = "";
				// Codes 0 to 3 map to the four labelled kinds; every other value is reported as
				// OTHER.
				if ( updateType == 0 )
					typeName = MODIFIED;
				else if ( updateType == 1 )
					typeName = CONFLICT;
				else if ( updateType == 2 )
					typeName = DELETED;
				else if ( updateType == 3 )
					typeName = ADDED;
				else typeName = OTHER;

				setMessage( typeName + "\t" + ddObject.getName() );
			}

		}
	}

	/**
	 * Report conflicts found by the update and show them in a roster.
	 *
	 * @exception Exception
	 */

	public void checkConflicts()
		throws Exception
	{
		setStatus( "CHECKING_FOR_CONFLICTS" );
		if ( mConflictSet.size() > 0 )
		{
			if ( mConflictSet.size() == 1 )
			{
				setMessage( Resources.get("CONFLICT_DETECTED") );
			}
			else
			{
				setMessage( Resources.get("CONFLICTS_DETECTED", new String[] {"" + mConflictSet.size()} ) );
			}
			// The frame is created on the event thread while the worker thread waits.
			final Set conflicts = mConflictSet;
			SwingUtilities.invokeAndWait(
					new Runnable()
						{
							public void run()
							{
								try
								{
									ConflictRosterFrame.createFrame( conflicts );
								}
								catch ( Exception ex )
								{
									Kit.handleProgramException( ex );
								}
							}
						}
				);
			DictionaryManager.getInstance().setConflictsExist( true );
		}

	}

	/**
	 * Indicate result message
	 */

	public static void setMessage( String pMsg )
	{
		final String msg = pMsg;
		// Messages are queued to the event thread; null or all-blank messages are dropped.
		SwingUtilities.invokeLater(
				new Runnable()
					{
						public void run()
						{
							if ( msg != null )
							{
								String tmpMsg = msg.trim();
								if ( tmpMsg.length() > 0 )
									sUpdateFrame.addMessage( tmpMsg );
							}
						}
					}
			);
	}

	/**
	 * A step done at the AWT thread
	 *
	 */

	public static void stepDone( int pStep )
	{
		final int step = pStep;
		// The reset happens right away, while marking the step done is deferred to the event
		// thread.
		sStepProgress = 0;
		SwingUtilities.invokeLater(
				new Runnable()
					{
						public void run()
						{
							sUpdateFrame.setStepDone( step );
						}
					}
			);

	}

}
