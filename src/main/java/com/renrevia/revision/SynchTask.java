/*
 * Parses command-line style parameters for a revision synchronization run and then drives a
 * RevisionManager to create bundles, install them into a synch group, clean up old revisions, or
 * roll back. run parses in four passes over static option groups: distributed, operations, misc
 * options, then general. The operation flags from the second pass decide which misc options the
 * third pass accepts. When the requested application differs from the current one, run switches
 * the ArchExecution context for the run and restores it in finally. getUsage builds its help text
 * from the same static groups.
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
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The option groups are static, so all instances share them; an option only takes effect if it
 * belongs to the group of the pass that reads it.
 */
public class SynchTask
    extends TaskOptions
    implements IExtendedUsageTaskRunner, ILogConstants
{
    private static final long serialVersionUID = 8100L;

    static {
        new String("$Id: SynchTask.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }

    /**
     * There is one group per parse pass in run (distributed, all operations, options, general);
     * _operationOptions and _rollbackOptions are read only by getUsage, which shows them as
     * separate alternatives.
     */
    static final Options _operationOptions =  new Options();
    static final Options _allOperationOptions =  new Options();
    static final Options _rollbackOptions =  new Options();
    static final Options _generalOptions =  new Options();
    static final Options _optionsOptions =  new Options();
    static final Options _distributedOptions =  new Options();

    static final Option _listBundlesOption;

    static {
        // Takes exactly one value, a file name; "-" makes create write to standard output and
        // install read from standard input.
        _listBundlesOption = new Option("l","list",false,"Specifies the name of the file that lists all bundle names.");
        _listBundlesOption.setOptionalArg(false);
        _listBundlesOption.setArgName("list-file");
        _listBundlesOption.setArgs(1);

        // _distributedOption sits in both the first-pass group and the general group, so it is
        // accepted at the front of the parameters or among the general ones.
        _distributedOptions.addOption(_distributedOption);

        _generalOptions.addOption(_synchGroupOption);
        _generalOptions.addOption(_applicationOption);
        _generalOptions.addOption(_environmentOption);
        _generalOptions.addOption(_distributedOption);

        _operationOptions.addOption(_createOption);
        _operationOptions.addOption(_installOption);

        _rollbackOptions.addOption(_rollbackOption);
        _rollbackOptions.addOption(_forcedRollbackOption);

        _optionsOptions.addOption(_cleanupOption);
        _optionsOptions.addOption(_devcleanupOption);
        _optionsOptions.addOption(_cleanupKeepOption);
        _optionsOptions.addOption(_devcleanupKeepOption);
        _optionsOptions.addOption(_allAtOnceOption);
        _optionsOptions.addOption(_revisionOption);        
        _optionsOptions.addOption(_listBundlesOption);

        _allOperationOptions.addOption(_installOption);
        _allOperationOptions.addOption(_createOption);
        _allOperationOptions.addOption(_rollbackOption);
        _allOperationOptions.addOption(_forcedRollbackOption);
        _allOperationOptions.addOption(_helpOption);
    }

    @Override
    public String getUsage() {
        HelpFormatter hf = new HelpFormatter();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        // The synopsis shows the rollback options as an exclusive alternative to any mix of
        // operation and misc options, followed by the general options.
        String cmdLine= "( "
            +formatOne(_rollbackOptions)
            +" | "
            +formatAny(_operationOptions)
            +" "
            +formatAny(_optionsOptions)
            +" )"
            +" "
            +formatAny(_generalOptions);

        hf.printUsage(pw,80,"Synchronizer: "+cmdLine);
        hf.printWrapped(pw,80,"Operations: If no operation is specified, the bundles are created and installed.");
        hf.printOptions(pw,80,_operationOptions,2,2);
        hf.printOptions(pw,80,_rollbackOptions,2,2);
        hf.printWrapped(pw,80,"General:");
        hf.printOptions(pw,80,_generalOptions,2,2);
        hf.printWrapped(pw,80,"Misc:");
        hf.printOptions(pw,80,_optionsOptions,2,2);

        pw.flush();

        return sw.toString();
    }

    @Override
    public Options getTaskOptions() {
        // Returns null; run does its own parsing against the static groups instead.
        return null;
    }

    /**
     * Parsing and execution are split: the first try block only resolves flags, names and numbers,
     * and the second try block acts on them in a fixed order (create, install with cleanup, dev
     * cleanup, rollback).
     */
    @Override
    public void run(TaskStatus status, String[] params) throws Exception {

        String application = null;
        String synchGroupName = null;
        InstanceEnvironment env = null;

        // -1 means no revision was given; it is later replaced by the runtime revision unless a
        // rollback is requested.
        int revision = -1;

        boolean allAtOnce = false;
        boolean cleanup = false;
        boolean devcleanup = false;

        boolean create = false;
        boolean install = false;
        boolean rollback = false;
        boolean force = false;

        // The defaults match the lowest values the keep options accept.
        int keep = 2;
        int devkeep = 2;

        String listFileName = null;

        // These collect long option names, with values in brackets, for the
        // REVISION_SYNCH_TASK_INFO log event and for error messages.
        String operations = "";
        String options = "";

        // These hold the option being processed so the ParseException handler can name it; each
        // pass resets them to null first.
        Option o = null;
        String opt = null;

        try {

            BasicParser parser = new BasicParser();

            // With stopAtNonOption set, each pass stops at the first token its group does not know
            // and leaves that token and all later ones as args for the next pass. Parameters must
            // therefore come in group order: operations, then misc, then general.
            CommandLine commandLine = parser.parse(_distributedOptions,params,true);

            commandLine = parser.parse(_allOperationOptions,commandLine.getArgs(),true);

            Option[] found = commandLine.getOptions();

            for (int i=0;i<found.length;i++) {

                o = found[i];

                opt = o.getOpt();

                // A forced rollback sets both rollback and force, so the exclusivity check below
                // treats it like a plain rollback.
                if (opt.equals(_createOption.getOpt()))
                    create = true;
                else if (opt.equals(_installOption.getOpt()))
                    install = true;
                else if (opt.equals(_rollbackOption.getOpt()))
                    rollback = true;
                else if (opt.equals(_forcedRollbackOption.getOpt())) {
                    rollback = true;
                    force = true;
                }
                else if (opt.equals(_helpOption.getOpt())) {
                    // Help prints usage and returns before any context is switched or run down.
                    System.out.println(getUsage());
                    return;
                }
                if (operations.length() > 0)
                    operations += ", ";
                operations += o.getLongOpt();
            }

            // If create and rollback were both found, args holds a dash plus the short name of
            // every option found, for example two entries, and the task fails.
            if (rollback && (create || install)) {
                Object [] args = new Object[found.length];
                for (int i=0;i<found.length;i++)
                    args[i] = "-"+found[i].getOpt();

                throw new RevisionTaskException("REVISION_SYNCH_TASK_MUTUAL_EXCLUSIVE_OPERATIONS",args);
            }

            // No operation given means create followed by install.
            if (!create && !install && !rollback) {
                create = true;
                install = true;
            }

            o = null;
            opt = null;
            commandLine = parser.parse(_optionsOptions,commandLine.getArgs(),true);

            found = commandLine.getOptions();

            // The rollback path accepts only the revision option from this group, while the other
            // path accepts the whole group.
            if (!rollback) {            
                for (int i=0;i<found.length;i++) {

                    o = found[i];

                    opt = o.getOpt();

                    if (opt.equals(_allAtOnceOption.getOpt()))
                        allAtOnce = true;
                    else if (opt.equals(_cleanupOption.getOpt()))
                        cleanup = true;
                    else if (opt.equals(_devcleanupOption.getOpt()))
                        devcleanup = true;
                    else if (opt.equals(_cleanupKeepOption.getOpt())) {
                        try {
                            // A non-numeric value is reported with the raw text; a parsed value
                            // below 2 is reported with the number, so "1" fails and "3" sets keep
                            // to 3.
                            keep = Integer.parseInt(commandLine.getOptionValue(opt));
                        } catch (NumberFormatException ex) {
                            throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE",new Object[]{opt,commandLine.getOptionValue(opt)});
                        }
                        if (keep < 2)
                            throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE",new Object[]{opt,new Integer(keep)});
                    }
                    else if (opt.equals(_devcleanupKeepOption.getOpt())) {
                        try {
                            devkeep = Integer.parseInt(commandLine.getOptionValue(opt));
                        } catch (NumberFormatException ex) {
                            throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE",new Object[]{opt,commandLine.getOptionValue(opt)});
                        }
                        if (devkeep < 2)
                            throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE",new Object[]{opt,new Integer(devkeep)});
                    }
                    else if (opt.equals(_listBundlesOption.getOpt()))
                        listFileName = commandLine.getOptionValue(opt);
                    else if (opt.equals(_revisionOption.getOpt())) {
                        try {
                            revision = Integer.parseInt(commandLine.getOptionValue(opt));
                        } catch (NumberFormatException ex) {
                            throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE",new Object[]{opt,commandLine.getOptionValue(opt)});
                        }
                        // The revision must be positive: "0" or "-5" is rejected, and "12" sets
                        // revision to 12.
                        if (revision <= 0)
                            throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE",new Object[]{opt,new Integer(revision)});
                    }
                    else
                        throw new RevisionTaskException("REVISION_SYNCH_TASK_UNSUPPORTED_OPERATION_OPTION",new Object[]{o.getLongOpt(),operations});

                    if (options.length() > 0)
                        options += ", ";

                    options += o.getLongOpt();

                    // Options that carry a value are logged as name(value); for example a keep of
                    // 3 appears as the keep option's long name followed by "(3)".
                    String tmp = commandLine.getOptionValue(opt);
                    if (tmp != null)
                        options += "("+tmp+")";
                }
            } else {
                // Under rollback any misc option other than revision, such as cleanup, raises an
                // unsupported-option error that names it alongside the operations string.
                for (int i=0;i<found.length;i++) {

                    o = found[i];

                    opt = o.getOpt();
                    if (opt.equals(_revisionOption.getOpt())) {
                        try {
                            revision = Integer.parseInt(commandLine.getOptionValue(opt));
                        } catch (NumberFormatException ex) {
                            throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE",new Object[]{opt,commandLine.getOptionValue(opt)});
                        }
                        if (revision <= 0)
                            throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE",new Object[]{opt,new Integer(revision)});
                    }
                    else
                        throw new RevisionTaskException("REVISION_SYNCH_TASK_UNSUPPORTED_OPERATION_OPTION",new Object[]{o.getLongOpt(),operations});

                    if (options.length() > 0)
                        options += ", ";

                    options += o.getLongOpt();

                    String tmp = commandLine.getOptionValue(opt);
                    if (tmp != null)
                        options += "("+tmp+")";
                }
            }

            o = null;
            opt = null;
            // The last pass does not stop at unknown tokens, so an unrecognized option here raises
            // ParseException, and leftover plain words stay in the args.
            commandLine = parser.parse(_generalOptions,commandLine.getArgs());

            found = commandLine.getOptions();

            for (int i=0;i<found.length;i++) {

                o = found[i];

                opt = o.getOpt();

                if (opt.equals(_synchGroupOption.getOpt()))
                    synchGroupName = commandLine.getOptionValue(opt);
                else if (opt.equals(_applicationOption.getOpt()))
                    application = commandLine.getOptionValue(opt);
                else if (opt.equals(_environmentOption.getOpt())) {
                    String tmp = commandLine.getOptionValue(opt);
                    env = InstanceEnvironment.decode(tmp);
                }

                if (options.length() > 0)
                    options += ", ";

                options += o.getLongOpt();

                String tmp = commandLine.getOptionValue(opt);
                if (tmp != null)
                    options += "("+tmp+")";
            }

            // Without an explicit application, the current execution's application is used.
            if (application == null)
                application = Execution.context().getRawName();

            // The synch group name is resolved from the instance only when a step that needs one
            // is requested and none was given.
            if ((install || rollback || cleanup) && synchGroupName == null)
                synchGroupName = ArchExecution.context().getInstance().selectSynchGroupName(application,env);

            String[] unparsedArgs = commandLine.getArgs();

            // Any words left after all four passes are rejected as unparsed arguments.
            if (unparsedArgs.length > 0)
                throw new SchedulerException("REVISION_SYNCH_TASK_UNPARSED_ARGUMENTS",unparsedArgs);

        } catch (NumberFormatException ex) {
            // Both handlers first log what had been collected up to the failure at level 1, then
            // translate the error into a RevisionTaskException.
            Execution.context().log().event(1,"REVISION_SYNCH_TASK_INFO",new Object[]{synchGroupName,application,operations,options});
            throw new RevisionTaskException("REVISION_SYNCH_TASK_PARSE_ERROR_WITH_VALUE",new Object[]{opt,o.getValue(opt)},ex);
        } catch (ParseException ex) {
            Execution.context().log().event(1,"REVISION_SYNCH_TASK_INFO",new Object[]{synchGroupName,application,operations,options});
            // When an option was being processed, the error names it, with its value if it takes
            // one; otherwise a generic parse error is raised.
            if (o != null)
                if (o.hasArg())
                    throw new RevisionTaskException("REVISION_SYNCH_TASK_PARSE_ERROR",new Object[]{opt,o.getValue(opt)},ex);
                else
                    throw new RevisionTaskException("REVISION_SYNCH_TASK_PARSE_ERROR_NO_VALUE",new Object[]{opt},ex);
            else
                throw new RevisionTaskException("REVISION_SYNCH_TASK_PARSE_ERROR",ex);
        }

        // The resolved settings are echoed to standard output before anything is executed.
        System.out.println("synchGroup  = "+synchGroupName);
        System.out.println("application = "+application);
        System.out.println("revision    = "+revision);
        System.out.println("create      = "+create);
        System.out.println("install     = "+install);
        System.out.println("rollback    = "+rollback);
        System.out.println("cleanup     = "+cleanup);
        System.out.println("devcleanup  = "+devcleanup);
        System.out.println("keep        = "+keep);
        System.out.println("devkeep     = "+devkeep);
        System.out.println("allAtOnce   = "+allAtOnce);

        RevisionManager rm = null;
        ArchExecution currentContext = null;
        // The entry context is kept so finally can tell whether a switch happened and restore it.
        ArchExecution priorContext = ArchExecution.context();

        SynchGroup synchGroup = null;

        try {

            // Switching creates a fresh execution context for the target application and logs the
            // switch in both contexts.
            if (!priorContext.getApplication().getRawName().equals(application)) {
                Application newApp = Instance.getInstance().getApplicationByRawName(application);
                currentContext = newApp.createExecutionContext();
                ArchExecution.setContext(currentContext);
                priorContext.log().event(2,"SWITCHING_TO_APPLICATION",application);
                currentContext.log().event(2,"SWITCHED_TO_APPLICATION",application);
            } else
                currentContext = priorContext;

            currentContext.log().event(2,"REVISION_SYNCH_TASK_INFO",new Object[]{synchGroupName,application,operations,options});

            // All later steps go through this manager in synchronization mode.
            rm = currentContext.revisionManager(ExecutionMode.SYNCHRONIZATION);

            // For example, with no revision option, create and install use the runtime revision; a
            // rollback without one passes -1 on unchanged.
            if (revision < 0 && !rollback)
                revision = rm.getRuntimeRevision();

            // Only install and rollback need the synch group object, so create alone never
            // resolves it.
            if (install || rollback)
                synchGroup = rm.getSynchGroup(status,env,synchGroupName);

            if (create) {
                Node bundlesNode = rm.createBundles(status,revision,null);

                if (listFileName != null) {
                    // write out 'list'

                    boolean closeListWriter = false;
                    PrintWriter listWriter = null;

                    try {
                        // Standard output is wrapped without being closed, and without an encoding
                        // clause in the declaration, because the writer uses the platform default
                        // charset.
                        if (listFileName.equals("-")) {
                            listWriter = new PrintWriter(new OutputStreamWriter(System.out));
                            listWriter.println("<?xml version=\"1.0\"?>");
                        } else {
                            File f = new File(listFileName);
                            
                            // A named file is written in UTF-8, which matches its declaration, and
                            // this writer is owned and closed here.
                            listWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),"UTF-8")));
                            closeListWriter = true;
                            listWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
                        }

                        // The bundle node is written through its string form and then flushed, so
                        // standard output receives it even though that writer is never closed.
                        listWriter.print(bundlesNode);
                        listWriter.flush();
                    } finally {
                        // Failures while closing are swallowed so they do not mask an exception
                        // from the write.
                        if (closeListWriter) {
                            try {
                                listWriter.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }

            if (install) {
                // With a list file, install takes its revision from the file's root id attribute.
                // With create and install together, the file just written by create is read back;
                // with "-", the revision is read from standard input.
                if (listFileName != null) {
                    // setting the right revision
                    revision = readRevisionFromListFile(listFileName);
                }   
                rm.installBundles(status,synchGroup,revision,null);

                if (cleanup) {
                    // Cleanup keeps the newest keep revisions of the synch group, and it is
                    // skipped (and the skip logged) if install left the status failed or
                    // interrupted.
                    if (!status.isFailed() && !status.isInterrupted())
                        rm.cleanup(status,synchGroup,keep);
                    else
                        RevisionLogEvents.recordSynchSkippingCleanupDueToFailure();
                }
            } 
            // cleanup dev revisions only after a create
            if (create && devcleanup) {
                // Dev cleanup only runs after a create and follows the same failed-or-interrupted
                // rule, using devkeep.
                if (!status.isFailed() && !status.isInterrupted())
                    rm.cleanup(status,devkeep);
                else
                    RevisionLogEvents.recordSynchSkippingCleanupDueToFailure();
            }

            // force is true only when the forced rollback option was given.
            if (rollback)
                rm.rollbackApplication(status,synchGroup,revision,force);

        } catch (TransportNoApplicationException ex) {
            // An undeployed application is logged and reported by name.
            Execution.context().log().event(1,"REVISION_SYNCH_TASK_INFO",new Object[]{synchGroupName,application,operations,options});
            throw new RevisionTaskException("REVISION_APPLICATION_NOT_DEPLOYED",new Object[]{application},ex);
        } finally {            
            // Only a context created by the switch is run down here, before the entry context is
            // restored.
            if (currentContext != null && currentContext != priorContext) {
                currentContext.rundown();
                ArchExecution.setContext(priorContext);
            }

            // After the restore, the context returned by Execution.context() is run down on every
            // path, including failures.
            Execution.context().rundown();
        }
    }

    /**
     * Reads a bundle list XML from a file, or from standard input for "-", and returns the
     * positive integer in the root element's id attribute.
     */
    protected int readRevisionFromListFile(String listFileName) throws Exception
    {
        int rc = -1;

        BufferedReader br = null;
        boolean closeReader = false;
        // Standard input is read without being closed; only a reader opened on a file is closed.
        if (!listFileName.equals("-")) {
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(listFileName),
                    "UTF-8"));
            closeReader = true;
        } else {
            br = new BufferedReader(new InputStreamReader(System.in,"UTF-8"));
        }

        try {
            NodeBuilder nb = new NodeBuilder();
            // The whole input is parsed into a Node, and only the root's id attribute is used.
            Node n = (Node)nb.process(br);
            String tmp = n.getAttribute("id");
            if (tmp != null) {
                try {
                    // A non-numeric id leaves rc at -1, so it is rejected by the check below
                    // instead of raising NumberFormatException.
                    rc = Integer.parseInt(tmp);
                } catch (NumberFormatException ex) {
                    // ignore
                }
            }
        } finally {
            if (br != null && closeReader) {
                try {
                    br.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
        // A missing id gives -1 and an id of "0" gives 0; both raise a RevisionException naming
        // the file and the value.
        if (rc <= 0) {
            throw new RevisionException("BAD_REVISION_READ_FROM_LIST_FILE",new Object[]{listFileName, new Integer(rc)});
        }
        return rc;
    }

    /**
     * Runs the task outside a scheduler with a new TaskStatus and the process arguments.
     */
    public static void main(String[] args) throws Exception
    {
        SynchTask st = new SynchTask();

        st.run(new TaskStatus(),args);
    }
}
