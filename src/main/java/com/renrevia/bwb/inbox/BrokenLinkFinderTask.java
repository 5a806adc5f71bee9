/*
 * Runs the broken-link scan as a scheduled job. run parses the job's parameters with Apache
 * Commons CLI against the options from getTaskOptions. It then switches the execution context to
 * language-development mode, calls BrokenLinkFinder.findTasks, and reports success on the job
 * status. Finally it hands back to setExecutionMode the value that call returned.
 */
package com.renrevia.bwb.inbox;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.scheduler.job.ITaskRunner;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * A scheduled task that searches answers for broken links
 */
public class BrokenLinkFinderTask implements ITaskRunner
{
    private static final long serialVersionUID = 8100L;

	static
	{
		new String("$Id: BrokenLinkFinderTask.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
	}


    public void run( com.renrevia.scheduler.job.TaskStatus status, String[] params )
                   throws Exception
    {
        String              user = null;
        CommandLineParser   parser = null;
        CommandLine         commandLine = null;
        Options             optionDefinitions = null;
        ExecutionMode       mode = null;

        if  (   params != null   )
        {
            parser            = new BasicParser();
            optionDefinitions = getTaskOptions();
            // Parsing happens before the try, so an undefined option throws before the execution
            // mode changes.
            commandLine       = parser.parse( optionDefinitions, params );
            Option [] options = commandLine.getOptions();
            for ( int i = 0; i < options.length; i++ )
            {
                String type = options[i].getOpt();

                if ( type.equals( "u" ) || type.equals( "user" ) )
                {
                    user = options[i].getValue();
                }
            }
        }

        try
        {
            // Whatever setExecutionMode returns is passed back to it in the finally block, so the
            // mode is reset whether findTasks returns or throws.
            mode = ArchExecution.context()
                .setExecutionMode( ExecutionMode.LANGUAGE_DEVELOPMENT );

            BrokenLinkFinder finder = new BrokenLinkFinder();
            finder.findTasks();

            // Reached only when findTasks completes without throwing. On failure the exception
            // leaves run and success is never set.
            status.setSuccess();
        }
        finally
        {
            ArchExecution.context().setExecutionMode( mode );
        }
    }

    public Options getTaskOptions()
    {
        Options options = new Options();
        // -u or --user takes exactly one value, which must be present whenever the option is
        // given. The option itself may be left out.
        Option  user    = new Option( "u", "user", true, "The dictionary user to use when searching for links" );
        user.setArgName( "user" );
        user.setOptionalArg( false );
        user.setRequired( false );
        options.addOption( user );

        // -i or --distributed accepts an optional list of up to 1024 space-separated values.
        // Defining it lets parameters that carry it parse, although run reads nothing from it.
        Option distributedOption = new Option( "i", "distributed", true, "For the distributed environment-- ignored" );
        distributedOption.setArgName( "true | false" );
        distributedOption.setOptionalArg( true );
        distributedOption.setValueSeparator( ' ' );
        distributedOption.setArgs( 1024 );

        options.addOption( distributedOption );

        return options;
   }
}
