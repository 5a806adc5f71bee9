/*
 * Routes a request to the response handler configured for its CCA system. It reads "CCASystem"
 * from the context and asks CCAController for that system's "ccaResponse" handler. It then passes
 * the context to that handler and returns what comes back. handle logs the elapsed time in a
 * finally block, so the time is logged even when the delegate throws.
 */
package com.renrevia.response.cca;

import com.renrevia.log.ILogConstants;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;
import com.renrevia.request.cca.CCAController;
import com.renrevia.request.cca.CCASolutionHandler;
import com.renrevia.request.cca.IConfigConstants;

/**
 * 
 * CCALinkedAnswersResponseHandler.java
 *
 * Reroutes responses to appropriate handler.
 *
 */
public class CCALinkedAnswersResponseHandler implements NamedHandler, ILogConstants, IConfigConstants
{
	private static final String HANDLER_NAME = "CCALinkedAnswersResponseHandler";
   
    public RequestContext handle(RequestContext rc) throws HandlerException
    {
    	long start = System.currentTimeMillis();
    	CCAResponseLogEvents.logRspHandlerStart(HANDLER_NAME, rc);
    	
    	try {
	    	//Delegate to the handler configured for the CCA system.
	        String system = (String)rc.get("CCASystem");
	        rc = handleCCAResponse(rc, system);
	        return rc;
    	}finally{
    		CCAResponseLogEvents.logRspHandlerCompleted(HANDLER_NAME, (System.currentTimeMillis() - start));
    	}
    }

    /**
     * Returns a null context as is. If the lookup throws or finds no handler, this is logged and
     * the context comes back unhandled; exceptions from the delegate's handle propagate.
     */
    public RequestContext handleCCAResponse(RequestContext rc, String system) throws HandlerException{
        if (rc == null) return rc;
        
        CCASolutionHandler ccaResponseHandlerImpl = null;
        try{
        	//This returns a solution instance with CRM system specific ccaResponse handler in it.
            ccaResponseHandlerImpl = CCAController.getSoutionHandler(system, "ccaResponse");
        }catch(Exception ex){
        	CCAResponseLogEvents.logRspHandlerConfigError(HANDLER_NAME, ex);
        }
        if(ccaResponseHandlerImpl != null){
            rc = ccaResponseHandlerImpl.handle(rc);
        }else{
        	CCAResponseLogEvents.logRspHandlerUndefined(HANDLER_NAME);
        }

        return rc;
    }

    /**
     * Same name that CCACRMODLinkedAnswersResponseHandler returns from its getHandlerName.
     */
    public String getHandlerName()
    {
        return "CCALinkedAnswersResponse";
    }
}
