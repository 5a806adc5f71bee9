/*
 * Factory that builds the rule service. It pulls the answer-target list from the configuration
 * entry "answer-purpose" and hands it, along with the client and domain lists, to RuleServiceImpl.
 */
package com.renrevia.dictionary.rules;

import com.renrevia.dictionary.DictionaryServiceManagerAdapter;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.RenreviaException;
import com.renrevia.userdata.domain.DomainDataServiceClient;

import java.util.List;
import java.util.Map;

public class RuleServiceManager
  extends DictionaryServiceManagerAdapter
{
  static
  {
    new String("$Id: RuleServiceManager.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
  }

  private static final String TARGETS = "answer-purpose";

  public RuleServiceManager()
  {
  }

  protected Object newInstance(DomainDataServiceClient client, Map domainLists,
                               Map config, ExecutionMode mode)
    throws RenreviaException
  {
    // The value must be a List of Maps that each have a "description" entry, since RuleServiceImpl
    // indexes targets by it.
    List answerTargets = (List)config.get(TARGETS);
    return new RuleServiceImpl(client, domainLists, answerTargets);
  }
}
