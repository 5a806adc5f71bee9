/*
 * Wraps one glossary term and its definition as a single result with a fixed score of 1.0.
 * generateGIML renders it as a dictionary answer whose summary holds the term as a text title and
 * the definition as a code excerpt. getResultText gives "term: definition".
 */
package com.renrevia.response;

import com.renrevia.infra.Execution;
import com.renrevia.request.RequestContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlossaryResult extends SingletonResultList
  implements Serializable, ILogConstants
{
/**
   * Serialization ID
   */
  private static final long serialVersionUID = 8100L;

  public static final String RESULT_TYPE = "Glossary"; 

  private String _term = null;
  private String _definition = null;

  static
  {
    String id = "$Id: GlossaryResult.java 42649 2012-06-18 16:26:55Z developer@vcs.example $";
  }

  public GlossaryResult (String term, String definition)
  {
    _term = term;
    _definition = definition;
    // _score is inherited; setting it here gives every glossary entry a score of 1.0.
    _score = 1.;
  }

  public String getResultType()
  {
    return RESULT_TYPE;
  }

  public String getResultText()
  {
    return getTerm()+": "+getDefinition();
  }

  public void logAnswerInfo(String responsePurpose)
  {
    // Logs a RESPONSE_ALL event at level 2, with the last four slots left null.
    Execution.context().log().event(2, "RESPONSE_ALL", new Object[] { 
      responsePurpose, getResultType(), ""+_id, new Double(getScore()), null, null, null, null });
  }

  public String getTerm()
  {
    return _term;
  }

  public String getDefinition()
  {
    return _definition;
  }

  public Element generateGIML(RequestContext rc)
  {
    List sumchildren = new ArrayList(2);
    Element titleElement = Element.getSingleElement("title", "type", "text", getTerm());
    Element excerptElement = Element.getSingleElement("excerpt", "type", "code", getDefinition());
    sumchildren.add(titleElement);
    sumchildren.add(excerptElement);
    Element summaryElement = new Element("summary", null, sumchildren);

    List children = Element.getSingleList(summaryElement);
    Map attrMap = new HashMap();
    attrMap.put("type", "dictionary");
    // The score is stored as a Double object and answer_id as the inherited id in text form.
    attrMap.put("score", new Double(getScore()));
    attrMap.put("answer_id", ""+_id);

    return new Element("answer", attrMap, children);
  }
}
