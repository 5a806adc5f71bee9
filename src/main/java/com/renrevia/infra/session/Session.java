/*
 * Keeps one client session: a map of serializable values keyed by string and guarded by an
 * initialized flag, plus an optional log list, question and navigation histories, a salience set,
 * the user and one pending prior request. Each value method calls assureInitialized first, so a
 * session built uninitialized rejects them until setIsInitialized(true) is called.
 * writeDirectExternal and readExternal write and read every field in one fixed order. compact
 * moves chosen parts into a SessionResidentData, and combine later merges them back. A static
 * counter shared by all sessions hands out transaction ids.
 */
package com.renrevia.infra.session;

import com.renrevia.infra.Execution;
import com.renrevia.infra.IUser;
import com.renrevia.log.LogEntry;
import com.renrevia.navigate.impl.NavigationHistory;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.Request;
import com.renrevia.util.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

// Besides the protected valueMap, a session holds a log list, question and
// navigation histories, a salience list, the user and a prior request.
// Callers access the valueMap only through the value methods below.

public class Session implements Externalizable {
  /**
   * Each flag is a distinct power of two, so flags combine with OR; for example SEND_VALUE_MAP |
   * SEND_USER is 33. compact tests each bit on its own.
   */
  public static final int SEND_VALUE_MAP         = 1;
  public static final int SEND_SESSION_LOG_LIST  = 2;
  public static final int SEND_QUESTION_HISTORY  = 4;
  public static final int SEND_SALIENCE_LIST     = 8;
  public static final int SEND_NAVIGATION_HISTORY= 16;
  public static final int SEND_USER              = 32;
  public static final int SEND_PRIOR_REQUEST     = 64;

  static {
    new String("$Id: Session.java 42649 2012-06-18 16:26:55Z builder@corp.example $");}

  /**
   * Shared by every session and read or changed only under the Session.class lock in
   * getNextTransactionId.
   */
  private static int transactionIdGen = 0;
  // start transaction ids at a random point
  static {Random r = new Random();
      // nextInt(Integer.MAX_VALUE) yields a value from 0 to Integer.MAX_VALUE - 1.
      transactionIdGen = r.nextInt(Integer.MAX_VALUE);}

  /**
   * When true, setValue serializes each value before storing it, so a value that cannot be
   * serialized fails at once with SessionEncodingException.
   */
  protected static boolean sessionDebug = false;

  protected String id = null;
  // each session gets two ids
  // one unique internally to this machine (id)
  //one provided by the app, which might not be unique (ext)
  // it is used to aggregate sessions
  protected String ext = null;
  protected HashMap valueMap = new HashMap(10);
  /**
   * Checked by assureInitialized; while false, getValue, setValue, removeValue, containsKey and
   * keySet all throw NOT_INITIALIZED.
   */
  protected boolean init = false;
  protected boolean trackSessionDeath = true;
  protected ArrayList sessionLogList = null;
  protected QuestionHistory questionHistory = null;
  protected NavigationHistory navigationHistory = null;
  protected SortedSet salienceList = null;
  protected IUser user = null;
  protected Request priorRequest = null;
  protected long startTime = -1;  // Initialized but with a bad value.
  protected int requestCount = 0;

  /**
   * Leaves id null; readDirectExternal uses this constructor and then overwrites every field from
   * the stream.
   */
  public Session() {
    init = true;
    startTime = System.currentTimeMillis();
  }

  public Session(String id) throws SessionException {
    this(id, true);
  }

  /**
   * A null id is rejected with NO_KEY. Passing init false makes the value methods throw until
   * setIsInitialized(true).
   */
  public Session(String id, boolean init) throws SessionException {
    valueMap = new HashMap();
    if (id == null)
      throw new SessionException("NO_KEY");
    this.id = id;
    this.init = init;
    startTime = System.currentTimeMillis();
  }

  /**
   * Uses the caller's map object itself as the value map. init is not set here, so it keeps its
   * default of false, and the value methods throw until setIsInitialized(true).
   */
  public Session(String id, HashMap values) throws SessionException {
    if (id == null)
      throw new SessionException("NO_KEY");
    this.id = id;
    valueMap = values;
    startTime = System.currentTimeMillis();
  }

  /**
   * Takes the id from the UUID source of Execution.context(), so a context must be available.
   */
  public static Session createSession() throws SessionException {
    UUID uuid = Execution.context().uuids().getUUID();
    return new Session(uuid.toString(), true);
  }

  /**
   * The clone gets a fresh UUID as its internal id, and newId becomes its external id. The values
   * are copied into a new HashMap, but the question history, log list, salience set and user are
   * the same objects, so changes to them show in both sessions. The navigation history and prior
   * request are not carried over, and requestCount starts again at 0.
   */
  public Session cloneSession(String newId) throws SessionException {
    Session rc = new Session(Execution.context().uuids().getUUID().toString(), new HashMap(valueMap));
    rc.setExternalId(newId);
    rc.init = this.init;
    rc.trackSessionDeath = this.trackSessionDeath;
    rc.questionHistory = this.questionHistory;
    rc.sessionLogList = this.sessionLogList;
    rc.salienceList = this.salienceList;
    rc.user = this.user;
    rc.startTime = this.startTime;
    return rc;
  }

  /**
   * Does not touch id, ext, init, the log list, startTime or requestCount.
   */
  public void reset() {
    this.valueMap = new HashMap(10);
    this.questionHistory = null;
    this.navigationHistory = null;
    this.salienceList = null;
    this.user = null;
    this.priorRequest = null;
  }

  public boolean isInitialized() {
    return init;
  }

  public void setIsInitialized(boolean flag) {
    init = flag;
  }

  public void assureInitialized() throws SessionException {
    if (!isInitialized())
      throw new SessionException("NOT_INITIALIZED");
  }

  /**
   * Because init becomes false, any later value call throws NOT_INITIALIZED until
   * setIsInitialized(true).
   */
  public void clear() throws SessionException {
      valueMap.clear();
      setIsInitialized(false);
  }

  public void setSessionId(String id) throws SessionException {
    // A null id is ignored and the current id kept.
    if (id != null) {
      this.id = id;
    }
  }

  public synchronized String getSessionId() {
    return id;
  }

  // retrieves a stored value
  public Serializable getValue(String key) throws SessionException {
    assureInitialized();
    return (Serializable) valueMap.get(key);
  }

  // stores an object
  public Serializable setValue(String key, Serializable value) throws SessionException {
    assureInitialized();
    if (sessionDebug) {
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(value);
      } catch (IOException ex) {
        throw new SessionEncodingException(ex);
      }
    }
    return (Serializable) valueMap.put(key, value);
  }

  // remove removes a key/value pair
  public Serializable removeValue(String key) throws SessionException {
    assureInitialized();
    return (Serializable) valueMap.remove(key);
  }

  public boolean containsKey(String key) throws SessionException {
    assureInitialized();
    return valueMap.containsKey(key);
  }

  /**
   * A read-only view of the current map's keys. After compact replaces the map, a view taken
   * earlier still reflects the old map.
   */
  public Set keySet() throws SessionException {
    assureInitialized();
    return Collections.unmodifiableSet(valueMap.keySet());
  }

  public void trackSessionDeath(boolean flag) {
    this.trackSessionDeath = flag;
  }

  public boolean trackSessionDeath() {
    return trackSessionDeath;
  }

  /**
   * Wraps from Integer.MAX_VALUE to 0 rather than going negative: MAX_VALUE + 1 overflows to
   * MIN_VALUE, which the check turns into 0, so ids run 0, 1, 2 and so on after the wrap.
   */
  public int getNextTransactionId() {
    synchronized (Session.class) {
      transactionIdGen++;
      if (transactionIdGen < 0)
        transactionIdGen = 0;
      return transactionIdGen;
    }
  }

  public String getExternalId() {
    return ext;
  }

  /**
   * A null argument sets the external id only while none is set, so a set id cannot be cleared
   * this way. For example, with ext "a", setExternalId(null) keeps "a" and setExternalId("b")
   * changes it to "b". Returns the id in effect afterwards.
   */
  public String setExternalId(String ext) {
    if (this.ext == null || (ext != null && !this.ext.equals(ext)))
      this.ext = ext;
    return this.ext;
  }

  public int getRequestCount() {
      return requestCount;
  }
  public int incrementRequestCount() {
      requestCount++;
      return requestCount;
  }

  public String toString() {
    return super.toString() + "(" + getSessionId() + "," + isInitialized() + ")";
  }

  /**
   * Prints to standard output every stored entry with its value's class, then the two histories
   * and the prior request.
   */
  public void dump() {
      System.out.println("Session dump for " + toString());
      Iterator it = valueMap.entrySet().iterator();
      Map.Entry e = null;
      while (it.hasNext()) {
          e = (Map.Entry)(it.next());
          System.out.println("key = " + e.getKey() + " of type " + e.getValue().getClass().getName() + " value = " + e.getValue());
      }
      System.out.println("questionHistory = " + questionHistory);
      System.out.println("navigationHistory = " + navigationHistory);
      System.out.println("priorRequest = " + priorRequest);
  }

  public void setUser(IUser user) throws SessionException {
    // an anonymous user may be replaced, any other user only by itself
    if (this.user != null && !this.user.isAnonymousUser()) {
      if (!this.user.equals(user))
        throw new SessionException("USER_ALREADY_SET");
    } else {
      this.user = user;
    }
  }

  public IUser getUser() {
    return user;
  }

  /**
   * Like removeUser, clears the user directly, without the anonymous-user check in setUser.
   */
  public void resetUser() throws SessionException {
    this.user = null;
  }

  public void removeUser() throws SessionException {
    this.user = null;
  }

  /**
   * Only one prior request can be pending; removePriorRequest must be called before another is
   * set. Passing null while none is set is accepted and leaves none.
   */
  public void setPriorRequest(Request priorRequest) throws SessionException {
    if (this.priorRequest == null)
      this.priorRequest = priorRequest;
    else
      throw new SessionException("PRIOR_REQUEST_ALREADY_SET");
  }

  public Request removePriorRequest() {
    Request rc = this.priorRequest;
    this.priorRequest = null;
    return rc;
  }

  /**
   * Stores a String and a HashSet holding a plain Object. With sessionDebug false, neither value
   * is serialized here.
   */
  public static void main(String[] args) throws Exception {
    Session s = Session.createSession();
    s.setValue("abc", "adf");
    HashSet t = new HashSet();
    t.add(new Object());
    s.setValue("avc", t);
  }

  /**
   * The order of writes must match readExternal exactly. An optional field is marked with a
   * boolean (ext, question history) or with a count that is -1 for null (log list, salience set).
   * Keys must be Strings and log entries LogEntry instances, or the casts fail.
   */
  public void writeDirectExternal(ObjectOutput out) throws IOException {
    IOUtils.writeStringAsChars(out, id);
    if (ext != null) {
        out.writeBoolean(true);
        IOUtils.writeStringAsChars(out, ext);
    } else {
        out.writeBoolean(false);
    }
    out.writeBoolean(init);
    out.writeBoolean(trackSessionDeath);
    int tmp = valueMap.size();
    out.writeInt(tmp);
    Iterator it = valueMap.entrySet().iterator();
    Map.Entry e = null;
    // Takes exactly size() entries from the iterator, so the map must not change while writing.
    for (int i = 0;i < tmp;i++) {
        e = (Map.Entry)(it.next());
        IOUtils.writeStringAsChars(out, (String)e.getKey());
        out.writeObject(e.getValue());
    }
    // unpack sessionLogList here
    if (sessionLogList != null) {
        tmp = sessionLogList.size();
        out.writeInt(tmp);
        LogEntry le = null;
        for (int i = 0;i < tmp;i++) {
            // use self writer
            le = (LogEntry)(sessionLogList.get(i));
            le.writeDirectExternal(out);
        }
    } else {
        out.writeInt(-1);
    }
    if (questionHistory != null) {
        out.writeBoolean(true);
        questionHistory.writeDirectExternal(out);
    } else {
        out.writeBoolean(false);
    }
    // unpack salience list
    if (salienceList != null) {
        tmp = salienceList.size();
        out.writeInt(tmp);
        it = salienceList.iterator();
        for (int i = 0;i < tmp;i++)
            out.writeObject(it.next());
    } else
        out.writeInt(-1);
    // These three may be null; writeObject records null, and readExternal reads it back as null.
    out.writeObject(navigationHistory);
    out.writeObject(user);
    out.writeObject(priorRequest);
    out.writeLong(startTime);
    out.writeInt(requestCount);
  }

  /**
   * Delegates, so standard Java serialization and the direct path produce the same stream.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    writeDirectExternal(out);
  }

  /**
   * The no-arg constructor sets init and startTime, but readExternal overwrites both from the
   * stream.
   */
  public static Session readDirectExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      Session rc = new Session();
      rc.readExternal(in);
      return rc;
    }

  /**
   * Entries read from the stream are added to the existing value map, which is not cleared first.
   * If ext is flagged absent, the current ext is kept.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    id = IOUtils.readStringFromChars(in);
    if (in.readBoolean())
        ext = IOUtils.readStringFromChars(in);
    init = in.readBoolean();
    trackSessionDeath = in.readBoolean();
    int tmp = in.readInt();
    String key = null;
    Object value = null;
    for (int i = 0;i < tmp;i++) {
        key = IOUtils.readStringFromChars(in);
        value = in.readObject();
        valueMap.put(key, value);
    }
    // unpack sessionLogList here
    tmp = in.readInt();
    if (tmp >= 0) {
        // Rounds the capacity to a multiple of 1024 with spare room. For 600 entries,
        // (600+512)/1024 = 1, plus 1 is 2 blocks, giving 2048; for 0 entries the capacity is 1024.
        sessionLogList = new ArrayList(((tmp+512)/1024+1)*1024);
        for (int i = 0;i < tmp;i++) {
            // use self reader
            sessionLogList.add(LogEntry.readDirectExternal(in));
        }
    }
    if (in.readBoolean()) {
        questionHistory = QuestionHistory.readDirectExternal(in);
    }
    // unpack salience list
    tmp = in.readInt();
    if (tmp >= 0) {
        // The set is rebuilt with natural ordering, so elements must be mutually Comparable, and
        // any comparator the written set used is not restored.
        salienceList  = new TreeSet();
        for (int i = 0;i < tmp;i++)
            salienceList.add(in.readObject());
    }
    navigationHistory = (NavigationHistory)(in.readObject());
    user = (IUser)(in.readObject());
    priorRequest = (Request)(in.readObject());
    startTime = in.readLong();
    requestCount = in.readInt();
    // If the thread has an Execution context, its log's rundown() is called after the session is
    // read.
    Execution cntx = Execution.context();
    if (cntx != null)
        cntx.log().rundown();
  }

  /**
   * Created on first use with an initial capacity of 2024 and kept in the session, so callers add
   * to the session's own list.
   */
  public ArrayList getLogList() {
    if (sessionLogList == null)
      sessionLogList = new ArrayList(2024);
    return sessionLogList;
  }

  /**
   * Keeps the list object and empties it; a null list stays null.
   */
  public void clearLogList() {
    if (sessionLogList != null)
      sessionLogList.clear();
  }

  public void setLogList(ArrayList newList) {
    this.sessionLogList = newList;
  }

  /**
   * Creates an empty history on first call; getSalienceList below does not do this and can return
   * null.
   */
  public QuestionHistory getQuestionHistory() {
    if (this.questionHistory == null)
      this.questionHistory = new QuestionHistory();
    return this.questionHistory;
  }

  public NavigationHistory getNavigationHistory() {
    if (this.navigationHistory == null)
      this.navigationHistory = new NavigationHistory();
    return this.navigationHistory;
  }

  public void setQuestionHistory(QuestionHistory qh) {
      this.questionHistory = qh;
  }

  public SortedSet getSalienceList() {
    return this.salienceList;
  }

  public void setSalienceList(SortedSet salienceList) {
    this.salienceList = salienceList;
  }

  public long getSessionStartTime() {
    return startTime;
  }

  /**
   * Uses the time of the most recent question entry, and falls back to startTime when there is no
   * history or no entry.
   */
  public long getLastTransactionTime() {
    long rc = startTime;
    if (questionHistory != null) {
        QuestionEntry qe = questionHistory.getMostRecentEntry();
        if (qe != null)
            rc = qe.getTime();
    }
    return rc;
  }

  /**
   * A set bit keeps that part in the session; a clear bit moves it into the returned holder and
   * clears it here. For example, mode 96 (SEND_USER | SEND_PRIOR_REQUEST) keeps only the user and
   * prior request. The value map is replaced with an empty map rather than null, so the value
   * methods still work.
   */
  public SessionResidentData compact(int mode) {
    SessionResidentData rc = new SessionResidentData();
    if ((mode & SEND_VALUE_MAP) == 0) {
      rc.valueMap = valueMap;
      valueMap = new HashMap(1);
    }
    if ((mode & SEND_SESSION_LOG_LIST) == 0) {
      rc.sessionLogList = sessionLogList;
      sessionLogList = null;
    }
    if ((mode & SEND_QUESTION_HISTORY) == 0) {
      rc.questionHistory = questionHistory;
      questionHistory = null;
    }
    if ((mode & SEND_SALIENCE_LIST) == 0) {
      rc.salienceList = salienceList;
      salienceList = null;
    }
    if ((mode & SEND_NAVIGATION_HISTORY) == 0) {
      rc.navigationHistory = navigationHistory;
      navigationHistory = null;
    }
    if ((mode & SEND_USER) == 0) {
      rc.user = user;
      user = null;
    }
    if ((mode & SEND_PRIOR_REQUEST) == 0) {
      rc.priorRequest = priorRequest;
      priorRequest = null;
    }
    return rc;
  }

  /**
   * Reverses compact; a null argument does nothing. Apart from the values and log list, any
   * non-null part of srd replaces the session's own, and a null part leaves it unchanged.
   */
  public void combine(SessionResidentData srd) {
    if (srd != null) {
      if (srd.valueMap.size() != 0) {
        // values already in this session take precedence
        Iterator it = srd.valueMap.entrySet().iterator();
        Map.Entry e = null;
        String key = null;
        while (it.hasNext()) {
          e = (Map.Entry)(it.next());
          key = (String)(e.getKey());
          if (!valueMap.containsKey(key))
            valueMap.put(key, e.getValue());
        }
      }
      // srd's entries come first and this session's follow, and srd's list then becomes the
      // session's list. Capacity example: with 700 and 300 entries, (700+300+512)/1024 = 1, plus 1
      // is 2 blocks, giving 2048.
      if (srd.sessionLogList != null) {
        if (sessionLogList != null) {
          srd.sessionLogList.ensureCapacity(((srd.sessionLogList.size() + sessionLogList.size() + 512)/1024+1)*1024); 
          srd.sessionLogList.addAll(sessionLogList);
        }
        sessionLogList = srd.sessionLogList;
      }
      if (srd.questionHistory != null)
        questionHistory = srd.questionHistory;
      if (srd.salienceList != null)
        salienceList = srd.salienceList;
      if (srd.navigationHistory != null)
        navigationHistory = srd.navigationHistory;
      if (srd.user != null)
        user = srd.user;
      if (srd.priorRequest != null)
        priorRequest = srd.priorRequest;
    }
  }
}
