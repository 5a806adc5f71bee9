package com.renrevia.infra;

import com.renrevia.analytics.event.message.SearchEventInfo;
import com.renrevia.analytics.event.message.SearchEventMessage;
import com.renrevia.config.ApplicationConfig;
import com.renrevia.config.BadConfigValueException;
import com.renrevia.config.Config;
import com.renrevia.config.ConfigEmptySourceException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigIOException;
import com.renrevia.config.ConfigRequiredElementsMissingException;
import com.renrevia.config.ConfigStore;
import com.renrevia.config.Key;
import com.renrevia.config.Source;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.client.ClientHelper;
import com.renrevia.infra.gateway.Gateway;
import com.renrevia.infra.gateway.GatewayException;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.management.InstanceView;
import com.renrevia.infra.trnsp.AppInfo;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.Service;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.infra.trnsp.Transport;
import com.renrevia.infra.trnsp.TransportBase;
import com.renrevia.infra.trnsp.TransportClassMismatchException;
import com.renrevia.infra.trnsp.TransportConnectException;
import com.renrevia.infra.trnsp.TransportDuplicateApplicationException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.TransportNoApplicationException;
import com.renrevia.infra.trnsp.TransportNoInstanceException;
import com.renrevia.infra.trnsp.TransportNoServerFoundException;
import com.renrevia.infra.trnsp.TransportNoTransportsException;
import com.renrevia.infra.trnsp.TransportNotFoundException;
import com.renrevia.log.BootstrapLogStoreImpl;
import com.renrevia.log.BootstrapLogWriter;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.LogFormatLocator;
import com.renrevia.log.LogFormatter;
import com.renrevia.log.LogFormatterImpl;
import com.renrevia.log.LogStore;
import com.renrevia.log.LogWriter;
import com.renrevia.log.LogWriterFactory;
import com.renrevia.log.MessageDefinition;
import com.renrevia.navigate.NavigationStore;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionStore;
import com.renrevia.revision.RevisionStoreException;
import com.renrevia.revision.RevisionStoreImpl;
import com.renrevia.spellcheck.SpellCheck;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.util.IReadWriteLock;
import com.renrevia.util.OSType;
import com.renrevia.util.Version;
import com.renrevia.util.crypto.MD5;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.FileBasedLock;
import com.renrevia.util.io.FileBasedLockManager;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.perf.MemoryUtil;
import com.renrevia.util.uuid.UUIDFactory;
import com.renrevia.util.uuid.UUIDGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * As a context, an "instance" is a JVM instance that has a common name, a unique JVM Id, a defined role, and is
 * executing within a common environment. As a context this class provides access to a set of common services,
 * lifetime scoped objects, and the deployed applications.
 */
public class Instance implements Context, ILogConstants {

    /** use the runtime revision for this instance */
    public static final InstanceRoleOperation USE_RUNTIME_REVISION = InstanceRole.USE_RUNTIME_REVISION;

    /** allow starting the instance if no applications were deployed */
    static final InstanceRoleOperation ALLOW_NO_DEPLOYED_APPLICATIONS = InstanceRole.ALLOW_NO_DEPLOYED_APPLICATIONS;

    /** use the revision state */
    public static final InstanceRoleOperation USE_REVISION_STATE = InstanceRole.USE_REVISION_STATE;

    /** administration templates are optional */
    public static final InstanceRoleOperation ADMIN_TEMPLATES_ARE_OPTIONAL = InstanceRole.ADMIN_TEMPLATES_ARE_OPTIONAL;

    /** download logs are enabled */
    public static final InstanceRoleOperation DOWNLOAD_LOGS = InstanceRole.DOWNLOAD_LOGS;

    /** allow instance to start even if the data store is empty */
    public static final InstanceRoleOperation IGNORE_NO_DATA_ERROR = InstanceRole.IGNORE_NO_DATA_ERROR;

    /** use a string data store for rundown */
    public static final InstanceRoleOperation ALLOW_STRING_DATA_STORE = InstanceRole.RUNDOWN_STRING_DATA_STORE;

    /** initialize query worker */
    public static final InstanceRoleOperation INITIALIZE_QUERY_WORKER = InstanceRole.INITIALIZE_QUERY_WORKER;

    /** initialize query service */
    public static final InstanceRoleOperation INITIALIZE_QUERY_SERVICE = InstanceRole.INITIALIZE_QUERY_SERVICE;

    /** data store is for data excerpts only */
    public static final InstanceRoleOperation UDS_EXCERPT_ONLY = InstanceRole.UDS_EXCERPT_ONLY;

    /** register the query worker */
    public static final InstanceRoleOperation REGISTER_QUERY_WORKER = InstanceRole.REGISTER_QUERY_WORKER;

    /** initialize the scheduler */
    public static final InstanceRoleOperation INITIALIZE_SCHEDULER = InstanceRole.INITIALIZE_SCHEDULER;

    /** collection maintenance client */
    public static final InstanceRoleOperation COLLECTION_MAINT_WORK_CLIENT = InstanceRole.COLLECTION_MAINT_WORK_CLIENT;

    /** reload externally managed services */
    public static final InstanceRoleOperation RELOAD_EXTERNALLY_MANAGED_SERVICES =
            InstanceRole.RELOAD_EXTERNALLY_MANAGED_SERVICES;

    /** suppress the unsynchronized data exception */
    public static final InstanceEnvironmentOperation SUPPRESS_UNSYCNHED_DATA_EXCEPTION =
            InstanceEnvironment.SUPPRESS_UNSYCNHED_DATA_EXCEPTION;

    /** store synch bundles */
    public static final InstanceEnvironmentOperation STORE_SYNCH_BUNDLES = InstanceEnvironment.STORE_SYNCH_BUNDLES;

    /** allow custom repository */
    public static final InstanceEnvironmentOperation ALLOW_CUSTOM_REPOSITORY =
            InstanceEnvironment.ALLOW_CUSTOM_REPOSITORY;

    /** initialization of production services */
    static final InstanceOperation INITIALIZE_PRODUCTION_SERVICES = InstanceOperation.INITIALIZE_PRODUCTION_SERVICES;

    /** access to the content store */
    public static final InstanceOperation ACCESS_CONTENT_STORE = InstanceOperation.ACCESS_CONTENT_STORE;

    /** extract user parametrs from question */
    public static final InstanceOperation EXTRACT_USER_PARAMTERS_FROM_QUESTION =
            InstanceOperation.EXTRACT_USER_PARAMTERS_FROM_QUESTION;

    /** Default instance name */
    public static final String DEFAULT_INSTANCE_NAME = "default";

    /** Internal property prefix */
    private static final String PROPERTY_PREFIX = "com.renrevia.infra.";

    /** property to override the config resource */
    private static final String INSTANCE_OVERRIDE_CONFIG_URL_PROPERTY = PROPERTY_PREFIX + "config.url";

    /** system property to override the default instance name */
    private static final String INSTANCE_NAME_PROPERTY = PROPERTY_PREFIX + "instance";

    /** system property to override the environment name */
    private static final String INSTANCE_ENVIRONMENT_PROPERTY = PROPERTY_PREFIX + "environment";

    /** system property to override the instance base directory */
    private static final String INSTANCE_BASE_DIR_PROPERTY = PROPERTY_PREFIX + "baseDirectory";

    /** system property to override the instance install directory */
    private static final String INSTANCE_INSTALL_DIR_PROPERTY = PROPERTY_PREFIX + "installDirectory";

    /** DEfault base directory name */
    private static final String DEFAULT_BASE_DIR = "base";

    /** system property for the instance config id */
    private static final String INSTANCE_CONFIG_ID_PROPERTY = PROPERTY_PREFIX + "config.id";

    /** resource path of the bootstrap configuration */
    private static final String INSTANCE_BOOTSTRAP_CONFIG_URL = "/com/renrevia/config/bootstrap/bootstrap.xml";

    /** The URL for local runtime defaults */
    private static final String INSTANCE_DEFAULTS_CONFIG_URL = "/com/renrevia/config/bootstrap/data.xml";

    /** The URL for local admin overrides of the build in defaults */
    private static final String INSTANCE_ADMIN_CONFIG_URL = "/com/renrevia/config/bootstrap/admin.xml";

    /** CLASSPATH resource for location override of the install file */
    private static final String INSTALL_OVERRIDE_RESOURCE = "/install_override.xml";

    /** The name of the local installation customizations */
    private static final String INSTALLATION_FILE_NAME = "installation.xml";

    /** the name of the local environment file */
    private static final String ENVIRONMENT_FILE_NAME = "env.xml";

    /** The name of the boot strap application. */
    public final static String BOOTSTRAP = "__bootstrap__";

    /** Property to indicate tracking of services */
    private static final String TRACK_SERVICES_PROPERTY = PROPERTY_PREFIX + "trackServices";
    private static final String JMX_DISABLE = PROPERTY_PREFIX + "jmx.disable";

    /** The local instance. */
    private static final Instance current;

    /** Boot strap base */
    private static final Key RUNTIME_BASE_KEY = new Key("instance[]");
    private static final Key RUNTIME_ROLE_KEY = new Key(RUNTIME_BASE_KEY.toString() + ".role");
    private static final Key RUNTIME_BOOTSTRAP_KEY = new Key(RUNTIME_BASE_KEY.toString() + ".bootstrap");
    private static final String RUNTIME_KEY_PREFIX = RUNTIME_BOOTSTRAP_KEY.toString() + ".";

    /** Runtime keys. */
    public static final Key RUNTIME_LOG_WRITER_FACTORY_KEY = new Key(RUNTIME_KEY_PREFIX + "logService");
    private static final Key RUNTIME_LOG_STORE_KEY = new Key(RUNTIME_KEY_PREFIX + "logStore");
    private static final Key RUNTIME_CONFIG_SOURCE_KEY = new Key(RUNTIME_KEY_PREFIX + "configSource");
    private static final Key RUNTIME_DATA_DIR_KEY = new Key(RUNTIME_KEY_PREFIX + "dataDirectory");
    private static final Key RUNTIME_UUID_FACTORY_KEY = new Key(RUNTIME_KEY_PREFIX + "UUIDFactory");
    private static final String RUNTIME_BOOTSTRAP_IMPORT_PREFIX = RUNTIME_KEY_PREFIX + "importedTransport";
    private static final Key RUNTIME_BOOTSTRAP_IMPORT_TRANS =
            new Key(RUNTIME_BOOTSTRAP_IMPORT_PREFIX + ".transport");
    private static final Key RUNTIME_BOOTSTRAP_IMPORT_SVCS = new Key(RUNTIME_BOOTSTRAP_IMPORT_PREFIX + ".service");
    protected static final Key RUNTIME_BOOTSTRAP_DEPLOY_TRANS =
            new Key(RUNTIME_KEY_PREFIX + "deployedTransport");
    private static final Key RUNTIME_BOOTSTRAP_TRANSPORTS =
            new Key(RUNTIME_BASE_KEY.toString() + "transports.transport");
    private static final Key INSTALL_DIR_KEY = new Key("install.home");
    private static final Key BASE_DIR_KEY = new Key("install.base");
    private static final Key INSTALL_INSTANCE_KEY = new Key("install.instanceName");

    /** Synch group keys */
    private static final String SYNCH_GROUP_BASE = "synchGroup";
    private static final String SYNCH_GROUP_PREFIX = SYNCH_GROUP_BASE + "[]";
    private static final Key SYNCH_GROUP_BASE_KEY = new Key(SYNCH_GROUP_BASE);
    private static final Key SYNCH_DEFAULT_GROUP_KEY = new Key("synchronizationdefaults.synchGroup");
    private static final Key FIRST_GATEWAY_KEY = new Key("gateway.gateways[0]");

    /** operating system type */
    private static final OSType osType;
    private static final String[] MS_EXECUTABLE_EXTENSIONS =
            new String[] { "", ".com", ".exe", ".bat", ".cmd" };

    /** name of the instance */
    protected String name;

    /** environment for this isntance */
    protected InstanceEnvironment environment;

    /** role in which this instance is running */
    protected InstanceRole role;

    /** actor information */
    protected String actor;
    protected String actorId;

    protected long startTime;

    /** The log service. */
    protected LogStore logStore;
    /** The write factory */
    protected LogWriterFactory logWriterFactory;
    /** The log writer */
    protected LogWriter log;

    /** Instance event */
    protected EventInstance instanceEvent;

    /** The startup configuration */
    protected Config config;

    /** Bootstrap application */
    protected BootstrapApplication bootApp;

    /** The base data directory. */
    protected File dataDirectory;

    /** The install directory. */
    protected File installDirectory;

    /** The base data directory. */
    protected File baseDirectory;

    /** The environment directory */
    protected File envDirectory;

    /** The application data directory. */
    protected File applicationsDirectory;

    /** instance temporary directory */
    protected File tempDirectory;

    /** The instance - local UUIDs. */
    protected UUIDFactory uuids;

    /** The jvm-wide UUID. */
    protected UUID jvmUUID;

    /** The configuration service. */
    protected ConfigStore cs;

    /** starting gateway / name service */
    protected IGateway gateway;

    /** The revision loader. */
    protected RevisionStore revisionStore;

    /** The navigation checkpoint store */
    protected NavigationStore navigationStore;

    /** The string table service - Managed GLOBALLY across applications */
    protected StringTable stringTable;

    /** These map revision - ApplicationName -> application */
    private HashMap revision2ApplicationMap;

    /** this map map application name -> latest application */
    private HashMap latestApplicationMap;

    /** this map map application full name -> latest application */
    private HashMap fullName2ApplicationMap;

    /** Map of Application -> Execution context */
    private WeakHashMap application2ExecutionMap = new WeakHashMap();

    /** Execution reference to string map */
    private HashMap executionReference2InfoMap = new HashMap();

    /** last execution cleanup time */
    private long nextExecutionClenaupTime;

    /** Flag to track services for leaks. */
    private boolean trackServices = false;

    /** Map of detected services. */
    private HashMap trackServicesMap = new HashMap();

    /** Map of ServiceManager instances. */
    private HashMap serviceManagerMap = new HashMap();

    /** Bootstrap transports */
    private List bootstrapTransports;

    /** Boot store stub info. */
    private Key instanceKey;

    /** map of UUID -> transports. */
    private Map uuid2TransportMap;

    /** Map of name -> transports. */
    private Map name2TransportMap;

    /** Map of key -> Transport */
    private Map key2TransportMap;

    /** list of application names. */
    private List appNames;

    /** map of appname -> appKeyPrefix. */
    private Map appName2AppKeyPrefix;

    /** file based lock manager */
    private FileBasedLockManager fileLockManager = new FileBasedLockManager();

    /** language to log formatter map */
    private HashMap language2LogFormatterMap = new HashMap();

    /** Deployed bootstrap transport. */
    private Transport deployedBootstrapTransport;

    /** The version of the release. */
    private Version releaseVersion;

    /** flag set when shutdown is completed */
    boolean isShutdown;

    static {
        // The whole startup runs once, under the class lock, while Instance is first loaded;
        // getInstance is synchronized on the same class lock, so a caller from another thread
        // blocks until this block has finished.
        synchronized (Instance.class) {
            ClientHelper.assureJDK14();
            try {
                // Loading ExecutionImpl before Execution.clinit makes sure that class is
                // initialized first; a failure is only printed, so startup still goes on.
                Class.forName("com.renrevia.infra.ExecutionImpl");
            } catch (Throwable t) {
                t.printStackTrace();
            }

            com.renrevia.infra.Execution.clinit();
            osType = OSType.detectOSType();
            // The constructor runs the whole bootstrap: it reads the configuration, creates the
            // directories, sets up logging and deploys the transports and applications. Anything
            // it throws fails class initialization, and every later use of Instance in this JVM
            // then fails as well.
            current = new Instance();

            // install the hooks
            Runtime.getRuntime().addShutdownHook(current.new ShutdownThread());

            // initialize runtime services
            current.initializeRuntimeServices();

            // initalize externally managed services
            current.initializeExternallyManagedServiceRMD();

            // begin to serve up JMX beans unless disabled
            String tmp = getProperty(JMX_DISABLE, null);
            // JMX is disabled only when the property parses as true; a missing value, or any value
            // other than "true" ignoring case, deploys the InstanceView.
            if ((tmp != null) && (Boolean.valueOf(tmp).booleanValue())) {
                InfraLogEvents.recordJmxDisabled();
            } else {
                InstanceView.deploy(current);
            }

            // signal the gateway that we are starting up.
            current.signalStartup();
        }
    }

    /** 
     * Get the Instance context.
     *
     * @return instance
     *
     */ 
    public final static synchronized Instance getInstance() {
        // The field is set once in the static block and never reassigned.
        return current;
    }
    
    /**
     * This public form always applies the secondary overrides as well, so it needs baseDirectory
     * and envDirectory to be set already.
     */
    public void applyConfigOverrides(String msg, Config config) throws ConfigException, MalformedURLException {
        applyConfigOverrides(msg, config, false);        
    }
    
    /**
     * Loads the overriding config file (install time specific).
     * 
     * @param msg message prefix
     * @param config configuration to merge into
     * @param firstTime true to skip the secondary overrides
     * @throws ConfigException Config Exception
     * @throws MalformedURLException MalformedURLException
     */
    protected void applyConfigOverrides(String msg, Config config, boolean firstTime) throws ConfigException, MalformedURLException {
        // load the customizations from the distribution with admin customizations   
        URL adminConfigURL = Config.class.getResource(INSTANCE_ADMIN_CONFIG_URL);

        // The admin overrides are merged first, then the install override resource, and then
        // (unless firstTime) the installation, environment and run overrides. Since later merges
        // win, the run-specific URLs have the last word.
        if (adminConfigURL != null) {
            // Early in the constructor log is still null, so progress goes to stdout instead.
            if (log != null) {
                log(2, "LOAD_OVERRIDE_CONFIG", new Object[] {msg, adminConfigURL});
            } else {
                System.out.println(msg + adminConfigURL);
            }

            config.merge(adminConfigURL);
        }

        // load install specific customizations in the form of a resource override
        URL overrideURL = Instance.class.getResource(INSTALL_OVERRIDE_RESOURCE);

        if (overrideURL != null) {
            if (log != null) {
                log(2, "LOAD_OVERRIDE_CONFIG", new Object[] {msg, overrideURL});
            } else {
                System.out.println(msg + overrideURL);
            }
            config.merge(overrideURL);
        }

        // On the first pass baseDirectory and envDirectory are still null, so the file-based
        // overrides are put off until the constructor has worked them out.
        if(!firstTime) {
            this.applySecondaryConfigOverrides(msg, config);
        }
    }       
    
    /**
     * Loads the installation, environment and run specific overrides.
     * 
     * @param msg message prefix
     * @param config configuration to merge into
     * @throws ConfigException Config Exception
     * @throws MalformedURLException MalformedURLException
     */
    protected void applySecondaryConfigOverrides(String msg, Config config) throws ConfigException, MalformedURLException {

        // load the customizations specific to this install 
        File installationFile = new File(baseDirectory, INSTALLATION_FILE_NAME);

        // A file that is missing, is a directory or cannot be read is skipped without error.
        if (installationFile.exists() && (!installationFile.isDirectory()) && installationFile.canRead()) {
            if (log != null) {
                log(2, "LOAD_OVERRIDE_CONFIG", new Object[] {msg, installationFile.getAbsolutePath()});
            } else {
                System.out.println(msg + installationFile.getAbsolutePath());
            }
            config.merge(installationFile.toURI().toURL());
        }

        // load environment customizations specific to this environment
        File envFile = new File(envDirectory, ENVIRONMENT_FILE_NAME);

        if (envFile.exists() && (!envFile.isDirectory()) && envFile.canRead()) {
            if (log != null) {
                log(2, "LOAD_OVERRIDE_CONFIG", new Object[] {msg, envFile.getAbsolutePath()});
            } else {
                System.out.println(msg + envFile.getAbsolutePath());
            }
            config.merge(envFile.toURI().toURL());
        }

        // install.home is the install directory (the desktop tools read webapps/ under it)
        config.merge(INSTALL_DIR_KEY, installDirectory.getPath());

        // load the customizations from this specific run
        String overrideConfig = getProperty(INSTANCE_OVERRIDE_CONFIG_URL_PROPERTY, null);

        // The property takes a comma separated list of URLs, merged in order. A malformed entry
        // throws MalformedURLException, and a URL that cannot be opened ends the load with
        // ConfigIOException.
        if (overrideConfig != null && overrideConfig.length() > 0) {
            StringTokenizer st = new StringTokenizer(overrideConfig, ",");

            while (st.hasMoreTokens()) {
                URL overrideConfigURL = new URL(st.nextToken());

                // load install specific customizations
                if (overrideConfigURL != null) {
                    try {
                        // The stream is opened and closed at once only to check that the URL can
                        // be reached before it is merged.
                        InputStream is = overrideConfigURL.openStream();
                        is.close();

                        if (log != null) {
                            log(2, "LOAD_OVERRIDE_CONFIG", new Object[] {msg, overrideConfigURL});
                        } else {
                            System.out.println(msg + overrideConfigURL);
                        }
                        config.merge(overrideConfigURL);
                    } catch (IOException ex) {
                        throw new ConfigIOException(overrideConfigURL, ex);
                    }
                }
            }
        }
    }   
    
    /**
     * Common method to load the base configuration for this application.
     * 
     * @param appName application name
     * @param msg text
     * @return loader instance
     * @throws ConfigException config exception
     * @throws MalformedURLException malformed URL exception
     */
    private final Config loadBaseConfiguration(String appName, String msg) throws ConfigException, MalformedURLException {
        return this.loadBaseConfiguration(appName, msg, false);
    }        
    
    /**
     * Common method to load the base configuration for the bootstrap.
     * 
     * @param msg text
     * @return loader instance
     * @throws ConfigException config exception
     * @throws MalformedURLException malformed URL exception
     */
    private final Config loadBaseBootstrapConfiguration(String msg) throws ConfigException, MalformedURLException {
        return this.loadBaseConfiguration(null, msg, true);
    }            
    
    /**
     * Common method to load the base configuration for this application.
     * 
     * @param appName application name
     * @param msg text
     * @param secondaryOverrides passed as the first-time flag; true skips the secondary overrides
     * @return loader instance
     * @throws ConfigException config exception
     * @throws MalformedURLException malformed URL exception
     */
    private final Config loadBaseConfiguration(String appName, String msg, boolean secondaryOverrides) throws ConfigException,
            MalformedURLException {
    	// Order: data.xml defaults, then bootstrap.xml, then the overrides. Without data.xml
    	// startup fails with NO_DEFAULT_CONFIG_FOUND.
    	Config config = null;

        // load the customizations from the distribution default file
        URL runtimeDefaultsConfigURL = Config.class.getResource(INSTANCE_DEFAULTS_CONFIG_URL);

        if (runtimeDefaultsConfigURL != null) {
            if (log != null) {
                log(2, "LOAD_BASE_CONFIG", new Object[] {msg, runtimeDefaultsConfigURL});
            } else {
                System.out.println(msg + runtimeDefaultsConfigURL);
            }

            // decalre the configuration
            if (appName==null || appName.equals(BOOTSTRAP)) {
                config = new Config(runtimeDefaultsConfigURL);

            } else {
                config = new ApplicationConfig(appName, runtimeDefaultsConfigURL);
            }

            URL bootstrapConfigURL = Config.class.getResource(INSTANCE_BOOTSTRAP_CONFIG_URL);

            // load install specific customizations
            if (bootstrapConfigURL != null) {
                if (log!=null) {
                    log(2, "LOAD_BASE_CONFIG", new Object[]{msg, bootstrapConfigURL});
                } else {
                    System.out.println(msg + bootstrapConfigURL);
                }
                config.merge(bootstrapConfigURL);
            }
            
            
            // The flag is passed on as applyConfigOverrides' firstTime argument, so true means the
            // secondary overrides are skipped.
            this.applyConfigOverrides(msg, config, secondaryOverrides);
                     
            // validate
            config.validate();
        } else {
            throw new InstanceStartupException("NO_DEFAULT_CONFIG_FOUND", this.name);
        }     
        
        return config;
    }

    /**
     * Constructor -- do not instantiate directly (subclasses may instantiate but only one instance can be created
     * without reflection).
     * 
     * It is only instantiated within the synch block in the static intializer.
     * 
     * @throws InstanceStartupException
     */
    protected Instance() {
        // we need the log later.
        Application defaultApplication = null;
        // Kept outside the try so the finally block can end the start event even when startup
        // fails.
        EventInstance instanceStart = null;

        try {
            // record the start time
            startTime = System.currentTimeMillis();

            // query for the environment and read the configuration in that environment
            environment = getEnvironment(config, name);

            // bootstrap loading of config 
            config = loadBaseBootstrapConfiguration("instance: reading ");
            
            // get the stub info
            name = (String)config.get(INSTALL_INSTANCE_KEY);
            
            // An install.instanceName in the configuration wins over the system property, and
            // "default" is the last fallback.
            if (name==null) {
	            // get the instance name
	            name = getProperty(INSTANCE_NAME_PROPERTY, DEFAULT_INSTANCE_NAME);
	
	            // A name made of whitespace only is rejected.
	            if ((name == null) || ((name = name.trim()).length() == 0)) {
	                throw new NoInstanceNameException();
	            }
            }
            
            System.out.println("loading instance " + name + " for environment " + environment.getName());

            // get the base directories
            String tmp = getProperty(INSTANCE_INSTALL_DIR_PROPERTY, null);

            // The install directory is taken from the system property first, then the install.home
            // key, then the current directory. Each value is trimmed, and a blank one counts as
            // missing.
            if ((tmp == null) || ((tmp = tmp.trim()).length() == 0)) {
                tmp = (String)config.get(INSTALL_DIR_KEY);
            }

            if ((tmp == null) || ((tmp = tmp.trim()).length() == 0)) {
                tmp = ".";
            }

            installDirectory = new File(tmp);

            try {
                installDirectory = installDirectory.getCanonicalFile();
            } catch (IOException ex) {
                throw new RenreviaRuntimeException("BAD_INSTALL_DIRECTORY", new Object[] {this.name,
                        installDirectory.getAbsolutePath()}, ex);
            }

            if (!(installDirectory.exists() && installDirectory.isDirectory())) {
                throw new RenreviaRuntimeException("INSTALL_DIRECTORY_MISSING",
                        new Object[] {this.name, installDirectory.getAbsolutePath()});
            }

            tmp = getProperty(INSTANCE_BASE_DIR_PROPERTY, null);

            if ((tmp == null) || ((tmp = tmp.trim()).length() == 0)) {
                tmp = (String)config.get(BASE_DIR_KEY);
            }
            
            // With no base directory given, it defaults to a "base" sibling of the install
            // directory. For example, an install at /opt/x/inst uses /opt/x/base.
            if ((tmp != null) && ((tmp = tmp.trim()).length() != 0)) {
                baseDirectory = new File(tmp);
            } else {
                baseDirectory = new File(installDirectory.getParentFile(), DEFAULT_BASE_DIR);
            }

            // The directory is created when missing, then checked to be a directory, then made
            // canonical. The environment, data and applications directories below repeat the same
            // pattern.
            if (!baseDirectory.exists()) {
                boolean flag = baseDirectory.mkdirs();

                if (!flag) {
                    throw new RenreviaRuntimeException("UNABLE_CREATE_BASE_DIRECTORY", new Object[] {this.name,
                            baseDirectory});
                }
            }

            if (!baseDirectory.isDirectory()) {
                throw new RenreviaRuntimeException("BAD_BASE_DIRECTORY",
                        new Object[] {this.name, baseDirectory});
            }

            try {
                baseDirectory = baseDirectory.getCanonicalFile();
            } catch (IOException ex) {
                throw new RenreviaRuntimeException("BASE_DIRECTORY_ERROR", new Object[] {this.name,
                        baseDirectory}, ex);
            }
            
            envDirectory = new File(baseDirectory, environment.getDirectory());
            
            if (!envDirectory.exists()) {
                boolean flag = envDirectory.mkdirs();

                if (!flag) {
                    throw new RenreviaRuntimeException("UNABLE_CREATE_ENVIRONMENT_DIRECTORY", new Object[] {this.name,
                            envDirectory});
                }
            }
            
            if (!envDirectory.isDirectory()) {
                throw new RenreviaRuntimeException("BAD_ENVIRONMENT_DIRECTORY",
                        new Object[] {this.name, envDirectory});
            }

            try {
                envDirectory = envDirectory.getCanonicalFile();
            } catch (IOException ex) {
                throw new RenreviaRuntimeException("ENVIRONMENT_DIRECTORY_ERROR", new Object[] {this.name,
                        envDirectory}, ex);
            }
            
            // apply secondary overrides
            this.applySecondaryConfigOverrides("instance: reading ", config);
                        
            // determine the instance role
            instanceKey = new Key(RUNTIME_BOOTSTRAP_KEY, name);
            
            // The instance must be declared under instance[] in the merged configuration before
            // its role is read.
            if(!config.exists(instanceKey)) {
                throw new BadConfigValueException("NO_INSTANCE_WITH_NAME", name);                
            }                        
            
            role = getRole(config, name);
            
            // UUID Factory
            uuids = new UUIDFactory(1000, 0.5);

            // create jvm wide UUID
            jvmUUID = uuids.getJVMWideUUID();

            // create actor from username@localhost:instance/jvmId
            // MUST BE HERE AFTER INSTANCE, ROLE AND JVMUUID ARE SET
            this.initActor();

            // delete a stale entry of the system temp directory named after this jvmId
            File[] previousTempDirs = (new File(System.getProperty("java.io.tmpdir"))).listFiles();
            if(previousTempDirs!=null) {
	            for(int i=0; i<previousTempDirs.length; i++) {
	                if (previousTempDirs[i].getName().equals(this.jvmUUID.toString())) {
	                    FileUtils.deleteRecursively(previousTempDirs[i]);
	                }
	            }
            }

            // create temp directory named after the jvmId
            File tempDir = new File(System.getProperty("java.io.tmpdir"), this.jvmUUID.toString());
            // The temp directory is named after the JVM UUID. If it already exists, startup stops
            // rather than reuse it.
            if (tempDir.exists()) {
                throw new RenreviaRuntimeException("TEMP_DIRECTORY_EXISTS_ALREADY",
                        new Object[] {this.name, tempDir, Boolean.valueOf(tempDir.isDirectory())});
            }

            if (!tempDir.mkdirs()) {
                throw new RenreviaRuntimeException("TEMP_DIRECTORY_ERROR", new Object[] {this.name, tempDir});
            } else {
                // get the canonical
                try {
                    tempDirectory = tempDir.getCanonicalFile();
                    // Clearing tempDir only matters if the assignment above is ever changed,
                    // because the catch block reports tempDir.
                    tempDir = null;
                } catch (IOException ex) {
                    throw new RenreviaRuntimeException("TEMP_DIRECTORY_ERROR", new Object[] {this.name, tempDir}, ex);
                }

            }
            
            // set derby temp directory system property to write to our instance temp dir.
            try {
            	// The security manager may refuse this; startup continues without it.
            	System.setProperty("derby.storage.tempDirectory", tempDirectory.getAbsolutePath());
            } catch(SecurityException sex) {
            	// ignore if we cannot set the temp directory.
            }

            // shutdown also removes it
            tempDirectory.deleteOnExit();

            // get the data directory from the configuration
            tmp = (String)config.get(RUNTIME_DATA_DIR_KEY, this.name);

            // A value of "." is treated the same as a missing one, so the data directory falls
            // back to envDirectory/<role directory>.
            if ((tmp != null) && ((tmp = tmp.trim()).length() != 0) && (!tmp.equals("."))) {
                dataDirectory = new File(tmp);
            } else {
                dataDirectory = new File(envDirectory, role.getDirectory());
            }

            // dataDirectory has been assigned in both branches above, so this check never fires.
            if (dataDirectory == null) {
                dataDirectory = new File(".");
            }

            if (!dataDirectory.exists()) {
                boolean flag = dataDirectory.mkdirs();

                if (!flag) {
                    throw new RenreviaRuntimeException("UNABLE_CREATE_DATA_DIRECTORY", new Object[] {this.name,
                            dataDirectory});
                }
            }

            if (!dataDirectory.isDirectory()) {
                throw new RenreviaRuntimeException("BAD_DATA_DIRECTORY",
                        new Object[] {this.name, dataDirectory});
            }

            try {
                dataDirectory = dataDirectory.getCanonicalFile();
            } catch (IOException ex) {
                throw new RenreviaRuntimeException("DATA_DIRECTORY_ERROR", new Object[] {this.name,
                        dataDirectory}, ex);
            }

            applicationsDirectory = new File(dataDirectory, "applications");

            if (!applicationsDirectory.exists()) {
                boolean flag = applicationsDirectory.mkdirs();

                if (!flag) {
                    throw new RenreviaRuntimeException("UNABLE_CREATE_APPLICATIONS_DIRECTORY",
                            new Object[] {this.name, applicationsDirectory});
                }
            }

            if (!applicationsDirectory.isDirectory()) {
                throw new RenreviaRuntimeException("BAD_APPLICATIONS_DIRECTORY",
                		new Object[] {this.name, applicationsDirectory});
            }

            try {
                applicationsDirectory = applicationsDirectory.getCanonicalFile();
            } catch (IOException ex) {
                throw new RenreviaRuntimeException("APPLICATIONS_DIRECTORY_ERROR", new Object[] {this.name,
                        applicationsDirectory}, ex);
            }

            

            // create maps for applications
            this.revision2ApplicationMap = new HashMap();
            this.latestApplicationMap = new HashMap();
            this.fullName2ApplicationMap = new HashMap();

            // create the name list
            this.appNames = new ArrayList();

            // create maps for transports
            this.uuid2TransportMap = new HashMap();
            this.name2TransportMap = new HashMap();
            this.key2TransportMap = new HashMap();

            // Until the log store is found, messages go to a bootstrap writer created with the
            // argument 4.
            log = new BootstrapLogWriter(4);

            logStore = new BootstrapLogStoreImpl(new File(dataDirectory, this.name), this.jvmUUID);

            // create the instance log write factory
            logWriterFactory = new LogWriterFactory(logStore, MessageDefinition.decodeSeverity(log
                    .getSeverity()));

            // first bootstrap pass
            BootstrapApplication bootstrapApp = this.deployBootstrap(false, config, log, logWriterFactory);

            // create instance constants
            instanceEvent =
                    InfraLogEvents.INSTANCE_EVENT.createInstance(BOOTSTRAP, this.jvmUUID.toString(), null,
                            new Object[] {this.name, role.getName().toLowerCase(), environment.getName(),
                                    this.jvmUUID.toString(), Version.version().getName(),
                                    "" + Version.version().getBuildNumber()});

            // create instance event start/stop
            instanceStart =
                    InfraLogEvents.START_INSTANCE.createInstance(BOOTSTRAP, this.jvmUUID.toString(),
                            instanceEvent, new Object[] {this.name, role.getName().toLowerCase(),
                                    environment.getName(), this.jvmUUID.toString()});

            // create bootstrap log service
            log = logWriterFactory.createInstance(bootstrapApp, ExecutionMode.DEFAULT);

            // load version information
            this.loadVersionInfo();

            // get the starting messages
            logStartingMessages(instanceStart);

            // get the configuration store from the bootstrap data store
            try {
                // With no config service, a local store in the data directory is used instead.
                this.cs = (ConfigStore)bootstrapApp.locate("configService");
            } catch (TransportNoServerFoundException tx) {
                this.cs = Config.localConfigStore(dataDirectory);
            }

            // set the configuration writer from this source
            config.setConfigStore(this.cs);
            
            try {
                // get the log store
                this.logStore = (LogStore)bootstrapApp.locate("logStore");
                // The switch is recorded and the old writer is flushed before the new store takes
                // over, so no early messages are lost.
                log.write(InfraLogEvents.SWITCHING_LOG_STORE, new Object[0]);
                log.rundown();
                
                // set the text logs flag from the configuration
                logWriterFactory.setLogStore(logStore);
                logStore.enableTextLoging(false);
                
                // create bootstrap log service
                log = logWriterFactory.createInstance(bootstrapApp, instanceEvent, ExecutionMode.DEFAULT);
                // The starting messages are written again so that they also appear in the
                // configured store.
                logStartingMessages(instanceStart);
            } catch (TransportNoServerFoundException tx) {
                // since we have not been able to find the configured store, we use our default
                // and print the stack for development purposes to see what we are not finding
                tx.printStackTrace();
            }

            // the bootstrap application is no longer valid
            bootstrapApp=null;

            // final bootstrap pass
            bootApp = this.deployBootstrap(true, config, log, logWriterFactory);

            // try to build a log writer factory from the configured properties
            if (bootApp.buildLogWriterFactory(logStore, (Map)config.get(Instance.RUNTIME_LOG_WRITER_FACTORY_KEY,
                    name), true)) {
                log.write(InfraLogEvents.SWITCHING_LOG_WRITER, new Object[0]);
                log.flush();
                logWriterFactory = bootApp.getLogWriterFactory();
                // The existing writer is handed over, and the bootstrap execution context is
                // switched to match.
                log = logWriterFactory.replaceInstance(bootApp, ExecutionMode.DEFAULT, log);
                // switch on the bootstrap
                BootstrapExecution bootContext = (BootstrapExecution)Execution.context();
                bootContext.setLog(logWriterFactory, log);
            }
            
            // set the instance event into the threadinfo used by the log manager.
            ThreadInfo.threadInfo().setThreadEvent(instanceEvent);             

            // try to get the gateway from the boot store
            try {
                this.gateway=(IGateway)bootApp.locate("gateway");
            } catch (TransportNoServerFoundException tx) {
                // If no gateway service exists, the first configured gateway is used. If there is
                // none, startup fails.
                this.gateway=(IGateway)config.get(FIRST_GATEWAY_KEY);
                System.out.println("using first gateway");
                if (this.gateway==null) {
	                throw new TransportNoServerFoundException(new Object[] {
	                        bootApp.toString(), bootApp.getUUID(),
	                        "gateway"});
                }
            }

            // Try to get the revision store from the stub store
            try {
                this.revisionStore =
                        (RevisionStore)bootApp.locate("revisionStore");
            } catch (TransportNoServerFoundException tx) {
                this.log(2, "USING_LOCAL_REVISION_STORE", null);
                // A local revision store in the data directory is the fallback.
                this.revisionStore = new RevisionStoreImpl(dataDirectory, null);
            }

            // Try to get the navigation store from the stub store
            try {
                this.navigationStore =
                        (NavigationStore)bootApp.locate("navigationStore");
            } catch (TransportNoServerFoundException tx) {
                // the navigation store is optional
            }

            // create the string table
            this.stringTable = new StringTableRWImpl();

            // check to see if we are to track services.
            tmp = getProperty(Instance.TRACK_SERVICES_PROPERTY);

            // Tracking is turned on by the system property, or whenever the log accepts severity
            // 5.
            if (((tmp != null) && Boolean.valueOf(tmp).equals(Boolean.TRUE)) || log.shouldLog(5)) {
                this.log(2, "TRACKING_SERVICES", null);
                this.trackServices = true;
            }

            // instanceKey is rebased from the bootstrap section onto instance[]<name>, which
            // deployTransports and deployApplications read from.
            this.instanceKey = new Key(RUNTIME_BASE_KEY, this.name);

            // deploy the transports defined in the configuration
            deployTransports();

            // deploy the applications defined 
            deployApplications();



            defaultApplication = this.getApplication();

            // If getApplication returns only the bootstrap, no real application was deployed. The
            // role has to allow that explicitly.
            if ((defaultApplication instanceof BootstrapApplication)
                    && !(this.isOperationAllowed(Instance.ALLOW_NO_DEPLOYED_APPLICATIONS))) {
                throw new InstanceStartupException("INSTANCE_NO_APPLICATION_DEPLOYED", this.name);
            }
            
            // set the context of this thread so we can start the log manager
            ArchExecution.setContext(defaultApplication.createExecutionContext());
            
            // let the application load try to load the pieces of the context that we want.
            ArchExecution.context().assureAppLock();
            
            // Log the okay message.
            log(2, "SEPARATOR", null);
            log(2, "INSTANCE_START", new Object[] {
                    this.name, new Date(this.startTime), environment.getName().toLowerCase(),
                            role.getName().toLowerCase()});
            log(2, "INSTALL_DIRECTORY", new Object[] {installDirectory.getAbsolutePath()});
            log(2, "DATA_DIRECTORY", new Object[] {dataDirectory.getAbsolutePath()});
            log(2, "TEMP_DIRECTORY", new Object[] {tempDirectory.getAbsolutePath()});
            log(2, "CURRENT_DIRECTORY", new Object[] {System.getProperty("user.dir")});
            log(2, "USER_ACCOUNT_NAME", new Object[] {System.getProperty("user.name")});
            try {
                log(2, "HOST_ADDRESS", new Object[] {java.net.InetAddress.getLocalHost()
                        .getHostAddress()});
            } catch (Exception ex) {
                log(2, "HOST_ADDRESS", new Object[] {"UNKNOWN"});
            }
            log(2, "JVM_ID", new Object[] {this.getJvmId()});
            log(2, "DEFAULT_APPLICATION", new Object[] {
                    (defaultApplication != null) ? (defaultApplication.toString()) : ("null"),
                            (defaultApplication != null) ? (defaultApplication.getUUID()) : (null)});

            log(2, "SEPARATOR", null);
        } catch (IOException ie) {
            // Checked exceptions are wrapped with the instance name. Runtime exceptions other than
            // InstanceStartupException pass through unwrapped.
            throw new InstanceStartupException(this.name, ie);
        } catch (NoInstanceNameException nine) {
            throw new InstanceStartupException(this.name, nine);
        } catch (TransportException te) {
            throw new InstanceStartupException(this.name, te);
        } catch (RevisionStoreException rse) {
            throw new InstanceStartupException(this.name, rse);
        } catch (ConfigException ce) {
            throw new InstanceStartupException(this.name, ce);
        } catch (InstanceStartupException ise) {
            throw ise;
        } finally {
            // This runs on both success and failure: it ends the start event and flushes the log.
            if (log != null) {
                if (instanceStart != null) {
                    instanceStart.end();
                    log.endEvent(instanceStart);
                }
                
                LogStore logStore = log.getLogStore();
                
                if (logStore!=null) {
                    logStore.disableTextLogingIfConfigured();
                }
                
                log.rundown();
            }
        }
    }

    /**
     * Creates a bare object with no startup work, for subclasses and callers that need no
     * bootstrap.
     */
    protected Instance(boolean noop) {
    }

    /**
     * Helper to log the starting messages before we have been able to load up the configured log service.
     * 
     * @param instanceStart instanceStart
     */
    private void logStartingMessages(EventInstance instanceStart) {
		// start instance event
	    log.startEvent(instanceEvent);
	    // start instance start
	    log.startEvent(instanceStart);
	    log(2, "SEPARATOR", null);
	    log(2, "INSTANCE_STARTING", new Object[] {
	            this.name, new Date(this.startTime), environment.getName().toLowerCase(),
	                    role.getName().toLowerCase()});
	    this.logVersionInfo(2);
	    log(2, "SEPARATOR", null);
	    this.logSystemInfo();
	    log.rundown();
    }   
    
	/**
     * Get the environment for this instance
     * 
     * @param config configuration
     * @param name instance name
     * @return environment
     */
    private InstanceEnvironment getEnvironment(Config config, String name) throws ConfigException {
        // The environment comes only from the system property; the default is DEVELOPMENT. An
        // unknown value fails startup.
        String tmp = getProperty(INSTANCE_ENVIRONMENT_PROPERTY, InstanceEnvironment.DEVELOPMENT.getName());
        InstanceEnvironment rc = InstanceEnvironment.decode(tmp);

        if (rc == null) {
            throw new RenreviaRuntimeException("BAD_INSTANCE_ENVIRONMENT", new Object[] {name, tmp});
        }

        return rc;
    }

    /**
     * Get the instance role from the configuration
     * 
     * @param config configuration
     * @param name instance name
     * 
     * @return role
     */
    private InstanceRole getRole(Config config, String name) throws ConfigException {
        // determine the actual instance role in the optional or default environment
        String tmp = (String)config.get(Instance.RUNTIME_ROLE_KEY, name);

        // get the role from the encoded value
        InstanceRole rc = InstanceRole.decode(tmp);

        // A missing or unknown role value in the configuration is a configuration error.
        if (rc == null) {
            throw new BadConfigValueException("NO_INSTANCE_ROLE", name);
        }
        
        return rc;
    }

    /**
     * initialize the actor string and its md5 id
     */
    private void initActor() {
        // create actor
        actor = System.getProperty("user.name") + "@";

        try {
            actor = actor + InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            actor = actor + "UNKNOWN";
        }

        actor = actor + ":" + name;

        if (role.equals(InstanceRole.WORKCLIENT)) {
            actor = actor + "/" + jvmUUID;
        }

        // compute MD5
        MD5 md5 = new MD5();
        byte bytes[] = null;

        try {
            bytes = actor.getBytes("UTF-8");
        } catch (UnsupportedEncodingException useEx) {
            // UTF-8 is always supported
        }

        // If the encoding were ever missing, bytes would be null and this line would throw.
        md5.update(bytes, 0, bytes.length);

        actorId = md5.valueString();
    }

    /**
     * Get the config for the specified application and synchpoint.
     * 
     * @param appName application name
     * @param synchPoint synchPoint
     * @return configuration
     * @throws ConfigException configuration exception
     */
    public synchronized Config getApplicationConfig(String appName, int synchPoint) throws ConfigException,
            MalformedURLException {
        Config rc = null;

        // load messages and local overrides
        String msg = "application " + appName + " synchPoint = " + synchPoint + ": reading ";

        // without a config store, only the base configuration is loaded
        if (cs != null) {
            try {
                Source s = cs.getSource(appName, synchPoint);
                // we have a config source, create a configuration
                // using the loader based on the raw name to
                // assure that the proper sections of the
                // config are loaded
                if (s != null) {
                    // The log line is written only for a config store reached through a proxy.
                    if (Proxy.isProxyClass(cs.getClass())) {
                        log(2, "MERGING_CENTRAL_CONFIG", new Object[] {s.getId()});
                    }
                    rc = new ApplicationConfig(appName, s);
                    this.applyConfigOverrides(msg, rc);
                } else {
                    rc = loadBaseConfiguration(appName, msg);
                }

                // Every branch ends up with the config store attached, so that writes can go back
                // to it.
                rc.setConfigStore(cs);
            } catch (ConfigEmptySourceException ex) {
                rc = loadBaseConfiguration(appName, msg);
                rc.setConfigStore(cs);
            } catch (UndeclaredThrowableException ute) {
                // possibly due to being called within a proxied instance
                Throwable t = ute.getCause();

                // A proxy wraps checked exceptions. Only an unwrapped ConfigEmptySourceException
                // falls back to the base configuration; anything else is rethrown.
                if ((t == null) || (!(t instanceof RenreviaException))) {
                    throw ute;
                }

                RenreviaException iex = (RenreviaException)t;

                if (!iex.instanceOf(ConfigEmptySourceException.class)) {
                    throw ute;
                }

                rc = loadBaseConfiguration(appName, msg);
                rc.setConfigStore(cs);
            }
        } else {
            rc = loadBaseConfiguration(appName, msg);
        }
        
        // validate
        rc.validate();

        // guarantee instantiation of the language storage as
        // well as instantiation of the encoded locales.
        rc.get(new Key("languages"));
        Language.addLanguageIQEnum();

        // the runtime publishes the enabled locales
        if (this.role.equals(InstanceRole.RUNTIME)) {

            SearchEventInfo searchEventInfo = new SearchEventInfo();
            try {
                searchEventInfo.put("REQUEST_TYPE", "Locales");
                searchEventInfo.put("SESSION_ID", UUIDGenerator.generateUUIDString());
                searchEventInfo.put("TIMESTAMP", new Date());
                List locales = Language.getEnabledLanguages();
                searchEventInfo.put("LOCALES", locales);
            } catch (Exception constructionEx) {
                ArchExecution.context().log().event(LOG_ERROR, "SEARCH_EVENT_CONSTRUCTION",
                        constructionEx.getMessage());
            }
            
            try {
                SearchEventMessage.publishEvent(searchEventInfo);
            } catch (Exception ex) {
                ArchExecution.context().log().event(LOG_ERROR, "SEARCH_EVENT_LOCALE_PUBLISHING",
                        ex.getMessage());
            }

            try {
                SearchEventMessage.publishPortlet(searchEventInfo);
            } catch (Exception ex) {
                ArchExecution.context().log().event(LOG_ERROR, "SEARCH_EVENT_PORTLET_PUBLISHING",
                        ex.getMessage());
            }
        }

        return rc;
    }

    /**
     * Return a log writer valid for the instance level.
     * 
     * @return log writer
     */
    public final LogWriter log() {
        return log;
    }

    /**
     * Return the log service.
     * 
     * @return log service
     */
    protected final LogStore logStore() {
        return logStore;
    }

    /**
     * Return the log writer factory.
     * 
     * @return log writer factory
     */
    final LogWriterFactory logWriterFactory() {
        return logWriterFactory;
    }

    /**
     * get the instance event associated with this instance
     * 
     * @return instance event
     */
    public final EventInstance getInstanceEvent() {
        return instanceEvent;
    }

    /**
     * Return the instance startup configuration.
     * 
     * @return configuration
     */
    public final Config config() {
        return config;
    }

    /**
     * Return the data directory associated with this instance.
     * 
     * @return data directory
     */
    public final File getDataDirectory() {
        return dataDirectory;
    }

    /**
     * Return the an instance-specific data file.
     * 
     * @param name name of the data file, absolute or relative to the data directory
     * @return data file
     */
    public final File getDataFile(String name) {
        return getFile(name, dataDirectory);
    }

    /**
     * Return data file relative to the data directory for this instance.
     * 
     * @param file file
     * @return data file
     */
    public final File getDataFile(File file) {
        if (file.isAbsolute()) {
            return file;
        } else {
            // Relative paths are resolved against the data directory. Absolute paths are returned
            // unchanged.
            return (new File(dataDirectory, file.getPath())).getAbsoluteFile();
        }
    }
    
    /**
     * Return the an environment data file.
     * 
     * @param name name of the data file, absolute or relative to the environment directory
     * @return data file
     */
    public final File getEnvironmentFile(String name) {
        return getFile(name, envDirectory);
    }

    /**
     * Return data file relative to the environment directory.
     * 
     * @param file file
     * @return data file
     */
    public final File getEnvironmentFile(File file) {
        if (file.isAbsolute()) {
            return file;
        } else {
            return (new File(envDirectory, file.getPath())).getAbsoluteFile();
        }
    }
    
    /**
     * Return the an base data file.
     * 
     * @param name name of the data file, absolute or relative to the base directory
     * @return data file
     */
    public final File getBaseFile(String name) {
        return getFile(name, baseDirectory);
    }    

    /**
     * Return data file relative to the base directory.
     * 
     * @param file file
     * @return data file
     */
    public final File getBaseFile(File file) {
        if (file.isAbsolute()) {
            return file;
        } else {
            return (new File(baseDirectory, file.getPath())).getAbsoluteFile();
        }
    }    

    /**
     * Return the application directory for the named application.
     * 
     * @return application directory
     */
    public final File getApplicationDirectory(String appName) {
        return getFile(appName, applicationsDirectory);
    }

    /**
     * Return the temporary directory associated with this instance.
     * 
     * @return temporary directory
     */
    public final File getTempDirectory() {
        // return file for the location of temporary (scratch files)
        // relative to the directory
        return tempDirectory;
    }

    /**
     * Return the parent of the installation directory associated with this instance.
     * 
     * @return parent of the installation directory
     */
    public final File getInstallDirectory() {
        // This returns the parent of installDirectory, not the install directory itself.
        return installDirectory.getParentFile();
    }

    /**
     * Create a temporary file in the configured temporary directory.
     * 
     * @return temporary file
     * @throws IOException File System Exception
     */
    public final File createTempFile() throws IOException {
        return createTempFile("iqtemp", null);
    }

    /**
     * Create a temporary file in the configured temporary directory.
     * 
     * @param prefix file name prefix
     * @return temporary file
     * @throws IOException File System Exception
     */
    public final File createTempFile(String prefix) throws IOException {
        return createTempFile(prefix, null);
    }

    /**
     * Create a temporary file in the configured temporary directory.
     * 
     * @param prefix file name prefix
     * @param suffix file name suffix
     * @return temporary file
     * @throws IOException File System Exception
     */
    public final File createTempFile(String prefix, String suffix) throws IOException {
        File rc = null;

        // extend short prefixes
        if (prefix.length() < 3) {
            prefix = prefix + "-temp";
        }
        
        try {
            rc = File.createTempFile(prefix, suffix, tempDirectory);
        } catch(IOException ioe) {
            // On failure, the directory state and a listing are logged before the exception is
            // rethrown. If the temp directory is gone, its parent is listed instead.
            log(0, "CREATE_TEMP_FILE_EXCEPTION", new Object[]{prefix, suffix, this.tempDirectory.getAbsolutePath(), Boolean.valueOf(this.tempDirectory.exists()), Boolean.valueOf(this.tempDirectory.isDirectory()), ioe});
            File f = this.tempDirectory;
            if(!this.tempDirectory.exists()) {
                f = this.tempDirectory.getParentFile();                
            }
            log(0, "DIR_LISTING", new Object[]{f.getAbsolutePath()});
            File[] files = f.listFiles();
            if(files!=null && files.length!=0) {
                for(int i=0; i<files.length; i++) {
                    log(0, "DIR_LISTING_ENTRY", new Object[]{new Integer(i), files[i].getName(), Boolean.valueOf(files[i].isDirectory())});
                }
            } else if(files!=null) {
                log(0, "EMPTY_DIR_LISTING", new Object[]{f.getAbsolutePath()});                
            } else {
                log(0, "UNABLE_TO_OBTAIN_DIR_LISTING", new Object[]{f.getAbsolutePath()});                
            }
            
            throw ioe;
        }
        
        return rc;
    }

    /**
     * Return a product file located in the installation directory.
     * 
     * @param name name of file
     * @return product file
     */
    public final File getProductFile(String name) {
        File rc = getFile(name, installDirectory);

        if (!rc.exists()) {
            // If the bare name does not exist, the OS executable suffixes are tried in order and
            // the first existing file wins. The error names the bare path.
            String[] execSuffixes = osType.getExecSuffixes();

            if (execSuffixes != null) {
                for (int i = 0; i < execSuffixes.length; i++) {
                    rc = getFile(name + execSuffixes[i], installDirectory);

                    if (rc.exists()) {
                        break;
                    }
                }
            }
        }

        if (!rc.exists()) {
            throw new RenreviaRuntimeException("PRODUCT_FILE_NOT_FOUND", new Object[] {getFile(name,
                    installDirectory).getAbsolutePath()});
        }

        return rc;
    }

    /**
     * Return a file, resolving relative names against the given directory.
     * 
     * @param name file name, absolute or relative to the directory
     * @param directory base directory for relative names
     * @return absolute file
     */
    private final File getFile(String name, File directory) {
        File file = new File(name);

        // it is not an absolute name. get it relative to the base directory
        if (!file.isAbsolute()) {
            file = new File(directory, name);
        }

        return file.getAbsoluteFile();
    }

    /**
     * Return the UUID factory service.
     * 
     * @return UUID factory service
     */
    public final UUIDFactory uuids() {
        return uuids;
    }

    /**
     * Return the JVM identifier for this instance.
     * 
     * @return JVM identifier
     */
    public final UUID getJvmId() {
        return jvmUUID;
    }

    /**
     * Helper method to find the property from the system property space with/without the prefix.
     * 
     * @param name property name
     * @return property value
     */
    protected static String getProperty(String name) {
        return getProperty(name, null);
    }

    /**
     * Helper method to find the property from the system property space with/without the prefix.
     * 
     * @param name property name
     * @param value default value
     * @return property value
     */
    protected static String getProperty(String name, String value) {
        String rc = null;

        // try the name as given
        rc = System.getProperty(name);

        if (rc == null) {
            // The same name is tried without "com.renrevia.infra.", so "com.renrevia.infra.instance"
            // also matches "instance". The name must start with the prefix, or substring returns a
            // wrong name or throws.
            rc = System.getProperty(name.substring(PROPERTY_PREFIX.length()));

            if (rc == null) {
                rc = value;
            }
        }

        return rc;
    }

    /**
     * Returns the <b>latest</b> revision/version of the main application.
     * 
     * @return application
     * @throws TransportNoApplicationException no application exception
     * @throws TransportConnectException transport exception
     */
    public Application getApplication() throws TransportNoApplicationException, TransportConnectException {
        Application rc = null;

        // Names are checked in deployment order, and the first non-bootstrap application wins. If
        // every application is the bootstrap, the last one looked at is returned.
        for (Iterator it = appNames.iterator(); it.hasNext();) {
            String defaultAppName = (String)it.next();
            rc = getApplication(defaultAppName);

            if (!(rc instanceof BootstrapApplication)) {
                break;
            }
        }

        return rc;
    }

    /**
     * Returns the <b>latest</b> revision/version of the bootstrap application.
     * 
     * @return application
     * @throws TransportNoApplicationException no application exception
     * @throws TransportConnectException transport exception
     */
    public BootstrapApplication getBootstrapApplication() throws TransportNoApplicationException,
            TransportConnectException {
        Application rc = null;

        for (Iterator it = appNames.iterator(); it.hasNext();) {
            rc = getApplication((String)it.next());

            if (rc instanceof BootstrapApplication) {
                break;
            }
        }

        // If no bootstrap is registered, this cast fails on the last non-bootstrap application, or
        // returns null when there are no names.
        return (BootstrapApplication)rc;
    }

    /**
     * Returns the <b>latest</b> revision/version of the Application based on the name passed.
     * 
     * @param applicationName raw name of application like "service.applicationName.2"
     * @return application
     * @throws TransportNoApplicationException no application exception
     * @throws TransportConnectException transport exception
     */
    public Application getApplicationByRawName(String applicationName) throws TransportNoApplicationException,
            TransportConnectException {
        return getApplication(Application.getName(applicationName));
    }

    /**
     * Returns the <b>latest</b> revision/version of the Application based on the name passed.
     * 
     * @param applicationName name of application
     * @return application
     * @throws TransportNoApplicationException no application exception
     * @throws TransportConnectException transport exception
     */
    public Application getApplication(String applicationName) throws TransportNoApplicationException,
            TransportConnectException {
        Application rc = null;

        try {
            rc = (Application)(latestApplicationMap.get(applicationName));

            if (rc == null) {
                throw new TransportNoApplicationException(applicationName);
            }
        } catch (Throwable ex) {
            // This also catches the exception thrown just above, so a missing application comes
            // out wrapped in a second TransportNoApplicationException.
            throw new TransportNoApplicationException(applicationName, ex);
        }

        return rc;
    }

    /**
     * Returns the revision/version of the Application based on the name passed.
     * 
     * @param fullName full name
     * @return application
     */
    public Application getApplicationByFullName(String fullName) throws TransportNoApplicationException {
        Application rc = null;

        try {
            rc = (Application)fullName2ApplicationMap.get(fullName);
        } catch (Throwable ex) {
            throw new TransportNoApplicationException(fullName, ex);
        }

        // Unlike getApplication, an unknown full name returns null rather than throwing.
        return rc;
    }

    /**
     * Prints a stack trace and returns -1.
     * 
     * @return synch point
     */
    public int getSynchPoint() {
        (new Exception("where")).printStackTrace();
        return -1;
    }

    /**
     * Diagnostic main -- emits some information to the console.
     * 
     * @param args arguments
     */
    public static void main(String[] args) throws Exception {
        Config cfg = Execution.context().config();
        
        if (args.length > 0) {
            if (args[0].equals("-daemon")) {
                // Keeps the JVM alive forever with the instance started.
                while (true)
                    Thread.sleep(Long.MAX_VALUE);
            } else if (args[0].equals("-service")) {
                Application app = Instance.getInstance().getApplication();

                for (int i = 1; i < args.length; i++) {
                    System.out.println("service[" + args[i] + "] = " + app.locate(args[i]));
                }
            } else if (args[0].equals("-bootstrapService")) {
                Application app = Instance.getInstance().getBootstrapApplication();

                for (int i = 1; i < args.length; i++) {
                    System.out.println("service[" + args[i] + "] = " + app.locate(args[i]));
                }
            } else if (args[0].equals("-config")) {
                if (args.length > 1) {
                    int start = 1;

                    if (args[1].equals("-v")) {
                        start = 2;
                    }

                    for (int i = start; i < args.length; i++) {
                        System.out.println("Key = " + args[i]);

                        if (start > 1) {
                            System.out.println(cfg.getSource().instructions(new Key(args[i])));
                        }

                        System.out.println(cfg.get(new Key(args[i])));
                    }
                }
            } else if (args[0].equals("-validate")) {
                if (args.length > 1) {
                    int start = 1;

                    if (args[1].equals("-v")) {
                        start = 2;
                    }

                    for (int i = start; i < args.length; i++) {
                        System.out.println("Key = " + args[i]);

                        if (start > 1) {
                            System.out.println(cfg.getSource().instructions(new Key(args[i])));
                        }

                        cfg.validate(new Key(args[i]));
                    }
                }
            } else if (args[0].equals("-log")) {
                LogWriter log = Execution.context().log();
                System.out.println("app.log( ) = " + log.toString());
                System.out.println("severity = " + log.severity());
                log.event(LOG_FATAL, "MYMESSAGE", "ARGS");
                System.out.println("done");
                log.rundown();
            } else if (args[0].equals("-productFile")) {
                for (int i = 1; i < args.length; i++) {
                    try {
                        Instance.getInstance().getProductFile(args[i]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (args[0].equals("-synchServices")) {
                System.out.println("synchServices = "
                        + Instance.getInstance().getApplication().getSynchServices());
            } else if (args[0].equals("-selectSynchGroup")) {
                String appName = Instance.DEFAULT_INSTANCE_NAME;

                if (args.length > 1) {
                    appName = args[1];
                }

                System.out
                        .println("SynchGroupName = " + Instance.getInstance().selectSynchGroupName(appName, null));
            } else if (args[0].equals("-containingSynchGroup")) {
                String appName = Instance.DEFAULT_INSTANCE_NAME;

                if (args.length > 1) {
                    appName = args[1];
                }

                System.out.println("SynchGroups = "
                        + Instance.getInstance().getSynchGroupsByInstance(Instance.getInstance(), appName));
            } else if (args[0].equals("-trackServices")) {
                Execution.context().log();
                Execution.context().excerpt().shutdown(Execution.context());
                Instance.getInstance().dumpServicesState();
                Instance.getInstance().logServicesState();
            } else if (args[0].equals("-synchGroup")) {
                // The arguments are the group name, an optional application name and an optional
                // environment.
                if ((args.length > 1) && (args.length <= 4)) {
                    Instance i = Instance.getInstance();
                    String tmp = args[1];
                    String appName = Instance.DEFAULT_INSTANCE_NAME;

                    InstanceEnvironment synchEnv = i.environment;

                    if (args.length > 2) {
                        appName = args[2];

                        if (args.length > 3) {
                            synchEnv = InstanceEnvironment.decode(args[3]);
                        }
                    }

                    SynchGroup sg = i.getSynchGroup(tmp, synchEnv);
                    System.out.println("identity:");
                    System.out.println(sg.identity());
                    System.out.println("direct instances:");
                    System.out.println(sg.listDirectInstances());
                    System.out.println("all instances:");
                    System.out.println(sg.listAllInstances());

                    SynchInstanceStatus status = new SynchInstanceStatus(sg.getId(), i.getRawName());
                    status = sg.checkConnectivity(appName, status);
                    status.dump();
                } else {
                    System.err.println("-synchGroup <synch-group-name> [app-name]");
                }
            } else if (args[0].equals("-shutdown")) {
                Instance.getInstance().getApplication().locate("gateway");
                Instance.getInstance().getApplication().locate("gateway");
                Instance.getInstance().getApplication().locate("logStore");
                Instance.getInstance().getApplication().locate("unstructuredDataService");
                Thread.sleep(1000);
                Instance.getInstance().getApplication().shutdownServices();
            } else if (args[0].equals("-listApps")) {
                Instance.getInstance().printRegisteredApplications();
            } else if (args[0].equals("-dumpServiceManager")) {
                Instance.getInstance().getApplication().locate("revisionManager");
                Instance.getInstance().getApplication().locate("stringTableService");
                Instance.getInstance().getApplication().locate("unstructuredDataService");
                Instance.getInstance().dumpServiceManager();
            } else if (args[0].equals("-printConfig")) {
                PrintWriter pw = new PrintWriter(System.out);

                if (args.length > 1) {
                    pw =
                            new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                                    args[1]), "UTF-8")));
                }

                Source tmpSource = Instance.getInstance().getApplication().config().getSource();
                pw.println("<!-- Source Id: " + tmpSource.getId() + " -->");
                pw.println(tmpSource.getXML());
                pw.flush();
            } else if (args[0].equals("-printRevision")) {
                PrintWriter pw = new PrintWriter(System.out);

                if (args.length > 1) {
                    pw =
                            new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                                    args[1]), "UTF-8")));
                }

                ArchExecution.context().revisionManager().dumpRevisions(pw);
                pw.flush();
            } else if (args[0].equals("-gatewayControl")) {
                Application app = Instance.getInstance().getApplication();
                ((Gateway)ArchExecution.context().gateway()).enterMaintenanceMode(app, 120000L);
                ((Gateway)ArchExecution.context().gateway()).leaveMaintenanceMode(app);
            } else if (args[0].equals("-dumpContexts")) {
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.out));
                Instance i = Instance.getInstance();
                Execution.context().log();
                i.dumpContexts(pw);
                pw.flush();

                Thread t = new Thread("dummy") {
                    public void run() {
                        try {
                            Execution.context().log();
                            Thread.sleep(1000000);
                        } catch (InterruptedException iex) {
                            // we were interrupted.
                        }
                    }
                };

                t.setDaemon(true);
                t.start();
                i.dumpContexts(pw);
                pw.flush();
            } else if (args[0].equals("-context")) {
                System.out.println("Execution.context( ) = " + Execution.context());
            } else if (args[0].equals("-spellcheck")) {
                MemoryUtil.runGC();
                System.out.println("Memory before: " + MemoryUtil.memoryString());
                Language lang = ArchExecution.context().getApplication().getLanguage();
                long baseUsage = MemoryUtil.usedMemory();
                long baseTime = System.currentTimeMillis();
                SpellCheck sp = com.renrevia.infra.Execution.context().spellcheck();
                long defaultTime = System.currentTimeMillis() - baseTime;
                long totalTime = defaultTime;
                System.out.println("Time to load " + lang.getName() + ": " + defaultTime + "ms.");
                System.out.println("Memory after: " + MemoryUtil.memoryString());
                MemoryUtil.runGC();
                long defaultUsage = MemoryUtil.usedMemory() - baseUsage;
                System.out.println("SpellChecker for " + lang.getName() + " uses "
                        + MemoryUtil.bytesToMB(defaultUsage));
                System.out.println("Spelling: " + sp.spellWord(lang, "teh"));
                System.out.println("Memory after spelling in " + lang.getName() + " with GC: "
                        + MemoryUtil.memoryString());
                MemoryUtil.runGC();
                System.out.println("Memory after GC: " + MemoryUtil.memoryString());

                // loop through test any other languages given on the command line
                for (int i = 1; i < args.length; i += 2) {
                    long tempUsage = MemoryUtil.usedMemory();
                    lang = Language.decode(args[i]);
                    String word = args[i + 1];
                    long langTime = System.currentTimeMillis();
                    System.out.println("Spelling (" + lang.getName() + ") " + word + " -> "
                            + sp.spellWord(lang, word));
                    langTime = System.currentTimeMillis() - langTime;
                    System.out.println("Time to load " + lang.getName() + ": " + langTime + "ms.");
                    totalTime += langTime;
                    MemoryUtil.runGC();
                    System.out.println("Memory after " + lang.getName() + " with GC: " + MemoryUtil.memoryString());
                    long langUsage = MemoryUtil.usedMemory() - tempUsage;
                    System.out.println("SpellChecker for " + lang.getName() + " uses "
                            + MemoryUtil.bytesToMB(langUsage));
                }

                System.out.println("Total time to load: " + totalTime + "ms.");
            } else if (args[0].equals("-logFormatVersion")) {
                String version = args[1];
                System.out.println("Log format for verison " + version + " is "
                        + (Instance.getInstance().isLogFormatAvailable(version) ? "available." : "not found!"));
            } else if (args[0].equals("-redeployTest")) {
                System.out.println("ontology = " + Execution.context().ontology());
                ArchExecution.setContext(ArchExecution.context().getInstance()
                        .redeployApplication(-1, true));
                System.out.println("ontology = " + Execution.context().ontology());
            } else if (args[0].equals("-severity")) {
                int level = MessageDefinition.decodeSeverity(Execution.context().log().getSeverity());
                System.out.println("servity: " + level + " -> " + MessageDefinition.level(level));
            } else if (args[0].equals("-permission")) {
                ArchExecution context = ArchExecution.context();
                if (args.length > 1) {
                    for (int i = 1; i < args.length; i++) {
                        Permission p = context.getPermission(args[i]);
                        if (p != null) {
                            System.out.println("hasAccess( " + p.toString() + " ) = " + context.hasAccess(p));
                        } else {
                            System.out.println("unknown permission: " + args[i]);
                        }
                    }
                } else {
                    System.out.println("permissions: " + context.getConfiguredPermissions());
                }
            } else if (args[0].equals("-subject")) {
                Set subjectSet = ArchExecution.context().getInstance().getApplication().getSubjects();
                System.out.println("subjectSet = " + subjectSet);
                Iterator it = subjectSet.iterator();
                while (it.hasNext()) {
                    String subject = (String)it.next();
                    System.out.println(" subject = " + subject);
                }
            } else if (args[0].equals("-unloadAsMuchAsPossible")) {
                ArchExecution.context().unloadAsMuchAsPossible();
            } else if (args[0].equals("-language")) {
                List<Language> bases = Language.getBaseLanguages();
                for (Language base : bases) {
                    System.out.println("base name: " + base.getLabel());
                    System.out.println("base location: " + base.getLocation());
                    List<Language> locales = Language.getLocaleLanguages(base);
                    for (Language locale : locales) {
                        System.out.println("locale name: " + locale.getLabel());
                        System.out.println("locale location: " + locale.getLocation());
                    }
                }
            }

            // This exit is reached only when at least one argument was given.
            Execution.context().rundown();
            System.exit(0);
        }
    }

    /**
     * Returns the configuration store.
     * 
     * @return configuration store
     */
    public ConfigStore getConfigStore() {
        return this.cs;
    }

    /**
     * Return the string table service.
     * 
     * @return string table
     */
    public StringTable stringTable() {
        return stringTable;
    }

    /**
     * get rid of the existing strings in the string table
     */
    void clearStringTable() {
        this.stringTable = new StringTableRWImpl();
    }

    /**
     * return the gateway service.
     * 
     * @return gateway
     */
    public IGateway gateway() {
        return gateway;
    }

    /**
     * Return the revision store.
     * 
     * @return revision store
     */
    public synchronized RevisionStore revisionStore() {
        return revisionStore;
    }

    /**
     * Return the navigation store..
     * 
     * @return navigation store
     */
    public synchronized NavigationStore navigationStore() {
        return navigationStore;
    }

    /**
     * Return the display name of the instance.
     * 
     * @return "Instance: " followed by the instance name
     */
    public String getName() {
    	return "Instance: " + name;
    }    
    
    /**
     * @see com.renrevia.infra.Context#getRawName()
     */
    public String getRawName() {
    	return name;
    }

    /**
     * Return the "identifier" for this context.
     * 
     * @return name
     */
    public UUID getUUID() {
        return this.getJvmId();
    }

    /**
     * Returns true if the operation is allowed in this environment.
     * 
     * @param operation environment operation
     * @return true if the operation is allowed in this environment <code>environment
     *               </code>
     */
    public boolean isOperationAllowed(InstanceEnvironmentOperation operation) {
        return environment.isOperationAllowed(operation);
    }

    /**
     * Returns true if the operation is allowed in this role.
     * 
     * @param operation role operation
     * @return true if the operation is allowed in this role
     */
    public boolean isOperationAllowed(InstanceRoleOperation operation) {
        return role.isOperationAllowed(operation);
    }

    /**
     * Returns true if the operation is allowed in this role and environment.
     * 
     * @param operation instance operation
     * @return true if the operation is allowed in this role and environment
     */
    public boolean isOperationAllowed(InstanceOperation operation) {
        // The operation is allowed only when both the role and the environment allow it.
        return role.isOperationAllowed(operation) && environment.isOperationAllowed(operation);
    }

    /**
     * Return the string representation of this class.
     * 
     * @return "Instance: instance_name(environment/role)"
     */
    public String toString() {
    	return getName() + "(" + environment.getName() + "/" + role.getName() + ")";
    }

    /**
     * Creates the bootstrap application and attaches the services of its imported and deployed transports.
     * 
     * @param finalBootstrap true for the final bootstrap pass
     * @param bootConfig boot configuration
     * @param bootLog boot log
     * @param logWriterFactory valid log writer factory
     * @throws TransportException transport exception
     * @return BootstrapApplication
     */
    protected BootstrapApplication deployBootstrap(boolean finalBootstrap, Config bootConfig, LogWriter bootLog, LogWriterFactory logWriterFactory) throws TransportException {
        // create the bootstrap application
        BootstrapApplication app =
                new BootstrapApplication(this, finalBootstrap ? 0 : -1, bootConfig, bootLog, logWriterFactory);

        // for now, the boot store defaults to the data directory
        app.setDataDirectory(this.dataDirectory);  

        // create the service context
        BootstrapExecution.setContext(app, instanceEvent);
        bootLog.event(LOG_INFORMATION, "DEPLOYING_APPLICATION", app.toString(), app.getUUID());

        String configPrefix = instanceKey.toString();
        boolean foundTransport = false;

        try {
            // start the import bootstrap process if defined
            Key k = new Key(Instance.RUNTIME_BOOTSTRAP_IMPORT_TRANS, this.name);
            Key realKey = bootConfig.getKey(k);
            

            if (realKey != null) {
                Transport importTransport = getTransport(realKey);

                // A transport already registered under this key is reused, so the second pass does
                // not deploy it again.
                if (importTransport == null) {
                    importTransport = (Transport)this.config.get(realKey);
                    importTransport.setUUID(uuids().getUUID());
                    importTransport.deployTransport();
                    this.addTransport(importTransport, realKey);
                }

                // understand import services
                HashSet importServiceNames =
                        getImportServiceNames(this.config, new Key(RUNTIME_BOOTSTRAP_IMPORT_SVCS, this.name));

                HashMap sm = null;

                try {
                    sm = importTransport.importApplication(app);
                } catch (TransportException ex) {
                    // When the role allows waiting, the import is retried every 5 minutes (300000
                    // ms) with no limit. Only an interrupt ends the loop.
                    if (this.isOperationAllowed(InstanceRole.WAIT_FOR_BOOTSTRAP_APPLICATION)) {
                        // retry until the import succeeds
                        for (;;) {
                            // log the message
                            bootLog.event(LOG_ERROR, "INSTANCE_STARTUP_IMPORT_TRANSPORT_CONNECT_FAILURE", ex, new Date());
                            bootLog.rundown();
                            try {
                                Thread.sleep(300000);
                            } catch (InterruptedException iex) {
                                throw new TransportException(iex);
                            }

                            try {
                                sm = importTransport.importApplication(app);
                            } catch (TransportException tex) {
                                ex = tex;
                                continue;
                            }

                            break;
                        }
                    } else {
                        throw ex;
                    }
                }

                // When import services are configured, only services with those names are kept.
                if (sm != null) {
                    sm = filterImportServices(sm, importServiceNames);
                    app.addServices(sm);
                }

                foundTransport = true;
            }
            
            k = new Key(RUNTIME_BOOTSTRAP_DEPLOY_TRANS, this.name);
            realKey = bootConfig.getKey(k);

            if (realKey != null) {
                Transport deployTransport = getTransport(realKey);

                if (deployTransport == null) {
                    deployTransport = (Transport)this.config.get(realKey);
                    deployTransport.setUUID(uuids().getUUID());
                    deployTransport.deployTransport();
                    this.addTransport(deployTransport, realKey);
                }

                HashMap sm = deployTransport.deployApplication(app, configPrefix);

                if (sm != null) {
                    app.addServices(sm);
                }

                foundTransport = true;
                
                if(finalBootstrap) {
                	this.deployedBootstrapTransport = deployTransport;
                }
            }

            // at least one transport is required
            if (!foundTransport) {
                throw new TransportException("NO_TRANSPORTS_FOUND");
            }

            // add the application to the map in order for us to locate it by version
            // NOTE: this is performed ONLY on the final bootstrap
            if(finalBootstrap) {
                // Only the final pass is registered, so the discarded first-pass application never
                // appears in the maps.
                this.addApplication(app, null, false);
            }

            return app;
        } catch (ConfigException ce) {
            throw new TransportException(ce);
        }
    }

    /** This provides a filter for the read configuration services */
    protected HashMap filterImportServices(HashMap sm, HashSet importServiceNames) {
        // A null or empty name set keeps every service. Otherwise the map is changed in place.
        if ((importServiceNames != null) && (importServiceNames.size() > 0)) {
            Iterator it = sm.keySet().iterator();

            while (it.hasNext()) {
                String name = (String)it.next();

                if (!importServiceNames.contains(name)) {
                    it.remove();
                }
            }
        }

        return sm;
    }

    /** Obtain the service names from the import service configuration */
    protected HashSet getImportServiceNames(Config config, Key key) throws ConfigException {
        // Returns null when nothing is configured, which filterImportServices takes to mean no
        // filter.
        HashSet rc = null;

        Object o = config.get(key);

        if (o != null) {
            rc = new HashSet();

            if (o instanceof List) {
                List l = (List)o;

                for (Iterator it = l.iterator(); it.hasNext();) {
                    Service service = (Service)it.next();
                    rc.add(service.name);
                }
            } else if (o instanceof Service) {
                Service service = (Service)o;
                rc.add(service.name);
            } else {
                System.err.println("unknown object type " + o);
            }
        }

        return rc;
    }

    /**
     * Hook for importing the bootstrap; returns null.
     * 
     * @param bootTransport transport to be used to import the application
     */
    protected HashMap importBootstrap(Transport bootTransport) {
        return null;
    }

    /**
     * deploys the transports configured in the instance
     * 
     * @throws TransportException transport exception
     */
    protected void deployTransports() throws TransportException {
        Map transportKeys = null;
        Config cfg = null;

        try {
            cfg = this.config();

            Key k = new Key(this.instanceKey.toString() + ".transports.transport");
            transportKeys = (Map)cfg.getChildrenKeys(k);
        } catch (ConfigException ex) {
            throw new TransportException(ex);
        }

        if ((transportKeys == null) || (transportKeys.size() == 0)) {
            throw new TransportNoTransportsException();
        }

        for (Iterator it = transportKeys.values().iterator(); it.hasNext();) {
            Key k = (Key)it.next();

            // check if the transport was already deployed
            if (this.key2TransportMap.containsKey(k.toString())) {
                continue;
            }

            try {
                Transport t = (Transport)cfg.get(k);

                if (!isDeployed(t)) {
                    t.setUUID(uuids().getUUID());
                    t.deployTransport();
                    this.addTransport(t, k);
                }
            } catch (ConfigException ex) {
                throw new TransportException(ex);
            }
        }
    }

    /** diagnostic method to examine the deployed transports */
    public void printTransports() {
        System.out.println(name2TransportMap);
    }

    /**
     * Check to see if the transport is deployed
     * 
     * @param t transport
     * @return flag
     */
    protected boolean isDeployed(Transport t) {
        boolean rc = false;
        UUID tUUID = t.getUUID();

        if ((tUUID != null) && (this.uuid2TransportMap.containsKey(tUUID.toString()))) {
            rc = true;
        }

        return rc;
    }

    /**
     * Add a transport to the registry
     * 
     * @param t transport
     * @param k configuration key (might be null)
     */
    protected void addTransport(Transport t, Key k) {
        // Registering a transport a second time under the same UUID, name or key replaces the
        // earlier entry.
        this.uuid2TransportMap.put(t.getUUID().toString(), t);
        this.name2TransportMap.put(t.getName().toString(), t);

        if (k != null) {
            this.key2TransportMap.put(k.toString(), t);
        }
    }

    /**
     * Returns the transport for a given UUID (e.g. from application startup info chain).
     * 
     * @param transportUUID transport UUID
     * @return transport
     */
    public Transport getTransport(String transportUUID) throws TransportException {
        Transport rc = null;

        if ((this.uuid2TransportMap != null)
                && ((rc = (Transport)this.uuid2TransportMap.get(transportUUID)) != null)) {
            return rc;
        }

        throw new TransportNotFoundException(transportUUID);
    }

    /**
     * Return the transport for the key in the configuration
     */
    protected Transport getTransport(Key k) throws TransportException {
        Transport rc = null;

        if (this.key2TransportMap != null) {
            rc = (Transport)this.key2TransportMap.get(k.toString());
        }

        return rc;
    }

    /**
     * Returns the transport for a given name and class (e.g. from application startup info chain)
     * 
     * @param transportClass transport class
     * @param transportName transport name
     * @return transport
     */
    public Transport getTransport(Class transportClass, String transportName) throws TransportException {
        Transport rc = null;

        if ((this.name2TransportMap != null)
                && ((rc = (Transport)this.name2TransportMap.get(transportName)) != null)) {
            if (transportClass.isInstance(rc)) {
                return rc;
            } else {
                throw new TransportClassMismatchException(transportClass, rc.getClass());
            }
        }

        throw new TransportNotFoundException(transportName);
    }

    /**
     * Starts all the applications registered on the service.
     * 
     * @throws TransportException transport exception
     */
    protected void deployApplications() throws TransportException {
        boolean found = false;
        Key k;

        // Indexes are read from 0 upwards, and the first missing index ends the list, so a gap
        // hides every application after it.
        for (int i = 0;; i++) {
            k = new Key(instanceKey + "applications[].application", "" + i);

            AppInfo appInfo = null;

            try {
                appInfo = (AppInfo)this.config().get(k);

                if (appInfo != null) {
                    // This creates the key used to write the application into the transport configuration
                    deployApplication(appInfo, new Key(instanceKey + "applications[]", "" + i).toString(), false);
                    found = true;
                } else {
                    break;
                }
            } catch (ConfigRequiredElementsMissingException ex) {
                break;
            } catch (ConfigException e) {
                throw new TransportException(e);
            }
        }

        if (!found) {
            this.log.event(LOG_ERROR, "NO_APPLICATIONS_DEPLOYED", new Object[] {
                	name
            });
        }
    }

    /**
     * Force redeployment of all applications
     */
    public void redeployApplications() throws TransportException {
        boolean found = false;
        Application app;

        for (Iterator it = latestApplicationMap.values().iterator(); it.hasNext();) {
            app = (Application)it.next();

            // redeploy the application -- 
            redeployApplication(app.getRawName(), app.getRevision(), true);
            found = true;
        }

        // emit message if there were no applications deployed
        if (!found) {
            this.log.event(LOG_ERROR, "NO_APPLICATIONS_REDEPLOYED", new Object[] {
                	name
            });
        }
    }

    /**
     * Redeploy the latest revision of this application. When the revision state is used, the revision is read
     * from the revision store.
     * 
     * @param rawAppName application name
     * @return new application object
     */
    protected Application redeployApplication(String rawAppName) throws TransportException {
        Application rc = null;
        int appRevision = -1;

        try {
            if (this.isOperationAllowed(USE_REVISION_STATE)) {            	
                appRevision = revisionStore.readRevisionState(rawAppName);
            }
        } catch (RevisionStoreException ex) {
            this.log(0, "REVISION_STATE_READ_FAILED", new Object[] {rawAppName, ex});
        }

        // is this the current application?
        Execution priorContext = Execution.context();

        // If the application is not the current context, a temporary context is created for the
        // redeploy and torn down afterwards.
        if(priorContext.getRawName().equals(rawAppName)) {
            priorContext = null;
        } else {
            ArchExecution.setContext(getApplicationByRawName(rawAppName).createExecutionContext());
        }

        try {
            rc = this.redeployApplication(rawAppName, appRevision, false);
        } finally {
            if (priorContext != null) {
                // rundown the temporary context and reset the prior one
                ArchExecution.context().rundown();
                ArchExecution.setContext(priorContext);
            }
        }

        return rc;
    }

    /**
     * Redeploy this application at the given revision.
     * 
     * @param rawAppName application name
     * @param appRevision revision
     * @param forceRedeploy force redeployment
     * @return new application object
     */
    protected Application redeployApplication(String rawAppName, int appRevision, boolean forceRedeploy) throws TransportException {
        try {
            String appKeyPrefix = (String)this.appName2AppKeyPrefix.get(rawAppName);

            if (appKeyPrefix == null) {
                throw new TransportNoApplicationException(rawAppName);
            }

            // get the appInfo from the configuration
            AppInfo appInfo = null;
            Key key = new Key(appKeyPrefix + ".application");

            try {
                appInfo = (AppInfo)(this.config().get(key));
            } catch (ConfigException ce) {
                throw new TransportNoApplicationException(rawAppName, ce);
            }

            if (appInfo == null) {
                throw new TransportNoApplicationException(rawAppName);
            }

            // declare the new application
            Application app = null;
            Application oldApp = this.getApplicationByRawName(appInfo.name);

            // synchronize on the old application to block incoming requests while we redeploy the application
            // block all new contexts until the new application is installed.
            IReadWriteLock appLock = ArchExecution.context().assureAppLock();

            // The write lock stops new contexts from being created until the new application is
            // installed and contexts have moved to it.
            appLock.getWriteLock();

            try {
                synchronized (oldApp) {
                    this.log(2, "REDEPLOYING_APPLICATION", new Object[] {
                            appInfo.name, Integer.valueOf(appRevision), Boolean.valueOf(forceRedeploy)
                    });
                    System.out.println("redeploying on thread " + Thread.currentThread().getName());
                    EventInstance currentEvent = Execution.context().eventManager().getCurrentEvent();
                    System.out.println("redeploying current event " + currentEvent);
                    app = this.deployApplication(appInfo, appKeyPrefix, appRevision, forceRedeploy);

                    // Either every registered context of the old application is moved over, or
                    // only the current thread's context is replaced.
                    if (Execution.context().isOperationAllowed(com.renrevia.infra.ExecutionOperation.SYNCHRONIZE_CONTEXTS)) {
	                    this.synchronizeApplication(oldApp, app, currentEvent);
                    } else {
                    	Execution ctx = app.createExecutionContext((ExecutionImpl) Execution.context(), currentEvent);
                    	ArchExecution.setContext(ctx);
                    }
                }

                // reinitialize the externally managed services
                if (this.isOperationAllowed(Instance.RELOAD_EXTERNALLY_MANAGED_SERVICES)) {
                    if (!(app instanceof BootstrapApplication)) {
                        try {
                            RevisionManager revisionManager =
                                    ArchExecution.context().revisionManager();
                            app.initServiceRMDMap(revisionManager);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } finally {
                appLock.releaseWriteLock();
            }

            // run the garbage collector to release the old application
            Execution.context().log().event(LOG_EVENT, "INVOKING_GC", null);

            try {
                // The garbage collection runs so the old application can be released.
                MemoryUtil.runGC();
            } catch (Exception ex) {
                throw new TransportException(ex);
            }

            this.log(2, "GC_COMPLETE", null);

            // reinitialize production services if allowed
            if (!(app instanceof BootstrapApplication)
                    && this.isOperationAllowed(Instance.INITIALIZE_PRODUCTION_SERVICES)) {
                initRuntimeService(app);
            }

            this.logServicesState();

            return app;
        } finally {
            log.rundown();
        }
    }

    /**
     * Redeploy the application of the current context at the revision indicated, optionally putting the gateway
     * into maintenance mode while doing so.
     * 
     * @param revision application revision
     * @param enterMaintenanceMode true to enter gateway maintenance mode during the redeployment
     * @return new execution context
     */
    public ArchExecution redeployApplication(int revision, boolean enterMaintenanceMode)
            throws TransportException {

        ArchExecution context = ArchExecution.context();
        ArchExecution rc = context;
        boolean flag = false;
        Gateway gw = null;

        try {
            // determine the revision -- valid and "real"
            revision = context.revisionManager().getRevision(revision);

            if (enterMaintenanceMode) {
                // get the gateway  from this context
                try {
                    IGateway igw = context.gateway();

                    if (!(igw instanceof Gateway)) {
                        throw new TransportException("NO_LOCAL_GATEWAY_AVAILABLE");
                    }

                    gw = (Gateway)igw;
                } catch (GatewayException gex) {
                    throw new TransportException("NO_GATEWAY_AVAILABLE");
                }

                // enter gateway maintenance mode
                gw.enterMaintenanceMode(context.getApplication(), 120000L, true);
            }

            Application oldApp = this.getApplicationByRawName(context.getRawName());

            // synchronize on the old application to block incoming requests while we redeploy the application
            // block all new contexts until the new application is installed.
            synchronized (oldApp) {
                context.log().event(LOG_EVENT, "REVISION_REDEPLOYING_APPLICATION", new Object[] {oldApp,
                        Integer.valueOf(revision)});
                // The revision was already resolved above and forceRedeploy is true, so the same
                // revision is deployed again.
                Application newApp = redeployApplication(context.getRawName(), revision, true);
                context.log().event(LOG_EVENT, "REVISION_REDEPLOYED_APPLICATION", new Object[] {newApp,
                        newApp.getUUID()});

                rc = ArchExecution.context();
            }

            try {
            	// start the query worker?
            	rc.getApplication().locate("queryWorkerService");
            } catch (TransportNoServerFoundException tnex) {
                // do nothing.
            }
               

            flag = true;
        } catch (Throwable t) {
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath)t;
            }
            
            // Every failure except ThreadDeath is wrapped. The gateway leaves maintenance mode in
            // finally either way.
            throw new TransportException("REDPLOY_APPLICATION_FAILED", new Object[] { context.getRawName() }, t);
        } finally {
            try {
                if (gw != null) {
                    gw.leaveMaintenanceMode(context.getApplication());
                }
            } catch (GatewayException gex) {
                // A failure to leave maintenance mode is reported only when the redeploy itself
                // succeeded, so it cannot hide the original error.
                if (flag) {
                    throw new TransportException("REDPLOY_APPLICATION_FAILED_GW", new Object[] { context.getRawName() }, gex);
                }

                // otherwise the error is ignored
            }
        }

        return rc;
    }

    /**
     * Deploys the application with the passed information and gets the initial ServiceInfo chain and caches the
     * Application
     * 
     * @param appInfo info about the application to deploy
     * @param appKeyPrefix key prefix in the boot configuration for application
     * @return the application created
     */
    protected Application deployApplication(AppInfo appInfo, String appKeyPrefix, boolean forceRedeploy)
            throws TransportException {
        int appRevision = -1;

        try {
            if (this.isOperationAllowed(USE_REVISION_STATE)) {
                appRevision = revisionStore.readRevisionState(appInfo.name);
            }
        } catch (RevisionStoreException ex) {
            this.log(0, "REVISION_STATE_READ_FAILED", new Object[] {appInfo.name, ex});
        }

        return this.deployApplication(appInfo, appKeyPrefix, appRevision, forceRedeploy);
    }

    /**
     * Deploys the application with the passed information and gets the initial ServiceInfo chain and caches the
     * Application
     * 
     * @param appInfo info about the application to deploy
     * @param appKeyPrefix key prefix in the boot configuration for application
     * @param appRevision application revision
     * @param forceRedeploy allow redeployment even if the application is already deployed and the revision
     *            matches
     * @return the application created
     */
    protected Application deployApplication(AppInfo appInfo, String appKeyPrefix, int appRevision, boolean forceRedeploy)
            throws TransportException {
        // The application may already be deployed at this revision.
        this.log(2, "DEPLOYING_APPLICATION_RAW", new Object[] {
                appInfo.name, Integer.valueOf(appRevision), Boolean.valueOf(forceRedeploy)
        });

        Application currentApp = null;

        try {
            currentApp = this.getApplicationByRawName(appInfo.name);

            // An application already deployed at the same real revision is reused. -1 means no
            // revision state, so it always redeploys.
            if ((currentApp != null) && (currentApp.getRevision() == appRevision) && (appRevision != -1)
                    && (!forceRedeploy)) {
                this.log(2, "APPLICATION_ALREADY_DEPLOYED", new Object[] {
                        appInfo.name, Integer.valueOf(appRevision)
                });

                log.rundown();
                return currentApp;
            }
        } catch (TransportNoApplicationException tna) {
            // nothing to do, the application is not deployed
        }

        // get the configuration for the application with the appropriate synch point
        Config appConfig = null;

        try {
            appConfig = getApplicationConfig(appInfo.name, appRevision);
        } catch (Exception ex) {
            throw new TransportException(ex);
        }

        // create application
        Application app = new Application(this, appInfo.name, appRevision, appConfig, logStore);

        this.log(4, "DEPLOYING_APPLICATION", new Object[] {app.toString(), app.getUUID()});

        try {
            // set the data directory if specified in the configuration
            Key k = new Key(appKeyPrefix + ".dataDirectory");
            String dataDirectory = (String)appConfig.get(k);

            if ((dataDirectory != null) && ((dataDirectory = dataDirectory.trim()).length() > 0)) {
                app.setDataDirectory(new File(dataDirectory));
            } else {
                app.setDataDirectory(new File(this.applicationsDirectory, appInfo.name));
            }

            // set the language on the app
            k = new Key(appKeyPrefix + ".language");

            Language language = (Language)appConfig.get(k);

            if (language == null) {
                language = Language.EN_US();
            }

            app.setLanguage(language);
        } catch (ConfigException ex) {
            throw new TransportException(ex);
        }

        app.setConfigKeyPrefix(appKeyPrefix);

        // attach the services of the configured imported transports
        int i = 0;

        for (;; i++) {
            try {
                // find the imported transport, if it isn't there, then we assume we're done
                Key k = config().getKey(new Key(appKeyPrefix + ".importedTransport[].transport", "" + i));

                if (k == null) {
                    break;
                }

                Transport t = getTransport(k);

                if (t == null) {
                    t = (Transport)this.config.get(k);
                }

                if (t == null) {
                    break;
                }

                HashMap sm = t.importApplication(app);

                if (sm != null) {
                    // we may have a subset of services we want to use
                    Key serviceKey = new Key(appKeyPrefix + ".importedTransport[].service", "" + i);
                    HashSet importServiceNames = getImportServiceNames(appConfig, serviceKey);
                    sm = filterImportServices(sm, importServiceNames);
                    app.addServices(sm);
                }
            } catch (ConfigException ce) {
                throw new TransportException(ce);
            }
        }

        // deploy the application on the configured deployed transports
        int deployIndex = 0;

        for (;; deployIndex++) {
            try {
                Key k = config().getKey(new Key(appKeyPrefix + ".deployedTransport[].transport", "" + deployIndex));

                if (k == null) {
                    break;
                }

                Transport t = getTransport(k);

                if (t == null) {
                	t = (Transport)this.config.get(k);
                }

                if (t == null) {
                    break;
                }
                
                String configPrefix = new Key(appKeyPrefix + ".deployedTransport[]", "" + deployIndex).toString();
                HashMap sm = t.deployApplication(app, configPrefix);

                if (sm != null) {
                    app.addServices(sm);
                }
            } catch (ConfigException ce) {
                throw new TransportException(ce);
            }
        }

        if (this.deployedBootstrapTransport != null) {
            // register with bootstrap transport to obtain any configured log settings.
            if(!(app instanceof BootstrapApplication)) {
	            this.deployedBootstrapTransport.registerApplication(app);
	            app.buildLogWriterFactory(this.logStore);
            }
        } else {
            this.log(2, "NO_DEPLOYED_BOOTSTRAP_TRANSPORT", new Object[] {
                    app.toString(), app.getUUID()});
        }

        // add the application to the maps based on its revision
        this.addApplication(app, appKeyPrefix, forceRedeploy);

        this.log(2, "DEPLOYED_APPLICATION", new Object[] {
                app.toString(), app.getUUID()});

        return app;
    }

    /**
     * Initializes the runtime services (scheduler, query worker) as allowed by the role and environment.
     * 
     * @param app application
     */
    protected void initRuntimeService(Application app) throws TransportException {
        // when tracking services, dump the state and pause to allow a heap dump
        if (this.trackServices) {
        	System.out.println("##############################################################################");
            System.out.println("Dumping instance state");
            System.out.println("##############################################################################");
            this.dumpContexts();
            this.dumpServicesState();
            System.out.println("##############################################################################");
            System.out.println("##############################################################################");
            System.out.println("##############################################################################");
            System.out.println("Ready to Dump Heap before services are initialized, sleeping for 60 seconds.");
            System.out.println("##############################################################################");
            System.out.println("##############################################################################");
            System.out.println("##############################################################################");
            try {
                // Pauses 60 seconds so a heap dump can be taken; an interrupt is turned into
                // ThreadDeath.
                Thread.sleep(60000);
            } catch (InterruptedException ex) {
                ThreadDeath td = new ThreadDeath();
                td.initCause(ex);
                throw td;
            }
        }

        ArchExecution savedContext = ArchExecution.context();
        ArchExecution context = savedContext;
        boolean flag = false;
        long startTime = System.currentTimeMillis();
        
        this.log.event(LOG_EVENT, "INITIALIZING_PRODUCTION_SERVICES", app.toString());

        try {
	        // switch to the application's context if needed
        	if (!savedContext.getApplication().equals(app)) {
	            context = ArchExecution.setContext(app.createExecutionContext());
	            flag = true;
	        }
	
	        boolean doInit = true;        
	        
	        // skip when the revision state is used and no revision is available
	        if (context.isOperationAllowed(USE_REVISION_STATE)) {
	            // With revision state in use, a negative revision means nothing is published yet,
	            // so the services are skipped.
	            if (context.getRevision() < 0) {
	                doInit = false;
	            }
	        }
	
	        if (doInit) {
	        	app.initRuntimeServices(log, isOperationAllowed(INITIALIZE_QUERY_WORKER), isOperationAllowed(INITIALIZE_QUERY_SERVICE));
	
	            this.log.event(LOG_EVENT, "INITIALIZED_PRODUCTION_SERVICES", app.toString(),
	                    new Long(System.currentTimeMillis() - startTime));
	        } else {
	            this.log.event(LOG_EVENT, "SKIPPED_INITIALIZING_PRODUCTION_SERVICES", app.toString());
	        }
        } finally {
        	if(flag) {
        		ArchExecution.setContext(savedContext);
        	}
        }
    }

    /**
     * Undeploy the application from the transport/gateway.
     * 
     * @param app
     *            application
     * @param appKeyPrefix
     *            application key prefix -- used to removed it from the gateway/nameservice
     * @param redeployZero
     *            true if the application should not be removed from its revision map
     */
    protected void undeployApplication(Application app, String appKeyPrefix, boolean redeployZero) throws TransportException {
        /*
         * synchronize on the application to wait for any other processing on it to complete.
         */
        synchronized (app) {
            this.log(2, "UNDEPLOYING_APPLICATION", new Object[] {app.toString(), app.getUUID()});

            // For revision -1 the old and new applications share the revision -1 map entry, so the
            // entry the new application just wrote must stay.
            if (!redeployZero) {
                HashMap appMap = (HashMap)this.revision2ApplicationMap.get(new Integer(app.getRevision()));

                if (appMap != null) {
                    appMap.remove(app.getName());
                }
            }

            this.fullName2ApplicationMap.remove(app.toString());

            // axe the services
            for (int i = 0;; i++) {
                Key k = null;

                try {
                    k =
                            config().getKey(
                                    new Key(appKeyPrefix + ".deployedTransport[].transport", "" + i));
                } catch (ConfigException ce) {
                    // do nothing
                }

                if (k == null) {
                    break;
                }

                Transport t = getTransport(k);

                if (t == null) {
                    break;
                }

                t.undeployApplication(app);
            }

            // undeploy from the bootstrap transport
            if (!(app instanceof BootstrapApplication)) {
	            // This assumes the final bootstrap has set deployedBootstrapTransport.
	            this.deployedBootstrapTransport.undeployApplication(app);
            }

            // shutdown the services of the undeployed application
            app.shutdownServices();
        }
    }

    /**
     * Add the application to both maps
     * 
     * @param app application
     */
    protected void addApplication(Application app, String appKeyPrefix, boolean forceRedeploy) throws TransportException {
        if (this.appName2AppKeyPrefix == null) {
            this.appName2AppKeyPrefix = new HashMap();
        }

        // add the application to the map
        this.appName2AppKeyPrefix.put(app.getRawName(), appKeyPrefix);

        Integer appRevision = new Integer(app.getRevision());
        Map m = (Map)this.revision2ApplicationMap.get(appRevision);

        if (m == null) {
            m = new HashMap();
            this.revision2ApplicationMap.put(appRevision, m);
        }

        // A second deployment of the same name and real revision is rejected unless forced.
        if (m.containsKey(app.getName()) && (app.getRevision() != -1) && (!forceRedeploy)) {
            throw new TransportDuplicateApplicationException(app.getName(), appRevision);
        }

        Application oldApp = (Application)this.latestApplicationMap.put(app.getName(), app);
        this.fullName2ApplicationMap.put(app.toString(), app);

        m.put(app.getName(), app);

        // The replaced latest application is undeployed at once.
        if (oldApp != null) {
            /* in this case, we have deployed an application but we will undeploy the application
             * that is replaced immediately
             */
            this.undeployApplication(oldApp, appKeyPrefix, app.getRevision() == -1);
        }

        if (!appNames.contains(app.getName())) {
            appNames.add(app.getName());
        }
    }

    /**
     * Get the application for a given name and revision
     * 
     * @param rawAppName application name
     * @param appRevision revision of the application
     * @return application
     * @throws TransportNoApplicationException the application is missing
     */
    public synchronized Application getApplicationByRawName(String rawAppName, int appRevision)
            throws TransportNoApplicationException {
        Application rc = null;
        String appName = Application.getName(rawAppName);

        // A negative revision asks for the latest application. A miss prints the searched map to
        // stdout before throwing.
        if (appRevision >= 0) {
            Integer nAppRevision = new Integer(appRevision);
            Map m = (Map)this.revision2ApplicationMap.get(nAppRevision);

            if (m != null) {
                rc = (Application)m.get(appName);

                if (rc != null) {
                    return rc;
                }

                System.out.println(m);
            }

            System.out.println(revision2ApplicationMap);
        } else {
            rc = (Application)this.latestApplicationMap.get(appName);

            if (rc != null) {
                return rc;
            }

            System.out.println(latestApplicationMap);
        }

        throw new TransportNoApplicationException(appName, appRevision);
    }

    /**
     * Get the application for a given name and revision
     * 
     * @param appName application name
     * @param appRevision revision of the application
     * @return application
     * @throws TransportNoApplicationException the application is missing
     */
    public synchronized Application getTransportApplication(String appName, int appRevision)
            throws TransportNoApplicationException {
        Application rc = null;

        // A miss at a given revision falls back to the latest application of that name.
        if (appRevision >= 0) {
            Integer nAppRevision = new Integer(appRevision);
            Map m = (Map)this.revision2ApplicationMap.get(nAppRevision);

            if (m != null) {
                rc = (Application)m.get(appName);

                if (rc != null) {
                    return rc;
                }
            }
        }

        if (rc == null) {
            rc = (Application)this.latestApplicationMap.get(appName);

            if (rc != null) {
                return rc;
            }
        }

        throw new TransportNoApplicationException(appName, appRevision);
    }

    /**
     * Return a remote instance to permit access to a multitude of things including (toplevel) transports, and the
     * configuration associated with that instance. The remote instance may be in the local JVM.
     * 
     * @param env remote environment
     * @param synchConfig remote configuration
     * @param remoteName remote instance name
     * @return remote instance
     * @throws TransportException transport exception
     */
    public RemoteInstance getRemoteInstance(InstanceEnvironment env, Config synchConfig, String remoteName)
            throws TransportException {
        Map m = null;
        RemoteInstance rc = null;

        // The local instance in the same environment, or with no environment given, is returned
        // directly without any config lookup.
        if (((env == null) || (this.environment.equals(env)))
                && remoteName.equals(this.getRawName())) {
            rc = new RemoteInternalInstance();
        } else {
            if (synchConfig == null) {
                synchConfig = config(env);
            }

            try {
                if (!synchConfig.exists(new Key(Instance.RUNTIME_BASE_KEY, remoteName))) {
                    throw new TransportException("INSTANCE_NOT_DEFINED", new Object[] {remoteName});
                }
            } catch (ConfigException ex) {
                throw new TransportException(ex);
            }

            try {
                m = (Map)synchConfig.get(RUNTIME_BOOTSTRAP_TRANSPORTS, remoteName);
            } catch (ConfigException ex) {
            	ex.printStackTrace();
                throw new TransportException(ex);
            }

            if ((m == null) || (m.size() == 0)) {
                throw new TransportNoInstanceException(remoteName);
            }

            InstanceRole ir = null;

            try {
                ir = getRole(synchConfig, remoteName);
            } catch (ConfigException cex) {
                throw new TransportException(cex);
            }

            if (env == null) {
                env = this.environment;
            }

            rc = new RemoteInstance(this, remoteName, env, ir, synchConfig, log());
        }

        return rc;
    }

    /**
     * Select a synchronization group based on the application and instance environment.
     * 
     * @param appName application raw name
     * @param env instance environment
     * @return synch group name
     * @throws TransportException transport exception
     */
    public String selectSynchGroupName(String appName, InstanceEnvironment env) throws TransportException {
        String name = null;

        // get the name explicitly configured
        try {
            Key key = this.config.getKey(SYNCH_DEFAULT_GROUP_KEY);

            // The first argument of the configured key names the default group.
            if (key != null) {
                name = (String)key.argsIterator().next();
            }
        } catch (ConfigException ex) {
            this.log(0, "UNABLE_OBATAIN_DEFAULT_SYNCH_GROUP", new Object[] {ex});
        }

        // find the synch group by inspection of synch groups and immediate short
        // circuit if the environment matches, etc
        if (name == null) {
            try {
                Map m = (Map)this.config.getRaw(SYNCH_GROUP_BASE_KEY);

                // only one synch group is defined, use it!
                if ((m != null) && (m.size() > 0)) {
                    // With a single group it is used. Otherwise the match order is the environment
                    // name, then its lower-case form, then "default".
                    if (m.size() == 1) {
                        name = (String)m.keySet().iterator().next();
                    } else {
                        if (env == null) {
                            env = this.environment;
                        }

                        if (m.containsKey(env.getName())) {
                            name = env.getName();
                        } else if (m.containsKey(env.getName().toLowerCase())) {
                            name = env.getName().toLowerCase();
                        } else if (m.containsKey("default")) {
                            name = "default";
                        } else {
                            throw new TransportException("AMBIGIOUS_SYNCH_GROUP_DEFINITIONS",
                                    new Object[] {m.keySet()});
                        }
                    }
                }
            } catch (ConfigException ex) {
                this.log(0, "UNABLE_OBATAIN_ALL_SYNCH_GROUPS", new Object[] {ex});
            }
        }

        if (name == null) {
            throw new TransportException("NO_SYNCH_GROUP_DEFINITION");
        }

        return name;
    }

    /**
     * Obtain the synch group information
     * 
     * @param name name of the synch group
     * @return synch group
     * @throws TransportException transport exception
     */
    public SynchGroup getSynchGroup(String name) throws TransportException {
        return getSynchGroup(name, null);
    }

    /**
     * Obtain all synchGroups containing the specified instance
     * 
     * @param inst instance
     * @param appName application name
     * @return synch groups containing the instance
     * @throws TransportException
     */
    public List getSynchGroupsByInstance(Instance inst, String appName) throws TransportException {
        List rc = new ArrayList();

        try {
            Map m = (Map)this.config.getRaw(SYNCH_GROUP_BASE_KEY);

            if ((m != null) && (m.size() > 0)) {
                Set names = m.keySet();

                for (Iterator it = names.iterator(); it.hasNext();) {
                    String sgName = (String)it.next();
                    SynchGroup sg = this.getSynchGroup(sgName);

                    List allInstances = sg.listAllInstances();

                    for (int i = 0; i < allInstances.size(); i++) {
                        SynchInstance si = (SynchInstance)allInstances.get(i);

                        if (si.getName().equals(inst.getRawName())) {
                            rc.add(sg);
                            break;
                        }
                    }
                }
            }
        } catch (ConfigException ex) {
            this.log(0, "UNABLE_OBATAIN_ALL_SYNCH_GROUPS", new Object[] {ex});
        }

        if (rc.size() == 0) {
            throw new TransportException("NO_CONTAINING_SYNCH_GROUP_FOUND", new Object[] {inst.getRawName()});
        }

        return rc;
    }

    /** add the following to support the synch group manager */
    protected Config config(InstanceEnvironment env) throws TransportException {
        Config rc = null;

        if ((env != null) && (!env.equals(this.environment))) {
            try {
                // A copy of this configuration, cleared and with only that environment's env.xml
                // merged in.
                rc = new Config(this.config);
                rc.clearStorage();
                
                File f = new File(new File(this.baseDirectory, env.getDirectory()), ENVIRONMENT_FILE_NAME);
                this.log(2, "LOAD_OVERRIDE_CONFIG",  new Object[] {
                        "Environment: " + env.getName() + " reading: ", f.toURI().toURL()
                });
                rc.merge(f.toURI().toURL());
            } catch (MalformedURLException ex) {
                throw new TransportException(ex);
            } catch (ConfigException ex) {
                throw new TransportException(ex);
            }
        } else {
            this.log(2, "USING_INSTANCE_CONFIG",  new Object[] {
                    "Environment: " + this.environment.getName()
            });
            
            rc = this.config;
        }

        return rc;
    }

    /**
     * Obtain the synch group in the given environment
     * 
     * @param name name of the synch group
     * @param env environment (null for the instance environment)
     * @return synch group
     * @throws TransportException
     */
    public SynchGroup getSynchGroup(String name, InstanceEnvironment env) throws TransportException {
        SynchGroup rc = null;
        Config synchConfig = null;

        if ((env != null) && (!env.equals(this.environment))) {
            this.log.event(LOG_INFORMATION, "OBTAINING_SYNCH_GROUP", name, env.getName());

            // Only an environment whose id is at least as high as this one may be used.
            if (env.getId() < this.environment.getId()) {
                throw new TransportException("ILLEGAL_SYNCH_ENVIRONMENT", new Object[] {
                        this.environment.getName(), env.getName()});
            }

            synchConfig = this.config(env);
        } else {
            env = this.environment;
            synchConfig = this.config;

            this.log.event(LOG_INFORMATION, "OBTAINING_SYNCH_GROUP", name, env.getName()); 
        }

        rc = SynchGroup.create(env, synchConfig, name);
        this.log.event(LOG_EVENT, "OBTAINED_SYNCH_GROUP", rc.getName());

        return rc;
    }

    /**
     * Write a message to the application messaging service using the message definition for the component message
     * code.
     * 
     * @param severity severity of the message
     * @param msg code of the message
     * @param args arguments (might be null)
     */
    private void log(int severity, String msg, Object[] args) {
        if (args == null) {
            // A null args array is replaced by an empty one so the length passed to create is 0.
            args = new String[0];
        }

        MessageDefinition msgdef = MessageDefinition.create("Analytics", msg, severity, args.length);
        log.write(msgdef, args);
    }

    /**
     * Log system information.
     */
    private void logSystemInfo() {
        log(2, "INSTALL_DIRECTORY", new Object[] {installDirectory.getAbsolutePath()});
        log(2, "DATA_DIRECTORY", new Object[] {dataDirectory.getAbsolutePath()});
        log(2, "CURRENT_DIRECTORY", new Object[] {System.getProperty("user.dir")});
        log(2, "USER_ACCOUNT_NAME", new Object[] {System.getProperty("user.name")});
        log(2, "OS_INFO", new Object[] {System.getProperty("os.name"),
                System.getProperty("os.arch"), System.getProperty("os.version")});
        log(2, "JVM_VERSION", new Object[] {System.getProperty("java.vm.vendor"),
                System.getProperty("java.vm.name"), System.getProperty("java.vm.version"),
                System.getProperty("java.class.version")});
        log(2, "JVM_LOCATION", new Object[] {System.getProperty("java.home"),
                System.getProperty("java.io.tmpdir")});

        // ext directories
        String extDirs = System.getProperty("java.ext.dirs");

        if ((extDirs != null) && ((extDirs = extDirs.trim()).length() > 0)) {
            StringTokenizer st = new StringTokenizer(extDirs, "" + File.pathSeparatorChar);
            int i = 0;

            while (st.hasMoreTokens()) {
                log(2, "EXT_DIRS", new Object[] {Integer.valueOf((i++)), st.nextToken()});
            }
        }

        // lib path
        String libPath = System.getProperty("java.library.path");

        if ((libPath != null) && ((libPath = libPath.trim()).length() > 0)) {
            StringTokenizer st = new StringTokenizer(libPath, "" + File.pathSeparatorChar);
            int i = 0;

            while (st.hasMoreTokens()) {
                log(2, "LIB_PATH", new Object[] {Integer.valueOf((i++)), st.nextToken()});
            }
        }

        // classpath
        String cp = System.getProperty("java.class.path");

        if ((cp != null) && ((cp = cp.trim()).length() > 0)) {
            StringTokenizer st = new StringTokenizer(cp, "" + File.pathSeparatorChar);
            int i = 0;

            while (st.hasMoreTokens()) {
                log(2, "CLASSPATH", new Object[] {Integer.valueOf((i++)), st.nextToken()});
            }
        } else {
            log(2, "NO_CLASSPATH", new Object[] {});
        }
    }

    /**
     * Log the version information
     */
    private void logVersionInfo(int severity) {
        log(severity, "RELEASE_INFO", new Object[] {
                releaseVersion.versionString(), new Integer(releaseVersion.getMajorVersion()),
                new Integer(releaseVersion.getMinorVersion()), new Integer(releaseVersion.getRevision()),
                releaseVersion.getPatch(), new Integer(releaseVersion.getBuildNumber()),});
    }

    /**
     * Private method to load the version information.
     */
    private void loadVersionInfo() {
        try {
            releaseVersion = Version.version();
        } catch (Exception ex) {
            throw new RenreviaRuntimeException("BAD_VERSION_INFO", ex);
        }

        if (releaseVersion == null) {
            throw new RenreviaRuntimeException("NO_VERSION_INFO");
        }
    }

    public void printRegisteredApplications() {
        for (Iterator it = this.uuid2TransportMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            Transport t = (Transport)e.getValue();
            
            if(t instanceof TransportBase) {
                TransportBase tb = (TransportBase)t; 
                tb.printContextServiceConfigurationMap();                            	
            }
        }
    }

    /**
     * return the actor string of this instance.
     */
    public String getActor() {
        return actor;
    }

    public String getActorId() {
        return actorId;
    }

    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Returns the service manager of this generic type associated with this Instance, the returned service manager
     * is associated with the service specified
     * 
     * @param managerClass service manager class
     * @param cntxService context service
     * @return service manager
     */
    public ServiceManager getServiceManager(Class managerClass, ContextService cntxService)
            throws TransportException {
        ServiceManager rc = null;

        synchronized (this.serviceManagerMap) {
            rc = (ServiceManager)this.serviceManagerMap.get(managerClass.getName());

            if (rc == null) {
                // instantiate service manager and pass in service
                try {
                    rc = (ServiceManager)managerClass.newInstance();
                    rc.setService(cntxService);
                } catch (Throwable t) {
                    throw new TransportException(t);
                }

                this.serviceManagerMap.put(managerClass.getName(), rc);
            }
        }

        return rc;
    }

    /**
     * Dumps active services to the log.
     */
    public void dumpServiceManager() throws TransportException {
        if (this.log.shouldLog(3)) {
            log().event(LOG_INFORMATION, "DEBUG_MESSAGE",
                    "##############################################################################");
            log().event(LOG_INFORMATION, "DEBUG_MESSAGE", "ServiceManagerDump:");
            log().event(LOG_INFORMATION, "DEBUG_MESSAGE",
                    "##############################################################################");
            log().event(LOG_INFORMATION, "DEBUG_MESSAGE", "Applications:");

            synchronized (this.serviceManagerMap) {
                List appKeys = new ArrayList(this.fullName2ApplicationMap.keySet());
                Collections.sort(appKeys);

                for (int i = 0; i < appKeys.size(); i++) {
                    String tmp = (String)appKeys.get(i);
                    Application application = (Application)this.fullName2ApplicationMap.get(tmp);
                    log().event(LOG_INFORMATION, "DEBUG_MESSAGE", " -> " + application.getUUID());
                }

                log().event(LOG_INFORMATION, "DEBUG_MESSAGE",
                        "##############################################################################");
                log().event(LOG_INFORMATION, "DEBUG_MESSAGE", "ServiceManagers:");

                List svcNames = new ArrayList(this.serviceManagerMap.keySet());
                Collections.sort(svcNames);

                for (int i = 0; i < svcNames.size(); i++) {
                    String tmp = (String)svcNames.get(i);
                    ServiceManager sm = (ServiceManager)this.serviceManagerMap.get(tmp);
                    log().event(LOG_INFORMATION, "DEBUG_MESSAGE", "ServiceManager[" + tmp + "] = " + sm);

                    if (sm != null) {
                        sm.dump();
                    }
                }
            }

            log().event(LOG_INFORMATION, "DEBUG_MESSAGE",
                    "##############################################################################");
        }
    }
    
    /**
     * Run through all applications registered with its Instance and initializes runtime services for each
     */
    protected synchronized void initializeRuntimeServices() {
        if(current.isOperationAllowed(INITIALIZE_PRODUCTION_SERVICES)) {
	        for (Iterator it = this.latestApplicationMap.values().iterator(); it.hasNext();) {
	            Application app = (Application)it.next();
	
	            if (!(app instanceof BootstrapApplication)) {	            	
	            	EventInstance eventInstance = InfraLogEvents.startInitializingRuntimeServices(app.toString());
	            	
	                try {
	                	initRuntimeService(app);
	                } catch(Throwable tx) {
	                	RuntimeException rtex = InfraLogEvents.recordInstanceStartupFailed(current.name, tx);
	                    if (tx instanceof ThreadDeath) {
	                        throw (ThreadDeath)tx;
	                    } else {
	                    	throw rtex;
	                    }
	                } finally {
	                	InfraLogEvents.endEvent(eventInstance);                	
	                }
	            }
	        }
        }
    }
       
    /**
     * Run through all applications registered with its Instance and initializes externally managed service RMD map
     */
    protected synchronized void initializeExternallyManagedServiceRMD() {
        if (isOperationAllowed(RELOAD_EXTERNALLY_MANAGED_SERVICES)) {
	        for (Iterator it = this.latestApplicationMap.values().iterator(); it.hasNext();) {
	            Application app = (Application)it.next();
	
	            if (!(app instanceof BootstrapApplication)) {	            	
	            	try {	            	
                    	RevisionManager revisionManager =  (RevisionManager)(app.locate("revisionManager"));               			
                    	app.initServiceRMDMap(revisionManager);
	                } catch(Exception ex) {
	                	ex.printStackTrace();
	                }
	            }
	        }
        }
    }    
     
    /**
     * Write the instance operation definition in a HTML table.
     */ 
    public static void formatAllowedOperationsHTML() {
        PrintWriter pw = new PrintWriter(System.out);
        formatAllowedOperationsHTML(pw);
        pw.flush();
    }

    /**
     * Write the instance operation definition in a HTML table.
     * 
     * @param pw print writer
     */
    public static void formatAllowedOperationsHTML(PrintWriter pw) {
        List envs = InstanceEnvironment.getInstances();
        List roles = InstanceRole.getInstances();
        List ops = InstanceOperation.getInstances();
        pw.println("<H2>Operations depending on both instance role and environment</H2>");
        pw.println("<table border=\"1\">");
        pw.println("<tr align=\"center\" valign=\"top\"><th></th>");
        for (int i = 0; i < roles.size(); i++) {
            pw.print("<th>");
            pw.print(((InstanceRole)roles.get(i)).getName());
            pw.print("</th>");
        }

        pw.println("</tr>");

        for (int i = 0; i < envs.size(); i++) {
            InstanceEnvironment e = (InstanceEnvironment)envs.get(i);
            pw.println("<tr>");
            pw.print("<th>");
            pw.print(e.getName());
            pw.println("</th>");

            for (int k = 0; k < roles.size(); k++) {
                InstanceRole r = (InstanceRole)roles.get(k);
                pw.print("<td>");

                for (int n = 0; n < ops.size(); n++) {
                    InstanceOperation op = (InstanceOperation)ops.get(n);

                    if (e.isOperationAllowed(op) && r.isOperationAllowed(op)) {
                        pw.print("<li>");
                        pw.print(op.getName());
                        pw.print("</li>");
                    }
                }

                pw.println("</td>");
            }

            pw.println("</tr>");
        }

        pw.println("</table>");
        pw.println("<h3>Operations:</h3>");
        pw.println("<dl>");

        for (int i = 0; i < ops.size(); i++) {
            Operation o = (Operation)ops.get(i);
            pw.println("<dt>" + o.getName() + "</dt>");
            pw.println("<dd>" + o.getDescription() + "</dd>");
        }

        pw.println("</dl>");
        pw.println("</h3>");
    }

    public InstanceEnvironment getEnvironment() {
        return this.environment;
    }

    /************************************************************************************
     * Utilities to manage the execution contexts
     ************************************************************************************/

    /**
     * Register a context with this application to provide a list of contexts depending on this application.
     * 
     * @param context
     *            context to register
     */
    void registerContext(ArchExecution context) {
        Application app = context.getApplication();

        synchronized (this.application2ExecutionMap) {
            ArrayList list = (ArrayList)this.application2ExecutionMap.get(app);

            if (list == null) {
                list = new ArrayList();
                this.application2ExecutionMap.put(app, list);
            } else {
                long currentTime = System.currentTimeMillis();

                // Dead references are pruned at most once every 60 seconds, and only for the list
                // that is being added to.
                if (currentTime > this.nextExecutionClenaupTime) {
                    for (ListIterator it = list.listIterator(); it.hasNext();) {
                        WeakReference ref = (WeakReference)it.next();

                        if (ref.get() == null) {
                            it.remove();
                            executionReference2InfoMap.remove(ref);
                        }
                    }

                    this.nextExecutionClenaupTime = currentTime + 60000;
                }
            }

            WeakReference ref = new WeakReference(context);
            list.add(ref);
            executionReference2InfoMap.put(ref, context.toString());
        }
    }

    /**
     * This method routes the synchronization call to all contexts that are based on this application
     * @param oldApp old application
     * @param newApp new application
     */
    void synchronizeApplication(Application oldApp, Application newApp, EventInstance currentEvent) {
        ArchExecution currentContext = ArchExecution.context();
        
        synchronized (this.application2ExecutionMap) {
            ArrayList list = (ArrayList)this.application2ExecutionMap.remove(oldApp);

            if (list != null) {
                for (ListIterator it = list.listIterator(); it.hasNext();) {
                    WeakReference ref = (WeakReference)it.next();
                    ArchExecution context = (ArchExecution)ref.get();

                    if (context != null) {
                        executionReference2InfoMap.remove(ref);
                        // now figure out if this is the current context, if so,
                        // then we have to go ahead and make the execution context
                        if(currentContext.equals(context)) {
                            context = newApp.createExecutionContext((ExecutionImpl) currentContext, currentEvent);
                            ArchExecution.setContext(context);
                        } else {
	                        // update the execution context entry
	                        context.synchronizeApplication(newApp);
                        }
                        executionReference2InfoMap.put(ref, context.toString());
                    } else {
                        executionReference2InfoMap.remove(ref);
                        it.remove();
                    }
                }

                // An empty list is dropped, so the new application only gets an entry when live
                // contexts remain.
                if(list.size()>0) {
                	this.application2ExecutionMap.put(newApp, list);
                }
                
                // postpone the next cleanup by 60 seconds
                this.nextExecutionClenaupTime = System.currentTimeMillis() + 60000;
            }
        }
    }

    /**
     * Dump the list of contexts associated with applications.
     */
    public void dumpContexts() {
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(System.out));
        dumpContexts(pw);
        pw.flush();
    }

    /**
     * Dump the list of contexts associated with applications
     * @param pw print writer
     */
    public void dumpContexts(PrintWriter pw) {
        synchronized (this.application2ExecutionMap) {
            ArrayList<Application> list = new ArrayList<Application>(application2ExecutionMap.keySet());

            Collections.sort(list, new Comparator() {
                public int compare(Object o1, Object o2) {
                    Application a1 = (Application)o1;
                    Application a2 = (Application)o2;
                    int rc = a1.getRawName().compareTo(a2.getRawName());
                    if (rc == 0) {
                    	// Ordered by name, then revision, then deployment time. The time
                    	// difference is cast to int and can overflow for spans longer than about
                    	// 24 days.
                    	rc = a1.getRevision() - a2.getRevision();
                    	if(rc==0) {
                            rc = (int)(a1.getDeployedTime()-a2.getDeployedTime());	
                    	}                    	
                    }
                    return rc;
                }
            });
            
            pw.println("******************************************************************************");
            pw.println("Dump of all Execution context for all known applications");
            pw.println("******************************************************************************");
            
            for (int i = 0; i < list.size(); i++) {
                dumpContexts(pw, list.get(i));
            }
        }
        pw.println("******************************************************************************");
    }

    /**
     * Dump the list of contexts assocated with the given application.
     * 
     * @param pw print write
     * @param app application for all context to be dumped for
     */
    public void dumpContexts(PrintWriter pw, Application app) {
        pw.println("******************************************************************************");
        pw.println("Dump of all Execution context associated with " + app.toString());

        synchronized (this.application2ExecutionMap) {
            ArrayList list =
                    (ArrayList)this.application2ExecutionMap.get(app);

            if (list != null) {
                for (ListIterator it = list.listIterator(); it.hasNext();) {
                    WeakReference ref = (WeakReference)it.next();
                    ArchExecution context = (ArchExecution)ref.get();

                    if (context == null) {
                        System.out.println("removed weakreference " + ref);
                        it.remove();
                        Object tmp = this.executionReference2InfoMap.remove(ref);
                        System.out.println("removed execution context " + tmp);
                    } else {
                        pw.println(context.toString());
                    }
                }
            } else {
                pw.println("No context found!");                
            }
        }
        pw.println("******************************************************************************");
        pw.flush();
    }

    /*************************************
                      MEMORY LEAK DETECTION
                 -----------------------------------------------
     *************************************/

    /**
     * Register the instance service.
     * 
     * @param app application
     * @param serviceName service name
     * @param mode service mode
     * @param svc service instance
     */
    public void registerService(Application app, String serviceName, String mode, Object svc) {
        // The key is built from the application, service and mode. A different object under an
        // existing key is stored under "#counter".
        if (this.trackServices) {
            synchronized (this.trackServicesMap) {
                String key = app.toString() + " Service: " + serviceName + " Mode: " + mode;
                Object currentService = this.trackServicesMap.get(key);

                if (currentService == null) {
                    this.trackServicesMap.put(key, new WeakReference(svc));
                    
                    if(this.log.shouldLog(5)) {
	                    RenreviaRuntimeException irex = new RenreviaRuntimeException("REGISTER SERVICE " + key);
	                    irex.printStackTrace();
                    } else {
                    	System.out.println("registering service: " + key);
                    }
                } else if (currentService != null && currentService != svc) {
                    synchronized (this.trackServicesMap) {
                        key = key + "#" + counter;
                        counter++;
                    }
                    if(this.log.shouldLog(5)) {                            
	                    RenreviaRuntimeException irex = new RenreviaRuntimeException("REREGISTER SERVICE " + key);
                            irex.printStackTrace();
                    } else {
                            System.out.println("reregistering service: " + key);
                    }
                    this.trackServicesMap.put(key, new WeakReference(svc));
                }
            }
        }
    }

    private static int counter = 0;

    /**
     * Dump the state of these services.
     */
    public void dumpServicesState() {
        if (this.trackServices) {
            // The garbage collection runs first so that services already released read as removed.
            System.gc();

            synchronized (this.trackServicesMap) {
                ArrayList serviceNames = new ArrayList(this.trackServicesMap.keySet());
                Collections.sort(serviceNames);

                for (int i = 0; i < serviceNames.size(); i++) {
                    String serviceName = (String)serviceNames.get(i);
                    WeakReference ref = (WeakReference)this.trackServicesMap.get(serviceName);
                    Object svc = ref.get();

                    if (svc == null) {
                        System.out.println("Removed: " + serviceName);
                        this.trackServicesMap.remove(serviceName);
                    } else {
                        String state = "unknown";

                        if (svc instanceof ServiceLifecycle) {
                            if (((ServiceLifecycle)svc).isShutdown()) {
                                state = "shutdown";
                            } else {
                                state = "running";
                            }
                        }

                        System.out.println("Alive(" + state + "): " + serviceName);
                    }
                }
            }
        }
    }

    /**
     * Log the state of these services.
     */
    public void logServicesState() {
        if (this.trackServices) {
            System.gc();

            synchronized (this.trackServicesMap) {
                ArrayList serviceNames = new ArrayList(this.trackServicesMap.keySet());
                Collections.sort(serviceNames);

                for (int i = 0; i < serviceNames.size(); i++) {
                    String serviceName = (String)serviceNames.get(i);
                    WeakReference ref = (WeakReference)this.trackServicesMap.get(serviceName);
                    Object svc = ref.get();

                    if (svc == null) {
                        this.log(2, "TRACKED_SERVICE_SHUTDOWN",
                                new Object[] {serviceName});
                        this.trackServicesMap.remove(serviceName);
                    } else {
                        String state = "unknown";

                        if (svc instanceof ServiceLifecycle) {
                            if (((ServiceLifecycle)svc).isShutdown()) {
                                state = "shutdown";
                            } else {
                                state = "running";
                            }
                        }

                        this.log(2, "TRACKED_SERVICE_ALIVE", new Object[] {
                                serviceName, state});
                    }
                }
            }
        }
    }

    /*************************************
                      LOCKS
                 -----------------------------------------------
     *************************************/
    protected String buildLockMessage(String operation) {
        return buildLockMessage(operation, null);
    }

    protected String buildLockMessage(String operation, Object locker) {
        StringBuffer buf = new StringBuffer("JVM-Id: ").append(this.getJvmId().toString()).append("\n");
        buf.append("Actor: ");
        if (locker != null) {
            buf.append(locker.toString()).append("@");
        }
        buf.append(this.getActor()).append("\n");
        buf.append("Time: ").append(new Date().toString());
        if (operation != null && operation.length() > 0) {
            buf.append("\n").append(operation);
        }
        return buf.toString();
    }

    /**
     * Create and lock a lock manager file for the individual file.
     * 
     * @param file to lock
     * @param operation being locked
     * @return locked file based lock
     */
    public FileBasedLock lock(File file, String operation) throws IOException {
        return fileLockManager.lock(file, buildLockMessage(operation));
    }

    /**
     * Get a lock on the persistent lock object.
     * 
     * @param lock lock
     * @return file based lock
     */
    public FileBasedLock lock(FileBasedLock lock, String operation) throws IOException {
        return fileLockManager.lock(lock, buildLockMessage(operation));
    }

    /**
     * Create and lock a lock manager file for the individual file. Return null if the file cannot be locked.
     * 
     * @param file to lock
     * @param operation being locked
     * @return locked file based lock or null if the file is not locked
     */
    public FileBasedLock tryLock(File file, String operation) throws IOException {
        return fileLockManager.tryLock(file, buildLockMessage(operation));
    }

    /**
     * Attempt to get a lock on the lock object. Return null if the file cannot be locked.
     * 
     * @param lock lock to be acquired
     * @param operation being locked
     * @return locked file based lock or null if the file is not locked
     */
    public FileBasedLock tryLock(FileBasedLock lock, String operation) throws IOException {
        return fileLockManager.tryLock(lock, buildLockMessage(operation));
    }

    /**
     * Create and lock a lock manager file for the individual file. Return null if the file cannot be locked.
     * 
     * @param file to lock
     * @param operation being locked
     * @param maxWaitMS maximum wait time in milliseconds
     * @return locked file based lock or null if the file is not locked
     */
    public FileBasedLock tryLockWait(File file, int maxWaitMS, String operation) throws IOException {
        return fileLockManager.tryLockWait(file, maxWaitMS, buildLockMessage(operation));
    }

    /**
     * Attempt to get a lock on the lock object. Return null if the file cannot be locked.
     * 
     * @param lock lock to be acquired
     * @param operation being locked
     * @param maxWaitMS maximum wait time in milliseconds
     * @return locked file based lock or null if the file is not locked
     */
    public FileBasedLock tryLockWait(FileBasedLock lock, int maxWaitMS, String operation) throws IOException {
        return fileLockManager.tryLockWait(lock, maxWaitMS, buildLockMessage(operation));
    }

    /**
     * Unlock the lock manager object.
     * 
     * @param lock reference lock
     */
    public void release(FileBasedLock lock) throws IOException {
        fileLockManager.release(lock);
    }

    /**
     * Unlock the lock manager object.
     * 
     * @param file to release
     */
    public void release(File file) throws IOException {
        fileLockManager.release(file);
    }

    /**
     * Get a lock on a lock manager file for the individual file on behalf of some locker object.
     * 
     * @param file to lock
     * @param locker for the lock
     * @param operation being locked
     * @return locked file based lock
     */
    public FileBasedLock lock(File file, Object locker, String operation) throws IOException {
        return fileLockManager.lock(file, locker, buildLockMessage(operation, locker));
    }

    /**
     * Get a lock on the persistent lock object on behalf of some locker object.
     * 
     * @param lock lock
     * @param locker for the lock
     * @param operation being locked
     * @return file based lock
     */
    public FileBasedLock lock(FileBasedLock lock, Object locker, String operation) throws IOException {
        return fileLockManager.lock(lock, locker, buildLockMessage(operation, locker));
    }

    /**
     * Create and lock a lock manager file for the individual file on behalf of some locker object returning null
     * if the lock cannot immediately be acquired.
     * 
     * @param file to lock
     * @param locker object identifying the owner of the lock
     * @param operation being locked
     * @return locked file based lock
     */
    public FileBasedLock tryLock(File file, Object locker, String operation) throws IOException {
        return fileLockManager.tryLock(file, locker, buildLockMessage(operation, locker));
    }

    /**
     * Get a lock on a persistent lock object on behalf of some locker object returning null if the lock cannot
     * immediately be acquired.
     * 
     * @param lock lock
     * @param locker object identifying the owner of the lock
     * @param operation being locked
     * @return locked file based lock(if possible)
     */
    public FileBasedLock tryLock(FileBasedLock lock, Object locker, String operation) throws IOException {
        return fileLockManager.tryLock(lock, locker, buildLockMessage(operation, locker));
    }

    /**
     * Get a lock on a lock manager file for the individual file on behalf of some locker object.
     * 
     * @param file to lock
     * @param locker object identifying the owner of the lock
     * @param operation being locked
     * @param maxWaitMS of wait time in milliseconds
     * @return locked file based lock null if not locked
     */
    public FileBasedLock tryLockWait(File file, Object locker, int maxWaitMS, String operation) throws IOException {
        return fileLockManager.tryLockWait(file, locker, maxWaitMS, buildLockMessage(operation, locker));
    }

    /**
     * Get a lock on the persistent lock object on behalf of some locker object within maxWait milliseconds or null
     * if the lock could not be acquired.
     * 
     * @param lock lock
     * @param locker object identifying the owner of the lock
     * @param maxWaitMS of wait time in milliseconds
     * @param operation being locked
     * @return locked file based lock or null if not locked as expected
     */
    public FileBasedLock tryLockWait(FileBasedLock lock, Object locker, int maxWaitMS, String operation)
            throws IOException {
        return fileLockManager.tryLockWait(lock, locker, maxWaitMS, buildLockMessage(operation, locker));
    }

    /**
     * Unlock the file based lock.
     * 
     * @param lock reference lock
     * @param locker thread, a transmit context, or any object to identify ownership
     */
    public void release(FileBasedLock lock, Object locker) throws IOException {
        fileLockManager.release(lock, locker);
    }

    /**
     * Unlock a lock manager file.
     * 
     * @param file to release
     * @param locker thread, a transmit context, or any object to identify ownership
     */
    public void release(File file, Object locker) throws IOException {
        fileLockManager.release(file, locker);
    }

    /** get a persistent file-based lock in initialized form */
    public FileBasedLock initLockInfo(File file) throws IOException {
        return this.fileLockManager.initLock(file);
    }
    
    /*************************************
                      LOG FORMATTING
                 -----------------------------------------------
     *************************************/
    
    /**
     * Returns a log formatter to format log messages into the specified locale
     *
     * @param locale locale to use
     * @return log formatter
     */ 
    public synchronized LogFormatter getLogFormatter(Locale locale) {
        return getLogFormatter(locale, null);
    }

    /**
     * Returns a log formatter to format log messages into the specified locale
     *
     * @param locale locale to use
     * @param versionStr version string that wants to be used
     * @return log formatter
     */ 
    public synchronized LogFormatter getLogFormatter(Locale locale, String versionStr) {
        LogFormatter rc = null;

        if (locale == null) {                //assume default if none is passed in
            locale = Locale.getDefault();
        }
        
        if (versionStr == null || versionStr.length() == 0) { //use runtime version if none is passed in
            versionStr = Version.version().logEventVersion(); 
        }

        // Formatters are cached by locale plus version. For example "en_US" and "7.3" give the key
        // "en_US7.3".
        String key = locale.toString() + versionStr;
        rc = (LogFormatter)this.language2LogFormatterMap.get(key);

        if (rc == null) {
            rc = new LogFormatterImpl(locale, versionStr);
            this.language2LogFormatterMap.put(key, rc);
        }

        return rc;
    }

    public boolean isLogFormatAvailable(String verStr) {
    	LogFormatLocator locator = new LogFormatLocator(verStr); 
        return locator.isAvailable();
    }

    /**
     *  Shutdown this instance, clean up any artifacts such as temp directories.
     */
    synchronized void shutdown() {
    	// This runs once; isShutdown is set even when cleanup throws.
    	if(!isShutdown) {
    		try {
	            if(tempDirectory!=null && tempDirectory.exists()) {
 			        System.out.println("Cleaning up instance temporary directory " + tempDirectory);
	                FileUtils.deleteRecursively(tempDirectory);
	            }
	            
	            if (log!=null) {
		            if (instanceEvent!=null) {
			            instanceEvent.end();
			            log.endEvent(instanceEvent);
		            } else {
		            	System.out.println("InstanceEvent not set");
		            }
		            log.rundown();
                    logStore.close();
	            } else {
	            	System.out.println("No log service available");
	            }
            } finally {
            	isShutdown=true;
            }
    	}
    }
    
    /**
     * signal startup to gateway
     */
    private void signalStartup() {
        // Signalling is done only with a local Gateway; a failure to signal aborts startup.
        if(bootApp!=null && this.gateway!=null && this.gateway instanceof Gateway) {
        	Gateway gw = (Gateway)this.gateway;        	
        	try {
        		gw.startup(bootApp);
        	} catch(TransportException tex) {
        		throw new InstanceStartupException("SIGNAL_STARTUP_FAILED", this.name);
        	}
        }
    }
    
    /** 
     * The shutdown Thread.
     *
     */ 
    private class ShutdownThread extends Thread {
        /** 
         * ShutdownThread constructor.
         *
         */ 
        ShutdownThread () {
            super("ShutdownThread");
        }

        /** 
         * run
         *
         */ 
        public void run() {
        	try {
	            System.out.println("##############################################################################");
	            System.out.println("Shutting down instance, please do not interrupt!");
	            System.out.println("##############################################################################");
	            if(bootApp!=null) {
	                // assure that the app lock is held to prevent redeployment
	                // while the instance is shutting down
	                ArchExecution.assureContext().assureAppLock();
	            	
		        	// shut down the gateway first
		            if(gateway!=null && gateway instanceof Gateway) {
		            	Gateway gw = (Gateway)gateway;
		            	
		            	try {
		            		gw.shutdown(bootApp);
		            	} catch(TransportException tex) {
		            		log.event("GATEWAY_SHUTDOWN_ERROR", new Object[] {tex});
		            	}
		            }
		            
		            // Shutdown the scheduler manually
		            ContextService schedulerContextService = bootApp.getContextService("scheduler");
		            if(schedulerContextService!=null && schedulerContextService.managerClass!=null && serviceManagerMap!=null) {
		            	ServiceManager schedulerServiceManager = (ServiceManager)serviceManagerMap.get(schedulerContextService.managerClass.getName());
		            	if(schedulerServiceManager!=null) {
			            	try {
			            		System.out.println("Shutting down scheduler");
			            		schedulerServiceManager.shutdownInstance(null, bootApp); 
			            	} catch(TransportException tex) {
			            		log.event("SCHEDULER_SHUTDOWN_ERROR", tex);
			            	}		            		
		            	}
		            }
	            }
	
	            
	            Instance.this.shutdown();
	
	            System.out.println("##############################################################################");
	            System.out.println("Shutting down complete.");
	            System.out.println("##############################################################################");        		
        	} finally {
        		ArchExecution.resetContext();
        	}
        }
    }
    
    /**
     * @return the name of current instance's role as a string
     */
    public String getRoleName() {
    	return role.getName();
    }
    
    /**
     * @return the version string including the build
     */
    public String getVersion() {
    	return releaseVersion.versionStringWithBuild();    	
    }
    
    /**
     * @return array of deployed application names
     */
    public String[] getDeployedApplications() {
    	ArrayList rc = new ArrayList();    	   
    	Application app;
    	
    	for(Iterator it = this.latestApplicationMap.values().iterator(); it.hasNext();) {
    		app = (Application)it.next();
    		if(!(app instanceof BootstrapApplication)) {
    			// Non-bootstrap applications are put at the front of the list and bootstrap
    			// applications at the end.
    			rc.add(0, app.toString());
    		} else {
    			rc.add(app.toString());
    		}
    	}
    	
    	return (String[])rc.toArray(new String[0]);    	
    }
    
    /**
     * @return the latest applications.
     */
    public Collection getApplications() {
        // This is a live view of the map, not a copy.
        return this.latestApplicationMap.values();
    }       
}
