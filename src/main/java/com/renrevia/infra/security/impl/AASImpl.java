package com.renrevia.infra.security.impl;

import com.renrevia.infra.Execution;
import com.renrevia.infra.IUser;
import com.renrevia.infra.RenreviaPermissions;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.security.ConstantField;
import com.renrevia.infra.security.DisplayField;
import com.renrevia.infra.security.ExternalUser;
import com.renrevia.infra.security.Field;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.security.IAAS;
import com.renrevia.infra.security.IAASLogConstants;
import com.renrevia.infra.security.IAuthenticator;
import com.renrevia.infra.security.IDelegationAuthenticator;
import com.renrevia.infra.security.IDelegationDetector;
import com.renrevia.infra.security.IFieldNames;
import com.renrevia.infra.security.InputField;
import com.renrevia.infra.security.RenreviaAuthenticationException;
import com.renrevia.infra.security.RenreviaAuthenticationResponseException;
import com.renrevia.infra.security.RenreviaPermission;
import com.renrevia.infra.security.LoginValuesNode;
import com.renrevia.infra.security.PrincipalFieldValue;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.request.INameConstants;
import com.renrevia.request.Request;
import com.renrevia.util.ReadWriteLock;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.StringReader;
import java.security.Permission;
import java.security.Permissions;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the main implementation of IAAS.
 *
 * Hooks in a list of IAuthenticators and a mapping of role names to lists of
 * permissions.
 *
 *  Authentication is delegated to IAuthenticator objects. This implementation
 *  makes sure only one IAuthenticator is defined per domain.
 */
public class AASImpl implements
    IAAS,
    RenreviaPermissions,
    INameConstants,
    IAASLogConstants,
    IFieldNames {
  /** CVS ID and version number */
  static {new String	("$Id: AASImpl.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");}

  // fields
  protected String defaultDomain;
  protected Map domain2AuthenticatorMap;
  protected List authenticatingDomains;
  protected Field[] initialLoginFields;
  protected IDelegationDetector delegationDetector;
  protected Permissions anonymousPermissions;
  protected Map knownPermissionKeys;

  protected ReadWriteLock rwLock = new ReadWriteLock("AAS");
  protected Map role2PermissionsMap = Collections.EMPTY_MAP;
  protected long rolesTimestamp;

  /**
   * Constructor.
   *
   * @param authenticators a <code>List</code> of
   *   <code>IAuthenticator</code> objects.
   *
   * @exception RenreviaSecurityException under unspecified conditions
   */
  public AASImpl( List authenticators)
      throws RenreviaSecurityException {
    this( authenticators, Collections.EMPTY_MAP);
  }

  /**
   * Constructor.
   *
   * @param authenticators a <code>List</code> of
   *   <code>IAuthenticator</code> objects.
   * @param role2PermissionsMap a <code>Map</code> of the roles
   *    and the permissions associated with them.
   * @exception RenreviaSecurityException under unspecified conditions
   */
  public AASImpl( List authenticators, Map role2PermissionsMap)
      throws RenreviaSecurityException {

    // The first authenticator's domain becomes the default, so an empty list fails here with an
    // IndexOutOfBoundsException before any other check runs.
    defaultDomain = ( (IAuthenticator)authenticators.get(0)).getDomain();

    // Insertion order keeps the configured order of authenticators, which drives the domain choice
    // order and the delegation search order in delegate().
    domain2AuthenticatorMap = new LinkedHashMap(
        authenticators.size(), 1);
    for( int i=0; i<authenticators.size(); i++) {
      IAuthenticator a = (IAuthenticator)authenticators.get( i);
      IAuthenticator bad = (IAuthenticator)domain2AuthenticatorMap.put(
          a.getDomain(), a);
      // Listing the same authenticator object twice is tolerated; only a different authenticator
      // claiming an already used domain is rejected.
      if( bad != null && a != bad) {
        throw new RenreviaAuthenticationException(
            "AUTHENTICATION_DOMAIN_ALREADY_DEFINED",
            new Object[] {bad.getDomain(), bad.toString(), a.toString()});
      }
      Execution.context().log().
																		event(4,
					"AAS_REGISTER_DOAMIN", a.getDomain(), a.getClass().
																			getName());
    }

    // Must run after the domain map is complete, since the initial fields depend on how many
    // domains exist and on the field sets of each.
    buildInitialLoginFields();


    // keep an unmodifiable view of the incoming role mapping
    this.role2PermissionsMap = Collections.unmodifiableMap(role2PermissionsMap);

    // create the lookup of known permissions - we allow multiple instances
    // but require the objects remain the same.
    knownPermissionKeys = new HashMap();
    // This walks the caller's map rather than the unmodifiable view; both hold the same entries,
    // and each value must be a List of Permission objects.
    Iterator it = role2PermissionsMap.values().iterator();
    while(it.hasNext()) {
  		List perms = (List)it.next();
  		Iterator permsIt = perms.iterator();
  		while(permsIt.hasNext()) {
  			Permission p = (Permission)permsIt.next();
  			String key = null;
  			// RenreviaPermission is keyed by its own key, any other Permission by its toString(),
  			// so two permissions with the same text collide.
  			if(p instanceof RenreviaPermission) {
  				key = ((RenreviaPermission)p).getKey();
  		    }
  			else {
  				key = p.toString();
  			}
  			Permission pp = (Permission)knownPermissionKeys.put( key, p);
  			// The same key may appear under several roles only if the permissions are equal; a
  			// different permission reusing a key stops construction.
  			if( pp != null && !(pp.equals( p))) {
  	        throw new RenreviaSecurityException(
  	            "PERMISSION_NAME_REDEFINITION",
  	            new Object[] {p, pp});
  	      }
  		}
    }
  }


  /**
   * If no one else added a delegation detector, set yours in.
   */
  public void setDelegationDetector( IDelegationDetector delegationDetector) {
    // The first detector set wins; later calls are silently ignored, unlike
    // setAnonymousPermissions which throws.
    if( this.delegationDetector == null) {
      this.delegationDetector = delegationDetector;
    }
  }

  /** If no one else added anonymous permissions, add yours to the default list.
   * Any further attempt fails with an exception.
   */
  public synchronized void setAnonymousPermissions( List permissions)
      throws RenreviaSecurityException  {
    // Only one successful call is allowed. A second call, or a first call with null, throws
    // ILLEGAL_STATE. A call made after getAnonymousPermissions() has created the empty default
    // also throws.
    if( anonymousPermissions == null && permissions != null) {
      anonymousPermissions = new Permissions();
      for( int i=0; i<permissions.size(); i++) {
        anonymousPermissions.add( (Permission)permissions.get( i));
      }
    }
    else {
      throw new RenreviaAuthenticationException( "ILLEGAL_STATE");
    }
  }

  /**
   * @return the anonymous permissions object, created empty if not set.
   */
  protected synchronized Permissions getAnonymousPermissions() {
    // Lazily creates an empty set so anonymous checks deny everything when nothing was configured,
    // and it fixes that empty set for good.
    if( anonymousPermissions == null) {
      anonymousPermissions = new Permissions();
    }
    return anonymousPermissions;
  }

  /**
   * Will either return the user or throw some subclass of
   * RenreviaSecurityException. Assumes the security context has already been
   * setup.
   *
   * @param node xml representation of a LoginValues object.
   * @exception RenreviaSecurityException if anything goes wrong
   */
  public IUser login( Node node)
      throws RenreviaSecurityException {
    FieldValue userInfo[] = null;

    LoginValuesNode loginValuesNode = LoginValuesNode.getLoginValuesNode( node);
    if( loginValuesNode == null) {
      throw new RenreviaAuthenticationException( "NO_LOGIN_VALUES");
    }
    userInfo = loginValuesNode.getValues();

    // An empty value list is rejected here, before any domain lookup, so the array passed on is
    // never empty.
    if( userInfo == null || userInfo.length == 0) {
      throw new RenreviaAuthenticationException( "NO_LOGIN_FIELD_VALUES");
    }

    return login( userInfo);
  }

  /**
   * Will either return the user or throw some subclass of
   * RenreviaSecurityException. Assumes the security context has already been
   * setup.
   * 
   * @param userInfo an array of user input.
   * @exception RenreviaSecurityException if anything goes wrong
   */
  public IUser login( FieldValue userInfo[])
      throws RenreviaSecurityException {
    // take a snapshot of the role mapping under the read lock
    Map protectedRole2PermissionsMap = null;
    long timestamp;
    // The copy and the timestamp are taken together under the read lock, so the authenticator sees
    // a role mapping consistent with the time it is given.
    try {
	    rwLock.getReadLock();
	    timestamp = System.currentTimeMillis();
	    protectedRole2PermissionsMap = new HashMap( role2PermissionsMap);
    }
    finally {
	    rwLock.releaseReadLock();
    }

    IAuthenticator authenticator = null;

    Field[] fields; // to be used to get at login fields for various purposes
    boolean foundDomainField = false; // did we find then domain
    boolean foundNonDomainField = false; // did we find fields other than domain
    String domain = defaultDomain;

    // Optimization for simple case
    if( domain2AuthenticatorMap.size() == 1) {
      authenticator = (IAuthenticator)domain2AuthenticatorMap.get( defaultDomain);
      foundDomainField = true;
      for( int i=0; i<userInfo.length; i++) {
        if( !userInfo[i].getName().equals( "DOMAIN")) {
          foundNonDomainField = true;
          break;
        }
      }
    }
    else {
      // do a little more to find the right domain
      for( int i=0; i<userInfo.length; i++) {
        // With several domains the last DOMAIN value wins, and an unknown domain fails at once
        // with the initial login fields attached.
        if( userInfo[i].getName().equals( "DOMAIN")) {
          domain = userInfo[i].getValue();
          foundDomainField = true;
          authenticator = (IAuthenticator)domain2AuthenticatorMap.get( domain);
          if( authenticator == null) {
            Execution.context().log().event( LOG_ERROR, "UNKNOWN_DOMAIN_SELECTED_ON_USER_LOGIN", domain);
            RenreviaAuthenticationException ex = new RenreviaAuthenticationException(
                "UNKNOWN_DOMAIN", new Object[] {domain});
            ex.setLoginFields( getLoginFields());
            throw ex;
          }
        }
        else {
          foundNonDomainField = true;
        }
      }
    }

    IUser u = null;
    // Three outcomes: no DOMAIN field asks the user to pick one, DOMAIN alone returns that
    // domain's form, DOMAIN with other values attempts authentication.
    if( foundDomainField) {
      if( foundNonDomainField) {
        // there are fields to deal with - not just the domain field.
        try {
          // Only RenreviaAuthenticationException is caught below; other security exceptions
          // propagate without rebuilt login fields.
          u = authenticator.authenticate( userInfo, protectedRole2PermissionsMap,
              timestamp);
		      Execution.context().log().event( LOG_EVENT, "USER_LOGIN", u.getLoginId(),
		              u.getDisplayName());
          return u;
        }
        catch( RenreviaAuthenticationException ex) {
			    Execution.context().log().event( LOG_INFORMATION, "USER_LOGIN_FAILED", ex);
			    // is this exception already combining login fields, display fields
          boolean addErrorMessage = true;
			    Field[] fields1 = ex.getLoginFields();
			    // If the authenticator supplied no fields, its standard fields are used; if it
			    // supplied fields with an ERROR display field, no second error message is added.
			    if( fields1 == null || fields1.length == 0) {
          fields1 = authenticator.getAuthenticationFields();
	        }
			    else {
         for( int i=0; i<fields1.length; i++) {
           Field f = fields1[i];
				  if( f instanceof DisplayField && f.getName().equals( "ERROR")) {
          		addErrorMessage = false;
          		break;
         	}
        }
 }
		    ////////////////////////////////////////////////////
		    // build in display fields and error display field
		    //
                    // If we have multiple domains, then include DOMAIN selection box in list of fields,
                    // otherwise treat it as if its already been selected
                    Field messageField = null;
                    // With a single domain messageField stays null, so no DOMAIN field is added to
                    // the redisplayed form.
                    if(domain2AuthenticatorMap.size() > 1) {
    				messageField = buildDomainSelectionFiled(domain);
    		    }
		    fields1 = combineAuthorizationFields(
		        new DisplayField( "ENTER_LOGIN_INFO"),
				fields1, messageField);
					if( addErrorMessage) {
						fields1 = combineAuthorizationFields(
			    	  null, fields1, new DisplayField( "ERROR", "AUTHENTICATION_FAILED"));
		    }
		    ///////////////////////
         // load up their values
         HashMap temp = new HashMap();
         // Collects submitted values by name; a repeated name keeps the last value.
         for( int i=0; i<userInfo.length; i++) {
           String name = userInfo[i].getName();
           String value = userInfo[i].getValue();
			   temp.put( name, value);
         }

         // attach values to the non-secure input fields
         for( int i=0; i<fields1.length; i++) {
          if( fields1[i] instanceof InputField) {
            InputField f = (InputField)fields1[i];
            // Secure input fields are left unset so submitted secrets are not echoed back in the
            // redisplayed form.
            if( !f.isSecure()) {
              String value = (String)temp.get( f.getName());
              f.setValue( value);
            }
          }
        }
		    ex.setLoginFields( fields1);
        throw ex;
        }
      }
      else {
        // we found the domain but that is all the fields we got.  Provide
        // a new login page with only the domain field value set.

        // Create an array of login fields based on the domain selected
        fields = combineAuthorizationFields(
            new DisplayField( "ENTER_LOGIN_INFO"),
            authenticator.getAuthenticationFields(),
            new ConstantField( "DOMAIN", domain));

        // The response exception carries a form rather than an error: the domain is fixed as a
        // constant and its own fields are asked for.
        final RenreviaAuthenticationException ex =
            new RenreviaAuthenticationResponseException();
        ex.setLoginFields( fields);
        throw ex;
      }
    }
    else {
	    Execution.context().log().event( LOG_ERROR, "NO_DOMAIN_SELECTED_ON_USER_LOGIN");
      final RenreviaAuthenticationException ex = new RenreviaAuthenticationException(
          "REDO_SELECT_DOMAIN");
      // Reached only with several domains and no DOMAIN value, since the single domain case always
      // sets foundDomainField.
      ex.setLoginFields( combineAuthorizationFields(
          new DisplayField( "ENTER_LOGIN_INFO"),
          getLoginFields(),
          new DisplayField( "ERROR", "NO_DOMAIN_SELECTED")));
      throw ex;
    }
  }

  /**
   * @param displayField The field which display the login message on the
   *   first field in the array.  MAY BE NULL
   * @param in an array of fields
   * @param errorField additional field to put into the list, maybe with an error. MAY BE NULL
   *
   * @return the in array with displayField and errorField added at the appropriate
   *   places of the list.  The display fields go up front; an input errorField goes
   *   after the input fields, a display errorField goes last.
   */
  public static Field[] combineAuthorizationFields(
      Field displayField, Field[] in, Field errorField) {
    // Output order is: leading display fields of in, displayField, leading input fields of in, an
    // input errorField, remaining fields of in, a display errorField. Example: in = [D1, I1, I2,
    // C1], displayField D0, display errorField E gives [D1, D0, I1, I2, C1, E].
    int size = (displayField != null ? 1 : 0) + in.length +
        (errorField != null ? 1 : 0);
    // in must not be null. An errorField that is neither InputField nor DisplayField is never
    // placed, leaving a trailing null slot in the array.
    Field[] rc = new Field[ size];
    int idx = 0;
    int inIdx;

    // put existing display fields at the begining
    for( inIdx=0; inIdx<in.length && in[inIdx] instanceof DisplayField; inIdx++) {
      rc[idx++] = in[inIdx];
    }

    // put new display field
    if( displayField != null) {
      rc[idx++] = displayField;
    }

    // put input fields before other fields
    for( ; inIdx<in.length && in[inIdx] instanceof InputField; inIdx++) {
      rc[idx++] = in[inIdx];
    }

    // put error field after input fields
    if( errorField != null && (errorField instanceof InputField)) {
      rc[idx++] = errorField;
    }

    // put all other fields
    for( ; inIdx<in.length; inIdx++) {
      rc[idx++] = in[inIdx];
    }
    
    // put error field after all other fields
    if( (errorField != null) && (errorField instanceof DisplayField)) {
      rc[idx++] = errorField;
    }

    return rc;
  }

  /**
   * Login fields for the case where an attempt has already been made but
   * failed: the fields are redisplayed with an error message.
   *
   * @param name name of an error message
   * @param value value of an error message
   *
   * @exception RenreviaSecurityException under unspecified conditions
   */
  public Field[] getLoginFields( String name, String value)
      throws RenreviaSecurityException {
    return combineAuthorizationFields( null, getInitialLoginFields(),
        new DisplayField( name, value));
  }

  /**
   * @return an array of Field objects that describe the login fields.
   *
   * @exception RenreviaSecurityException under unspecified conditions
   */
  public Field[] getLoginFields()
      throws RenreviaSecurityException {
    return combineAuthorizationFields( null, getInitialLoginFields(), null);
  }

  /**
   * @param fieldName name of an error message
   * @param fieldValue value of an error message
   *
   * @return a NodeObject representing that values
   * @exception RenreviaSecurityException under unspecified conditions
   */
  public Node getLoginSpec( String fieldName, String fieldValue)
      throws RenreviaSecurityException {
    Field fields[] = getInitialLoginFields();
    return RenreviaAuthenticationException.getLoginSpec(
        combineAuthorizationFields( null, fields,
        new DisplayField( fieldName, fieldValue)));
  }

  /**
   * @return a NodeObject representing that values
   * @exception RenreviaSecurityException under unspecified conditions
   */
  public Node getLoginSpec()
      throws RenreviaSecurityException {
    Field fields[] = getInitialLoginFields();
    return RenreviaAuthenticationException.getLoginSpec( fields);
  }

  protected Field[] getInitialLoginFields()
      throws RenreviaSecurityException {
    return initialLoginFields;
  }

  protected void buildInitialLoginFields()
      throws RenreviaSecurityException {
    Field[] fields;
    // With several domains, the form depends on whether every authenticating domain asks for the
    // same set of input field names as the default domain.
    if( domain2AuthenticatorMap.size() > 1) {
      boolean selectDomain = false;
      LinkedHashMap temp = new LinkedHashMap();

      // load up the input fields in the order specified and check the other
      // fields to see if any are different.
      fields = ((IAuthenticator)domain2AuthenticatorMap.get( defaultDomain)).getAuthenticationFields();
      // The default domain must have login fields, since its input fields form the shared form
      // when no domain choice is needed.
      if( fields ==null || fields.length == 0) {
        throw new RenreviaSecurityException( "DEFAULT_DOMAIN_NULL_LOGIN_FIELDS", new Object[] {defaultDomain} );
      }
	      for( int i=0; i<fields.length; i++) {
	        if( fields[i] instanceof InputField) {
	          temp.put( fields[i].getName(), fields[i]);
        }
      }
      // The key set compares field names only, ignoring order and field type, so domains with the
      // same names in another order still share one form.
      Set defaultFieldSet = temp.keySet();

      Collection authenticators = domain2AuthenticatorMap.values();
       // authenticatingDomains is built only here, so with a single domain it stays null and
       // buildDomainSelectionFiled must not be called then.
       authenticatingDomains = new ArrayList( authenticators.size());
      for( Iterator it = authenticators.iterator(); it.hasNext();) {
        IAuthenticator authenticator = (IAuthenticator)it.next();
	        HashSet testFields = new HashSet();
       	    // get fields from the authenticator
				fields = authenticator.getAuthenticationFields();

          // if fields is null or length is 0, skip the authenticator
          // since it doesn't handle user logins. This could happen if
          // an authenticator is going to be used strictly as a delegation
          // authenticator.
				if( fields ==null || fields.length <= 0) {
	            	System.out.println( "authenticator " + authenticator.getDomain() + " can only be used for delegation");
          }
          else {
            authenticatingDomains.add( authenticator.getDomain());
		        for( int i=0; i<fields.length; i++) {
		          if( fields[i] instanceof InputField) {
		            testFields.add( fields[i].getName());
		          }
		        }
		        // no break here, the full list of authenticating domains is needed
		        if( !defaultFieldSet.equals( testFields)) {
		          selectDomain = true;
		        }
          }
			}

      // build a selection field
      Field domainSelectionField = buildDomainSelectionFiled( defaultDomain);

      // we are going to ask the user to select a domain
      if( selectDomain) {
        // Differing field sets: the first form shows only a domain choice, and the chosen domain's
        // fields are sent on the next round.
        initialLoginFields = new Field[2];
        initialLoginFields[0] = new DisplayField( "SELECT_DOMAIN");
	        initialLoginFields[1] = domainSelectionField;
      }
      else {
        // Two extra slots hold the leading display field and the trailing domain field; the input
        // fields of the default domain fill the slots between.
        initialLoginFields = new Field[2 + defaultFieldSet.size()];
        initialLoginFields[0] = new DisplayField( "ENTER_LOGIN_INFO");
		   fields = ((IAuthenticator)domain2AuthenticatorMap.get( defaultDomain))
		        .getAuthenticationFields();
        int idx = 1;
        for( int i=0; i<fields.length; i++) {
          if( fields[i] instanceof InputField) {
            initialLoginFields[idx++] = fields[i];
          }
        }
        initialLoginFields[initialLoginFields.length -1] = domainSelectionField;
      }
    }
    else {
      Field[] tmp =
          ((IAuthenticator)domain2AuthenticatorMap.get( defaultDomain)).getAuthenticationFields();
      initialLoginFields = combineAuthorizationFields(
          new DisplayField( "ENTER_LOGIN_INFO"),
          tmp, null);
    }
  }

  /**
   * Builds a selection field for possible domains.
   */
  protected Field buildDomainSelectionFiled( String selectedDomain) {
    Field rc = null;
    // A real choice is offered only when more than one domain can log users in; otherwise the
    // domain is sent as a fixed constant.
    if( authenticatingDomains.size() > 1) {
      // we are going to give them a choice of domains
      InputField domainField = new InputField( "DOMAIN", selectedDomain);
      for( Iterator it = authenticatingDomains.iterator(); it.hasNext();) {
        String domain = (String)it.next();

		    IAuthenticator authenticator =
		    	(IAuthenticator)domain2AuthenticatorMap.get( domain);
	        try {
          Field[] fields = authenticator.getAuthenticationFields();
          // an authenticator set up exclusively for delegation purposes
          // should not show up as a choice.
          if( !(authenticator instanceof IDelegationAuthenticator
                  && (fields ==null || fields.length <= 0))) {
            domainField.addChoice( domain, domain);
          }
		    }
		    catch( RenreviaSecurityException ex) {
	          // skip it if it could not build the fields
        }
      }
      rc = domainField;
    }
    else {
      rc = new ConstantField( "DOMAIN", selectedDomain);
    }
    return rc;
  }

  /**
   * @return true if the user of the current session has the
   *   specified permission.
   *
   * @param permission the permission to check
   */
  public boolean hasAccess( Permission permission) {
    IUser user = null;
    try {
  		user = getUserFromSession();
    }
    catch( RenreviaSecurityException ex) {
      ex.printStackTrace();
      return false;
    }
    return hasAccess( user, permission);
  }

  /**
   * @return true if the <code>IUser</code> has the permission
   *   of the specified key.
   *
   * @param permissionKey the key of a permission
   */
  public boolean hasAccess( IUser user, String permissionKey) {
	    boolean rc = false;
		// Unknown keys deny access without consulting the user.
		Permission p = Execution.context().getPermission( permissionKey);
		if( p != null) {
			rc = hasAccess( user, p);
		}
		return rc;
  }

  /**
   * @return true if the <code>IUser</code> has the
   *   specified permission.
   *
   * @param permission the permission to check
   */
  public boolean hasAccess( IUser user, Permission permission) {

	// test to see if the user has the permission
	boolean rc = _hasAccess(user, permission);

	// on the USERS_PERMISSION - we have additional logic
	if ( rc && permission.equals( getPermission( "USERS_PERMISSION"))) {
		IAuthenticator authenticator = (IAuthenticator)domain2AuthenticatorMap.
	        get( user.getDomain());
		rc = (authenticator != null && (authenticator instanceof IManagingAuthenticator));
	}
	return rc;
  }


  /**
   * @return a Permission if the permission key is known.
   */
  public Permission getPermission( String key) {
	return (Permission)knownPermissionKeys.get( key);
  }


protected boolean _hasAccess( IUser user, Permission permission)
  {
    boolean rc = false;

    // missing and anonymous users get the anonymous permissions
    if (user != null && !user.isAnonymousUser()) {
      rc = user.hasAccess(permission);
    }
    else {
        rc = getAnonymousPermissions().implies( permission);
    }

    return rc;
  }


  /**
   * @return currently use user loadded from the SessionAccess system
   */
  protected IUser getUserFromSession() throws RenreviaSecurityException {
    Session session = SessionAccess.get();
  	if( session != null) {
  	   return session.getUser();
  	}
  	return null;
  }

  /**
   * @return authenticator associated with the domain or <code>null</code>
   *   if no authenticator is associated with the domain.
   */
  public IAuthenticator getAuthenticator( String domain) {
    return (IAuthenticator)domain2AuthenticatorMap.get( domain);
  }

  /**
   * @return the roles timestamp.
   */
  public long getRolesTimestamp() {
    return rolesTimestamp;
  }

  /**
   * @return a representation of this object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer( super.toString());
    sb.append( "(");
    boolean flag = false;
    for( Iterator it = domain2AuthenticatorMap.keySet().iterator(); it.hasNext();) {
      String domain = (String)it.next();
      if( flag) {
        sb.append( ",");
      }
      sb.append( domain);
      flag = true;
    }
    sb.append( ")");
    return sb.toString();
  }

  public IUser delegate( Request request)
      throws RenreviaSecurityException {

    IUser rc = null;
    String domain = null;
    // The request principal is the fallback; a PrincipalFieldValue from the detector replaces it
    // for the delegation call.
    Principal principal = request.getPrincipal();
    if( delegationDetector != null) {

      FieldValue userInfo[] = delegationDetector.detectDelegation( request);
      if( userInfo != null && userInfo.length > 0) {
	      // take a snapshot of the role mapping under the read lock
    	    Map protectedRole2PermissionsMap = null;
    	    long timestamp;
    	    try {
    		    rwLock.getReadLock();
    		    timestamp = System.currentTimeMillis();
    		    protectedRole2PermissionsMap = new HashMap( role2PermissionsMap);
    	    }
    	    finally {
    		    rwLock.releaseReadLock();
    	    }

        for( int i=0; i<userInfo.length; i++) {
          if( userInfo[i].getName().equals( "DOMAIN")) {
            domain = userInfo[i].getValue();
          }
          else if( userInfo[i] instanceof PrincipalFieldValue) {
            principal = ((PrincipalFieldValue)userInfo[i]).getPrincipal();
          }
        }

        // Without a DOMAIN value every delegation authenticator is tried in configuration order
        // until one returns a user; the first failure ends the search with an exception.
        if( domain == null) {
            Iterator it = domain2AuthenticatorMap.values().iterator();
            while( it.hasNext()) {
                IAuthenticator authenticator = (IAuthenticator)it.next();
              if( authenticator instanceof IDelegationAuthenticator) {
                try {
                  rc = ((IDelegationAuthenticator)authenticator).delegate( userInfo,
                      principal, protectedRole2PermissionsMap, timestamp);
                  if( rc != null) {
                    break;
                  }
                }
                catch( RenreviaAuthenticationException ex) {
                  throw new RenreviaSecurityException( "DELEGATION_FAILED", ex);
                }
              }
            }
        }
        else {
          IAuthenticator authenticator = (IAuthenticator)domain2AuthenticatorMap.get( domain);
          // A named domain without a delegation authenticator leaves rc null, so the external
          // principal fallback below applies.
          if( authenticator != null && authenticator instanceof IDelegationAuthenticator) {
            try {
              rc = ((IDelegationAuthenticator)authenticator).delegate( userInfo,
                  principal, protectedRole2PermissionsMap, timestamp);
            }
            catch( RenreviaAuthenticationException ex) {
              throw new RenreviaSecurityException( "DELEGATION_FAILED", ex);
            }
          }
        }
      }
    }

    // If no user - check if the principal is external...
    if( rc == null) {
      // Resets to the request principal, discarding any principal from the detector, so an
      // ExternalUser always wraps the container's principal.
      principal = request.getPrincipal();
      if( principal != null) {
        rc = new ExternalUser( principal);
      }
    }

    if( rc != null) {
      Execution.context().log().event( LOG_EVENT, "USER_DELGATION",
          rc.getLoginId(), rc.getDisplayName());
    }
    return rc;
  }

  public Map getRole2PermissionsMap() {
    return role2PermissionsMap;
  }

  public Permissions refreshUser( IUser user, long timestamp)
      throws RenreviaSecurityException {

    Permissions rc = null;
    // Returns null for users that are not switchable, for no active roles, and when the active
    // roles yield no permissions, so null means nothing to refresh.
    if( user instanceof SwitchableRoleBasedUser) {
      // take a snapshot of the role mapping under the read lock
      Map protectedRole2PermissionsMap = null;
      // no need for the timestamp - we have one passed in
      try {
        rwLock.getReadLock();
        protectedRole2PermissionsMap = new HashMap( role2PermissionsMap);
      }
      finally {
        rwLock.releaseReadLock();
      }

      // refresh the roles to new permissions
      Set activeRoles = ((SwitchableRoleBasedUser)user).getActiveRoles();
      if( activeRoles != null && activeRoles.size() > 0) {
        rc = new Permissions();
        boolean flag = false;
        for( Iterator it = activeRoles.iterator(); it.hasNext(); ) {
          Object key = it.next();
          List rolePermissions = (List)protectedRole2PermissionsMap.get( key);
          if( rolePermissions != null) {
            for( Iterator e=rolePermissions.iterator(); e.hasNext();) {
              Permission p = (Permission)e.next();
              rc.add( p);
              flag = true;
            }
          }
        }
        // no permissions
        if( !flag) {
          rc = null;
        }
      }
    }
    return rc;
  }

  /**
   * Test routine
   */
  public static void main( String[] args)
      throws Exception {

    IAuthenticator a1 = new DummyAuthenticator( "domain1", new Field[] {
      new InputField( "USER_ID"),
      new InputField( "PASSWORD", true),
    });

    IAuthenticator a2 = new DummyAuthenticator( "domain2", new Field[] {
      new InputField( "USER_ID"),
      new InputField( "PASSWORD", true),
      new InputField( "SECURE_ID")
    });

    // Test with 1
    List l = new ArrayList();
    l.add( a1);
    // With one domain, DOMAIN may be omitted from the login values.
    IAAS aas = new AASImpl( l);
    System.out.println( aas.getLoginSpec());
    String tmp = "<loginValues>    <field name=\"PASSWORD\"><value>pw</value></field>    <field name=\"USER_ID\"><value>good</value></field></loginValues>";
    NodeBuilder parser = new NodeBuilder( LoginValuesNode.instantiator);
    LoginValuesNode lvn = (LoginValuesNode)parser.process( new StringReader( tmp));
    System.out.println( aas.login( lvn));

    // test with 2
    l.add( a2);
    aas = new AASImpl( l);
    System.out.println( aas.getLoginSpec());
    // With two domains whose field sets differ, the DOMAIN value selects the authenticator.
    tmp = "<loginValues>    <field name=\"PASSWORD\"><value>pw</value></field>    <field name=\"USER_ID\"><value>good</value></field>    <field name=\"DOMAIN\"><value>domain2</value></field></loginValues>";
    parser = new NodeBuilder( LoginValuesNode.instantiator);
    lvn = (LoginValuesNode)parser.process( new StringReader( tmp));
    System.out.println( aas.login( lvn));

    // test with a domain defined twice
    l.add( a2);
    aas = new AASImpl( l);
  }

}
