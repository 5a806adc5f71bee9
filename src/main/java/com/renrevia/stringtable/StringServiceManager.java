/*
 * Creates StringTableService instances per Application and caches them in a map guarded by the
 * object's lock. Modes that allow modifying the string table, and the synchronization mode, always
 * get a fresh instance that is never cached. reload shuts down any cached instance and caches a
 * replacement, while shutdownInstance shuts an instance down and drops it. The first
 * ContextService seen is remembered, because reload builds its replacement from that field.
 */
package com.renrevia.stringtable;

import com.renrevia.config.ConfigException;
import com.renrevia.infra.Application;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.ILogConstants;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.AbstractServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Creates string table services and caches them per application.
 * </p>
 * 
 */
public class StringServiceManager implements ServiceManager, ILogConstants
{
    /**
     * Maps Application to its cached StringTableService; getInstance, shutdownInstance and reload
     * read and write it only while holding this object's lock.
     */
    private transient Map services = new HashMap();

    /**
     * Set by setService or by the first getInstance or newInstance call; later arguments never
     * replace a non-null value, and reload needs it set before its first call.
     */
    private ContextService          service  = null;
    
    public void setService(ContextService service)
    {
        this.service = service;
    }

    public synchronized Object getInstance(ContextService service, Application app, ExecutionMode mode) throws TransportException
    {
        if (this.service == null)
            this.service = service;

        StringTableService serv = null;

        // Writer and synchronization callers each get a private instance that bypasses the map, so
        // their changes do not go through the shared cached table.
        if (mode.isOperationAllowed(ExecutionOperation.MODIFY_STRING_TABLE) || mode.equals(ExecutionMode.SYNCHRONIZATION))
            return newInstance(service, app, mode);

        if (services.containsKey(app))
        {
            serv = (StringTableService) services.get(app);
            if (serv == null)
                throw new TransportException("STRING_TABLE_APPLICATION_UNAVAILABLE", new Object[] { app.toString() });
            Execution.context().log().event(4, "FOUND_INSTANCE_STRING_TABLE", new Object[] { app, mode });
        }
        else
        {
            // Cache miss: the new instance is stored before it is returned, so later calls for the
            // same app in an allowed mode get this same object.
            serv = newInstance(service, app, mode);
            services.put(app, serv);
            Execution.context().log().event(4, "CREATED_INSTANCE_STRING_TABLE", new Object[] { app, mode });
        }

        return serv;
    }

    protected StringTableService newInstance(ContextService service, Application app, ExecutionMode mode) throws TransportException
    {
        if (this.service == null)
            this.service = service;

        StringTableService serv = null;
        try
        {
            // The config key comes from the service argument, not the field, and ConfigException
            // is rewrapped as TransportException so callers deal with one exception type.
            Map config = (Map) app.config().get(service.key);
            serv = new StringTableServiceImpl(config, mode);
        }
        catch (ConfigException ex)
        {
            throw new TransportException(ex);
        }

        return serv;
    }

    /**
     * Synchronized like getInstance; an application with no cached instance is silently ignored.
     */
    public synchronized void shutdownInstance(Object obj, Application app) throws TransportException
    {
        StringTableService serv = null;

        if (services.containsKey(app))
        {
            serv = (StringTableService) services.get(app);

            if (serv == null)
                throw new TransportException("STRING_TABLE_APPLICATION_SHUTDOWN_ALREADY", new Object[] { app.toString() });

            serv.shutdown(app);

            services.remove(app);
            Execution.context().log().event(4, "SHUTDOWN_INSTANCE_STRING_TABLE", new Object[] { app });
        }
    }

    /**
     * Works with or without a cached entry: an existing instance is shut down first, and then a
     * new one is built and cached; unlike getInstance, the mode is not checked, so modifying modes
     * also get cached here.
     */
    public synchronized Object reload(Application app, ExecutionMode mode) throws TransportException
    {
        StringTableService serv = null;

        if (services.containsKey(app))
        {
            serv = (StringTableService) services.get(app);
            if (serv == null)
                throw new TransportException("STRING_TABLE_APPLICATION_UNAVAILABLE", new Object[] { app.toString() });
        }

        if (serv != null)
            serv.shutdown(app);
        serv = newInstance(service, app, mode);
        services.put(app, serv);

        Execution.context().log().event(4, "RELOADED_INSTANCE_STRING_TABLE", new Object[] { app, mode });
        return serv;
    }

    /**
     * Hands the cache map to the shared dump helper under the label "service".
     */
    public void dump()
    {
        AbstractServiceManager.dumpMap("service", services);
    }
}
