/*
 * Tests session storage and the session-backed preference service. testNewSession stores and
 * removes a value and checks that SessionAccess returns the session set on the current thread.
 * testSessionProvider configures a PreferenceServiceImpl with a SessionProvider and two
 * preferences, puts a session on the thread, then sets and reads preference values through the
 * service. main runs both tests without a JUnit runner.
 */
package com.renrevia.infra.session;

import com.renrevia.preference.AbstractProvider;
import com.renrevia.preference.Preference;
import com.renrevia.preference.PreferenceService;
import com.renrevia.preference.PreferenceServiceImpl;
import com.renrevia.preference.provider.SessionProvider;
import com.renrevia.util.junit.RenreviaTestCase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Test extends RenreviaTestCase {

  public Test(String name) {
    super(name);
  }

  public static void main(String[] args) throws Exception {

    // A failed assertion throws out of main, so "ok" prints only when both tests pass.
    Test t = new Test("command line"); 

    t.testNewSession();
    t.testSessionProvider();
   
    System.out.println("ok");
  }

  public void testNewSession() throws SessionException {

    final String ID    = "id";
    final String KEY   = "key";
    final Integer VALUE = new Integer(1);

    // Session(String) passes init true, so setValue works at once instead of throwing
    // NOT_INITIALIZED.
    Session s = new Session(ID);
    s.setValue(KEY,VALUE); // store VALUE under KEY

    // Puts the session on the current thread; the check at 741 expects the same object back.
    SessionAccess.set(s);

    assertEquals(s.getSessionId(), ID);
    assertTrue(s.getValue(KEY).equals(VALUE));
    assertTrue(s.isInitialized());

    assertTrue(s.keySet().size() == 1);

    Iterator it = s.keySet().iterator();
    assertTrue(it.hasNext());
    String key = (String)it.next();
    assertTrue(key.equals(KEY));
    assertTrue(!it.hasNext());
 
    assertEquals(SessionAccess.get(), s);
 
    s.removeValue(KEY);
    // A fresh keySet call reflects the removal, leaving the size at 0.
    assertTrue(s.keySet().size() == 0);
 
    // remove returns the thread's session and clears the slot, so get returns null afterwards.
    assertTrue(SessionAccess.remove().equals(s));
 
    assertTrue(SessionAccess.get() == null);

  }

  public void testSessionProvider() throws Exception {

    // Preferences object will have a preference called
    //   user.name, and another called color.car.ext
    // their values are stored in the session through the session provider
 
     final String KEY  = "user.name"; 
     final String NAME = "User Name";

     final String KEY2 = "color.car.ext";
     final String KEY2_VALUE = "Exterior car color";
     final String NAME2 = "Exterior car color";
     final String SUB_KEY2 = "color.car";
     final String SUB_KEY2_VALUE = "Car color";

     final String DYN_KEY = "dynkey";
     final String DYN_VALUE = "dynvalue";

     // Handed to PreferenceServiceImpl under the keys "sessionProvider" and "preferences".
     Map conf = new HashMap();

     // initialize session provider
     AbstractProvider ap = new SessionProvider(new HashMap()); 
     conf.put("sessionProvider",ap);

     // add preference KEY
     Preference p = new Preference(KEY, new AbstractProvider[] {ap});
     System.out.println("p = " + p.toString());

     HashMap prefMap = new HashMap();
     // The map key is the label; the assertions below expect getLabel to return it.
     prefMap.put(NAME, p);
 
     // add preference KEY2
     Preference p2 = new Preference(KEY2, new AbstractProvider[] {ap});
     System.out.println("p2 = " + p2.toString());
    
     prefMap.put(NAME2, p2);

     conf.put("preferences", prefMap);

     // initialize
     PreferenceService prefs = new PreferenceServiceImpl(conf);

     assertTrue(prefs.getPreferences().size()    == 2);
     assertTrue(prefs.getPreferenceKeys().size() == 2);

     // The test expects the keys in this exact order, KEY before KEY2.
     Iterator it = prefs.getPreferenceKeys().iterator();
     assertTrue(it.hasNext());
     assertTrue(it.next().equals(KEY));
     assertTrue(it.hasNext());
     assertTrue(it.next().equals(KEY2));
     assertTrue(!it.hasNext());

     it = prefs.getPreferences().iterator();
     assertTrue(it.hasNext());
     Preference tmp = (Preference)it.next();
     assertTrue(tmp.getLabel().equals(NAME));
     assertTrue(tmp.getName().equals(KEY));
     assertTrue(it.hasNext());
     tmp = (Preference)it.next();
     assertTrue(tmp.getLabel().equals(NAME2));
     assertTrue(tmp.getName().equals(KEY2));
     assertTrue(!it.hasNext());

     final String ID    = "id";
     // The thread's session must be in place before the service reads or writes any values.
     Session s = new Session(ID);
     SessionAccess.set(s);
    
     assertTrue(prefs.getPreference(KEY).equals(p));

     // no value has been set yet

     assertNull(prefs.getExternalString(KEY)); 
 
     // Uses the JVM's user.name system property as the stored value.
     prefs.setPreferenceValue(KEY,System.getProperty("user.name")); 

     assertTrue(prefs.getExternalString(KEY).equals(System.getProperty("user.name")));
 
     // a key without a declared preference can also be set

     prefs.setPreferenceValue(DYN_KEY, DYN_VALUE);

     assertTrue(prefs.getExternalString(DYN_KEY).equals(DYN_VALUE));

     // we'll set the value of SUB_KEY2 here, and see it reflected
     // in KEY2
    
     prefs.setPreferenceValue(SUB_KEY2,SUB_KEY2_VALUE);
     // KEY2 has no value of its own yet, and the assertion expects it to return the value stored
     // under its prefix, SUB_KEY2.
     assertTrue(prefs.getPreferenceValue(KEY2).getString().equals(SUB_KEY2_VALUE));

     // setting KEY2 itself leaves the value of SUB_KEY2 unchanged

     prefs.setPreferenceValue(KEY2, KEY2_VALUE);
     assertTrue(prefs.getPreferenceValue(KEY2).getString().equals(KEY2_VALUE));
     assertTrue(prefs.getPreferenceValue(SUB_KEY2).getString().equals(SUB_KEY2_VALUE));
     
  }

}
