/*
 * Command-line task that moves an application's revision data between instance environments. run
 * parses its arguments in stages against separate option groups, switches to the named
 * application's execution context if needed, and then asks a RevisionManager to build bundles for
 * a runtime revision. Those bundles are either pushed to a remote instance in a later environment,
 * zipped into one file, or, for unbundle, read back from such a zip and applied locally. Two
 * helpers write and read the XML description of the bundles that travels as the first entry of the
 * zip. The prior context is restored and run down in every case.
 */
package com.renrevia.revision;

import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.Instance;
import com.renrevia.infra.InstanceEnvironment;
import com.renrevia.infra.RemoteApplication;
import com.renrevia.infra.RemoteInstance;
import com.renrevia.infra.trnsp.TransportNoApplicationException;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.job.IExtendedUsageTaskRunner;
import com.renrevia.scheduler.job.TaskOptions;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.Zip;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.io.TransferFile;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class PropagateTask extends TaskOptions implements IExtendedUsageTaskRunner, ILogConstants {
  private static final long serialVersionUID = 8100;
  /**
   * Zip entry name for the serialized bundles node. buildRevisionBundleNodesFile's output is
   * stored under it at index 0 of the zip, and readBundlesNodeFile looks for it in the unpacked
   * directory.
   */
  static final String BUNDLE_NODES_FILE_NAME = "_bundleNodes.dat";
  /**
   * Passed to the revision manager as the directory argument when the repository option integrates
   * shared dictionary changes.
   */
  public static final String DIRECTORY_PREFIX = "dictionary/rules";
  
  static {
    final String RCS_ID = "$Id: PropagateTask.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
  }
  final static Option _listBundlesOption = SynchTask._listBundlesOption;
  /**
   * Option groups that run parses in separate stages. The usage text prints operations, misc
   * options and general options as separate sections.
   */
  final static Options _operationOptions = new Options();
  /**
   * Holds the operation options plus help and is what run actually parses the operation stage
   * against, so help is accepted but not listed in the usage text.
   */
  final static Options _allOperationOptions = new Options();
  final static Options _generalOptions = new Options();
  final static Options _optionsOptions = new Options();
  final static Options _distributedOptions = new Options();
  
  static final Option _unbundleOption;
  static final Option _bundleOption;
  static final Option _repositoryOption;
  static final Option _serviceOption;
  static {
    
    _unbundleOption = new Option("u", "unbundle", true, "Unbundle the propagation data and apply the changes.");
    _unbundleOption.setOptionalArg(false);
    _unbundleOption.setArgName("bundle");
    _unbundleOption.setArgs(1);

    _bundleOption = new Option("n", "bundle", true, "Bundle the propagation data into a single file.");
    _bundleOption.setOptionalArg(false);
    _bundleOption.setArgName("bundle");
    _bundleOption.setArgs(1);
    
    _serviceOption = new Option("s", "service", true, "List of services to propagate.");
    _serviceOption.setOptionalArg(false);
    _serviceOption.setArgName("service");
    _serviceOption.setArgs(1);
    
    _repositoryOption = new Option("p", "repository", false, "Make dictionary changes in shared repository available.");

    // The distributed option also sits in the general group, so it is accepted whether it comes
    // first or among the trailing general options.
    _distributedOptions.addOption(_distributedOption); // Special distributed option, parsed first.
    
    _generalOptions.addOption(_instanceOption);
    _generalOptions.addOption(_applicationOption);
    _generalOptions.addOption(_environmentOption);
    _generalOptions.addOption(_distributedOption);

    _operationOptions.addOption(_createOption);
    _operationOptions.addOption(_propagateOption);
    _operationOptions.addOption(_bundleOption);
    _operationOptions.addOption(_unbundleOption);
    _operationOptions.addOption(_repositoryOption);

    _optionsOptions.addOption(_devcleanupOption);
    _optionsOptions.addOption(_listBundlesOption);
    _optionsOptions.addOption(_revisionOption);
    _optionsOptions.addOption(_serviceOption);
    
    _allOperationOptions.addOption(_createOption);
    _allOperationOptions.addOption(_propagateOption);
    _allOperationOptions.addOption(_helpOption);
    _allOperationOptions.addOption(_bundleOption);
    _allOperationOptions.addOption(_unbundleOption);
    _allOperationOptions.addOption(_repositoryOption);

  }

  /**
   * Builds the usage text in memory with an 80-column HelpFormatter. It prints a synopsis in group
   * order and then one indented section per group.
   */
  public String getUsage() {
    HelpFormatter hf = new HelpFormatter();
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    String cmdLine = "( " + formatAny(_operationOptions) + " " + formatAny(_optionsOptions) + " ) " +
      formatAny(_generalOptions);
    hf.printUsage(pw, 80, "Propagate: " + cmdLine);

    hf.printWrapped(pw, 80, "Operations: If no operation is specified, "
      + "the application data is bundled up and applied to other environment.");
    hf.printOptions(pw, 80, _operationOptions, 2, 2);

    hf.printWrapped(pw, 80, "General:");
    hf.printOptions(pw, 80, _generalOptions, 2, 2);

    hf.printWrapped(pw, 80, "Misc:");
    hf.printOptions(pw, 80, _optionsOptions, 2, 2);

    pw.flush();
    return sw.toString();
  }

  public Options getTaskOptions() {
    return null;
  }

  /**
   * Parsing runs in four stages: distributed, operations, misc options, then general. Each stage
   * passes its leftover arguments to the next, and all but the last stop at the first token they
   * do not know. Options are therefore expected in that group order, and anything left after the
   * general stage is rejected. Once parsing is done, at most one of propagate, unbundle or bundle
   * runs, in that priority. Repository update, bundle creation and dev cleanup run around it as
   * the flags ask.
   */
  public void run(TaskStatus status, String[] params)
    throws Exception {

    String application = null;
    String instanceName = null;
    InstanceEnvironment env = null;
    // -1 means no revision was given on the command line; the runtime revision is filled in later.
    int revision = -1;

    boolean devcleanup = false;
    boolean create = false;
    boolean propagate = false;
    boolean bundle = false;
    boolean unbundle = false;
    boolean repositoryUpdate = false;
    
    File bundleFile = null;
    
    // Receives the created bundles node when the list-bundles option is set. closeListWriter is
    // true only for a file target, so standard output is flushed but never closed.
    PrintWriter listWriter = null;
    boolean closeListWriter = false;

    // Stays null unless the service option names at least one non-blank service; null means every
    // propagation service is used.
    List cliServiceNames = null;

    // Comma-separated long names of the operations seen, for example "create, bundle". It is only
    // logged.
    String operations = "";
    String options = "";
    
    // Kept outside the try so the parse-error handlers can report which option was being processed
    // when parsing failed.
    Option o = null;
    String opt = null;
    try {
      BasicParser parser = new BasicParser();
      CommandLine commandLine = parser.parse(_distributedOptions, params, true);
      commandLine = parser.parse(_allOperationOptions, commandLine.getArgs(), true);
      Option[] found = commandLine.getOptions();
      for (int i = 0; i < found.length; i++) {
        o = found[i];
        opt = o.getOpt();
        if (opt.equals(_createOption.getOpt())) { 
          create = true;
        } else if (opt.equals(_propagateOption.getOpt())) {
          propagate = true;
        } else if (opt.equals(_bundleOption.getOpt())) {
          bundle = true;
          // Bundle and unbundle both store their file here through the execution context's
          // data-file lookup. If both are given, the later one on the command line decides the
          // path.
          bundleFile = Execution.context().getDataFile(o.getValue());
        } else if (opt.equals(_unbundleOption.getOpt())) {
          unbundle = true;
          bundleFile = Execution.context().getDataFile(o.getValue());
        } else if (opt.equals(_helpOption.getOpt())) {
          System.out.println(getUsage());
          return;
        } else if (opt.equals(_repositoryOption.getOpt())) {
          repositoryUpdate = true;
        }
        
        if (operations.length() > 0) {
          operations += ", ";
        }
        operations += o.getLongOpt();
      }
      
      // With no operation, the default is create plus propagate. Giving only the repository option
      // suppresses this default.
      if (!create && !propagate && !bundle && !unbundle && !repositoryUpdate) {
        create = true;
        propagate = true;
      }
      
      o = null;
      opt = null;
      commandLine = parser.parse(_optionsOptions, commandLine.getArgs(), true);
      found = commandLine.getOptions();
      for (int i = 0; i < found.length; i++) {
        o = found[i];
        opt = o.getOpt();
        if (opt.equals(_listBundlesOption.getOpt())) {
          String tmp = commandLine.getOptionValue(opt);
          // "-" sends the listing to standard output with a plain XML declaration. Any other value
          // is a file path that is written as UTF-8 and closed in the finally block.
          if (tmp.equals("-")) {
            listWriter = new PrintWriter(new OutputStreamWriter(System.out));
            listWriter.println("<?xml version=\"1.0\"?>");
          } else {
            File f = new File(tmp);
            listWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8")));
            closeListWriter = true;
            listWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
          }
        } else if (opt.equals(_revisionOption.getOpt())) {
          try {
            revision = Integer.parseInt(commandLine.getOptionValue(opt));
          } catch (NumberFormatException ex) {
            throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE", new Object[] {opt, commandLine.getOptionValue(opt)});
          }
          // An explicit revision must be a positive integer; for example "0" or "-3" is rejected
          // here, and "abc" is rejected by the catch above.
          if (revision <= 0) {
            throw new SchedulerException("ILLEGAL_ARGUMENT_VALUE", new Object[] {opt, new Integer(revision)});
          }
        } else if (opt.equals(_devcleanupOption.getOpt())) {
          devcleanup = true;
        } else if (opt.equals(_serviceOption.getOpt())) {
          String tmp = commandLine.getOptionValue(opt);
          // The value is split on commas, trimmed, and empty pieces are dropped. For example " a,
          // ,b" gives [a, b]. A value with no names leaves cliServiceNames null.
          if (tmp != null && tmp.length() > 0) {
            cliServiceNames = new ArrayList();
            StringTokenizer st = new StringTokenizer(tmp, ",");
            while (st.hasMoreTokens()) {
              String token = st.nextToken().trim();
              if (token.length() > 0) {
                cliServiceNames.add(token);
              }
            }
          }
        } 
        
      }
      
      o = null;
      opt = null;
      // The final stage parses without stopping at unknown tokens, so unrecognized leftovers end
      // up in getArgs and are rejected below.
      commandLine = parser.parse(_generalOptions, commandLine.getArgs());
      found = commandLine.getOptions();
      for (int i = 0; i < found.length; i++) {
        o = found[i];
        opt = o.getOpt();
        if (opt.equals(_instanceOption.getOpt())) {
          instanceName = commandLine.getOptionValue(opt);
        } else if (opt.equals(_applicationOption.getOpt())) {
          application = commandLine.getOptionValue(opt);
        } else if (opt.equals(_environmentOption.getOpt())) {
          String tmp = commandLine.getOptionValue(opt);
          env = InstanceEnvironment.decode(tmp);
        } else if (opt.equals(_devcleanupOption.getOpt())) {
          devcleanup = true;
        }
      }

      // When not given, application and instance default to the names of the current execution
      // context and its instance.
      if (application == null) {
        application = Execution.context().getRawName();
      }

      if (instanceName == null) {
        instanceName = ArchExecution.context().getInstance().getRawName();
      }

      String[] unparsedArgs = commandLine.getArgs();
      if (unparsedArgs.length > 0) {
        throw new SchedulerException("REVISION_PROPAGATE_TASK_UNPARSED_ARGUMENTS", unparsedArgs);
      }

    } catch (NumberFormatException ex) {
      Execution.context().log().event(1, "REVISION_PROPAGATE_TASK_INFO", new Object[] {
          instanceName, application, operations, options, new Integer(revision)});
      throw new RevisionTaskException("REVISION_PROPAGATE_TASK_PARSE_ERROR_WITH_VALUE", new Object[] {
          opt, o.getValue(opt)}, ex);
    } catch (ParseException ex) {
      // The problem is reported with the last option being processed. Its value is included only
      // when that option takes an argument; with no option processed yet, only the parser message
      // is reported.
      Execution.context().log().event(1, "REVISION_PROPAGATE_TASK_INFO", new Object[] {
          instanceName, application, operations, options, new Integer(revision)});
      if (o != null) {
        if (o.hasArg()) {
          throw new RevisionTaskException("REVISION_PROPAGATE_TASK_PARSE_ERROR", new Object[] {
              opt, o.getValue(opt)}, ex);
        } else {
          throw new RevisionTaskException("REVISION_PROPAGATE_TASK_PARSE_ERROR_NO_VALUE", new Object[] {
              opt}, ex);
        }
      } else {
        throw new RevisionTaskException("REVISION_PROPAGATE_TASK_PARSE_ERROR", ex);
      }  

    }
    RevisionManager rm = null;
    ArchExecution currentContext = null;
    // The context in effect on entry. The finally block puts it back whenever run switched to
    // another one.
    ArchExecution priorContext = ArchExecution.context();
    Instance instance = priorContext.getInstance();
    InstanceEnvironment instanceEnvironment = instance.getEnvironment();
    
    try {
      
      // A different application name gets a freshly created execution context that is installed as
      // current. Every later call that uses ArchExecution.context() then works in that
      // application.
      if (!priorContext.getApplication().getRawName().equals(application)) {
        Application newApp = Instance.getInstance().getApplicationByRawName(application);
        // Create a new context....
        currentContext = newApp.createExecutionContext();
        ArchExecution.setContext(currentContext);
        priorContext.log().event(2, "SWITCHING_TO_APPLICATION", application);
        currentContext.log().event(2, "SWITCHED_TO_APPLICATION", application);
      } else {
        currentContext = priorContext;
      }
      
      rm = currentContext.revisionManager(ExecutionMode.SYNCHRONIZATION);

      // Without an explicit revision the manager's runtime revision is used. An explicit one must
      // be a runtime revision, or the task stops before any work is done.
      if (revision <= 0) {
        revision = rm.getRuntimeRevision();
      } else if (!rm.isRuntimeRevision(revision)) {
        throw new RevisionTaskException("REVISION_PROPAGATE_TASK_NOT_RUNTIME_REVISION", new Object[] {new Integer(revision)});
      }
      
      currentContext.log().event(2, "REVISION_PROPAGATE_TASK_INFO", new Object[] {
          instanceName, application, operations, options, new Integer(revision)});

      List servicesList = currentContext.getApplication().getPropagationServiceNameOrder();
      // A set copy of the ordered service list, narrowed below to the services named on the
      // command line and then handed to createBundles.
      HashSet services = new HashSet(servicesList);
      
      Node bundlesNode = null;
      
      if (cliServiceNames != null) {
        
        // Restrict the services to the ones named on the command line
        List checkNames = new ArrayList();
        checkNames.addAll(cliServiceNames);
        checkNames.retainAll(servicesList);
        
        // Only known names survive retainAll, so a size mismatch means at least one name is
        // unknown. For example, names [a, x] against services [a, b] leave [a], 1 differs from 2,
        // and removeAll leaves [x] to be reported as unknown.
        if (checkNames.size() != cliServiceNames.size()) {
          // Non-unique set or some elements are missing
          cliServiceNames.removeAll(checkNames);
          throw new RevisionTaskException("REVISION_PROPAGATE_TASK_UNKNWON_SERVICE_NAMES", new Object[] {cliServiceNames});
        }
        services.retainAll(cliServiceNames);
      }

      // Integrates shared repository dictionary changes as their own revision. The steps run in
      // order: create the revision, create the dictionary service data, delete the returned file,
      // mark the revision complete, then run down the manager and the log. This happens before any
      // bundle work that the other flags request.
      if (repositoryUpdate){
        final String message = "Integrating all dictionary changes from the repository into the current instance.";
        rm.createRevision(message);
        final File tmp = rm.create("dictionaryService", DIRECTORY_PREFIX, message, true);
        tmp.delete();
        rm.markComplete("Dictionary changes have been integrated. This will trigger full reindeing of the content.");
        rm.rundown();
        currentContext.log().event(2, "PROPAGATED_CENTRAL_REPOSITORY_CHANGES");
        currentContext.log().rundown();
      }
      
      // bundlesNode is filled only here. The propagate and bundle branches below read it, so it
      // is built whenever create, bundle or propagate is set. Unbundle instead reads the node
      // from the zip.
      if (create || bundle || propagate) {
        
        // A null result means the chosen revision has no new content for the selected services,
        // and the task fails instead of propagating or zipping nothing.
        bundlesNode = rm.createBundles(status, revision, services);
        if (bundlesNode == null) {
          // No new content in the calculated revision
          throw new SchedulerException("REVISION_PROPAGATE_NO_BUNDLES");
        }

        // The listing is written only when create is among the operations, even if the option was
        // given.
        if (create && listWriter != null) {
          listWriter.print(bundlesNode);
          listWriter.flush();
        }
               
      }
      
      // Propagate is checked first, so if several transfer operations are set, only one of
      // propagate, unbundle or bundle runs, in that priority.
      if (propagate) {
        if (env == null) {
          throw new SchedulerException("REVISION_PROPGATE_TASK_NO_ENVIORNMENT");
        }

        // The target must be a later environment than this instance's, compared by id. For
        // example, from id 1 a target of id 2 is accepted, while a target of 1 or 0 is rejected.
        if (instanceEnvironment.getId() >= env.getId()) {
          throw new SchedulerException("REVISION_PROPAGATE_TASK_BAD_TARGET_ENVIRONMENT", new Object[] {instanceEnvironment, env});  
        }
        
        RemoteInstance ri = currentContext.getInstance().getRemoteInstance(env, null, instanceName);
        RemoteApplication ra = ri.getRemoteApplication(application);
        if (ra == null) {
          throw new SchedulerException("REVISION_PROPAGTE_TASK_REMOTE_INSTANCE_CONNECT_FAILURE", new Object[] {instanceName});
        }

        RevisionManager remoteManager = (RevisionManager) ra.locate("revisionManager");

        // Services that have no data in them are dropped from the map below.
        
        LinkedHashMap services2BundleMap = new LinkedHashMap();
        for (int i = 0; i < servicesList.size(); i++) {
          services2BundleMap.put(servicesList.get(i), null);
        }
        
        List serviceNodes = bundlesNode.children("service");
        for (int i = 0; i < serviceNodes.size(); i++) {
          String directory = "";
          Node serviceNode = (Node) serviceNodes.get(i);
          String serviceName = serviceNode.getAttribute("name");
          List relativePathNodes = serviceNode.children("relativePath");
          List ftws = new ArrayList(relativePathNodes.size());
          // Several relative paths must be paired by index with the same number of entry nodes,
          // each giving the target directory for its file. A single path may have no entry, in
          // which case the directory stays empty.
          if (relativePathNodes.size() > 1) {
            List entryNodes = serviceNode.children("entry");
            if (relativePathNodes.size() != entryNodes.size()) {
              throw new RevisionException("INCONSISTENT_PROPAGATION_DATA", new Object[] {serviceName, serviceNode.toString()});
            }
            for (int k = 0; k < relativePathNodes.size(); k++) {
              Node relativePathNode = (Node) relativePathNodes.get(k);
              String relativePath = relativePathNode.getText();
              Node entryNode = (Node) entryNodes.get(k);
              Node directoryNode = entryNode.child("directory");
              directory = directoryNode.getText();
              // Bundle files are resolved against the local instance's data area and must be
              // readable before anything is sent to the remote manager.
              File f = instance.getDataFile(relativePath);
              if (!f.canRead()) {
                throw new RevisionException("BUNDLE_DOES_NOT_EXIST", new Object[] {serviceName, f.getAbsolutePath()});
              }
              FileTransferWrapper ftw = new TransferFile(f, directory);
              ftws.add(ftw);
            }
          } else if (relativePathNodes.size() == 1) {
            Node relativePathNode = (Node) relativePathNodes.get(0);
            String relativePath = relativePathNode.getText();
            Node entryNode = serviceNode.child("entry");
            if (entryNode != null) {
              Node directoryNode = entryNode.child("directory");
              directory = directoryNode.getText();
            }
            File f = instance.getDataFile(relativePath);
            if (!f.canRead()) {
              throw new RevisionException("BUNDLE_DOES_NOT_EXIST", new Object[] {serviceName, f.getAbsolutePath()});
            }
            FileTransferWrapper ftw = new TransferFile(f, directory);
            ftws.add(ftw);
          } else {
            // A service node without relative paths has no data; its key keeps the null value and
            // is removed below.
            continue;
          }
          services2BundleMap.put(serviceName, ftws);
        }
        for (int i = 0; i < servicesList.size(); i++) {
          String serviceName = (String) servicesList.get(i);
          if (services2BundleMap.get(serviceName) == null) {
            services2BundleMap.remove(serviceName);
          }
        }
        
        try {
          // The local environment's name is passed as the source of the propagation. When the
          // target is busy, the status message is set before the exception is rethrown.
          remoteManager.propagateBundles(instanceEnvironment.getName(), services2BundleMap);
        } catch (RevisionApplicationInUseException ex) {
          status.setMessage("Unable to propagate to environemnt " + env.getName() + 
            ", since target scheduler is processing tasks for application " + application + "!");
          throw ex;
        }
        
      } else if (unbundle) {
        // A fixed scratch directory under the instance temp directory is wiped and recreated on
        // each unbundle, so files from an earlier run cannot be mistaken for bundle files.
        File tempDirectory = new File(currentContext.getInstance().getTempDirectory(), "prop-temp");
        if (tempDirectory.exists()) {
          FileUtils.deleteRecursively(tempDirectory);
        }
        tempDirectory.mkdirs();
        Zip.unzip(bundleFile, tempDirectory);
        
        LinkedHashMap services2BundleMap = new LinkedHashMap();
        for (int i = 0; i < servicesList.size(); i++) {
          services2BundleMap.put(servicesList.get(i), null);
        }
        
        // In unbundle mode the bundles node comes from the zip, not from createBundles, so the
        // services and files follow what was bundled on the source instance.
        bundlesNode = readBundlesNodeFile(tempDirectory);
        
        List serviceNodes = bundlesNode.children("service");
        for (int i = 0; i < serviceNodes.size(); i++) {
          String directory = "";
          Node serviceNode = (Node) serviceNodes.get(i);
          String serviceName = serviceNode.getAttribute("name");
          List relativePathNodes = serviceNode.children("relativePath");
          List ftws = new ArrayList(relativePathNodes.size());
          if (relativePathNodes.size() > 1) {
            List entryNodes = serviceNode.children("entry");
            if (relativePathNodes.size() != entryNodes.size()) {
              throw new RevisionException("INCONSISTENT_PROPAGATION_DATA", new Object[] {serviceName, serviceNode.toString()});
            }
            for (int k = 0; k < relativePathNodes.size(); k++) {
              Node entryNode = (Node) entryNodes.get(k);
              Node directoryNode = entryNode.child("directory");
              directory = directoryNode.getText();
              // File names mirror the bundle branch's naming. The first file of a service is
              // name.dat and later ones get a "--k" suffix, so three files for service x are read
              // as x.dat, x--1.dat and x--2.dat. The relativePath texts are not used here, only
              // their count.
              File f = new File(tempDirectory, serviceName + (k == 0 ? "" : "--" + k) + ".dat");
              if (!f.canRead()) {
                throw new RevisionException("BUNDLE_DOES_NOT_EXIST", new Object[] {serviceName, f.getAbsolutePath()});
              }
              FileTransferWrapper ftw = new TransferFile(f, directory);
              ftws.add(ftw);
            }
          } else if (relativePathNodes.size() == 1) {
            Node entryNode = serviceNode.child("entry");
            if (entryNode != null) {
              Node directoryNode = entryNode.child("directory");
              directory = directoryNode.getText();
            }
            File f = new File(tempDirectory, serviceName + ".dat");
            if (!f.canRead()) {
              throw new RevisionException("BUNDLE_DOES_NOT_EXIST", new Object[] {serviceName, f.getAbsolutePath()});
            }
            FileTransferWrapper ftw = new TransferFile(f, directory);
            ftws.add(ftw);
          } else {
            continue;
          }
          services2BundleMap.put(serviceName, ftws);
        }
        for (int i = 0; i < servicesList.size(); i++) {
          if (services2BundleMap.get(servicesList.get(i)) == null) {
            services2BundleMap.remove(servicesList.get(i));
          }
        }
        
        try {
          // Installed through the local revision manager with "MANUAL" as the source, where
          // propagate uses the source environment name.
          rm.propagateBundles("MANUAL", services2BundleMap);
        } catch (RevisionApplicationInUseException ex) {
          status.setMessage("Unable to install propagation bundle, since the scheduler is processing tasks for application " + application + "!");
          throw ex;
        }
        
      } else if (bundle) {
        List files = new ArrayList();
        List names = new ArrayList();
        List serviceNodes = bundlesNode.children("service");
        for (int i = 0; i < serviceNodes.size(); i++) {
          Node serviceNode = (Node) serviceNodes.get(i);
          String serviceName = serviceNode.getAttribute("name");
          List relativePaths = serviceNode.children("relativePath");
          for (int k = 0; k < relativePaths.size(); k++) {
            Node relativePathNode = (Node) relativePaths.get(k);
            String relativePath = relativePathNode.getText();
            File f = instance.getDataFile(relativePath);
            if (!f.canRead()) {
              throw new RevisionException("BUNDLE_DOES_NOT_EXIST", new Object[] {serviceName, f.getAbsolutePath()});
            }
            // Zip entry names follow the same scheme that unbundle expects, such as svc.dat,
            // svc--1.dat and so on, per service.
            names.add(serviceName + (k == 0 ? "" : "--" + k) + ".dat");
            files.add(f);
          }
        }
        File revisionBundleNodesFile = buildRevisionBundleNodesFile(bundlesNode);
        // The bundles description is inserted at index 0 in both lists so names and files stay
        // paired and the description becomes the first zip entry. The temporary file is deleted
        // once the zip is written.
        names.add(0, BUNDLE_NODES_FILE_NAME);
        files.add(0, revisionBundleNodesFile);
        Zip.zip(bundleFile, names, files, 0);
        revisionBundleNodesFile.delete();
      }
      
      // Dev cleanup runs only together with create, after whichever transfer operation ran.
      if (create && devcleanup) {
        rm.cleanup(status, revision);
      }

      status.setSuccess();
    } catch (TransportNoApplicationException ex) {
      status.setFailed();
      Execution.context().log().event(1, "REVISION_PROPAGATE_TASK_INFO", new Object[] {
          instanceName, application, operations, options, new Integer(revision)});
      throw new RevisionTaskException("REVISION_APPLICATION_NOT_DEPLOYED", new Object[] {application}, ex);
    } finally {
      if (closeListWriter) {
        listWriter.close();
      }
      // Only a context created by this run is run down and replaced by the prior one. The
      // following rundown then applies to whichever context is current after that restore.
      if (currentContext != null && currentContext != priorContext) {
        currentContext.rundown();
        ArchExecution.setContext(priorContext);
      }
      
      Execution.context().rundown();
      }
    }
  
  /**
   * Writes the bundles node, with a UTF-8 XML declaration, to a new temp file of the execution
   * context and returns it. The caller deletes the file after zipping. A write failure becomes a
   * RevisionException, and a failure while closing is ignored.
   */
  protected File buildRevisionBundleNodesFile(Node bundlesNode) throws RevisionException {
    File rc = null;
    BufferedWriter bw = null;
    try {
      rc = Execution.context().createTempFile();
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(rc), "UTF-8"));
      bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
      bw.write(bundlesNode.toString());
    } catch (IOException ex) {
      throw new RevisionException("UNABLE_TO_WRITE_PROP_BUNDLE_NODES", ex);
    } finally {
      if (bw != null) {
        try {
          bw.close();
        } catch (IOException ex) {
          // ignore close failure
        }
      }
    }
    return rc;
  }
  
  /**
   * Parses the bundles description that the bundle operation stored under BUNDLE_NODES_FILE_NAME
   * in the given unpacked directory. A missing or unreadable file and malformed XML become
   * separate RevisionExceptions that carry the absolute path.
   */
  Node readBundlesNodeFile(File directory) 
    throws RevisionException {
    
    Node rc = null;
    BufferedReader br = null;
    
    File nodesBundleFile = new File(directory, BUNDLE_NODES_FILE_NAME);  
    
    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(nodesBundleFile), "UTF-8"));
      NodeBuilder nb = new NodeBuilder();
      rc = (Node) nb.process(br);
    } catch (NodeBuilderException ex) {
      throw new RevisionException("UNABLE_TO_PARSE_NODES_BUNDLE", new Object[] {
          nodesBundleFile.getAbsolutePath()}, ex);
    } catch (IOException ex) {
      throw new RevisionException("UNABLE_TO_READ_NODES_BUNDLE", new Object[] {
          nodesBundleFile.getAbsolutePath()}, ex);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException ex) {
          // ignore close failure
        }
      }
    }
    return rc;
  }
  
  /**
   * Runs the task directly with the given arguments and a fresh TaskStatus.
   */
  public static void main(String[] args) throws Exception {
    PropagateTask st = new PropagateTask();
    TaskStatus status = new TaskStatus();
    st.run(status, args);
  }
}
