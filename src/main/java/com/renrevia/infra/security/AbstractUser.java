/*
 * Base class for user objects. It stores the identity fields and builds the login id from the
 * domain, a backslash and the user id. Equality and hashing rest on that login id together with
 * the exact runtime class. A permission check goes through hasAccess, which first runs the
 * refreshIfNeeded hook and then the subclass's hasAccessImpl. A JAAS Subject is built lazily from
 * the principal; because it is transient, it is rebuilt after deserialization. The log method
 * forwards events by reflection to an execution context when one can be reached.
 */
package com.renrevia.infra.security;

import com.renrevia.infra.IUser;

import java.security.Permission;
import java.security.Principal;
import java.util.Collections;
import java.util.Set;

import javax.security.auth.Subject;

public abstract class AbstractUser implements IUser, java.io.Serializable {

  static {
    String version = new String("$Id: AbstractUser.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  protected long timestamp;
  protected String userId;
  protected String domain;
  protected String displayName;
  protected String loginId;

  protected Principal principal;

  /**
   * Starts at Integer.MAX_VALUE, so a user is not treated as expired until a real count is set.
   * Only a negative value counts as expired, so 0 still means the password is valid.
   */
  protected int daysTillPasswordExpires = Integer.MAX_VALUE;

  // Stores e-mail address, if it is known
  protected String emailAddress;

  // Transient; derived on demand.
  protected transient Subject subject;


  protected AbstractUser(String userId, String domain, String displayName,
                         Principal principal, long timestamp
                         ) {
    this.userId = userId;
    this.domain = domain;

    // Example: domain "corp" and userId "jdoe" give "corp\jdoe". A null domain gives "null\jdoe".
    // Both equals and hashCode depend on this string.
    this.loginId = domain + "\\" + userId;
    this.displayName = displayName;
    this.principal = principal;
  }


  protected AbstractUser(String userId, String domain, String displayName,
                         Principal principal, long timestamp, Subject subject
                         ) {
    this(userId, domain, displayName, principal, timestamp);

    this.subject = subject;
    // A Subject passed in is changed in place: the principal is added to its principal set, so
    // getSubject returns it with the principal already present.
    if (subject != null)
      this.subject.getPrincipals().add(principal);
  }

  /**
   * Gets Subject instance corresponding to this user.
   */
  public synchronized Subject getSubject() {
    // Synchronized so that concurrent callers share one lazily created Subject. A null principal
    // leaves that Subject with no principals.
    if (subject == null) {
      subject = new Subject();
      if (principal != null)
        subject.getPrincipals().add(principal);
    }

    return subject;
  }

  public Principal getPrincipal() {
    return principal;
  }

  public String getUserId() {
    return userId;
  }

  public String getDomain() {
    return domain;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setEmailAddress(String emailAddress) {
    // Ignore the new value if one was already set, regardless of what value it has.
    if (this.emailAddress == null)
      this.emailAddress = emailAddress;
  }

  public String getEmailAddress() {
    // For an unknown address, this is the uid. Otherwise, we use the value that was set.
    if (this.emailAddress != null)
      return(this.emailAddress);
    else
      return(this.userId);
  }

  public String getLoginId() {
    return loginId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public boolean isAnonymousUser() {
    return (false);
  }

  // If the # of days till password expires is less then 0, then
  // the password has expired.
  public boolean hasPasswordExpired() {
    return (daysTillPasswordExpires < 0);
  }

  public int getDaysTillPasswordExpires() {
    return (daysTillPasswordExpires);
  }

  public void setDaysTillPasswordExpires(int daysTillPasswordExpires) {
    this.daysTillPasswordExpires = daysTillPasswordExpires;
  }

  public int hashCode() {
    return loginId.hashCode();
  }

  public boolean equals(Object o) {
    // Users are equal only when they have the same runtime class and the same login id. A subclass
    // instance therefore never equals a base-class instance with the same id.
    boolean rc = (
                     (o != null) && (getClass().equals(o.getClass())) &&
                     (loginId.equals(((AbstractUser) o).getLoginId()))
                 );

    return rc;
  }

  public String toString() {
    // Appends the login id to Object's default class-and-hash text, for example the default text
    // followed by "(corp\jdoe)".
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append("(").append(loginId).append(")");
    return sb.toString();
  }


  public String getAttribute(UserAttribute id) {
    String rc = null;

    return rc;
  }

  public void setAttribute(UserAttribute id, String value) {
  }

  public boolean hasAccess(Permission perm) {
    boolean rc = false;

    // The hook runs first so that a subclass can update its state before the permission is
    // checked.
    refreshIfNeeded();
    rc = hasAccessImpl(perm);

    return rc;
  }

  /**
   * Finds the Execution class by name, calls its static context method, asks that context for its
   * log and calls event(severity, msg, args) on it. Nothing is logged when context is not static,
   * when it returns null, or when the log is null. A missing class or a linkage error is ignored
   * silently; other reflection failures print a stack trace.
   */
  protected void log(int severity, String msg, Object[] args) {
    try {
      Class cExecution = Class.forName("com.renrevia.infra.Execution");
      java.lang.reflect.Method mContext = cExecution.getDeclaredMethod("context");
      int modContext = mContext.getModifiers();
      if ((modContext & java.lang.reflect.Modifier.STATIC) > 0) {
        Object oContext = mContext.invoke(null, (Object[])null);
        if (oContext != null) {
          java.lang.reflect.Method mLog = cExecution.getDeclaredMethod("log");
          Object oLog = mLog.invoke(oContext, (Object[])null);
          if (oLog !=  null) {
            java.lang.reflect.Method mEvent = oLog.getClass().getMethod("event", new Class [] {int.class, String.class, new Object[0].getClass()});
            mEvent.invoke(oLog, new Object [] {new Integer(severity), msg, args});
          }
        }
      }
    }
    catch(java.lang.NoSuchMethodException ex) {
      ex.printStackTrace();
    }
    catch(java.lang.reflect.InvocationTargetException ex) {
      ex.printStackTrace();
    }
    catch(java.lang.IllegalAccessException ex) {
      ex.printStackTrace();
    }
    catch(java.lang.ClassNotFoundException ex) {
    }
    catch (java.lang.LinkageError ex) {
    }
  }

  /**
   * Empty hook that hasAccess calls before every check; subclasses may override it to refresh
   * their state.
   */
  public void refreshIfNeeded() {
  }

  protected abstract boolean hasAccessImpl(Permission perm);

  /**
   * Shared anonymous instance: null principal, so getSubject holds a Subject with no
   * principal, and it denies every permission.
   */
  public static final AbstractUser ANONYMOUS_USER = new AbstractUser("UNKNOWN", "internal",
      "Anonymous User", null, 0) {

      private static final long serialVersionUID = 8100L;

      protected boolean hasAccessImpl(Permission perm) {
        return (false);
      }

      public boolean isAnonymousUser() {
        return (true);
      }

      // Prints only toString, unlike the inherited dump, which also prints the e-mail address.
      public void dump() {
        System.out.println(this.toString());
      }

      public Set getSecurityPermissions() {
        return (Collections.EMPTY_SET);
      }

      public Set getSecurityKeys() {
        return (Collections.EMPTY_SET);
      }
    };

  /**
   * Dumps all user data for easy debugging.
   */
  public void dump() {
    // The e-mail line falls back to the user id when no address has been set.
    System.out.println("User = " + this.toString());
    System.out.println("Email = " + this.getEmailAddress());
  }

  public abstract Set getSecurityKeys();

  public abstract Set getSecurityPermissions();
}
