/*
 * Builds a switchable role-based user that also holds the user's full LDAP distinguished name,
 * read through getFullDN and with no setter. The e-mail address goes into an inherited field.
 */
package com.renrevia.infra.security.impl.ldap;

import com.renrevia.infra.security.impl.SwitchableRoleBasedUser;

import java.security.Permissions;
import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * A switchable role based user that also carries the LDAP full DN and e-mail address.
 */
public class SwitchableLDAPUser extends SwitchableRoleBasedUser {
   static {
      new String("$Id: SwitchableLDAPUser.java 42649 2012-06-18 16:26:55Z builder@corp.example $");
   }

   private static final long serialVersionUID = 8100L;

   protected String fullDN;

   public SwitchableLDAPUser(String userId, String domain, String displayName, String emailAddress, String fullDN, Principal principal, Set roles, Permissions permissions, long timestamp, Subject subject) {
      super(userId, domain, displayName, principal, roles, permissions, timestamp, subject);
   	 this.fullDN = fullDN;
   	 // emailAddress is not passed to the superclass constructor, so it gets its value only after
   	 // that constructor has finished.
   	 this.emailAddress = emailAddress;
   }

   /**
    * Same as the full constructor, but with a null Subject.
    */
   public SwitchableLDAPUser(String userId, String domain, String displayName, String emailAddress, String fullDN, Principal principal, Set roles, Permissions permissions, long timestamp) {
      this(userId, domain, displayName, emailAddress, fullDN, principal, roles, permissions, timestamp, null);
   } 
   
   public String getFullDN()
   {
	   return fullDN;
   }
}
