/*
 * A scheduled task that works out which tables to process and asks the structured data service to
 * extract key maps for them. It gathers table names from the -d/--datasources command-line values.
 * When none are given it falls back to every table in the configured schemas. It marks the task
 * status successful only after extraction returns.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.infra.Execution;
import com.renrevia.scheduler.job.ITaskRunner;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.commandline.RenreviaParser;

import gnu.trove.THashSet;

import java.util.List;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ExtractKeyMapTask implements ITaskRunner
{
	static
	{
		new String("$Id: ExtractKeyMapTask.java 42649 2012-06-18 16:26:55Z dev@builder.example $");
	}

	private static final long serialVersionUID = 8100L;

    public void run(TaskStatus status, String[] params) throws Exception
    {        
		// A set, so a table named twice on the command line is extracted once.
		Set tables = new THashSet();

		// Params are null when started from main, which skips parsing and leads to the all-tables
		// fallback.
		if (params != null)
		{
			CommandLineParser parser = new BasicParser();

			Options optionDefinitions = getTaskOptions();

			CommandLine commandLine = parser.parse(optionDefinitions, params);

			Option[] options = commandLine.getOptions();


			for (int i = 0; i < options.length; i++)
			{
				String mode = options[i].getOpt();

				// Only the datasources option feeds tables; -i is parsed so callers may pass it,
				// but it has no effect here.
				if (mode.equals("d") ||
					mode.equals("datasources"))
				{
					List values = options[i].getValuesList();

					if (values != null && values.size() > 0)
					{
						// The argument name asks for comma-separated lists, so each value is split
						// on commas before its names join the set.
						tables.addAll(RenreviaParser.concatSeparatedList(values, ","));
					}
				}
			}
		}

        // if no cmd options, get all tables defined in schemas
		if (tables.size() == 0)
		{		
			Schema schema = Execution.context().structuredData().getSchemas();

			tables.addAll(schema.getTables());
		}

        StructuredDataService sds = Execution.context().structuredData();
        sds.extractKeyMaps(tables);

        // Status is null when run from main, so there is nothing to report to.
        if (status != null)
        {
            status.setSuccess();
        }
    }

	public Options getTaskOptions()
	{
		Options options = new Options();

		Option facetID = new Option("d",
			"datasources", true,
			"The datasources to process (default is all defined schemas)");
		facetID.setArgName("datasource (comma separated list)");
		facetID.setOptionalArg(false);
		facetID.setRequired(false);
		// Allows up to 1024 values after -d, so several space-separated datasources can follow one
		// flag.
		facetID.setArgs(1024);

		options.addOption(facetID);

		Option distributedOption = new Option("i",
			"distributed", true,
			"For the distributed environment-- ignored");
		distributedOption.setArgName("true | false");
		distributedOption.setOptionalArg(true);
		distributedOption.setValueSeparator(' ');
		distributedOption.setArgs(1024);

		options.addOption(distributedOption);

		return options;
	}

	public static void main(String[] args) throws Exception
	{
		new ExtractKeyMapTask().run(null, null);
	}
}
