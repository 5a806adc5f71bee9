/*
 * Runs revision cleanup as a scheduler task or from the command line, for development revisions,
 * synch group revisions or both. The arguments are parsed in three passes, each on the leftovers
 * of the one before: the distributed option, then the operation flags, then the general options.
 * Each keep count is checked to be at least 2. If the target application differs from the current
 * one, a new execution context is made and installed for the run. The cleanup calls go to that
 * context's revision manager, and the prior context is restored in the finally block.
 */
package com.renrevia.revision;

import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.InstanceEnvironment;
import com.renrevia.infra.SynchGroup;
import com.renrevia.infra.trnsp.TransportNoApplicationException;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.job.IExtendedUsageTaskRunner;
import com.renrevia.scheduler.job.TaskOptions;
import com.renrevia.scheduler.job.TaskStatus;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Task implementation for cleaning old development and synch group revisions.
 */
public class CleanupTask extends TaskOptions implements IExtendedUsageTaskRunner, ILogConstants {
    static final private String __id = "$Id: CleanupTask.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $";
    private static final long serialVersionUID = 8100L;
    private static final char nbsp = (char) 0xA0;

    protected static final Options _distributedOptions;
    protected static final Options _operationOptions;
    protected static final Options _generalOptions;

    static {
        // The options are split into three sets so that each parsing pass in run only recognizes
        // its own group and passes everything else on to the next pass.
        _operationOptions = new Options();
        _operationOptions.addOption(_devcleanupOption);
        _operationOptions.addOption(_cleanupOption);
        _operationOptions.addOption(_helpOption);

        _generalOptions = new Options();
        _generalOptions.addOption(_applicationOption);
        _generalOptions.addOption(_environmentOption);
        _generalOptions.addOption(_synchGroupOption);
        _generalOptions.addOption(_cleanupKeepOption);
        _generalOptions.addOption(_devcleanupKeepOption);

        _distributedOptions = new Options();
        _distributedOptions.addOption(_distributedOption);
    }

    /* (non-Javadoc)
     * @see com.renrevia.scheduler.job.IExtendedUsageTaskRunner#getUsage()
     */
    @Override
    public String getUsage() {
        // Builds the help text in memory at 80 columns: a usage line from the operation and
        // general sets, a note on the default operation, and then the table of general options
        // only.
        HelpFormatter hf = new HelpFormatter();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        String cmdLine = "( " + formatAny(_operationOptions)
                + " | " + formatAny(_generalOptions);

        hf.printUsage(pw, 80, "Cleanup: " + cmdLine);
        hf.printWrapped(pw, 80, "Operations: If no operation is specified, the development clean operation is invoked.");

        hf.printWrapped(pw, 80, "General:");
        hf.printOptions(pw, 80, _generalOptions, 2, 2);

        // The PrintWriter has to be flushed before the StringWriter is read, or part of the text
        // may still be buffered.
        pw.flush();
        return sw.toString();
    }

    /**
     * This task has no task options, so null is always returned.
     * @return Options
     */
    @Override
    public Options getTaskOptions()
    {
        return null;
    }

    /**
     * Parses params into the operation and general settings and rejects bad keep values and
     * leftover arguments. It then runs the selected cleanups inside the target application's
     * execution context. A ParseException is wrapped in a RevisionTaskException that names the
     * option being handled when parsing failed. A missing application deployment is reported as
     * REVISION_APPLICATION_NOT_DEPLOYED.
     */
    @Override
    public void run(TaskStatus status, String[] params) throws Exception {
        // Operations
        String application = null;
        boolean devcleanup = false;
        boolean cleanup = false;
        // Both keep counts default to 2, which is also the lowest value the keep options accept.
        int devkeep = 2;
        int keep = 2;

        // General
        String synchGroupName = null;
        InstanceEnvironment env = null;

        String operations = "";
        String options = "";

        // o and opt hold the option being processed, so the ParseException handler can name it and
        // its value in the error.
        Option o = null;
        String opt = null;

        try {
            BasicParser parser = new BasicParser();
            // With stopAtNonOption true, parsing stops at the first token not in this set, and
            // that token and all after it become leftover args; operation flags must therefore
            // come before any general option.
            CommandLine commandLine = parser.parse(_distributedOptions, params, true);
            commandLine = parser.parse(_operationOptions, commandLine.getArgs(), true);
            Option[] found = commandLine.getOptions();
            for (int i = 0; i < found.length; i++) {
                o = found[i];
                opt = o.getOpt();
                if (opt.equals(_devcleanupOption.getOpt())) {
                    devcleanup = true;
                } else if (opt.equals(_cleanupOption.getOpt())) {
                    cleanup = true;
                } else if (opt.equals(_helpOption.getOpt())) {
                    // Help prints the usage and returns at once, so no cleanup runs and no later
                    // option is checked.
                    System.out.println(getUsage());
                    return;
                }
                if (operations.length() > 0)
                    operations += ", ";
                operations += o.getLongOpt();
            }
            // When neither operation is given, development cleanup runs by default.
            if (!cleanup && !devcleanup)
                devcleanup = true;
            // These are cleared so that a ParseException thrown by the next parse is not blamed on
            // the last operation flag.
            o = null;
            opt = null;
            // This pass is strict, so an unknown option fails here with a ParseException rather
            // than being passed on.
            commandLine = parser.parse(_generalOptions, commandLine.getArgs());
            found = commandLine.getOptions();
            for (int i = 0; i < found.length; i++) {
                o = found[i];
                opt = o.getOpt();
                if (opt.equals(_applicationOption.getOpt())) {
                    application = commandLine.getOptionValue(opt);
                } else if (opt.equals(_environmentOption.getOpt())) {
                    String tmp = commandLine.getOptionValue(opt);
                    env = InstanceEnvironment.decode(tmp);
                } else if (opt.equals(_synchGroupOption.getOpt())) {
                    synchGroupName = commandLine.getOptionValue(opt);
                } else if (opt.equals(_cleanupKeepOption.getOpt())) {
                    // For example, "1" parses but is then rejected by the check below, while "abc"
                    // fails here; both cases report the option and the offending value.
                    try {
                        keep = Integer.parseInt(commandLine.getOptionValue(opt));
                    } catch (NumberFormatException ex) {
                        throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE", new Object[] { opt, commandLine.getOptionValue(opt) });
                    }
                    if (keep < 2)
                        throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE", new Object[] { opt, new Integer(keep) });
                } else if (opt.equals(_devcleanupKeepOption.getOpt())) {
                    try {
                        devkeep = Integer.parseInt(commandLine.getOptionValue(opt));
                    } catch (NumberFormatException ex) {
                        throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE", new Object[] { opt, commandLine.getOptionValue(opt) });
                    }
                    if (devkeep < 2)
                        throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE", new Object[] { opt, new Integer(devkeep) });
                }
            }
            // Without an application option, the raw name of the current execution context's
            // application is used.
            if (application == null)
                application = Execution.context().getRawName();

            // Any positional argument left after the general pass is an error and is reported with
            // all the leftover values.
            String[] unparsedArgs = commandLine.getArgs();
            if (unparsedArgs.length > 0)
                throw new SchedulerException("REVISION_CLEANUP_TASK_UNPARSED_ARGUMENTS", unparsedArgs);
        } catch (ParseException ex) {
            // The task summary is logged at level 1 before the error is thrown, so the failure log
            // shows which operations had been read.
            Execution.context().log().event(1, "REVISION_CLEANUP_TASK_INFO", new Object[] { application, operations, options });
            if (o != null) {
                if (o.hasArg())
                    throw new RevisionTaskException("REVISION_CLEANUP_TASK_PARSE_ERROR", new Object[] { opt, o.getValue(opt) }, ex);
                else
                    throw new RevisionTaskException("REVISION_CLEANUP_TASK_PARSE_ERROR_NO_VALUE", new Object[] { opt }, ex);
            } else {
                throw new RevisionTaskException("REVISION_CLEANUP_TASK_PARSE_ERROR", ex);
            }
        }

        RevisionManager rm = null;
        ArchExecution currentContext = null;
        // The current context is captured so that it can be restored, and the comparison below
        // decides whether a switch is needed.
        ArchExecution priorContext = ArchExecution.context();
        try {
            if (!priorContext.getApplication().getRawName().equals(application)) {
                Application newApp = Instance.getInstance().getApplicationByRawName(application);
                currentContext = newApp.createExecutionContext();
                ArchExecution.setContext(currentContext);
                priorContext.log().event(2, "SWITCHING_TO_APPLICATION", application);
                currentContext.log().event(2, "SWITCHED_TO_APPLICATION", application);
            } else {
                // Set these to the same so that the finally block can tell that no switch took place.
                currentContext = priorContext;
            }

            currentContext.log().event(2, "REVISION_CLEANUP_TASK_INFO", new Object[] { application, operations, options });
            rm = currentContext.revisionManager();
            // When both operations are set, development cleanup runs first. The synch group is
            // then resolved from the optional environment and name before its own cleanup.
            if (devcleanup)
                rm.cleanup(status, devkeep);
            if (cleanup) {
                SynchGroup synchGroup = rm.getSynchGroup(status, env, synchGroupName);
                rm.cleanup(status, synchGroup, keep);
            }

        } catch (TransportNoApplicationException ex) {
            Execution.context().log().event(1, "REVISION_CLEANUP_TASK_INFO", new Object[] { application, operations, options });
            throw new RevisionTaskException("REVISION_APPLICATION_NOT_DEPLOYED", new Object[] { application }, ex);
        } finally {
            // A switched-in context is run down before the prior one is reinstalled. The context
            // that is current afterwards is then run down too, whether or not a switch happened.
            if (currentContext != null && currentContext != priorContext) {
                currentContext.rundown();
                ArchExecution.setContext(priorContext);
            }
            ArchExecution.context().rundown();
        }

    }

    /**
     * Runs the task from the command line.
     */
    public static void main(String[] args) throws Exception {
        // Runs the task with a new TaskStatus, using the process arguments as the task parameters.
        CleanupTask st = new CleanupTask();
        TaskStatus status = new TaskStatus();
        st.run(status, args);
    }
}
