package com.renrevia.content;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility library for <code>DocumentFilter</code> object lookup.
 */
public class DocumentFilterUtils implements IContentLogConstants {
  
  private final static Key FILTER_KEY = new Key("choices.simpleDocumentFilter");
  
  /**
   * Returns the keys of the configured simple document filters.
   * @return a list of the keys of the configured document filter map.
   */
  public static List getConfiguredSimpleDocumentFilters() {
    // Any failure to read the config still leaves an empty list for the caller, never null.
    List filters = new ArrayList();
    
    try {
      filters.addAll(getConfiguredFiltersMap().keySet());
    } catch (ConfigException ex) {
      // A failed lookup is logged and swallowed, so callers see no filters instead of an
      // exception.
      Execution.context().log().event(LOG_FATAL, "CONFIG_DOCUMENT_FILTER_FAILED", ex);      
    }
    
    return filters;
  }
  
  public static Map getConfiguredFiltersMap() throws ConfigException {
    // The cast assumes the configured value at this key is a map keyed by filter name. A null
    // result would make the keySet call above throw.
    return (Map)Execution.context().config().get(FILTER_KEY);
  }
}
