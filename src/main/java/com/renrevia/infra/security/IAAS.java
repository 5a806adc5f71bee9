/*
 * Declares the security service. It covers logins from an XML Node or a FieldValue array,
 * delegation from a Request, and login fields and specs for a given realm and domain or with none
 * given. It also covers access checks by Permission or by name, the authenticator lookup for a
 * domain, and role-to-permission data with its timestamp.
 */
package com.renrevia.infra.security;

import com.renrevia.infra.IUser;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.request.Request;
import com.renrevia.util.xml.Node;

import java.security.Permissions;
import java.util.Map;

public interface IAAS {

  public IUser login( Node auth ) throws RenreviaSecurityException;

  public IUser login( FieldValue[] fields ) throws RenreviaSecurityException;

  public IUser delegate( Request batch ) throws RenreviaSecurityException;

  public Field[] getLoginFields( String realm, String domain ) throws RenreviaSecurityException;

  public Field[] getLoginFields() throws RenreviaSecurityException;

  public Node getLoginSpec( String realm, String domain ) throws RenreviaSecurityException;

  public Node getLoginSpec() throws RenreviaSecurityException;

  public boolean hasAccess(IUser user, java.security.Permission perm);

  public boolean hasAccess(IUser user, String perm);

  public java.security.Permission getPermission(String perm);

  // Get the corresponding IAuthenticator given the domain name.
  public IAuthenticator getAuthenticator(String domainName);

  public Map getRole2PermissionsMap();

  public long getRolesTimestamp();

  public Permissions refreshUser( IUser user, long refreshInterval ) throws RenreviaSecurityException;
}
