/*
 * Finalizes a revision for an application as a scheduler task or from the command line. It parses
 * an optional synchronizable flag and the target application, then switches to that application's
 * execution context if it is not the current one. Steps follow in a fixed order: create a
 * revision, reload and preload the domain data caches, enable the revision for runtime, optionally
 * mark it synchronizable, then mark it complete. A changed execution mode and a switched context
 * are both restored in nested finally blocks.
 */
package com.renrevia.revision;

import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.TransportNoApplicationException;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.job.IExtendedUsageTaskRunner;
import com.renrevia.scheduler.job.TaskOptions;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.userdata.domain.DomainDataService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Task implementation for finalizing a revision.
 */
public class MarkTask extends TaskOptions implements IExtendedUsageTaskRunner, ILogConstants {
    static final private String __id = "$Id: MarkTask.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $";
    private static final char nbsp = (char) 0xA0;

    protected static final Options _distributedOptions;
    protected static final Options _operationOptions;
    protected static final Options _generalOptions;

    static {
        // Each set serves one parsing pass in run; the general set here holds only the application
        // option.
        _operationOptions = new Options();
        _operationOptions.addOption(_synchronizableOption);
        _operationOptions.addOption(_helpOption);

        _generalOptions = new Options();
        _generalOptions.addOption(_applicationOption);

        _distributedOptions = new Options();
        _distributedOptions.addOption(_distributedOption);
    }

    /* (non-Javadoc)
     * @see com.renrevia.scheduler.job.IExtendedUsageTaskRunner#getUsage()
     */
    @Override
    public String getUsage() {
        // Renders the usage line, a note on the default behaviour and both option tables into a
        // string at 80 columns.
        HelpFormatter hf = new HelpFormatter();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        String cmdLine = "( " + formatAny(_operationOptions)
                + " | " + formatAny(_generalOptions);

        hf.printUsage(pw, 80, "Mark: " + cmdLine);
        hf.printWrapped(pw, 80, "Operations: If no operation is specified, the tasks only creates a new runtime revision.");
        hf.printOptions(pw, 80, _operationOptions, 2, 2);

        hf.printWrapped(pw, 80, "General:");
        hf.printOptions(pw, 80, _generalOptions, 2, 2);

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
     * Parses the options in passes as in the cleanup task: distributed, then operations, then
     * general. It then performs the marking sequence in the target application's context. The
     * status is set to success only after markComplete returns, and to failed only when the
     * application is not deployed. Other exceptions propagate without touching the status.
     */
    @Override
    public void run(TaskStatus status, String[] params) throws Exception {
        // Operations
        String application = null;
        boolean synchronizable = false;
        int revision = -1;

        String operations = "";
        String options = "";

        Option o = null;
        String opt = null;

        try {
            BasicParser parser = new BasicParser();
            CommandLine commandLine = parser.parse(_distributedOptions, params, true);
            // With stopAtNonOption true, the first token outside this set ends the pass, so the
            // synchronizable and help flags must come before the application option.
            commandLine = parser.parse(_operationOptions, commandLine.getArgs(), true);
            Option[] found = commandLine.getOptions();
            for (int i = 0; i < found.length; i++) {
                o = found[i];
                opt = o.getOpt();
                if (opt.equals(_synchronizableOption.getOpt())) {
                    synchronizable = true;
                } else if (opt.equals(_helpOption.getOpt())) {
                    // Help prints the usage and returns, so no revision is created.
                    System.out.println(getUsage());
                    return;
                }
                if (operations.length() > 0)
                    operations += ", ";
                operations += o.getLongOpt();
            }
            // Cleared so that a ParseException from the strict general pass does not name the last
            // operation flag.
            o = null;
            opt = null;
            commandLine = parser.parse(_generalOptions, commandLine.getArgs());
            found = commandLine.getOptions();
            for (int i = 0; i < found.length; i++) {
                o = found[i];
                opt = o.getOpt();
                if (opt.equals(_applicationOption.getOpt())) {
                    application = commandLine.getOptionValue(opt);
                }
            }
            // Without an application option, the current context's raw name is used.
            if (application == null)
                application = Execution.context().getRawName();

            String[] unparsedArgs = commandLine.getArgs();
            if (unparsedArgs.length > 0)
                throw new SchedulerException("REVISION_MARK_TASK_UNPARSED_ARGUMENTS", unparsedArgs);
        } catch (ParseException ex) {
            // The summary is logged at level 1 before the wrapped parse error is thrown.
            Execution.context().log().event(1, "REVISION_MARK_TASK_INFO", new Object[] { application, operations, options });
            if (o != null) {
                if (o.hasArg())
                    throw new RevisionTaskException("REVISION_MARK_TASK_PARSE_ERROR", new Object[] { opt, o.getValue(opt) }, ex);
                else
                    throw new RevisionTaskException("REVISION_MARK_TASK_PARSE_ERROR_NO_VALUE", new Object[] { opt }, ex);
            } else {
                throw new RevisionTaskException("REVISION_MARK_TASK_PARSE_ERROR", ex);
            }
        }

        RevisionManager rm = null;
        ArchExecution currentContext = null;
        // priorContext is restored in the finally block. priorMode stays null unless the execution
        // mode is changed below, and only then is it restored.
        ArchExecution priorContext = ArchExecution.context();
        ExecutionMode priorMode = null;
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
            
            currentContext.log().event(2, "REVISION_MARK_TASK_INFO", new Object[] { application, operations, options });
            
            // Check out the repository when modifying the revision manager is not allowed.
            if( !currentContext.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
                priorMode = currentContext.setExecutionMode(ExecutionMode.REPOSITORY_CHECKOUT);
            }
            
            rm = currentContext.revisionManager();
            // The caches are rebuilt between creating the revision and enabling it for runtime, so
            // the runtime revision starts with freshly loaded data.
            rm.createRevision("Created revision for marking.");

            // Update dictionary.
            status.setMessage("Updating dictionary.");
            doCaching(currentContext);
            
            rm.enableRuntime("Enabling revision for runtime use.");

            if (synchronizable) {
                // The protected hook can be overridden to veto synchronizability. If it returns
                // false, the revision is still completed, just not marked synchronizable.
                if (this.validateForSynchronizable()) {
                    rm.setSynchronizable("Marking revision ready for synchronization.");
                }
            }

            // Reached only if every step above succeeded, so success is never reported for a
            // partial run.
            rm.markComplete("Completed marking revision.");
            status.setSuccess();
        } catch (TransportNoApplicationException ex) {
            Execution.context().log().event(1, "REVISION_MARK_TASK_INFO", new Object[] { application, operations, options });
            status.setFailed();
            throw new RevisionTaskException("REVISION_APPLICATION_NOT_DEPLOYED", new Object[] { application }, ex);
        } finally {
            // The nested try/finally makes the context restore and rundown run even if restoring
            // the execution mode throws.
            try{
                if(priorMode != null ) {
                    currentContext.setExecutionMode(priorMode);
                }
            }finally{
                if (currentContext != null && currentContext != priorContext) {
                    currentContext.rundown();
                    ArchExecution.setContext(priorContext);
                }
                // Runs down whichever context is current after the restore, which is the prior
                // context whether or not a switch took place.
                Execution.context().rundown();
            }
        }

    }

    /**
     * Clears each domain data service's cache under "." and then loads each listed type through
     * doCache. Calling rules, intents and ontology on the context before the rule types fills
     * those context-level items first. The ontology domain data service is handled the same way
     * last.
     */
    protected void doCaching (Execution context) throws Exception {
        // Update domain data, then the runtime cache items, then the ones that need both.
        DomainDataService dds = context.domainDataService();
        dds.clearCache(".");
        doCache(dds, "DOMAIN");
        doCache(dds, "DOMAIN_LIST");
        context.rules();
        context.intents();
        context.ontology();
        doCache(dds, "RULE");
        doCache(dds, "ALIAS_LIST");
        doCache(dds, "PROFILE");
        doCache(dds, "TEMPLATE");
        doCache(dds, "HIERARCHY");
        doCache(dds, "RULE/INTENT");
        doCache(dds, "RULE/ANSWER/TEMPLATE");
        doCache(dds, "RULE/ANSWER/IM");
        doCache(dds, "RULE/ANSWER/PROCESS_WIZARD");
        doCache(dds, "EXCEPTION_LIST/STEM");
        doCache(dds, "SPELLCHECK_LIST");

        // Update ontology domain data.
        dds = context.ontologyDomainDataService();
        dds.clearCache(".");
        doCache(dds, "CLUSTER");
        doCache(dds, "CONCEPT");
        doCache(dds, "SYNSET");
    }

    // Walks all items of the given type so that they get loaded into the cache.
    protected void doCache (DomainDataService dds, String type) throws Exception {
        // Iterating is enough to load the items; each value is discarded. A null iterator, meaning
        // nothing to load for that type, is skipped.
        Iterator i = dds.getAll(type);
        if (i != null) {
            while (i.hasNext()) {
                i.next();
            }
        }
    }

    /**
     * Default check that always allows marking the revision synchronizable.
     */
    protected boolean validateForSynchronizable() {
        return true;
    }

    /**
     * Runs the task from the command line.
     */
    public static void main(String[] args) throws Exception {
        // Runs the task with a fresh TaskStatus and the process arguments.
        MarkTask st = new MarkTask();
        TaskStatus status = new TaskStatus();
        st.run(status, args);
    }
}
