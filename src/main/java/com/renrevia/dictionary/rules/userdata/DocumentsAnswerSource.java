/*
 * Holds the settings for answering from a document collection: an iml query, the collection name,
 * a result limit and a ranking switch. Its map conversion layers its own entries over those from
 * AnswerSource.
 */
package com.renrevia.dictionary.rules.userdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DocumentsAnswerSource
  extends AnswerSource
{
  private static final long serialVersionUID = 8100L;
  private static final String IML_STRING = "iml";
  private static final String USERANKING_STRING = "use_ranking";
  private static final String MAXRESULTS_STRING = "max_results";
  private static final String COLLECTION_STRING = "collection";

  private String _iml;
  /**
   * Starts at 0, with _use_ranking at false, until a constructor, setter or map sets it.
   */
  private int _max_results;
  private boolean _use_ranking;
  private String _collection;

  public DocumentsAnswerSource()
  {
  }

  public DocumentsAnswerSource(String iml, boolean use_ranking, int max_results, String collection)
  {
    this._iml = iml;
    this._use_ranking = use_ranking;
    this._max_results = max_results;
    this._collection = collection;
  }

  public String getType()
  {
    return "DOCUMENTS_ANSWERSOURCE";
  }

  public String getIML()
  {
    return this._iml;
  }

  public int getMaxResults()
  {
    return this._max_results;
  }

  public boolean getUseRanking()
  {
    return this._use_ranking;
  }

  public String getCollection()
  {
    return this._collection;
  }

  public void setIML(String value)
  {
    this._iml = value;
  }

  public void setUseRanking(boolean value)
  {
    this._use_ranking = value;
  }

  public void setMaxResults(int value)
  {
    this._max_results = value;
  }

  public void setCollection(String value)
  {
    this._collection = value;
  }

  /**
   * The ranking flag and the limit are boxed so they round-trip through fillinValuesFromMap, which
   * reads the same four keys.
   */
  public Map createMap() {
    Map map = new HashMap();
    map.putAll(super.createMap());
    map.put("iml", getIML());
    map.put("collection", getCollection());
    map.put("use_ranking", getUseRanking() ? Boolean.TRUE : 
      Boolean.FALSE);
    map.put("max_results", new Integer(getMaxResults()));
    return map;
  }

  /**
   * iml and collection become null when their keys are missing, but ranking and max results then
   * stay unchanged. For example, a map holding only "iml" leaves a prior limit of 10 in place.
   */
  public void fillinValuesFromMap(Map map)
  {
    super.fillinValuesFromMap(map);
    String iml = (String)map.get("iml");
    setIML(iml);
    String collection = (String)map.get("collection");
    setCollection(collection);
    Boolean bUseRanking = (Boolean)map.get("use_ranking");

    if (bUseRanking != null) {
      setUseRanking(bUseRanking.booleanValue());
    }
    Integer iMax = (Integer)map.get("max_results");
    if (iMax != null)
      setMaxResults(iMax.intValue());
  }

  /**
   * Only the iml query counts as text; the collection name is left out, and a null iml gives a set
   * holding null.
   */
  public Set getTextStrings()
  {
    HashSet set = new HashSet();
    set.add(getIML());
    return set;
  }
}
