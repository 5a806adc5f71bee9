/*
 * Guards the CRM mapping configuration pages by user permission. The user comes from the Renrevia
 * session, or else is resolved through the access service from the container principal or the
 * UserNode kept in the HttpSession. A user with the admin tool permission passes everywhere; a
 * user with only the view-only permission passes except on editing paths and gets the request
 * attribute viewOnly. Every other case is redirected to the error page with errorMessage set to
 * notloggedin or nopermission, and the error page itself is always let through.
 */
package com.renrevia.infra.gateway.html;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.IUser;
import com.renrevia.infra.session.Session;
import com.renrevia.request.Request;
import com.renrevia.request.UserNode;

import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CRMODMappingConfigfilter implements Filter {

    /**
     * Log levels passed to event(), for errors and debug messages.
     */
    private static final int ERROR_MSG	        = 0;
    private static final int DEBUG_MSG          = 4;

    private static final String HTTP_PRINCIPAL_KEY = "com.renrevia.principal";
    private static final String HTTP_SESSION_KEY = "com.renrevia.session";
    
    private static final String ERROR_PAGE = "/jsp/common/error.jsp";
    private static final String NO_USER_ERROR = "notloggedin";
    private static final String NO_PERMISSION_ERROR = "nopermission";
    private static final String SET_PROPERTIES_SERVLET = "/SetProperties";
    private static final String SET_CRM_OBJECT_SERVLET = "/SetCRMObject";
    private static final String ADD_MAPPING_SERVLET = "/CRMMapper";
    private static final String EXPORT_PROPERTIES_SERVLET = "/ExportProperties";
    private static final String SELECT_PAGE = "/jsp/crmconfig/select.jsp";
    private static final String ADD_MAPPING_PAGE = "/jsp/crmconfig/mapping.jsp";
    
    public void init(FilterConfig config)  throws ServletException {
    }
    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

      HttpServletRequest httpRequest = (HttpServletRequest)request;
      HttpServletResponse httpResponse = (HttpServletResponse)response;

      HttpSession httpSession = httpRequest.getSession();
      String servletPath = httpRequest.getServletPath();
      ArchExecution.assureContext();
	  
      Execution.context().log().event(DEBUG_MSG,"DEBUG_MESSAGE", "CRMODMappingConfigfilter servletPath: " + servletPath);
      
      // The redirect target is exempt; otherwise a user without permission would be sent back to
      // the error page on every request.
      if (servletPath.equals(ERROR_PAGE)) {
    	chain.doFilter(request, response);
        return;
      }
      
      IUser user = null;
      // The Renrevia session's user is the first source; the principal lookup below runs only when
      // it gives none.
      if( httpSession != null ) {
        Session renreviaSession = (Session)httpSession.getAttribute(HTTP_SESSION_KEY);
        if( renreviaSession != null ) {
          user = renreviaSession.getUser();
        }
      }
      
      // With no user in the Renrevia session, the user is resolved from the container principal or
      // the session UserNode through the access service.
      if (user == null) {
        try {
          Principal principal = httpRequest.getUserPrincipal();
          if (principal == null) {
              UserNode userNode = null;
              if( httpSession != null ) {
                userNode = (UserNode) httpSession.getAttribute(HTTP_PRINCIPAL_KEY);
                if (userNode != null) {
                  principal = userNode.getPrincipal();
                }
              }
          }
          
          if( principal != null ) {
	          Request renreviaRequest = new Request();
	          renreviaRequest.setPrincipal(principal);
	          // The access service turns a request carrying only the principal into a user. A
	          // failure is logged and leaves user null, which ends in the notloggedin redirect.
	          user = ArchExecution.context().aas().delegate(renreviaRequest);
          }
        } catch( Exception e ) {
          Execution.context().log().event(ERROR_MSG, "ERROR_MESSAGE", "Get user failed.");
          e.printStackTrace();
        }
      }

      String errorMessage = null;
      if( user != null ) {
        // Edit permission is checked first, so a user holding both permissions gets full access.
        if (canEditSysAdmin(user)) {
          chain.doFilter(request, response);
          return;
        }
        else if( canViewOnlySysAdmin(user) ) {
          // These paths change properties, mappings or exports, so the view-only role is refused
          // on them.
          if( servletPath.equals(SET_PROPERTIES_SERVLET)
              || servletPath.equals(SELECT_PAGE)
              || servletPath.equals(ADD_MAPPING_PAGE)
              || servletPath.equals(ADD_MAPPING_SERVLET)
              || servletPath.equals(EXPORT_PROPERTIES_SERVLET) ) {
            errorMessage = NO_PERMISSION_ERROR;
          }
          else if( servletPath.equals(SET_CRM_OBJECT_SERVLET) ) {
        	// SetCRMObject is refused without a mappingType; with one it passes unless a
        	// locale.code parameter is present, so a request with mappingType and only a name and
        	// description goes through as view-only.
        	String mappingType = request.getParameter("mappingType");
        	if( mappingType == null || "".equals(mappingType.trim()) ) { //if it's to edit locale code with view only role, then error page
        		errorMessage = NO_PERMISSION_ERROR;
        	}
        	else {//mapping name and mapping description can be edited with view only role
        		if( isEditLocalCode(httpRequest) ) {
        			errorMessage = NO_PERMISSION_ERROR;
        		}
        	}
          }
          
          if( errorMessage == null ) {
        	  // Downstream pages read the viewOnly attribute to tell that the user can only view.
        	  request.setAttribute("viewOnly", new Boolean(true));
              chain.doFilter(request, response);
              return;
          } else {
        	  Execution.context().log().event(DEBUG_MSG,"DEBUG_MESSAGE", "CRMODMappingConfigfilter: user with view only permission role cannot do the opration.");
          }
        }
        else  {
          errorMessage = NO_PERMISSION_ERROR;
          Execution.context().log().event(DEBUG_MSG,"DEBUG_MESSAGE", "CRMODMappingConfigfilter: user has no permission for CRMOD Mapping tool.");
        }
      }
      else {
        errorMessage = NO_USER_ERROR;
        Execution.context().log().event(DEBUG_MSG,"DEBUG_MESSAGE", "CRMODMappingConfigfilter: no user.");
      }
      // There is a problem, so redirect to the error page
      StringBuffer url = httpRequest.getRequestURL();
      StringBuffer sb = url.delete(url.length() - httpRequest.getRequestURI().length(), url.length());
      sb.append(httpRequest.getContextPath());
      sb.append(ERROR_PAGE).append("?errorMessage=").append(errorMessage);
      
      httpResponse.sendRedirect(sb.toString());
    }
    
    
	/**
	 * Any parameter name starting with locale.code. counts as an edit of a locale code; the values
	 * are not looked at.
	 */
	private boolean isEditLocalCode(HttpServletRequest request) {
		Enumeration<String> names = request.getParameterNames();
		while( names.hasMoreElements() ) {
			String name = names.nextElement();
			if( name.startsWith("locale.code.") ) {
				return true;
			}
		}
		
		return false;
	}


	// Private Methods 
    private boolean canEditSysAdmin(IUser user) {
      return hasAccessPermisson(user, "ADMIN_TOOL_PERMISSION");
    }
    
    private boolean canViewOnlySysAdmin(IUser user) {
        return hasAccessPermisson(user, "ADMIN_TOOL_VIEW_ONLY_PERMISSION");
      }
    
    private boolean hasAccessPermisson(IUser user, String permissionKey) {
      // Permission checks go to the access service of the current execution context, keyed by
      // permission name.
      return ArchExecution.context().aas().hasAccess(user, permissionKey);
    }
    
    public void destroy() {
    }
}
