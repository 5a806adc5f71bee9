/*
 * Lookup contract for rule data. Action rules, alias lists and profiles can each be listed,
 * fetched by id, or fetched by name, with optional domain-list-key overloads. Answer targets are
 * exposed as a list and by attribute.
 */
package com.renrevia.dictionary.rules;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.DomainListService;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.dictionary.rules.userdata.Profile;

import java.util.Iterator;
import java.util.List;

public interface RuleService
  extends DomainListService
{

  List        getAnswerTargets            ();

  /**
   * Returns one attribute of the answer target identified by the first argument. The
   * implementation matches that argument against each target's description.
   */
  Object      getAnswerTargetAttribute    (String name, String attr);

  Iterator    getRules                    ()
    throws DictionaryException;

  /**
   * Overloads taking domainListKey limit the lookup to that domain list.
   */
  Iterator    getRules                    (String domainListKey)
    throws DictionaryException;

  ActionRule    getRuleByID                (String id)
    throws DictionaryException;

  ActionRule    getRuleByName              (String name)
    throws DictionaryException;

  ActionRule    getRuleByName              (String name, String domainListKey)
    throws DictionaryException;

  Iterator    getAliasLists               ()
    throws DictionaryException;

  Iterator    getAliasLists               (String domainListKey)
    throws DictionaryException;

  AliasList   getAliasListByID            (String id)
    throws DictionaryException;

  AliasList   getAliasListByName          (String name)
    throws DictionaryException;

  AliasList   getAliasListByName          (String name, String domainListKey)
    throws DictionaryException;

  Iterator    getProfiles                 ()
    throws DictionaryException;

  Iterator    getProfiles                 (String domainListKey)
    throws DictionaryException;

  Profile   getProfileByID                (String id)
    throws DictionaryException;

  Profile   getProfileByName              (String name)
    throws DictionaryException;

  Profile   getProfileByName              (String name, String domainListKey)
    throws DictionaryException;
}
