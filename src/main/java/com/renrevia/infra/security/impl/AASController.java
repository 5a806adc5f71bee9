/*
 * Builds an AASImpl from a configuration map by flattening the role2PermissionMapping entry into a
 * role-to-permission map, requiring a non-empty authenticator list and optionally attaching a
 * delegation detector. A missing or empty required entry raises IncompleteConfigurationException,
 * and any failure inside get is rethrown as ConfigControllerException carrying the input value.
 */
package com.renrevia.infra.security.impl;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.infra.Execution;
import com.renrevia.infra.security.IAASLogConstants;
import com.renrevia.infra.security.IDelegationDetector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AASController implements Controller, IAASLogConstants, IAASConfigConstants{
  
  static private String rcsId = new String("$Id: AASController.java 42649 2012-06-18 16:26:55Z developer@vcs.example $"); //$NON-NLS-1$
  
	/**Get method for AAS controller.
	 */
	public Object get(Object value) throws ConfigControllerException {	  
    AASImpl aas = null;
    try {
      if( value == null )
        throw new IncompleteConfigurationException("NULL_VALUE"); //$NON-NLS-1$
      
    // A value that is not a Map fails this cast, and the exception is wrapped by the catch below.
    Map values = (Map) value;
	  
    //Get role permission mapping.
	  Map temp = (Map) values.get("role2PermissionMapping"); //$NON-NLS-1$
	  if(temp == null || temp.size() == 0)
      throw new IncompleteConfigurationException("NO_VALUE", new Object[] { "role2PermissionMapping" }); //$NON-NLS-1$
	  
	  // reformat the map 
    Map roleTempMap;
    // A load factor of 1.0 with the source size as capacity keeps the threshold at or above the
    // entry count, so the map never rehashes while being filled.
    Map permissionMap = new HashMap(temp.size(), (float) 1.0); // Never growing map
    Iterator it = temp.keySet().iterator();
    String roleName;
    while( it.hasNext() ) {
      roleName = (String) it.next();
      roleTempMap = (Map) temp.get(roleName);
      // Only each role's "permission" entry is kept; a role whose value is not a map fails here
      // and is wrapped like any other error.
      permissionMap.put( roleName, roleTempMap.get("permission") ); //$NON-NLS-1$
      Execution.context().log().event(4,
          "LDAP_REGISTER_ROLE", roleName, //$NON-NLS-1$
          roleTempMap.get("permission")); //$NON-NLS-1$
    }
    
    //Get authenticator.
    List authenticators = (List) values.get("authenticator"); //$NON-NLS-1$
    if(authenticators == null || authenticators.size() == 0)
      throw new IncompleteConfigurationException("NO_VALUE", new Object[] { "authenticator" }); //$NON-NLS-1$ 
    
    //Get the delegation detection strategy.
    IDelegationDetector delegationDetector = (IDelegationDetector) values.get("delegationDetector"); //$NON-NLS-1$

      //Create the AAS object.
      aas = new AASImpl( authenticators, permissionMap );

      // Set the delegation detection strategy (may be null).
      if (delegationDetector != null)
        aas.setDelegationDetector(delegationDetector);
          
      // All exceptions and errors, including the configuration exceptions thrown above, end up
      // wrapped by the catch.
      return aas;
    } catch (Throwable ex) {
      throw new ConfigControllerException(value, ex);
    }
	}
}
