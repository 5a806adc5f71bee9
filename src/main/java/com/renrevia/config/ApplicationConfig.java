package com.renrevia.config;

import com.renrevia.config.sources.CopySource;
import com.renrevia.config.sources.URLSource;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;

import java.net.URL;

/**
 * Abstraction for XML configuration storage
 *
 * This class represents a specialization of the Config class for providing
 * configuration data of a named application.
 *
 * @see Config
 * @see ConfigStore
 * @see Source
 */
public class ApplicationConfig extends Config {
  private static final long serialVersionUID = 8100L;
  
  /**
   * Constructs an instance of the ApplicationConfig class.
   * @param appName The name of the application that this Config represents
   * @param url The URL of the XML data to be personalized
   */
  public ApplicationConfig(String appName, URL url)
  throws ConfigException {
    this(appName, new URLSource(url));
  }
  
  /**
   * Constructs an instance of the Config class.
   * @param appName The name of the application that this Config represents
   * @param source The Source of the XML data to be personalized
   */
  public ApplicationConfig(String appName, Source source)
  throws ConfigException {
    super(source);
    this.appName = appName;
  }
  
  /**
   * Construct a ApplicationConfig object based on the specified 
   * Config object.
   * 
   * @param src, the Config object to copy
   * @throws ConfigException, when there is a configuration problem
   */
  public ApplicationConfig(Config src)
  throws ConfigException {
    // Copy constructor: the source is wrapped in a CopySource, while the config store is shared
    // with the original.
    Source srcSource = src.getSource();
    source = new CopySource(srcSource);
    cs = src.cs;
    appName = src.appName;
    // Cached results are copied over, so the new config starts with the same cache as src.
    storage.clear();
    storage.putAll(src.storage);
  }
  
  /**
   * Constructs a new ApplicationConfig with this config plus the wrapped
   * data merged in.
   * 
   * @param key, a Key object
   * @param data, the data to merge
   * @return Config, a Config object
   * @throws ConfigException, when there is a configuration problem
   */
  public Config update(Key key, String data) throws ConfigException {
	  // Merges into a copy, so this config stays unchanged; the result is an ApplicationConfig,
	  // which keeps appName.
	  Config rc = new ApplicationConfig(this);
	  rc.merge(key, data);
	  return rc;
  }

  public void shutdown(Context context) throws TransportException {
    Log log = Execution.context().log();
    log.event(2, "APPLICATION_CONFIG_SHUTDOWN", context.toString(),
      context.getUUID().toString(), Integer.toHexString(hashCode()));
    log.rundown();
    // After this, isShutdown reports true and any method using source or storage fails with
    // NullPointerException.
    storage = null; source = null;
  }
}
