/*
 * Serves as the execution context while an application is still bootstrapping. It wraps a
 * BootstrapApplication, takes that application's log writer in DEFAULT mode and builds an event
 * manager over that writer. setContext builds one of these and installs it as the current context.
 * Config, UUID factory, name, UUID and revision are read from the wrapped application. The service
 * accessors for excerpts, structured data, content, index, scheduler, spellcheck, preferences,
 * gateway and string table all return null in this class.
 */
package com.renrevia.infra;

import com.renrevia.common.ContentStore;
import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.content.ContentStoreException;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.event.EventManagerImpl;
import com.renrevia.excerpt.ExcerptException;
import com.renrevia.excerpt.ExcerptService;
import com.renrevia.infra.gateway.GatewayException;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.LogWriter;
import com.renrevia.log.LogWriterFactory;
import com.renrevia.preference.PreferenceService;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.structured.StructuredDataService;
import com.renrevia.retrieve.structured.StructuredException;
import com.renrevia.scheduler.SchedulerException;
import com.renrevia.scheduler.SchedulerService;
import com.renrevia.spellcheck.SpellCheck;
import com.renrevia.spellcheck.SpellCheckException;
import com.renrevia.stringtable.StringTable;
import com.renrevia.util.uuid.UUIDFactory;

import java.util.UUID;

/**
 * The service getters are synchronized on this instance, so callers of any two of them are
 * serialized on the same monitor.
 */
public class BootstrapExecution extends ExecutionImpl {

	static {
		String id = new String(
				"$Id: BootstrapExecution.java 42649 2012-06-18 16:26:55Z dev.alpha@corp.example $");
	}

	protected BootstrapExecution() {

	}

	// ------------------------------------------------------------------------
	// #Context
	// ------------------------------------------------------------------------
	protected BootstrapExecution(BootstrapApplication application,
			EventInstance eventInstance) {
		// The application must be stored first, because the next two steps read the name and the
		// log writer from it.
		this.application = application;
		this.applicationName = application.getApplicationName();
		this.log = application.logWriter(eventInstance,
				ExecutionMode.DEFAULT);
		// Built after this.log is assigned because the event manager receives the log field;
		// building it earlier would pass the field before it holds the writer.
		this.eventManager = new EventManagerImpl(application,
				this.log, eventInstance);
	}

	// ------------------------------------------------------------------------
	// #instance
	// ------------------------------------------------------------------------

	public static void setContext(BootstrapApplication app,
			EventInstance eventInstance) {
		// Wraps the application and event in a fresh context and hands it to the inherited
		// one-argument setContext.
		setContext(new BootstrapExecution(app, eventInstance));
	}

	@Override
	public synchronized void rundown() throws TransportException {
		// The log writer comes from the application and may be absent, so rundown is skipped
		// rather than called on null.
		if (log() != null)
			log().rundown();
	}

	public void clear() {
	}

	// ------------------------------------------------------------------------
	// #context
	// ------------------------------------------------------------------------

	void setLog(LogWriterFactory logWriterFactory, LogWriter logWriter) {
		((BootstrapApplication) application).setLog(logWriterFactory, logWriter);
		// The application is updated first and then this context's own field, so both hold the
		// same writer afterwards. The cast relies on application being a BootstrapApplication,
		// which the two-argument constructor ensures.
		this.log = logWriter;
	}

	@Override
	public LogWriter log() {
		return this.log;
	}

	@Override
	public EventManager eventManager() {
		return this.eventManager;
	}

	@Override
	public Config config() throws ConfigException {
		// No config is cached here; each call asks the application, so a ConfigException from it
		// reaches the caller unchanged.
		return application.config();
	}

	@Override
	public synchronized ExcerptService excerpt()
			throws ExcerptException {
		return null;
	}

	@Override
	public synchronized StructuredDataService structuredData()
			throws StructuredException {
		return null;
	}

	@Override
	public synchronized ContentStore content() throws ContentStoreException {
		return null;
	}

	@Override
	public synchronized IndexService index() throws IndexException {
		return null;
	}

	@Override
	public synchronized SchedulerService scheduler()
			throws SchedulerException {
		return null;
	}

	@Override
	public synchronized SpellCheck spellcheck() throws SpellCheckException {
		return null;
	}

	@Override
	public synchronized UUIDFactory uuids() {
		return application.uuids();
	}

	@Override
	public synchronized PreferenceService preferences()
			throws TransportException {
		return null;
	}

	@Override
	public synchronized IGateway gateway() throws GatewayException {
		return null;
	}

	@Override
	public int getRevision() {
		return application.getRevision();
	}

	@Override
	public Application getApplication() {
		return application;
	}

	@Override
	public synchronized ArchExecution synchronizeApplication() {
		// Returns this context unchanged; nothing is reloaded for a bootstrap context.
		return this;
	}

	public StringTable stringTable() {
		return null;
	}

	@Override
	public String getName() {
		return application.getName();
	}

	@Override
	public java.util.UUID getUUID() {
		return application.getUUID();
	}

	@Override
	public String toString() {
		// Appends the application's text in parentheses, for example "X" and "App" give "X(App)".
		return super.toString() + "(" + getApplication().toString() + ")";
	}

}
