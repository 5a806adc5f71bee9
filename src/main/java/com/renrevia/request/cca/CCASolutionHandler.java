/*
 * Contract for pluggable CCA solution handlers that CCASolutionHandlerConfig creates by reflection
 * and prepares through init before calling the handle methods.
 */
package com.renrevia.request.cca;

import com.renrevia.request.HandlerException;
import com.renrevia.request.RequestContext;

import java.util.Properties;

public interface CCASolutionHandler 
	{
	
		RequestContext handle(RequestContext rc)
		throws HandlerException;
		
		void init(String url,String name, String passwd, Properties properties)
		throws HandlerException;
		
		RequestContext handleAddSolution(RequestContext rc)
		throws HandlerException;
		
		void handleRemoveSolution(RequestContext rc)
		throws HandlerException;
	}
