/*
 * Base class for excerpt algorithms that work on document structure. It reads window, token-limit
 * and padding settings, and builds excerpts as int arrays in which each scope is an encoded length
 * header followed by that scope's token ids. findWindow grows a window of neighbouring sentences
 * around the result scope within the token limit, leaving its prior-side finder on the window's
 * first scope. The window form of getExcerpt reads forward from that scope, and getTitles gathers
 * title scopes with their URLs, match ranges and PDF aux text. getMatchRangesList turns raw
 * matches into start and end-exclusive index pairs into those arrays, and compress cuts unmatched
 * tokens, marking each cut with Integer.MIN_VALUE and shifting the pairs to fit.
 */
package com.renrevia.excerpt;

import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.match.Range;
import com.renrevia.match.ScoredRange;
import com.renrevia.match.SimpleRange;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.net.URLUtils;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 *  ScopeExcerptAlgorithm is the base class for excerpt algorithms that
 *  require document structural information. Examples include algorithms
 *  that expand the returned excerpts to a scope, such as a "sentence",
 *  or to return a variable number of scopes centered around the best
 *  scoring scope in the document.
 */
public abstract class ScopeExcerptAlgorithm extends ExcerptAlgorithm {
  static {
    new String("$Id: ScopeExcerptAlgorithm.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
  }

  // parameter keys
  private static final String WINDOW = "window";

  private static final String MAX_TOKENS = "max-tokens";

  private static final String PADDING = "padding";

  // default parameter values
  protected int _padding = 3;

  protected int _window = 3;

  protected int _maxTokens = 300;

  // read window, max-tokens and padding from the "parameter" map
  public ScopeExcerptAlgorithm(Map data) {
    // With no "parameter" map all three defaults stay; a present value must parse as an int or
    // Integer.parseInt throws NumberFormatException out of the constructor.
    Map params = (Map)data.get("parameter");
    _window = getIntParameter(params, WINDOW, _window);
    _maxTokens = getIntParameter(params, MAX_TOKENS, _maxTokens);
    _padding = getIntParameter(params, PADDING, _padding);
  }

  // helper method
  protected int getIntParameter(Map params, String key, int def) {
    if (params == null)
      return def;
    if (params.containsKey(key)) {
      // Values are expected as strings; any other type fails this cast.
      String v = (String)params.get(key);
      return Integer.parseInt(v);
    }
    return def;
  }

  // helper method
  protected boolean getBooleanParameter(Map params, String key, boolean def) {
    if (params == null)
      return def;
    if (params.containsKey(key)) {
      String v = (String)params.get(key);
      // Boolean.valueOf gives true only for "true" in any letter case, so any other present value
      // reads as false rather than falling back to def.
      return Boolean.valueOf(v).booleanValue();
    }
    return def;
  }

  // get url for collectionID and docid
  protected String getURL(int collectionID, int docid, int start)
      throws UnstructuredDataException, ExcerptException {
    UnstructuredDataService uds = Execution.context().getUDS();
    // A fresh two-slot array is passed and then discarded, so any range the lookup writes into it
    // goes unused.
    return URLUtils.replaceInstanceContextPlaceholderInURL(
         uds.getURLInfo(collectionID, docid, start, new int[] {-1, -1}));
  }

  protected String getAuxInfo(int collectionID, int docid, int start, int end, DocumentType docType)
      throws UnstructuredDataException, ExcerptException {
    // Currently only used for PDF excerpts
    if (!docType.equals(DocumentType.PDF))
      return "";

    UnstructuredDataService uds = Execution.context().getUDS();
    // Non-PDF documents and a null list both yield the empty string; otherwise elements are joined
    // in list order by their string form.
    List l = uds.getAuxillarySentenceInfo(collectionID, docid, start, end);
    if (l == null)
      return "";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < l.size(); i++) {
      sb.append(l.get(i));
    }
    return sb.toString();
  }

  // return titles and title ranges
  protected Object[] getTitles(ScoringResult scoringResult, int collectionID, int docID,
      DocumentStructure docStructure, int resultScope) throws ExcerptException,
      UnstructuredDataException {
    DocumentStructureFinder finder = docStructure.finder();

    // add title scopes
    finder.reset(resultScope);
    // titleIds fills the list with title scope ids for the result scope; the result scope itself
    // is added when it is a title.
    TIntArrayList titleScopes = new TIntArrayList();
    finder.titleIds(titleScopes);

    if (finder.isTitle())
      titleScopes.add(resultScope);

    return getTitles(scoringResult, collectionID, docID, finder, titleScopes);
  }

  protected Object[] getTitles(ScoringResult scoringResult, int collectionID, int docID,
      DocumentStructureFinder finder, TIntArrayList titleScopes) throws ExcerptException,
      UnstructuredDataException {
    List urls = new ArrayList();
    TIntArrayList titles = new TIntArrayList();
    TIntArrayList titleRanges = new TIntArrayList();
    StringBuffer aux = new StringBuffer();

    titleScopes.sort();
    UnstructuredDataService uds = Execution.context().getUDS();

    for (int i = 0; i < titleScopes.size(); i++) {
      finder.reset(titleScopes.get(i));
      // offset maps a token position to its index in the combined titles array, where each title
      // takes one header slot then its tokens. Example: the first title starting at token 100
      // gives offset 99, so token 100 lands at index 1; after a 5-slot first entry the next header
      // sits at 5 and its first token at 6.
      int offset = finder.start() - titles.size() - 1;
      int[] scopeIDs = uds.getEncodedTokensIDs(collectionID, docID, finder.start(), finder.end());
      ArrayList allRanges = new ArrayList();
      // All raw matches are re-read for every title; getMatchRanges clips them to this title's
      // span.
      Collection c = scoringResult.getRawMatches();
      if (c != null)
        allRanges.addAll(c);
      int[] ranges = getMatchRanges(allRanges, offset, finder.start(), finder.end());
      titleRanges.add(ranges);
      // The header holds the inclusive count end minus start plus one, flagged by whether any
      // match fell inside the title.
      titles.add(ScopeResult.encodeScopeLength(finder.end() - finder.start() + 1, ranges.length > 0));
      titles.add(scopeIDs);
      urls.add(getURL(collectionID, docID, finder.start()));
      aux.append(getAuxInfo(collectionID, docID, finder.start(), finder.end(), scoringResult
          .getDocumentType()));
    }

    // Slots are the titles int array, match ranges indexed into it, the per-title URLs, and the
    // joined aux text.
    return new Object[] { titles.toNativeArray(), titleRanges.toNativeArray(), urls,
        aux.toString() };
  }

  // do merge, convert ranges to fit up with excerpt without titles
  protected TIntArrayList getMatchRangesList(Collection rawMatches, int offset, int start, int end) {
    if (rawMatches == null)
      return new TIntArrayList();
    // Sorting a copy leaves the caller's collection alone; every element must be a ScoredRange for
    // the cast. On equal starts the higher raw score sorts first, so it is the range kept.
    ArrayList c = new ArrayList(rawMatches);
    Collections.sort(c, new Comparator() {
      public int compare(Object o1, Object o2) {
        ScoredRange sr1 = (ScoredRange)o1;
        ScoredRange sr2 = (ScoredRange)o2;
        int rc = sr1.start() - sr2.start();
        if (rc == 0) {
          // want the higher score. So negate compare.
          return sr2.getRawScore() - sr1.getRawScore();
        }
        return rc;
      }
    });

    TIntArrayList matches = new TIntArrayList(c.size() * 2);
    int prevEnd = -1; // -1 means no range taken yet

    for (int i = 0; i < c.size(); i++) {
      Range r = (Range)c.get(i);
      // A range starting at or before the clipped end of the last kept range is dropped, not
      // merged, so kept pairs never overlap.
      if (prevEnd != -1 && r.start() <= prevEnd)
        continue; // reduce overlapping ranges
      if (r.end() < start)
        continue;
      // Since ranges are sorted by start, the first one past end means no later one can intersect.
      if (r.start() > end)
        break;
      int newStart = Math.max(r.start(), start);
      int newEnd = Math.min(r.end(), end);
      // Range 95..105 clipped to start 100 and end 120 with offset 99 emits 1 and 7.
      matches.add(newStart - offset);
      matches.add(newEnd - offset + 1);
      prevEnd = newEnd;
    }

    return matches;
  }

  protected int[] getMatchRanges(Collection rawMatches, int offset, int start, int end) {
    return getMatchRangesList(rawMatches, offset, start, end).toNativeArray();
  }

  // get set of encoded ids for adjacent scopes
  protected TIntArrayList getExcerptList(int collectionID, int docID, int resultScope,
      DocumentStructureFinder finder, int numScopes) throws ExcerptException,
      UnstructuredDataException {
    UnstructuredDataService uds = Execution.context().getUDS();
    TIntArrayList ids = new TIntArrayList();
    // The finder must start on the window's first scope; each pass emits a header whose flag is
    // true only for resultScope, then steps to the next sentence in the section.
    for (int i = 0; i < numScopes; i++) {
      int[] scopeIDs = uds.getEncodedTokensIDs(collectionID, docID, finder.start(), finder.end());
      ids.add(ScopeResult.encodeScopeLength(scopeIDs.length, finder.id() == resultScope));
      ids.add(scopeIDs);
      finder.reset(finder.nextSentenceWithinSection());
    }

    return ids;
  }

  // get set of encoded ids for a single scope.
  // raw excerpts need finder to be at the correct position
  protected TIntArrayList getExcerptList(int collectionID, int docID,
      DocumentStructureFinder finder, boolean hasMatches) throws ExcerptException,
      UnstructuredDataException {
    UnstructuredDataService uds = Execution.context().getUDS();
    TIntArrayList ids = new TIntArrayList();
    // The finder is not moved here, and the flag comes from hasMatches.
    int[] scopeIDs = uds.getEncodedTokensIDs(collectionID, docID, finder.start(), finder.end());
    ids.add(ScopeResult.encodeScopeLength(scopeIDs.length, hasMatches));
    ids.add(scopeIDs);

    return ids;
  }

  // get an int array for adjacent scopes
  protected int[] getExcerpt(int collectionID, int docID, int resultScope,
      DocumentStructureFinder finder, int numScopes) throws ExcerptException,
      UnstructuredDataException {
    return getExcerptList(collectionID, docID, resultScope, finder, numScopes).toNativeArray();
  }

  // get an int array for the current scope. return all tokens, regardless of size
  protected int[] getExcerpt(int collectionID, int docID, DocumentStructureFinder finder,
      boolean hasMatches) throws ExcerptException, UnstructuredDataException {
    return getExcerptList(collectionID, docID, finder, hasMatches).toNativeArray();
  }

  // return the number of scopes in the window and how many of them precede the start scope.
  // The algorithm pulls scopes which are close to the resultScope at which it starts.
  // If resultScope is too large for maxTokens, the window holds only that scope
  protected int[] findWindow(DocumentStructureFinder prevFinder, DocumentStructureFinder nextFinder) {
    // Both finders must start on the result scope, which always counts as one scope even if it
    // alone exceeds _maxTokens; in that case every neighbour fails the size check.
    int size = getScopeSize(nextFinder);
    int numScopes = 1;
    int numPrevScopes = 0;
    boolean prevLimit = false;
    boolean nextLimit = false;

    // if over size limit, only allow itself
    while (numScopes < _window && (!prevLimit || !nextLimit)) {
      boolean prev;
      if (nextLimit) {
        prev = true;
      } else if (prevLimit) {
        prev = false;
      } else {
        // While both sides are open the turns alternate, prior when the count is odd and next when
        // even; once one side is limited the other takes every remaining turn.
        prev = numScopes % 2 == 1;
      }

      if (prev) {
        int prevSentence = prevFinder.priorSentenceWithinSection();
        if (prevSentence == -1) {
          prevLimit = true;
          continue;
        }
        prevFinder.reset(prevSentence);
        int scopeSize = getScopeSize(prevFinder);
        // Title sentences are never taken from the prior side, and the total may equal _maxTokens.
        if (!prevFinder.isTitle() && (size + scopeSize) <= _maxTokens) {
          size += scopeSize;
          numScopes++;
          numPrevScopes++;
        } else {
          // Stepping forward undoes the probe, so prevFinder stays on the earliest accepted scope.
          prevFinder.reset(prevFinder.nextSentenceWithinSection());
          prevLimit = true;
          continue;
        }
      } else {
        int nextSentence = nextFinder.nextSentenceWithinSection();
        if (nextSentence == -1) {
          nextLimit = true;
          continue;
        }
        nextFinder.reset(nextSentence);
        int scopeSize = getScopeSize(nextFinder);
        if ((size + scopeSize) > _maxTokens) {
          // The same undo leaves nextFinder on the last accepted scope.
          nextFinder.reset(nextFinder.priorSentenceWithinSection());
          nextLimit = true;
          continue;
        }
        size += scopeSize;
        numScopes++;
      }
    }

    // Example: result size 100, prior 50, next 200, _maxTokens 300 and _window 3 with no further
    // prior sentence gives {2, 1}.
    return new int[] { numScopes, numPrevScopes };
  }

  /**
   * Return the scope size
   *
   * @param finder the current scope
   * @return the size of the current scope
   */
  protected int getScopeSize(DocumentStructureFinder finder) {
    // End minus start, with no plus one; findWindow weighs this against _maxTokens.
    return finder.end() - finder.start();
  }

  /**
   * data has its encoded length header at index 0; matches holds start and end-exclusive pairs and
   * is shifted by mainOffset in place, so the caller's array changes and is restored only when
   * nothing is removed.
   */
  protected Object[] compress(int maxSize, int padding, int[] data, int[] matches, int mainOffset) {
    ArrayList toRemoveRanges = null;

    for (int i = 0; i < matches.length; i++) {
      matches[i] -= mainOffset;
    }

    if (matches.length == 0) {
      return new Object[] { data, matches };
    }

    int firstMatch = matches[0];
    int lastMatch = matches[matches.length - 1];

    // firstMatch is the first pair's start and lastMatch the last pair's exclusive end; if that
    // span plus padding on both sides fits, tokens come off the two ends, otherwise gaps between
    // matches are cut too.
    if ((lastMatch - firstMatch) + (padding * 2) < maxSize) {
      // all matches can fit into the space
      toRemoveRanges = getRemoveRangesFromEnds(maxSize, padding, data, matches);
    } else {
      // free at least max - length, breaking up match
      toRemoveRanges = getRemoveRangesFromAnywhere(maxSize, padding, data, matches);
    }

    if (toRemoveRanges.size() == 0) {
      for (int i = 0; i < matches.length; i++) {
        matches[i] += mainOffset;
      }
      return new Object[] { data, matches };
    }

    // The rebuild copies kept tokens between consecutive cuts, so the cuts must be in positional
    // order after this sort.
    Collections.sort(toRemoveRanges);
    Range lastRange = (Range)toRemoveRanges.get(toRemoveRanges.size() - 1);

    // The sentinel makes the final pass copy the tail and flush remaining match pairs without
    // adding a marker.
    if (lastRange.end() != data.length) {
      // empty range at data.length as end sentinel
      toRemoveRanges.add(new SimpleRange(data.length, data.length));
    }

    TIntArrayList newData = new TIntArrayList();
    TIntArrayList newMatches = new TIntArrayList();
    int dataPos = 1; // skip length;
    int matchesPos = 0;
    // offset starts at minus mainOffset so copied positions regain it, grows by each cut length
    // and shrinks by one per marker. Example: mainOffset 0 and cut [1,6) put a marker at index 1
    // and make offset 4, so a match at 10 moves to 6, where token 10 now sits.
    int offset = -mainOffset;

    newData.add(0); // for length

    for (int i = 0; i < toRemoveRanges.size(); i++) {
      Range r = (Range)toRemoveRanges.get(i);
      int start = r.start();
      int end = r.end();

      // Match pairs starting before this cut are copied with the offset in effect before it.
      for (; matchesPos < matches.length; matchesPos += 2) {
        if (matches[matchesPos] >= start) {
          break;
        }
        newMatches.add(matches[matchesPos] - offset);
        newMatches.add(matches[matchesPos + 1] - offset);
      }

      for (int j = dataPos; j < start; j++) {
        newData.add(data[j]);
      }

      if (start != data.length) {
        // data.length is end sentinel, useless
        newData.add(Integer.MIN_VALUE);
        offset -= 1;
      }

      offset += r.end() - r.start();
      dataPos = end;
    }

    // The header is rewritten with the new slot count, markers included, and is always flagged as
    // matched.
    newData.set(0, ScopeResult.encodeScopeLength(newData.size() - 1, true));
    return new Object[] { newData.toNativeArray(), newMatches.toNativeArray() };
  }

  private ArrayList getRemoveRangesFromEnds(int maxSize, int padding, int[] data, int[] matches) {
    ArrayList toRemoveRanges = new ArrayList();
    int firstMatch = matches[0];
    int lastMatch = matches[matches.length - 1];

    // left counts tokens before the first match, excluding the header; right counts slots from the
    // last match's end to the array end.
    int length = ScopeResult.decodeScopeLength(data[0]);
    int numToRemove = length - maxSize;
    int left = (firstMatch - 1); // -1 for length
    int right = data.length - lastMatch;
    // The front share is half of left minus right plus numToRemove minus twice the padding,
    // floored at zero, and the end takes the rest; front cuts start at 1 to keep the header.
    int removeFromFront = Math.max(0, ((left - right) + numToRemove - (2 * padding)) / 2);
    int removeFromEnd = numToRemove - removeFromFront;

    if (removeFromFront > 0) {
      toRemoveRanges.add(new SimpleRange(1, removeFromFront + 1));
    }

    if (removeFromEnd > 0) {
      toRemoveRanges.add(new SimpleRange(data.length - removeFromEnd, data.length));
    }

    return toRemoveRanges;
  }

  private ArrayList getRemoveRangesFromAnywhere(int maxSize, int padding, int[] data, int[] matches) {
    ArrayList toRemoveRanges = new ArrayList();
    int firstMatch = matches[0];
    int lastMatch = matches[matches.length - 1];
    ArrayList nonMatches = new ArrayList();

    // Candidates are the leading gap, the trailing gap and inner gaps wider than twice the
    // padding, each only when larger than its padding allowance.
    if (firstMatch > padding) {
      nonMatches.add(new SimpleRange(1, firstMatch));
    }

    if (lastMatch < (data.length - padding)) {
      nonMatches.add(new SimpleRange(lastMatch, data.length));
    }

    for (int i = 2; i < matches.length; i += 2) {
      // gaps between matches wider than twice the padding
      if (matches[i] - matches[i - 1] > padding * 2) {
        nonMatches.add(new SimpleRange(matches[i - 1], matches[i]));
      }
    }

    // bigger to smaller
    Collections.sort(nonMatches, new Comparator() {
      // Largest gaps first, with ties in natural Range order, so big gaps are cut before small
      // ones.
      public int compare(Object o1, Object o2) {
        Range r1 = (Range)o1;
        Range r2 = (Range)o2;
        int sizeDiff = r2.length() - r1.length();
        if (sizeDiff == 0)
          return r1.compareTo(r2);
        return sizeDiff;
      }
    });
    int length = ScopeResult.decodeScopeLength(data[0]);
    int numToRemove = length - maxSize;
    int pos = 0;

    // Cutting stops when numToRemove is met or the candidates run out, so the result can still
    // exceed maxSize.
    while (numToRemove > 0 && pos < nonMatches.size()) {
      Range r = (Range)nonMatches.get(pos);
      int newStart;
      int newEnd;

      // newEnd is pointing one past the end of the range
      if (r.start() == 1) {
        // short range at the start;
        int remove = Math.min(r.end() - padding - 1, numToRemove);
        // The leading cut keeps padding tokens before the first match and removes at most r.end()
        // minus padding minus one.
        newStart = 1;
        newEnd = remove + r.start();
      } else if (r.end() == data.length) {
        // short range at the end;
        int remove = Math.min(data.length - r.start() - padding, numToRemove);
        // The trailing cut keeps padding tokens after the last match and removes up to the array
        // end.
        newStart = r.end() - remove;
        newEnd = r.end();
      } else {
        // split in the middle
        int rLength = r.end() - r.start();
        // An inner cut keeps padding on each side and centres the removal: gap [20,40) with
        // padding 3 and enough to remove drops 14 and yields [23,37).
        int remove = Math.min(rLength - (2 * padding), numToRemove);
        int keep = rLength - remove;
        int half = keep / 2;
        int otherHalf = keep - half;

        newStart = r.start() + half;
        newEnd = r.end() - otherHalf;
      }

      Range removeRange = new SimpleRange(newStart, newEnd);

      toRemoveRanges.add(removeRange);
      numToRemove -= (newEnd - newStart);
      pos++;
    }

    return toRemoveRanges;
  }
}
