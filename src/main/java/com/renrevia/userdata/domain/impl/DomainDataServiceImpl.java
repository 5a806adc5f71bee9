package com.renrevia.userdata.domain.impl;

import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.IUser;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.revision.RevisionException;
import com.renrevia.userdata.Conflict;
import com.renrevia.userdata.StorageStrategy;
import com.renrevia.userdata.TransientHandler;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataLogEvents;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainDataServiceClient;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.domain.SubjectMap;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.userdata.impl.UserDataPrototypeManager;
import com.renrevia.userdata.impl.UserDataStoreImpl;
import com.renrevia.userdata.vc.VCConflict;
import com.renrevia.util.GroupMap;

import gnu.trove.THashSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Domain aware user data implementation
 *
 */
public class DomainDataServiceImpl extends UserDataStoreImpl
    implements ILogConstants, DomainDataService, ServiceLifecycle {

  static { new String ("$Id:$"); }

  /**
   * Error code raised by create when no prototype is registered for the requested type.
   */
  private static final String INVALID_TYPE = "INVALID_TYPE";
  public static final String INVALID_DOMAIN_LIST = "INVALID_DOMAIN_LIST";
  public static final String NO_DEFAULT_DOMAIN_LIST = "NO_DEFAULT_DOMAIN_LIST";
  private static final String CONFLICT_DIR = "_CONFLICTS";
  /**
   * Holds a serialized GroupMap that maps each object type to its conflicting names; getConflicts
   * reads it.
   */
  private static final String DUPLICATE_CONFLICT_FILE = CONFLICT_DIR + "/duplicates";
  /**
   * Plain-text file with one "type/uuid" line per conflicting object, such as "RULE/ab12".
   */
  public static final String CONFLICT_FILE = CONFLICT_DIR + "/conflicts";
  
  /**
   * Built once in the constructor around this instance; getRuntimeClient and getDomainClient both
   * return it.
   */
  private DomainDataServiceClient _runtimeClient;
  
  /**
   * Set to true by shutdown; nothing in this class clears it again.
   */
  boolean isShutdown = false;

  public DomainDataServiceImpl(String user, Map userDataConfig) throws UserDataException {
      // The inherited store is configured first, so the registrations below go into an initialised
      // prototype manager.
      super(user, userDataConfig);
      register("DOMAIN", new DomainImpl());
      register("DOMAIN_LIST", new DomainListImpl());
      register("SUBJECT_MAP", new SubjectMap());
      _runtimeClient = new DomainDataServiceClientImpl(this);
  }
  
  public FileFilter getBundleFilter() throws RevisionException {
      // Always throws, so a caller gets a RevisionException and never a filter from this class.
      throw new RevisionException("Should not be called, this method " +
          "should only be called on SynchDomainDataService");
  }

  protected String getDataDir() {
      return "domain";
  }

  protected String getServiceName() {
      return "domainDataService";
  }

  public DomainList getDomainListByName(String domainList) throws UserDataException {
      // Every match is walked and only the copy of the last one is kept, so when several lists
      // share a name the iterator's final element wins; no match raises INVALID_DOMAIN_LIST with
      // the name as detail.
      Iterator i = find("DOMAIN_LIST", FindFactory.atom(DomainAttributes.NAME, Operator.EQUALS, domainList));
      DomainList d = null;
      while (i.hasNext()) {
          d = (DomainList)((DomainList)i.next()).copy();
      }
      if (d == null) {
          throw new UserDataException(INVALID_DOMAIN_LIST, domainList);
      }
      return d;
  }

  public Domain getDomainByName(String domain) throws UserDataException {
      // Same last-match-wins rule as getDomainListByName, but with no match this returns null
      // instead of throwing.
      Iterator i = find("DOMAIN", FindFactory.atom(DomainAttributes.NAME, Operator.EQUALS, domain));
      Domain d = null;
      while (i.hasNext()) {
          d = (Domain)((Domain)i.next()).copy();
      }
      return d;
  }

  public DomainDataServiceClient getRuntimeClient() {
      return _runtimeClient;
  }

  public DomainDataServiceClient getDomainClient(){
	  return getRuntimeClient();
  }
  
  public void register(String type, DomainDataObject o) throws UserDataException {
      // Uses the SIMPLE storage strategy; getPath(type) returns the type unchanged, so the type
      // string is the registered path.
      super.register(getPath(type), o, StorageStrategy.SIMPLE);
  }

  public void register(String type, DomainDataObject o, StorageStrategy strategy) throws UserDataException {
      super.register(getPath(type), o, strategy);
  }

  public DomainDataObject create(String type, Domain domain, String name) throws UserDataException {
      // The object comes from the prototype registered at the type path; a null result means the
      // type was never registered.
      DomainDataObject o = (DomainDataObject)create(getPath(type));
      if (o == null) {
          throw new UserDataException(INVALID_TYPE, type);
      }
      o.reset(name, domain);
      // The author is set only when the current execution context has a logged-in user; otherwise
      // it keeps whatever reset left.
      IUser user = Execution.context().getUser();
      if (user != null) {
          o.setAuthor(user.getLoginId());
      }
      
      // If the type is not already set, set it here
      if( o.getType() == null ) {
          o.setType(type);
      }
      return o;
  }

  public Iterator find(String type, FindExpression expr) throws UserDataException {
      // Passes a null TransientHandler; that overload searches the exact type only.
      return find(type, expr, null);
  }

  public Iterator find(String type, FindExpression expr, boolean exactType) throws UserDataException {
    return find(type, expr, exactType, null);
  }

  /**
   * Similar to loadAllDeleted, but searches for any user data object that 
   * matches the find expression
   * 
   * @param type
   * @param expr
   * @param exactType
   * @return list of all deleted user data objects that match the find expression
   * @throws UserDataException
   */
  public List findDeleted(String type, FindExpression expr, boolean exactType) throws UserDataException {
    String path = exactType ? getAllExactPath(type) : getAllPath(type);
    return super.findDeleted(path, expr);
  }
  public Iterator find(String type, FindExpression expr, TransientHandler trans) throws UserDataException {
     // Defaults to exact-type matching.
     return find(type, expr, true, trans);
  }

  public Iterator find(String type, FindExpression expr, boolean exactType, TransientHandler trans) 
    throws UserDataException {
      String path = exactType ? getAllExactPath(type) : getAllPath(type);
      return super.find(path, expr, trans);
  }

  /**
   * ANDs a domain match with a name match over the exact type; the last match wins, null comes
   * back when nothing matches, and the object is returned as found, not copied.
   */
  public DomainDataObject get(String type, Domain d, String name) throws UserDataException {
    Iterator i = find(type, FindFactory.and(
                            FindFactory.atom(DomainAttributes.DOMAIN, Operator.EQUALS, d),
                            FindFactory.atom(DomainAttributes.NAME, Operator.EQUALS, name)));
    DomainDataObject o = null;
    while (i.hasNext()) {
      o = (DomainDataObject)i.next();
    }

    return o;
  }
  
  public Iterator findAllEnabled(String type, boolean exactType) throws UserDataException {
    // Reads the full subtree only when exactType is false; otherwise only the exact type is read.
    return getStorageStrategy(getPath(type)).new FilterIterator(getAll(type, exactType),
            FindFactory.atom(DomainAttributes.ENABLED, Operator.EQUALS, new Boolean(true)));
  }

  /**
   * Loads the single object stored at "type/id".
   */
  public DomainDataObject get(String type, String id) throws UserDataException {
      return (DomainDataObject)load(getPath(type) + '/' + id);
  }

  public DomainDataObject getRepositoryVersion(String type, String id) throws UserDataException {
      return (DomainDataObject)vcGetRepositoryVersion(type, id);
  }

  public Iterator getAll(String type, Domain d) throws UserDataException {
      return getAll(type, d, (TransientHandler)null);
  }

  /**
   * Matches on domain over the exact type only.
   */
  public Iterator getAll(String type, Domain d, TransientHandler trans) throws UserDataException {
      return find(type, FindFactory.atom(DomainAttributes.DOMAIN, Operator.EQUALS, d), trans);
  }

  public Iterator getAll(String type, String name) throws UserDataException {
    // A null name is logged and yields an empty iterator without running a search.
    if (name == null) {
      DomainDataLogEvents.logInvalidName(type, name);
      return Collections.EMPTY_LIST.iterator();
    }
    return find(type,FindFactory.atom(DomainAttributes.NAME, Operator.EQUALS, name));
  }

  public Iterator getAll(String type) throws UserDataException {
    // Defaults to the exact type, unlike findAllEnabled, which lets the caller choose.
    return getAll(type, true);
  }
  
  public Iterator getAll(String type, boolean exactType) throws UserDataException {
    String path = exactType ? getAllExactPath(type) : getAllPath(type);
    return loadAll(path);
  }

  public List getAllDeleted(String type, boolean exactType) throws UserDataException {
      String path = exactType ? getAllExactPath(type) : getAllPath(type);
      return loadAllDeleted(path);
  }

  public String getPath(UserDataObject o) {
    // Accepts only a DomainDataObject; any other object fails the cast with a ClassCastException.
    // For type "RULE" and uuid "ab12" this returns "RULE/ab12".
    DomainDataObject ddo = (DomainDataObject)o;
    return ddo.getType() + '/' + ddo.getUuid();
  }

  public void addDependency(String t1, String t2) {
    UserDataPrototypeManager pm = getPrototypeManager();
    // Looks up the prototypes registered for both type paths and passes them to the prototype
    // manager in the order t1, t2.
    pm.addDependency(pm.getPrototype(getPath(t1)), pm.getPrototype(getPath(t2)));
  }

  public void vcCommit(String type, String message) throws UserDataException {
    vcCommitPath(getPath(type), message);
  }

  public boolean conflictsExist() throws UserDataException {
      // Asks version control about every path below the store root, not only paths listed in the
      // conflict file.
      return getVersionControl().statusExistConflicts("./**");
  }

  /**
   * Loads conflicting data BUT does not load the actual user data 
   * objects from SVN
   * 
   * @return map of conflicts
   * @throws UserDataException
   */
  public Map loadConflicts() throws UserDataException {
      Map conflictMap = new HashMap();
      // A missing file yields an empty map.
      File conflicts = new File(getBaseDir(), CONFLICT_FILE);
      if (conflicts.exists()) {
          BufferedReader in = null;
          try {
              in = new BufferedReader(new InputStreamReader(new FileInputStream(conflicts)));
              String s;
              while ((s = in.readLine()) != null) {
                  // Splits at the first '/': "RULE/ab12" gives type "RULE" and uuid "ab12". A line
                  // without '/' makes indexOf return -1, so substring throws, and the catch below
                  // rethrows that as a UserDataException.
                  int slashIndex = s.indexOf('/');
                  String type = s.substring(0, slashIndex);
                  String uuid = s.substring(slashIndex + 1);
                  
                  Set uuidSet = (HashSet)conflictMap.get(type);
                  if (uuidSet == null) {
                      uuidSet = new HashSet();
                  }
                  uuidSet.add(uuid);
                  conflictMap.put(type, uuidSet);
              }
          }         
          catch (Exception e) {
              // Any read or parse failure is wrapped, so callers see a UserDataException and never
              // a raw IOException or runtime exception.
              throw new UserDataException(e);
          }      
          finally {
              if (in != null) {
                  try {
                      in.close();
                  }
                  catch(IOException e) {
                      throw new UserDataException(e);
                  }
              }
          }
      }
      return conflictMap;
  }

  public Set getConflicts() throws UserDataException {
      // Objects are loaded through the services of the current execution context, which need not
      // be this instance.
      DomainDataService dds = Execution.context().domainDataService();
      DomainDataService odds = Execution.context().ontologyDomainDataService();
      
      Map conflictMap = loadConflicts();
      Set conflictsSet = new THashSet();
      
      Iterator i = conflictMap.keySet().iterator();
      while (i.hasNext()) {
          String type = (String)i.next();              
          Set uuidSet = (HashSet)conflictMap.get(type);
          Iterator j = uuidSet.iterator();
          while (j.hasNext()) {
              String uuid = (String)j.next();
              DomainDataObject ddo;
              // Types starting with CONCEPT or CLUSTER are loaded from the ontology service; every
              // other type comes from the domain data service.
              if (type.startsWith("CONCEPT") || type.startsWith("CLUSTER")) {
                  ddo = odds.get(type, uuid);
              }
              else {
                  ddo = dds.get(type, uuid);
              }
              ddo.setSVNUpdateType(1);
              
              UserDataObject obj = (UserDataObject) ddo;
              String path = getPath(obj);
              
              if (path.indexOf("CONCEPT") != -1 || path.indexOf("CLUSTER") != -1) {
                  // For concept and cluster objects the storage strategy maps the logical
                  // "type/uuid" path to the path where the object is actually stored.
                  path = getStorageStrategy(path).getTruePath(path);
              }
              String vcId = getBaseDir().getPath() + "/" + path;

              // To load LocalVersionObject, pass in the UDO (with the conflicting flag set) as the local file                
              conflictsSet.add(new VCConflict(vcId, this, ddo, vcGetRepositoryVersion(obj), ddo));
          }
      }
      
      // Look for duplicate name conflicts
      File duplicateNameConflictsFile = new File(getBaseDir(), DUPLICATE_CONFLICT_FILE);
      if (duplicateNameConflictsFile.exists()) {
          ObjectInputStream ois = null;
          try {
              ois = new ObjectInputStream(new FileInputStream(duplicateNameConflictsFile));
              // The stored object must be a GroupMap that maps each type to a collection of names;
              // any other class fails the cast.
              GroupMap typeToNamesMap = (GroupMap) ois.readObject();
              Iterator ti = typeToNamesMap.keySet().iterator();
              while (ti.hasNext()) {
                  String objType = (String) ti.next();
                  Collection duplicateNames = (Collection) typeToNamesMap.get(objType);
                  Iterator ni = duplicateNames.iterator();
                  while (ni.hasNext()) {
                      String duplicateName = (String) ni.next();
                      // Each duplicated name is searched again with null for the last two
                      // arguments, and a null result adds nothing.
                      Set dnConflictsSet = findDuplicateNames(objType, duplicateName, null, null);
                      if (dnConflictsSet != null) conflictsSet.addAll(dnConflictsSet);
                  }
              }
          } catch (IOException e) {
              throw new UserDataException(e);
          } catch (ClassNotFoundException e) {
              throw new UserDataException(e);
          } finally {
              if (ois != null) {
                  try {
                      ois.close();
                  } catch (IOException e) {
                      throw new UserDataException(e);
                  }
              }
          }
      }
      
      // THashSet combines entries that are equal under equals, so an object found both ways
      // appears once.
      return conflictsSet;
  }

  public void saveConflicts(Map conflictMap) throws UserDataException {
      File conflicts = new File(getBaseDir(), CONFLICT_FILE);
      // The old file is removed first, so an empty map leaves no file at all, and loadConflicts
      // reads a missing file as empty.
      if (conflicts.exists()) {
          conflicts.delete();
      }
      
      if (conflictMap.size() > 0) {
          Writer writer = null;
          try {
              writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(conflicts)));
              PrintWriter pw = new PrintWriter(writer);
              StringBuffer buf = new StringBuffer();
              
              Iterator i = conflictMap.keySet().iterator();
              while (i.hasNext()) {
                  String type = (String)i.next();              
                  Set uuidSet = (HashSet)conflictMap.get(type);
                  Iterator j = uuidSet.iterator();
                  while (j.hasNext()) {
                      // Writes one "type/uuid" line per uuid, clearing the shared buffer after
                      // each line; a type with an empty set writes nothing.
                      buf.append(type).append('/').append(j.next()).append('\n');
                      pw.print(buf.toString());
                      buf.delete(0, buf.length());
                  }
              }
          }
          catch (Exception e) {
              throw new UserDataException(e);
          }
          finally {
              if (writer != null) {
                  try {
                      writer.close();
                  }
                  catch (IOException e) {
                      throw new UserDataException(e);
                  }
              }
          }
      }
  }
  
  public void updateConflicts(Set conflicts) throws UserDataException {
      // A null set leaves the file untouched.
      if (conflicts != null) {
          Map conflictMap = loadConflicts();
          
          Iterator i = conflicts.iterator();
          while (i.hasNext()) {
              Conflict conflict = (Conflict)i.next();
              // Only VCConflict entries are recorded, keyed by their base object's type and uuid;
              // other conflict kinds are skipped.
              if (conflict instanceof VCConflict) {
                  VCConflict vcConflict = (VCConflict)conflict;
                  DomainDataObject base = (DomainDataObject)vcConflict.getBase();
                  String type = base.getType();
                  String uuid = base.getUuid();
                  
                  Set uuidSet = (HashSet)conflictMap.get(type);
                  if (uuidSet == null) {
                      uuidSet = new HashSet();
                  }
                  uuidSet.add(uuid);
                  conflictMap.put(type, uuidSet);
              }
          }
          // Existing entries are kept, new ones are merged in, and the whole file is rewritten.
          saveConflicts(conflictMap);
      }
  }

  public void removeConflict(String type, String uuid) throws UserDataException {
      // Expects the type to already have an entry in the conflict file, because its set is used
      // directly.
      Map conflictMap = loadConflicts();
      
      Set uuidSet = (HashSet)conflictMap.get(type);
      uuidSet.remove(uuid);

      // Removing a type's last uuid keeps the type with an empty set, and that set writes no
      // lines.
      conflictMap.put(type, uuidSet);
      saveConflicts(conflictMap);
  }

  public boolean isConflict(String type, String uuid) throws UserDataException {
      // Rereads the whole conflict file on every call.
      Map conflictMap = loadConflicts();
      
      Set uuidSet = (HashSet)conflictMap.get(type);
      if (uuidSet != null && uuidSet.contains(uuid)) {
          return true;
      }
      else {
          return false;
      }
  }
  
  private String getPath(String type) {
    return type;
  }

  private String getAllPath(String type) {
    return getPath(type) + "/**";
  }

  private String getAllExactPath(String type) {
      return getPath(type) + "/*";
  }

  /**
   * Stub to test domains.
   *
   * @throws Exception
   */
  public static final void main(String args[]) throws Exception {
    FieldValue values[] = {
      new FieldValue("USER_ID","Administrator"),
      new FieldValue("PASSWORD","Administrator")
    };


    // Logs in, switches to language-development mode and gets the domain data service from the
    // same context.
    ArchExecution context = ArchExecution.context();
    IUser user = context.aas().login(values);
    context.setUser(user);
    context.setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);


    DomainDataService dds = context.domainDataService();
    Execution.context().rules();
    // getDomainByName returns null for an unknown name, and that null is passed to create as the
    // domain.
    Domain d = dds.getDomainByName("finance");

    ActionRule a1 = (ActionRule)dds.create("RULE", d, "name1");
    // Check duplicate names
    ActionRule a2 = (ActionRule)dds.create("RULE", d, "name1");
    ActionRule a3 = (ActionRule)dds.create("RULE", d, "name2");

    System.out.println(a1.equivalentTo(a2));
    System.out.println(a2.equivalentTo(a3));
  }
  

  @Override
  public boolean isShutdown() {
      return isShutdown;
  }
  
  @Override
  public void shutdown(Context context) throws TransportException {
      // The flag is set before the close, so isShutdown reports true even when closing fails.
      this.isShutdown = true;
      // Close the fast finder's database connection and reset the fast finder
      try {
          // The fast finder is reset only after its database connection closes, and any Throwable
          // from either step is wrapped in a TransportException.
          if( this.existsFastFinder() ){
              getFastFinder().getFindDB().closeDBConnection();
              resetFastFinder();
          }
      } 
      catch (Throwable e) {
          throw new TransportException(e);
      }      
  }

}
