package com.renrevia.scheduler.job;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public abstract class TaskOptions {

  static {
    String versionString = "$Id: TaskOptions.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
    versionString = versionString; // to get rid of compiler warnings
  }

  /*
   * Utility to format a --help usage line for the options.
   * It will be of the form [-foo] [-bar] [-bat].
   *
   * @param o - The Options to be formatted.
   * @return - A string describing the options, or the empty string if there are no options.
   */
  public static String formatAny (Options o) {
    // Example: options -a and -h give "[-a] [-h]"; no options give "".
    return formatAny ((Option[]) o.getOptions ().toArray(new Option[0]));
  }

  public static String formatAny (Option[] os) {
    String rc = "" ;

    for (int i = 0 ; i < os.length ; ++i) {
      if (i != 0) { rc += " "; }
      rc += "[" + formatOption (os[i]) + "]" ;
    }
    return rc;
  }


  /*
   * Utility to format a --help usage line for the options.
   * It will be of the form {[ -foo | -bar ]...}.
   *
   * @param o - The Options to be formatted.
   * @return - A string describing the options.
   */
  public static String formatOneOrMany (Options o) {
    // Example: -a and -h give "{[ -a | -h ]...}"; no options give "{[ ]...}".
    return formatOneOrMany ((Option[]) o.getOptions ().toArray(new Option[0]));
  }

  public static String formatOneOrMany (Option[] os) {
    String rc = "{[" ;

    for (int i = 0 ; i < os.length ; ++i) {
      if (i != 0) { rc += " |"; }
      rc += " " + formatOption (os[i]) ;
    }
    rc += " ]...}";
    return rc;
  }

  /*
   * Utility to format a --help usage line for the options.
   * It will be of the form ( -foo | -bar ).
   *
   * @param o - The Options to be formatted.
   * @return - A string describing the options.
   */
  public static String formatOne (Options o) {
    // Example: -a and -h give "( -a | -h )"; no options give "( )".
    return formatOne ((Option[]) o.getOptions ().toArray(new Option[0]));
  }

  public static String formatOne (Option[] os) {
    String rc = "(" ;

    for (int i = 0 ; i < os.length ; ++i) {
      if (i != 0) { rc += " |"; }
      rc += " " + formatOption (os[i]) ;
    }
    rc += " )";
    return rc;
  }

  /*
   * Utility to format an option character with optional argument for display
   * to a user in a unix man page format.
   *
   * @param o - the option to be formatted.
   * @return - the formatted option
   */
  public static String formatOption(Option o) {
    // Only the short name is printed, e.g. "-r<nbsp><revision>". Angle brackets mark a required
    // argument and square brackets an optional one.
    String rc = "-" + o.getOpt();

    // Only the short option name is shown.

    if (o.hasArg ()) {
      if (o.hasOptionalArg()) {
        // A non-breaking space keeps the option and its argument on one line when usage text
        // wraps.
        rc += nbsp + "[" + o.getArgName() + "]";
      }
      else {
        rc += nbsp + "<" + o.getArgName() + ">";
      }
    }

    return rc;
  }

  public static final Option _instanceOption;
  public final static Option _synchGroupOption;

  static {
    _instanceOption = new Option ("I", "instance", true,
                                   "Instance to use.");
    // The argument is required, and exactly one value is taken.
    _instanceOption.setOptionalArg (false);
    _instanceOption.setArgName ("instance-name");
    _instanceOption.setArgs (1);
  } // _instanceOption

  static {
    _synchGroupOption = new Option ("G", "synchGroup", true,
                                   "SynchGroup to use.");
    _synchGroupOption.setOptionalArg (false);
    _synchGroupOption.setArgName ("synch-group-name");
    _synchGroupOption.setArgs (1);
  } // _synchGroupOption

  public final static Option _applicationOption;

  static {
    _applicationOption = new Option ("A", "application", true,
                                     "Application name.");
    _applicationOption.setOptionalArg (false);
    _applicationOption.setArgName ("application-name");
    _applicationOption.setArgs (1);
  } // _applicationOption

  public final static Option _environmentOption;

  static {
    _environmentOption = new Option ("E", "environment", true,
                                     "Target environment name.");
    _environmentOption.setOptionalArg (false);
    _environmentOption.setArgName ("target-environment-name");
    _environmentOption.setArgs (1);
  } // _environmentOption
  
  public static final Option _archiveOption = 
      new Option("a", "archive", false,
              "Archive the data files."); 
  
  public final static Option _distributedOption;
  
  static {
    // The argument is optional, so "-i" alone is accepted; the value is given as true or false.
    _distributedOption = new Option ("i", "distributed", true,
    "For the distributed environment");
    _distributedOption.setArgName ("true | false ");
    _distributedOption.setOptionalArg (true);
    _distributedOption.setValueSeparator (' ');
    _distributedOption.setRequired (false);
    _distributedOption.setArgs (1);
  }
  
  public final static Option _createOption =
    new Option ("g", "generate", false,
                "Generate synch data.");

  public final static Option _installOption =
    new Option ("p", "publish", false,
                "Publish synch data.");

  public final static Option _propagateOption =
    new Option ("o", "propagate", false,
                "Propagate application state to another environment.");

  public final static Option _rollbackOption =
    new Option ("b", "rollback", false,
                "Rollback production instance to prior runtime revision.");
  
  /**
   * This option has a two-character short name, "bf".
   */
  public final static Option _forcedRollbackOption =
                    new Option ("bf", "rollback-with-force", false,
                                "Rollback production instance to prior runtime revision ignoring failures.");

  public final static Option _cleanupOption =
    new Option ("c", "cleanup", false,
                "Production cleanup.");

  public static final Option _cleanupKeepOption;
 static {
   // Takes one value, the count of revisions to keep, and may be left out.
   _cleanupKeepOption = new Option ("k", "cleanup-keep", true,
     "The number of revertable revisions to keep for rutime.");
   _cleanupKeepOption.setRequired (false);
   _cleanupKeepOption.setArgs(1);
 }

  public final static Option _devcleanupOption =
  new Option ("C", "devcleanup", false,
               "Development cleanup.");

  public static final Option _devcleanupKeepOption;
  static {
    _devcleanupKeepOption = new Option ("K", "devcleanup-keep", true,
      "The number of revertable revisions to keep for content processing.");
    _devcleanupKeepOption.setRequired (false);
    _devcleanupKeepOption.setArgs(1);
  }

  public final static Option _allAtOnceOption =
    new Option ("O", "redeployAllAtOnce", false,
                "Redeploy application only after all instance have received data.");

  public final static Option _revisionOption =
    new Option ("r", "revision", true,
                "Revision to process.");

  static {
    _revisionOption.setOptionalArg (false);
    _revisionOption.setArgName ("revision");
    _revisionOption.setArgs(1);
  } // _revisionOption (static initialization)
  
    public final static Option _helpOption =
    new Option ("h", "help", false,
                "Show this usage information.");
    
    /**
     * Used by formatOption between an option and its argument name.
     */
    public static final char nbsp = '\u00A0';
    public final static Option _collectionsOption =
    new Option ("c", "collection", true,
                "The collection name(s) to process");
    static {
    	// Values are split on commas, up to 1024 collections, or the word "all" is given.
    	_collectionsOption.setArgName ("collection(s) name (comma separated list) | all");
    	_collectionsOption.setOptionalArg (false);
    	_collectionsOption.setValueSeparator (',');
    	_collectionsOption.setRequired (false);
    	// The 1024 limit caps how many comma-separated collection names one option can carry.
    	_collectionsOption.setArgs (1024);
    } 
    
    public final static Option _synchronizableOption =
    new Option ("s", "synchronizable", false,
                "Whether to mark revision as synchronizable on success.");
    
    public final static Option _redeployOption =
    new Option ("d", "redeploy", false,
                "Whether to redeploy the application.");
    
    
    //subcollection options
    public final static Option _subcollNewDocsOption = new Option(
    "N", "newdocs", true,
    "Should this subcollection task process new documents.");
    static {
      _subcollNewDocsOption.setRequired(false);
      _subcollNewDocsOption.setArgs(1);
    }
    
    public final static Option _subcollNewDocsRangeOption = new Option(
    "R", "range", true,
    "Begin/end range for the new documents.");
    static {
      _subcollNewDocsRangeOption.setRequired(false);
      // Takes two space-separated values, the begin and the end of the range.
      _subcollNewDocsRangeOption.setArgs(2);
      _subcollNewDocsRangeOption.setValueSeparator(' ');
    }
    
    public final static Option _subcollDeletedDocsOption = new Option(
    "D","deldocs", true,
    "Should this subcollection task process deleted documents.");
    static {
      _subcollDeletedDocsOption.setRequired(false);
      _subcollDeletedDocsOption.setArgs(1);
    }

    public final static Option _subcollDeletedDocsCountOption = new Option(
    "T","delcount", true,
    "Count of deleted documents.");
    static {
      _subcollDeletedDocsCountOption.setRequired(false);
      _subcollDeletedDocsCountOption.setArgs(1);
    }
    
    /**
	 * Name used to select all collections
     */
    
    public static final String _allCollections = "<all>";
 
}
