package com.renrevia.config;

import com.renrevia.config.sources.ConfigEmptyFileSourceException;
import com.renrevia.config.sources.CopySource;
import com.renrevia.config.sources.DBSource;
import com.renrevia.config.sources.FileConfigStore;
import com.renrevia.config.sources.FileSource;
import com.renrevia.config.sources.StringSource;
import com.renrevia.config.sources.URLSource;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.ILogConstants;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.ExtendedRevisionedService;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Class for XML configuration storage
 *
 * This class defines a high level API into source data for XML configuration
 * files.  To maintain generality with respect to the style of source URLS
 * and their type (file, http, database etc.), this class
 * utilizes Source classes to provide basic functionality.
 *
 * @see ApplicationConfig
 * @see Source
 * @see URLSource
 */
public class Config implements Serializable, ILogConstants, ExtendedRevisionedService, ServiceLifecycle {
  private static final long serialVersionUID = 8100L;

  static {
    new String("$Id: Config.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
  }

  // storage for Config data objects
  protected Map storage = Collections.synchronizedMap(new HashMap());

  // source and source maintenance mechanism
  protected Source source;
  protected ConfigStore cs = null;

  // original source key
  protected String appName = "__bootstrap__";

  // nullary constructor which leaves object in an
  // uninitialized state. This is for use for 
  // subclasses only
  protected Config() { }

  /**
   * Constructs an instance of the Config class.
   *
   */
  public Config(URL url)
  throws ConfigException {
    this(new URLSource(url));
  }

  /**
   * Constructs an instance of the Config class.
   *
   */
  public Config(File file, String root)
  throws ConfigException {
    this(new FileSource(file, root));
  }

  /**
   * Constructs an instance of the Config class.
   *
   */
  public Config(Datasource ds, String appName)
  throws ConfigException {
    this(new DBSource(ds, appName));
  }

  /**
   * Constructs an instance of the Config class.
   *
   */
  public Config(Source source)
  throws ConfigException {
    this.source = source;
  }

  public void clearStorage() {
    storage.clear();
  }

  /**
   * Construct a drop in replacement for a Config object for the purposes of
   * storing changes without effecting the original source data.
   *
   */
  public Config(Config src)
  throws ConfigException {
    Source srcSource = src.getSource();
    source = new CopySource(srcSource);
    cs = src.cs;
    storage.clear();
    storage.putAll(src.storage);
  }

  /**
   * Sets the ConfigStore to be utilized by this Config instance.
   *
   */
  public void setConfigStore(ConfigStore cs) {
    this.cs = cs;
  }

  /**
   * Appends additional Source into current. If a conflict arises,
   * the appended value is ignored (only new values are integrated).
   * @throws ConfigException if neither URL provides XML
   */
  public void merge(URL url) throws ConfigException {
    source.merge(url);
  }

  /**
   * Appends additional Source into current. If a conflict arises,
   * the appended value is ignored (only new values are integrated).
   * @throws ConfigException if neither URL provides XML
   */
  public void merge(File f, String root)
  throws ConfigException {
    source.merge(f, root);
  }

  /**
   * Appends additional Source into current. If a conflict arises,
   * the appended value is ignored (only new values are integrated).
   * @throws ConfigException if other isn't our type
   */
  public void merge(Source source) throws ConfigException {
    // Passing false means existing values win over values in the merged source.
    this.source.merge(source, null, false);
  }

  /**
   * Appends additional data into current. If a conflict arises,
   * the appended value is ignored (only new values are integrated).
   * @throws ConfigException if other isn't our type
   */
  public void merge(Key key, String data) throws ConfigException {
    // Wraps the data in elements for the full key path so the merge puts it at the right place in
    // the tree.
    data = buildXMLWrapper(key, data);
    merge(new StringSource(data, source.getRoot()));
  }

  /**
   * Appends additional data into current. If a conflict arises,
   * the appended value is ignored (only new values are integrated).
   * @throws ConfigException if other isn't our type
   */
  public void merge(Key key, String[] paramsValues, String data) throws ConfigException {
    Key akey = makeKey(key, paramsValues);
    merge(akey, data);
  }

  /**
   * Generates new version of Config with appendage into current. If a conflict arises,
   * the appended value is ignored (only new values are integrated).
   *  Note: This method does NOT modify data of this, it's like a merge().
   * @throws ConfigException if other isn't our type
   */
  public Config update(Key key, String[] paramValues, String data) throws ConfigException {
    Key akey = makeKey(key, paramValues);
    return update(akey, data);
  }
  
  /**
   * Constructs a new Config with this config plus the wrapped data merged in.
   * @param key and data
   * @return updated the new Config
   * @throws ConfigException
   */
  public Config update(Key key, String data) throws ConfigException {
    Config rc = new Config(this);
    rc.merge(key, data);
    rc.clearStorage();
    return rc;
  }

  /**
   * In-place update. This usually means just adding on,
   * but different implementations may allow for wholesale
   * reset of the config information below the given key.
   * Note: this method modifies this config object.
   * @throws ConfigException if other isn't our type
   */
  public void override(Key key, String[] paramsValues, String data) throws ConfigException {
    Key akey = makeKey(key, paramsValues);
    override(akey, data);
  }

  /**
   * In-place update. This usually means just adding on,
   * but different implementations may allow for wholesale
   * reset of the config information below the given key.
   * @throws ConfigException if other isn't our type
   */
  public void override(Key key, String data) throws ConfigException {
    data = buildXMLWrapper(key, data);    
    Source source = new StringSource(data, this.source.getRoot());
    // Passing true lets the merged data replace what is under key, unlike merge.
    this.source.merge(source, key, true);
  }

  /**
   * Same as override(Key, String) but the String
   * includes the full path now.
   */
  public void overrideWithFullDataPath(Key key, String data) throws ConfigException {
    // Data that already starts with "<root" is used as is; anything else is put inside a root
    // element.
    if (!data.trim().startsWith("<root"))
      data = "<root>" + data + "</root>";
    Source source = new StringSource(data, this.source.getRoot());
    this.source.merge(source, key, true);
  }

  /**
   * In-place update. This usually means just adding on,
   * but different implementations may allow for wholesale
   * reset of the config information below the given key.
   * @throws ConfigException if other isn't our type
   */
  public void override(Source source) throws ConfigException {
    this.source.merge(source, null, true);
  }

  /**
   * Removes the tree rooted by the given Key.
   * @throws ConfigException if key is not a valid one in this Config
   */
  public void remove(Key key) throws ConfigException {
    source.remove(key);
  }

  /**
   * Returns the underlying Source.
   *
   * @return Source The underlying Source.
   * @throws ConfigException if key is not a valid one in this Config
   */
  public Source getSource() throws ConfigException {
    return source;
  }

  /**
   * Sets entry into source.
   * @throws ConfigException if key is not a valid one in this Config
   */
  public void set(Key key, String stringValue)
  throws ConfigException {
    source.set(key, stringValue);
  }

  /**
   * Method to set data values into the configuration datasource.
   *
   * @param key, a Key object
   * @param paramsValues, an Object or Object[] of key arguments
   * @param value, a String object representing the value to be set
   */
  public void set(Key key, Object paramsValues, String value)
  throws ConfigException {
    key = makeKey(key, paramsValues);
    set(key, value);
  }

  /**
   * Gets value of the requested key (as constructed).
   * The null value is equivalent to null entry in the
   * underlying source.
   *
   * @param key the key into this Config
   * @return Object
   * @throws ConfigException if key is not a valid one in this Config
   */
  public Object get(Key key)
  throws ConfigException {
    // Instructions run in order on a shared stack; the result is the first stack element. Mode 0
    // uses the shared cache.
    List instructions = source.instructions(key);
    ArrayList stack = new ArrayList();
    Iterator it = instructions.iterator();
    while (it.hasNext()) {
      Instruction ins = (Instruction) it.next();
      try {
        ins.execute(stack, storage, 0);
      }
      catch (ConfigException ex) {
        // Error details are printed before rethrowing. Runtime errors are wrapped so callers only
        // see ConfigException.
        System.err.println("instructions = " + instructions);
        System.err.println("source = " + ins);
        ex.printStackTrace();
        throw ex;
      }
      catch (RuntimeException ex) {
        System.err.println("instructions = " + instructions);
        System.err.println("source = " + ins);
        ex.printStackTrace();
        throw new ConfigInsnException(ex);
      }
    }
    // A null result is allowed only when the key's metadata does not mark the entry as required.
    Object rc = stack.get(0);
    if (rc == null) {
      Entry e = getMetadata(key);
      if (e.required())
        throw new ConfigRequiredElementsMissingException(key);
    }
    return rc;
  }
  // get()

  /**
   * Gets Object value of the requested key (as constructed).
   * The null value is equivalent to null entry in the
   * underlying source.
   * This method is used to get data without any Controller intervention.
   *
   * @param key a Config key
   * @return Object the raw Object repressentation
   * @throws ConfigException if key is not a valid one in this Config
   */
  public Object getRaw(Key key)
  throws ConfigException {
    List instructions = source.instructions(key);
    ArrayList stack = new ArrayList();
    Iterator it = instructions.iterator();
    while (it.hasNext()) {
      Instruction ins = (Instruction) it.next();
      // starts with new storage, so the execution is not cached
      try {
        // Mode 1 with a fresh map, so results are neither read from nor written to the shared
        // cache.
        ins.execute(stack, new HashMap(), 1);
      }
      catch (ConfigException ex) {
        System.err.println("source = " + ins);
        ex.printStackTrace();
        throw ex;
      }
    }
    Object rc = stack.get(0);
    if (rc == null) {
      Entry e = getMetadata(key);
      if (e.required())
        throw new ConfigRequiredElementsMissingException(key);
    }
    return rc;
  }
  // getRaw()

  /**
   * Gets value of the requested key ( as constructed).
   * This method is used to get data without cache.
   *
   * @param key a Config key
   * @param paramsValues the key arguments
   * @return Object
   * @throws ConfigException if key is not a valid one in this Config
   */
  public Object getUncached(Key key, Object paramsValues)
  throws ConfigException {
    Key akey = makeKey(key, paramsValues);
    return getUncached(akey);
  }

  /**
   * Gets value of the requested key ( as constructed).
   * This method is used to get data without cache.
   *
   * @param key a Config key
   * @return Object
   * @throws ConfigException if key is not a valid one in this Config
   */
  public Object getUncached(Key key)
  throws ConfigException {
    List instructions = source.instructions(key);
    ArrayList stack = new ArrayList();
    Iterator it = instructions.iterator();
    while (it.hasNext()) {
      Instruction ins = (Instruction) it.next();
      // starts with new storage
      try
      {
        ins.execute(stack, new HashMap(), 0);
      }
      catch (ConfigException ex) {
        throw ex;
      }
      catch (RuntimeException ex) {
        throw new ConfigInsnException(ex);
      }
    }
    Object rc = stack.get(0);
    if (rc == null) {
      Entry e = getMetadata(key);
      if (e.required())
        throw new ConfigRequiredElementsMissingException(key);
    }
    return rc;
  }
  // getUncached()

  /**
   * Validates config system for key.
   *
   * @param key the key into this Config
   * @throws ConfigException if key is not a valid one in this Config
   */
  public void validate(Key key)
  throws ConfigException {
    List instructions = source.instructions(key);
    ArrayList stack = new ArrayList();
    HashMap storage = new HashMap();
    Iterator it = instructions.iterator();
    while (it.hasNext()) {
      Instruction ins = (Instruction) it.next();
      try {
        // the last instruction runs in validation mode
        ins.execute(stack, storage, it.hasNext() ? 0 : 2);
      }
      catch (ConfigException ex) {
        System.err.println("source = " + ins);
        ex.printStackTrace();
        throw ex;
      }
    }
  }
  // validate()

  /**
   * Gets the Key of the requested key from the source.
   *
   * @return Key
   * @throws ConfigException if key is not a valid one in this Config
   */
  public Key getKey(Key key)
  throws ConfigException {
    return source.getKey(key);
  }
  // getKey()

  /**
   * Gets the list of keys for an array indexed from a <code>Key</code>.
   *
   * @return List
   * @throws ConfigException if key is not a valid one in this Config
   */
  public Object getChildrenKeys(Key key)
  throws ConfigException {
    return source.getChildrenKeys(key);
  }
  // getChildrenKeys()

  /**
   * Gets the value of the requested config requested key using parameterized keys.
   * @return Object
   * @throws ConfigException if key is not a valid one in this Config
   */
  public Object get(Key key, Object paramsValues)
  throws ConfigException {
    Key akey = makeKey(key, paramsValues);
    return get(akey);
  }

  public Entry getMetadata(Key key) throws ConfigException {
    return source.getMetadata(key);
  }

  /**
   * Saves configuration data to config store
   *
   * @throws ConfigException if save fails
   */
  public void save(int revision)
  throws ConfigException {
    if (getConfigStore() != null)
      cs.save(appName, source, revision);
    else
      throw new ConfigNoServiceException(this);
  }
  // save()

  /**
   * Saves configuration data to config store
   *
   * @throws ConfigException if save fails
   */
  public void save(Source source, int revision)
  throws ConfigException {
    if (getConfigStore() != null)
      cs.save(appName, source, revision);
    else
      throw new ConfigNoServiceException(this);
  }

  /**
   * An array becomes a list of key arguments; anything else becomes one argument through toString.
   * A null paramsValues throws NullPointerException.
   */
  protected Key makeKey(Key key, Object paramsValues) {
    Key akey = null;
    if (paramsValues.getClass().isArray())
      akey = new Key(key, (Object[])paramsValues);
    else
      akey = new Key(key, paramsValues.toString());
    return akey;
  }

  /**
   * Method to create an XML representation for a String object.
   * Generates the XML Wrapper for the given Key and data segment.  In doing so,
   * the complete tree representation is created using the config handle and
   * the given Key.  The code creates a complete tree using this info so that
   * the data can be merged into the configuration source properly.
   * @throws ConfigException if the data does not parse or
   * the metadata lookup fails for any reason
   */
  public String buildXMLWrapper(Key key, String data) throws ConfigException {
    // Builds the element path for key. For key a.b[x] with b named: <root><a><b
    // name="x">data</b></a></root>.
    if (key == null) {
      // no key: the data is used unwrapped
      return data;
    }
    // build wrapper
    String prefix = "<root>";
    String suffix = "</root>";
    Iterator pathIt = key.pathIterator();
    Iterator argsIt = key.argsIterator();
    String full = "";
    Key x = new Key(full);
    Entry e = getMetadata(x);
    String nodeName = null;
    while (pathIt.hasNext()) {
      Object pathElement = pathIt.next();
      // A null path element stands for an argument slot. It uses the last node name and the
      // metadata kind of the path so far.
      if (pathElement == null) {
        String arg = null;
        if (argsIt.hasNext()) {
          arg = XMLUtil.escapeXML((String) argsIt.next());
          full += "[" + arg + "]";
          if (e.kind() == Entry.MAP) {
            // named entry
            prefix += "<" + nodeName + " name=\"" + arg + "\">";
          }
          else if (e.kind() == Entry.LIST) {
            // indexed entry
            prefix += "<" + nodeName + " index=\"" + arg + "\">";
          }
          else {
            // Only kinds 1 (named) and 2 (indexed) can take an argument; any other kind, or a
            // missing argument, is a bad key.
            throw new ConfigKeyException(x);
          }
          suffix = "</" + nodeName + ">" + suffix;
        }
        else {
          throw new ConfigKeyException(x);
        }
      }
      else {
        if (full.length() > 0) {
          full += ".";
        }
        nodeName = pathElement.toString();
        full += nodeName;
      }
      x = new Key(full);
      e = getMetadata(x);
      if (pathElement == null) {
        nodeName = null;
      }
      else if (e.kind() == Entry.NODE) {
        if (nodeName != null && nodeName.length() > 0) {
          prefix += "<" + nodeName + ">";
          suffix = "</" + nodeName + ">" + suffix;
          nodeName = null;
        }
      }
    }
    data = prefix + data + suffix;
    return data;
  }

  /**
   * Method to get a string from configuration source given a Key object.
   *
   * @param key, a Key object
   * @throws ConfigException when there is a configuration problem
   */
  public String getString(Key key) throws ConfigException {
    return getSource().getString(key);
  }

  /**
   * Returns true if the entry exists in the data model.
   *
   * @param key a Key object
   * @return rc, a boolean value
   */
  public boolean exists(Key key) throws ConfigException {
    return getSource().exists(key);
  }

  /**
   * Method to set synchronization point
   */
  public void setSynchPoint(int revision) {
  }

  /**
   * Method to determine if the current snapshot is the most recent version.
   *
   * @throws ConfigException if no config store is set
   * @return true if this is the same as what is in the config store
   */
  public boolean isCurrentVersion() throws ConfigException {
    // With a store set, a null source id counts as current.
    boolean rc = true;
    String id = source.getId();
    if (getConfigStore() != null) {
      if (id != null)
        rc = cs.isCurrentVersion(appName, id);
    }
    else
      throw new ConfigNoServiceException(this);
    return rc;
  }
  // isCurrentVersion()

  /**
   * Method to validate the Config object.
   *
   * @throws ConfigException when there is a validation problem
   */
  public void validate() throws ConfigException {
    source.validate();
  }

  private ConfigStore getConfigStore() {
    return cs;
  }

  public void shutdown(Context context) throws TransportException {
    Execution.context().log().event(2, "CONFIG_SHUTDOWN", context.toString(),
      context.getUUID().toString(), Integer.toHexString(hashCode()));
    storage = null; source = null;
  }

  public boolean isShutdown() {
    return (storage == null) ? true : false;
  }

  // Revision Manager Support

  /**
   * Creates a FileTransferWrapper containing the bundle of content managed
   * by this service. May return null if no content applies.
   * @param rm revision manager to use to create bundle
   * @throws RevisionException if fails to create bundle.
   */
  public FileTransferWrapper createBundle(RevisionManager rm)
  throws RevisionException {
    FileTransferWrapper rc = null;
    String xml = null;
    try {
      // The stored XML is used first; if the stored file is empty, the in-memory source XML is
      // used.
      xml = cs.getSource(appName, -1).getXML();
    }
    catch (ConfigEmptyFileSourceException ex) {
      try {
        xml = source.getXML();
      }
      catch (ConfigException ex2) {
        ex.printStackTrace();
        throw new RevisionException(ex2);
      }
    }
    catch (ConfigException ex) {
      throw new RevisionException(ex);
    }
    int rv = rm.getRuntimeRevision();
    OutputStream os = rm.getBundleOutputStream("config", rv);
    DeflaterOutputStream dos = null;
    PrintWriter pw = null;
    boolean flag = false;
    try {
      // XML is written as UTF-8 and compressed at BEST_SPEED. installBundle reads it back with the
      // matching inflater and charset.
      dos = new DeflaterOutputStream(os,
        new Deflater(Deflater.BEST_SPEED));
      pw = new PrintWriter(new OutputStreamWriter(dos, "UTF-8"));
      pw.print(xml);
      pw.flush();
      flag = true;
    }
    catch (IOException ex) {
      throw new RevisionException(ex);
    }
    finally {
      try {
        if (dos != null) {
          // finish writes the rest of the compressed data before the stream is handed back. flag
          // tells closeBundleOutputStream whether the write succeeded.
          dos.finish();
          os.flush();
          rc = rm.closeBundleOutputStream(os, flag);
        }
      }
      catch (IOException ex) {
        System.out.println(ex.toString());
        try {
          os.close();
        }
        catch (IOException ex2) {
        }
        throw new RevisionException(ex);
      }
    }
    return rc;
  }

  /**
   * Method called to install the bundle as content of this service.
   * @param rm revision manager to use to create bundle
   * @throws RevisionException if fails to install bundle.
   */
  public void installBundle(RevisionManager rm, int _rev, FileTransferWrapper ftw)
  throws RevisionException {
    BufferedReader br = null;
    StringBuffer buf = new StringBuffer();
    try {
      br = new BufferedReader(new InputStreamReader(new InflaterInputStream(
        ftw.getInputStream()), "UTF-8"));
      char[] cbuf = new char[4096];
      int count;
      while ((count = br.read(cbuf, 0, cbuf.length)) >= 0)
        buf.append(cbuf, 0, count);
      // The bundle is read fully before the store check, so a missing store fails only after
      // reading.
      if (getConfigStore() == null)
        throw new ConfigNoServiceException(this);
      cs.save(appName, new StringSource(buf.toString(), source.getRoot()), _rev);
    }
    catch (TransportException ex) {
      throw new RevisionException(ex);
    }
    catch (ConfigException ex) {
      throw new RevisionException(ex);
    }
    catch (IOException ex) {
      throw new RevisionException(ex);
    }
    finally {
      try {
        if (br != null)
          br.close();
      }
      catch (IOException ex) {
      }
    }
  }

  /**
   * Return name for logging.
   */
  public String toString() {
    return super.toString()
      + "(" + appName + ")";
  }

  public static ConfigStore localConfigStore(File baseDir) {
    return new FileConfigStore(baseDir);
  }

  /**
   * Refresh config only when the last applied config is different from the one to be applied.
   */
  public void refreshConfig() throws ConfigException {
    ConfigStore configStore = Instance.getInstance().getConfigStore();
    Source appSource = null;
    try {
      appSource = configStore.getSource(appName, -1);
    } catch(ConfigException e) {
      Execution.context().log().event(2, "Config.java unsuccessfully get config source. " + e.getMessage());
    }
    
    // The source is replaced only when the stored id differs; a failed lookup leaves the current
    // source and store as they are.
    if (appSource != null && (source == null || !appSource.getId().equals(source.getId()))) {
      Execution.context().log().event(2, "Config.java refresh config.");
      cs = configStore;
      source = appSource;
      if (storage != null)
        storage.clear();
    }
  }

}
