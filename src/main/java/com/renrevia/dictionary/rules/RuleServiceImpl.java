/*
 * Serves rule, alias-list and profile lookups by delegating to the adapter's getAll, getByID and
 * getByName with the type keys "RULE", "ALIAS_LIST" and "PROFILE". The constructor indexes the
 * configured answer targets by their description. It also installs a client hook that sets each
 * loaded rule's language from its domain list and sorts the rules, and it registers the "facet"
 * comparable value type.
 */
package com.renrevia.dictionary.rules;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.DictionaryServiceAdapter;
import com.renrevia.dictionary.rules.bizrules.ComparableValueFactory;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.DomainDataServiceClient;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RuleServiceImpl
  extends DictionaryServiceAdapter
  implements RuleService
{
  static
  {
    new String("$Id: RuleServiceImpl.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
  }
  private static final String TARGET_DESCRIPTION = "description";

  private List _answerTargets;
  /**
   * Answer target maps keyed by their "description" value. Built once in the constructor.
   */
  private Map  _answerTargetMap;

  public RuleServiceImpl(DomainDataServiceClient client, Map domainLists, List answerTargets)
    throws DictionaryException
  {
    super(client, domainLists, true);

    _answerTargets = answerTargets;
    _answerTargetMap = new THashMap();

    // Each element must be a Map. When two targets share a description, the later one replaces the
    // earlier one in the index.
    for (int i = 0; i < _answerTargets.size(); i++)
    {
      Map m = (Map)_answerTargets.get(i);
      _answerTargetMap.put(m.get(TARGET_DESCRIPTION), m);
    }

    // Hook run for "RULE" data. The language is set on every rule before sorting, and the sorted
    // result from Sort.sortActionRules is what the hook returns to the client.
    client.setHook("RULE", 0, new DomainDataServiceClient.Hook()
    {
      public Object process(Object c, DomainList dl)
        throws UserDataException
      {
        try
        {
          List rules = (List)c;
          Language language = dl.getLanguage();
          for (int i = 0; i < rules.size(); i++)
          {
            ((ActionRule)rules.get(i)).setLanguage(language);
          }
          return Sort.sortActionRules(rules);
        }
        catch (DictionaryException e)
        {
          // Wrapped because process may only throw UserDataException.
          throw new UserDataException(e);
        }
      }
    });

    try
    {
      // The value class is registered by name. Any failure here makes the whole construction fail
      // with a DictionaryException.
      ComparableValueFactory.registerType("facet", "com.renrevia.dictionary.rules.bizrules.FacetValue");
    }
    catch (Exception ex)
    {
      throw new DictionaryException(ex);
    }
  }

  public List getAnswerTargets()
  {
    return _answerTargets;
  }

  /**
   * Two-step lookup, target by description and then attribute within it. For example, a target
   * {description: "support", rank: 3} gives 3 for ("support", "rank").
   */
  public Object getAnswerTargetAttribute(String purpose, String attribute)
  {
    Map m = (Map)_answerTargetMap.get(purpose);
    return m.get(attribute);
  }

  public Iterator getRules()
    throws DictionaryException
  {
    // Calls without a domain-list key go to the adapter's key-less forms, and each keyed overload
    // passes the key straight through.
    return getAll("RULE");
  }

  public Iterator getRules(String domainListKey)
    throws DictionaryException
  {
    return getAll("RULE", domainListKey);
  }

  public ActionRule getRuleByID(String id)
    throws DictionaryException
  {
    return (ActionRule)getByID("RULE", id);
  }

  public ActionRule getRuleByName(String name)
    throws DictionaryException
  {
    return (ActionRule)getByName("RULE", name);
  }

  public ActionRule getRuleByName(String name, String domainListKey)
    throws DictionaryException
  {
    return (ActionRule)getByName("RULE", name, domainListKey);
  }

  public Iterator getAliasLists()
    throws DictionaryException
  {
    return getAll("ALIAS_LIST");
  }

  public Iterator getAliasLists(String domainListKey)
    throws DictionaryException
  {
    return getAll("ALIAS_LIST", domainListKey);
  }

  public AliasList getAliasListByID(String id)
    throws DictionaryException
  {
    return (AliasList)getByID("ALIAS_LIST", id);
  }

  public AliasList getAliasListByName(String name)
    throws DictionaryException
  {
    return (AliasList)getByName("ALIAS_LIST", name);
  }

  public AliasList getAliasListByName(String name, String domainListKey)
    throws DictionaryException
  {
    return (AliasList)getByName("ALIAS_LIST", name, domainListKey);
  }

  public Iterator getProfiles()
    throws DictionaryException
  {
    return getAll("PROFILE");
  }

  public Iterator getProfiles(String domainListKey)
    throws DictionaryException
  {
    return getAll("PROFILE", domainListKey);
  }

  public Profile getProfileByID(String id)
    throws DictionaryException
  {
    return (Profile)getByID("PROFILE", id);
  }

  public Profile getProfileByName(String name)
    throws DictionaryException
  {
    return (Profile)getByName("PROFILE", name);
  }

  public Profile getProfileByName(String name, String domainListKey)
    throws DictionaryException
  {
    return (Profile)getByName("PROFILE", name, domainListKey);
  }

  /**
   * Command-line listing: prints each rule's name and recency weight from the current execution
   * context's rule service.
   */
  public static final void main(String[] args)
    throws Exception
  {
    RuleService rules = Execution.context().rules();
    Iterator i = rules.getRules();
    while (i.hasNext())
    {
      ActionRule rule = (ActionRule)i.next();
      System.out.println(rule.getName() + " " + rule.getRecencyWeight());
    }
  }
}
