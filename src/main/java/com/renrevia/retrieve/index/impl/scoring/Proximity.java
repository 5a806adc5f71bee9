package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.match.ScoredRange;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.util.HashUtil;

import gnu.trove.TFloatArrayList;
import gnu.trove.THashMap;
import gnu.trove.TObjectProcedure;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class Proximity {
  /**
   * Shared search component returned for slots that map to no specific component.
   */
  public static final SearchComponent em = new SearchComponent();

  /**
   * Interface providing the ability to iterate matching slots for both document
   * results and scored ranges
   */
  public interface Matches {
    boolean next();

    int start();

    int end();

    SearchComponent sc();

    boolean isScoringContributor();
  }

  public static class ScoredRangeMatches implements Matches {
    List _ranges;
    int _current = -1;

    public ScoredRangeMatches(List ranges) {
      _ranges = ranges;
    }

    @Override
    public boolean next() {
      // The cursor starts at -1, so the first next() moves to element 0.
      _current++;
      return _current < _ranges.size();
    }

    public ScoredRange range() {
      return (ScoredRange) _ranges.get(_current);
    }

    @Override
    public int start() {
      return range().start();
    }

    @Override
    public int end() {
      return range().end();
    }

    @Override
    public SearchComponent sc() {
      return range().getSearchComponent();
    }

    @Override
    public boolean isScoringContributor() {
      return true;
    }
  }

  /**
   * Iterator over the matches for an answer in a KWayResults
   * 
   * It is passed an instance of a KWayResults at construction time It is re-usable and
   * must be initialized by setAnswerIndex before iterating matches
   */
  public static class KWayMatches implements Matches {
    KWayOverallResults _kway;
    int _current;
    int _offsetCount;
    /**
     * Holds the current match: offset within the scope, length, slot index and score.
     */
    int _info[] = new int[4];
    DocumentResult _documentResult;
    List _candidates;
    int _scopeStart;
    int _idx;
    CollectionScoring[] _cs;
    int _collectionId;

    /**
     * 
     * @param kway
     * @param candidates - list of accumulator documents
     */
    public KWayMatches(KWayOverallResults kway, List candidates) {
      _kway = kway;
      _current = 0;
      _candidates = candidates;
    }

    /**
     * Uses the collection scoring array to resolve the matched slots.
     * 
     * @param kway
     * @param cs
     */
    public KWayMatches(KWayOverallResults kway, CollectionScoring[] cs) {
      _kway = kway;
      _current = 0;
      _candidates = null;
      _documentResult = null;
      _cs = cs;
    }

    @Override
    public boolean next() {
      if (_current >= _offsetCount)
        return false;
      // Fills _info for the current match, then advances the cursor.
      _kway.getOffsetInfo(_idx, _current++, _info);
      return true;
    }

    public void setAnswerIndex(int idx) throws IndexException {
      _idx = idx;
      _current = 0;
      _offsetCount = _kway.getOffsetCount(idx);

      _documentResult = null;
      int docid = _kway.getDocId(idx);
      if (_candidates != null) {
        // With candidates, the slot list comes from that answer's accumulator document; otherwise
        // slots are resolved through the collection scoring array by collection id.
        _documentResult = (DocumentResult) _candidates.get(_kway.getCandidateIndex(idx));
      } else {
        _collectionId = ContentStoreHelper.getUniqueIdCollection(docid);
      }

      DocumentStructure ds = null;
      try {
        ds = Execution.context().getUDS().getDocumentStructure(docid);
      } catch (UnstructuredDataException ex) {
        throw new IndexException(ex);
      }

      DocumentStructureFinder finder = ds.finder();
      finder.reset(_kway.getScopeId(idx));
      // KWay offsets are relative to the scope start, so start() and end() add it.
      _scopeStart = finder.start();
    }

    @Override
    public int start() {
      return _scopeStart + _info[0];
    }

    @Override
    public int end() {
      // End is inclusive: offset 3 with length 2 in a scope starting at 100 covers 103..104.
      return _scopeStart + _info[0] + _info[1] - 1;
    }

    @Override
    public SearchComponent sc() {
      // Slot value 4095 or a negative value means no component and maps to the shared default.
      if (_info[2] == 4095 || _info[2] < 0) {
        return em;
      }
      if (_candidates != null) {
        DocumentSlotMatch dsm = (DocumentSlotMatch) _documentResult.slotMatches.get(_info[2]);
        return dsm.sc;
      } else {
        SearchComponentSlotMatchNew slotMatch = null;
        // Slot indexes count top slots first, then continue into the remaining slots.
        int topCount = _cs[_collectionId].topSlots.size();
        if (_info[2] < topCount) {
          slotMatch = (SearchComponentSlotMatchNew) _cs[_collectionId].topSlots.get(_info[2]);
        } else {
          slotMatch = (SearchComponentSlotMatchNew) _cs[_collectionId].remainingSlots.get(_info[2] - topCount);
        }
        return slotMatch.sc;
      }
    }

    public int score() {
      return _info[3];
    }

    @Override
    public boolean isScoringContributor() {
      return true;
    }
  }

  /**
   * Iterator over the matches for an answer in a KWayResults
   * 
   * It is passed an instance of a KWayResults at construction time It is re-usable and
   * must be initialized by setAnswerIndex before iterating matches
   */
  public static class KWayDocMatches implements Matches {
    KWayDocResults _kway;
    int _current;
    int _offsetCount;
    int _info[] = new int[4];
    DocumentResult _documentResult;
    List _top;
    List _remaining;
    int _topCount;
    int _idx;

    /**
     * 
     * @param kway
     * @param doc - the accumulator document
     */
    public KWayDocMatches(KWayDocResults kway, DocumentResult doc) {
      _kway = kway;
      _current = 0;
      _documentResult = doc;
      _top = null;
      _remaining = null;
    }

    public KWayDocMatches(KWayDocResults kway, List topSlots, List remainingSlots, int topSlotCount) {
      _kway = kway;
      _current = 0;
      _documentResult = null;
      _top = topSlots;
      _remaining = remainingSlots;
      _topCount = topSlotCount;
    }

    @Override
    public boolean next() {
      if (_current >= _offsetCount)
        return false;
      _kway.getOffsetInfo(_idx, _current++, _info);
      return true;
    }

    public void setAnswerIndex(int idx) throws IndexException {
      _idx = idx;
      _current = 0;
      _offsetCount = _kway.getOffsetCount(idx);
    }

    @Override
    public int start() {
      // Offsets here are used as given, with no scope start added.
      return _info[0];
    }

    @Override
    public int end() {
      return _info[0] + _info[1] - 1;
    }

    @Override
    public SearchComponent sc() {
      if (_info[2] == 4095 || _info[2] < 0) {
        return em;
      }
      if (_documentResult != null) {
        DocumentSlotMatch dsm = (DocumentSlotMatch) _documentResult.slotMatches.get(_info[2]);
        return dsm.sc;
      } else {
        SearchComponentSlotMatchNew slotMatch = null;
        if (_info[2] < _topCount) {
          slotMatch = (SearchComponentSlotMatchNew) _top.get(_info[2]);
        } else {
          slotMatch = (SearchComponentSlotMatchNew) _remaining.get(_info[2] - _topCount);
        }
        return slotMatch.sc;
      }
    }

    public int score() {
      return _info[3];
    }

    @Override
    public boolean isScoringContributor() {
      return true;
    }
  }

  /**
   * this list also doubles as a means to test for any proximity match if the list of
   * primary positions only has 1 element.
   */
  private static TFloatArrayList[] getProximityLists(Matches matches) {
    THashMap map = new THashMap();
    boolean phrasalMatch = false;

    while (matches.next()) {
      if (!matches.isScoringContributor()) {
        continue;
      }

      int start = matches.start();
      int end = matches.end();
      SearchComponent sc = matches.sc();
      // The midpoint stands for each match: a range of 10..12 becomes 11.0.
      float value = ((start + end) / 2.0f);

      TFloatArrayList values = (TFloatArrayList) map.get(sc);
      if (values == null) {
        // The lists are collected in a set, so the hashcode is replaced
        // to only use the first and last value of the list.
        class MyFloatList extends TFloatArrayList {
          private static final long serialVersionUID = 8100;


          @Override
          public int hashCode() {
            if (size() == 0) {
              return 0;
            } else if (size() == 1) {
              return HashUtil.hashCode((int) get(0));
            }
            return HashUtil.combine(HashUtil.hashCode((int) get(0)), HashUtil
                .hashCode((int) get(size() - 1)));
          }
        } // endof MyFloatList

        values = new MyFloatList();
        map.put(sc, values);
      }
      values.add(value);

      // A range longer than one position counts as a phrase, which keeps a single component from
      // being treated as having no proximity.
      if ((end - start) > 0) {
        // A phrasal match exists. The ranges could be made up solely of phrases
        phrasalMatch = true;
      }
    } // while (matches.next())

    // Identical lists from different components are merged by the set, so they count only once.
    HashSet set = new HashSet();
    map.forEachValue(new TObjectProcedure() {
      public boolean execute(Object o) {
        ((TFloatArrayList) o).sort();
        set.add(o);
        return true;
      }
    });
    // Sort the search components by their number of occurrences, fewest first
    TFloatArrayList[] lists = (TFloatArrayList[]) set.toArray(new TFloatArrayList[set.size()]);
    Arrays.sort(lists, new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        // Fewest occurrences come first, so the outer loop in getProximity tries the fewest
        // starting points.
        return ((TFloatArrayList) o1).size() - ((TFloatArrayList) o2).size();
      }

      @Override
      public boolean equals(Object obj) {
        return true;
      }
    });

    // null means exactly one component with no phrase; an empty array means no scoring matches.
    if (lists.length == 1 && !phrasalMatch) {
      return null;
    }
    return lists;
  }

  /**
   * Assumes that the proximity lists are sorted.
   */
  public static float getProximity(float start, float end, int listIndex, TFloatArrayList[] proximityLists) {

    // Once every list has been visited, the span covered is end - start.
    if (listIndex >= proximityLists.length) {
      return end - start;
    }
    TFloatArrayList list = proximityLists[listIndex];
    int pos = list.binarySearch(start);
    if (pos < 0) {
      // A miss from binarySearch encodes the insertion point as -(point) - 1; this recovers the
      // point.
      pos = -pos - 1;
    }
    // Positions before start, after end and in between are all considered;
    // the smallest span over the remaining lists wins.

    float proximity;
    if (pos == list.size()) {
      proximity = getProximity(list.get(pos - 1), end, listIndex + 1, proximityLists);
    } else if (list.get(pos) <= end) {
      proximity = getProximity(start, end, listIndex + 1, proximityLists);
    } else {
      if (pos == 0) {
        return getProximity(start, list.get(pos), listIndex + 1, proximityLists);
      }
      // Otherwise the span is widened either to the next value or to the previous one, and the
      // smaller result is kept.
      proximity = Math.min(getProximity(start, list.get(pos), listIndex + 1, proximityLists),
          getProximity(list.get(pos - 1), end, listIndex + 1, proximityLists));
    }
    return proximity;
  }

  /**
   * Populates the internal proximity data structure and then delegates to the specialized
   * getProximity
   */
  public static float getProximity(Matches rawMatches, int maxNoOfMatch, boolean tieBreakingProximity,
      double exponent) {
    float proximity = Float.MAX_VALUE;

    TFloatArrayList[] proximityLists = getProximityLists(rawMatches);
    if (proximityLists == null) {
      // A single search component without a phrasal match has no proximity
      return 0;
    }
    if (proximityLists.length == 0) {
      // No scoring matches at all
      return 0;
    }
    TFloatArrayList first = proximityLists[0];
    for (int i = 0; i < first.size(); i++) {
      // Each position of the rarest component seeds a span that starts empty.
      float f = getProximity(first.get(i), first.get(i), 1, proximityLists);
      if (f < proximity) {
        proximity = f;
      }
    }
    // discount the separators between the distinct search components
    proximity = Math.max(1, proximity - (proximityLists.length - 2));

    proximity = normalizeProximity(proximity, exponent);

    float noOfMatch = proximityLists.length;
    if (tieBreakingProximity)
    { // if there is a tie in match_count, use proximity as tie breaker,
      // only if match_count is 1.
      if (noOfMatch != 0 && maxNoOfMatch == 1) {
        // With tie breaking and a maximum of 1, the ratio becomes 1, so proximity alone decides.
        maxNoOfMatch = (int) noOfMatch;
      }
    }

    // Scales by the share of matched components: 2 of 4 halves the value.
    proximity *= (noOfMatch / maxNoOfMatch);
    return proximity;
  }

  /**
   * Maps a proximity to 1 / proximity^exponent.
   */
  public static float normalizeProximity(float proximity, double exponent) {
    // 0 should always stay the same.
    proximity = (proximity != 0) ? (float) (1 / Math.pow(proximity, exponent)) : proximity;
    // Example: proximity 4 with exponent 0.5 gives 0.5.
    return proximity;
  }
}
