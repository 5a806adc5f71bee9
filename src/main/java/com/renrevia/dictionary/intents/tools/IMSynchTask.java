/*
 * Runs as a scheduled task that refreshes answers sourced from an external IM web service. synch
 * logs in with a fixed user ID and password, switches to language-development mode and restores
 * the previous mode afterwards. _synch collects every IMAnswer with its ID and locale and asks the
 * service for their last-modified dates. It reloads and saves each answer whose stored date is
 * missing or older, then resets the client's document ID cache.
 */
package com.renrevia.dictionary.intents.tools;

import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.IMAnswer;
import com.renrevia.imws.IMWSClient;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.IUser;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.scheduler.job.ITaskRunner;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.Options;

public class IMSynchTask implements ITaskRunner
{
	private static final long serialVersionUID = 8100L;

	private static final String __ident = "$Revision: 1.2 $";

	private static final String USER = "IM_SYNCH";

	private static final String PASSWORD = "<PASSWORD>";

	public IMSynchTask()
	{
		super();
	}

	public void run( final TaskStatus status, final String params[] )
			throws Exception
	{
		// The task is marked successful only when synch returns; an exception propagates to the
		// scheduler instead.
		synch();
		status.setSuccess();
	}

	public Options getTaskOptions()
	{

		return new Options();
	}

	public void synch() throws Exception
	{
		final FieldValue[] values = {
				new FieldValue( "USER_ID", USER ),
				new FieldValue( "PASSWORD", PASSWORD )
		};

		final ArchExecution context = ArchExecution.context();

		final IUser user = context.aas().login( values );

		// setExecutionMode returns the previous mode, which the finally block puts back whether
		// _synch succeeds or throws.
		final ExecutionMode mode = context
				.setExecutionMode( ExecutionMode.LANGUAGE_DEVELOPMENT );
		ArchExecution.context().setUser( user );

		try
		{
			_synch();
		}
		catch( final Exception e )
		{
			throw e;
		}
		finally
		{
			context.setExecutionMode( mode );
		}

	}

	public void _synch() throws Exception
	{
		System.out.println( "DELETING OLD DICT" );

		// ids, locales and imAnswerList are filled together, so index i refers to the same answer
		// in all three lists.
		final Map imAnswers = new THashMap();
		final List locales = new ArrayList();
		final List ids = new ArrayList();
		final List imAnswerList = new ArrayList();

		final Iterator answers = Execution.context().intents().getAnswers();
		while( answers.hasNext() )
		{
			final GenericAnswer answer = (GenericAnswer)answers.next();
			if( answer instanceof IMAnswer )
			{
				final IMAnswer imAnswer = (IMAnswer)answer;
				final Language language = imAnswer.getLanguage();
				imAnswers.put( imAnswer.getIMId(), imAnswer );
				// Answers without a language default to "en_US", and hyphens become underscores,
				// so "en-GB" is sent as "en_GB".
				locales.add( language == null ? "en_US" : language.getName()
						.replace( '-', '_' ) );
				ids.add( imAnswer.getIMId() );
				imAnswerList.add( imAnswer );
			}
		}
		
		if( !ids.isEmpty() )
		{
			final IMWSClient imws = new IMWSClient();
			// The returned dates are read by position, so the list must line up index for index
			// with ids.
			final List lastModified = imws.getLastModified( ids, locales );

			System.out.println( "LAST MODIFIED: " + ids + " " + lastModified );

			for( int i = 0; i < ids.size(); i++ )
			{
				final String id = (String)ids.get( i );
				final Date modified = (Date)lastModified.get( i );
				final IMAnswer answer = (IMAnswer)imAnswerList.get( i );

				final Date oldLastModified = answer.getIMLastModified();

				System.out.println( oldLastModified + " " + modified );

				// Reloads when no date was stored yet or the service reports a later one; equal
				// dates leave the answer untouched.
				if( oldLastModified == null || oldLastModified.before( modified ) )
				{
					answer.loadFromIM( imws );
					answer.save();
				}
			}
		}

		// Runs even when no IM answers were found.
		IMWSClient.resetDocIdCache();
	}

	/**
	 * Lets the synchronization be run directly from the command line, without a TaskStatus.
	 */
	public static final void main( final String[] args ) throws Exception
	{
		new IMSynchTask().synch();
	}
}
