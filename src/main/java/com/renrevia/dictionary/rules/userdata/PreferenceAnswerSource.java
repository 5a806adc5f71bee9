/*
 * Holds a single preference name and value pair, convertible to and from a map over the
 * AnswerSource entries; it reports no text strings.
 */
package com.renrevia.dictionary.rules.userdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreferenceAnswerSource
  extends AnswerSource
{
  private static final long serialVersionUID = 8100L;
  private static final String PREFERENCE_NAME_STRING = "preference_name";
  private static final String PREFERENCE_VALUE_STRING = "preference_value";

  private String _preference_name;

  private String _preference_value;

  public PreferenceAnswerSource()
  {
  }

  public PreferenceAnswerSource(String preference_name, String preference_value)
  {
    this._preference_name = preference_name;
    this._preference_value = preference_value;
  }

  public String getType()
  {
    return "PREFERENCE_ANSWERSOURCE";
  }

  public String getPreferenceName()
  {
    return this._preference_name;
  }

  public String getPreferenceValue()
  {
    return this._preference_value;
  }

  public void setPreferenceName(String s)
  {
    this._preference_name = s;
  }

  public void setPreferenceValue(String s)
  {
    this._preference_value = s;
  }

  /**
   * The keys match those read in fillinValuesFromMap, so a map produced here restores both fields.
   */
  public Map createMap() {
    Map map = new HashMap();
    map.putAll(super.createMap());
    map.put("preference_name", getPreferenceName());
    map.put("preference_value", getPreferenceValue());
    return map;
  }

  /**
   * Both keys are applied unconditionally, so a missing key sets that field to null.
   */
  public void fillinValuesFromMap(Map map)
  {
    super.fillinValuesFromMap(map);
    setPreferenceName((String)map.get("preference_name"));
    setPreferenceValue((String)map.get("preference_value"));
  }

  /**
   * Neither the name nor the value is included, and each call returns a new empty set.
   */
  public Set getTextStrings() {
    return new HashSet();
  }
}
