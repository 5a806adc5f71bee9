/*
 * Keeps one request's result lists grouped by purpose, together with the paging state used to show
 * them a page at a time: the current page per purpose, the start position of each page, the ids of
 * unused results and a stored count per purpose. A result id packs the purpose's index in the
 * override-sorted purpose list into its top byte and the result's position into its low 24 bits.
 * getResult decodes that id, looks up the purpose's list and stamps the purpose and id onto the
 * result. Paging depends on call order: addBreak must record page starts before setPage,
 * pageResults, getStartPos and getEndPos can move past page 0. All state is written and read field
 * by field through Externalizable.
 */
package com.renrevia.response;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.rules.RuleService;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.requestprocessor.IRequestNames;
import com.renrevia.infra.requestprocessor.RPLogEvents;

import gnu.trove.THashMap;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TObjectIntHashMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is used to hold the result sets.
 */
public class ResultState implements Externalizable, IRequestNames {
  static {
    new String("$Id: ResultState.java 42649 2012-06-18 16:26:55Z developer@scm.example $");
  }

  /**
   * Reference id passed to the paging log events; it is 0 unless given to the constructor or read
   * back.
   */
  int _referenceId = 0;
  // list of all purposes, ordered by override
  private List _purposes = null;

  // mapping of purpose => ResultList[]
  private Map _purposeResultLists = new THashMap();

  // map of purpose => page-number
  private TObjectIntHashMap _positions = new TObjectIntHashMap();

  // map of purposes -> TIntArrayList
  private Map _pageBreaks = new THashMap();

  // map of unused results on each purpose
  private Map _unusedResults = new THashMap();

  // map of purpose => count of answers for that purpose
  private Map _purposeCount = new THashMap();

  /**
   * Externalizable needs a public no-argument constructor; this one leaves the purpose list null
   * until readExternal fills it.
   */
  public ResultState() {
  }

  public ResultState(int rId) {
    _referenceId = rId;

    // When AnswerPart returns null, the purpose list stays null.
    int[] purposes = AnswerPart.getPurposeTypes();

    if (purposes != null) {
      // get a sorted list for all purposes
      _purposes = new ArrayList(purposes.length);
      for (int i = 0; i < purposes.length; i++) {
        String purposeType = AnswerPart.getPurposeTypeName(purposes[i]);
        _purposes.add(purposeType);
      }

      // A purpose listed in another's overridenBy attribute sorts after it, and other pairs sort
      // alphabetically; if the dictionary says "A" is overridden by "B", B gets the lower index.
      // encodeId and getIdPurpose rely on this index, so it must match wherever ids are created
      // and decoded.
      Collections.sort(_purposes, new Comparator() {
        public int compare(Object a, Object b) {
          List aOverriddens = getOverridenBys((String) a);
          List bOverriddens = getOverridenBys((String) b);

          if ((aOverriddens != null) && aOverriddens.contains(b)) {
            // a is overridden by b, a sorts after b
            return 1;
          }
          else if ((bOverriddens != null) && bOverriddens.contains(a)) {
            // b is overridden by a, a sorts before b
            return -1;
          }
          else {
            // compare alphabetically
            return ((String) a).compareTo((String) b);
          }
        }
      });
    }

  }

  /**
   * Packs a purpose index (its position in getPurposes) into bits 24-31 and a result position into
   * bits 0-23: encodeId(2, 5) is 0x02000005, which is 33554437. Positions must stay below 16777216
   * (2^24) or they spill into the purpose byte.
   */
  public static int encodeId(int purpose, int pos) {
    return purpose << 24 | pos;
  }

  public int getIdPos(int id) {
    // Keeps the low 24 bits, so 0x02000005 gives 5.
    return 0x00FFFFFF & id;
  }

  public String getIdPurpose(int id) {
    // The shift is arithmetic, so a purpose index of 128 or more makes both the id and the shifted
    // value negative. The final & 0xFF restores the index: 200 comes back as 200, not -56.
    int idx = (0xFF000000 & id) >> 24 & 0xFF;
    return ((String) _purposes.get(idx));
  }

  public void clearCachedData() {
    Iterator lists = _purposeResultLists.values().iterator();
    // for each purpose
    while (lists.hasNext()) {
      List purposeResultList = (List) lists.next();
      // for each result list for the purpose
      for (int resultListPos = 0; resultListPos < purposeResultList.size(); resultListPos++) {
        ResultList resultList = (ResultList) purposeResultList.get(resultListPos);
        resultList.clearCachedData();
      }
    }
  }

  public void filter(TIntHashSet passedIDs) {
    Iterator purposeIterator = _purposeResultLists.keySet().iterator();
    while (purposeIterator.hasNext()) {
      final String purpose = (String) purposeIterator.next();
      List resultLists = (List) _purposeResultLists.get(purpose);
      // An empty id set empties every purpose's list but keeps the purpose key in the map.
      if (passedIDs.size() == 0) {
        resultLists.clear();
      }
      else {
        List newResultLists = new ArrayList();
        for (int resultListPosition = 0; resultListPosition < resultLists.size(); resultListPosition++) {

          ResultList resultList = (ResultList) resultLists.get(resultListPosition);
          // A list that filters to null is dropped, and the purpose's list is replaced by a new
          // one holding only the filtered results.
          ResultList filtered = resultList.filter(passedIDs);
          if (filtered != null) {
            newResultLists.add(filtered);
          }
        }
        _purposeResultLists.put(purpose, newResultLists);
      }
    }
  }

  public Result getResult(int id) throws RenreviaException {

    // Decoding relies on the id having been built by encodeId with an index into the current
    // purpose list.
    String purpose = getIdPurpose(id);
    int pos = getIdPos(id);
    // When the purpose has several lists, the position is resolved against the MetaResultList that
    // getResultList builds over all of them.
    ResultList resultList = getResultList(purpose);
    if (resultList == null) {
      throw new ResultStateException("NO_PURPOSE_RESULT_LIST", new Object[] {purpose, new Integer(id)});
    }

    Result result = resultList.getResult(pos);
    if (result == null) {
      throw new ResultStateException("NO_PURPOSE_RESULT_LIST", new Object[] {purpose, new Integer(id), new Integer(pos), new Integer(resultList.size())});
    }
    // Stamping the purpose as section name lets ResponseHandler group the result under it. Setting
    // the encoded id replaces the one assigned when the Result was constructed, so getId on the
    // result can be passed back to this method.
    result.setSectionName(purpose);
    result.setId(id);

    return result;

  }

  public Object getOriginalData(int id) throws RenreviaException {

    String purpose = getIdPurpose(id);
    int pos = getIdPos(id);
    ResultList resultList = getResultList(purpose);
    if (resultList == null) {
      throw new ResultStateException("NO_PURPOSE_RESULT_LIST", new Object[] {purpose, new Integer(id)});
    }

    // Unlike getResult, this returns a null value from the list as it is instead of throwing.
    return resultList.getOriginalData(pos);

  }

  /**
   * Add a resultset to the resultset list of given purpose
   */
  public void addResultList(String purpose, ResultList resultset) {
    if (resultset == null) {
      return;
    }

    // Each list gets its purpose's min-score from the dictionary, or 0.0 when the attribute is
    // missing, before it is stored.
    resultset.setMinScore(getMinScorePerPage(purpose));

    // get purpose result list
    List l = (List) _purposeResultLists.get(purpose);

    // none yet - instantiate
    if (l == null) {
      l = new ArrayList(2);
      _purposeResultLists.put(purpose, l);
    }

    // put to the purpose result list
    l.add(resultset);
  }

  /**
   * Get the resultset passed in by addResultList(String, ResultList), combining several into one if needed
   */
  public ResultList getResultList(String purpose) {
    ResultList toReturn = null;
    List list = (List) _purposeResultLists.get(purpose);
    if ((list == null) || (list.size() == 0)) {
      // Returns null for an unknown purpose or for one whose lists filter has emptied.
      return null;
    }
    else if (list.size() == 1) {
      // simple case of a purpose with only 1 result list
      toReturn = (ResultList) list.get(0);
    }
    else {
      // complex case where purpose has multiple result lists
      toReturn = new MetaResultList(list);
    }
    return toReturn;
  }

  public void clearPaging() {
    // Resets only the page and break state; unused results and purpose counts survive.
    _positions.clear();
    _pageBreaks.clear();
  }

  public int getPage(String purpose) {
    // The containsKey check makes an unknown purpose read as page 0.
    if (_positions.containsKey(purpose)) {
      return _positions.get(purpose);
    }
    return 0;
  }

  public void setPage(String purpose, int newpage) {

    // A purpose with no break added yet has only page 0.
    TIntArrayList pageStartPositions = (TIntArrayList) _pageBreaks.get(purpose);
    // The page count equals the number of recorded starts, so a purpose without breaks has exactly
    // one page; with starts [0, 10, 20], pages 0 to 2 are valid.
    int numPages = (pageStartPositions == null) ? 1 : pageStartPositions.size();

    // sanity check ensure page is proper range
    if ((newpage < numPages) && (newpage >= 0)) {
      // Reached only for an in-range page; any other page number is ignored and the current page
      // stays as it was.
      _positions.put(purpose, newpage);
    }
  }

  /**
   * Sets the page size for the current page of the given purpose and re adjusts the following start positions
   */
  public void setPageSize(String purpose, int newSize, ResultList resultList) {

    int pageNum = getPage(purpose);

    TIntArrayList startPositions = (TIntArrayList) _pageBreaks.get(purpose);
    // A purpose without any break is left unchanged.
    if (startPositions != null) {
      // throw away all elements from this page to the end of array
      startPositions.remove(pageNum + 1, startPositions.size() - (pageNum + 1));
      int newBreak = startPositions.get(pageNum) + newSize;
      startPositions.add(newBreak);
      // results past the new break are no longer counted as unused
      for (int start = newBreak; start < resultList.size(); start++) {
        removeUnusedResult(purpose, resultList.getID(start));
      }
    }
  }

  public void pageResults(String purpose, String requestType) {
    // Trove's get returns 0 for a missing key, so a purpose that was never paged starts at page 0.
    int pos = _positions.get(purpose);

    // calculate page based on requestType
    if (((requestType.equalsIgnoreCase("NextResults")) || (requestType.equalsIgnoreCase("CCANextResults"))) && (_pageBreaks.get(purpose) != null) && (pos + 1 < ((TIntArrayList) _pageBreaks.get(purpose)).size())) {

      _positions.put(purpose, pos + 1);
      RPLogEvents.logPaging(pos + 1, _referenceId);

    }
    else if (((requestType.equalsIgnoreCase("PreviousResults")) || (requestType.equalsIgnoreCase("CCAPreviousResults"))) && (pos > 0)) {

      _positions.put(purpose, pos - 1);
      RPLogEvents.logPaging(pos - 1, _referenceId);
    }
  }

  public int getStartPos(String purpose) {
    TIntArrayList startPositions = (TIntArrayList) _pageBreaks.get(purpose);
    int pos = _positions.get(purpose);

    // Page 0 and a purpose without breaks both start at position 0.
    if ((pos == 0) || (startPositions == null) || startPositions.size() == 0) {
      return 0;
    }

    return startPositions.get(pos);
  }

  public int getEndPos(String purpose) {
    TIntArrayList startPositions = (TIntArrayList) _pageBreaks.get(purpose);

    int pos = _positions.get(purpose);

    // A return of -1 means the page runs to the end of the list, either because there are no
    // breaks or because this is the last page. With starts [0, 10, 20], page 1 spans 10 to 20 and
    // page 2 spans 20 to -1.
    if ((startPositions == null) || (startPositions.size() == 0) || (pos == startPositions.size() - 1)) {
      return -1;
    }

    return startPositions.get(pos + 1);
  }

  public void addBreak(String purpose, int position) {
    TIntArrayList breaks = (TIntArrayList) _pageBreaks.get(purpose);
    // The first break seeds position 0 so that index i holds the start of page i; addBreak(p, 10)
    // on a new purpose gives [0, 10]. Positions are appended in call order and are not sorted.
    if (breaks == null) {
      breaks = new TIntArrayList(2);
      breaks.add(0);
      _pageBreaks.put(purpose, breaks);
    }
    breaks.add(position);
  }

  public int resultCount() {
    int count = 0;
    Iterator lists = _purposeResultLists.values().iterator();
    // for each purpose
    while (lists.hasNext()) {
      List purposeResultList = (List) lists.next();
      // for each result list for the purpose
      for (int resultListPos = 0; resultListPos < purposeResultList.size(); resultListPos++) {
        ResultList resultList = (ResultList) purposeResultList.get(resultListPos);
        // Sums the sizes of every stored list across all purposes, counting each list on its own
        // rather than through a merged MetaResultList.
        count += resultList.size();
      }
    }
    return count;
  }

  public void addUnusedResult(String purpose, int id) {
    // Unused ids are kept as a set per purpose, so an id added twice counts once.
    TIntHashSet hiddenResults = (TIntHashSet) _unusedResults.get(purpose);
    if (hiddenResults == null) {
      hiddenResults = new TIntHashSet();
      _unusedResults.put(purpose, hiddenResults);
    }

    hiddenResults.add(id);
  }

  public void removeUnusedResult(String purpose, int id) {
    TIntHashSet hiddenResults = (TIntHashSet) _unusedResults.get(purpose);
    if (hiddenResults == null) {
      return;
    }

    hiddenResults.remove(id);
  }

  public int getUnusedResults(String purpose) {
    TIntHashSet hiddenResults = (TIntHashSet) _unusedResults.get(purpose);
    if (hiddenResults != null) {
      return hiddenResults.size();
    }
    return 0;
  }

  public int getUsedResultsSoFar(String purpose, ResultList resultList) {
    TIntHashSet hiddenResults = (TIntHashSet) _unusedResults.get(purpose);
    // Counts the positions before the current page's start whose id is not in the purpose's unused
    // set; with the page starting at 10 and two of the first ten ids marked unused, the result is
    // 8.
    int pagePos = getStartPos(purpose);
    int usedSoFar = 0;
    for (int resultPos = 0; resultPos < pagePos; resultPos++) {
      if ((hiddenResults == null) || !hiddenResults.contains(resultList.getID(resultPos))) {
        usedSoFar++;
      }
    }
    return usedSoFar;
  }

  public List getPurposes() {
    return _purposes;
  }

  public int getPurposeCount(String purpose) {

    Integer count = (Integer) _purposeCount.get(purpose);

    // -1 marks a purpose whose count was never set, which keeps it apart from a stored 0.
    if (count == null)
      return -1;

    return count.intValue();
  }

  public void setPurposeCount(String purpose, int count) {
    _purposeCount.put(purpose, new Integer(count));
  }

  private RuleService dictionary() {
    try {
      return Execution.context().rules();
    }
    catch (DictionaryException e) {
      // On DictionaryException the error is logged and the method falls through to return null.
      Execution.context().log().event(0, "ERROR_GETTING_DICTIONARY");
    }
    return null;
  }

  public List getOverridenBys(String rule) {
    // The overridenBy attribute must be a List of purpose names for the constructor's sort to use
    // it.
    return (List) dictionary().getAnswerTargetAttribute(rule, "overridenBy");
  }

  public int getMaxAnswersPerPage(String rule) {

    // Defaults used when the dictionary has no attribute for the purpose: 10 answers per page
    // here, 0.0 for min-score and 15 for max-answers.
    Integer pageSize = (Integer) dictionary().getAnswerTargetAttribute(rule, "page-size");

    if (pageSize == null)
      return 10;

    return pageSize.intValue();
  }

  public double getMinScorePerPage(String rule) {
    Double d = (Double) dictionary().getAnswerTargetAttribute(rule, "min-score");

    if (d == null)
      return 0.0;

    return d.doubleValue();
  }

  public int getMaxAnswers(String rule) {
    Integer maxAnswers = (Integer) dictionary().getAnswerTargetAttribute(rule, "max-answers");

    if (maxAnswers == null)
      return 15;

    return maxAnswers.intValue();
  }

  public static UnstructuredResult findUnstructuredResult(ResultState rs, int id) throws RenreviaException {
    if (rs == null)
      return null;
    // Returns null only for a null state; a result of any other type makes the cast throw
    // ClassCastException.
    return (UnstructuredResult) rs.getResult(id);
  }

  public static CustomTextResult findCustomTextResult(ResultState rs, int id) throws RenreviaException {
    return (CustomTextResult) rs.getResult(id);
  }

  /**
   * Fields are written in a fixed order that readExternal reads back in the same order, so adding
   * or reordering a field means changing both.
   */
  public void writeDirectExternal(ObjectOutput out) throws IOException {
    // write reference id
    out.writeInt(_referenceId);

    // write purposes
    out.writeObject(_purposes);

    // write resultsets
    out.writeObject(_purposeResultLists);

    // write positions
    out.writeObject(_positions);

    // write pagebreaks
    out.writeObject(_pageBreaks);

    // write unusedResults
    out.writeObject(_unusedResults);

    // write purposeCount
    out.writeObject(_purposeCount);
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    writeDirectExternal(out);
  }

  public static ResultState readDirectExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The one-argument constructor first sorts the purposes from the dictionary, but readExternal
    // then replaces that list with the stored one.
    ResultState state = new ResultState(0);
    state.readExternal(in);
    return state;
  }

  /**
   * Overwrites every field, including the purpose list, so ids encoded before writing decode
   * against the same purpose order after reading.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // read reference id
    _referenceId = in.readInt();

    // read purposes
    _purposes = (List) in.readObject();

    // read resultsets
    _purposeResultLists = (Map) in.readObject();

    // read positions
    _positions = (TObjectIntHashMap) in.readObject();

    // read pagebreaks
    _pageBreaks = (Map) in.readObject();

    // read unusedResults
    _unusedResults = (Map) in.readObject();

    // read purposeCount
    _purposeCount = (Map) in.readObject();
    return;
  }
}
