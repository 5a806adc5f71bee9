package com.renrevia.infra.trnsp.socket2;

import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.RemoteTransportBase;
import com.renrevia.infra.trnsp.ServiceFactory;
import com.renrevia.infra.trnsp.Transport;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.TransportNoServicesExportedException;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provide a socket-based infrastructure for remote communication in Renrevia.
 */
public class SocketTransport extends RemoteTransportBase implements Transport {
    static {
    	@SuppressWarnings("unused")
		String version = new String("$Id: SocketTransport.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
    
	private Thread thread = null;

	@Override
	public void deployTransport() throws TransportException {
	}

	/**
	 * Do nothing.
	 */
	protected SocketTransport() throws TransportException
	{
	    super("", null);
	}
	
    // Public Interface
    public SocketTransport(String name, SocketConfiguration conf) throws TransportException
    {
        super("SocketTransport: " + name, conf);
    }

	@Override
    protected ServiceFactory createServiceFactory(RemoteTransportBase t)
            throws TransportException {
	    return null;
	}

	@Override
    protected ServiceFactory getServiceFactory(RemoteTransportBase t)
            throws TransportException {
	    return null;
	}
	
    @Override
    protected synchronized void undeployTransportApplication(Application app)
            throws TransportException
    {
        synchronized(serviceKey2Methods)
        {
            // Release all application related methods by scanning all
            // serviceKey2Methods keys for the application prefix.
            String cmp = app.toString() + '\u0000';
            Iterator it = serviceKey2Methods.keySet().iterator();
            while(it.hasNext())
            {
                String tmp = (String)it.next();
                if(tmp.startsWith(cmp))
                {
                    // Remove the key related to the current application.
                    it.remove();
                }
            }
        }
    }
    
    @Override
    protected HashMap importTransportApplication(Application app) throws Throwable
    {
        SocketConfiguration conf = (SocketConfiguration)getConfiguration();
        
        ServiceRequestHandler srh = null;

        if(conf.useTunnel())
            srh = new ServiceRequestHandler(getName(), app, app, conf.tunnelHost, 
                    conf.tunnelPort, null, new Method[0], 0, false);
        else
            srh = new ServiceRequestHandler(getName(), app, app, conf.host, conf.port, 
                    null, new Method[0], 0, false);
        srh.setOptions(conf);
     
        // Retrieve server app's list.
        HashMap rc = (HashMap)srh.invoke(null, null, null);
        if(rc != null && rc.size() > 0) 
        {
            // Configure the service invocation handlers.
            Iterator it = rc.values().iterator();
            while(it.hasNext())
            {
                srh = (ServiceRequestHandler)Proxy.getInvocationHandler(it.next());
                srh.setOptions(conf);				
                if(conf.useTunnel())
                    srh.setTunnel(conf);
            }
        }
        
        return rc;
    }
    
    protected synchronized Method getMethod(Application app, 
                                            String serviceName, int id) throws SocketException
    {
        String serviceKey = buildAppServiceKey(app, serviceName);
        Method[] methods = null;
        synchronized(serviceKey2Methods)
        {
            methods = (Method[])serviceKey2Methods.get(serviceKey);
            if(null == methods)
            {
                getServiceMap(app);
                methods = (Method[])serviceKey2Methods.get(serviceKey);				
            }
        }

        return methods[id];
    }
    
    /**
     * Log the methods of the given service.
     */
    void logMethods(int severity, Application app, String serviceName)
    {
        logMethods(severity, app, serviceName, getMethods(app, serviceName));
    }

    //
    // Helper Class Implemenetation
    //
    private String buildAppServiceKey(Application app, String serviceName)
    {
        return app.toString() + '\u0000' + serviceName;
    }
    
    protected synchronized HashMap getServiceMap(Application app) throws SocketException
    {
        HashMap proxyServiceMap = getContextProxyServiceMap(app);
        if(null == proxyServiceMap) 
		{
            SocketConfiguration conf = (SocketConfiguration)getConfiguration();
            HashMap registeredServices = getContextServiceDefinitionMap(app);
            if(null == registeredServices)
            {
                // No service definitions are registered for this application.
                printContextServiceConfigurationMap();
                throw new SocketException(new TransportNoServicesExportedException(app.toString() + "[" + app.getUUID() + "]"));
            }
            
			proxyServiceMap = new HashMap();
			Application _app = ArchExecution.context().getApplication();
			Iterator it = registeredServices.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry e = (Map.Entry)it.next();
				String name = (String)e.getKey();
				ContextService svc = (ContextService)e.getValue();				
				Class impl = svc.impl;
                // Skip services without an implementation.
                if(null == impl) 
                    continue;

                Method[] methods = sortMethodsByName(impl.getMethods());
                int rsm = svc.rsm;
                boolean uca = svc.useContextApp;
                // At this point the service must be an interface to use a remote transport!
                if(false == impl.isInterface()) 
                    continue;

                proxyServiceMap.put(name, Proxy.newProxyInstance(impl.getClassLoader(), new Class[] {impl},
                        new ServiceRequestHandler(getName(), app, _app, conf.host, conf.port, name, methods, rsm, uca)) );
                addServiceMethods(app, name, methods);
            }
			setContextProxyServiceMap(app, proxyServiceMap);
		}
		
		return proxyServiceMap;
    }
    
    /**
     * Start the socket server on a daemon thread.
     */
    @Override
    protected void assureTransportDeployment() throws TransportException
    {
        SocketConfiguration conf = (SocketConfiguration)getConfiguration();
        
        SocketServer server = new SocketServer(this, conf.host, conf.port);
		thread = new Thread(server, "SocketServer");
		thread.setDaemon(true);
		thread.start();
	}

    @Override
    protected void checkTransportDeployment() throws TransportException
    {
    }

    //
    // Overriden RemoteTransportBase behavior
    //
    @Override
    public HashMap getProxyServiceMap(Application app) throws TransportException
    {
        return getServiceMap(app);
    }

    @Override
    public String toString()
    {
        return super.toString() + "(" + conf + ")";
    }
}
