package com.renrevia.infra.session;

public class SessionAccess {
   // Access methods for per-request thread specific data

   // Session data
   private static ThreadLocal session = new ThreadLocal() {
      public Object initialValue() { return null; }
   };

   // retrieve the thread specific objects

  public static Session get() {
    return (Session)session.get();
  }

  /**
   * Creates and installs a new session when this thread has none.
   */
  public static Session assure() throws SessionException {
    Session rc = get();
    if (rc == null) {
      rc = Session.createSession();
      set(rc);
    }
    return rc;
  }
  
  public static void setId(String id) throws SessionException {
    // this call allows an outside source to manipulate the session id
    session.set(new Session(id, false));
  }

  // set the thread specific objects

  public static void set(Session s) {
    session.set(s);
  }

  // remove all thread specific objects, returning them, if necessary to un-set
  public static Session remove() {
     Session s = (Session)session.get();
     session.set(null);
     return s;
  }
  
  public static StringBuffer pack() {
    // we don't pack anything now
    // also, if we have a session object, we don't do anything either;
    // we assume that passing it normally is enough
    StringBuffer sb = null;
 
    Session s = get();
    if (s != null)
      sb = new StringBuffer();
    // we're not packing anything, yet
    return sb;
  }
  
  /**
   * A null buffer clears this thread's session; otherwise a new empty, uninitialized session is
   * installed.
   */
  public static Session unpack(StringBuffer sb) {
    Session s = null;
    if (sb != null)
      s = new Session();
    
    set(s);
    
    return s;
  }
}
