/*
 * Implements a scheduler task that parses a command line in staged option groups and then
 * redeploys an application's synch group at a chosen revision. run parses the options through four
 * Commons CLI stages. It fills in application and synch group defaults from the current execution
 * context. If the target is a different application, it switches the ArchExecution context to it
 * before asking that context's revision manager to redeploy. The revision comes from the revision
 * option, the runtime revision, or the root id of an XML list file read by
 * readRevisionFromListFile, and the list file takes precedence. getUsage renders the option groups
 * as help text, and main prints that usage before running with its arguments.
 */
package com.renrevia.revision;

import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.Instance;
import com.renrevia.infra.InstanceEnvironment;
import com.renrevia.infra.SynchGroup;
import com.renrevia.infra.trnsp.TransportNoApplicationException;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.job.IExtendedUsageTaskRunner;
import com.renrevia.scheduler.job.TaskOptions;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class RedeployTask extends TaskOptions
   implements IExtendedUsageTaskRunner, ILogConstants
{
    private static final long serialVersionUID = 8100L;

    static
    {
        String rcsString = new String("$Id: RedeployTask.java 42649 2012-06-18 16:26:55Z committer@vcs.example $");
    }

    /**
     * Option groups, one per parse stage in run: distributed options are stripped first, then the
     * operation group (only help), then revision and list, then the general group, which also
     * accepts the distributed option.
     */
    static final Options _generalOptions = new Options();
    static final Options _optionsOptions = new Options();
    static final Options _distributedOptions = new Options();
    static final Options _allOperationOptions = new Options();
    static final Option _listBundlesOption =
       new Option("l", "list", false, "Specifies the name of the file that lists all bundle names.");

    // Initialize the options
    static
    {
        // Although constructed without an argument, the list option is made to take exactly one
        // required value: the list file name, or - for standard input.
        _listBundlesOption.setOptionalArg(false);
        _listBundlesOption.setArgName("list-file");
        _listBundlesOption.setArgs(1);

        _distributedOptions.addOption(_distributedOption);

        _generalOptions.addOption(_synchGroupOption);
        _generalOptions.addOption(_applicationOption);
        _generalOptions.addOption(_environmentOption);
        _generalOptions.addOption(_distributedOption);

        _optionsOptions.addOption(_revisionOption);
        _optionsOptions.addOption(_listBundlesOption);

        _allOperationOptions.addOption(_helpOption);
    }

    /// Public Methods

    /**
     * Get usage string.
     *
     * @return Return usage.
     * @see com.renrevia.scheduler.job.IExtendedUsageTaskRunner#getUsage()
     */
    public String getUsage()
    {
        // Usage is rendered into a string rather than printed, so callers decide where it goes.
        // Every section is wrapped to 80 columns, and options are indented 2 spaces with 2 spaces
        // before their descriptions.
        HelpFormatter hf = new HelpFormatter();

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        String cmdLine = "( " + formatAny(_allOperationOptions) + " " + formatAny(_optionsOptions) + " ) " + formatAny(_generalOptions);
        hf.printUsage(pw, 80, ("Redeployer: " + cmdLine));

        hf.printWrapped(pw, 80, "Operations: If no operation is specified, the bundles are created and installed.");

        hf.printOptions(pw, 80, _allOperationOptions, 2, 2);

        hf.printWrapped(pw, 80, "General:");
        hf.printOptions(pw, 80, _generalOptions, 2, 2);

        hf.printWrapped(pw, 80, "Misc:");
        hf.printOptions(pw, 80, _optionsOptions, 2, 2);

        pw.flush();

        return sw.toString();
    }

    /**
     * Get options for parameter set.
     */
    public Options getTaskOptions()
    {
        return null;
    }

    /**
     * Parses the command line and redeploys the application at the requested revision.
     */
    public void run(TaskStatus status, String[] params) throws Exception
    {
        String application = null;
        String synchGroupName = null;
        InstanceEnvironment env = null;
        // -1 marks that no revision was given. A supplied revision must be positive, so the two
        // never collide, and the marker later triggers the runtime-revision fallback.
        int revision = -1;
        String listFileName = null;

        // Used in case of exception
        String operations = "redeploy";
        String options = "";

        // Used in error handling.
        Option o = null;
        String opt = null;

        try
        {
            BasicParser parser = new BasicParser();
            CommandLine commandLine;
            Option[] found;            

            // With stopAtNonOption set, each stage stops at the first token its group does not
            // know and hands that token and every later one to the next stage via getArgs. Options
            // must therefore be given in group order: distributed, help, revision and list, then
            // general. This first stage only strips the distributed option.
            commandLine = parser.parse(_distributedOptions, params, true);
            commandLine = parser.parse(_allOperationOptions, commandLine.getArgs(), true);

            found = commandLine.getOptions();
            for (int i = 0; i < found.length; i++)
            {
                o = found[i];
                opt = o.getOpt();

                // Print usage & return if help option was specified.
                if (opt.equals(_helpOption.getOpt()))
                {
                    // On this path nothing is redeployed and no context is switched or run down.
                    System.out.println(getUsage());
                    return;
                }

                if (operations.length() > 0)
                {
                    operations += ", ";
                }

                operations += o.getLongOpt();
            }

            // Cleared so that a later parse error is not reported against an option from the
            // previous group.
            o = null;
            opt = null;

            commandLine = parser.parse(_optionsOptions, commandLine.getArgs(), true);

            found = commandLine.getOptions();

            for (int i = 0; i < found.length; i++)
            {
                o = found[i];
                opt = o.getOpt();

                if (opt.equals(_listBundlesOption.getOpt()))
                {
                    listFileName = commandLine.getOptionValue(opt);
                }
                else if (opt.equals(_revisionOption.getOpt()))
                {
                    try
                    {
                        // For example, a revision value of abc is rejected here with its raw text,
                        // and 0 or -3 is rejected by the check below with the parsed number.
                        revision = Integer.parseInt(commandLine.getOptionValue(opt));
                    }
                    catch (NumberFormatException ex)
                    {
                        throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE",
                           new Object[]
                              { opt, commandLine.getOptionValue(opt) });
                    }

                    if (revision <= 0)
                    {
                        throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE",
                           new Object[]
                              { opt, new Integer(revision) });
                    }
                }
                else
                {
                    throw new RevisionTaskException("REVISION_REDEPLOY_TASK_UNSUPPORTED_OPERATION_OPTION",
                       new Object[]
                          { o.getLongOpt(), operations });
                }

                // Builds entries like list(bundles.xml), comma separated when there are several;
                // options without a value get no parentheses.
                if (options.length() > 0)
                {
                    options += ", ";
                }

                options += o.getLongOpt();

                String tmp = commandLine.getOptionValue(opt);

                if (tmp != null)
                {
                    options += ("(" + tmp + ")");
                }
            }

            o = null;
            opt = null;

            // The last stage parses without stopAtNonOption, so an unknown option left over here
            // fails with a ParseException, while plain words remain in getArgs.
            commandLine = parser.parse(_generalOptions, commandLine.getArgs());

            found = commandLine.getOptions();
            for (int i = 0; i < found.length; i++)
            {
                o = found[i];
                opt = o.getOpt();

                if (opt.equals(_synchGroupOption.getOpt()))
                {
                    synchGroupName = commandLine.getOptionValue(opt);
                }
                else if (opt.equals(_applicationOption.getOpt()))
                {
                    application = commandLine.getOptionValue(opt);
                }
                else if (opt.equals(_environmentOption.getOpt()))
                {
                    String tmp = commandLine.getOptionValue(opt);
                    // The environment text is decoded into an InstanceEnvironment. When the option
                    // is absent, env stays null and is passed as null to the synch group lookup
                    // and to getSynchGroup.
                    env = InstanceEnvironment.decode(tmp);
                }

                if (options.length() > 0)
                {
                    options += ", ";
                }

                options += o.getLongOpt();

                String tmp = commandLine.getOptionValue(opt);

                if (tmp != null)
                {
                    options += ("(" + tmp + ")");
                }
            }

            // The application falls back to the raw name of the current execution context. The
            // synch group is then chosen by the instance for that application and environment, so
            // the application default has to be settled first.
            if (application == null)
            {
                application = Execution.context().getRawName();
            }

            if (synchGroupName == null)
            {
                synchGroupName = ArchExecution.context().getInstance().selectSynchGroupName(application, env);
            }

            String[] unparsedArgs = commandLine.getArgs();

            if (unparsedArgs.length > 0)
            {
                throw new SchedulerException("REVISION_REDEPLOY_TASK_UNPARSED_ARGUMENTS", unparsedArgs);
            }
        }
        catch (NumberFormatException ex)
        {
            Execution.context().log().event(1, "REVISION_REDEPLOY_TASK_INFO",
               new Object[]
                  { synchGroupName, application, operations, options });

            throw new RevisionTaskException("REVISION_REDEPLOY_TASK_PARSE_ERROR_WITH_VALUE",
               new Object[]
                  { opt, o.getValue(opt) }, ex);

        }
        catch (ParseException ex)
        {
            // The summary gathered so far is logged before rethrowing, so partially parsed values
            // appear in the log.
            Execution.context().log().event(1, "REVISION_REDEPLOY_TASK_INFO",
               new Object[]
                  { synchGroupName, application, operations, options });

            if (o != null)
            {
                if (o.hasArg())
                {
                    // The option CAN have additional arguments.
                    throw new RevisionTaskException("REVISION_REDEPLOY_TASK_PARSE_ERROR",
                       new Object[]
                          { opt, o.getValue(opt) }, ex);
                }

                // The option CANNOT have additional arguments.
                throw new RevisionTaskException("REVISION_REDEPLOY_TASK_PARSE_ERROR_NO_VALUE",
                   new Object[]
                      { opt }, ex);
            }

            throw new RevisionTaskException("REVISION_REDEPLOY_TASK_PARSE_ERROR", ex);
        }

        // revision may still be -1 here, because the runtime and list file revisions are resolved
        // only after the context is set up.
        System.out.println("synchGroup  = " + synchGroupName);
        System.out.println("application = " + application);
        System.out.println("revision    = " + revision);

        RevisionManager rm = null;
        ArchExecution currentContext = null;

        // Saved so the finally block can restore it after switching to another application's
        // context.
        ArchExecution priorContext = ArchExecution.context();

        try
        {
            // Determine if we're currently running inside the requested application
            if (!priorContext.getApplication().getRawName().equals(application))
            {
                // Nope, we will need a context for the application requested by the caller
                Application newApp = Instance.getInstance().getApplicationByRawName(application);
                // The new context for the requested application is made current, so the revision
                // manager obtained below works inside that application.
                currentContext = newApp.createExecutionContext();
                ArchExecution.setContext(currentContext);

                priorContext.log().event(2, "SWITCHING_TO_APPLICATION", application);

                currentContext.log().event(2, "SWITCHED_TO_APPLICATION", application);
            }
            else
            {
                // We were invoked from within the requested application
                currentContext = priorContext;
            }

            currentContext.log().event(2, "REVISION_REDEPLOY_TASK_INFO",
               new Object[]
                  { synchGroupName, application, operations, options });

            rm = currentContext.revisionManager(ExecutionMode.SYNCHRONIZATION);

            // An explicit revision wins over the runtime revision, but a list file overrides both.
            // For example, a revision of 7 with a list file whose root id is 9 redeploys revision
            // 9.
            if (revision < 0)
            {
                // If the revision was not supplied, get the runtime revision.
                revision = rm.getRuntimeRevision();
            }

            if (listFileName != null)
            {
                revision = readRevisionFromListFile(listFileName);
            }

            // The synch group is resolved by name within env and then redeployed at the chosen
            // revision, both reporting progress to status.
            SynchGroup synchGroup = rm.getSynchGroup(status, env, synchGroupName);
            rm.redeployApplication(status, synchGroup, revision);
        }
        catch (TransportNoApplicationException ex)
        {
            // An application that is not deployed surfaces from the transport as this exception
            // and is rethrown naming the application.
            Execution.context().log().event(1, "REVISION_REDEPLOY_TASK_INFO",
               new Object[]
                  { synchGroupName, application, operations, options });

            throw new RevisionTaskException("REVISION_APPLICATION_NOT_DEPLOYED",
               new Object[]
                  { application }, ex);
        }
        finally
        {
            // Only a context created here is run down and replaced by the saved one; when the task
            // ran inside its own application nothing is swapped.
            if (currentContext != null && currentContext != priorContext)
            {
                currentContext.rundown();
                ArchExecution.setContext(priorContext);
            }

            // After any restore, the current context (the prior one) is run down too, so the
            // caller's context ends with this task on every exit after parsing succeeds.
            ArchExecution.context().rundown();
        }
    }

    /**
     * Read revision from list file ("-" reads from standard input).
     *
     * @param listFileName File name
     * 
     * @return Return revision
     * 
     * @throws Exception If an error occurs.
     */
    protected int readRevisionFromListFile(String listFileName) throws Exception
    {
        // rc stays -1 when the root has no id or the id is not a number, so both cases end in the
        // exception below.
        int rc = -1;

        BufferedReader br = null;
        boolean closeReader = false;

        // A name of - reads standard input, which is left open because this method did not open
        // it. A file is opened as UTF-8 and closed in the finally block.
        if (!listFileName.equals("-"))
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(listFileName), "UTF-8"));
            closeReader = true;
        }
        else
        {
            br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        }

        try
        {
            NodeBuilder nb = new NodeBuilder();
            // The whole input is parsed as XML, and only the root element's id attribute is used
            // as the revision.
            Node n = (Node)nb.process(br);

            String tmp = n.getAttribute("id");

            if (tmp != null)
            {
                try
                {
                    rc = Integer.parseInt(tmp);

                }
                catch (NumberFormatException ex)
                {
                }
            }
        }
        finally
        {
            if (br != null && closeReader)
            {
                try
                {
                    br.close();
                }
                catch (IOException ex)
                {
                }
            }
        }

        // Revisions must be positive. For example, id="0" or a missing id reports the file name
        // with 0 or -1.
        if (rc <= 0)
        {
            throw new RevisionException("BAD_REVISION_READ_FROM_LIST_FILE",
               new Object[]
                  { listFileName, new Integer(rc) });
        }

        return rc;
    }

    public static void main(String[] args) throws Exception
    {
        // Usage is always printed first, then run parses the shell arguments with a fresh
        // TaskStatus.
        RedeployTask st = new RedeployTask();

        System.out.println(st.getUsage());

        st.run(new TaskStatus(), args);
    }
}
