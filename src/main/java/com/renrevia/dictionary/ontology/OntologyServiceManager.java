/*
 * Builds the ontology service from configuration. The "matcher" section becomes the per-language
 * matcher prototypes, and the "traversal" section supplies the named traversals. The
 * language-development and test-drive modes turn on the data manager's language mode, and a null
 * mode leaves it off. The ontology domain data cache is cleared before the service is constructed.
 */
package com.renrevia.dictionary.ontology;

import com.renrevia.dictionary.DictionaryServiceManagerAdapter;
import com.renrevia.dictionary.ontology.match.Matchers;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.RenreviaException;
import com.renrevia.userdata.domain.DomainDataServiceClient;

import java.util.Map;

public class OntologyServiceManager extends DictionaryServiceManagerAdapter {

  static {
    new String("$Id: OntologyServiceManager.java 42649 2012-06-18 16:26:55Z dev.builder@vcs.example $");
  }

  private static final String MATCHER = "matcher";
  private static final String TRAVERSAL = "traversal";

  protected Object newInstance(final DomainDataServiceClient client,
                               final Map                     domainLists, 
                               final Map                     config,
                               final ExecutionMode           mode)
                               throws RenreviaException
  {
    Matchers matchers = new Matchers((Map)config.get(MATCHER));
    // The traversal map is passed on as is, and the service adds its alias entries to this same
    // map.
    Map traversals = (Map)config.get(TRAVERSAL);

    boolean testMode = false;
    if (mode != null) {
      testMode = mode.equals(ExecutionMode.LANGUAGE_DEVELOPMENT) || mode.equals(ExecutionMode.TEST_DRIVE);
    }
    Execution.context().ontologyDomainDataService().clearCache(".");
    return new OntologyServiceImpl(testMode, matchers, traversals, domainLists);
  }
}
