/*
 * Parses the task's arguments against the four options from getTaskOptions (input zip file,
 * destination collection, index-or-excerpt type, full-or-incremental flag) and walks the parsed
 * options by their short name. Any failure during parsing reaches the scheduler as a
 * SchedulerException wrapping the cause.
 */
package com.renrevia.retrieve.indexer;

import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.job.ITaskRunner;
import com.renrevia.scheduler.job.TaskStatus;

import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class IndexRecoveryTask
implements ITaskRunner, ILogConstants, IIndexerConstants
{
	private static final long serialVersionUID = 8100;

	@Override
	public void run (TaskStatus status, String[] args)
	throws Exception
	{
		CommandLineParser parser = new BasicParser();

		try
		{
			/**
			 * get options
			 */
			Options optionDefinitions = getTaskOptions();
			// parse throws on an unknown option or on an option given without its value, and the
			// catch below converts that into a SchedulerException.
			CommandLine commandLine = parser.parse(optionDefinitions, args);

			// options are parsed and checked, but their values are not used yet
			Option[] options = commandLine.getOptions();
			for (int i = 0; i < options.length; i++)
			{
				String optionParam = options[i].getOpt();

				// getOpt returns the short name even when the long form was typed, so comparing
				// single letters is enough to identify each option.
				if (optionParam.equals("f"))
				{
					List values = options[i].getValuesList();
					if (values != null && values.size() > 0)
					{
					}
				}
				else if (optionParam.equals("c"))
				{
					List values = options[i].getValuesList();
					if (values != null && values.size() > 0)
					{
					}
				}
				else if (optionParam.equals("i"))
				{
					List values = options[i].getValuesList();
					if (values != null && values.size() > 0)
					{
					}
				}
				else if (optionParam.equals("t"))
				{
					List values = options[i].getValuesList();
					if (values != null && values.size() > 0)
					{
					}
				}
			}


		} catch (Exception ex) {

			// The original exception is kept as the cause, so the parse error stays reachable
			// through the scheduler exception.
			throw new SchedulerException(ex);

		}
	}

	@Override
	public Options getTaskOptions()
	{
		Options options = new Options();

		Option inputFileOption = new Option(
			"i",
			"input zip file",
			true,
			"The file to recover");
		
		inputFileOption.setArgName("<input zip file>");
		inputFileOption.setOptionalArg(false);
		inputFileOption.setRequired(false);
		// setArgs(1024) lets an option collect up to 1024 values after its flag, so the plain
		// tokens that follow it are taken as its values rather than left over as arguments.
		inputFileOption.setArgs(1024);

		Option collectionOption = new Option(
			"c", "collection", true, "The destination collection name");
		collectionOption.setArgName("collection name");
		collectionOption.setOptionalArg(false);
		// With ',' as value separator a single token such as a,b yields the two values a and b.
		collectionOption.setValueSeparator(',');
		collectionOption.setRequired(false);
		collectionOption.setArgs(1024);


		Option importTypeOption = new Option(
			"t",
			"type",
			true,
			"Whether the file is for index data or excerpt data");
		importTypeOption.setArgName("index | excerpt");
		importTypeOption.setOptionalArg(false);
		importTypeOption.setRequired(false);
		importTypeOption.setArgs(1024);

		Option modeOption = new Option(
			"f",
			"full",
			true,
			"Was the data generated from full or incremental run");
		modeOption.setArgName("true | false");
		modeOption.setOptionalArg(false);
		modeOption.setRequired(false);
		modeOption.setArgs(1024);
		
		
		
		options.addOption(inputFileOption);
		options.addOption(collectionOption);
		options.addOption(importTypeOption);
		options.addOption(modeOption);

		return options;
	}

}
