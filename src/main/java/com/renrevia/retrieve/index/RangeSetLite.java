package com.renrevia.retrieve.index;

import com.renrevia.infra.Execution;
import com.renrevia.match.Range;
import com.renrevia.match.SimpleRange;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.cache.ByteCacheReferenceCountedValue;

import gnu.trove.TIntArrayList;
import gnu.trove.TLongArrayList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/******************************************************************************
*
* RangeSet is a set of contiguous ranges {start, stop} of integers.
*
******************************************************************************/
public abstract class RangeSetLite
   implements Serializable, Cloneable, ByteCacheReferenceCountedValue
{
   static
   {
      String version = "$Id: RangeSetLite.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
   }


   /**
    * Shared by every caller of swapUndefWithEmpty with a null list, so nothing may be added to it.
    */
   public static final ArrayList EMPTY_RANGESETS = new ArrayList(0);
   protected int referenceCount = 0;


   //
   //    equals - Overrides java.lang.Object.equals().  Two range sets need to
   //       have the same size and the same start/end values for each possition
   //       in order to be considered equal.
   //
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;

      if (obj == null)
         return false;

      if (!(obj instanceof RangeSetLite))
         return false;

      RangeSetLite that = (RangeSetLite)obj;

      int this_size = size();
      int that_size = that.size();

      if (this_size != that_size)
         return false;

      // Compares position by position, so both sets must be in the same order. Sets of different
      // subclasses with equal ranges compare equal.
      for (int i = 0; i < this_size; ++i)
      {
         if (getStart(i) != that.getStart(i) || getStop(i) != that.getStop(i))
            return false;
      }

      return true;
   }


   //
   //    fromString - Generates a range set from the given string.  The string 
   //       must consist of starts and stops separated by a common (",", "[", 
   //       "]") or a white space (" ").
   //
   public static RangeSetLite fromString(String string)
   {
      // Tokens are read in pairs, so "[1,5],[10,15]" and "1 5 10 15" both give two ranges. An odd
      // number of values throws NoSuchElementException, and a non-number throws
      // NumberFormatException.
      ComputedRangesLite ranges = new ComputedRangesLite();
      StringTokenizer st = new StringTokenizer(string, "[,] ");

      while (st.hasMoreTokens())
      {
         int start = Integer.parseInt(st.nextToken());
         int stop = Integer.parseInt(st.nextToken());
         ranges.append(start, stop);
      }

      return ranges;
   }


   //
   //    toString - Overrides java.lang.Object.toString().  Returns a pretty
   //       printed version of the range set.
   //
   @Override
   public String toString()
   {
      StringBuffer sb = new StringBuffer();

      // "[empty]" cannot be read back by fromString, because parsing "empty" throws
      // NumberFormatException.
      if (isEmpty())
      {
         sb.append("[empty]");
         return sb.toString();
      }

      for (int i = 0 ; i < size() ; i++)
      {
         sb.append("[").append(Integer.toString(getStart(i)));
         sb.append(",").append(Integer.toString(getStop(i)));
         sb.append("]");

         if (i < size() - 1)
            sb.append(",");
      }

      return sb.toString();
   }


   //
   //    getStart - Returns the start integer (ie inclusive) for this range.
   //       Note that the range set must be ordered by start value 
   //       (increasing) and then on the stop value (also increasing).
   //
   abstract public int getStart(int n);


   //
   //    getStop - Returns the stop integer (ie. inclusive) for this range.
   //       Note that the range set must be ordered by start value 
   //       (increasing) and then on the stop value (also increasing).
   //
   abstract public int getStop(int n);


   //
   //    size - Returns the number of ranges in this range set.
   //
   abstract public int size();


   //
   //    isEmpty - Returns true if this range set contains no ranges and false 
   //       otherwise.
   //
   public boolean isEmpty()
   {
      return (size() <= 0);
   }


   //
   //    contains - Returns true if there is a matching range with the passed 
   //       start and stop integer values and false otherwise.
   //
   public boolean contains (int start, int stop)
   {
      boolean contains = false;
      if (isEmpty())
         return contains;

      // Matches only a range with exactly this start and stop; containment is not enough.
      if (search(start, stop) >= 0)
         contains = true;
      

      return contains;
   }


   //
   //    search - Performs a binary search on this range set to find the 
   //       insertion point for a range with passed in start (ie, inclusive) 
   //       value.
   //
   public int search(int start)
   {
      int size = size();
      int high = 0; 
      int low = size - 1; 
      int pos = 0; 
      int value = 0;

      while (high <= low)
      {
         pos = (high + low) >> 1; 
         value = getStart(pos);

         if (value == start)
         {
            // Since we are interested in the first start of possibly several
            // ranges with the passed in start, roll back until we find their
            // beginning.
            //
            while (pos >= 0 && getStart(pos) == start)
               pos--;

            return pos + 1;
         }

         if (value > start)
            low = pos - 1;
         else
            high = pos + 1;
      }

      // A miss returns the bitwise complement of the insertion point, which is always negative.
      // Here high holds the lower end of the window and low the upper end. With starts 2, 5, 9 and
      // start 6 this returns ~2, which is -3.
      return (~high);
   }


   //
   //    search - Performs a binary search on this range set to find the 
   //       insertion point for a range with passed in {start, stop} values.
   //
   public int search(int start, int stop)
   {
      long startstop = start;
      // Packs start into the high 32 bits and stop into the low 32, so one long comparison orders
      // by start and then by stop. For start 3 and stop 7 the key is 3 * 2^32 + 7 = 12884901895.
      // This ordering holds only while both values are non-negative.
      startstop = startstop << 32 | stop;

      int size = size();
      int high = 0; 
      int low = size - 1; 
      int pos = 0; 
      long value = 0;

      while (high <= low)
      {
         pos = (high + low) >> 1; 
         value = getStart(pos);
         value = value << 32 | getStop(pos);

         if (value == startstop)
            return pos;

         if (value > startstop)
            low = pos - 1;
         else
            high = pos + 1;
      }

      return (~high);
   }


   abstract public void sort();
   abstract public long getByteCount();
   abstract public long getIndexByteCount();


   //
   //    isReferenced - Part of ByteCacheReferenceCountedValue interface.
   //
   @Override
   abstract public boolean isReferenced();


   //
   //    getReferenceCount - Part of ByteCacheReferenceCountedValue interface.
   //
   @Override
   abstract public int getReferenceCount();


   //
   //    addReference - Part of ByteCacheReferenceCountedValue interface.
   //
   @Override
   abstract public long addReference();


   //
   //    removeReference - Part of ByteCacheReferenceCountedValue interface.
   //
   @Override
   abstract public long removeReference();


   //
   //    clone - Returns a copy of this range set.
   //
   @Override
   abstract public Object clone();


   //
   //    decompile - Returns a TIntArrayList where two entries are stored per
   //       range - a start and stop value.
   //
   abstract public TIntArrayList decompile();


   /**
    * Scratch state shared down the recursion. branches and pre_len are indexed by range position,
    * and the two buffers are parallel lists of chain length and chain stop.
    */
   private class EnumAccumulator
   {
      int min;
      int max;
      ExtendedTIntArrayList[] branches;
      int[] pre_len;
      ExtendedTIntArrayList lengths_buffer;
      ExtendedTIntArrayList stops_buffer;

      // internal data structure used to pass data between the outer enum() code and the inner
      // recursive enum() code
      EnumAccumulator(int initial_capacity, int min, int max)
      {
         branches = new ExtendedTIntArrayList[initial_capacity];
         pre_len = new int[initial_capacity];
         lengths_buffer = new ExtendedTIntArrayList(initial_capacity << 1);
         stops_buffer = new ExtendedTIntArrayList(initial_capacity << 1);
         this.min = min;
         this.max = max;
      }
   }


   //
   //    enumerate - Given two arguments min and max, this method enumerates the
   //       chains of adjacent ranges (a range followed by one starting right
   //       after its stop) in this set whose number of ranges is between or
   //       equal to min and max, and returns each chain as a single range.
   //       Chains that are shadowed by a shorter chain reaching the same range
   //       are left out.
   //
   //    For max = 1 this range set is returned as is.
   //
   public RangeSetLite enumerate(
                              int min,        // minimum number of chained ranges
                              int max,        // maximum number of chained ranges
                              ComputedRangesLite target)
   {
      if (isEmpty())
         return this;

      if (max < 1 || min > max)
         return ComputedRangesLite.EMPTY;

      int size = this.size();
      if (min > size)
         return ComputedRangesLite.EMPTY;

      if (max == 1)    // for max = 1, simply return ourself, since each range 
         return this;  // is already a contiguous subrange of lenght 1
      
      // Results go into target, which is cleared first, so target must not be this set. The early
      // exits above return this or the shared EMPTY instead, so callers must use the return value
      // rather than target.
      target.setSizeQuick(0);
      ComputedRangesLite ranges_found = target;

      // placed here for convenience, to avoid one param passed to recurseEnum; 
      // this is really an internale data structure used to pass data between 
      // the outer enum() code and the inner recursive enum() code
      EnumAccumulator acc = new EnumAccumulator(size, min, max);

      int cur_pos;

      // set up the tree data structure that lists all the branches that 
      // originate at each tree node

      for (cur_pos = 0; cur_pos < size; ++ cur_pos)
      {
         int cur_stop = getStop(cur_pos);

         // pre_len of 0 means no chain from an earlier range reaches this one yet. Recursions
         // started at lower positions fill it in, so the outer loop must run in increasing
         // position order.
         acc.pre_len[cur_pos] = 0;
         // Only later ranges that start exactly one past this stop become branches. The scan below
         // ends at the first start beyond stop + 1, since starts are sorted.
         acc.branches[cur_pos] = new ExtendedTIntArrayList(10); // just random size

         // the condition that controls how many sub-branches we add is the next range start; search
         // for all the ranges whose start we can reach given the current range stop

         for (int next_pos = cur_pos + 1;
              next_pos < size && getStart(next_pos) <= cur_stop + 1;
              ++ next_pos)
         {
            if (getStart(next_pos) == cur_stop + 1)
               acc.branches[cur_pos].add(next_pos);
         }
      }

      // start a recursion at each range

      for (cur_pos = 0; cur_pos < size; ++ cur_pos)
      {
         acc.lengths_buffer.resetQuick();
         acc.stops_buffer.resetQuick();

         recurseEnum(cur_pos, // start at the beginning of the current range
                     1,       // since for now, it's a range of length 1
                     0,       // for the beginning stack frame, buffer 0
                     acc);

         int res_len = acc.lengths_buffer.size();

         for (int res_idx = 0; res_idx < res_len; ++ res_idx)
         {
            // With ranges [0,1], [2,3], [4,5], min 1 and max 3, the chain from [0,1] yields [0,5].
            // The chains from [2,3] and [4,5] are dropped, because pre_len shows an earlier chain
            // reaches them and prepending it still fits within max.
            if (acc.pre_len[cur_pos] == 0 ||
                acc.pre_len[cur_pos] + acc.lengths_buffer.get(res_idx) > max)
            {
               // only add those results that are not shadowed by a chain reaching this range
               // from an earlier one

               int res_start = getStart(cur_pos); // always the starting point of the current range
               int res_stop = acc.stops_buffer.get(res_idx);

               ranges_found.insert(res_start, res_stop);
            }
         }
      }

      return ranges_found;
   }


   /**
    * Depth-first walk over the branches leaving cur_pos. Chains are written into
    * acc.lengths_buffer and acc.stops_buffer from index use_buf_from on, with length and stop at
    * the same index.
    */
   private void recurseEnum(
                           int cur_pos,   // current position within this range set
                           int cur_len,   // number of ranges collapsed to reach this position, including the current one
                           int use_buf_from, // index into buffer where the output may start
                           EnumAccumulator acc)
   {
      if (acc.max < 1 || acc.min > acc.max)
         return;

      int cur_stop = getStop(cur_pos);

      // pre_len keeps the fewest ranges on any chain leading into this position, not counting the
      // position itself. A chain of length 3 arriving here records 2.
      if (cur_len > 1 &&
          (acc.pre_len[cur_pos] == 0 || cur_len < acc.pre_len[cur_pos] + 1))
      {
         // keep the lowest number of contiguous ranges that can be extended to us

         acc.pre_len[cur_pos] = cur_len - 1;
      }

      // A chain that reaches max is reported even if more branches follow, which caps every result
      // at max ranges.
      if (cur_len == acc.max)
      {
         // If we reached the maximum length, report the current range.

         acc.lengths_buffer.add(cur_len);
         acc.stops_buffer.add(cur_stop);
         return;
      }

      int num_of_branches = acc.branches[cur_pos].size();

      // A dead end shorter than min reports nothing. A chain that still has branches is never
      // reported on its own; it is only extended.
      if (num_of_branches == 0 && cur_len >= acc.min)
      {
         // Otherwise, if we ran out of sub-branches to follow, report the range if its current
         // length is at least min

         acc.lengths_buffer.add(cur_len);
         acc.stops_buffer.add(cur_stop);
         return;
      }

      for (int branch_idx = 0; branch_idx < num_of_branches; ++ branch_idx)
      {
         // Recurse from each branch coming out of this range, reusing the buffers from
         // use_buf_from on

         acc.lengths_buffer.setSizeQuick(use_buf_from);
         acc.stops_buffer.setSizeQuick(use_buf_from);

         recurseEnum(acc.branches[cur_pos].get(branch_idx), // next branch
                     cur_len + 1,                           // ranges collapsed so far
                     use_buf_from,
                     acc);

         int res_len = acc.lengths_buffer.size();

         // Kept entries are compacted in place towards use_buf_from, which never passes res_idx,
         // so reads always stay ahead of writes.
         for (int res_idx = use_buf_from; res_idx < res_len; ++ res_idx)
         {
            int new_len = acc.lengths_buffer.get(res_idx);
            int new_stop = acc.stops_buffer.get(res_idx);

            if (acc.pre_len[cur_pos] == 0 || acc.pre_len[cur_pos] + new_len >= acc.max)
            {
               // Keep the result ONLY if it's not overshadowed by a shorter chain reaching
               // this range

               acc.lengths_buffer.set(use_buf_from, new_len);
               acc.stops_buffer.set(use_buf_from, new_stop);
               ++ use_buf_from;
            }
         }
      }

      return;
   }
   

   //
   //    blur - Accepts another range set and returns the ranges of this range
   //       set that fully contain at least one range of the passed set.
   //
   public RangeSetLite blur(RangeSetLite right, ComputedRangesLite target)
   {
      if (isEmpty())
         return this;

      if (right == null)
         return ComputedRangesLite.EMPTY;

      if (right.isEmpty())
         return right;

      int lpos = 0;
      int rpos = 0;
      int lsize = this.size();
      int rsize = right.size();
      target.setSizeQuick(0);
      ComputedRangesLite retval = target;

      // Merge walk over both sets in start order, in which each branch advances the side that can
      // no longer match. The do-while relies on both sets having been checked non-empty above.
      do
      {
         int lstart, rstart;
         int lstop, rstop;
         boolean need_l = false;
         boolean need_r = false;

         lstart = getStart(lpos);
         lstop = getStop(lpos);
         rstart = right.getStart(rpos);
         rstop = right.getStop(rpos);

         if (rstart > lstop)
         {
            need_l = true;
         }
         else if (lstart > rstop)
         {
            need_r = true;
         }
         else if (lstart <= rstart && rstop <= lstop)
         {
            need_r = true;
            // Only the right side advances, so a left range containing several right ranges is
            // appended once for each of them.
            retval.append(lstart, lstop);
         }
         else if (rstart <= lstart && lstop <= rstop)
         {
            // Right covers left, so left is dropped without output and right stays for the next
            // left range.
            need_l = true;
         }
         else if (lstart <= rstart && rstart <= lstop)
         {
            need_l = true;
         }
         else
         {
            need_r = true;
         }

         if (need_l)
            ++lpos;

         if (need_r)
            ++rpos;

      } while (lpos < lsize && rpos < rsize);

      return retval;
   }


   //
   //    overlap - Given two range sets look for overlapping ranges and return 
   //       the result.
   //
   //    For example given a range set [1,5], [10,15] and a second range set 
   //       [3,5], [12, 13], [14,15]  we would have the ranges [3,5], [12,13], 
   //       [14,15] returned.
   //
   public RangeSetLite overlap(RangeSetLite right, ComputedRangesLite target)
   {
      if (isEmpty())
         return this;

      if (right == null)
         return ComputedRangesLite.EMPTY;

      if (right.isEmpty())
         return right;

      int lpos = 0;
      int rpos = 0;
      int lsize = this.size();
      int rsize = right.size();
      target.setSizeQuick(0);
      ComputedRangesLite retval = target;

      do
      {
         int lstart, rstart;
         int lstop, rstop;
         boolean need_l = false;
         boolean need_r = false;

         lstart = getStart(lpos);
         lstop = getStop(lpos);
         rstart = right.getStart(rpos);
         rstop = right.getStop(rpos);

         if (rstart > lstop)
         {
            need_l = true;
         }
         else if (lstart > rstop)
         {
            need_r = true;
         }
         else if (lstart <= rstart && rstop <= lstop)
         {
            // Each overlapping pair adds its common part, and the side that ends first advances. A
            // long range overlapping several short ones is therefore cut into one piece per
            // overlap.
            need_r = true;
            retval.append(rstart, rstop);
         }
         else if (rstart <= lstart && lstop <= rstop)
         {
            need_l = true;
            retval.append(lstart, lstop);
         }
         else if (lstart <= rstart && rstart <= lstop)
         {
            need_l = true;
            retval.append(rstart, lstop);
         }
         else
         {
            need_r = true;
            retval.append(lstart, rstop);
         }

         if (need_l)
            ++lpos;
         if (need_r)
            ++rpos;
      } while (lpos < lsize && rpos < rsize);

      return retval;
   }


   //
   //    blurWithOverlap - For each range of the passed in range set, finds the
   //       shortest range of this set that starts at or before it and covers
   //       its stop, and returns these ranges sorted.
   //
   public RangeSetLite blurWithOverlap(RangeSetLite right, ComputedRangesLite target, TLongArrayList tempResult)
   {
      if (isEmpty())
         return this;

      if (right.isEmpty())
         return right;

      // tempResult is not cleared here. Anything already in it is sorted into the output together
      // with this call's ranges.
      target.setSizeQuick(0);

      int size = right.size();
      for (int i = 0; i < size; i++)
      {
         int start = right.getStart(i);
         int end = right.getStop(i);

         int pos = search(start);

         // Turns the miss code of search(start) into the index of the last range that starts
         // before start. With starts 2, 5, 9 and start 6 the miss code is ~2 = -3, and 3 - 2 = 1
         // points at the range starting at 5. A result of -1 means no range starts at or before
         // start, and this right range adds nothing.
         if (pos < 0)
            pos = (pos * (-1)) - 2;

         if (pos >= 0)
         {
            int scopeStart = getStart(pos);
            int scopeEnd = Integer.MAX_VALUE;

            // search backwards
            int before = pos;
            // Among ranges sharing scopeStart, this keeps the smallest stop that still reaches
            // end. Both walks are needed because pos may be the first or the last of the run of
            // equal starts.
            while (before >= 0 && scopeStart == getStart(before))
            {
               int e = getStop(before);
               if (e < scopeEnd && e >= end)
                  scopeEnd = e;
               --before;
            }

            // search forward
            int after = pos + 1;
            while (after < size() && scopeStart == getStart(after))
            {
               int e = getStop(after);
               if (e < scopeEnd && e >= end)
                  scopeEnd = e;
               ++after;
            }

            if (scopeEnd == Integer.MAX_VALUE)
            {
               // NO range with this start is a superset of this range. It MAY
               // be a blurred hit that expands across 2...n ranges, so keep
               // looking at earlier starts for one that covers "end"
               //
               do
               {
                  if ((before) >= 0)
                  {
                     scopeStart = getStart(before);
                     scopeEnd = Integer.MAX_VALUE;

                     // search backwards
                     while (before >= 0 && scopeStart == getStart(before))
                     {
                        int e = getStop(before);
                        if (e < scopeEnd && e >= end)
                           scopeEnd = e;
                        --before;
                     }
                  }
                  else
                  {
                     scopeEnd = Integer.MAX_VALUE;
                     break;
                  }
               } while (scopeEnd == Integer.MAX_VALUE);

               if (scopeEnd != Integer.MAX_VALUE)
               {
                  long mark = scopeStart;
                  mark = mark << 32 | scopeEnd;

                  // now that we've built a range, add it to our sortedlist of ranges
                  // out
                  tempResult.add(mark);
               }
            }
            else
            {
               long mark = scopeStart;
               mark = mark << 32 | scopeEnd;
               // now that we've built a range, add it to our sortedlist of ranges
               // out
               tempResult.add(mark);
            }
         }
      }

      // Sorting the packed keys orders the output by start, then stop. Duplicates produced by
      // different right ranges remain.
      tempResult.sort();
      int length = tempResult.size();
      for (int i = 0; i < length; i++)
      {
         long range = tempResult.get(i);
         // start comes from the high 32 bits and stop from the low 32.
         int start = (int) ((range & 0xFFFFFFFF00000000L) >> 32 & ~0L);
         int stop = (int) (range & 0xFFFFFFFF);
         target.append(start, stop);
      }
      return target;
   }


   //
   //    intersect - Given two range sets look for ranges that are present in 
   //       both and return the result.
   //
   // 	For example given a range set [1,5], [10,15] and a second range set 
   //       [1,5], [10,16] we would have [1,5] returned.
   //
   public RangeSetLite intersect(RangeSetLite right, ComputedRangesLite target)
   {
      if (isEmpty())
         return this;

      if (right == null)
         return ComputedRangesLite.EMPTY;

      if (right.isEmpty())
         return right;

      int lpos = 0;
      int rpos = 0;
      int lsize = this.size();
      int rsize = right.size();
      target.setSizeQuick(0);
      ComputedRangesLite retval = target;

      do
      {
         int lstart, rstart;
         int lstop, rstop;
         boolean need_l = false;
         boolean need_r = false;

         lstart = getStart(lpos);
         lstop = getStop(lpos);
         rstart = right.getStart(rpos);
         rstop = right.getStop(rpos);

         // Only identical pairs match, and each match consumes one range from each side. A pair
         // present twice in one set and once in the other is kept once.
         if (lstart < rstart)
         {
            need_l = true;
         }
         else if (lstart > rstart)
         {
            need_r = true;
         }
         else
         {
            if (lstop < rstop)
            {
               need_l = true;
            }
            else if (lstop > rstop)
            {
               need_r = true;
            }
            else
            {
               need_r = true;
               need_l = true;
               retval.append(lstart, lstop);
            }
         }

         if (need_l)
            ++lpos;

         if (need_r)
            ++rpos;
      } while (lpos < lsize && rpos < rsize);

      return retval;
   }


   //
   //    union - Performs a union of the current and passed in range sets and 
   //       returns the result.
   //
   // 	For example given a range set [1,5], [10,15] and a second range
   // 	set [3,5], [10,16] we would have [1,5], [3,5], [10,15], [10,16] returned.
   //
   public RangeSetLite union(RangeSetLite right, ComputedRangesLite target)
   {
      if (isEmpty())
         return (right == null) ? this : right;

      if (right == null || right.isEmpty())
         return this;

      int lpos = 0;
      int rpos = 0;
      int lsize = this.size();
      int rsize = right.size();
      target.setSizeQuick(0);
      ComputedRangesLite retval = target;

      do
      {
         int lstart, rstart;
         int lstop, rstop;
         boolean need_l = false;
         boolean need_r = false;

         lstart = getStart(lpos);
         lstop = getStop(lpos);
         rstart = right.getStart(rpos);
         rstop = right.getStop(rpos);

         // An identical pair from both sides is emitted once. Ranges that share a start but not a
         // stop are both kept, in stop order.
         if (lstart < rstart)
         {
            retval.append(lstart, lstop);
            need_l = true;
         }
         else if (lstart > rstart)
         {
            retval.append(rstart, rstop);
            need_r = true;
         }
         else
         {
            if (lstop < rstop)
            {
               retval.append(lstart, lstop);
               need_l = true;
            }
            else if (lstop > rstop)
            {
               retval.append(rstart, rstop);
               need_r = true;
            }
            else
            {
               retval.append(lstart, lstop);
               need_r = true;
               need_l = true;
            }
         }

         if (need_l)
            ++lpos;

         if (need_r)
            ++rpos;
      } while (lpos < lsize && rpos < rsize);

      // Once one side is exhausted, the rest of the other is copied unchanged; at most one of
      // these two loops runs.
      while (lpos < lsize)
      {
         retval.append(getStart(lpos), getStop(lpos));
         ++lpos;
      }

      while (rpos < rsize)
      {
         retval.append(right.getStart(rpos), right.getStop(rpos));
         ++rpos;
      }

      return retval;
   }


   //
   //    subtract - Performs a subtraction of the current and passed in range 
   //       sets and returns the result.
   //
   //    For example given a range set [1,5], [10,15] and a second range set 
   //       [3,5], [10,16] we would have [1,5] and [10,15] returned
   //
   public RangeSetLite subtract(RangeSetLite right, ComputedRangesLite target)
   {
      if (isEmpty() || right == null || right.isEmpty())
         return this;

      int lpos = 0;
      int rpos = 0;
      int lsize = this.size();
      int rsize = right.size();
      target.setSizeQuick(0);
      ComputedRangesLite retval = target;

      do
      {
         int lstart, rstart;
         int lstop, rstop;
         boolean need_l = false;
         boolean need_r = false;

         lstart = getStart(lpos);
         lstop = getStop(lpos);
         rstart = right.getStart(rpos);
         rstop = right.getStop(rpos);

         // Removes only ranges whose start and stop both match a right range. Overlap alone
         // removes nothing.
         if (lstart < rstart)
         {
            retval.append(lstart, lstop);
            need_l = true;
         }
         else if (lstart > rstart)
         {
            need_r = true;
         }
         else
         {
            if (lstop < rstop)
            {
               retval.append(lstart, lstop);
               need_l = true;
            }
            else if (lstop > rstop)
            {
               need_r = true;
            }
            else
            {
               need_r = true;
               need_l = true;
            }
         }

         if (need_l)
            ++lpos;

         if (need_r)
            ++rpos;
      } while (lpos < lsize && rpos < rsize);

      while (lpos < lsize)
      {
         retval.append(getStart(lpos), getStop(lpos));
         ++lpos;
      }

      return retval;
   }


   //
   //    without - Cuts the portions covered by the passed in range set (with
   //       contiguous right ranges joined together) out of the ranges of this
   //       range set and returns the result.
   //
   //    For example given a range set of [1,5] and a second range set 
   //       of [3,5], [10,16] we would have [1,2] returned
   //
   public RangeSetLite without(RangeSetLite right, ComputedRangesLite target)
   {
      if (isEmpty() || right == null || right.isEmpty())
         return this;

      target.setSizeQuick(0);
      ComputedRangesLite retval = target;
      int lpos = 0;
      int rpos = 0;
      int lsize = this.size();
      int rsize = right.size();

      int lstart = getStart(0);
      int lstop = getStop(0);

      int rstart = right.getStart(0);
      int rstop = right.getStop(0);
      int extn_rpos = 0;
      int extn_rstart = rstart;
      int extn_rstop = rstop;

      do
      {
         boolean need_l = false;
         boolean need_r = false;
         boolean need_extn_r = false;
         boolean end_of_extn = true;

         // Right ranges that overlap or touch are folded into one span before cutting; [3,5]
         // followed by [6,8] becomes [3,8]. While another right range remains, the loop keeps
         // extending the span and only cuts once the span ends.
         if (rstart <= extn_rstop + 1)
         {
            extn_rstop = rstop;
            extn_rpos = rpos;

            if (extn_rpos < rsize - 1)
            {
               need_r = true;
               end_of_extn = false;
            }
         }

         if (end_of_extn)
         {
            if (extn_rstop < lstart)
            {
               need_extn_r = true;
            }
            else if (lstop < extn_rstart)
            {
               retval.append(lstart, lstop);
               need_l = true;
            }
            else if (extn_rstart <= lstart && lstop <= extn_rstop)
            {
               need_l = true;
            }
            else if (extn_rstart <= lstop && lstop <= extn_rstop)
            {
               retval.append(lstart, extn_rstart - 1);
               need_l = true;
            }
            else if (lstart < extn_rstart && lstop > extn_rstop)
            {
               retval.append(lstart, extn_rstart - 1);
               // This is the last span, so the tail after it can be appended at once.
               if (extn_rpos >= rsize - 1)
               {
                  retval.append(extn_rstop + 1, lstop);
                  need_l = true;
               }
               else
               {
                  // Left runs past the span and more right ranges remain. The tail after the span
                  // therefore stays as the current left range for the next span instead of being
                  // appended now.
                  lstart = extn_rstop + 1;
               }
               need_extn_r = true;
            }
            else
            {
               if (extn_rpos >= rsize - 1)
               {
                  retval.append(extn_rstop + 1, lstop);
                  need_l = true;
               }
               else
               {
                  lstart = extn_rstop + 1;
               }
               need_extn_r = true;
            }
         }

         if (need_l && ++lpos < lsize)
         {
            // move to the next L range
            lstart = getStart(lpos);
            lstop = getStop(lpos);
         }

         if (need_r && ++rpos < rsize)
         {
            // move to the next R range
            rstart = right.getStart(rpos);
            rstop = right.getStop(rpos);
         }

         if (need_extn_r)
         {
            // The span just used was the last one. The loop ends, and the remaining left ranges
            // are copied below.
            if (extn_rpos == rsize - 1)
               break;
            extn_rpos = rpos;
            extn_rstart = rstart;
            extn_rstop = rstop;
         }
      } while (lpos < lsize && rpos < rsize && extn_rpos < rsize);

      while (lpos < lsize)
      {
         retval.append(getStart(lpos), getStop(lpos));
         ++lpos;
      }

      return retval;
   }


   //
   //    within - Given a range set and an integer n, for each range L of this
   //       set and each range R of the passed set where the start or stop of L
   //       lies within [R.start - n, R.stop + n], appends the range spanning
   //       both L and R.  Returns the result.
   //
   public RangeSetLite within(RangeSetLite right, int n, ComputedRangesLite target)
   {
      if (isEmpty() || right == null || right.isEmpty())
         return this;

      int lsize = this.size();
      int rsize = right.size();
      target.setSizeQuick(0);
      ComputedRangesLite retval = target;

      int first_rpos = 0;
      for (int lpos = 0; lpos < lsize; ++lpos)
      {
         int lstart, rstart;
         int lstop, rstop;

         lstart = getStart(lpos);
         lstop = getStop(lpos);

         boolean found = false;
         for (int rpos = first_rpos; rpos < rsize; ++rpos)
         {
            rstart = right.getStart(rpos);
            rstop = right.getStop(rpos);

            // n widens R on both sides. With R [10,20] and n 3, any L whose start or stop lies in
            // [7,23] matches and yields the range spanning both. An L that encloses the widened R,
            // with both ends outside it, does not match.
            if ((lstart >= rstart - n && lstart <= rstop + n) ||
                   (lstop >= rstart - n && lstop <= rstop + n))
            {
               retval.append(Math.min(lstart, rstart), Math.max(lstop, rstop));

               if (!found)
               {
                  found = true;
                  // The next L starts its scan at the first R that matched this one, which relies
                  // on the starts of L never decreasing.
                  first_rpos = rpos;
               }
            }
            else if (lstop < rstart)
            {
               // since no proper "R" will ever appear again, stop checking
               // and go to next range in L
               break;
            }
         }
      }

      return retval;
   }


   //
   //    noOverlap - Returns the ranges of this range set that do not overlap
   //       any range of the passed in range set.
   //
   public RangeSetLite noOverlap(RangeSetLite right, ComputedRangesLite target)
   {
      if (isEmpty() || right == null || right.isEmpty())
         return this;

      target.setSizeQuick(0);
      ComputedRangesLite result = target;

      int lpos = 0;
      int rpos = 0;
      int lsize = this.size();
      int rsize = right.size();

      int lstart, rstart;
      int lstop, rstop;

      lstart = getStart(0);
      lstop = getStop(0);

      rstart = right.getStart(0);
      rstop = right.getStop(0);

      while (lpos < lsize && rpos < rsize)
      {
         // Touching is not overlap. With R [5,9], L [1,4] is kept while L [1,5] is dropped.
         if (lstop < rstart)
         {
            result.append(lstart, lstop);
            if (++lpos < lsize)
            {
               lstart = getStart(lpos);
               lstop = getStop(lpos);
            }
         }
         else if (rstop < lstart)
         {
            if (++rpos < rsize)
            {
               rstart = right.getStart(rpos);
               rstop = right.getStop(rpos);
            }
         }
         else
         {
            // overlap so move on to the next range in L
            if (++lpos < lsize)
            {
               lstart = getStart(lpos);
               lstop = getStop(lpos);
            }
         }
      }

      while (lpos < lsize)
      {
         result.append(getStart(lpos), getStop(lpos));
         ++lpos;
      }

      return result;
   }


   /**
    * Leapfrog step of the n-way intersection. It advances each set whose current packed (start,
    * stop) is below the target, and it raises the target whenever a set is ahead of it. It repeats
    * until all sets sit on the same key. It returns that common key, or -1 as soon as any set is
    * null or exhausted. Every set must be sorted by start, then by stop.
    */
   private static long sync(List rsets, TIntArrayList pos, long min_startstop)
   {
      int num_of_rsets = rsets.size();
      long startstop, cur_startstop = min_startstop;

      boolean sync_found = false;
      while (sync_found == false)
      {
         sync_found = true;

         for (int r = 0; r < num_of_rsets; ++r)
         {
            RangeSetLite rs = (RangeSetLite) rsets.get(r);
            if (rs == null || pos.get(r) >= rs.size())
               return -1;

            startstop = rs.getStart(pos.get(r));
            startstop = (startstop << 32) | rs.getStop(pos.get(r));

            if (startstop < cur_startstop)
            {
               pos.set(r, pos.get(r) + 1);
               sync_found = false;
            }
            else if (startstop > cur_startstop)
            {
               cur_startstop = startstop;
               sync_found = false;
            }
         }
      }

      return cur_startstop;
   }


   /**
    * Modifies rsets in place and returns the same list, except for a null input, which gets the
    * shared EMPTY_RANGESETS.
    */
   public static List swapUndefWithEmpty(List rsets)
   {
      if (rsets == null)
         return RangeSetLite.EMPTY_RANGESETS;

      Object obj;
      int size = rsets.size();
      for (int i = 0; i < size; ++i)
      {
         obj = rsets.get(i);
         if (obj == null)
         {
            rsets.set(i, ComputedRangesLite.EMPTY);
         }
         else if (obj instanceof RangeSetLite == false)
         {
            rsets.set(i, ComputedRangesLite.EMPTY);
         }
      }

      return rsets;
   }


   public static RangeSetLite intersect(List rsets, ComputedRangesLite[] targets)
   {
      rsets = swapUndefWithEmpty(rsets);

      int size = rsets.size();
      if (size <= 0)
         return ComputedRangesLite.EMPTY;

      // Fewer than four sets are intersected pairwise, and more use one simultaneous sweep.
      // targets needs an entry per set. Pairwise steps clear targets[i] while reading the previous
      // result, so the entries must be distinct objects. The sweep writes into targets[0].
      if (size < 4)
         return intersect_binary(rsets, targets);
      else
         return intersect_parallel(rsets, targets);
   }


   private static RangeSetLite intersect_binary(List rsets, ComputedRangesLite[] targets)
   {
      int size = rsets.size();
      RangeSetLite result;

      if (size > 0 && rsets.get(0) != null)
         result = (RangeSetLite) rsets.get(0);
      else
         return ComputedRangesLite.EMPTY;

      for (int i = 1; i < size && result.isEmpty() == false; ++i)
      {
         RangeSetLite next = (RangeSetLite) rsets.get(i);
         targets[i].setSizeQuick(0);
         result = result.intersect(next, targets[i]);
      }

      return result;
   }


   private static RangeSetLite intersect_parallel(List rsets, ComputedRangesLite[] targets)
   {
      int size = rsets.size();
      TIntArrayList pos = posArrayFactory(size);

      // Starting at -1 makes the first sync target 0. Each later call passes the last match plus
      // one, so every set still sitting on that match is behind the target and gets advanced. The
      // same pair is therefore never reported twice.
      long next_startstop = -1L;
      int start, stop;
      targets[0].setSizeQuick(0);
      ComputedRangesLite retval = targets[0];

      while ((next_startstop = sync(rsets, pos, next_startstop + 1)) >= 0)
      {
         // The unsigned shift brings back start. In the next line the int cast keeps only the low
         // 32 bits, which hold stop.
         start = (int) (next_startstop >>> 32);
         stop = (int) (next_startstop & 0xFFFFFFFF);
         retval.append(start, stop);
      }

      return retval;
   }


   /**
    * Each round takes the smallest current (start, stop) across all sets and looks up the scope
    * holding it in document docId. The whole scope is appended when it is a sentence that is not a
    * title and every set's current range stops inside it. Every set then skips the ranges starting
    * at or before the scope's end. The loop ends as soon as any set is null or exhausted.
    */
   public static RangeSetLite sentence_blur_intersect(int docId, List rsets, ComputedRangesLite[] targets)
   {
      int num_of_rsets = rsets.size();
      UnstructuredDataService uds = Execution.context().getUDS();

      TIntArrayList pos = posArrayFactory(num_of_rsets);

      targets[0].setSizeQuick(0);
      ComputedRangesLite retval = targets[0];

      RangeSetLite rs;
      long minStartStop = 0;

      while (minStartStop != Long.MAX_VALUE)
      {
         minStartStop = Long.MAX_VALUE; // reset
         int r = 0;
         long startstop = 0;

         int start;
         int stop;

         for (r = 0; r < num_of_rsets; ++r)
         {
            rs = (RangeSetLite) rsets.get(r);
            if (rs == null || pos.get(r) >= rs.size())
            {
               minStartStop = Long.MAX_VALUE;
               break;
            }

            startstop = rs.getStart(pos.get(r));
            startstop = (startstop << 32) | rs.getStop(pos.get(r));

            if (startstop < minStartStop)
               minStartStop = startstop;
         }

         if (minStartStop == Long.MAX_VALUE)
            break;
         else
         {
            int minStart = (int) (minStartStop >> 32);
            int minStop = (int) (minStartStop & 0xFFFFFFFF);
            int scopeId;
            DocumentStructure ds = null;
            try
            {
               ds = uds.getDocumentStructure(docId);
            }
            catch (Exception e)
            { // ignored; ds stays null
            }
            DocumentStructureFinder finder = ds.finder();
            scopeId = finder.find(minStart, minStop);
            if (!finder.isSentence() || finder.isTitle())
               scopeId = -1;

            int sentStart = minStart;
            int sentStop = minStop;
            // A scope id of 0 or below appends nothing, and so does a scope that is a title or not
            // a sentence. In that case the sets only skip past ranges starting up to the smallest
            // range's stop.
            if (scopeId > 0)
            {

               sentStart = ds.start(scopeId);
               sentStop = ds.end(scopeId);
               boolean all = true;
               for (r = 0; r < num_of_rsets; ++r)
               {
                  rs = (RangeSetLite) rsets.get(r);
                  start = rs.getStart(pos.get(r));
                  stop = rs.getStop(pos.get(r));
                  if (stop > sentStop)
                  {
                     all = false;
                     break;
                  }
               }
               if (all)
                  retval.append(sentStart, sentStop);
            }

            // now move every range set past the ranges starting within the sentence
            for (r = 0; r < num_of_rsets; ++r)
            {
               rs = (RangeSetLite) rsets.get(r);
               start = -1;
               while (start <= sentStop && pos.get(r) < rs.size())
               {
                  start = rs.getStart(pos.get(r));
                  if (start > sentStop)
                     continue;
                  pos.set(r, pos.get(r) + 1);
                  if (pos.get(r) >= rs.size())
                     break;
                  start = rs.getStart(pos.get(r));
               }
            }
         }
      }

      return retval;
   }


   public static RangeSetLite overlap(List rsets, ComputedRangesLite[] targets)
   {
      rsets = swapUndefWithEmpty(rsets);

      int size = rsets.size();
      RangeSetLite result;

      if (size > 0 && rsets.get(0) != null)
         result = (RangeSetLite) rsets.get(0);
      else
         return ComputedRangesLite.EMPTY;

      // Stops once the running result is empty. Each step reads the previous target while writing
      // the next, so targets entries must be distinct.
      for (int i = 1; i < size && result.isEmpty() == false; ++i)
      {
         RangeSetLite next = (RangeSetLite) rsets.get(i);
         targets[i].setSizeQuick(0);
         result = result.overlap(next, targets[i]);
      }

      return result;
   }


   /**
    * Counts overlapping (left, right) pairs in one sweep, with both sets sorted by start. count
    * runs over all left ranges. Reaching maxCountPerRange only ends the scan for the current left
    * range, so the total can exceed it.
    */
   public int nonSymetricOverlapCount(RangeSetLite with, int maxCountPerRange)
   {

      int count = 0;

      /**
       * Both range sets are swept once. The R ranges that may still overlap the current L range
       * are kept in "current"; those ending before the current L range are dropped from it.
       */
      int rPos = 0;

      LinkedList current = new LinkedList();

      for (int i = 0; i < this.size(); i++)
      {

         int start = this.getStart(i);
         int stop = this.getStop(i);

         /**
          * first check if there are any ranges in the R type that will apply here. We only want
          * to add ranges that will possible overlap. We sweep forward through the R range
          * starts until we find the first start that is greater than stop (in which case we are
          * done sweeping here) or the pos == right.size() (in which case we are done sweeping
          * forever)
          */
         if (rPos < with.size())
         {
            int rStart = with.getStart(rPos);
            while (rStart <= stop && rPos < with.size())
            {
               int rStop = with.getStop(rPos);
               current.add(new SimpleRange(rStart, rStop));
               rPos++;
               if (rPos < with.size())
               {
                  rStart = with.getStart(rPos);
               }
            }
         }

         ListIterator l = current.listIterator();
         while (l.hasNext())
         {
            Range r = (Range) l.next();
            if (r.overlaps(start, stop))
            {
               count++;
               if (count >= maxCountPerRange)
                  break;
            }
            else
            {
               // A right range ending before this left start cannot overlap any later left range,
               // because left starts do not decrease, so it is dropped from the window.
               if (r.end() < start)
               {
                  l.remove();
               }
            }
         }
      }
      return count;
   }


   public static RangeSetLite union(List rsets, ComputedRangesLite[] targets)
   {
      rsets = swapUndefWithEmpty(rsets);

      int size = rsets.size();
      if (size <= 0)
         return ComputedRangesLite.EMPTY;

      if (size < 4)
         return union_binary(rsets, targets);
      else
         return union_parallel(rsets, targets);
   }


   private static RangeSetLite union_binary(List rsets, ComputedRangesLite[] targets)
   {
      int size = rsets.size();
      if (size <= 0)
         return ComputedRangesLite.EMPTY;

      RangeSetLite result = null;
      int i = 0;

      for (; i < size; ++i)
      {
         if (rsets.get(i) != null)
         {
            result = (RangeSetLite) rsets.get(i);
            break;
         }
      }

      if (result == null)
         return ComputedRangesLite.EMPTY;

      for (i = i + 1; i < size; ++i)
      {
         RangeSetLite next = (RangeSetLite) rsets.get(i);
         if (next != null)
         {
            targets[i].setSizeQuick(0);
            result = result.union(next, targets[i]);
         }
      }

      return result;
   }


   private static RangeSetLite union_parallel(List sets, ComputedRangesLite[] targets)
   {
      int size = sets.size();
      if (size <= 0)
         return ComputedRangesLite.EMPTY;

      TIntArrayList pos = posArrayFactory(size);
      TIntArrayList min_rsi = minRangePtrFactory(size);
      targets[0].setSizeQuick(0);
      ComputedRangesLite result = targets[0];

      while (true)
      {
         boolean all_exhausted = true;
         int next_min_start = Integer.MAX_VALUE;
         int next_min_stop = Integer.MAX_VALUE;
         RangeSetLite rs;
         int start;
         int stop;

         for (int i = 0; i < size; ++i)
         {
            rs = (RangeSetLite) sets.get(i);
            if (rs != null && pos.get(i) < rs.size())
            {
               all_exhausted = false;
               start = rs.getStart(pos.get(i));
               stop = rs.getStop(pos.get(i));

               // k-way merge on start, then stop. Every set whose head equals the minimum is
               // advanced together, so a pair present in several sets is emitted once. Repeats
               // inside one set are emitted again on later rounds.
               if (start < next_min_start ||
                      (start == next_min_start && stop < next_min_stop))
               {
                  next_min_start = start;
                  next_min_stop = stop;
                  min_rsi.resetQuick();
                  min_rsi.add(i);
               }
               else if (start == next_min_start && stop == next_min_stop)
               {
                  min_rsi.add(i);
               }
            }
         }

         if (all_exhausted)
            break;

         result.append(next_min_start, next_min_stop);
         for (int i = 0; i < min_rsi.size(); ++i)
         {
            pos.set(min_rsi.get(i), pos.get(min_rsi.get(i)) + 1);
         }
         min_rsi.resetQuick();
      }

      return result;
   }


   public static RangeSetLite without(List rsets, ComputedRangesLite[] targets)
   {
      rsets = swapUndefWithEmpty(rsets);

      int size = rsets.size();
      RangeSetLite result;

      if (size > 0 && rsets.get(0) != null)
         result = (RangeSetLite) rsets.get(0);
      else
         return ComputedRangesLite.EMPTY;

      for (int i = 1; i < size && result.isEmpty() == false; ++i)
      {
         RangeSetLite next = (RangeSetLite) rsets.get(i);
         result = result.without(next, targets[i]);
      }

      return result;
   }


   public static RangeSetLite subtract(List rsets, ComputedRangesLite[] targets)
   {
      rsets = swapUndefWithEmpty(rsets);

      int size = rsets.size();
      RangeSetLite result;

      if (size > 0 && rsets.get(0) != null)
         result = (RangeSetLite) rsets.get(0);
      else
         return ComputedRangesLite.EMPTY;

      for (int i = 1; i < size && result.isEmpty() == false; ++i)
      {
         RangeSetLite next = (RangeSetLite) rsets.get(i);
         result = result.subtract(next, targets[i]);
      }

      return result;
   }


   //
   //    sequential - Accepts a list of per-position range sets (or wildcard
   //       matches) and a mandatory flag per position, and returns the ranges
   //       formed by chaining adjacent ranges of consecutive positions, where
   //       optional positions may be skipped.  Ranges subsumed by other
   //       resulting ranges are removed.
   //
   protected static RangeSetLite sequential(List rsets, TIntArrayList mandatory, int doc_len, ComputedRangesLite target)
   {
      int num_of_pos = rsets.size();
      // mandatory needs a flag for every position, and a positive flag marks the position
      // mandatory.
      if (num_of_pos > mandatory.size())
         throw new ArrayIndexOutOfBoundsException("Num of positions does not match mandatory flags!");
      if (num_of_pos == 0)
         return ComputedRangesLite.EMPTY;

      target.setSizeQuick(0);
      ComputedRangesLite results = target;

      boolean seq_exist = true;
      int pos = 0;
      Object obj;
      // Stops at the first position after which no sequence remains.
      while (seq_exist && pos < num_of_pos)
      {
         obj = rsets.get(pos);
         // Null or unrecognised entries are replaced by EMPTY in the caller's list.
         if (obj == null || (obj instanceof RangeSetLite == false &&
                                obj instanceof WildCardMatchLite == false))
         {
            obj = ComputedRangesLite.EMPTY;
            rsets.set(pos, obj);
         }

         if (obj instanceof RangeSetLite)
            seq_exist = extendSequenceWithRangeSet(rsets, (RangeSetLite) obj, pos, mandatory, results);
         else
            seq_exist = extendSequenceWithWildcard(rsets, (WildCardMatchLite) obj, pos, mandatory, doc_len, results);

         ++pos;
      }

      removeSubsumed(results);
      return results;
   }


   /**
    * seq holds the sequences built up to pos and is overwritten with the extended set. The work is
    * staged in the thread's shared temporary set.
    */
   private static boolean extendSequenceWithRangeSet(List rsets, RangeSetLite rs_at_pos, int pos,
            TIntArrayList mandatory, ComputedRangesLite seq)
   {
      int rs_size = rs_at_pos.size();
      int num_of_seqs = seq.size();
      int s, r;
      int seq_start, seq_stop;
      int rs_start, rs_stop;
      boolean pos_is_mandatory = (mandatory.get(pos) > 0);
      ComputedRangesLite new_results = tempRangeSetFactory();

      // A skippable position carries the existing sequences forward unchanged.
      if (pos == 0 || pos_is_mandatory == false)
         new_results.insertAllFrom(seq);

      if (pos == 0)
      {
         if (rs_size <= 0 && pos_is_mandatory)
         {
            seq = ComputedRangesLite.EMPTY;
            return false;
         }
         new_results.insertAllFrom((RangeSetLite) rsets.get(0));
      }
      else
      {
         //
         // Extend all given sequences with all ranges in the given range set;
         //
         for (s = 0; s < num_of_seqs; ++s)
         {
            seq_start = seq.getStart(s);
            seq_stop = seq.getStop(s);

            for (r = 0; r < rs_size; ++r)
            {
               rs_start = rs_at_pos.getStart(r);
               rs_stop = rs_at_pos.getStop(r);

               // Only exact adjacency extends a sequence; [4,6] followed by [7,9] becomes [4,9].
               // The scan ends at the first start past seq_stop that is not adjacent, which relies
               // on rs_at_pos being sorted by start.
               if (rs_start == seq_stop + 1)
                  new_results.insert(seq_start, rs_stop);
               else if (rs_start > seq_stop)
                  break;
            }
         }

         //
         // If all prior positions are optional; then we might have a match
         // without a preceeding sequence; i.e., a single instance of an
         // optional match;
         //
         if (allPrevPosOptional(pos, mandatory))
            new_results.insertAllFrom(rs_at_pos);
      }

      seq.copyAllFrom(new_results);
      return (seq.size() > 0);
   }


   /**
    * A wildcard position stands for a gap of gap_min to gap_max positions, bounded by doc_len at
    * the end of the document. seq is overwritten with the extended sequences.
    */
   private static boolean extendSequenceWithWildcard(List rsets, WildCardMatchLite w_at_pos, int pos,
            TIntArrayList mandatory, int doc_len, ComputedRangesLite seq)
   {
      int num_of_pos = rsets.size();
      int num_of_seqs = seq.size();
      int s, r;
      int seq_start, seq_stop;
      int rs_size;
      int next_start;
      int next;
      boolean next_is_mandatory;
      boolean pos_is_mandatory = (mandatory.get(pos) > 0);
      int gap_min = w_at_pos.getMin();
      int gap_max = w_at_pos.getMax();
      ComputedRangesLite new_results = tempRangeSetFactory();

      if (pos_is_mandatory == false)
         new_results.insertAllFrom(seq);

      //
      // Extend all given sequences with all ranges in the given range set;
      //
      for (s = 0; s < num_of_seqs; ++s)
      {
         // When the wildcard is last, the sequence is stretched by gap_max if that stays inside
         // the document. Otherwise it is stretched to the last position if gap_min still fits.
         // With doc_len 100, stop 50 and gap_max 5 it ends at 55; with stop 96, gap_min 2 and
         // gap_max 5 it ends at 99.
         seq_start = seq.getStart(s);
         seq_stop = seq.getStop(s);

         //
         // We are lucky to have the WILDCARD being the last position ...
         //
         if (pos == num_of_pos - 1)
         {
            //
            // Is there a non-empty buffer?
            //
            if (seq_stop < doc_len - gap_max - 1)
               new_results.insert(seq_start, seq_stop + gap_max);
            //
            // OK, is there a lazy match?
            //
            else if (seq_stop + gap_min < doc_len)
               new_results.insert(seq_start, doc_len - 1);
         }
         else
         {
            //
            // OK, we need to reuse a buffer/lazymatch to extend the current seq;
            // we'll also need to extend the range depending if the next range set
            // is mandatory or not;
            //
            int min = gap_min;
            int max = gap_max;
            Object next_obj;

            // The look-ahead over following positions accumulates wildcard bounds. It stops at the
            // first mandatory range set, since positions past it cannot be reached without it.
            for (next = pos + 1; next < num_of_pos; ++next)
            {
               next_obj = rsets.get(next);
               next_is_mandatory = (mandatory.get(next) > 0);

               if (next_obj instanceof RangeSetLite)
               {
                  rs_size = ((RangeSetLite) next_obj).size();
                  for (r = 0; r < rs_size; ++r)
                  {
                     next_start = ((RangeSetLite) next_obj).getStart(r);
                     // The gap before the next range must measure between the accumulated min and
                     // max. With stop 10, next start 14, min 1 and max 5 the gap is 3, so the
                     // sequence is extended to 13, just before the next range.
                     if (seq_stop + 1 <= next_start - min && seq_stop + 1 >= next_start - max)
                        new_results.insert(seq_start
                                              , (seq_stop < next_start - gap_max - 1) ? seq_stop + gap_max : next_start - 1);
                  }
                  if (next_is_mandatory)
                     break;
               }
               else
               {
                  // WildCardMatchLite
                  min += ((WildCardMatchLite) next_obj).getMin();
                  max += ((WildCardMatchLite) next_obj).getMax();
                  if (next == num_of_pos - 1 || next_is_mandatory)
                     new_results.insert(seq_start, (seq_stop < doc_len - gap_max - 1) ? seq_stop + gap_max : doc_len - 1);
               }
            }
         }
      }

      // With no mandatory position before this one, a match may begin inside this wildcard. A gap
      // is therefore placed in front of each reachable next range.
      if (allPrevPosOptional(pos, mandatory))
      {
         int min = gap_min;
         int max = gap_max;
         Object next_obj;

         for (next = pos + 1; next < num_of_pos; ++next)
         {
            next_obj = rsets.get(next);
            next_is_mandatory = (mandatory.get(next) > 0);

            if (next_obj instanceof RangeSetLite)
            {
               rs_size = ((RangeSetLite) next_obj).size();
               for (r = 0; r < rs_size; ++r)
               {
                  next_start = ((RangeSetLite) next_obj).getStart(r);
                  if (next_start - min >= 0)
                  {
                     // The gap start is clamped at position 0 when max exceeds next_start.
                     int prev_start = (max <= next_start) ? next_start - max : 0;
                     int prev_stop = (prev_start < next_start - gap_max - 1) ? prev_start + gap_max : next_start - 1;
                     new_results.insert(prev_start, prev_stop);
                  }
               }
               if (next_is_mandatory)
                  break;
            }
            else
            {
               // WildCardMatchLite
               int next_min = ((WildCardMatchLite) next_obj).getMin();
               int next_max = ((WildCardMatchLite) next_obj).getMax();
               // Sums saturate at Integer.MAX_VALUE, so stacked wide wildcards cannot wrap to
               // negative.
               min = (min > Integer.MAX_VALUE - next_min) ? Integer.MAX_VALUE : min + next_min;
               max = (max > Integer.MAX_VALUE - next_max) ? Integer.MAX_VALUE : max + next_max;
            }
         }
      }

      seq.copyAllFrom(new_results);
      return (seq.size() > 0);
   }


   /**
    * True when no position before pos is mandatory, which is always the case at pos 0. Only then
    * can a sequence begin at pos.
    */
   private static boolean allPrevPosOptional(int pos, TIntArrayList mandatory)
   {
      boolean all_prev_optional = true;
      for (int prev = pos - 1; prev >= 0 && all_prev_optional; --prev)
         if (mandatory.get(prev) > 0)
            all_prev_optional = false;

      return all_prev_optional;
   }


   /**
    * Drops every range contained in another range of the set. The inner scan stops at the first
    * start past the current one, which relies on rs being sorted by start.
    */
   private static void removeSubsumed(ComputedRangesLite rs)
   {
      if (rs.size() <= 1)
         return;

      ComputedRangesLite new_rs = tempRangeSetFactory();
      int num_of_seq = rs.size();
      int start, stop;
      int next_start, next_stop;
      boolean is_subsumed;

      for (int i = 0; i < num_of_seq; ++i)
      {
         start = rs.getStart(i);
         stop = rs.getStop(i);
         is_subsumed = false;

         for (int j = 0; j < num_of_seq && is_subsumed == false; ++j)
         {
            if (j != i)
            {
               next_start = rs.getStart(j);
               next_stop = rs.getStop(j);

               if (next_start <= start && next_stop >= stop)
                  is_subsumed = true;

               if (next_start > start)
                  break;
            }
         }

         if (is_subsumed == false)
            new_rs.append(start, stop);
      }

      rs.copyAllFrom(new_rs);
   }


   private static ThreadLocal local_rs = new ThreadLocal();

   /**
    * One scratch set per thread, cleared on every call. A caller must copy its contents out before
    * anything on the same thread calls this again.
    */
   private static ComputedRangesLite tempRangeSetFactory()
   {
      ComputedRangesLite rs = (ComputedRangesLite) local_rs.get();
      if (rs == null)
      {
         rs = new ComputedRangesLite();
         local_rs.set(rs);
      }
      rs.clear();

      return rs;
   }


   private static ThreadLocal local_pos = new ThreadLocal();

   /**
    * Per-thread cursor list, resized to size and zeroed on every call. intersect_parallel,
    * sentence_blur_intersect and union_parallel reuse the same instance, so they must not nest on
    * one thread.
    */
   private static TIntArrayList posArrayFactory(int size)
   {
      ExtendedTIntArrayList pos = (ExtendedTIntArrayList) local_pos.get();
      if (pos == null)
      {
         pos = new ExtendedTIntArrayList(size);
         local_pos.set(pos);
      }
      else
      {
         pos.ensureCapacity(size);
      }

      pos.setSizeQuick(size);
      pos.fill(0, size, 0);

      return pos;
   }


   private static ThreadLocal local_min_rsi = new ThreadLocal();

   /**
    * Per-thread list of the set indices sitting at the current minimum, reused the same way as the
    * cursor list.
    */
   private static TIntArrayList minRangePtrFactory(int size)
   {
      ExtendedTIntArrayList min_rsi = (ExtendedTIntArrayList) local_min_rsi.get();
      if (min_rsi == null)
      {
         min_rsi = new ExtendedTIntArrayList(size);
         local_min_rsi.set(min_rsi);
      }
      else
      {
         min_rsi.ensureCapacity(size);
      }

      min_rsi.setSizeQuick(size);
      min_rsi.fill(0, size, 0);

      return min_rsi;
   }

}
