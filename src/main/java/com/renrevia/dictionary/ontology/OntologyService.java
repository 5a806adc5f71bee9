/*
 * Interface for ontology access per domain list: the data for a domain list, a matcher built over
 * that data, named traversals and the data manager. Its overloads pick the domain list by key, by
 * DomainList object or with no argument. resetMatcher discards the matchers built so far, and
 * rundown releases the service's resources.
 */
package com.renrevia.dictionary.ontology;

import com.renrevia.dictionary.DomainListService;
import com.renrevia.dictionary.ontology.data.OntologyData;
import com.renrevia.dictionary.ontology.data.OntologyDataManager;
import com.renrevia.dictionary.ontology.match.OntologyMatcher;
import com.renrevia.dictionary.ontology.traverse.Traversal;
import com.renrevia.userdata.domain.DomainList;

public interface OntologyService extends DomainListService {
  public OntologyData getData() throws OntologyException;
  public OntologyData getData(String domainListKey) throws OntologyException;
  public OntologyData getData(DomainList domainList) throws OntologyException;
  public OntologyDataManager getDataManager();
  
  public OntologyMatcher getMatcher() throws OntologyException;
  public OntologyMatcher getMatcher(String domainListKey) throws OntologyException;
  public void resetMatcher() throws OntologyException;
  
  public Traversal getTraversal(String key) throws OntologyException;

  public void rundown();
}
