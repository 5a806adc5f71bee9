package com.renrevia.retrieve.index;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.match.Range;
import com.renrevia.match.ScoredRange;
import com.renrevia.match.SimpleRange;
import com.renrevia.match.SimpleScoredRange;

import gnu.trove.TIntArrayList;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.commons.lang.SystemUtils;

/**
 * Contains the structure of a document.
 * <p/>
 * Document structure tracks sections, sentences, and their start/end character offsets
 * in a document.  Given the offset of a match within a document, document structure
 * also provides a heuristic for matching the offset of a match within a particular
 * section.
 * <p/>
 * The serialized form is preceded by a header encoding the data size and record type.
 * <p/>
 */
public class DocumentStructure1Int extends AbstractDocumentStructure
        implements ILogConstants {

    static {
        new String("$Id: DocumentStructure1Int.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }

    /**
     * Bit 31 is the sign bit, so a sentence entry is a negative int and shifting it right would
     * spread ones; the flags are always tested with a mask instead.
     */
    static final int IS_SENTENCE        = 1 << 31; // 0x80000000    10000000000000000000000000000000
    static final int IS_TITLE           = 1 << 30; // 0x40000000    01000000000000000000000000000000
    /**
     * HAS_TITLE shares bit 30 with IS_TITLE: on a section the bit means the entry after it is its
     * title, and on a sentence it means the sentence is a title.
     */
    static final int HAS_TITLE          = 1 << 30; // 0x40000000    01000000000000000000000000000000

    /**
     * Offsets are limited to 11 bits, so start and end both lie in 0..2047 (MAX_TOKENS); a larger
     * offset would spill into the neighbouring field.
     */
    static final int START_MASK         = (1 << 11) - 1;           //0x000007FF  00000000000000000000011111111111
    /**
     * The shift binds more loosely than the subtraction, so this is 2047 << 11, the eleven bits
     * just above the start field.
     */
    static final int END_MASK           = (1 << 11) - 1 << 11;     //0x003FF800  00000000001111111111100000000000
    static final int END_SHIFT          = 11;
    /**
     * Eight parent bits fit indexes 0..254; the all-ones value 255 marks "no parent", which caps a
     * structure at MAX_SCOPES entries.
     */
    static final int PARENT_MASK        = 255 << 22;               //0x3FC00000  00111111110000000000000000000000
    static final int MAX_PARENT_MASK    = 255;                     // 255 = 11111111
    static final int PARENT_SHIFT       = 22;

    public static final int RECORD_TYPE  = 1;
    public static final int MAX_TOKENS   = 2047;
    public static final int MAX_SCOPES   = 255;

    /**
     * Contains the start/end offset (start: bits 0-10, end: bits 11-21) and the
     * scope type (sentence: bit 31), title (bit 30), and parent scope (bits 22-29)
     */
    protected int[] data;
    /**
     * A value of -1 means the count has not been computed yet; sentenceCount() fills it in on the
     * first call.
     */
    protected int sentenceCount = -1;

    /**
     * Default constructor.
     */
    public DocumentStructure1Int() { }


    /**
     * Constructor.
     *
     * @param docID doc id
     */
    DocumentStructure1Int(int docID) {
        super();
        this.docID = docID;
    }


    /**
     * Constructor
     *
     * @param docID
     * @param finalOffset
     */
    DocumentStructure1Int(int docID, int finalOffset) {
        super();
        this.docID = docID;
        // The root entry spans 0..finalOffset and has no parent; the two entries after it have no
        // flags and parent 0, and in the second finalOffset fills the low bits, so it reads as a start.
        this.data = new int[] {(finalOffset << END_SHIFT) | PARENT_MASK, finalOffset, 0};
    }


    public long getByteCount() {
        // Four bytes per packed entry plus a fixed 20 bytes of overhead.
        return data.length * 4 + 20;
    }


    public DocumentStructureFinder finder() {
        return new Finder();
    }


    /**
     * Returns the start offset of the first section (or sentence) of this doc.
     *
     * @return the start offset of the first section (or sentence) of this doc
     */
    public int start() {
        return data[0] & START_MASK;
    }


    /**
     * Returns the end offset of the first section (or sentence) of this doc.
     *
     * @return the end offset of the first section (or sentence) of this doc
     */
    public int end() {
        return (data[0] & END_MASK) >> END_SHIFT;
    }


    /**
     * Synchronized so that two threads cannot both run the lazy count and interleave their
     * increments.
     */
    public synchronized int sentenceCount() {
        if (sentenceCount == -1) {
            sentenceCount = 0;
            for (int i=0; i<totalCount(); i++) {
                if (getType(i).equals(ScopeType.SENTENCE)) sentenceCount++;
            }
        }
        return sentenceCount;
    }


    static boolean _isSentence(int optionInt) { return (optionInt & IS_SENTENCE) != 0; }
    static boolean isTitle(int optionInt)     { return (optionInt & IS_TITLE) != 0; }
    /**
     * A title sentence carries bit 30 too, but it also carries bit 31, so only the sentence bit is tested.
     */
    static boolean isSection(int optionInt)   { return (optionInt & IS_SENTENCE) == 0; }
    static boolean hasSectionTitle(int optionInt) { return (optionInt & HAS_TITLE) != 0; }


    public int totalCount() { return data.length; }

    public int start(int idx)         { return data[idx] & START_MASK; }
    public int end(int idx)           { return (data[idx] & END_MASK) >> END_SHIFT; }
    public int parentId(int idx) {
        // Masking before shifting keeps the result in 0..255 even when bit 31 (sentence) is set.
        int parent = (data[idx] & PARENT_MASK) >> PARENT_SHIFT;
        // The sentinel 255 maps to -1, so callers never mistake it for a real index.
        return (parent == MAX_PARENT_MASK) ? -1 : parent;
    }
    public boolean isSentence(int idx){ return _isSentence(data[idx]); }

    public ScopeType getType(int idx) {
        if (_isSentence(data[idx])) {
            return ScopeType.SENTENCE;
        } else if (idx==0) {
            return ScopeType.DOCUMENT;
        } else {
            return ScopeType.SECTION;
        }
    }


    /**
     * Method to provide externalization.
     *
     * @param input    input stream
     * @throws IOException if an I/O error occurs while reading stream header.
     */
    public void readExternal(ObjectInput input) throws IOException {
        try {
            docID = input.readInt();
            int header = input.readInt();
            int recordType = decodeRecordType(header);
            // The type check runs before any data is read, so a record of another layout is
            // rejected instead of being misparsed.
            if (recordType != RECORD_TYPE) {
                IOException ioex = new IOException("Record type mismatch, " +
                        "found "+recordType+" expected "+RECORD_TYPE+".");
                throw ioex;
            }
            this.readCacheData(decodeDataSize(header), input);
        } catch(IndexException iex) {
            IOException ioex = new IOException("Unable to read document structured.");
            ioex.initCause(iex);
            throw ioex;
        }
    }


    /* (non-Javadoc)
     * @see com.renrevia.retrieve.index.AbstractDocumentStructure#readCacheData(int, java.io.ObjectInput)
     */
    protected void readCacheData(int dataLength, ObjectInput input) throws IndexException {
        // The header stores a byte count, and each entry takes four bytes, so 12 bytes means 3
        // entries; a negative size marks a corrupt header.
        int count = dataLength / 4;
        try {
            if (count < 0) throw new IndexException("ERROR_READING_DOC_STRUCTURE");
            // The array is read as one serialized object, so its length comes from the stream and
            // not from count.
            this.data = (int[])input.readObject();
        } catch (ClassNotFoundException ex) {
            throw new IndexException("ERROR_READING_DOC_STRUCTURE",ex);
        } catch (IOException ex) {
            throw new IndexException("ERROR_READING_DOC_STRUCTURE",ex);
        }
    }


    /**
     * Method to provide externalization.
     *
     * @param output
     * @throws IOException
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        try {
            // The size is given in bytes (four per entry), which matches the division in
            // readCacheData.
            int recordHeader = encodeDataSizeAndRecordType(data.length*4, RECORD_TYPE, docID);
            // Order matters: docID, then the header, then the array, mirroring readExternal.
            output.writeInt(docID);
            this.writeCacheData(output,recordHeader);
        } catch (IndexException ex) {
            IOException ioex = new IOException("Unable to write document structure.");
            ioex.initCause(ex);
            throw ioex;
        }
    }


    /* (non-Javadoc)
     * @see com.renrevia.retrieve.index.AbstractDocumentStructure#writeCacheData(java.io.ObjectOutput)
     */
    public void writeCacheData(ObjectOutput output) throws IndexException {
        this.writeCacheData(output, encodeDataSizeAndRecordType(data.length*4, RECORD_TYPE, docID));
    }


    /**
     * Writes the record header followed by the data array.
     */
    protected void writeCacheData(ObjectOutput output, int recordHeader) throws IndexException {
        try {
            output.writeInt(recordHeader);
            output.writeObject(data);
        } catch (IOException ex) {
            throw new IndexException("ERROR_WRITING_DOC_STRUCTURE",ex);
        }
    }


    ///////////////////////////////////////////////////////////////
    // Pretty print
    ///////////////////////////////////////////////////////////////
    public String prettyPrint() {
        StringBuffer buf = new StringBuffer();
        prettyPrint(buf,0,0,start(),end());
        return buf.toString();
    }
    /**
     * Entries are assumed to be in pre-order, each child following its enclosing section. The
     * method returns the index of the last entry it consumed so that the caller can resume after
     * the child block.
     */
    private int prettyPrint(StringBuffer buf, int idx, int indent, int currStart, int currEnd) {
        int newStart, newEnd;
        for (int i=idx; i<data.length; i++) {
            newStart = data[i] & START_MASK;
            newEnd = (data[i] & END_MASK) >> END_SHIFT;
            // An entry outside the current span closes this nesting level. The caller must see it
            // again, so the return steps back one.
            if (newStart<currStart || newEnd>currEnd) {
                buf.append(")");
                return i-1;
            } else {
                if (i!=0) buf.append(SystemUtils.LINE_SEPARATOR);
                buf.append(i).append(": ");
                indent(indent, buf);
                if (_isSentence(data[i])) {
                    buf.append("(").append(ScopeType.SENTENCE.getName());
                    buf.append(" ").append(newStart).append(" ").append(newEnd);
                    buf.append(" ").append(DocumentStructure1Int.isTitle(data[i]));
                    buf.append(" ").append((data[i] & PARENT_MASK) >> PARENT_SHIFT);
                    buf.append(")");
                } else {
                    if (i==0) buf.append("(").append(ScopeType.DOCUMENT.getName());
                    else      buf.append("(").append(ScopeType.SECTION.getName());
                    buf.append(" ").append(newStart).append(" ").append(newEnd);
                    buf.append(" ").append(DocumentStructure1Int.hasSectionTitle(data[i]));
                    buf.append(" ").append((data[i] & PARENT_MASK) >> PARENT_SHIFT);
                    // Recursion prints every entry contained in this section, then the loop
                    // continues after them.
                    i = prettyPrint(buf, i+1, indent+1, newStart, newEnd);
                    if (i+1>=data.length) buf.append(")");
                }
            }
        }
        return data.length;
    }


    public String toString(int idx) {
        return toStringByPos(idx, idx);
    }


    /**
     * The label idx and the data position base can differ, so a caller can print an entry under
     * another number.
     */
    public String toStringByPos(int idx, int base) {
        StringBuffer buf = new StringBuffer();
        buf.append("[").append(idx).append("] = ");
        if (_isSentence(data[base])) {
            buf.append(ScopeType.SENTENCE.getName());
            buf.append(" ").append(data[base] & START_MASK)
            .append(" ").append((data[base] & END_MASK) >> END_SHIFT);
            buf.append(" ").append(DocumentStructure1Int.isTitle(data[base]));
        } else {
            if (base==0) buf.append(ScopeType.DOCUMENT.getName());
            else buf.append(ScopeType.SECTION.getName());
            buf.append(" ").append(data[base] & START_MASK)
            .append(" ").append((data[base] & END_MASK) >> END_SHIFT);
            buf.append(" ").append(DocumentStructure1Int.hasSectionTitle(data[base]));
        }
        return buf.toString();
    }


    ///////////////////////////////////////////////////////////////
    // Inner Class: Finder
    ///////////////////////////////////////////////////////////////

    /**
     * Controlled object allowing more efficient access to document structure.
     * <p/>
     */
    class Finder implements DocumentStructureFinder {
        /**
         * -1 means no position. reset() sets every field to -1 together so that the accessors
         * agree.
         */
        protected int current = -1;
        protected int start;
        protected int end;
        protected int encoded;

        /**
         * Returns the current document structure id, or -1 if there is
         * no current document structure info.
         *
         * @return id
         */
        public int id() {
            return current;
        }


        /**
         * Returns the current document structure start, or -1 if there is
         * no current document structure info.
         *
         * @return start
         */
        public int start() {
            return start;
        }


        /**
         * Returns the current document structure end, or -1 if there is
         * no current document structure info.
         *
         * @return end
         */
        public int end() {
            return end;
        }


        /**
         * Returns the parent document structure id,  or -1 if there is no current
         * document structure info or there is no parent.
         *
         * @return parent doc structure id
         */
        public int parentId() {
            int parent = (encoded & PARENT_MASK) >> PARENT_SHIFT;
            if (parent == MAX_PARENT_MASK) parent=-1;
            return parent;
        }


        /**
         * Collects the ids of all ancestors of the current document structure.
         *
         * @param intList the list in which to return the found values
         * @return number of parents on list
         */
        public int parentIds(TIntArrayList intList) {
            intList.clear();
            int p = parentId();
            // Walks up the parent chain until the 255 sentinel. Here p is a raw field value, so
            // the sentinel must be checked explicitly.
            while (p>=0 && p!=MAX_PARENT_MASK) {
                intList.add(p);
                p = (data[p] & PARENT_MASK) >> PARENT_SHIFT;
            }
            return intList.size();
        }


        /**
         * Collects the title ids of all ancestor sections of the current
         * document structure, excluding the current one.
         *
         * @param intList the list in which to return the found values
         * @return number of titles on list
         */
        public int titleIds(TIntArrayList intList) {
            intList.clear();
            int p = parentId();
            int encodedScope;
            while (p>=0 && p!=MAX_PARENT_MASK) {
                encodedScope = data[p];
                // A titled section stores its title as the next entry, p+1. The check skips it
                // when the finder is currently on that title.
                if (DocumentStructure1Int.hasSectionTitle(encodedScope) && p+1 != current) {
                    intList.add(p+1);
                }
                p = (data[p] & PARENT_MASK) >> PARENT_SHIFT;
            }
            return intList.size();
        }


        /**
         * Returns true if the current document structure is the document.
         *
         * @return true if document
         */
        public boolean isDocument() {
            return current == 0;
        }


        /**
         * Returns true if the current document structure is a section.
         *
         * @return true if section
         */
        public boolean isSection() {
            return (DocumentStructure1Int.isSection(encoded));
        }


        /**
         * Returns true if the current document structure is a sentence.
         *
         * @return true if sentence
         */
        public boolean isSentence() {
            return (DocumentStructure1Int._isSentence(encoded));
        }


        /**
         * Returns true if the current document structure is a title.
         *
         * @return true if title
         */
        public boolean isTitle() {
            return (DocumentStructure1Int.isTitle(encoded));
        }


        public boolean hasSectionTitle() {
            return DocumentStructure1Int.hasSectionTitle(encoded);
        }


        /**
         * Caches the fields of data[current]; current must already be a valid index.
         */
        protected void populate() {
            encoded = data[current];
            start = encoded & START_MASK;
            end = (encoded & END_MASK) >> END_SHIFT;
        }


        /**
         * Returns this Finder to its original state.
         */
        public void reset() {
            reset(-1);
        }


        /**
         * Moves this Finder to the passed index if it is not negative,
         * otherwise clears its state.
         */
        public void reset(int idx) {
            if (idx >= 0) {
                current = idx;
                populate();
            } else {
                current = -1;
                start = -1;
                end = -1;
                encoded = -1;
            }
        }


        /**
         * Attempts to find the doc scope for the give range of breaks.  A doc
         * scope is the section within the document within which a range of
         * breaks exists.  Note that this range may be different than any range
         * of sents.  The broken range for which this method searches is the
         * same range of break info identified by the matching method.
         *
         * @param startOffset    start offset of break range
         * @param endOffset    end offset of break range
         * @return index of the scope containing the whole range, or -1 if none
         */
        public int find(int startOffset, int endOffset) {
            // The start offsets are assumed to be sorted for the binary search. This finds the
            // last entry whose start is <= startOffset.
            int idx = searchForBreakStart(startOffset);
            if (idx >= 0) {
                int nextIdx = idx+1;
                // Moves forward past entries that share or precede the start, so the deepest
                // (last-listed) candidate wins.
                while (nextIdx < data.length && startOffset>=(data[nextIdx] & START_MASK)) {
                    idx = nextIdx;
                    nextIdx++;
                }

                // Uses the candidate if it still reaches startOffset; otherwise it scans backwards
                // for an earlier entry that encloses the offset.
                if (((data[idx] & END_MASK) >> END_SHIFT) >= startOffset) {
                    // widenToEnd may return -1, and reset(-1) then clears the state, so the caller
                    // still receives -1.
                    current = widenToEnd(idx, endOffset);
                    reset(current);
                    return current;
                } else {
                    for (idx = idx-1; idx >= 0; idx--) {
                        if (((data[idx] & END_MASK) >> END_SHIFT) >= startOffset &&
                            (data[idx] & START_MASK) <= startOffset) {
                            current = widenToEnd(idx, endOffset);
                            reset(current);
                            return current;
                        }
                    }
                }
            }
            Execution.context().log().event(4,"DEBUG_MESSAGE",
                    "no break info found for " + docID + " " 
                    + startOffset + ", " + endOffset );
            return -1;
        }


        /**
         * Searches for the last break whose start is not greater than the given offset.
         *
         * @param key    start offset of first break in range
         * @return index of the last break whose start is <= key, or -1
         */
        private int searchForBreakStart(int key) {
            int low = 0;
            int high = data.length-1;

            while (low <= high) {
                // The sum cannot overflow because the array holds at most a few hundred entries.
                int mid = (low + high) >> 1;
                int midVal = data[mid] & START_MASK;

                if (midVal < key) low = mid + 1;
                else if (midVal > key) high = mid - 1;
                else return mid; // key found
            }
            // Here low is the insertion point, so low-1 is the last smaller entry, or -1 when
            // every start exceeds the key.
            return low-1;  // key not found.
        }


        /**
         * Walks up the parents of a scope until one reaches the end of the match.
         *
         * @param pos    index of the scope to start from
         * @param endOffset    end offset of the match we are searching for
         * @return index of the first scope whose end is >= endOffset, or -1
         */
        private int widenToEnd(int pos, int endOffset) {
            int parentIdx;
            // Climbs to ancestors until one ends at or after endOffset, so the result covers the
            // whole match. It returns -1 if even the root falls short.
            while (((data[pos] & END_MASK) >> END_SHIFT) < endOffset) {
                parentIdx = (data[pos] & PARENT_MASK) >> PARENT_SHIFT;
                if (parentIdx==MAX_PARENT_MASK) {
                    return -1;
                }
                pos = parentIdx;
            }
            return pos;
        }


        /* (non-Javadoc)
         * @see com.renrevia.retrieve.index.DocumentStructureFinder#find(int)
         */
        public int find(int offset) {
            return find(offset,offset);
        }


        /* (non-Javadoc)
         * @see com.renrevia.retrieve.index.DocumentStructureFinder#parent()
         */
        public int parent() {
            // Moves to the parent; a finder with no position has encoded == -1, whose parent field
            // decodes to the sentinel, giving -1.
            current = parentId();
            if (current >= 0) {
                populate();
            } else {
                start = -1;
                end = -1;
                encoded = -1;
            }
            return current;
        }


        /* (non-Javadoc)
         * @see com.renrevia.retrieve.index.DocumentStructureFinder#nextSentenceWithinSection()
         */
        public int nextSentenceWithinSection() {
            int idx;
            if (isSentence()) {
                idx = current+1;
                // The next entry counts only if it is a sentence with the same parent, which keeps
                // the walk inside one section.
                if (idx < data.length
                    && parentId()==(data[idx] & PARENT_MASK) >> PARENT_SHIFT
                    && (data[idx] & IS_SENTENCE) == IS_SENTENCE) {
                    current++;
                    populate();
                    return current;
                } else {
                    return -1;
                }
            } else {
                // From a section: skips following entries that begin where this one begins until a
                // sentence appears. The sentence must lie within [start, end].
                idx = current+1;
                while (idx < data.length) {
                    if (_isSentence(data[idx])) {
                        if (start<=(data[idx] & START_MASK) && end>=(data[idx] & END_MASK) >> END_SHIFT) {
                            current = idx;
                            populate();
                            return current;
                        } else {
                            return -1;
                        }
                    }
                    // The check compares this start with the entry's end field, not its start; any
                    // mismatch ends the search.
                    if (start != (data[idx] & END_MASK) >> END_SHIFT) return -1;
                    idx++;
                }
                return -1;
            }
        }


        /* (non-Javadoc)
         * @see com.renrevia.retrieve.index.DocumentStructureFinder#priorSentenceWithinSection()
         */
        public int priorSentenceWithinSection() {
            int idx;
            if (isSentence()) {
                idx = current-1;
                // Only the parent is compared, not the sentence flag, so the prior entry may be a
                // title or a section under the same parent.
                if (idx
                        >= 0 && parentId()==(data[idx] & PARENT_MASK) >> PARENT_SHIFT) {
                    current--;
                    populate();
                    return current;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }


        /* (non-Javadoc)
         * @see com.renrevia.retrieve.index.DocumentStructureFinder#firstSentenceWithinSection()
         */
        public int firstSentenceWithinSection() {
            Execution.context().log().event(2,"DS_DEBUG","firstSentenceWithinSection called for " + this.toString());
            int idx;
            int sectionIdx = current;

            if (isSentence()) {
                sectionIdx = parentId();
                if (sectionIdx<0) return -1;
            }

            Execution.context().log().event(2,"DS_DEBUG","firstSentenceWithinSection parent section " + sectionIdx);

            idx = sectionIdx+1;
            while (idx < data.length) {
                if (_isSentence(data[idx])) {
                    // The bounds come from the section entry, not from the finder's current scope,
                    // which may be a sentence of that section.
                    if ((data[sectionIdx] & START_MASK)<=(data[idx] & START_MASK)
                            && ((data[sectionIdx] & END_MASK) >> END_SHIFT)>=((data[idx] & END_MASK) >> END_SHIFT)) {
                        current = idx;
                        populate();
                        Execution.context().log().event(2,"DS_DEBUG","firstSentenceWithinSection found " + this.toString());
                        return current;
                    } else {
                        Execution.context().log().event(2,"DS_DEBUG","firstSentenceWithinSection failed (reason 1)");
                        return -1;
                    }
                }
                if ((data[sectionIdx] & START_MASK) != (data[idx] & END_MASK) >> END_SHIFT) {
                    Execution.context().log().event(2,"DS_DEBUG","firstSentenceWithinSection failed (reason 2)");
                    return -1;
                }
                idx++;
            }
            Execution.context().log().event(2,"DS_DEBUG","firstSentenceWithinSection failed (reason 3)");
            return -1;
        }


        /* (non-Javadoc)
         * @see com.renrevia.retrieve.index.DocumentStructureFinder#title()
         */
        public int title() {
            int idx = current;
            if (isSentence()) {
                idx = parentId();
                if (idx<0) return -1;
            }

            // Tests bit 30 on the section entry; a set bit means its title is stored at idx+1.
            if ((data[idx] & IS_TITLE) != 0) {
                current = idx+1;
                populate();
                return current;
            } else {
                return -1;
            }
        }


        /* (non-Javadoc)
         * @see com.renrevia.retrieve.index.DocumentStructureFinder#getScopeType()
         */
        public ScopeType getScopeType() {
            // Returns null when there is no position, which matches range().
            if (current >= 0) {
                if (DocumentStructure1Int._isSentence(data[current])) {
                    return ScopeType.SENTENCE;
                } else if (current==0) {
                    return ScopeType.DOCUMENT;
                } else {
                    return ScopeType.SECTION;
                }
            }
            return null;
        }


        /* (non-Javadoc)
         * @see com.renrevia.retrieve.index.DocumentStructureFinder#range()
         */
        public Range range() {
            if (current >= 0) {
                return new SimpleRange((data[current] & START_MASK),(data[current] & END_MASK) >> END_SHIFT);
            } else {
                return null;
            }
        }


        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("[").append(current).append("] = ");
            if (isSentence()) {
                buf.append(ScopeType.SENTENCE.getName());
                buf.append(" ").append(start()).append(" ").append(end());
                buf.append(" ").append(isTitle());
            } else {
                if (isDocument())  buf.append(ScopeType.DOCUMENT.getName());
                else               buf.append(ScopeType.SECTION.getName());
                buf.append(" ").append(this.start()).append(" ").append(this.end());
                buf.append(" ").append(hasSectionTitle());
            }
            return buf.toString();
        }


        /**
         * A maxParentCount of 0 appends only the current scope.
         */
        final public void getOverlappingScopes(IndexParameters params, int matchStart, int matchEnd, WeightedRanges ranges) {
            getOverlappingScopes(params,matchStart,matchEnd,ranges,0);
        }


        /**
         * Appends the current scope and up to maxParentCount of its ancestors
         * to the given ranges, weighted by scope type.
         */
        final public void getOverlappingScopes(IndexParameters params, int matchStart, int matchEnd, WeightedRanges ranges, int maxParentCount) {
            int parentIdx, parentCount;
            if (isSentence()) {
                ranges.append(current, data[current] & START_MASK, (data[current] & END_MASK) >> END_SHIFT,
                        (byte) ScopeType.SENTENCE.getId(),
                        (float) params.getScopeSentenceWeight());
            } else if (current==0) {
                ranges.append(current, data[current] & START_MASK, (data[current] & END_MASK) >> END_SHIFT,
                        (byte) ScopeType.DOCUMENT.getId(),
                        (float) params.getScopeDocumentWeight());
                return;
            } else {
                ranges.append(current, data[current] & START_MASK, (data[current] & END_MASK) >> END_SHIFT,
                        (byte) ScopeType.SECTION.getId(),
                        (float) params.getScopeSectionWeights()[0]);
            }
            parentCount=1;
            parentIdx = (data[current] & PARENT_MASK) >> PARENT_SHIFT;
            // Walks at most maxParentCount ancestors. The section weight array is indexed by
            // depth, so it must have at least maxParentCount+1 entries.
            while (parentIdx != MAX_PARENT_MASK && parentCount <= maxParentCount) {
                if (parentIdx==0) {
                    // Every ancestor range is appended under the current id, so all of them are
                    // keyed to the scope being scored.
                    ranges.append(current, data[parentIdx] & START_MASK, (data[parentIdx] & END_MASK) >> END_SHIFT,
                            (byte) ScopeType.DOCUMENT.getId(),
                            (float) params.getScopeDocumentWeight());
                } else {
                    ranges.append(current, data[parentIdx] & START_MASK, (data[parentIdx] & END_MASK) >> END_SHIFT,
                            (byte) ScopeType.SECTION.getId(),
                            (float) params.getScopeSectionWeights()[parentCount]);
                }
                parentIdx = (data[parentIdx] & PARENT_MASK) >> PARENT_SHIFT;
                parentCount++;
            }
        }

        /**
         * Returns the title (0), enclosing section (1) and outer section start (2)
         * ranges of the current scope; missing entries are null.
         */
        public ScoredRange[] getBreakRanges() {
            ScoredRange[] scoredRanges = new ScoredRange[3];
            if (current>=0) {
                int idx = parentId();
                // For a sentence, slot 1 holds the parent section; here idx must not be -1,
                // because that would be an out-of-bounds index.
                if (isSentence()) {
                    scoredRanges[1] = new SimpleScoredRange(data[idx] & START_MASK, (data[idx] & END_MASK)
                            >> END_SHIFT, 0);
                    
                } else {
                    scoredRanges[1] = new SimpleScoredRange(start(), end(), 0);
                }
                if (idx>=0) {
                    if (DocumentStructure1Int.hasSectionTitle(data[idx])) {
                        int idxPos = idx+1;
                        scoredRanges[0] = new SimpleScoredRange(data[idxPos] & START_MASK, (data[idxPos] & END_MASK)
                                >> END_SHIFT, 0);
                    }
                    int grandParentIdx = (data[idx] & PARENT_MASK) >> PARENT_SHIFT;
                    // The outer start is reported only when the parent has a grandparent and does
                    // not begin at offset 0; its end is given as -1.
                    if (grandParentIdx!=MAX_PARENT_MASK && (data[idx] & START_MASK)>0) {
                        scoredRanges[2] = new SimpleScoredRange(data[grandParentIdx] & START_MASK, -1, 0);
                    }
                }
            }
            return scoredRanges;
        }
    }
    
    @Override
    public int getType () {
        return RECORD_TYPE;
    }
}
