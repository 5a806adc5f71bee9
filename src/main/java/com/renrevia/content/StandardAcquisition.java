/*
 * Runs one crawl of a collection and returns how many documents it stored. It first marks the
 * collection as crawling and commits, then connects and starts the crawler from its saved state.
 * Next it repeatedly asks the crawler for available and updated content, fetches documents in
 * batches and stores each one, committing every commitInterval documents, until the crawler
 * reports completion. It then saves the crawler state, computes and evaluates collection
 * statistics, and sets the task and collection status. Exceptions and OutOfMemoryError go to
 * handleException, which runs the crawler down, rolls the store back and marks everything failed.
 */
package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.config.ConfigConstructorException;
import com.renrevia.config.ConfigException;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.scheduler.SchedulerLogEvents;
import com.renrevia.scheduler.job.TaskInterruptError;
import com.renrevia.scheduler.job.TaskStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class StandardAcquisition implements ContentAcquisition, IContentLogConstants, IContentConfigConstants
{
	static
	{
		new String("$Id: StandardAcquisition.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
	}

// instance members

	protected int commitInterval;
	protected boolean inStatisticsDebug;
//---------------------------------------------------------------------------------------------------------
// constructors
//---------------------------------------------------------------------------------------------------------

	public StandardAcquisition(Map values)
		throws ConfigException
	{
		// With this default, count % commitInterval reaches 0 only when count reaches
		// Integer.MAX_VALUE, so in practice only the commits around the crawl happen.
		commitInterval = Integer.MAX_VALUE;
		inStatisticsDebug = false;

		// Any failure while reading the debug flag, such as a value that is not a Boolean, is
		// swallowed and leaves it false.
		try
		{
			Boolean temp = (Boolean)Execution.context().config().get(CONTENT_DEBUG_KEY);
			if(temp == null)
				temp = Boolean.FALSE;
			inStatisticsDebug = temp.booleanValue();
		}
		catch(Exception ex)
		{
			;
		}

		// A null map keeps both defaults. A "commitInterval" entry must be an Integer; zero or a
		// negative value, e.g. 0, is rejected with the raw value.
		if(values != null)
		{
			Integer tmp = (Integer)values.get("commitInterval");
			if(tmp != null)
				commitInterval = tmp.intValue();

			if(commitInterval <= 0)
				throw new ConfigConstructorException("ILLEGAL_COMMIT_INTERVAL", tmp);
		}
	}

	/**
	 * Same defaults as the map constructor, but the config is not consulted, so statistics debug
	 * stays off.
	 */
	public StandardAcquisition()
	{
		commitInterval = Integer.MAX_VALUE;
		inStatisticsDebug = false;
	}

//---------------------------------------------------------------------------------------------------------
// instance implementation
//---------------------------------------------------------------------------------------------------------

	public int acquireContent(TaskStatus status, CrawlerConfig conf)
		throws ContentStoreException
	{
		Execution cntx = Execution.context();
		ContentStore cs = cntx.content();
		Crawler c = null;
		int count = 0;
		EventInstance eventInstance = cntx.eventManager().getCurrentEvent();

		//Default status message
		status.setMessage("Crawler acquire content");

		try
		{
			cntx.log().event(LOG_EVENT, "ACTION_STARTED", new Object[]{"acquireContent", conf.getCollectionName()});

			CrawlerState state = null;
			// The CRAWL status is committed before the crawler is touched, so it is stored even if
			// the crawl later fails.
			CollectionInfo ci = cs.assureCollection(conf);

			ci.setStatus(CollectionStatus.CRAWL);
			cs.updateCollection(ci);
			cs.commit();
			try
			{
				// A null crawler or a CrawlerException is rethrown as a ContentStoreException.
				c = conf.getCrawler();
				if(c == null)
					throw ContentLogEvents.recordContentNullCrawler(conf.getCollectionName());

				// Set the event for the crawler
				c.setCrawlEvent(eventInstance);
			}
			catch(CrawlerException ex)
			{
				throw new ContentStoreException(ex);
			}
			// This state goes to connect and findContent and is written back only after the crawl
			// loop ends.
			state = cs.getCrawlerState(conf);

			try
			{
				c.connect(conf, state);
			}
			catch(CrawlerException ex)
			{
				throw new ContentStoreException("UNABLE_TO_CONNECT", new Object[]{conf}, ex);
			}
			c.start();

			// Without fetchExistingContent the crawler compares what it finds against an empty
			// set.
			Collection currentContent = Collections.EMPTY_SET;

			if(conf.fetchExistingContent())
				currentContent = cs.getContent(conf);

			do
			{
				Collection availableContent = null;

				try
				{
					availableContent = c.findContent(currentContent, conf, state, status);
				}
				catch(CrawlerException ex)
				{
					throw new ContentStoreException("UNABLE_TO_CRAWL", null, ex);
				}
				
				// get the content that we know about that has changed since our last crawl
				Collection updatedContent = c.findUpdatedContent(cntx, conf, currentContent, availableContent, status);
				// Taken before draining starts, so prepDocument gets the batch's original size
				// alongside the running count.
				Integer sizeForPrep = Integer.valueOf(updatedContent.size());

				// get the records that we are going to process 
				while (updatedContent != null && updatedContent.size() > 0)
				{
					// The loop ends only when the removals below empty updatedContent, so
					// getContent must return documents that are in that collection.
					Iterator it = null;	
					// set a raw document in the store based on what we found in the crawl
					Collection dataContent = c.getContent( conf, updatedContent, conf.getTransferSizeLimit(), status );

					it = dataContent.iterator();
					while(it.hasNext())
					{
						Document doc = (Document)it.next();

						// remove the doc from the list of doc still to be processed
						updatedContent.remove(doc);
	
						// Prep at crawl time applies only to documents whose shouldProcess() is
						// false.
						if(!doc.shouldProcess() && conf.shouldPrepAtCrawltime())
							conf.prepDocument( status, doc, count, sizeForPrep);

						// record current crawl event id
						doc.setCrawlEventId(eventInstance.getExternalId());

						cs.updateDocument(conf, doc);

						// The hook gets true for the last document of the batch returned by
						// getContent.
						doc.afterUpdateHook(!it.hasNext());

						// Clearing after the update means each change is written only once.
						doc.clearModifiedContent();

						// count runs across all passes. With commitInterval 100, commits follow
						// documents 100, 200 and so on.
						if(++count % commitInterval == 0)
						{
							cntx.log().event(LOG_EVENT, "INTERMEDIATE_COMMIT", new Object[]{conf.getCollectionName(), new Integer(count)});
							cs.commit();
						}
					}
				}
				// until there is no more to crawl
			} while(! c.findComplete());

			// mark the state as crawled
			cs.setCrawlerState(state, conf);
			// Statistics are populated only after the state is set, and both are committed
			// together with the collection.
			cs.populateCrawlerCollectionStatistics(ci);
			cs.updateCollection(ci);
			cs.commit();


			// The writer gathers failure details from evaluateCrawlerStatistics and is logged only
			// when evaluation fails.
			StringWriter writer = new StringWriter();
			PrintWriter failedInfo = new PrintWriter(writer);

			// Passing statistics, or failing ones in debug mode, end in success. An interrupted
			// task still ends in FAILED. Failing statistics outside debug mode give
			// VALIDATION_FAILED.
			if(cs.evaluateCrawlerStatistics(ci, failedInfo, status))
			{
				// flush writer just to make sure
				failedInfo.flush();
				writer.flush();
				status.setMessage("Crawler statistics succeeded");

				// An interrupted task is marked failed instead of complete
				if (status.isInterrupted())
				{
					status.setFailed();
					ci.setStatus(CollectionStatus.FAILED);
				}
				else
				{
					status.setSuccess();
					ci.setStatus(CollectionStatus.CRAWL_COMPLETE);
				}
			}
			else
			{
				if(inStatisticsDebug)
				{
					status.setMessage("DEBUG MODE: forced statistics succeeded");

					// An interrupted task is marked failed instead of complete
					if (status.isInterrupted())
					{
						status.setFailed();
						ci.setStatus(CollectionStatus.FAILED);
					}
					else
					{
						status.setSuccess();
						ci.setStatus(CollectionStatus.CRAWL_COMPLETE);						
					}
				}
				else
				{
					status.setMessage("Crawler statistics failed");

					status.setFailed();
					ci.setStatus(CollectionStatus.VALIDATION_FAILED);
				}

				Execution.context().log().event(LOG_FATAL, "CONTENT_STATISTICS_FAILED", ci.getName(), writer.toString());
			}

			// The final collection status gets its own commit.
			cs.updateCollection(ci);
			cs.commit();
		}
		// OutOfMemoryError is not an Exception, so it has to be caught explicitly
		catch(OutOfMemoryError oom)
		{
			// OutOfMemoryError is handled the same way as an exception.
			handleException(cntx, status, conf, c, cs, oom);
		}
		catch(TaskInterruptError tie)
		{
			// An interrupt is only logged. Status, collection and store are left as they are, and
			// the finally block still runs.
			String jobName = status.getJobName();
			String taskName = status.getTaskName();
			String collectionName = status.getCollectionName();
			SchedulerLogEvents.recordSchedulerTaskInterruptedCollection(jobName, taskName, collectionName);
		}
		catch(Exception ex)
		{
			handleException(cntx, status, conf, c, cs, ex);
		}
		finally
		{
			try
			{
				// This runs on every path, including after handleException has already run the
				// crawler down.
				c.rundown();
			}
			catch(Exception ex)
			{
				handleException(cntx, status, conf, c, cs, ex);
			}
			finally
			{
				// Placed in an inner finally so the preprocessor is shut down and the finish
				// logged even when rundown fails.
				if(conf.shouldPrepAtCrawltime())
					conf.shutdownPreprocessor();

				cntx.log().event(LOG_EVENT, "ACTION_FINISHED", new Object[]{"acquireContent", conf.getCollectionName()});
			}
		}
		// On failure this is the number of documents stored before it happened. Only those up to
		// the last commit survive the rollback.
		return count;
	}

	/**
	 * Rundown and rollback are best effort; failures are ignored so the next step still runs. The
	 * FAILED status is then committed in a new unit of work after the rollback. If that also
	 * fails, the stored collection may keep its earlier status, and COLLECTION_INCONSISTENT is
	 * logged.
	 */
	protected void handleException (Execution cntx, TaskStatus status, CrawlerConfig conf, Crawler c, ContentStore cs, Throwable t )
	{
		cntx.log().event(LOG_FATAL, "ACTION_FAILED", new Object[]{"acquireContent", conf.getCollectionName(), t});

		try
		{
			c.rundown();
		}
		catch (Exception ex2)
		{
			// intentionally blank
		}

		try
		{
			cs.rollback();
		}
		catch (Exception ex2)
		{
			// intentionally blank
		}

		try
		{
			status.setMessage("Crawler fail: "+t.toString());
			status.setFailed();
			// A null collection skips the store update, but the task is still marked failed.
			CollectionInfo ci = conf.getCollection();
			if(ci != null)
			{
				ci.setStatus(CollectionStatus.FAILED);
				cs.updateCollection(ci);
				cs.commit();
			}
		}
		catch(Exception ex2)
		{
			ex2.printStackTrace();
			cntx.log().event(LOG_FATAL, "COLLECTION_INCONSISTENT", new Object[]{conf.getCollectionName()}, ex2);
		}
	}

}
