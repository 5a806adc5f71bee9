package com.renrevia.retrieve.index;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reusable scratch state for a k-way merge over at most MAX_SLOTS result lists. Arrays and pooled
 * objects are kept between calls to avoid reallocation. Because of that shared state, one instance
 * must not run two merges at once.
 */
public class KWayOperation implements Serializable
{
  private static final long serialVersionUID = 8100L;
  /**
   * Fixed capacity. A ResultList with more than this many entries overflows the per-slot arrays.
   */
  static final int MAX_SLOTS = 10;

  // The ArrayList of RangeEntryLites to store the result and
  // ranges that need to be removed.
  ArrayList results;
  ArrayList ranges;

  // k-way data
  int mpos[]; // position of each list
  int pos[];
  boolean vectorHasDoc[]; // whether the current vector has a doc.
  int frontDocs[];      // docids at the front of the lists.
  int frontStarts[];
  int frontEnds[];

  // Objects that are pooled and reused to save on
  // memory space.
  TokensLite tokenTarget;
  RangesLite rangeTarget;
  ComputedRangesLite[] rangePool;

  public KWayOperation()
  {
    results = new ArrayList(MAX_SLOTS);
    ranges = new ArrayList(MAX_SLOTS);

    mpos = new int[MAX_SLOTS];
    pos = new int[MAX_SLOTS];
    vectorHasDoc = new boolean[MAX_SLOTS];
    frontDocs = new int[MAX_SLOTS];
    frontStarts = new int[MAX_SLOTS];
    frontEnds = new int[MAX_SLOTS];

    tokenTarget = new TokensLite(null, 0, 0, false);
    rangeTarget = new RangesLite(null, 0, 0, false);

    rangePool = new ComputedRangesLite[MAX_SLOTS];

    // Pre-fills the slots, so that set(i, ...) works without add.
    for (int i = 0; i < MAX_SLOTS; i++)
    {
      results.add(null);
      ranges.add(null);
      rangePool[i] = new ComputedRangesLite();
    }
  }

  /**
   * Merges the result lists of scRL in document-id order and replaces each non-null result's data
   * with its merged ranges. The return value is always null; the output is written into scRL.
   */
  public SCResultLite subtract(ResultList scRL)
  {
    SCResultLite tsc = null; // return item.

    int scalee, maxdoc;
    int minstart, minend, totalFound;

    int target_start = 0;

    scalee = scRL.size(); // get number

    int currDoc = -1;
    int firstNonNull = -1; // the first non-null/empty element.

    for (minstart = 0; minstart < scalee; minstart++)
    {
      IndexQueryResult iqr = (IndexQueryResult) scRL.get(minstart);

      // A null, empty or rangeless input gets an EMPTY slot, and mpos -1 keeps it out of the
      // merge.
      if ((iqr == null) || (iqr.getData() == RangeEntryLite.EMPTY) || (iqr.getData() == null) || (iqr.getData().getRangeSet(target_start, tokenTarget, rangeTarget) == null))
      {
        results.set(minstart, RangeEntryLite.EMPTY); //empty object
        mpos[minstart] = -1;
      }
      else
      {
        if (firstNonNull != -1)
        {
          firstNonNull = minstart;
        }

        // we don't have to set the actual doc size.
        results.set(minstart, new RangeEntryLite(1024));
        mpos[minstart] = 0;
      }

      frontStarts[minstart] = -1;
      frontEnds[minstart] = -1;
      frontDocs[minstart] = -1;
      pos[minstart] = 0;
      vectorHasDoc[minstart] = false;
      ranges.set(minstart, null);
    }

    // Each pass finds the lowest front document id among the live lists, merges that document,
    // then advances the lists that held it. The loop ends when no list is live.
    done:
    while (true)
    {
      // find lowest DocId.
      maxdoc = Integer.MAX_VALUE;

      // find minimum doc
      totalFound = 0;

      for (scalee = 0; scalee < scRL.size(); scalee++)
      {
        if (mpos[scalee] < 0)
        {
          mpos[scalee] = -1;  // sanitize just cuz. we don't really need to do this.
        }

        if (mpos[scalee] >= 0)
        {
          IndexQueryResult iqrTemp = (IndexQueryResult) scRL.get(scalee);

          frontDocs[scalee] = iqrTemp.getData().getDocId(mpos[scalee]);

          // Because of <=, totalFound counts the lists that lowered or tied the running minimum,
          // not only ties at the final minimum.
          if (frontDocs[scalee] <= maxdoc)
          {
            maxdoc = frontDocs[scalee];
            totalFound++;
          }
        }
      }

      if (totalFound > 0)
      {
        // set to zero all of them.
        for (scalee = 0; scalee < scRL.size(); scalee++)
        {
          pos[scalee] = 0;
        }

        // A single holder copies its whole range set for the document.
        if (totalFound == 1)
        {
          // add the item to our thing.
          for (scalee = 0; scalee < scRL.size(); scalee++)
          {
            if ((frontDocs[scalee] == maxdoc) && (mpos[scalee] >= 0))
            {
              RangeEntryLite tempVector = (RangeEntryLite) results.get(scalee);

              if (firstNonNull != scalee)
              {
                // add the doc to the vector
                IndexQueryResult iqrTemp = (IndexQueryResult) scRL.get(scalee);

                tempVector.addDocument(maxdoc, iqrTemp.getData().getRangeSet(mpos[scalee], tokenTarget, rangeTarget));
                vectorHasDoc[scalee] = true;
              }

              currDoc = -1;

              break;
            }
          }
        }
        else // there were multiple items with the same docid to process.
        {
          if (currDoc != maxdoc)
          {
            currDoc = maxdoc;  // reset the entries. We need to recompute those.
          }

          // Repeatedly takes the smallest start, then the smallest end at that start, across the
          // lists positioned on maxdoc. Each list consumes its range when that range matches. The
          // loop ends when every list's ranges for this document are exhausted.
          rangewhile:
          while (true) // fill the current ranges.
          {
            // we start off here with the current items.
            minstart = Integer.MAX_VALUE;
            minend = Integer.MAX_VALUE;

            for (scalee = 0; scalee < scRL.size(); scalee++)
            {
              // we will need to process them and grab the lowest item.
              if ((mpos[scalee] >= 0) && (pos[scalee] != -1) && (frontDocs[scalee] == maxdoc))
              {
                IndexQueryResult iqrTemp = (IndexQueryResult) scRL.get(scalee);

                frontStarts[scalee] = iqrTemp.getData().getRangeStart(mpos[scalee], pos[scalee]);

                if (frontStarts[scalee] <= minstart)
                {
                  // grab the ends as well.
                  if (frontStarts[scalee] != minstart)
                  {
                    minend = Integer.MAX_VALUE;
                  }

                  minstart = frontStarts[scalee];
                  frontEnds[scalee] = iqrTemp.getData().getRangeStop(mpos[scalee], pos[scalee]);

                  if (frontEnds[scalee] <= minend)
                  {
                    minend = frontEnds[scalee];
                  }
                }
              }
              else // set to -1.
              {
                frontStarts[scalee] = -1;
                frontEnds[scalee] = -1;                 // double set for edge cases.
              }
            }

            if (minstart == Integer.MAX_VALUE) // not found items. we are done here.
            {
              break rangewhile;
            }

            // if there is anything lower than the minstart, append to our range vectors.
            boolean appended = true;

            for (scalee = 0; scalee < scRL.size(); scalee++)
            {
              if ((mpos[scalee] >= 0) && (frontDocs[scalee] == maxdoc))
              {
                if ((frontStarts[scalee] == minstart) && (frontEnds[scalee] == minend))
                {
                  // only the first matching list gets the range appended.
                  if (appended && (scalee != firstNonNull))
                  {
                    // If it is non-null, then
                    // get the tempRange out of it.
                    // else make a new one.
                    ComputedRangesLite tempRange;
                    tempRange = (ComputedRangesLite) ranges.get(scalee);

                    if (tempRange == null)
                    {
                      // reuse the pooled range object.
                      rangePool[scalee].setSizeQuick(0);
                      tempRange = rangePool[scalee];
                      ranges.set(scalee, tempRange);
                    }

                    tempRange.append(frontStarts[scalee], frontEnds[scalee]);
                    appended = false;
                  }

                  // we now need to advance the next item.
                  IndexQueryResult iqrTemp = (IndexQueryResult) scRL.get(scalee);

                  // pos -1 marks a list whose ranges for this document are used up.
                  if ((pos[scalee] != -1) && (pos[scalee] < iqrTemp.getData().getRangeCount(mpos[scalee]) - 1))
                  {
                    pos[scalee]++;
                  }
                  else
                  {
                    frontStarts[scalee] = -1;
                    frontEnds[scalee] = -1;
                    pos[scalee] = -1;
                  }
                }
              }
            }
          }

          // REVU: fix continue / break structure
          // else, append the new item to the results vector.
          for (scalee = 0; scalee < scRL.size(); scalee++)
          {
            if ((mpos[scalee] >= 0) && (maxdoc == frontDocs[scalee]) && (scalee != firstNonNull))
            {
              ComputedRangesLite tempRange;
              tempRange = (ComputedRangesLite) ranges.get(scalee);

              if (tempRange != null)
              {
                RangeEntryLite tempVector = (RangeEntryLite) results.get(scalee);
                tempRange = (ComputedRangesLite) ranges.get(scalee);
                tempVector.addDocument(maxdoc, tempRange);
                vectorHasDoc[scalee] = true;
              }

              // Releases the pooled range slot so the next document starts empty.
              ranges.set(scalee, null);
            }
          }
        }

        // Only lists that held maxdoc advance. The others keep their front document for the next
        // pass.
        for (scalee = 0; scalee < scRL.size(); scalee++)
        {
          // increment and grab from the list.
          IndexQueryResult iqrTemp = (IndexQueryResult) scRL.get(scalee);

          if ((mpos[scalee] >= 0) && (frontDocs[scalee] == maxdoc))
          {
            mpos[scalee] = iqrTemp.getData().getNextPos(mpos[scalee]);

            if (mpos[scalee] < 0) // reset all of the flags for the thing to land on.
            {
              frontStarts[scalee] = -1;
              frontEnds[scalee] = -1;
            }
            else // else we move onto the next item down the chain.
            {
              frontDocs[scalee] = iqrTemp.getData().getDocId(mpos[scalee]);
              frontStarts[scalee] = -1;
              frontEnds[scalee] = -1;
            }
          }
        }

        continue done;
      }
      else // completely done here folks. Go home!
      {
        break done;
      }
    }

    // clear the results of lists that received no document
    for (scalee = 0; scalee < scRL.size(); scalee++)
    {
      // A list that received no document is given EMPTY rather than an empty buffer.
      if ((vectorHasDoc[scalee] == false) && (scalee != firstNonNull))
      {
        results.set(scalee, RangeEntryLite.EMPTY);
      }
    }

    // unwind it back to a Java SCRL
    for (scalee = 0; scalee < scRL.size(); scalee++)
    {
      IndexQueryResult iqr = (IndexQueryResult) scRL.get(scalee);

      if ((iqr != null) && (scalee != firstNonNull))
      {
        iqr.setData((RangeEntryLite) results.get(scalee));
      }
    }

    return tsc;
  }

}
