/*
 * Models one deployed revision of a named application inside an Instance: its configuration, data
 * directory, service registry, directory lock and logging setup. The constructors always end in
 * init(), which assigns a fresh UUID and identity string, registers the config with the instance,
 * creates the service maps and resolves the data directory. Services are described by
 * ContextService entries in contextServiceMap and created lazily through each entry's transport by
 * locate; only instances without a managerClass are cached in serviceMap, and names unknown here
 * are passed on to the bootstrap application. shutdownServices stops lifecycle services in
 * ascending shutdownOrder, then shuts down the config and empties both maps. Per-service revision
 * metadata is captured once by initServiceRMDMap and later compared by requiresServiceReload; the
 * log writer factory is built from the logService configuration.
 */
package com.renrevia.infra;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.config.Source;
import com.renrevia.content.CollectionDomainListHelper;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.RemoteTransport;
import com.renrevia.infra.trnsp.Service;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.TransportNoServerFoundException;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.LogStore;
import com.renrevia.log.LogWriter;
import com.renrevia.log.LogWriterFactory;
import com.renrevia.log.MessageDefinition;
import com.renrevia.query.QueryService;
import com.renrevia.query.QueryWorker;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionMetaData;
import com.renrevia.revision.RevisionNoServiceDirectoryException;
import com.renrevia.stringtable.StringTable;
import com.renrevia.util.IReadWriteLock;
import com.renrevia.util.ReadWriteLock;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.uuid.UUIDFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Equality and hash code rest only on the UUID that init draws, so two revisions of the same
 * application are different objects. Serialization keeps name, the id strings, revision, uuid and
 * deployedTime; every transient field comes back null, and instance() reattaches the instance on
 * first use.
 */
public class Application implements Context, Serializable, ILogConstants {

    static {
        new String("$Id: Application.java 62322 2014-07-07 05:59:45Z builder@scm.example $");
    }

    private static final long serialVersionUID = 8100L;

    /**
     * Config key for a list of service names, or of Service objects whose name is used, giving the
     * order in which getSynchServices visits services.
     */
    private static final Key SYNCH_SERVICE_ORDER_KEY = new Key("synchronization.serviceOrder");

    /**
     * Config key read by getPropagationServiceNameOrder; it is handled exactly like the
     * synchronization order.
     */
    private static final Key PROPAGATE_SERVICE_ORDER_KEY = new Key("propagation.serviceOrder");

    /**
     * Config key read by getSubjects; the value is expected to be a map whose "subject" entry is a
     * list of strings.
     */
    private static final Key APP_SUBJECT_LIST_KEY = new Key("appSubjectList");

    /**
     * Left null after deserialization; instance() refetches it, but members that read this field
     * directly do not.
     */
    protected transient Instance _instance;

    protected String name;

    /**
     * Set by init to getName(name), for example "Application: docs" for the name "docs".
     */
    protected String idName;

    /**
     * Set by init from idName, revision and uuid, for example "Application: docs(3)[<uuid>]";
     * toString returns it, so it appears in every log event that passes toString().
     */
    protected String idString;

    /**
     * Left null by the public constructors until buildLogWriterFactory runs; the protected
     * constructor receives it ready-made.
     */
    protected transient LogWriterFactory logWriterFactory;

    protected transient Config config;

    protected transient List transports;

    protected transient File dataDirectory;

    protected int revision = -1;

    protected UUID uuid;

    protected transient Language language;

    /**
     * Taken by init from System.currentTimeMillis, so a new revision built with the copy
     * constructor gets its own time.
     */
    protected long deployedTime; // when this app object was created

    /**
     * Filled on the first getSubjects call and returned as the same mutable set on every later
     * call.
     */
    protected transient HashSet subjectSet;

    /**
     * Service descriptors by name, filled by addServices or copied from the previous revision.
     * Located instances are cached in serviceMap, and only for descriptors without a managerClass.
     */
    protected transient HashMap contextServiceMap; // do not retrieve services
                                                   // directly from here

    protected transient HashMap serviceMap; // use this for service ref

    /**
     * Used by getApplicationKey to expand raw keys that begin with a dot.
     */
    protected transient String configKeyPrefix;

    /**
     * Null for a BootstrapApplication or when the instance role allows
     * DONT_ACQUIRE_APPLICATION_LOCK; every lock method below then does nothing.
     */
    protected transient ApplicationDirectoryLockManager lockManager;

    /**
     * Fallback for locate, getServiceKey and getServiceProxy when a service name has no local
     * descriptor; when it is null, those calls throw TransportNoServerFoundException.
     */
    protected transient BootstrapApplication bootApp;

    /**
     * Maps a service name to a map of file name to RevisionMetaData, or to null when the service
     * has no files. It is built once by initServiceRMDMap and updated in place by
     * requiresServiceReload.
     */
    protected transient Map serviceRMDMap;

    /**
     * In-process lock named from class, name and revision, for example
     * "com.renrevia.infra.Application:docs(3)"; getThreadBasedLock hands out proxies to it.
     */
    protected transient ReadWriteLock lock;

    /**
     * Builds the next revision from the current one. The chained constructor runs init with the
     * new config and draws a new UUID, and only afterwards are the data directory, descriptors and
     * key prefix taken over from current.
     */
    public Application(Application current, int revision, Config config, LogStore logStore) {
        this(current._instance, current.name, revision, config, logStore);
        dataDirectory = current.dataDirectory;
        // Descriptors are copied into a new map, so adding or removing services on either revision
        // leaves the other untouched.
        contextServiceMap = new HashMap(current.contextServiceMap);
        // Located instances are not carried over; the empty cache is sized for the descriptor
        // count with load factor 1, and every service is located again on demand.
        serviceMap = new HashMap(contextServiceMap.size(), 1.0f);
        configKeyPrefix = current.configKeyPrefix;

    }

    /**
     * The logStore argument is not used here, so buildLogWriterFactory must run before logWriter
     * is called.
     */
    public Application(Instance instance, String name, int revision, Config config, LogStore logStore) {
        this(instance, name, revision);
        this.config = config;
        init();
    }

    protected Application(Instance instance, String name, int revision, Config config, LogWriterFactory logWriterFactory) {
        this(instance, name, revision);
        this.config = config;
        this.logWriterFactory = logWriterFactory;
        init();
    }

    /**
     * Requires _instance, name, revision and config to be set already; the uuid must be drawn
     * before idString, which embeds it.
     */
    protected void init() {
        idName = getName(name);
        uuid = _instance.uuids().getUUID();
        idString = idName + "(" + revision + ")[" + uuid.toString() + "]";
        // Registers the config with the instance under the service name "config" and the mode name
        // "<init>".
        _instance.registerService(this, "config", "<init>", config);
        // A copy-constructed revision replaces this map right after init returns.
        contextServiceMap = new HashMap(20); // this is just an estimate!!
        serviceMap = new HashMap(20); // this is just an estimate!!
        deployedTime = System.currentTimeMillis();
        dataDirectory = _instance.getApplicationDirectory(name);
        try {
            // Set up interlock to prevent other processes from accessing the
            // application data directory
            if (!(this instanceof BootstrapApplication) && !_instance.isOperationAllowed(InstanceRole.DONT_ACQUIRE_APPLICATION_LOCK)) {
                // The directory is created before the lock manager is built on it.
                FileUtils.ensureDirectory(dataDirectory);
                lockManager = new ApplicationDirectoryLockManager(this);
            }
            bootApp = _instance.getBootstrapApplication();
        } catch (IOException ex) {
            // Both checked failures become an unchecked RenreviaRuntimeException, so the
            // constructors declare no checked exceptions.
            throw new RenreviaRuntimeException(ex);
        } catch (TransportException ex) {
            throw new RenreviaRuntimeException(ex);
        }
    }

    /**
     * Sets only the identity fields and the in-process lock; config, uuid and both maps stay null
     * until init runs.
     */
    protected Application(Instance instance, String name, int revision) {
        _instance = instance;
        this.name = name;
        this.revision = revision;
        this.lock = new ReadWriteLock(getClass().getName() + ":" + name + "(" + revision + ")");
    }

    /**
     * Reattaches after deserialization by fetching the instance through Instance.getInstance on
     * first use.
     */
    public final Instance instance() {
        if (_instance == null) {
            _instance = Instance.getInstance();
        }
        return _instance;
    }

    public final Instance getInstance() {
        return instance();
    }

    public ExecutionImpl createExecutionContext() {
        return new ExecutionImpl(this);
    }

    public ExecutionImpl createExecutionContext(ExecutionImpl currentContext, EventInstance currentEvent) {
        return new ExecutionImpl(this, currentContext, currentEvent);
    }

    public ExecutionImpl createExecutionContext(ExecutionImpl currentContext) {
        return new ExecutionImpl(this, currentContext, null);
    }

    public ExecutionImpl createExecutionContext(EventInstance parentEvent, IReadWriteLock appLock) {
        return new ExecutionImpl(this, parentEvent, appLock);
    }

    public void registerContext(ArchExecution context) {
        instance().registerContext(context);
    }

    @Override
    public LogWriter log() {
        return instance().log();
    }

    public IGateway gateway() {
        return instance().gateway();
    }

    void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Builds a copy of the current config, applies the overrides and validates it, and only then
     * swaps it in. If override or validate throws ConfigException, the current config stays in
     * place.
     */
    Config applyConfigChanges(Source source) throws ConfigException {
        Config rc = null;
        rc = new Config(config());
        rc.override(source);
        rc.validate();
        config = rc;
        return rc;
    }

    @Override
    public Config config() {
        return config;
    }

    /**
     * Does nothing for a plain Application.
     */
    public void start(String[] args) {/* Do nothing */
    }

    public String getApplicationName() {
        return getRawName();
    }

    protected void setDataDirectory(File dataDirectory) {
        // The result of mkdirs is not checked; the isDirectory test that follows catches a
        // directory that could not be created, as well as a path that names a file.
        if (!dataDirectory.exists()) {
            dataDirectory.mkdirs();
        }
        if (!dataDirectory.isDirectory()) {
            throw new RenreviaRuntimeException("BAD_APPLICATION_DATA_DIRECTORY", new Object[] {
                    name, dataDirectory
            });
        }
        try {
            // Stored in canonical form, so getDataFile resolves relative names against a path with
            // no "." or ".." parts.
            this.dataDirectory = dataDirectory.getCanonicalFile();
        } catch (IOException ex) {
            throw new RenreviaRuntimeException("APPLICATION_DATA_DIRECTORY_ERROR", new Object[] {
                    name, dataDirectory
            }, ex);
        }
    }

    protected void setLanguage(Language language) {
        this.language = language;
    }

    public final Language getLanguage() {
        return language;
    }

    public Set getSubjects() {
        // A cached set is returned even if it was filled before a config change; the cache is
        // never rebuilt.
        if (subjectSet != null) {
            return subjectSet;
        }
        Object subjectObj = null;
        subjectSet = new HashSet();
        try {
            subjectObj = config().get(APP_SUBJECT_LIST_KEY);
        } catch (ConfigException e) {
            // When the config lookup fails, the empty set just created stays cached and is
            // returned on every later call.
            return subjectSet;
        }
        if (subjectObj != null) {
            // For a config value {subject=[news, sports]}, the set becomes {news, sports}; an
            // empty map leaves the set empty.
            Map subMap = (Map) subjectObj;
            if (!subMap.isEmpty()) {
                List subjectList = (List) subMap.get("subject");
                int size = subjectList.size();
                for (int i = 0; i < size; i++) {
                    String subject = (String) subjectList.get(i);
                    subjectSet.add(subject);
                }
            }
        }
        return subjectSet;
    }

    // getDataFile depends on data directory being defined; falls back to the
    // instance when it is not set
    @Override
    public final File getDataFile(String name) {
        // With a data directory, a relative name such as "idx/a.dat" under /data/app resolves to
        // /data/app/idx/a.dat; without one, the instance resolves the name.
        File rc = null;
        if (dataDirectory == null) {
            rc = instance().getDataFile(name);
        } else {
            rc = getDataFile(new File(name));
        }
        return rc;
    }

    public final File getDataFile(File file) {
        // An absolute path is returned as is, whether or not a data directory is set.
        if (file.isAbsolute()) {
            return file;
        } else if (dataDirectory != null) {
            return new File(dataDirectory, file.getPath()).getAbsoluteFile();
        } else {
            return instance().getDataFile(file);
        }
    }

    public final String getDataPath(String name) {
        File f = getDataFile(name);
        // Returns null only when the instance hands back no file for the name.
        if (f != null) {
            return f.getAbsolutePath();
        }
        return null;
    }

    public final File getProductFile(String name) {
        return instance().getProductFile(name);
    }

    public final String getProductPath(String name) {
        File f = getProductFile(name);
        if (f != null) {
            return f.getAbsolutePath();
        }
        return null;
    }

    /**
     * The temp-file helpers go through _instance directly rather than instance().
     */
    final File createTempFile() throws IOException {
        return _instance.createTempFile();
    }

    final File createTempFile(String prefix) throws IOException {
        return _instance.createTempFile(prefix);
    }

    final File createTempFile(String prefix, String suffix) throws IOException {
        return _instance.createTempFile(prefix, suffix);
    }

    public int getRevision() {
        return revision;
    }

    StringTable stringTable() {
        return instance().stringTable();
    }

    void clearStringTable() {
        instance().clearStringTable();
    }

    @Override
    public String getName() {
        return idName;
    }

    public static String getName(String name) // returns the id we would assign
                                              // to an application of this name
    {
        // Matches the idName that init assigns, so getName() on an application named "docs"
        // returns the same "Application: docs".
        return "Application: " + name;
    }

    @Override
    public String getRawName() {
        return name;
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public final UUIDFactory uuids() {
        return instance().uuids();
    }

    @Override
    public String toString() {
        return idString;
    }

    protected void setConfigKeyPrefix(String configKeyPrefix) {
        this.configKeyPrefix = configKeyPrefix;
    }

    public String getConfigKeyPrefix() {
        return configKeyPrefix;
    }

    public Key getApplicationKey(String rawKey) {
        // Keys not starting with "." are used verbatim. For ".index.dir", a null prefix gives
        // "index.dir", and the prefix "apps.docs" gives "apps.docs.index.dir".
        if (!rawKey.startsWith(".")) {
            return new Key(rawKey);
        } else if (configKeyPrefix == null) {
            return new Key(rawKey.substring(1));
        } else {
            return new Key(configKeyPrefix + rawKey);
        }
    }

    void addServices(HashMap newServices) {
        Iterator it = newServices.values().iterator();
        while (it.hasNext()) {
            // The first definition of a name wins: a later descriptor with the same name is logged
            // with the transport already registered and then dropped, never replacing the first.
            ContextService cs = (ContextService) it.next();
            if (!contextServiceMap.containsKey(cs.name)) {
                contextServiceMap.put(cs.name, cs);
            } else {
                ContextService tmp = (ContextService) contextServiceMap.get(cs.name);
                Execution.context().log().event(LOG_INFORMATION, "SERVICE_ALREADY_DEFINED", getName(), cs.name, tmp.transport.getName());
            }
        }
    }

    public HashMap getContextServiceMap() {
        // Shallow copy: changes to the returned map do not reach this application, but the
        // ContextService objects are shared.
        return new HashMap(contextServiceMap);
    }

    // NOT synchronized
    void shutdownServices() throws TransportException {
        // Receives the descriptors to stop, kept in ascending shutdownOrder by the insertion
        // below.
        ArrayList lifecycleServices = new ArrayList(serviceMap.size());
        // Only the first failure is kept and thrown once all services and the config have been
        // tried, so one failure does not stop the rest.
        TransportException rethrowException = null;

        // Build a list of all services that need shutting down,
        // ordered by shutdown order.
        Iterator it = contextServiceMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String serviceName = (String) e.getKey();
            ContextService contextService = (ContextService) e.getValue();
            Object service = serviceMap.get(serviceName);
            // A service qualifies either when it has a service manager, even if it was never
            // located, or when its cached instance is a non-proxy ServiceLifecycle; proxies and
            // services never located without a manager are skipped.
            if ((service != null && !Proxy.isProxyClass(service.getClass()) && (service instanceof ServiceLifecycle)) || (contextService.getServiceManager() != null)) {
                Iterator it2 = lifecycleServices.iterator();
                int i = 0;
                // Insertion sort: the new entry goes before the first entry with a larger
                // shutdownOrder. With orders [1, 3], a 2 lands at index 1, and another 3 goes
                // after the existing 3, so ties keep the map's iteration order.
                for (i = 0; i < lifecycleServices.size(); i++) {
                    ContextService svc = (ContextService) it2.next();
                    if (svc.shutdownOrder > contextService.shutdownOrder) {
                        break;
                    }
                }
                lifecycleServices.add(i, contextService);
            }
        }

        LogWriter log = Execution.context().log();
        log.event(4, "SHUTDOWN_SERVICE_LIST", toString(), lifecycleServices);
        // Flushes the logged shutdown list before any service is stopped.
        log.rundown();

        // Attempt to shutdown as many services as possible
        it = lifecycleServices.iterator();
        while (it.hasNext()) {
            String serviceName = ((ContextService) it.next()).name;
            ContextService contextService = (ContextService) contextServiceMap.get(serviceName);
            Object service = serviceMap.get(serviceName);
            log.event(LOG_INFORMATION, "SERVICE_SHUTDOWN", new Object[] {
                    toString(), serviceName
            });
            try {
                // A managed service goes to its manager, which may receive null when the service
                // was never located.
                if (contextService.getServiceManager() != null) {
                    contextService.getServiceManager().shutdownInstance(service, this);
                } else {
                    // The cast holds because a descriptor without a manager was only listed if its
                    // instance was a ServiceLifecycle.
                    ServiceLifecycle serviceLifecycle = (ServiceLifecycle) service;
                    serviceLifecycle.shutdown(this);
                }
            } catch (TransportException ex) {
                log.event(LOG_FATAL, "SERVICE_SHUTDOWN_FAILURE", new Object[] {
                        toString(), contextService, ex
                });
                if (rethrowException == null) {
                    rethrowException = ex;
                }
            } catch (Throwable t) {
                log.event(LOG_FATAL, "SERVICE_SHUTDOWN_FAILURE", new Object[] {
                        toString(), contextService, t
                });
                if (rethrowException == null) {
                    // Failures other than TransportException are wrapped so the method throws a
                    // single exception type.
                    rethrowException = new TransportException(t);
                }
            } finally {
                log.rundown();
            }
        }
        try {
            // The config is shut down after all services, even if some of them failed.
            config.shutdown(this);
        } catch (TransportException ex) {
            log.event(LOG_FATAL, "CONFIG_SHUTDOWN_FAILURE", new Object[] {
                    config, ex
            });
            if (rethrowException == null) {
                rethrowException = ex;
            }
        } catch (Throwable ex) {
            log.event(LOG_FATAL, "CONFIG_SHUTDOWN_FAILURE", new Object[] {
                    config, ex
            });
            if (rethrowException == null) {
                rethrowException = new TransportException(ex);
            }
        } finally {
            log.rundown();
        }

        // Both maps are emptied even after failures, so later locate calls on this object reach
        // the bootstrap application or throw TransportNoServerFoundException.
        serviceMap.clear();
        contextServiceMap.clear();

        // RAISE deferred Throwable
        if (rethrowException != null) {
            throw rethrowException;
        }
    }

    /**
     * Writes each name and descriptor pair to standard output rather than to the log.
     */
    void printServices() {
        Iterator it = contextServiceMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            System.out.println((String) e.getKey() + "->" + e.getValue().toString());
        }
    }

    public Object locate(String name) throws TransportException {
        return locate(name, ExecutionMode.DEFAULT);
    }

    public Object locate(String name, ExecutionMode mode) throws TransportException {
        Object rc = null;

        // Lookup order: a local descriptor first, then the bootstrap application, otherwise
        // TransportNoServerFoundException naming this application.
        ContextService cs = (ContextService) contextServiceMap.get(name);
        if (cs != null) {
            synchronized (serviceMap) {
                rc = serviceMap.get(name);
            }
            // Locating and caching happen under the transport's monitor so concurrent callers on
            // one transport do not both create an instance; the first read, outside that monitor,
            // may still see null and call the transport again.
            if (rc == null) {
                try {
                    synchronized (cs.transport) {
                        rc = cs.transport.locate(this, cs.name, mode);
                        // Services with a managerClass are never cached, so every locate of them
                        // calls the transport again.
                        if (cs.managerClass == null) // do not cache if LCM
                                                     // managed service
                        {
                            synchronized (serviceMap) {
                                serviceMap.put(name, rc);
                            }
                        }
                    }
                } catch (TransportException te) {
                    // The transport's exception is wrapped in a new TransportException rather than
                    // passed through.
                    throw new TransportException(te);
                }

                // Runs after each transport locate, including every locate of a managed service; a
                // null mode is registered as "".
                instance().registerService(this, name, mode != null ? mode.getName() : "", rc);
            }
        } else if (bootApp == null) {
            throw new TransportNoServerFoundException(new Object[] {
                    toString(), getUUID(), name
            });
        } else {
            try {
                // The bootstrap application applies the same rules, including its own caching.
                rc = bootApp.locate(name);
            } catch (TransportNoServerFoundException ex) {
                // The bootstrap failure is rethrown with this application's id and UUID, keeping
                // the original as its cause.
                throw new TransportNoServerFoundException(new Object[] {
                        toString(), getUUID(), name
                }, ex);
            }
        }

        return rc;
    }

    public void invalidateService(String name) throws TransportException {
        Object rc = null;
        ContextService cs = (ContextService) contextServiceMap.get(name);
        // Nothing happens when the name has no local descriptor or no cached instance; there is no
        // bootstrap fallback here.
        if (cs != null) {
            rc = serviceMap.get(name);
            if (rc != null) {
                synchronized (cs.transport) {
                    cs.transport.invalidateService(this, cs);
                    // Managed instances are never placed in serviceMap by locate, so there is
                    // nothing to remove for them.
                    if (cs.managerClass == null) // do not cache if LCM managed
                                                 // service
                    {
                        synchronized (serviceMap) {
                            serviceMap.remove(name);
                        }
                    }
                }
            }
        }
    }

    public ContextService getContextService(String name) // This is not
                                                         // synchronized
    {
        return (ContextService) contextServiceMap.get(name);
    }

    //
    // Maps a raw service key into the full config key, delegating to the
    // bootstrap application for services not defined here.
    public Key getServiceKey(String serviceName, String rawKey) throws TransportException {
        Key rc = null;

        ContextService cs = (ContextService) contextServiceMap.get(serviceName);
        if (cs != null) {
            // The test is on serviceKeyPrefix, but the prefix used is cs.key. For cs.key
            // "services.index", ".dir" becomes "services.index.dir"; with no serviceKeyPrefix it
            // becomes "dir".
            if (!rawKey.startsWith(".")) {
                rc = new Key(rawKey);
            } else if (cs.serviceKeyPrefix == null) {
                rc = new Key(rawKey.substring(1));
            } else {
                rc = new Key(cs.key + rawKey);
            }
        } else if (bootApp == null) {
            throw new TransportNoServerFoundException(new Object[] {
                    toString(), getUUID(), serviceName, rawKey
            });
        } else {
            rc = bootApp.getServiceKey(serviceName, rawKey);
        }

        return rc;
    }

    public Set getServiceNames() {
        // Read-only but live view: it reflects later addServices calls and becomes empty after
        // shutdownServices.
        return Collections.unmodifiableSet(contextServiceMap.keySet());
    }

    /*
     * Returns a Map of service name -> synchronizable service, in
     * synchronization order. Services that cannot be located are left out.
     */
    public Map getSynchServices() throws TransportException {
        // The name "config" maps to the current config object without a locate call. Any other
        // name that cannot be located is logged and left out, as is one that locates to null,
        // while a failure to read the order itself propagates.
        LogWriter log = Execution.context().log();

        LinkedHashMap rc = new LinkedHashMap();
        List orderedSynchServiceNames = getSynchServiceNameOrder();
        Iterator it = orderedSynchServiceNames.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            if (name.equals("config")) {
                rc.put(name, config());
            } else {
                try {
                    Object service = locate(name, ExecutionMode.SYNCHRONIZATION);
                    if (service != null) {
                        rc.put(name, service);
                    }
                } catch (Exception ex) {
                    log.event(LOG_FATAL, "SERVICE_LOCATE_ERROR", new Object[] {
                            name, getName(), getUUID(), ex
                    });
                }
            }
        }

        log.event(LOG_EVENT, "SYNCHRONIZABLE_SERVICES", new Object[] {
                getName(), getUUID(), rc
        });
        log.rundown();
        return rc;
    }

    public List getSynchServiceNameOrder() throws TransportException {
        List rc = new ArrayList();
        List l = null;
        try {
            // A missing or empty list is an error. A value that is not a List fails with
            // ClassCastException rather than TransportException.
            l = (List) config().get(SYNCH_SERVICE_ORDER_KEY);
            if (l == null || l.size() == 0) {
                throw new TransportException("NO_SYNCH_SERVICE_ORDER");
            }

            Iterator it = l.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                // Service entries contribute their name; any other entry contributes its toString,
                // so plain strings pass through unchanged.
                if (o instanceof Service) {
                    rc.add(((Service) o).name);
                } else {
                    rc.add(o.toString());
                }
            }
        } catch (TransportException ex) {
            // Rethrown as is so the NO_SYNCH_SERVICE_ORDER error is not wrapped a second time;
            // only ConfigException is converted.
            throw ex;
        } catch (ConfigException ex) {
            throw new TransportException(ex);
        }
        return rc;
    }

    public List getPropagationServiceNameOrder() throws TransportException {
        List rc = new ArrayList();
        List l = null;
        try {
            // Same rules as getSynchServiceNameOrder, applied to the propagation key.
            l = (List) config().get(PROPAGATE_SERVICE_ORDER_KEY);
            if (l == null || l.size() == 0) {
                throw new TransportException("NO_PROPAGATE_SERVICE_ORDER");
            }
            Iterator it = l.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof Service) {
                    rc.add(((Service) o).name);
                } else {
                    rc.add(o.toString());
                }
            }
        } catch (TransportException ex) {
            throw ex;
        } catch (ConfigException ex) {
            throw new TransportException(ex);
        }
        return rc;
    }

    @Override
    public boolean equals(Object o) {
        boolean rc = false;
        if (o instanceof Application) {
            // Two revisions built from the same application are unequal, since init gives each one
            // a new UUID.
            rc = getUUID().equals(((Application) o).getUUID());
        }
        return rc;
    }

    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }

    @Override
    public String getActor() {
        // These identity getters read _instance directly rather than through instance().
        return _instance.getActor();
    }

    @Override
    public String getActorId() {
        return _instance.getActorId();
    }

    @Override
    public long getStartTime() {
        return _instance.getStartTime();
    }

    public long getDeployedTime() {
        return deployedTime;
    }

    public void lock() throws TransportException {
        // Delegates to the directory lock manager; when there is none, the call returns without
        // locking and without an error.
        if (lockManager != null) {
            lockManager.lock();
        }
    }

    public void tryLock() throws TransportException {
        if (lockManager != null) {
            lockManager.tryLock();
        }
    }

    public void unlock() throws TransportException {
        if (lockManager != null) {
            lockManager.unlock();
        }
    }

    public void threadLock(Object lockingThread) throws TransportException {
        if (lockManager != null) {
            lockManager.threadLock(lockingThread);
        }
    }

    public void tryThreadLock(Object lockingThread) throws TransportException {
        if (lockManager != null) {
            lockManager.tryThreadLock(lockingThread);
        }
    }

    /**
     * maxWaitMS is passed through unchanged to the lock manager.
     */
    public void tryThreadLockWait(int maxWaitMS, Object lockingThread) throws TransportException {
        if (lockManager != null) {
            lockManager.tryThreadLockWait(maxWaitMS, lockingThread);
        }
    }

    public void threadUnlock(Object lockingThread) throws TransportException {
        if (lockManager != null) {
            lockManager.unlockThread(lockingThread);
        }
    }

    /**
     * For remoted services, return a proxy of the remote service. For local
     * services, locating service gives the service itself and not the proxy of
     * the service. Hence there is a need to have a method to retrieve the proxy
     * of the service.
     */
    public Object getServiceProxy(String name) throws TransportException {
        // Proxies come only from a RemoteTransport's proxy map, and the service is not located
        // here. For a local service rc stays null, and the check at the end throws
        // TransportNoServerFoundException.
        Object rc = null;
        ContextService cs = (ContextService) contextServiceMap.get(name);
        if (cs != null) {
            if (cs.transport instanceof RemoteTransport) {
                synchronized (cs.transport) {
                    Map m = ((RemoteTransport) cs.transport).getProxyServiceMap(this);
                    if (m != null) {
                        rc = m.get(name);
                    }
                }
            }
        } else if (bootApp == null) {
            throw new TransportNoServerFoundException(new Object[] {
                    toString(), getUUID(), name
            });
        } else {
            try {
                rc = bootApp.getServiceProxy(name);
            } catch (TransportNoServerFoundException ex) {
                // Like locate, a bootstrap failure is rethrown with this application's identity
                // and the original as its cause.
                throw new TransportNoServerFoundException(new Object[] {
                        toString(), getUUID(), name
                }, ex);
            }
        }
        if (rc == null) {
            throw new TransportNoServerFoundException(new Object[] {
                    toString(), getUUID(), name
            });
        }
        return rc;
    }

    public void initRuntimeServices(LogWriter log, boolean initializeQueryWorker, boolean initializeQueryService) throws TransportException {
        QueryWorker _qw = null;
        if (initializeQueryWorker) {
            // A dynamic proxy here means the query worker is not a local object. The event is
            // recorded and the method returns early, so ontology, the unstructured data service,
            // index and domain lists are all left uninitialised.
            _qw = (QueryWorker) locate("queryWorkerService");
            if (Proxy.isProxyClass(_qw.getClass())) {
                InfraLogEvents.recordAppQueryWorkerNotAvailable();
                return;
            }

        }
        if (initializeQueryService) {
            QueryService _qs = (QueryService) locate("queryService");
            if (Proxy.isProxyClass(_qs.getClass())) {
                InfraLogEvents.recordAppQueryServiceNotAvailable();
                return;
            }
        }

        // Instantiate Ontology service
        try {
            OntologyService _ontology = (OntologyService) locate("ontology");
            // getData forces the ontology to load now; its failure is reported as an
            // initialisation failure of "ontology".
            _ontology.getData();
        } catch (RenreviaException ex) {
            throw new TransportException("INITIALIZING_PRODUCTION_SERVICE_FAILED", new Object[] {
                    "ontology"
            }, ex);
        }

        // Instantiate spellcheck service if no query worker is initialized
        if (!initializeQueryWorker) {
            // Spellcheck is located only to create it, and the result is discarded; it is skipped
            // whenever a query worker is requested.
            locate("spellcheck");
        }

        // Instantiate USDS Service
        UnstructuredDataService _uds = (UnstructuredDataService) locate("unstructuredDataService");
        // _qw is non-null only when a query worker was requested and proved to be local, and then
        // its collection names seed the unstructured data service.
        try {
            if (_qw != null) {
                _uds.initRuntime(_qw.getCollectionNames());
            } else {
                _uds.initRuntime();
            }
        } catch (UnstructuredDataException ex) {
            throw new TransportException("INITIALIZING_PRODUCTION_SERVICE_FAILED", new Object[] {
                    "unstructuredDataService"
            }, ex);
        }

        // Instantiate Index Service
        locate("index");

        // constructing fresh domain lists
        CollectionDomainListHelper.reloadAllDomainListMap();
    }

    // Creates a log writer from the application's log writer factory.
    public LogWriter logWriter(ExecutionMode mode) {
        // Needs logWriterFactory to be built first; with no factory this call dereferences null.
        return logWriterFactory.createInstance(this, mode);
    }

    // Creates a log writer from the application's log writer factory.
    public LogWriter logWriter(EventInstance eventInstance, ExecutionMode mode) {
        return logWriterFactory.createInstance(this, eventInstance, mode);
    }

    // Revision Manager Data - begin
    synchronized void initServiceRMDMap(RevisionManager revisionManager) throws RevisionException {
        // Built only on the first call; later calls change nothing. Later updates come from
        // requiresServiceReload, which replaces individual entries.
        if (serviceRMDMap == null) {
            serviceRMDMap = getServiceRMDMap(revisionManager);
            dumpServiceRMDMap();
        }
    }

    // Get Revision Manager Data for selected services
    // Only implemented for well known services
    protected Map getServiceRMDMap(RevisionManager revisionManager) throws RevisionException {
        // Covers exactly the five services listed, in this order. A service outside the list has
        // no entry, so requiresServiceReload treats it as having no prior revision.
        Map rc = new LinkedHashMap();
        // Kept in the order enumerated here
        rc.put("ontology", getServiceRMD(revisionManager, "ontology"));
        rc.put("spellcheck", getServiceRMD(revisionManager, "spellcheck"));
        rc.put("dictionaryService", getServiceRMD(revisionManager, "dictionaryService"));
        rc.put("navigationService", getServiceRMD(revisionManager, "navigationService"));
        rc.put("processWizardsService", getServiceRMD(revisionManager, "processWizardsService"));
        return rc;
    }

    protected Map getServiceRMD(RevisionManager revisionManager, String serviceName) throws RevisionException {
        Map rc = null;
        String[] files = null;
        try {
            // A missing service directory and an empty file list both end in a null map.
            files = revisionManager.listFiles(serviceName);
        } catch (RevisionNoServiceDirectoryException ex) {
            // no service directory - no data is returned and thus no RMD
        }
        if (files != null && files.length > 0) {
            // sort the files to be in lexicographic ordering for LinkedHashMap
            Arrays.sort(files);
            rc = new LinkedHashMap(files.length, 1f);
            for (int i = 0; i < files.length; i++) {
                // Each file name maps to the metadata the revision manager reports for it at this
                // moment.
                rc.put(files[i], revisionManager.getMetaData(files[i]));
            }
        }
        log().event(4, "GET_SERVICE_RMD", serviceName, rc);
        return rc;
    }

    /**
     * Requires initServiceRMDMap to have run. Both snapshots null gives false; a new snapshot
     * where none existed gives true; a changed set of file names gives true; with the same names,
     * it is true only if some file's revision increased, so {a.dat:5} then {a.dat:6} reloads but
     * {a.dat:4} does not.
     */
    protected boolean requiresServiceReload(RevisionManager revisionManager, String serviceName) throws RevisionException {
        boolean rc = false;
        Map before = (Map) serviceRMDMap.get(serviceName);
        Map after = getServiceRMD(revisionManager, serviceName);
        if (before == null) {
            if (after != null) {
                // New service data has shown up
                log().event(LOG_INFORMATION, "REQUIRES_SERVICE_RELOAD_RMD_NO_PRIOR_REVISION", new Object[] {
                        toString(), serviceName
                });
                // Whenever the result is true, the stored snapshot is replaced, so a second call
                // with no further change returns false.
                serviceRMDMap.put(serviceName, after);
                rc = true;
            }
        } else {
            // Verify same set of file names
            Set beforeKeys = before.keySet();
            // If the files disappear, the empty set differs from the old names, the result is
            // true, and the stored snapshot becomes null.
            Set afterKeys = after != null ? after.keySet() : Collections.EMPTY_SET;
            if (beforeKeys.equals(afterKeys)) {
                Iterator it = beforeKeys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    RevisionMetaData beforeRMD = (RevisionMetaData) before.get(key);
                    RevisionMetaData afterRMD = (RevisionMetaData) after.get(key);
                    // Only a strictly higher revision counts; a lower one neither triggers a
                    // reload nor updates the snapshot.
                    if (beforeRMD.getRevision() < afterRMD.getRevision()) {
                        log().event(LOG_INFORMATION, "REQUIRES_SERVICE_RELOAD_RMD_FILE_REVISION_MISMATCH", new Object[] {
                                toString(), serviceName, key
                        });
                        serviceRMDMap.put(serviceName, after);
                        rc = true;
                        break;
                    }
                }
            } else {
                // The set of service data files has changed
                log().event(LOG_INFORMATION, "REQUIRES_SERVICE_RELOAD_RMD_REVISION_SET_MISMATCH", new Object[] {
                        toString(), serviceName
                });
                serviceRMDMap.put(serviceName, after);
                rc = true;
            }
        }
        log().event(LOG_INFORMATION, "REQUIRES_SERVICE_RELOAD_RMD_RETURNS", new Object[] {
                toString(), serviceName, new Boolean(rc)
        });
        return rc;
    }

    synchronized void dumpServiceRMDMap() {
        if (serviceRMDMap != null) {
            // Logs the entry count and then each service's file map, with "N/A" for a service that
            // has no files.
            InfraLogEvents.logAppServiceRmdMap(serviceRMDMap.size());
            Iterator it = serviceRMDMap.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                Map map = (Map) serviceRMDMap.get(key);
                String value = map != null ? map.toString() : "N/A";
                InfraLogEvents.logAppServiceRmdEntry(key, value);
            }
        } else {
            // -1 marks a map that has not been built yet.
            InfraLogEvents.logAppServiceRmdMap(-1);
        }
    }

    // Revision Manager Data - end
    IReadWriteLock getThreadBasedLock() {
        // Each call returns a new proxy over the same shared lock.
        return lock.newProxy();
    }

    boolean buildLogWriterFactory(LogStore logStore) throws TransportException {
        Map m = null;
        try {
            // The raw key "." resolves to the logService descriptor's own key. When logService is
            // not defined here, the key comes from the bootstrap application.
            Key k = getServiceKey("logService", ".");
            m = (Map) config.get(k);
        } catch (ConfigException ex) {
            throw new TransportException(ex);
        }
        // With no update check, an existing factory is kept and the config map is ignored.
        return buildLogWriterFactory(logStore, m, false);
    }

    // The log writer factory is built once; with performUpdateCheck it is
    // rebuilt only when the configured verbosity or mode has changed.
    boolean buildLogWriterFactory(LogStore logStore, Map m, boolean performUpdateCheck) throws TransportException {

        boolean flag = true;
        // When a factory exists and no update check is requested, the block is skipped and the
        // method returns true.
        if (logWriterFactory == null || performUpdateCheck) {
            try {

                Integer vbn = (Integer) m.get("verbosity");
                String mode = (String) m.get("mode");
                int severityLevel = 0;
                int options = 0;

                // convert compatible values
                if (vbn != null) {
                    // Verbosity is shifted by one, so configured values 0 to 5 map to severity
                    // levels 1 to 6. For example, 2 becomes 3, while -1 or 6 is rejected. With no
                    // verbosity, the level stays 0.
                    severityLevel = vbn.intValue() + 1;
                    if (severityLevel <= 0 || severityLevel > 6) {
                        throw new ConfigControllerException("BAD_VALUE", new Object[] {
                                "verbosity", vbn
                        }, null);
                    }
                }
                if ((mode != null) && (mode.length() > 0) && !mode.equals("normal")) {
                    // Each word must occur after index 0. "normal+tail+console" gives 1 | 4 = 5;
                    // "consoleOnly" takes precedence over "console", which it contains; and a word
                    // found only at index 0 sets no option.
                    if (mode.indexOf("tail") > 0) {
                        options |= 1;
                    }
                    if (mode.indexOf("consoleOnly") > 0) {
                        options |= 2;
                    } else if (mode.indexOf("console") > 0) {
                        options |= 4;
                    }
                }
                // On an update check, the current factory's severity is decoded and compared along
                // with its options. Identical settings keep the existing factory, and the method
                // returns false.
                if (performUpdateCheck && (logWriterFactory != null)) // no rebuild if logging options are unchanged
                {
                    // compare new values with the current ones
                    int currentSeverityLevel = MessageDefinition.decodeSeverity(logWriterFactory.getSeverity());
                    int currentOptions = logWriterFactory.getOptions();
                    if (currentSeverityLevel == severityLevel && currentOptions == options) {
                        flag = false;
                    }
                }
                if (flag) {
                    // Creates a new factory that replaces the one held here and logs the new level
                    // for this application.
                    logWriterFactory = new LogWriterFactory(logStore, severityLevel, options);
                    InfraLogEvents.logAppLogSeverity(getRawName(), MessageDefinition.level(severityLevel));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new TransportException(ex);
            }
        }
        // Also returns true when no rebuild was attempted, so true does not prove a new factory
        // exists.
        return flag; // true if the factory was (re)built, else false

    }
}
