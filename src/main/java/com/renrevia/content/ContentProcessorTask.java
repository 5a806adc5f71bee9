/*
 * Runs one content-processing operation as a scheduled task, chosen by a command-line option. run
 * parses the arguments against getTaskOptions and picks the mode option. It turns that option's
 * values into crawler configurations through getCrawlers, then dispatches to the matching
 * ContentProcessor method. getCrawlers resolves names against the collections map that
 * CollectionUtils loads from configuration, with "<all>" meaning every configured crawler. Parse
 * and processing failures leave as SchedulerException.
 */
package com.renrevia.content;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.job.ITaskRunner;
import com.renrevia.scheduler.job.TaskStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ContentProcessorTask implements ITaskRunner, ILogConstants, IContentLogConstants, IContentConfigConstants
{
	static 
	{
		new String("$Id: ContentProcessorTask.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}
	
	private static final long serialVersionUID = 8100L;
	
	// Maximum number of values accepted per option
	private final static int MAX_ARGS = 1024; 
	
	
	/**
	 * Returns the configurations named in values, without duplicates and in HashSet order rather
	 * than input order. Unknown names are logged through ContentLogEvents and skipped.
	 */
	public CrawlerConfig[] getCrawlers(List values)
	{
		Map validCrawlerMap = null;
		// A null list means every configured crawler, the same as passing "<all>".
		if (values == null)
		{
			values = new ArrayList();
			values.add("<all>");
		}
		HashSet crawlers = new HashSet();

		try
		{
			validCrawlerMap = CollectionUtils.getConfiguredCollectionsMap();
		}
		catch (Exception ex)
		{
			// The error is logged, not rethrown: the map stays null, the block below is skipped,
			// and the caller gets an empty array.
			Execution.context().log().event(LOG_FATAL, "INCOMPLETE_CONFIGURATION", ex);
		}

		if (validCrawlerMap != null && validCrawlerMap.size() > 0)
		{

			ArrayList validCrawlerNames = new ArrayList();
			HashSet validCrawlerConfigs = new HashSet();

			// Splits the map into its names, used for membership tests, and its configs, used for
			// "<all>".
			for (Iterator itEntries = validCrawlerMap.entrySet().iterator(); itEntries.hasNext();)
			{
				Map.Entry entry = (Map.Entry) itEntries.next();
				validCrawlerNames.add(entry.getKey());
				validCrawlerConfigs.add(entry.getValue());
			}

			for (int i = 0; i < values.size(); i++)
			{
				String crawlerName = (String) values.get(i);

				// Names match exactly and case-sensitively. Because the set holds the map's own
				// values, "<all>,docs" still yields each configuration once.
				if (crawlerName.equals("<all>"))
				{
					crawlers.addAll(validCrawlerConfigs);
				}
				else if (validCrawlerNames.contains(crawlerName))
				{
					crawlers.add((CrawlerConfig) validCrawlerMap.get(crawlerName));
				}
				else
				{
					ContentLogEvents.recordCollectionNotConfigured(crawlerName);
				}
			}
		}
		return (CrawlerConfig[]) crawlers.toArray(new CrawlerConfig[0]);
	}


	public void run(TaskStatus status, String[] args) throws SchedulerException
	{
	  String mode       = "";
	  CommandLineParser parser = new BasicParser();
	 
	  try
	  {
	  	Options optionDefinitions = getTaskOptions();
	  	
	  	CommandLine commandLine = parser.parse(optionDefinitions, args);

      Option[] options = commandLine.getOptions();
      
	    int modeIndex = -1;
	    ContentProcessor cp = new ContentProcessor();
	    
	    // With several options, the loop keeps the last one whose short name is not "i", so "-i
	    // true -u a,b" selects mode "u" at index 1. If every option is "i", modeIndex stays -1.
	    if (options.length > 1)
	    {
	    	for (int i = 0; i < options.length; i++)
		    	if (!options[i].getOpt().equals("i"))
		    	{
		    		mode      = options[i].getOpt();
		    		modeIndex = i;
		    	}
	    } else if (options.length == 1) {
	    	mode      = options[0].getOpt();
	    	modeIndex = 0;
	    }
	    
	    if (modeIndex == -1) throw new SchedulerException("INVALID_OPERATION_PARAMETER_SENT");
	    
	    // Any argument left over after option parsing aborts the run, with the leftovers as the
	    // message arguments.
	    String[] unparsedArgs = commandLine.getArgs();
	    if (unparsedArgs.length > 0)
	      throw new SchedulerException("CONTENT_PROCESSOR_TASK_UNPARSED_ARGUMENTS", unparsedArgs);
	    
	    // Resolve the crawler configurations named by the selected option.
	    CrawlerConfig[] crawlerConfigs = getCrawlers(options[modeIndex].getValuesList());
	    
	    // The prefix of the crawler names, in order to tell them apart.
	    // It is only valid in the case of a test mode.
	    if (status.isTestMode() && crawlerConfigs.length > 0)
	    {
	    	// Test mode renames only the first crawler; an empty crawler list renames nothing.
	    	CrawlerConfig cf = crawlerConfigs[0];
	    	// For example, a collection named docs runs as _TEST.docs.
	    	cf.setCollectionName("_TEST." + cf.getCollectionName());
	    }
	    
	    // Any exception from the processor, checked or unchecked, is rewrapped as a
	    // SchedulerException.
	    try
	    {
				// A mode letter with no branch here makes no call, and run returns normally.
				if (mode.equals("u"))
				{
					cp.update (status, crawlerConfigs);
				}
				else if (mode.equals("r"))
				{
					cp.reset(status, crawlerConfigs);
				}
				else if (mode.equals("o"))
				{
					cp.override(status, crawlerConfigs);
				}
				else if (mode.equals("b"))
				{
					cp.baseline(status, crawlerConfigs);
				}
				else if (mode.equals("d"))
				{
					// Modes d and c discard the selection made from the option's values and always
					// pass every configured crawler.
					crawlerConfigs = getCrawlers(null);
					cp.analyticsUpdate(status, crawlerConfigs);
				}
				else if (mode.equals("c"))
				{
					crawlerConfigs = getCrawlers(null);
					cp.rank(status, crawlerConfigs);
				}
				else if (mode.equals("s"))
				{
					cp.applyDocumentSupertitles(status, crawlerConfigs);
				}
				else if (mode.equals("a"))
				{
					cp.applyDocumentAttributes(status, crawlerConfigs);
				}
				else if( mode.equals( "l" ) )
				{
					cp.list(status, crawlerConfigs);
				}
			}
	    catch (Exception ex)
	    {
	    	throw new SchedulerException(ex);
	    }
		}
  	catch(ContentStoreException csex)
  	{
  		throw new SchedulerException(csex);
  	}
  	catch (ParseException pex)
  	{
  		throw new SchedulerException(pex);
  	}
	}
	
	/**
	 * Returns the task options.
	 * 
	 * @return Options
	 */
	public Options getTaskOptions()
	{
		// Crawler-list options split their values on commas and accept up to MAX_ARGS of them, so
		// "-r a,b" gives the list [a, b]. Update and reset require a value, while the other list
		// options may be given bare.
		Options options = new Options();
	
	  // The distributed option takes space-separated values and is never chosen as the mode when
	  // another option is present.
	  Option distributedOption = new Option("i","distributed",true,"For the distributed environment");
	  distributedOption.setArgName("true | false");
	  distributedOption.setOptionalArg(true);
	  distributedOption.setValueSeparator(' ');
	  distributedOption.setArgs(MAX_ARGS);
	  options.addOption(distributedOption);
	  
	  Option updateOption = new Option("u","update",true,"Update the content for the specified crawlers or all crawlers.");
	  updateOption.setArgName("crawler(s) | all");
	  updateOption.setOptionalArg(false);
	  updateOption.setValueSeparator(',');
	  updateOption.setArgs(MAX_ARGS);
	  options.addOption(updateOption);
	  
		Option resetOption = new Option("r","reset",true,"Reset the specified crawler or all configured crawlers.");
		resetOption.setArgName("crawler(s) | <all>");
		resetOption.setOptionalArg(false);
		resetOption.setValueSeparator(',');
		resetOption.setArgs(MAX_ARGS);
		options.addOption(resetOption);
		
		
	  Option baselineOption = new Option("b","baseline",true,"");
	  baselineOption.setArgName("crawler(s) | <all>");
	  baselineOption.setOptionalArg(true);
	  baselineOption.setValueSeparator(',');
	  baselineOption.setArgs(MAX_ARGS);	  
	  options.addOption(baselineOption);
	  
	  Option overrideOption = new Option("o","override",true,"");
	  overrideOption.setArgName("crawler(s) | <all>");
	  overrideOption.setOptionalArg(true);
	  overrideOption.setValueSeparator(',');
	  overrideOption.setArgs(MAX_ARGS);
	  options.addOption(overrideOption);
	  
	  Option attrOption = new Option("a","attributes",true,"Apply document attributes.");
	  attrOption.setArgName("crawler(s) | <all>");
	  attrOption.setOptionalArg(true);
	  attrOption.setValueSeparator(',');
	  attrOption.setArgs(MAX_ARGS);
	  options.addOption(attrOption);
	  
	  Option superOption = new Option("s","supertitles",true,"Apply document supertitles.");
	  superOption.setArgName("crawler(s) | <all>");
	  superOption.setOptionalArg(true);
	  superOption.setValueSeparator(',');
	  superOption.setArgs(MAX_ARGS);
	  options.addOption(superOption);
	  
	  // setArgs(0) gives the calculate option no values; mode c loads every crawler regardless.
	  Option rankingOption = new Option("c","calculate",true,"Calculate document rankings.");
	  rankingOption.setOptionalArg(true);
	  rankingOption.setValueSeparator(' ');
	  rankingOption.setArgs(0);
	  options.addOption(rankingOption);

	  Option listOption = new Option("l", "list", true, "List the content for the specified crawlers or all configured crawlers.");
	  listOption.setArgName("crawler(s) | <all>");
	  listOption.setOptionalArg(true);
	  listOption.setValueSeparator(',');
	  listOption.setArgs(MAX_ARGS);
	  options.addOption(listOption);	  
	  
	  // This option is declared without an argument; mode d also loads every crawler.
	  Option analyticsOption = new Option("d","docinfo",false,"Push all the document information to the analytics database");
	  analyticsOption.setOptionalArg(true);
	  options.addOption(analyticsOption);
    
	  return options;
	}
}
