/*
 * Creates ProcessWizServiceImpl objects for the service framework through the two factory hooks
 * inherited from AbstractServiceManager. Both hooks build the implementation from the given
 * application alone and ignore the context service and the execution mode.
 */
package com.renrevia.workbench.dialog;

import com.renrevia.infra.Application;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.revision.AbstractServiceManager;

/**
 * a service manager handling requests to the ProcessWizService
 */
public class ProcessWizServiceManager 
    extends AbstractServiceManager
    implements ServiceManager, ILogConstants
{

    private static final String __ident =
    "$Revision: 1.18 $";

    @Override
    protected Object newInstance(
            ContextService pCS, Application pApplication, ExecutionMode pMode)
            throws TransportException
    {
		try 
		{
            return new ProcessWizServiceImpl( pApplication );
        }
        catch ( ProcessWizException ex )
        {
            // A failure while the implementation sets up its lock file arrives as a
            // ProcessWizException and is rethrown inside a TransportException, the only checked
            // type this hook declares.
            throw new TransportException( ex );
        }
    }

    @Override
    protected Object newSynchInstance(
            ContextService pCS, Application pApplication)
            throws TransportException
    {
    	try 
		{
            return new ProcessWizServiceImpl( pApplication );
        }
        catch ( ProcessWizException ex )
        {
            throw new TransportException( ex );
        }
    }
}
