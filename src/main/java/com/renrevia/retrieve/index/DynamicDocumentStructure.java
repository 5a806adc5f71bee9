/*
 * Holds one document's scope tree as a flat int list that is built in memory and can be
 * serialized. The tree has one document entry, nested sections and sentences. Each entry takes
 * three consecutive ints: start offset, end offset, and an option int. In the option int, bit 31
 * marks a sentence, bit 30 marks a title (or, on a section, that it has a title), and the low 30
 * bits hold the parent index, with 0x3fffffff meaning no parent. Entries are kept in document
 * pre-order, with each parent directly before its children, and a parallel list holds each entry's
 * direct child count. A Finder cursor locates entries by offset and inserts new ones through
 * addEntry; calculateParents then fills in parent indexes and section-title flags before
 * writeCacheData writes the list.
 */
package com.renrevia.retrieve.index;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.match.Range;
import com.renrevia.match.ScoredRange;

import gnu.trove.TIntArrayList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.commons.lang.SystemUtils;

/**
 * Class DynamicDocumentStructure is a document structure that is built up in memory entry by
 * entry. It can be written out but not read back in.
 */
public class DynamicDocumentStructure extends AbstractDocumentStructure implements ILogConstants {
  /**
   * Three ints per entry (start, end, option int), in pre-order; entry n begins at position n * 3.
   */
  protected TIntArrayList data;
  /**
   * Direct child count per entry, indexed by entry number and kept the same length as data / 3.
   */
  protected TIntArrayList childCount;
  /**
   * Cached number of sentence entries; -1 means it has not been counted yet.
   */
  protected int sentenceCount;

  static {
    new String(
        "$Id: DynamicDocumentStructure.java 42649 2012-06-18 16:26:55Z dev.author@mail.example $");
  }

  /**
   * Create an uninitialized <code>DynamicDocumentStructure</code>.
   */
  public DynamicDocumentStructure() {}

  /**
   * Create an empty document structure.
   * @param docID
   * @param finalOffset
   */
  public DynamicDocumentStructure(int docID, int finalOffset) {
    this.docID = docID;
    this.sentenceCount = -1;
    this.data = new TIntArrayList();
    this.childCount = new TIntArrayList();
    // Entry 0 is the document covering 0..finalOffset. Its option int is the no-parent marker with
    // both flag bits clear, and it starts with no children.
    data.add(0);
    data.add(finalOffset);
    data.add(1073741823);
    childCount.add(0);
  }

  /**
   * Returns the size of the byte arrays needed to write the document structure.
   * @return The size
   */
  public long getByteCount() {
    // Four bytes per stored int plus a fixed 29; for the single-entry structure made by the
    // constructor this is 3 * 4 + 29 = 41.
    return (data.size() * 4) + 29;
  }

  /**
   * Each call returns a new cursor with its own position, reading and writing the same shared
   * lists.
   */
  public DocumentStructureFinder finder() {
    return new Finder();
  }

  public DocumentStructureModifier modifier() {
    return new Finder();
  }

  public int start() {
    return data.get(0);
  }

  public int end() {
    return data.get(1);
  }

  /**
   * Counts sentences once on the first call and then returns the cached value. The method is
   * synchronized so two first calls cannot both count into the shared field.
   */
  public synchronized int sentenceCount() {
    if (sentenceCount == -1) {
      sentenceCount = 0;
      for (int i = 0; i < totalCount(); i++) {
        if (getType(i).equals(ScopeType.SENTENCE)) {
          sentenceCount++;
        }
      }
    }
    return sentenceCount;
  }

  private static boolean _isSentence(int optionInt) {
    return (optionInt & 0x80000000) != 0;
  }

  private static boolean isTitle(int optionInt) {
    return (optionInt & 0x40000000) != 0;
  }

  private static boolean isSection(int optionInt) {
    return ((optionInt & 0x80000000) == 0 && (optionInt & 0x40000000) == 0);
  }

  /**
   * Tests the same bit as isTitle; on a section entry, calculateParents sets that bit when the
   * section's first child is a title sentence.
   */
  private static boolean hasSectionTitle(int optionInt) {
    return (optionInt & 0x40000000) != 0;
  }

  public int totalCount() {
    return data.size() / 3;
  }

  public int start(int idx) {
    return data.get(idx * 3);
  }

  public int end(int idx) {
    return data.get((idx * 3) + 1);
  }

  public int parentId(int idx) {
    // The low 30 bits hold the parent index; the all-ones marker 1073741823 is mapped to -1 for
    // the document.
    int rc = data.get((idx * 3) + 2) & 0x3fffffff;
    return (rc == 1073741823) ? -1 : rc;
  }

  public boolean isSentence(int idx) {
    return _isSentence(data.get((idx * 3) + 2));
  }

  /**
   * An entry without the sentence bit is the document only at index 0; any other non-sentence
   * entry is a section.
   */
  public ScopeType getType(int idx) {
    if (_isSentence(data.get((idx * 3) + 2))) {
      return ScopeType.SENTENCE;
    } else {
      if (idx == 0) {
        return ScopeType.DOCUMENT;
      } else {
        return ScopeType.SECTION;
      }
    }
  }

  /**
   * Structures of this class can only be built in memory, so reading one back in always fails.
   */
  public void readExternal(ObjectInput input) throws IOException {
    throw new IOException("READ ONLY");
  }

  protected void readCacheData(int dataLength, ObjectInput input) throws IndexException {
    throw new IndexException("READ ONLY");
  }

  public void writeExternal(ObjectOutput output) throws IOException {
    try {
      writeCacheData(output);
    } catch (IndexException ex) {
      // Keeps the IndexException as the cause so callers that only handle IOException still see
      // the underlying error.
      IOException ioex = new IOException("Unable to write document structure.");
      ioex.initCause(ex);
      throw ioex;
    }
  }

  public void writeCacheData(ObjectOutput oout) throws IndexException {
    int dataLength;
    int[] packedData;
    int limit = data.size();

    try {
      // Packs each entry into a single int when the entry count and document end are small: start
      // in bits 0-10, end in bits 11-21, the low 8 parent bits in bits 22-29, and title and
      // sentence flags in bits 30 and 31. With fewer than 255 entries, real parent indexes stay
      // below 255, so the masked no-parent marker 255 stays distinct. For example, sentence 5..20
      // under parent 1 packs as 5 | 40960 | 4194304 | 0x80000000.
      if (totalCount() < 255 && end() < 2047) {
        // Do pack method
        dataLength = 4 * (limit / 3);
        oout.writeInt(encodeDataSizeAndRecordType(dataLength, 1, docID));
        packedData = new int[limit / 3];
        for (int i = 0, k = 0; i < limit; k++, i += 3) {
          packedData[k] = data.get(i) | (data.get(i + 1) << 11)
              | ((data.get(i + 2) & 255) << 22)
              | (_isSentence(data.get(i + 2)) ? 0x80000000 : 0)
              | (isTitle(data.get(i + 2)) ? 0x40000000 : 0);
        }
        oout.writeObject(packedData);
      } else {
        // Do regular method.
        dataLength = 4 * limit;
        oout.writeInt(encodeDataSizeAndRecordType(dataLength, 3, docID));
        packedData = data.toNativeArray();
        oout.writeObject(packedData);
      }
    } catch (IOException ex) {
      throw new IndexException("ERROR_WRITING_DOC_STRUCTURE", ex);
    }
  }

  public String prettyPrint() {
    StringBuffer buf = new StringBuffer();

    prettyPrint(buf, 0, 0, start(), end());
    return buf.toString();
  }

  /**
   * Prints entries from position idx while they fall inside currStart..currEnd. When an entry
   * leaves that range, it closes the group and returns the position of the last entry it consumed,
   * so the caller's i += 3 resumes at that entry.
   */
  private int prettyPrint(StringBuffer buf, int idx, int indent, int currStart, int currEnd) {
    int newStart;
    int newEnd;
    int limit = data.size();
    for (int i = idx; i < limit; i = i + 3) {
      newStart = data.get(i);
      newEnd = data.get(i + 1);
      // An entry outside the enclosing range means this section's children are done; the caller
      // handles the entry.
      if (newStart < currStart || newEnd > currEnd) {
        buf.append(")");
        return (i - 3);
      }

      if (i != 0) {
        buf.append(SystemUtils.LINE_SEPARATOR);
      }

      buf.append(i / 3).append(": ");
      indent(indent, buf);
      if (_isSentence(data.get(i + 2))) {
        buf.append("(").append(ScopeType.SENTENCE.getName());
        buf.append(" ").append(newStart).append(" ").append(newEnd);
        buf.append(" ").append(isTitle(data.get(i + 2)));
        buf.append(" ").append(data.get(i + 2) & 0x3fffffff);
        buf.append(" ").append(childCount.get(i / 3));
        buf.append(")");
      } else {
        if (i == 0) {
          buf.append("(").append(ScopeType.DOCUMENT.getName());
        } else {
          buf.append("(").append(ScopeType.SECTION.getName());
        }
        buf.append(" ").append(newStart).append(" ").append(newEnd);
        buf.append(" ").append(hasSectionTitle(data.get(i + 2)));
        buf.append(" ").append(data.get(i + 2) & 0x3fffffff);
        buf.append(" ").append(childCount.get(i / 3));
        // Recurses into the section's children, then continues the loop after the last child the
        // recursion printed.
        i = prettyPrint(buf, i + 3, indent + 1, newStart, newEnd);

        // The last section in the list gets its closing parenthesis here, because no later entry
        // triggers the out-of-range close.
        if (i + 3 >= limit) {
          buf.append(")");
        }
      }
    }
    return limit;
  }

  public String toString(int idx) {
    return toStringByPos(idx, idx * 3);
  }

  /**
   * base is the position in data (idx * 3), not the entry number; base 0 is the document entry.
   */
  public String toStringByPos(int idx, int base) {
    StringBuffer buf = new StringBuffer();
    buf.append("[").append(idx).append("] = ");
    if (_isSentence(data.get(base + 2))) {
      buf.append(ScopeType.SENTENCE.getName());
      buf.append(" ").append(data.get(base)).append(" ").append(data.get(base + 1));
      buf.append(" ").append(isTitle(data.get(base + 2)));
    } else {
      if (base == 0) {
        buf.append(ScopeType.DOCUMENT.getName());
      } else {
        buf.append(ScopeType.SECTION.getName());
      }
      buf.append(" ").append(data.get(base)).append(" ").append(data.get(base + 1));
      buf.append(" ").append(hasSectionTitle(data.get(base + 2)));
    }
    return buf.toString();
  }


  /**
   * Must run after all addEntry calls. Each insertion shifts every later entry's index by one,
   * which would leave any stored parent index stale.
   */
  public void calculateParents() {
    calculateParents(0, 0);
  }

  /**
   * Visits the childCount.get(idx) direct children that follow entry idx in pre-order. It recurses
   * into non-sentence children and returns the total number of descendants, so the caller can skip
   * past a whole subtree.
   */
  private int calculateParents(int idx, int parent) {
    int tmp;
    int optionInt;
    int limit = childCount.get(idx);
    int counter = idx + 1;
    int rc = 0;
    for (int i = 0; i < limit; i++, counter++) {
      // The parent index is ORed in, which relies on the low 30 bits being zero, as they are for
      // entries created by addEntry.
      optionInt = data.get((counter * 3) + 2) | parent;
      data.set((counter * 3) + 2, optionInt);
      if (!_isSentence(optionInt)) {
        tmp = calculateParents(counter, counter);
        counter += tmp;
        rc += tmp;
      } else if (i == 0 && isTitle(optionInt)) {
        data.set((parent * 3) + 2, data.get((parent * 3) + 2) | 0x40000000);
      }
    }
    rc += limit;
    return rc;
  }

  public int getType() {
    return -1;
  }

  /**
   * Cursor over the entries that caches the current entry's fields. It keeps reading them from the
   * shared lists, so an insertion elsewhere changes what later lookups see.
   */
  protected class Finder implements DocumentStructureModifier {
    protected int current = -1;
    protected int currentPos = -1;
    protected int start;
    protected int end;
    protected int optionInt;
    protected int cCount;

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#id()
     */
    public int id() {
      return current;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#start()
     */
    public int start() {
      return start;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#end()
     */
    public int end() {
      return end;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#parentId()
     */
    public int parentId() {
      int rc = optionInt & 0x3fffffff;
      if (rc == 1073741823) {
        rc = -1;
      }
      return rc;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#parentIds(gnu.trove.TIntArrayList)
     */
    public int parentIds(TIntArrayList intList) {
      intList.clear();
      for (int p = parentId(); p >= 0 && p != 1073741823; p = data.get((p * 3) + 2) & 0x3fffffff) {
        intList.add(p);
      }
      return intList.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#titleIds(gnu.trove.TIntArrayList)
     */
    public int titleIds(TIntArrayList intList) {
      intList.clear();
      int option;
      for (int p = parentId(); p >= 0 && p != 1073741823; p = option & 0x3fffffff) {
        option = data.get((p * 3) + 2);
        if (DocumentStructure3Int.hasSectionTitle(option) && (p + 1) != current) {
          intList.add(p + 1);
        }
      }
      return intList.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#isDocument()
     */
    public boolean isDocument() {
      return current == 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#isSection()
     */
    public boolean isSection() {
      return DocumentStructure3Int.isSection(optionInt);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#isSentence()
     */
    public boolean isSentence() {
      return DocumentStructure3Int._isSentence(optionInt);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#isTitle()
     */
    public boolean isTitle() {
      return DocumentStructure3Int.isTitle(optionInt);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#hasSectionTitle()
     */
    public boolean hasSectionTitle() {
      return DocumentStructure3Int.hasSectionTitle(optionInt);
    }

    /**
     * Loads the fields of entry current, which must be a valid index between 0 and totalCount() -
     * 1.
     */
    protected void populate() {
      currentPos = current * 3;
      start = data.get(currentPos);
      end = data.get(currentPos + 1);
      optionInt = data.get(currentPos + 2);
      cCount = childCount.get(current);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#reset()
     */
    public void reset() {
      reset(-1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#reset(int)
     */
    public void reset(int idx) {
      // A negative idx clears the position and sets optionInt to -1; because the sign bit is then
      // set, isSentence reports true while no entry is selected.
      if (idx >= 0) {
        current = idx;
        populate();
      } else {
        current = -1;
        currentPos = -1;
        start = -1;
        end = -1;
        optionInt = -1;
      }
    }

    /**
     * Method find. Returns a modifiable active position in the document structure based upon the
     * document offsets.
     * @param startOffset
     * @param endOffset
     * @return current position in document structure
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#find(int, int)
     */
    public int find(int startOffset, int endOffset) {
      // Finds the deepest entry covering the range and makes it current. For example, with entries
      // 0:[0,100], 1:[0,50], 2:[0,20], 3:[21,50], 4:[51,100], find(30, 40) first lands on entry 3
      // by start offset. Its end 50 covers both 30 and 40, so 3 is returned.
      int idx = searchForBreakStart(startOffset) * 3;
      int limit = data.size();
      if (idx >= 0) {
        int nextIdx = idx + 3;
        // Starts can repeat, as parent and first child often share one, so this moves to the last
        // entry in pre-order whose start is at or before startOffset. That entry is the deepest
        // candidate.
        while (nextIdx < limit && startOffset >= data.get(nextIdx)) {
          idx = nextIdx;
          nextIdx += 3;
        }
        if (data.get(idx + 1) >= startOffset) {
          current = widenToEnd(idx, endOffset);
          reset(current);
          return current;
        }
        // Walks back toward the document to find the nearest earlier entry whose span contains
        // startOffset.
        for (idx = idx - 3; idx >= 0; idx = idx - 3) {
          if (data.get(idx + 1) >= startOffset && data.get(idx) <= startOffset) {
            current = widenToEnd(idx, endOffset);
            reset(current);
            return current;
          }
        }
      }
      Execution.context().log().event(4, "DEBUG_MESSAGE", "no break info found for " + startOffset
          + ", " + endOffset);
      return -1;
    }

    /**
     * Method searchForBreakStart.
     * @param key
     * @return int
     */
    private int searchForBreakStart(int key) {
      // Binary search over entry start offsets, which pre-order keeps non-decreasing. Returns a
      // matching entry or the last one starting before key, and -1 when key precedes entry 0.
      int low = 0;
      int high = (data.size() / 3) - 1;
      while (low <= high) {
        int mid = (low + high) >> 1;
        int midVal = data.get(mid * 3);
        if (midVal < key) {
          low = mid + 1;
        } else if (midVal > key) {
          high = mid - 1;
        } else {
          return mid; // key found
        }
      }
      return (low - 1); // key not found
    }

    private int widenToEnd(int pos, int endOffset) {
      // Climbs parents until an entry's end reaches endOffset. Reaching the document without
      // covering endOffset returns -1.
      for (int parentIdx; data.get(pos + 1) < endOffset; pos = parentIdx * 3) {
        parentIdx = data.get(pos + 2) & 0x3fffffff;
        if (parentIdx == 1073741823) {
          return -1;
        }
      }
      return pos / 3;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#find(int)
     */
    public int find(int offset) {
      return this.find(offset, offset);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#parent()
     */
    public int parent() {
      // Moves to the parent; at the document it clears the cached fields, so current becomes -1.
      current = parentId();
      if (current >= 0) {
        populate();
      } else {
        currentPos = -1;
        start = -1;
        end = -1;
        optionInt = -1;
      }
      return current;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#nextSentenceWithinSection()
     */
    public int nextSentenceWithinSection() {
      throw new RuntimeException("Not supported");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#priorSentenceWithinSection()
     */
    public int priorSentenceWithinSection() {
      throw new RuntimeException("Not supported");
    }

    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append("[").append(current).append("] = ");
      if (isSentence()) {
        buf.append(ScopeType.SENTENCE.getName());
        buf.append(" ").append(start()).append(" ").append(end());
        buf.append(" ").append(this.isTitle());
      } else {
        if (this.isDocument()) {
          buf.append(ScopeType.DOCUMENT.getName());
        } else {
          buf.append(ScopeType.SECTION.getName());
        }
        buf.append(" ").append(start()).append(" ").append(end());
        buf.append(" ").append(this.hasSectionTitle());
      }
      return buf.toString();
    }

    public final void getOverlappingScopes(IndexParameters params, int matchStart, int matchEnd,
        WeightedRanges ranges) {
      getOverlappingScopes(params, matchStart, matchEnd, ranges, 1);
    }

    public final void getOverlappingScopes(IndexParameters params, int matchStart, int matchEnd,
        WeightedRanges ranges, int maxParentCount) {
      throw new RuntimeException("Not supported");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureModifier#firstSentenceWithinSection()
     */
    public int firstSentenceWithinSection() {
      throw new RuntimeException("Not supported");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#title()
     */
    public int title() {
      throw new RuntimeException("Not supported");
    }

    /* (non-Javadoc)
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#getScopeType()
     */
    public ScopeType getScopeType() {
      // Reads the option int from data rather than the cached copy, so the result reflects changes
      // made after the cursor was populated.
      if (current >= 0) {
        if (_isSentence(data.get((current * 3) + 2))) {
          return ScopeType.SENTENCE;
        } else {
          if (current == 0) {
            return ScopeType.DOCUMENT;
          } else {
            return ScopeType.SECTION;
          }
        }
      }
      return null;
    }

    /* (non-Javadoc)
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#range()
     */
    public Range range() {
      throw new RuntimeException("Not supported");
    }

    /* (non-Javadoc)
     * @see com.renrevia.retrieve.index.DocumentStructureModifier#addEntry(int, int, com.renrevia.retrieve.index.ScopeType, boolean, int)
     */
    public int addEntry(int startOffset, int endOffset, ScopeType type, boolean isTitle,
        int parentScopeId) {
      // Positions the cursor on the innermost entry covering the new range. A matching sentence
      // can only gain its title bit. A non-matching sentence, or an absent entry (optionInt -1
      // reads as a sentence), is logged and not added.
      int idx = find(startOffset, endOffset);
      if (isSentence()) {
        // If sentence and offsets match, ammend
        // else warn and call it a day.
        if (startOffset == start() && endOffset == end()) {
          if (isTitle) {
            // Add title bit
            data.set(currentPos + 2, data.get(currentPos + 2) | 0x40000000);
          }
        } else {
          Execution.context().log()
              .event(
                  4,
                  "IGNORING_EXISTING_SENTENCE",
                  new Object[] {new Integer(docID), new Integer(startOffset),
                      new Integer(endOffset), type.getName(), Boolean.valueOf(isTitle)});
        }
        return current;

      } else if (type.equals(ScopeType.DOCUMENT)) {
        return idx;
      } else if (type.equals(ScopeType.SENTENCE) || startOffset != start() || endOffset != end()) {
        // Add the section or sentence to the index finder.
        // Find the next break for the given start offset;
        // need to know how many of the next children are
        // within the range,
        // then add a break record BEFORE the next child

        // go directly to next possible sibling.
        int i;
        // Skips each direct child of current that starts at or before endOffset, jumping over its
        // whole subtree. For example, a section with one child [0,20] and a new range ending at 50
        // gives newIndex = current + 2.
        int newIndex = (current) + 1;
        for (i = 1; i <= cCount && data.get(newIndex * 3) <= endOffset; i++) {
          newIndex += getTotalChildCount(newIndex) + 1;
        }

        int oi = 0;
        if (type.getId() == ScopeType.SENTENCE.getId()) {
          oi = 0x80000000;
          if (isTitle) {
            oi |= 0x40000000;
          }
        }
        //update parent's child count
        cCount++;
        // Only the new entry's parent gains a child; the new entry starts with zero children and
        // parent bits of zero until calculateParents runs.
        childCount.set(current, cCount);
        //update indexes
        data.insert(newIndex * 3, new int[] {startOffset, endOffset, oi});
        childCount.insert(newIndex, 0);

        return newIndex;
      } else {
        Execution.context().log()
            .event(
                4,
                "IGNORING_EXISTING_SECTION",
                new Object[] {new Integer(docID), new Integer(startOffset),
                    new Integer(endOffset), type.getName(), Boolean.valueOf(isTitle)});
      }
      return current;
    }

    /**
     * Simple method to get the total number of children in the sub-tree.
     * @param idx
     * @return the number of entries below the given entry
     */
    private int getTotalChildCount(int idx) {
      // Counts every descendant of entry idx by walking its direct children, using tmp as the
      // matching data position. Sentence children add one each, and section children add one plus
      // their own subtree, so a section holding a sentence and a two-sentence section yields 4.
      // The last entry in the list returns 0.
      int rc = 0;
      int tmp = (idx + 1) * 3;
      if (tmp < data.size()) {
        int limit = childCount.get(idx);
        idx = idx + 1;
        for (int i = 1; i <= limit; i++) {
          if ((data.get(tmp + 2) & 0x80000000) == 0) {
            int x = getTotalChildCount(idx);
            rc += x;
            idx += x;
            tmp += x * 3;
          }
          rc++;
          idx++;
          tmp += 3;
        }

      }
      return rc;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renrevia.retrieve.index.DocumentStructureFinder#getBreakRanges()
     */
    public ScoredRange[] getBreakRanges() {
      throw new RuntimeException("Not supported");
    }
  }
}
