/*
 * Names a variable and an alias list for a glossary answer, with "glossary" as the default alias
 * list. Both values convert to and from a map layered over the AnswerSource entries.
 */
package com.renrevia.dictionary.rules.userdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GlossaryAnswerSource
  extends AnswerSource
{
  private static final long serialVersionUID = 8100L;
  private static final String VARIABLE_STRING = "variable";
  private static final String ALIAS_STRING = "alias";
  private static final String GLOSSARY_STRING = "glossary";
  private String variable;
  private String aliasList;

  public GlossaryAnswerSource()
  {
  }

  public GlossaryAnswerSource(String _variable)
  {
    this(_variable, "glossary");
  }

  /**
   * Both null and empty alias lists become "glossary" here, and the one-argument constructor
   * relies on this default.
   */
  public GlossaryAnswerSource(String _variable, String _aliasList)
  {
    this.variable = _variable;
    this.aliasList = _aliasList;
    if ((this.aliasList == null) || (this.aliasList.equals("")))
      this.aliasList = "glossary";
  }

  public String getType()
  {
    return "GLOSSARY_ANSWERSOURCE";
  }

  public String getVariable()
  {
    return this.variable;
  }

  public void setVariable(String value) {
    this.variable = value;
  }

  public String getAliasList() {
    return this.aliasList;
  }

  /**
   * Only null is replaced by "glossary" here. An empty string, whether set directly or read from a
   * map, stays empty.
   */
  public void setAliasList(String value) {
    this.aliasList = value;
    if (this.aliasList == null)
      this.aliasList = "glossary";
  }

  public Map createMap() {
    Map map = new HashMap();
    map.putAll(super.createMap());
    map.put("variable", getVariable());
    map.put("alias", getAliasList());
    return map;
  }

  public void fillinValuesFromMap(Map map)
  {
    super.fillinValuesFromMap(map);
    String var = (String)map.get("variable");
    setVariable(var);
    String alias = (String)map.get("alias");
    setAliasList(alias);
  }

  /**
   * A null variable adds a null element. The alias list is also null after the no-argument
   * constructor until it is set.
   */
  public Set getTextStrings()
  {
    HashSet set = new HashSet();
    set.add(getVariable());
    set.add(getAliasList());
    return set;
  }
}
