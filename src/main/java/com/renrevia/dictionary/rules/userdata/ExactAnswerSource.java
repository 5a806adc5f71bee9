/*
 * Holds a fixed answer made of a title, the answer text and custom link text, convertible to and
 * from a map on top of the AnswerSource entries.
 */
package com.renrevia.dictionary.rules.userdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ExactAnswerSource
  extends AnswerSource
{
  private static final long serialVersionUID = 8100L;
  private static final String ANSWER_STRING = "answer";
  private static final String TITLE_STRING = "title";
  private static final String LINK_STRING = "link";

  private String _answer;
  private String _title;
  private String _customLinkText;

  public ExactAnswerSource()
  {
  }

  /**
   * Arguments come in the order title, answer, link, which differs from the order in which the
   * fields are declared.
   */
  public ExactAnswerSource(String title, String answer, String link)
  {
    this._answer = answer;
    this._title = title;
    this._customLinkText = link;
  }

  public String getType()
  {
    return "EXACT_ANSWER_ANSWERSOURCE";
  }

  public String getAnswer()
  {
    return this._answer;
  }

  public String getTitle()
  {
    return this._title;
  }

  public String getCustomLinkText()
  {
    return this._customLinkText;
  }

  public void setAnswer(String value) {
    this._answer = value;
  }
  public void setTitle(String value) {
    this._title = value;
  }
  public void setCustomLinkText(String value) {
    this._customLinkText = value;
  }

  public Map createMap() {
    Map map = new HashMap();
    map.putAll(super.createMap());
    map.put("answer", getAnswer());
    map.put("title", getTitle());
    map.put("link", getCustomLinkText());
    return map;
  }

  /**
   * Each of the three keys is applied unconditionally, so any missing key clears its field to
   * null.
   */
  public void fillinValuesFromMap(Map map)
  {
    super.fillinValuesFromMap(map);
    String answer = (String)map.get("answer");
    setAnswer(answer);
    String title = (String)map.get("title");
    setTitle(title);
    String link = (String)map.get("link");
    setCustomLinkText(link);
  }

  /**
   * All three strings are returned; equal ones merge, and a null field appears as a null element.
   */
  public Set getTextStrings()
  {
    HashSet set = new HashSet();
    set.add(getTitle());
    set.add(getAnswer());
    set.add(getCustomLinkText());
    return set;
  }
}
