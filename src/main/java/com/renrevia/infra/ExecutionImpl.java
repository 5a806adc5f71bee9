/*
 * Holds the per-thread state of one operation against an Application: the execution mode, the
 * current user, the log writer and event manager, the application read-write lock, and lazily
 * obtained service connections. Most service accessors share one pattern: shouldLoad() decides
 * whether the cached field is missing or reports shutdown, and only then is the service located
 * through the Application, often under the current mode, with transport failures wrapped in a
 * service-specific exception. Mode switches, user changes, rundown() and
 * synchronizeApplication(Application) clear different subsets of these cached references, so the
 * next accessor call locates them again. enterApplicationCode() takes a read lock and may hand
 * back a different context bound to a newer Application of the same name; leaveApplicationCode()
 * runs down the log and releases that lock.
 */
package com.renrevia.infra;

import com.renrevia.common.ContentStore;
import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.config.Source;
import com.renrevia.content.ContentLogEvents;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.ContentStoreTransportException;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.intents.IntentService;
import com.renrevia.dictionary.intents.impl.DictionaryHierarchy;
import com.renrevia.dictionary.intents.impl.DictionaryIntent;
import com.renrevia.dictionary.intents.impl.DictionaryTemplate;
import com.renrevia.dictionary.intents.impl.ProcessWizardDictionaryAnswer;
import com.renrevia.dictionary.intents.impl.TemplateDictionaryAnswer;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.RepositoryConceptData;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.dictionary.rules.RuleService;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.event.EventManagerImpl;
import com.renrevia.excerpt.ExcerptException;
import com.renrevia.excerpt.ExcerptService;
import com.renrevia.excerpt.ExcerptTransportException;
import com.renrevia.excerpt.security.IExcerptSecurity;
import com.renrevia.infra.gateway.GatewayException;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.security.IAAS;
import com.renrevia.infra.security.RenreviaPermission;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.TransportInstantiationException;
import com.renrevia.infra.trnsp.TransportNoServerFoundException;
import com.renrevia.log.LogWriter;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.NavigationStore;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.nlp.LanguageAnalysisTransportException;
import com.renrevia.nlp.grok.GrokAnalysis;
import com.renrevia.nlp.util.MultiWordExclusionList;
import com.renrevia.preference.PreferenceService;
import com.renrevia.query.QueryService;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.IndexTransportException;
import com.renrevia.retrieve.newIndex.StringMappingService;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.retrieve.structured.StructuredDataService;
import com.renrevia.retrieve.structured.StructuredDataTransportException;
import com.renrevia.retrieve.structured.StructuredException;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.revision.RevisionNoServiceDirectoryException;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.SchedulerService;
import com.renrevia.search.RequestInfo;
import com.renrevia.search.SearchRequestContext;
import com.renrevia.spellcheck.SpellCheck;
import com.renrevia.spellcheck.SpellCheckException;
import com.renrevia.spellcheck.SpellCheckList;
import com.renrevia.spellcheck.SpellCheckTransportException;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.userdata.StorageStrategy;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataTransfer;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainDataServiceClient;
import com.renrevia.userdata.impl.CombinedFileStorageStrategy;
import com.renrevia.userdata.user.InternalUserService;
import com.renrevia.util.IReadWriteLock;
import com.renrevia.util.ewr.ErrorWarningResponse;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.FileBasedLock;
import com.renrevia.util.perf.MemoryUtil;
import com.renrevia.util.uuid.UUIDFactory;
import com.renrevia.workbench.dialog.ProcessWizException;
import com.renrevia.workbench.dialog.ProcessWizService;
import com.renrevia.workbench.dialog.ProcessWizard;
import com.renrevia.workbench.dialog.SharedField;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.Permission;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The <code>Execution</code> interface indicates a framework operation of the
 * Renrevia system. <code>Execution</code> is not thread-safe and is intended to
 * be used within a single thread. You must not expect subsequent calls to other
 * framework components to have access to the same <code>Execution</code>
 * instance as it may have been replaced, shut down, or recycled between calls.
 */

public class ExecutionImpl extends ArchExecution
{

    /**
     * Captured from the Application at construction; synchronizeApplication() uses it to ask the
     * Instance for the Application currently registered under this raw name, and
     * synchronizeApplication(Application) does not change it.
     */
    protected String applicationName;

    /**
     * Every lookup, file path and config read is delegated to this Application;
     * synchronizeApplication(Application) swaps it in place instead of creating a new context.
     */
    protected Application application;

    /**
     * Passed to the mode-aware locate() calls so those services are resolved for this mode;
     * rundown() puts it back to DEFAULT, and setExecutionMode() is the normal way to change it.
     */
    protected ExecutionMode mode = ExecutionMode.DEFAULT;

    /**
     * Cleared by rundown(); config() fetches it again from the Application on the next call.
     */
    private Config _config;

    /**
     * The service references from here down are filled on first use by their accessors and are not
     * shared with other contexts; each is cleared by rundown(), resetUserBaseServicesReferences()
     * or synchronizeApplication(Application), depending on the service.
     */
    private ExcerptService excerpt;

    private StructuredDataService structuredData;

    private NavigationService navigation;

    private NavigationStore navigationStore;

    private InternalUserService internalUserService;

    private DomainDataService domainDataService;

    /**
     * A second DomainDataService, located under its own name, on which ontologyDomainDataService()
     * registers the concept, synset and cluster types instead of the rule and template types.
     */
    private DomainDataService ontologyDomainDataService;

    private RuleService rules;

    private OntologyService ontology;

    protected LogWriter log;

    protected EventManager eventManager;

    private ContentStore content;

    private IndexService index;

    private SpellCheck spellcheck;

    private PreferenceService prefs;

    /**
     * scheduler() reloads this only when it is null, so a shut-down scheduler stays cached.
     */
    private SchedulerService distributedSched;

    private IGateway gateway;

    /**
     * May legitimately stay null when the hook service is not configured; excerptSecurityChecked
     * records that the lookup was already done.
     */
    private IExcerptSecurity excerptSecurity;

    /**
     * Set after the first lookup whether or not a service was found, so a missing hook is not
     * looked up again; synchronizeApplication(Application) resets it.
     */
    private boolean excerptSecurityChecked = false;

    /**
     * Per-request data; getRuntimeLanguage() reads the request context through context() rather
     * than through this field directly.
     */
    private RequestContext requestContext;

    private QueryService queryService;

    private UserDataTransfer userDataTransfer;

    /**
     * Copied from the Application in every constructor that takes one; getTransactionId() draws
     * from it.
     */
    private UUIDFactory uuids;

    private LanguageAnalysis languageanalysis;

    private RevisionManager revisionManager;

    private StringTableService stringTableService;

    private UnstructuredDataService uds;

    private ProcessWizService processWizardsService;

    /**
     * Cleared by rundown() and synchronizeApplication(Application); aas() locates it again on
     * demand.
     */
    private IAAS aas;
    
    /**
     * Only the first non-null value given to setRuntimeLanguage() is kept.
     */
    private Language runtimeLanguage;

    private IntentService intents;
    
    private StringMappingService stringMapping;
    
    /**
     * Caller-supplied value kept only for its getter; rundown() and mode changes leave it
     * untouched.
     */
    private String repositoryKey;
    
	public void setRepositoryRefKey(String repositoryKey)
	{
		this.repositoryKey = repositoryKey;
	}

	public String getRepositoryRefKey()
	{
		return repositoryKey;
	}

	/**
	 * Caller-supplied value kept only for its getter; not used by the language lookups in this
	 * class.
	 */
	private String localeCode;
	
	public void setLocaleCode(String localeCode)
	{
		this.localeCode = localeCode;
	}

	public String getLocaleCode()
	{
		return localeCode;
	}
	
	
	/**
	 * A plain string holder, separate from the IUser in the user field, and not checked against
	 * it.
	 */
	private String userId;
	
	public void setUserID(String userId)
	{
		this.userId = userId;
	}

	public String getUserID()
	{
		return userId;
	}

	
	/**
	 * Caller-supplied request information kept only for its getter.
	 */
	private RequestInfo ri;
	
	public void setRequestInfo(RequestInfo ri)
	{
		this.ri = ri;
	}
	
	public RequestInfo getRequestInfo()
	{
		return ri;
	}
	
	
	
	// the user if any associated with the execution. The logged in user, etc.
    private IUser user;

    /**
     * Generated once by getTransactionId() and kept for the life of this context; rundown() does
     * not clear it.
     */
    private UUID transactionUUID;

    /**
     * Login id the user dictionary is bound to; getDictUser() accepts a user whose login matches
     * it, and also accepts any user while this is null or holds READ_ONLY_USER.
     */
    private String dictionaryUser = null;

    /**
     * Shared by reference with contexts cloned from this one, so their read locks go against the
     * same application lock; assureAppLock() creates it on demand.
     */
    private IReadWriteLock appLock;
    
    private SearchRequestContext searchRequestContext;
    
    /**
     * Constant used for the dictionary user (the user associated with intents, etc.) when the dictionary
     * is being accessed by an unauthenticated user.
     */
    private static final String READ_ONLY_USER = "readonly";

    /**
     * Leaves application, config and UUID factory null; the other constructors call it first and
     * then fill those fields.
     */
    protected ExecutionImpl()
    {
        super();
    }

    /**
     * Internal constructor to create a new <code>Execution</code>.
     * 
     * @param application
     *                The {@link Application} associated with this
     *                <code>Execution</code>
     */
    protected ExecutionImpl(Application application)
    {
        this();
        this.application = application;
        applicationName = application.getApplicationName();
        this._config = application.config();
        this.uuids = application.uuids();
        // Registration comes after the fields are filled, so the application receives a context
        // whose name, config and UUID factory are already set; log and eventManager stay null
        // until log() or eventManager() builds them.
        this.application.registerContext(this);
    }

    /**
     * Internal constructor to create a new <code>Execution</code>.
     * 
     * @param application
     *                The {@link Application} associated with this
     *                <code>Execution</code>
     */
    protected ExecutionImpl(Application application, ExecutionImpl currentContext, EventInstance currentEvent)
    {
        this();
        this.applicationName = application.getApplicationName();
        this.application = application;
        this._config = application.config();
        this.uuids = application.uuids();
        // Locks the source context so its lock, mode and user are copied as one consistent set
        // while none of its synchronized methods can change them.
        synchronized (currentContext)
        {
            this.appLock = currentContext.appLock;
            this.mode = currentContext.mode;
            this.user = currentContext.user;
        }
        // Without a current event the new context starts with no log writer or event manager, and
        // initLogEvent() builds them from the thread's state on first use.
        if (currentEvent != null)
        {
            this.log = application.logWriter(currentEvent, this.mode);
            this.eventManager = new EventManagerImpl(application, log, currentEvent);
        }
        this.application.registerContext(this);
    }

    /**
     * Internal constructor to create a new <code>Execution</code>.
     * 
     * @param application
     *                The {@link Application} associated with this
     *                <code>Execution</code>
     */
    protected ExecutionImpl(Application application, EventInstance parentEvent, IReadWriteLock appLock)
    {
        this();
        this.application = application;
        this.applicationName = application.getApplicationName();
        this._config = application.config();
        this.uuids = application.uuids();
        // The mode field still holds its initial DEFAULT value here, so the log writer is created
        // for the default mode.
        log = application.logWriter(parentEvent, mode);
        eventManager = new EventManagerImpl(application, log, parentEvent);
        this.appLock = appLock;
        this.application.registerContext(this);
    }

    /**
     * The child shares this context's application, mode and user, but not its lock, log, event
     * manager or cached services, which it obtains afresh.
     */
    Execution childExecutionContext()
    {
        ExecutionImpl rc = new ExecutionImpl(application);
        rc.mode = mode;
        rc.user = user;
        return rc;
    }

    /**
     * Reload the RevisionManager. Will attempt to open the RevisionManager
     * first if it has not been obtained.
     * 
     * NOTE: Implementation will cause <code>revisionManager</code> to be
     * instantiated.
     */
    public synchronized RevisionManager reloadRevisionManager() throws TransportException, RevisionException
    {
        // revisionManager() locates it first and throws RevisionException if none can be found, so
        // reload() is only reached with a located manager.
        if (revisionManager == null)
        {
            revisionManager();
        }
        revisionManager = revisionManager.reload();
        return revisionManager;
    }

    /**
     * getUDS() locates the service (and the string table) first; reload(mode) then replaces the
     * reference with the instance for the current mode.
     */
    public synchronized UnstructuredDataService reloadUDS() throws TransportException, UnstructuredDataException
    {
        if (uds == null)
        {
            getUDS();
        }
        uds = uds.reload(mode);
        return uds;
    }

    public synchronized OntologyService reloadOntology() throws TransportException, OntologyException
    {
        // The reload goes through the ServiceManager of the "ontology" context service; when the
        // context service or its manager is missing, the cached ontology is returned unchanged and
        // may be null.
        ContextService cs = getApplication().getContextService("ontology");
        if (cs != null)
        {
            ServiceManager sm = cs.getServiceManager();
            if (sm != null)
            {
                ontology = (OntologyService) sm.reload(application, mode);
            }
        }
        return ontology;
    }

    /**
     * Set the runtime language for the transaction, unless it is already set.
     * @param lang
     *                the runtime language
     */
    public synchronized void setRuntimeLanguage(Language lang)
    {
    	// A null argument leaves the field unset, so a later non-null call still takes effect;
    	// once set, further calls are ignored.
    	if(runtimeLanguage == null)
    		runtimeLanguage = lang;
    }
    
    /**
     * Return the runtime language of the current transaction.  If the 
     * RequestContext is null, or the language is not set, then the application
     * language is returned.
     */
    public synchronized Language getRuntimeLanguage()
    {
    	// The request context is read through context(), not through this instance's field.
    	// Without one, the stored runtime language wins and the application language is the
    	// fallback; with one, only the request language counts and the stored runtime language is
    	// ignored.
    	if(context().getRequestContext() == null)
    		return runtimeLanguage == null ? language() : runtimeLanguage;
    	Language lang = context().getRequestContext().getLanguage();
    	return lang == null ? language() : lang;
    }
    
    /**
     * Return a Map of service meta-data given a service name. Each entry in the
     * map will be keyed by the name of the service's meta-data file and the
     * value will be the service's <code>RevisionMetaData</code>.
     * 
     * @return Return a Map of service meta-data given a service name, or null
     *         if there are no meta-data files.
     * 
     * @throws RevisionException if error occurs.
     */
    protected Map getServiceRMD(RevisionManager rm, String serviceName) throws RevisionException
    {
        // Returns null both when the service has no metadata directory and when the directory is
        // empty; a failure reading any single file's metadata propagates as RevisionException.
        Map rc = null;
        // Get the listing of available service-specific meta-data files.
        String[] files = null;
        try
        {
            // RevisionNoServiceDirectoryException is swallowed below, leaving files null and the
            // result null.
            files = rm.listFiles(serviceName);
        }
        catch (RevisionNoServiceDirectoryException ex)
        {
            /* It is acceptable for there to be no service metadata files. */
        }

        // If there are service-specific meta-data files, then add them to map
        if (files != null && files.length > 0)
        {
            // Sorting before insertion fixes the map order, since a LinkedHashMap keeps insertion
            // order; for files {"b.rmd", "a.rmd"} the keys come out as "a.rmd" then "b.rmd".
            Arrays.sort(files);
            // Capacity equals the file count and the load factor is 1.0, so the map holds all
            // entries without resizing.
            rc = new LinkedHashMap(files.length, 1.0F);
            for (int i = 0; i < files.length; i++)
            {
                rc.put(files[i], rm.getMetaData(files[i]));
            }
        }

        // Log event and return result
        log().event(4, "GET_SERVICE_RMD", serviceName, rc);
        return rc;
    }

    /**
     * When set by traceRundown(), rundown() prints the context, the thread name and a stack trace
     * to standard error each time it is called.
     */
    boolean traceRundown = false;
    
    static
    {
        String rcsid = "$Id: ExecutionImpl.java 14733 2008-12-10 00:10:39Z Build $";
    }

    public void traceRundown()
    {
        traceRundown = true;
    }

    /**
     * Each service is run down in its own try, so one failure does not stop the others; only the
     * last TransportException caught is rethrown, after all cleanup has run. The services are run
     * down in a fixed order: preferences, content, excerpt, revision manager.
     */
    public synchronized void rundown() throws TransportException
    {
        if (traceRundown)
        {
            System.err
                    .println("Execution.rundown called for " + this + " therad " + Thread.currentThread().getName());
            new RenreviaRuntimeException("where").printStackTrace();
        }
        TransportException te = null;
        try
        {
            // Rundown the individual service connection
            try
            {
                if (prefs != null) prefs.rundown();
            }
            catch (TransportException ex)
            {
                te = ex;
            }

            try
            {
                if (content != null) content.rundown();
            }
            catch (TransportException ex)
            {
                te = ex;
            }

            try
            {
                if (excerpt != null) excerpt.rundown();
            }
            catch (TransportException ex)
            {
                te = ex;
            }

            try
            {
                if (revisionManager != null) revisionManager.rundown();
            }
            catch (TransportException ex)
            {
                te = ex;
            }
            finally
            {
                // Only the revision manager reference is cleared here; the other run-down services
                // stay cached and are located again when shouldLoad() sees that they report
                // shutdown.
                revisionManager = null;
            }
        }
        finally
        {
            // The finally block runs even if a service rundown threw, so aas, config and mode are
            // always reset.
            aas = null;
            _config = null;
            // A mode that could modify the string table hands it back to the DEFAULT transition,
            // which shuts down a persistent string table and drops the reference.
            if (mode.isOperationAllowed(ExecutionOperation.MODIFY_STRING_TABLE))
            {
                reloadStringData(ExecutionMode.DEFAULT, mode);
            }
            // Callers that need their mode to survive rundown() save it before the call and
            // restore it afterwards, as synchronizeApplication(Application) and
            // reloadExternallyMaintainedServices() do.
            mode = ExecutionMode.DEFAULT;
        }

        if (te != null) throw te;
    }

    /**
     * Any Throwable, not only transport failures, is printed and turned into a null result, so
     * callers must check for null.
     */
    public synchronized Object locate(String name)
    {
        Object o = null;
        try
        {
            o = application.locate(name, mode);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return o;
    }

    public synchronized void setRequestContext(RequestContext rc)
    {
        requestContext = rc;
    }

    public synchronized RequestContext getRequestContext()
    {
        return requestContext;
    }

    /**
     * Still returns null when initLogEvent() finds no delegated, thread or instance event to
     * attach to.
     */
    public synchronized LogWriter log()
    {
        if (log == null) initLogEvent();
        return log;
    }

    public synchronized EventManager eventManager()
    {
        if (eventManager == null) initLogEvent();
        return eventManager;
    }

    /**
     * Chooses the log writer and event manager from the thread's state, in priority order: an
     * event delegated by a parent thread, then an event this thread already recorded, then an
     * event created for an unmanaged thread while an Instance is starting. When none of these
     * applies, log and eventManager stay null.
     */
    protected void initLogEvent()
    {
        ThreadInfo ti = ThreadInfo.threadInfo();

        // See if the thread was started by another thread that was
        // part of a hierarchy, or if this thread already has its own
        // thread log event.
        EventInstance delegatedEvent = ti.getDelegatedEvent();
        EventInstance threadEvent = ti.getThreadEvent();
        if (delegatedEvent != null)
        {
            // Record that we have received the thread start event
            Application app = getApplication();
            log = app.logWriter(mode);
            eventManager = new EventManagerImpl(app, log);
            // The received event becomes this thread's own event, so later contexts on the same
            // thread take the threadEvent branch instead of receiving the delegation again.
            EventInstance te = eventManager.receive(delegatedEvent);
            ti.setThreadEvent(te);
        }
        // If we already have a thread log event for this thread, then use it.
        else if (threadEvent != null)
        {
            Application app = getApplication();
            log = app.logWriter(threadEvent, mode);
            eventManager = new EventManagerImpl(app, log, threadEvent);
        }
        else
        {
            // See if we are an instance that is in the process of starting up
            Instance inst = Instance.getInstance();
            if (inst != null)
            {
                EventInstance instanceEvent = inst.getInstanceEvent();
                if (instanceEvent != null)
                {
                    Application app = null;
                    try
                    {
                        // A failure here leaves app null, which skips the unmanaged-thread event
                        // and leaves the log unset.
                        app = inst.getApplication();
                    }
                    catch (TransportException ex)
                    {
                        // Fall down to the unmanaged thread case
                    }
                    // Generate the unmanaged thread event, and record it
                    if (app != null)
                    {
                        // The new event is parented on the instance event and carries the parent
                        // and thread hierarchies taken from ThreadInfo.
                        threadEvent = InfraLogEvents.UNMANAGED_THREAD_START.createInstance(app.getRawName(), inst
                                .getJvmId().toString(), instanceEvent, new Object[] {ti.getParentHierarchy(),
                                ti.getThreadHierarchy(), null});
                        // The event is stored in ThreadInfo before it is started, so later
                        // contexts on this thread reuse it.
                        ti.setThreadEvent(threadEvent);

                        log = app.logWriter(mode);
                        eventManager = new EventManagerImpl(app, log, threadEvent);
                        log.startEvent(threadEvent);
                    }
                }
            }
        }
    }

    public Config config() throws ConfigException
    {
        // After rundown() has cleared the cached config, this fetches the Application's current
        // config again.
        if (shouldLoad(_config)) _config = application.config();
        return _config;
    }

    public void setConfig(Config newConfig)
    {
        _config = newConfig;
    }

    public Config applyConfigChanges(Source source) throws ConfigException
    {
        // The Application applies the changes and its resulting Config replaces the cached one, so
        // later config() calls see the change without any rundown.
        _config = application.applyConfigChanges(source);
        return _config;
    }

    public synchronized ExcerptService excerpt() throws ExcerptException
    {
        if (shouldLoad(excerpt))
            try
            {
                // Located without a mode argument, so the same excerpt service is used whatever
                // the execution mode is.
                excerpt = (ExcerptService) application.locate("excerpt");
            }
            catch (TransportException te)
            {
                throw new ExcerptTransportException(te);
            }

        return excerpt;
    }

    public synchronized UnstructuredDataService getUDS()
    {
        // Any failure, including a failure to load the string table, is printed and swallowed; uds
        // then keeps its prior value, which can be null or a shut-down instance.
        if (shouldLoad(uds))
        {
            try
            {
               	// make sure the stringTableService is loaded as well
               	stringtable();
               	uds = (UnstructuredDataService) application.locate("unstructuredDataService", mode);
            }
            catch (Exception te)
            {
            	te.printStackTrace();
            }
        }
        return uds;
    }

    /**
     * 
     * Returns the <code>stringTableService</code> that is stored locally. If a
     * <code>stringTableService</code> has not been assigned to this
     * <code>Execution</code> or has been shut down, then an attempt
     * will be made to obtain a connection to the <code>stringTableService</code>
     * and then return it.
     * 
     * @return A <code>StringTableService</code> object used in this
     *         <code>Execution</code>
     * @throws StringTableException
     *                 if the StringTable service cannot be located
     */
    public synchronized StringTableService stringtable() throws StringTableException
    {
        // Located under the current mode; reloadStringData() relies on this method to load the
        // table when a mode that can modify it is entered.
        if (shouldLoad(stringTableService))
        {
            try
            {
                stringTableService = (StringTableService) application.locate("stringTableService", mode);
            }
            catch (TransportException te)
            {
                throw new StringTableException(te);
            }
        }
        return stringTableService;
    }

    public synchronized NavigationService navigation() throws NavigationException
    {
        if (shouldLoad(navigation))
        {
            try
            {
                navigation = (NavigationService) application.locate("navigationService");
            }
            catch (TransportException te)
            {
                throw new NavigationException(te);
            }
        }
        return navigation;
    }

    /**
     * No shouldLoad() check: every call locates the service again under the current mode and
     * overwrites the cached field.
     */
    public synchronized StringMappingService stringMappingService() throws TransportException
    {
        stringMapping = (StringMappingService) application.locate("stringMappingService", mode);
        return stringMapping;
    }

    public synchronized IntentService intents() throws DictionaryException
    {
        if (shouldLoad(intents))
        {
			try
			{
				// init() runs once for each freshly located instance; later calls return the
				// cached service without initializing it again.
				intents = (IntentService) application.locate("intentService");
				intents.init();
			}
			catch (TransportException te)
			{
				throw new DictionaryException(te);
			}
        }
        return intents;
    }

    public synchronized StructuredDataService structuredData() throws StructuredException
    {
        if (shouldLoad(structuredData))
        {
            try
            {
                structuredData = (StructuredDataService) application.locate("structured-data");
            }
            catch (TransportException te)
            {
                throw new StructuredDataTransportException(te);
            }
        }
        return structuredData;
    }
    
    /**
     * Each time the service is located afresh, every user data type name is registered with a
     * prototype object before the service is returned.
     */
    public synchronized DomainDataService domainDataService() throws UserDataException
    {
        if (shouldLoad(domainDataService))
        {
            try
            {
                domainDataService = (DomainDataService) application
	                        .locate("domainDataService", mode);
                // Registration is skipped when locate() returns null, and the null is returned to
                // the caller.
                if (domainDataService != null)
                {
                    // Register the user data types handled by the domain data service.
                    domainDataService.register("RULE", new ActionRule());
                    domainDataService.register("ALIAS_LIST", new AliasList());
                    domainDataService.register("TEMPLATE", new DictionaryTemplate());
                    domainDataService.register("RULE/INTENT", new DictionaryIntent());
                    domainDataService.register("RULE/ANSWER/TEMPLATE", new TemplateDictionaryAnswer());
                    domainDataService.register("EXCEPTION_LIST/STEM", new MultiWordExclusionList());
                    domainDataService.register("HIERARCHY", new DictionaryHierarchy());
                    domainDataService.register("PROCESSWIZARD", new ProcessWizard());
                    domainDataService.register("RULE/ANSWER/PROCESS_WIZARD", new ProcessWizardDictionaryAnswer());
                    domainDataService.register("RULE/ANSWER/IM", new com.renrevia.dictionary.intents.impl.IMDictionaryAnswer());
                    domainDataService.register("PROFILE", new Profile());
                    domainDataService.register("SHAREDFIELD", new SharedField());
                    domainDataService.register("SPELLCHECK_LIST", new SpellCheckList());
                }

            }
            catch (TransportException te)
            {
                // Clearing the field on failure makes the next call try the lookup again.
                domainDataService = null;
                throw new UserDataException(te);
            }

        }

        return domainDataService;
    }

    /**
     * Method to return the DomainDataService configured for the ontology.
     * 
     * @return DomainDataService for the ontology.
     * @throws UserDataException
     */
    public synchronized DomainDataService ontologyDomainDataService() throws UserDataException
    {
        // Registers four ontology types sharing one storage strategy instance, then declares the
        // dependency chains DOMAIN to CONCEPT, CONCEPT to CLUSTER and CONCEPT to SYNSET.
        if (shouldLoad(ontologyDomainDataService))
        {
            try
            {
                ontologyDomainDataService = (DomainDataService) application
                        .locate("ontologyDomainDataService", mode);
                if (ontologyDomainDataService != null)
                {
                    // One strategy object is created per fresh lookup and passed to all four
                    // registrations below.
                    StorageStrategy storage = new CombinedFileStorageStrategy(9);
					DomainDataService dds = ontologyDomainDataService;
					dds.register("CONCEPT", new ConceptData("",""), storage);
					dds.register("REPOSITORYCONCEPT", new RepositoryConceptData("",""), storage);
					dds.register("SYNSET", new SynsetData("",""), storage);
					dds.register("CLUSTER", new ClusterData("",""), storage);
	                dds.addDependency("DOMAIN","CONCEPT");
	                dds.addDependency("CONCEPT","CLUSTER");
	                dds.addDependency("CONCEPT","SYNSET");
                }

            }
            catch (TransportException te)
            {
                ontologyDomainDataService = null;
                throw new UserDataException(te);
            }

        }

        return ontologyDomainDataService;
    }

    public synchronized InternalUserService internalUserService() throws UserDataException
    {
        if (shouldLoad(internalUserService))
        {
            try
            {
                internalUserService = (InternalUserService) application.locate("internalUserService"); // one folder for every mode (InternalUserServiceImpl)
            }
            catch (TransportException te)
            {
                // The field is reset so a later call repeats the lookup rather than returning a
                // stale value.
                internalUserService = null;
                throw new UserDataException(te);
            }

        }

        return internalUserService;
    }

    /**
     * Mode-aware and user-dependent: resetUserBaseServicesReferences() clears it whenever the user
     * or the mode changes.
     */
    public synchronized RuleService rules() throws DictionaryException
    {
        if (shouldLoad(rules))
        {
            try
            {
                rules = (RuleService) application.locate("rules", mode);
            }
            catch (TransportException te)
            {
                rules = null;
                throw new DictionaryException(te);
            }
        }

        return rules;
    }

    /**
     * Also replaced by reloadOntology() and reloadExternallyMaintainedServices(), and cleared by
     * resetUserBaseServicesReferences().
     */
    public synchronized OntologyService ontology() throws OntologyException
    {
        if (shouldLoad(ontology))
        {
            try
            {
                ontology = (OntologyService) application.locate("ontology", mode);
            }
            catch (TransportException te)
            {
                ontology = null;
                throw new OntologyException(te);
            }
        }

        return ontology;
    }

    /**
     * Located without a mode; synchronizeApplication(Application) clears it so a new application
     * gets its own instance.
     */
    public synchronized LanguageAnalysis languageanalysis() throws LanguageAnalysisException
    {
        if (shouldLoad(languageanalysis))
        {
            try
            {
                languageanalysis = (LanguageAnalysis) application.locate("languageAnalysis");
            }
            catch (TransportException te)
            {
                languageanalysis = null;
                throw new LanguageAnalysisTransportException(te);
            }
        }

        return languageanalysis;
    }

    /**
     * Located without a mode and not cleared by user or mode changes; only shouldLoad() seeing a
     * shut-down store causes a new lookup.
     */
    public synchronized NavigationStore navigationStore() throws NavigationException
    {
        if (shouldLoad(navigationStore))
        {
            try
            {
                navigationStore = (NavigationStore) application.locate("navigationStore");
            }
            catch (TransportException te)
            {
                throw new NavigationException(te);
            }
        }
        return navigationStore;
    }

    /**
     * The located object is a configuration Map, not the store itself: its "class" entry names a
     * ContentStore implementation with a public constructor taking that Map. For a map whose
     * "class" names x.Store, the result is new x.Store(map).
     */
    public synchronized ContentStore content() throws ContentStoreException
    {
        if (shouldLoad(content))
        {
            try
            {
                Map contentConfig = (Map) application.locate("content");
                String className = (String) contentConfig.get("class");
                try
                {
                    Class c = Class.forName(className);
                    Constructor cstr = c.getConstructor(new Class[] {Map.class});
                    content = (ContentStore) cstr.newInstance(new Object[] {contentConfig});
                }
                catch (Throwable t)
                {
                    throw new TransportException("BAD_CONTENT_STORE_CONFIG", t);
                }
            }
            catch (TransportNoServerFoundException te)
            {
                ContentLogEvents.recordNoContentStore();
                throw new ContentStoreTransportException(te);
            }
            catch (TransportException te)
            {
                ContentLogEvents.recordBadContentStore(te);
                throw new ContentStoreTransportException(te);
            }
        }
        return content;
    }

    public synchronized IndexService index() throws IndexException
    {
        if (shouldLoad(index))
        {
            try
            {
                index = (IndexService) application.locate("index", mode);
            }
            catch (TransportException te)
            {
                throw new IndexTransportException(te);
            }
        }

        return index;
    }
    
    public synchronized SchedulerService scheduler() throws SchedulerException
    {
    	// Only a null reference triggers a lookup here, unlike the shouldLoad() accessors.
    	if (distributedSched == null)
    	{
            try
            {
                distributedSched = (SchedulerService) application.locate("scheduler");
            }
            catch (TransportException e)
            {
            	throw new SchedulerException(e);
            }
    	}            
    	return distributedSched;
    }
    
    public synchronized SpellCheck spellcheck() throws SpellCheckException
    {
        if (shouldLoad(spellcheck))
        {
            try
            {
                spellcheck = (SpellCheck) application.locate("spellcheck",mode);
            }
            catch (TransportException te)
            {
                throw new SpellCheckTransportException(te);
            }
        }

        return spellcheck;
    }

    /**
     * Access the IExcerptSecurity extension to the Excerpt Service provided by
     * the user community.
     * 
     * @return The IExcerptSecurity instance that the ExceptService may dispatch
     *         to.
     */
    public synchronized IExcerptSecurity excerptSecurity() throws TransportException
    {
        // The flag allows at most one successful lookup per context, even when the lookup found
        // nothing.
        if (!excerptSecurityChecked)
        {
            // Try to locate the service, if the hook service is
            // not available then no instantiation should exist.
            try
            {
                excerptSecurity = (IExcerptSecurity) application.locate("excerptSecurity");
            }
            catch (TransportException te)
            {
                // Not configured is ok, everything else is not.
                if (!te.instanceOf(TransportInstantiationException.class)) { throw new TransportException(te); }
            }

            // Mark that we have checked. This will prevent an attempt to
            // look up the service each time.
            excerptSecurityChecked = true;
        }

        return excerptSecurity;
    }

    /**
     * Obtain the UUID factory of the application.
     * 
     */
    public synchronized UUIDFactory uuids()
    {
        return uuids;
    }

    /**
     * Obtain the RevisionManager.
     * 
     */
    public synchronized RevisionManager revisionManager() throws RevisionException
    {
        // Located under the current mode; a null result from locate() is handled below.
        if (shouldLoad(revisionManager))
        {
            try
            {
                revisionManager = (RevisionManager) application.locate("revisionManager", mode);
            }
            catch (TransportException e)
            {
                throw new RevisionException(e);
            }
        }

        // A null manager is an error: the service manager state is dumped for diagnosis, then
        // REVISION_MANAGER_IS_NULL is thrown with the current mode.
        if (revisionManager == null)
        {
            try
            {
                // Print out all the services that are absent/present when a
                // problem occurs when locating the revision manager service.
                getInstance().dumpServiceManager();
            }
            catch (Exception e)
            {
                // The dump is only diagnostic, so just report the failure.
                System.out.println("Couldn't get service manager dumped.");
                e.printStackTrace();
            }
            
            throw new RevisionException("REVISION_MANAGER_IS_NULL", new Object[] {mode});
            
        }
        
        return revisionManager;
    }

    /**
     * Obtain a connection to the RevisionManager for the given mode. This
     * can be used to override the mode used in revisionManager()
     * 
     */
    public synchronized RevisionManager revisionManager(ExecutionMode inMode) throws RevisionException
    {
        // Locates a manager for the given mode on every call without caching it, so the
        // revisionManager field and the current mode are left unchanged.
        try
        {
            return (RevisionManager) application.locate("revisionManager", inMode);
        }
        catch (TransportException e)
        {
            throw new RevisionException(e);
        }
    }

    /**
     * Return a process wizards service. Load on first call.
     * 
     */
    public synchronized ProcessWizService processWizards() throws ProcessWizException
    {
        if (shouldLoad(processWizardsService))
            try
            {

                processWizardsService = (ProcessWizService) application.locate("processWizardsService");
            }
            catch (TransportException te)
            {
                throw new ProcessWizException(te);
            }

        return processWizardsService;
    }

    public UUID getJvmId()
    {
        // Taken from the Instance the Application belongs to, so it is the same for all contexts
        // of that instance.
        return application.instance().getJvmId();
    }

    public UUID getTransactionId() throws ConfigException
    {
        // The id is created on first request and stays fixed for this context, even across
        // rundown() and mode changes.
        if (shouldLoad(transactionUUID)) 
        	transactionUUID = uuids().getUUID();
        return transactionUUID;
    }

    /**
     * Returns the preference service.
     * 
     * @throws TransportException
     */
    public synchronized PreferenceService preferences() throws TransportException
    {
        // Only the preference service is run down first in rundown(), so after a rundown this
        // accessor locates it again.
        if (shouldLoad(prefs))
            try
            {
                prefs = (PreferenceService) application.locate("preference");
            }
            catch (TransportException te)
            {
                throw new TransportException(te);
            }

        return prefs;
    }

    public synchronized IGateway gateway() throws GatewayException
    {
        // Obtained directly from the Application rather than through locate().
        if (shouldLoad(gateway)) gateway = application.gateway();
        return gateway;
    }

    public synchronized QueryService queryService() throws TransportException
    {
        // Transport failures propagate unwrapped as TransportException.
        if (shouldLoad(queryService)) queryService = (QueryService) application.locate("queryService");
        return queryService;
    }
    
    public synchronized UserDataTransfer userDataTransfer() throws TransportException
    {
        if (shouldLoad(userDataTransfer)) userDataTransfer = (UserDataTransfer) application.locate("userDataTransfer");
        return userDataTransfer;
    }

    /**
     * The dictionary check applies only in modes allowing USE_USER_DICTIONARY. A user whose login
     * id is set passes when dictionaryUser is null, READ_ONLY_USER or equal to that login; with
     * login "u1" and dictionaryUser "u2", DICTIONARY_USER_MISMATCH is thrown with both values.
     * Without a login id, any bound dictionary user causes the same error. The user is returned
     * unchanged otherwise.
     */
    public synchronized IUser getDictUser()
    {
        IUser u = getUser();
        if (isOperationAllowed(ExecutionOperation.USE_USER_DICTIONARY))
        {
            String userLoginId = null;
            if (u != null)
            {
                userLoginId = u.getLoginId();
            }
            if (userLoginId != null)
            {
                if (dictionaryUser == null || dictionaryUser == READ_ONLY_USER || userLoginId.equals(dictionaryUser))
                { /* Dictionary user is suitable. */
                }
                else
                {
                    throw new RenreviaRuntimeException("DICTIONARY_USER_MISMATCH", new Object[] {userLoginId,
                            dictionaryUser});
                }
            }
            else if (dictionaryUser != null) { throw new RenreviaRuntimeException("DICTIONARY_USER_MISMATCH",
                    new Object[] {userLoginId, dictionaryUser}); }
        }
        return u;
    }

    public synchronized IUser getUser()
    {
        return user;
    }

    /**
     * A null argument is ignored. The user is replaced only when none is set or the current one is
     * anonymous; the same login id again is a no-op, and a different login id raises
     * USER_ALREADY_SET with both ids.
     */
    public synchronized void setUser(IUser user) throws RenreviaSecurityException
    {
        if (user != null)
        {
            if (this.user == null || this.user.isAnonymousUser() == true)
            {
                this.user = user;
                // The user has been initialized, therefore any referenced
                // services now have a different interpretation. If they have
                // been accessed then they need to be refreshed.
                resetUserBaseServicesReferences();
            }
            else if (this.user.getLoginId().equals(user.getLoginId()) == false) { throw new RenreviaSecurityException(
                    "USER_ALREADY_SET", new Object[] {this.user.getLoginId(), user.getLoginId()}); }
            // else already the set user
        }
    }

    /**
     * User-dependent service references are cleared only when a user was set, because with no user
     * they were not resolved for anyone in particular.
     */
    public synchronized void resetUser()
    {
        if (user != null)
        {
            // The user has been initialized, therefore any referenced
            // services now have a different interpretation. If they have
            // been accessed then they need to be refreshed.
            resetUserBaseServicesReferences();
        }
        user = null;
    }

    public final Language language()
    {
    	// Also the fallback returned by getRuntimeLanguage().
    	return application.getLanguage();
    }
    
    public final File getDataFile(String name)
    {
        return application.getDataFile(name);
    }

    public final File getDataFile(File file)
    {
        return application.getDataFile(file);
    }

    public final String getDataPath(String name)
    {
        return application.getDataPath(name);
    }

    public final File getProductFile(String name)
    {
        return application.getProductFile(name);
    }

    public final String getProductPath(String name)
    {
        return application.getProductPath(name);
    }

    public final File getBootstrapFile(String name)
    {
        // Resolved against the Instance's data area rather than the Application's, unlike
        // getDataFile().
        return application.instance().getDataFile(name);
    }

    public final File createTempFile() throws IOException
    {
        return application.createTempFile();
    }

    public final File createTempFile(String prefix) throws IOException
    {
        return application.createTempFile(prefix);
    }

    public final File createTempFile(String prefix, String suffix) throws IOException
    {
        return application.createTempFile(prefix, suffix);
    }

    public int getRevision()
    {
        return application.getRevision();
    }

    public Application getApplication()
    {
        return application;
    }

    /**
     * Returns the context bound to a newer Application when one exists; otherwise returns a fresh
     * context that shares this one's lock, mode, user and current event, so the caller gets its
     * own instance instead of this one.
     */
    public synchronized ArchExecution cloneOrSynchronizeApplication()
    {
        // The read lock is held for the whole check and copy and released in finally whatever the
        // outcome.
        assureAppLock().getReadLock();
        ArchExecution rc;
        try
        {
            rc = synchronizeApplication();
            if (rc == this)
            {
                // The application has not changed, so clone this context.
                EventInstance currentEvent = null;
                if (eventManager != null) currentEvent = eventManager.getCurrentEvent();
                rc = new ExecutionImpl(application, this, currentEvent);
            }
        }
        finally
        {
            getAppLock().releaseReadLock();
        }
        return rc;
    }

    /**
     * Returns this context when the Application registered under applicationName is the same
     * object; otherwise the new Application builds a context from this one and the current event,
     * and that context logs the switch and is returned.
     */
    public synchronized ArchExecution synchronizeApplication()
    {
        Application newApp = null;

        assureAppLock().getReadLock();
        ArchExecution rc = this;
        try
        {
            try
            {
                // Failure to reach the Instance is rethrown unchecked, with the transport failure
                // as its cause.
                newApp = Instance.getInstance().getApplicationByRawName(applicationName);
            }
            catch (TransportException ex)
            {
                RuntimeException rex = new RenreviaRuntimeException("Instance startup failed.");
                rex.initCause(ex);
                throw rex;
            }

            // Because && binds tighter than ||, a switch happens when there is no current
            // application, or when a different Application object was found; a null lookup result
            // with a current application keeps this context.
            if (application == null || newApp != null && application != newApp)
            {
                EventInstance currentEvent = null;
                if (eventManager != null) currentEvent = eventManager.getCurrentEvent();
                ArchExecution newContext = newApp.createExecutionContext(this, currentEvent);
                newContext.log().event(2, "SYNCHRONIZING_CONTEXT", Thread.currentThread().getName(),
                            application, newApp);                

                rc = newContext;
            }
        }
        finally
        {
            getAppLock().releaseReadLock();
        }
        return rc;
    }

    public Key getServiceKey(String serviceName, String rawKey) throws TransportException
    {
        return application.getServiceKey(serviceName, rawKey);

    }

    public String getName()
    {
        return application.getName();
    }

    public String getRawName()
    {
        return application.getRawName();
    }

    public UUID getUUID()
    {
        return application.getUUID();
    }

    public String toString()
    {
        // The thread name is part of the text, so the same context prints differently on different
        // threads.
        return (super.toString() + "(" + (application != null ? application.toString() : null) + ":"
                + (mode != null ? mode.getName() : null) + ":" + Thread.currentThread().getName() + ")");
    }

    public Instance getInstance()
    {
        return application.instance();
    }

    public String getActor()
    {
        return application.getActor();
    }

    public String getActorId()
    {
        return application.getActorId();
    }

    public long getStartTime()
    {
        return application.getStartTime();
    }

    public long getDeployedTime()
    {
        return application.getDeployedTime();
    }

    /**
     * Set that execution mode for this execution.
     * 
     * @param mode
     *                the new execution mode
     * @return the previous execution mode
     */
    public ExecutionMode setExecutionMode(ExecutionMode mode) throws TransportException
    {
        // Returns the previous mode so callers can restore it later. An equal mode changes
        // nothing; otherwise the switch is logged, the string table is adjusted for the
        // transition, user-dependent services are cleared and rundown() drops the remaining
        // connections before the new mode is stored.
        ExecutionMode rc = this.mode;
        if (!this.mode.equals(mode))
        {
            Execution.context().log().event(2, "SWITCHING_EXECUTION_MODE",
                    new Object[] {getApplication().toString(), this.mode.getName(), mode.getName()});

            // Called with the old mode still in place, so the string table adjustment sees both
            // the old mode and the new one.
            reloadStringData(mode, this.mode);
            resetUserBaseServicesReferences();
            rundown();

            // Only an existing log writer is replaced for a mode allowing TEST_DRIVE_LISTENER;
            // when log is null, log() builds one later.
            if (mode.isOperationAllowed(ExecutionOperation.TEST_DRIVE_LISTENER) && log != null)
            {
                log = application.getInstance().logWriterFactory().replaceInstance(application, mode, log);
            }

            // Assigned after rundown(), which has just reset the mode to DEFAULT, so the new mode
            // survives.
            this.mode = mode;
        }
        return rc;
    }

    /**
     * Clears the navigation, spellcheck, rules, ontology and intent references, all of which are
     * interpreted per user, so their accessors locate them again for the new user or mode.
     */
    protected void resetUserBaseServicesReferences()
    {
        navigation = null;
        spellcheck = null;
        rules = null;
        ontology = null;
        intents = null;
    }

    public String getExecutionModeName()
    {
        // Returns null for the DEFAULT mode as well as for a missing mode, so only non-default
        // modes have a name here.
        if (mode != null && !mode.equals(ExecutionMode.DEFAULT)) { return mode.getName(); }
        return null;
    }

    public boolean isOperationAllowed(ExecutionOperation operation)
    {
        return mode.isOperationAllowed(operation);
    }

    public boolean isOperationAllowed(InstanceRoleOperation operation)
    {
        return getInstance().isOperationAllowed(operation);
    }

    public boolean isOperationAllowed(InstanceEnvironmentOperation operation)
    {
        return getInstance().isOperationAllowed(operation);
    }

    public boolean isOperationAllowed(InstanceOperation operation)
    {
        return getInstance().isOperationAllowed(operation);
    }

    /**
     * Has two cases. Entering modification from a mode that could not modify the table, outside
     * REPOSITORY_CHECKOUT and STRING_DATA_STORE, loads the table and keeps it only if it is local.
     * Leaving modification shuts down a loaded persistent table and drops it; every other
     * transition does nothing.
     */
    synchronized void reloadStringData(ExecutionMode newMode, ExecutionMode oldMode) throws TransportException
    {
        // If the new mode is neither a repository checkout nor a string data
        // store mode, the old mode could not modify the string table, and the
        // new mode can, LOAD the StringTable for incremental string table updates.
        if (newMode != ExecutionMode.REPOSITORY_CHECKOUT && newMode != ExecutionMode.STRING_DATA_STORE &&
                !oldMode.isOperationAllowed(ExecutionOperation.MODIFY_STRING_TABLE) &&
                newMode.isOperationAllowed(ExecutionOperation.MODIFY_STRING_TABLE))
        {
            // Just load if not already loaded.
            if (stringTableService == null)
                try
                {
                    stringtable();
                } catch (StringTableException ste)
                {
                    throw new TransportException(ste);
                }

            // Only keep the string table if it is local.
            if (!stringTableService.isLocal())
            {
                stringTableService = null;
            }
        }
        // Otherwise if the old mode could modify the string table and the new
        // mode cannot, unload the persistent StringTable until it is next needed.
        else if (oldMode.isOperationAllowed(ExecutionOperation.MODIFY_STRING_TABLE) &&
                !newMode.isOperationAllowed(ExecutionOperation.MODIFY_STRING_TABLE) &&
                stringTableService != null && stringTableService.isPersistent())
        {
            // The table is shut down with this context before the reference is dropped, so the
            // next stringtable() call locates it again.
            stringTableService.shutdown(this);
            stringTableService = null;
        }
    }

    /**
     * Synchronize this <code>Execution</code> with the specified Application.
     */
    public synchronized void synchronizeApplication(Application newApp)
    {
        System.out.println("******************************************************************************");
        System.out.println("Synchronizing " + this + " with " + newApp.getRawName() + "(" + newApp.getRevision() + ")"
                + " [" + newApp.getUUID() + "]");
        System.out.println("******************************************************************************");
        // rundown() resets the mode to DEFAULT, so it is saved here and put back after the
        // rundown.
        ExecutionMode saveMode = mode;
        try
        {
            rundown();
        }
        catch (TransportException ex)
        {
            // A failed rundown leaves this context on the old Application, and the error names the
            // target application's name, revision and UUID.
            RuntimeException rex = new RenreviaRuntimeException("Synchronizing context to new application "
                    + newApp.getRawName() + "(" + newApp.getRevision() + ") [" + newApp.getUUID() + "]" + " failed.");
            rex.initCause(ex);
            throw rex;
        }
        // The execution mode is preserved when synchronizing the application.
        mode = saveMode;

        // The Application is switched in place, but applicationName keeps its old value.
        application = newApp;
        _config = newApp.config();
        // Only this set of references is cleared; the others stay cached and are located again
        // only when shouldLoad() sees that they report shutdown.
        structuredData = null;
        index = null;
        distributedSched = null;        
        gateway = null;
        excerptSecurity = null;
        excerptSecurityChecked = false;
        queryService = null;
        languageanalysis = null;
        uds = null;
        stringTableService = null;
        aas = null;
    }

    /**
     * True for null, or for a ServiceLifecycle that reports shutdown; any other non-null object is
     * treated as loaded and kept.
     */
    private boolean shouldLoad(Object obj)
    {
        if (obj == null) return true;

        if (obj instanceof ServiceLifecycle)
            return ((ServiceLifecycle) obj).isShutdown();
        else
            return false;
    }

    /**
     * A lookup failure is raised as an unchecked UNABLE_TO_OBTAIN_SECURITY_SERVICE exception, so
     * callers such as getPermission() and hasAccess() do not declare it.
     */
    public IAAS aas()
    {
        if (shouldLoad(aas))
        {
            try
            {
                aas = (IAAS) application.locate("securityService");
            }
            catch (TransportException te)
            {
                throw new RenreviaRuntimeException("UNABLE_TO_OBTAIN_SECURITY_SERVICE", te);
            }
        }
        return aas;
    }
    
    /** 
     * Gets an instance of the Permission class from the given key,
     * as provided by the security service.
     */
    public Permission getPermission(String permissionKey) { return aas().getPermission(permissionKey); }
    
    /**
     * Standard permissions are added before action permissions in an insertion-ordered map. An
     * action permission with the same key replaces the standard one but keeps its earlier
     * position. RenreviaPermission entries are keyed by getKey(), and all others by toString(). A
     * config error is printed and yields whatever was collected so far.
     */
    public Map getConfiguredPermissions() 
    {                
        Map rc = new LinkedHashMap();
        List temp = null;
        try
        {
	        Permission p;
	        // A list element that is not a Permission raises ClassCastException, which is not
	        // caught here.
	        temp = (List)config().get(new Key("choices.standardPermission"));
	        if (temp != null)
	        {
	            for(int i=0; i<temp.size(); i++)
	            {
	                p=(Permission)temp.get(i);
	                if(p instanceof RenreviaPermission)
	                    rc.put(((RenreviaPermission)p).getKey(),p);
	                else
	                    rc.put(p.toString(),p);
	            }
	        }
	
	        // Example: standard [A, B] and action [B2, C], where B2 has key "B", give keys A, B,
	        // C, with B holding B2.
	        temp = (List)config().get(new Key("choices.actionPermission"));
	        if (temp != null)
	        {	        
		        for(int i=0; i<temp.size(); i++)
		        {
		            p=(Permission)temp.get(i);
		            if(p instanceof RenreviaPermission)
		                rc.put(((RenreviaPermission)p).getKey(),p);
		            else
		                rc.put(p.toString(),p);
		        }
	        }
        }
        catch (ConfigException ex)
        {
        	ex.printStackTrace();
        }
        return rc;
    }
    
    public Map getConfiguredContentPermissions() 
    {                
        // Reads only the contentPermission list and uses the same keying as
        // getConfiguredPermissions(); on duplicate keys the later entry's value stays at the
        // earlier entry's position.
        Map rc = new LinkedHashMap();
        List temp = null;
        try
        {
        	Permission p;
        	temp = (List)config().get(new Key("choices.contentPermission"));
            if(temp != null)
	        {
	            for(int i=0; i<temp.size(); i++)
	            {
	                p=(Permission)temp.get(i);
	                if(p instanceof RenreviaPermission)
	                    rc.put(((RenreviaPermission)p).getKey(),p);
	                else
	                    rc.put(p.toString(),p);
	            }
	        }
	        
        }
        catch (ConfigException ex)
        {
        	// A config failure is only printed, so the caller receives the entries collected
        	// before it.
        	ex.printStackTrace();
        }
        return rc;
    }
    
    /**
     * Returns false when no user is set; the RuntimeException is created only to print a stack
     * trace showing the caller and is never thrown.
     */
    public boolean hasAccess(Permission perm)
    {
        boolean rc = false;
        if (user != null)
            rc = aas().hasAccess(user,perm);
        else
            new RuntimeException("hasAccess has been called but no user").printStackTrace();
        return rc;
    }
        
    /** Do we have access to the permission for the context user? */
    public boolean hasAccess(String permissionKey)
    {
        // A key the security service does not resolve gives null, and null means access is denied
        // rather than an error.
        boolean rc = false;
        if (user != null)
        {
            Permission p = aas().getPermission(permissionKey);
            if (p != null)
            rc = aas().hasAccess(user,p);
        }
        else
            new RuntimeException("hasAccess has been called but no user").printStackTrace();
        return rc;
    }
    
    /**
     * Debug output is enabled when the com.renrevia.infra.memory or com.renrevia.infra.context
     * system property contains "debug" in any case, and is skipped entirely if reading properties
     * is not permitted.
     */
    public void unloadAsMuchAsPossible()
    {
        boolean memoryDebug = false;
        boolean contextDebug = false;
        try
        {
            memoryDebug = System.getProperty("com.renrevia.infra.memory", "").toLowerCase().indexOf("debug") >= 0;
            contextDebug = System.getProperty("com.renrevia.infra.context", "").toLowerCase().indexOf("debug") >= 0;
        }
        catch (SecurityException ex)
        {
            // If we are not allowed to get properties then just don't do any
            // debugging.
        }
        
        // Each exception is caught below and only printed, so a failure at any step, including a
        // missing context service, ends the remaining steps without reaching the caller.
        try
        {
            if (memoryDebug)
            {
                System.err.println("Running GC Before Unload for " + Execution.context().toString() + "\n");
                MemoryUtil.runGC();
                long memInUse = MemoryUtil.usedMemory();
                long heapSize = Runtime.getRuntime().totalMemory();
                System.err.println("Memory in use (total):            " + MemoryUtil.formatSizeLong(memInUse));
                System.err.println("Heap Size (total):                " + MemoryUtil.formatSizeLong(heapSize));
                MemoryUtil.dumpHeap();
            }
            if (contextDebug)
            {
                System.err.println("Dumping Contexts Before Unload for " + Execution.context().toString() + "\n");
                Instance.getInstance().dumpServicesState();
                Instance.getInstance().dumpContexts();
            }
            // The application comes from the thread's current context, while the instances shut
            // down are this context's cached references, some of which may be null.
            Application app = ArchExecution.context().getApplication();
            ServiceManager sm = null;
            // Release some memory.
            sm = app.getContextService("index").getServiceManager();
            // The fields are not cleared after shutdown; their accessors locate the services again
            // once shouldLoad() sees that they report shutdown.
            if (sm != null) sm.shutdownInstance(index, app);

            sm = app.getContextService("languageAnalysis").getServiceManager();
            if (sm != null) sm.shutdownInstance(languageanalysis, app);
            GrokAnalysis.releaseResources();

            sm = app.getContextService("ontology").getServiceManager();
            if (sm != null) sm.shutdownInstance(ontology, app);

            sm = ArchExecution.context().getApplication().getContextService("domainDataService").getServiceManager();
            if (sm != null) sm.shutdownInstance(domainDataService, ArchExecution.context().getApplication());
            
            sm = ArchExecution.context().getApplication().getContextService("ontologyDomainDataService").getServiceManager();
            if (sm != null) sm.shutdownInstance(ontologyDomainDataService, ArchExecution.context().getApplication());
            
            sm = app.getContextService("excerpt").getServiceManager();
            if (sm != null) sm.shutdownInstance(excerpt, app);

            sm = app.getContextService("unstructuredDataService").getServiceManager();
            if (sm != null) sm.shutdownInstance(uds, app);

            sm = app.getContextService("stringTableService").getServiceManager();
            if (sm != null) sm.shutdownInstance(stringTableService, app);

            sm = app.getContextService("spellcheck").getServiceManager();
            if (sm != null) sm.shutdownInstance(spellcheck, app);

            // Goes through the thread's current context, whose accessor locates the domain data
            // service again if its cached reference reports shutdown, before the cache is cleared.
            DomainDataService dd = Execution.context().domainDataService();
            if (dd != null)
            {
                DomainDataServiceClient dc = dd.getRuntimeClient();
                if (dc != null)
                    dc.clearCache("RULE");
            }

            if (navigation != null)
            {
                navigation.clearExtraDocData();
            }

            if (content != null)
            {
                content.rundown();
            }

            if (memoryDebug)
            {
                System.err.println("Running GC After Unload for " + Execution.context().toString() + "\n");
                MemoryUtil.runGC();
                long memInUse = MemoryUtil.usedMemory();
                long heapSize = Runtime.getRuntime().totalMemory();
                System.err.println("Memory in use (total):            " + MemoryUtil.formatSizeLong(memInUse));
                System.err.println("Heap Size (total):                " + MemoryUtil.formatSizeLong(heapSize));
                MemoryUtil.dumpHeap();
            }
            else
            {
                // A garbage collection runs even without memory debugging, after the services have
                // been released.
                MemoryUtil.runGC();
            }
            if (contextDebug)
            {
                System.err.println("Dumping Contexts After Unload for " + Execution.context().toString() + "\n");
                Instance.getInstance().dumpServicesState();
                Instance.getInstance().dumpContexts();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public FileBasedLock lock(File file, String operation) throws IOException
    {
        // Delegates to the Instance, so file locks are coordinated at instance level rather than
        // per context.
        return getInstance().lock(file,operation);
    }

    public FileBasedLock lock(FileBasedLock lock, String operation) throws IOException
    {
        return getInstance().lock(lock, operation);
    }

    public void release(FileBasedLock lock) throws IOException
    {
        getInstance().release(lock);
    }

    public FileBasedLock initLockInfo(File file) throws IOException
    {
        return getInstance().initLockInfo(file);
    }

    /**
     * Acts only when the operation is allowed. It runs down services while keeping the mode,
     * reloads the revision manager, then reloads each of ontology, spellcheck, navigation and
     * process wizards that the Application reports as needing it. Services are reloaded under
     * RELOADING_SERVICES, and the service RMD map is dumped if anything was reloaded.
     */
    public synchronized void reloadExternallyMaintainedServices() throws TransportException, RevisionException
    {
        boolean flag = false;
        ExecutionMode priorMode = null;
        if (isOperationAllowed(Instance.RELOAD_EXTERNALLY_MANAGED_SERVICES))
        {
            // Run down the services, then get an updated revision manager.
            ExecutionMode saveMode = mode;
            this.rundown();
            // The execution mode is preserved across the rundown.
            mode = saveMode;
            
            // The fresh revision manager is what requiresServiceReload() compares against below.
            this.reloadRevisionManager();
            
            try
            {
	            boolean reloadSpellchecker = false;              
                // A reloaded ontology always forces a spellcheck reload too, even when spellcheck
                // itself is unchanged.
                if (this.application.requiresServiceReload(this.revisionManager(), "ontology"))
                {
                	 reloadSpellchecker = true;
	                 if(priorMode == null)
	                 {
	                     // The mode is switched only before the first reload, and priorMode
	                     // records the original just once. Because setExecutionMode() runs
	                     // rundown(), which clears revisionManager, the later revisionManager()
	                     // calls here locate it again under RELOADING_SERVICES.
	                     priorMode = this.setExecutionMode(ExecutionMode.RELOADING_SERVICES);
	                 }
	                 this.ontology = (OntologyService)this.reloadService("ontology");
	                 flag = true;
                }

                if (!reloadSpellchecker) {
                	reloadSpellchecker = this.application.requiresServiceReload(this.revisionManager(), "spellcheck");
                }
                if (reloadSpellchecker)
                {
                     if(priorMode == null)
                     {
                         priorMode = this.setExecutionMode(ExecutionMode.RELOADING_SERVICES);
                     }
                     this.spellcheck = (SpellCheck)this.reloadService("spellcheck");
                     flag = true;
                }
                if (this.application.requiresServiceReload(this.revisionManager(), "navigationService"))
                {
                     if(priorMode == null)
                     {
                          priorMode = this.setExecutionMode(ExecutionMode.RELOADING_SERVICES);
                     }
                     this.navigation = (NavigationService)this.reloadService("navigationService");
                     flag = true;
                }
                if (this.application.requiresServiceReload(this.revisionManager(), "processWizardsService"))
                {
                     if(priorMode == null)
                     {
                          priorMode = this.setExecutionMode(ExecutionMode.RELOADING_SERVICES);
                     }
                     this.processWizardsService = (ProcessWizService)this.reloadService("processWizardsService");
                     flag = true;
                }
            } finally
            {
                // The original mode is restored in finally, even if a reload threw, but only when
                // a switch actually happened.
                if (priorMode != null)
                {
                    this.setExecutionMode(priorMode);
                }
            }
            if (flag)
            {
                this.application.dumpServiceRMDMap();
            }
            
        }
    }

    /**
     * Reloads a service through its context service's ServiceManager under the current mode. A
     * missing context service raises NO_CONTEXT_SERVICE_FOUND, and a missing manager or a config
     * failure raises NOT_USING_SERVICE_MANAGER; the caller stores the returned object.
     */
    protected Object reloadService(String serviceName) throws TransportException
    {
        Object rc = null;
        this.log().event(2,"RELOADING_SERVICE",new Object[] {this.application.toString(),
                serviceName});

        ContextService cs = this.getApplication().getContextService(serviceName);
        if (cs != null)
            try
            {
                ServiceManager sm = cs.assureServiceManager(this.application);
                if (sm == null) { throw new TransportException("NOT_USING_SERVICE_MANAGER", new Object[] {
                        this.application.toString(), serviceName}); }
                rc = sm.reload(this.application,this.mode);
            } catch (ConfigException ex)
            {
               throw new TransportException("NOT_USING_SERVICE_MANAGER", new Object[] {
                        this.application.toString(), serviceName}, ex);
            }
        else
            throw new TransportException("NO_CONTEXT_SERVICE_FOUND", new Object[] {this.application.toString(),
                    serviceName});
        return rc;
    }

    public synchronized IReadWriteLock getAppLock()
    {
        // Can be null until assureAppLock() or a cloning constructor has set it.
        return appLock;
    }

    public synchronized IReadWriteLock assureAppLock()
    {
        if (this.appLock == null)
        {
            // Created once from the Application's thread-based lock and kept thereafter, even if
            // the Application is later swapped.
            this.appLock = application.getThreadBasedLock();
        }
        return this.appLock;
    }

    public synchronized ArchExecution enterApplicationCode()
    {
    	return enterApplicationCode(false);
    }

    /**
     * The read lock taken here is still held on return, since the inner calls release only their
     * own acquisitions; each call needs a matching leaveApplicationCode().
     */
    public synchronized ArchExecution enterApplicationCode(boolean cloneOrSynchronize)
    {
    	ArchExecution rc = this;
        assureAppLock().getReadLock();
        if (!cloneOrSynchronize)
        	rc = synchronizeApplication();
        else
        	rc = cloneOrSynchronizeApplication();
        return rc;
    }

    public synchronized void endThreadEvent()
    {
        ThreadInfo ti = ThreadInfo.threadInfo();
        // Does nothing when the thread has no ThreadInfo.
        if (ti != null)
        {
            ti.endThreadEvent(this, false);
        }
    }

    public synchronized void leaveApplicationCode()
    {
    	// The log writer is run down before the read lock is released.
    	if (this.log != null) {
			this.log.rundown();
		}
        // Requires the app lock to exist, which enterApplicationCode() ensures through
        // assureAppLock().
        getAppLock().releaseReadLock();
    }

	/**
	 * @param searchRequestContext the searchRequestContext to set
	 */
	public void setSearchRequestContext(SearchRequestContext searchRequestContext) 
	{
		this.searchRequestContext = searchRequestContext;
	}

	/**
	 * @return the searchRequestContext
	 */
	public SearchRequestContext getSearchRequestContext() {
		return searchRequestContext;
	}

    private ErrorWarningResponse ewr;
    
	public ErrorWarningResponse getEWR()
	{
		// Created on first access, so getEWR() never returns null unless setEWR(null) was called
		// and no access followed.
		if(ewr == null)
		{
			ewr = new ErrorWarningResponse();
		}
		return ewr;
	}

	public void setEWR(ErrorWarningResponse ewr)
	{
		// Replaces the response object; passing null makes the next getEWR() create a fresh, empty
		// one.
		this.ewr = ewr;
	}
}
