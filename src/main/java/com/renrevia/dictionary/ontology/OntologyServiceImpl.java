/*
 * Serves ontology data, matchers and traversals for each domain list. The constructor builds a
 * data manager over the domain lists, registers each traversal a second time under each of its
 * alias names, and resets the file cache's data store map. Each request resolves either a key or
 * the current request to a domain list name. Data comes from the data manager, while matchers are
 * built lazily from per-language prototypes, given that data and cached by name. rundown, which
 * shutdown also calls, drops every reference, so the service cannot be used afterwards.
 */
package com.renrevia.dictionary.ontology;

import com.renrevia.dictionary.DomainListServiceAdapter;
import com.renrevia.dictionary.ontology.data.OntologyData;
import com.renrevia.dictionary.ontology.data.OntologyDataManager;
import com.renrevia.dictionary.ontology.match.Matchers;
import com.renrevia.dictionary.ontology.match.OntologyMatcher;
import com.renrevia.dictionary.ontology.traverse.Traversal;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.impl.FileCacheStorageStrategy;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OntologyServiceImpl extends DomainListServiceAdapter
                                 implements OntologyService, ServiceLifecycle {
  private final static String __ident = "$Revision: 1.3.2.4 $";

  Map _traversals;
  Map _matchers;
  Matchers _matcherPrototypes;
  OntologyDataManager _dataManager;
  boolean isShutdown = false;

  @SuppressWarnings("unchecked")
  public OntologyServiceImpl(final boolean languageMode,
                             final Matchers matcherPrototypes,
                             final Map traversals,
                             final Map domainLists)
                             throws OntologyException
  {
    super(domainLists);
    _dataManager = new OntologyDataManager(domainLists, languageMode);
    _matchers = Collections.synchronizedMap(new THashMap());
    _matcherPrototypes = matcherPrototypes;
    _traversals = traversals;
    // Aliases are gathered in a separate map first, because putting entries into _traversals while
    // iterating its values view could invalidate the iterator. The caller's map itself gains the
    // alias entries, and an alias equal to an existing name replaces that entry.
    Map temp = new THashMap();
    Iterator i = _traversals.values().iterator();
    while(i.hasNext()) {
      Traversal t = (Traversal)i.next();
      List akas = t.getAKAs();
      if (akas != null) {
        for(int j=0; j<akas.size(); j++){
          temp.put(akas.get(j), t);
        }
      }
    }
    _traversals.putAll(temp);

    FileCacheStorageStrategy fileCacheStorageStrategy = new FileCacheStorageStrategy(null);
    fileCacheStorageStrategy.resetDataStoreMap();

  }

  public OntologyData getData(final String domainListKey) throws OntologyException {
    return _dataManager.getData(getDomainList(domainListKey));
  }

  /**
   * Uses the list's own name directly, without resolving it through getDomainList.
   */
  public OntologyData getData(final DomainList dl) throws OntologyException {
    return _dataManager.getData(dl.getName());
  }

  public OntologyData getData() throws OntologyException {
    return getData(getDomainListFromRequest());
  }
  
  public OntologyDataManager getDataManager() {
	  return _dataManager;
  }

  public OntologyMatcher getMatcher() throws OntologyException {
    return getMatcher(getDomainListFromRequest());
  }

  public OntologyMatcher getMatcher(final String domainListKey) throws OntologyException {
  // The cache key is the resolved name, so different keys that resolve to the same domain list
  // share one matcher.
  String domainList = getDomainList(domainListKey);
  return getMatcher(domainList, _dataManager.getData(domainList));
}

  /**
   * Matchers are cached per domain list in a synchronized map; concurrent first calls may each
   * build one and the last put wins.
   */
  private OntologyMatcher getMatcher(String domainList, OntologyData data) throws OntologyException {
    OntologyMatcher matcher = (OntologyMatcher)_matchers.get(domainList);
    if (matcher == null) {
      try {
        Language l = Execution.context().domainDataService().getDomainListByName(domainList).getLanguage();
        // A domain list with no language gets the prototype registered under "default".
        String language = "default";
        if (l != null) {
          language = l.getName();
        }
          matcher = _matcherPrototypes.getMatcher(language);
          matcher.setData(data);
          _matchers.put(domainList, matcher);
      } catch (UserDataException e) {
        throw new OntologyException(e);
      }
    }
    return matcher;
  }

  /**
   * After this, the next getMatcher call for each domain list builds a new matcher over the data
   * the manager returns at that time.
   */
  public void resetMatcher() throws OntologyException {
    _matchers.clear();
  }
  
  public Traversal getTraversal(String name) throws OntologyException {
    return (Traversal)_traversals.get(name);
  }
  
  /**
   * After this, every method that uses these fields throws NullPointerException, so callers must
   * not use the service again.
   */
  public void rundown() {
    _dataManager = null;
    _traversals = null;
    _matchers = null;
    _matcherPrototypes = null;
  }
  
  //////////////////////////////////////////////////
  // ServiceLifecycle interface
  //////////////////////////////////////////////////
  public boolean isShutdown() {
    return isShutdown;
  }

  public void shutdown(Context context) throws TransportException {
    // The flag is set before the fields are cleared, so isShutdown already reports true while
    // rundown runs.
    isShutdown = true; 
    rundown();
  }
  // end ServiceLifecycle interface
}
