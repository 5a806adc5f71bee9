/*
 * Holds a document's scope tree (the document, its sections, sentences and titles) as one flat int
 * array of start, end and flags-plus-parent triples, and lets callers serialize and navigate it.
 * The inner Finder class is a cursor that reads the enclosing instance's data array directly:
 * find() binary-searches scope starts, then climbs parent links until the end offset is covered,
 * and the other navigation methods move on from that position. Serialization writes docID, then a
 * header int that combines byte size and record type, then the array as one object; reading checks
 * the record type before loading the array. The binary search assumes start offsets ascend across
 * entries, and title() assumes a flagged section's title sits at the next index.
 */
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
 * Each scope is a triple of ints in one flat array, indexed by scope id times three; entry 0 is
 * the whole document and its parent bits are set to the no-parent marker by the offset constructor.
 */
public class DocumentStructure3Int extends AbstractDocumentStructure implements ILogConstants {
    
    /** High signed bit set if scope is sentence type */    
    static final int IS_SENTENCE=0x80000000;
    /** Set if the scope is a title */      
    static final int IS_TITLE=0x40000000;
    /** If 0x40000000 is set on a section, it has a title */       
    static final int HAS_TITLE=0x40000000;
    /** All bits set means no parent, i.e. top level */
    static final int PARENT_MASK=0x3FFFFFFF;

    /**
     * Record type written to the record header.
     */
    public final static int RECORD_TYPE = 3;
    
    /**
     * This entry is stored as data in a java array of integers, with the layout:
     * 
     * <pre>
     *    [{start end parent-idx-and-flags}...]
     * </pre>
     */
    protected int[] data;
    /**
     * -1 means not yet counted; sentenceCount() fills it in on its first call and returns the
     * cached value after that.
     */
    protected int sentenceCount = -1;

    // revision marker
    static {
        new String("$Id: DocumentStructure3Int.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
    }
    
    /**
     * Leaves data null until readExternal or readCacheData loads an array, so no accessor may be
     * called before then.
     */
    public DocumentStructure3Int() { }

    /**
     * Builds a single document scope spanning 0..finalOffset with no flags and no parent.
     */
    DocumentStructure3Int(int docID, int finalOffset) {
        
        this.docID = docID;
        // With finalOffset 120 the array becomes {0, 120, 0x3FFFFFFF}, so parentId(0) returns -1
        // and neither the sentence bit nor the title bit is set.
        data = new int[3]; // start section
        data[0] = 0;
        data[1] = finalOffset;
        data[2] = PARENT_MASK;
    }
    
    /**
     * Unlike the offset constructor, this leaves data null for a later read.
     */
    DocumentStructure3Int(int docID) {
        this.docID = docID;
    }
 
    // ===========================================================================
    // PUBLIC METHODS
    // ===========================================================================

    public int getType() { return RECORD_TYPE; }
    /**
     * Four bytes per int plus a fixed 20; for example, two scopes are 6 ints, giving 24 + 20 = 44.
     */
    public long getByteCount() { return data.length * 4 + 20; }
    
    public DocumentStructureFinder finder() { return new Finder(); }

    // we can override these methods more specifically than the superclass
    public int start() { return data[0]; }   
    public int end() { return data[1]; }
    /**
     * Synchronized so that two concurrent first calls cannot both count into the shared cache
     * field.
     */
    public synchronized int sentenceCount() {

        if ( sentenceCount == -1 ) {
            sentenceCount = 0;
            for ( int i=0; i < totalCount(); i++ ) {
                // getType(i) reports SENTENCE only from the sentence bit, so entry 0 counts as a
                // sentence if that bit is set on it.
                if ( getType(i).equals(ScopeType.SENTENCE) ) sentenceCount++;
            }
        } 
        return sentenceCount;
    }

    static boolean _isSentence(int optionInt) {
        // The flag is the sign bit, so any negative option int, including -1, reads as a sentence.
        return ((optionInt & IS_SENTENCE) != 0);
    }
    
    static boolean isTitle(int optionInt) {
        // IS_TITLE and HAS_TITLE share one bit; it means "is a title" on a sentence and "has a
        // title" on a section.
        return (optionInt & IS_TITLE) != 0;
    }
    static boolean isSection(int optionInt) {
        // A section is anything without the sentence bit; the title bit on a section means it has
        // a title.
        return (optionInt & IS_SENTENCE)==0;
    }    

    static boolean hasSectionTitle(int optionInt) {
        // Callers should use this only on section entries; on a sentence the same bit marks a
        // title.
        return (optionInt & HAS_TITLE) != 0;
    }
        
    /**
     * Each scope takes three ints, so a six-int array holds two scopes.
     */
    public int totalCount() { return data.length / 3; }
    public int start(int idx) { return data[idx*3]; }
    
    public int end(int idx) { return data[idx*3+1]; }
  
    /**
     * Returns -1 for the all-ones parent marker; entry 0 built by the offset constructor carries
     * that marker and so reports -1.
     */
    public int parentId(int idx) { 
        // Masking drops the two flag bits: 0x80000005 gives parent 5, while 0x3FFFFFFF, or
        // 0xFFFFFFFF with both flags set, gives -1.
        int rc=data[idx*3+2] & PARENT_MASK;  
        return (rc == PARENT_MASK  ? -1 : rc);
    }
                       
    public boolean isSentence(int idx) { return _isSentence(data[idx*3+2]); }
      
    public ScopeType getType(int idx) { 
        // The sentence bit is checked before the index, so only a non-sentence entry 0 is reported
        // as DOCUMENT.
        if ( _isSentence(data[idx*3+2]) ) return ScopeType.SENTENCE;
        if ( idx == 0 ) return ScopeType.DOCUMENT;
        return ScopeType.SECTION;
    }
      
    public void readExternal(ObjectInput input) throws IOException {

        try {
            // The read order is docID, then the header int, then the array, which matches the
            // order writeExternal uses.
            docID = input.readInt();
            int tmp = input.readInt();  // get size and record type
            // Check to make sure we have the record type we want             
            int recordType = decodeRecordType(tmp);
            if (recordType != RECORD_TYPE) {
                IOException ioex = new IOException("Record type mismatch, found " + recordType + " expected " + RECORD_TYPE + ".");
                throw ioex;
            }
            // decodeDataSize yields the byte length that was encoded as data.length * 4.
            readCacheData(decodeDataSize(tmp), input);
        } catch (IndexException iex) {
            // IndexException is wrapped so that callers of this stream method only see
            // IOException.
            IOException ioex = new IOException("Unable to read document structured.");
            ioex.initCause(iex);
            throw ioex;
        }
    }

    protected void readCacheData(int dataLength, ObjectInput input) throws IndexException {

        // The decoded count is used only for the negative check; the array length comes from the
        // stored object itself.
        int count = dataLength/4;
        
        try {
            if (count < 0) {
                throw new IndexException("ERROR_READING_DOC_STRUCTURE");
            }  
            // Replaces the whole array, including entry 0, with the array read from the stream.
            data = (int[])input.readObject();      
        } catch (ClassNotFoundException ex) {
            throw new IndexException("ERROR_READING_DOC_STRUCTURE", ex);
        } catch(IOException ex) {
            throw new IndexException("ERROR_READING_DOC_STRUCTURE", ex);
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        try {
            // The header packs the byte length (4 per int), the record type and docID through the
            // superclass encoder.
            int recordHeader = encodeDataSizeAndRecordType(data.length * 4, RECORD_TYPE, docID);
            output.writeInt(docID);
            writeCacheData(output, recordHeader);
        } catch (IndexException ex) {           
            // Create a new io exception to show we couldn't write the structure
            IOException ioex = new IOException("Unable to write document structure.");
            ioex.initCause(ex);
            throw ioex;
        }
    }

    public void writeCacheData(ObjectOutput output) throws IndexException {
        writeCacheData(output, encodeDataSizeAndRecordType(data.length * 4, RECORD_TYPE, docID));     
    }   
    
    /**
     * Writes the header and then the array but not docID; readCacheData expects the caller to have
     * consumed the header already.
     */
    public void writeCacheData(ObjectOutput output, int recordHeader) throws IndexException {
        try {     
            // write the data size and record type
            output.writeInt(recordHeader);          
            output.writeObject(data);
        } catch (IOException ex) {
            throw new IndexException("ERROR_WRITING_DOC_STRUCTURE", ex);
        }
    }   

    public String prettyPrint() {
        StringBuffer buf = new StringBuffer();
        // Starts the recursion at entry 0 using the document's own bounds as the enclosing range.
        prettyPrint(buf, 0, 0, start(), end());
        return buf.toString();
    }

    /**
     * Walks array positions (not ids) from idx. Sentences print on one line, while sections
     * recurse with their own bounds. When an entry falls outside currStart..currEnd, the method
     * closes the group and returns i-3, so the caller's i+=3 lands back on that entry. Example:
     * doc 0..100, section 0..50, sentence 0..20, section 50..100. The inner call for the first
     * section prints the sentence, then sees 50..100 exceed 50, appends ")" and returns 6. The
     * outer loop then steps to 9 and prints the second section at the top level.
     */
    private int prettyPrint(StringBuffer buf, int idx, int indent, int currStart, int currEnd) {
        int newStart, newEnd;
        for (int i=idx; i < data.length; i+=3) {
            newStart = data[i];
            newEnd = data[i+1];
            if (newStart < currStart || newEnd > currEnd) {
                buf.append(")");
                return i-3;         
            }
            if (i != 0)
                buf.append(SystemUtils.LINE_SEPARATOR);
            // i/3 converts the array position back to the scope id.
            buf.append(i/3).append(": ");
            indent(indent, buf);
            if (_isSentence(data[i+2])) {
                buf.append("(").append(ScopeType.SENTENCE.getName());
                buf.append(" ").append(newStart).append(" ").append(newEnd);
                buf.append(" ").append(isTitle(data[i+2]));
                buf.append(" ").append(data[i+2] & PARENT_MASK);
                buf.append(")");
            }
            else {
                if (i==0)
                    buf.append("(").append(ScopeType.DOCUMENT.getName());
                else
                    buf.append("(").append(ScopeType.SECTION.getName());
                buf.append(" ").append(newStart).append(" ").append(newEnd);
                buf.append(" ").append(hasSectionTitle(data[i+2]));
                buf.append(" ").append(data[i+2] & PARENT_MASK);
                // The returned position is that of the last entry the nested call consumed, so the
                // loop continues after it.
                i = prettyPrint(buf, i+3, indent+1, newStart, newEnd);
                // Closes the section's parenthesis when the array ended inside it, since no
                // out-of-bounds entry arrived to close it.
                if (i+3 >= data.length)
                    buf.append(")");
            }
        }
        return data.length;
    }

    /**
     * Converts the id to its array position; toStringByPos expects base to equal idx*3.
     */
    public String toString(int idx) { return toStringByPos(idx, idx*3); }
    
    public String toStringByPos(int idx, int base) {
        StringBuffer buf = new StringBuffer();
        buf.append("[").append(idx).append("] = ");
        if (_isSentence(data[base+2])) {
            buf.append(ScopeType.SENTENCE.getName());
            buf.append(" ").append(data[base]).append(" ").append(data[base+1]);
            buf.append(" ").append(isTitle(data[base+2]));
        }
        else {
            // Only array position 0 is labeled DOCUMENT, which is why base must match idx*3.
            if (base==0)
                buf.append(ScopeType.DOCUMENT.getName());
            else
                buf.append(ScopeType.SECTION.getName());
            buf.append(" ").append(data[base]).append(" ").append(data[base+1]);
            buf.append(" ").append(hasSectionTitle(data[base+2]));
        }
        return buf.toString();
    }
    
    // ===========================================================================
    // INNER CLASSES
    // ===========================================================================
    
    // Cursor over the entries of the enclosing structure's data array
    class Finder implements DocumentStructureFinder {
        /**
         * current is the scope id and currentPos is its array position (current*3); start, end and
         * optionInt are copies that populate() loads.
         */
        protected int current = -1;
        protected int currentPos = -1;
        protected int start, end, optionInt;
          
        public int id() { return current; }
        public int start() { return start; }
        public int end() { return end; }
        
        public int parentId() { 
            int rc=optionInt & PARENT_MASK;
            if (rc ==  PARENT_MASK)
                rc = -1;
            return rc; 
        }

        /**
         * Follows parent links from the current scope's parent up to the root, for example
         * sentence 3 -> section 1 -> document 0 yields [1, 0]; the list is cleared first and then
         * returned through its size.
         */
        public int parentIds(TIntArrayList intList) { 
            intList.clear();
            for (int p= parentId(); p >= 0 && p != PARENT_MASK; p=data[p*3+2]&PARENT_MASK)
                intList.add(p);
            return intList.size();
        }
        public int titleIds(TIntArrayList intList) { 
            int p, option;
            intList.clear();
            // Walks the same ancestor chain as parentIds, reading each ancestor's option int to
            // get its next parent.
            for (p=parentId(); p >= 0 && p != PARENT_MASK; p=option&PARENT_MASK) {
                option=data[p*3+2];
                // A titled section's title is the entry just after it, so p+1 is added unless that
                // title is the current scope itself.
                if (DocumentStructure3Int.hasSectionTitle(option) && p+1 != current)
                    intList.add(p+1);
            }
            return intList.size();
        }

        public boolean isDocument() { return current==0; }
        public boolean isSection() { return DocumentStructure3Int.isSection(optionInt); }
        public boolean isSentence() { return _isSentence(optionInt); }
        public boolean isTitle() { return DocumentStructure3Int.isTitle(optionInt); }
        public boolean hasSectionTitle() { return DocumentStructure3Int.hasSectionTitle(optionInt); }

        /**
         * Callers must set current first; every cached field is derived from it.
         */
        protected void populate() {
            currentPos = current*3;
            start =  data[currentPos];
            end = data[currentPos+1];
            optionInt = data[currentPos+2];
        }

        public void reset() { reset(-1); }

        public void reset(int idx) {
            // Any negative idx clears the cursor. optionInt -1 has every bit set, so the flag
            // tests report true until a scope is loaded.
            if (idx >= 0) {
                current = idx;
                populate();
            }
            else {
                current=-1;
                currentPos=-1;
                start=-1;
                end=-1;
                optionInt=-1;
            }
        }
        
        public int find(int startOffset, int endOffset) { 
            // searchForBreakStart returns the id of the last entry whose start is at most
            // startOffset, or -1; multiplied by 3 it becomes a position, and -1 gives -3.
            int idx=searchForBreakStart( startOffset)*3;
           
            if (idx < 0 ) {
                    Execution.context().log().event(4, "DEBUG_MESSAGE", "no break info found for "  + docID + " " + startOffset + ", " + endOffset);
                    return -1;
            }    
            // Moves forward past every following entry whose start is still at most startOffset,
            // ending on the last such entry in array order.
            for (int nextIdx = idx+3; nextIdx < data.length; nextIdx+= 3) {
                  if ( startOffset < data[nextIdx] ) {
                      break;
                  }
                  idx = nextIdx;
            }         
            // STEP 1 - check current
            if (data[idx+1] >= startOffset) {
                // widenToEnd returns -1 when no ancestor reaches endOffset; reset(-1) then clears
                // the cursor and -1 is returned.
                current = widenToEnd(idx, endOffset);
                reset(current);
                return current;
            }
            // STEP 2 - check previous (broken sentence or title)
            for (idx= idx-3; idx >= 0; idx-= 3)    
                if (data[idx+1] >= startOffset && data[idx] <= startOffset) {
                    current = widenToEnd(idx, endOffset);
                    reset(current);
                    return current;
                }
            Execution.context().log().event(4, "DEBUG_MESSAGE", "no break info found for "  + docID + " " + startOffset + ", " + endOffset);
            return -1;
        } 
        /**
         * A standard binary search over every third int, which holds the starts. For starts [0,
         * 10, 30] and key 20, low ends at 2 and the method returns 1; for key -5 it returns -1.
         */
        private int searchForBreakStart(int key) {
            int low = 0;
            int high = data.length/3 - 1;
            int mid=0;
            int midVal=-1;
            
            while (low <= high) {
                mid = (low + high) >> 1;
                midVal = data[mid*3];
          
                if (midVal < key)
                    low = mid + 1;
                else if (midVal > key)
                    high = mid - 1;
                else
                    return mid; // key found
            }
            return low-1;  // key not found.
        }

        /**
         * Climbs parent links until an entry's end reaches endOffset and returns that entry's id,
         * or -1 once it reaches the root. Only end offsets are compared here. Example: sentence
         * 10..20 whose parent is section 0..50, with endOffset 40, gives the section's id.
         */
        private int widenToEnd(int pos, int endOffset) {
            int parentIdx;
            while (data[pos+1] < endOffset) {   // parent
                parentIdx = data[pos+2] & PARENT_MASK;
                if ((parentIdx) == PARENT_MASK)
                    return -1;
                pos = parentIdx*3;
            }
            return pos/3;
        }
    
        public int find(int offset) { return find(offset, offset); }
    
        public int parent() {
            // At the root parentId() gives -1, so current becomes -1 and the cached fields are
            // cleared.
            current = parentId();
            if (current >= 0)
                populate();
            else {
                currentPos=-1;
                start=-1;
                end=-1;
                optionInt=-1;
            }
            return current;
        }        
        
        public int nextSentenceWithinSection() {
            if (isSentence()) {
                int idx=currentPos+3;
                // The length check comes first so that data[idx+2] is never read past the end. The
                // next entry must share this sentence's parent and carry the sentence bit.
                if (idx >= data.length || parentId() != (data[idx+2]&PARENT_MASK) ||
                        (data[idx+2]&IS_SENTENCE)!=IS_SENTENCE)  // no sentence follows
                    return -1;
                current++;
                populate();
                return current;
            }
            // For a section, the first sentence after it must lie within the section's bounds. A
            // non-sentence entry in between is skipped only when its end equals this section's
            // start; otherwise the search stops.
            for (int idx=currentPos+3; idx < data.length; idx+=3) {
                if (_isSentence(data[idx+2])) {
                    if (start <= data[idx] && end >= data[idx+1]) {
                        current = idx/3;
                        populate();
                        return current;
                    }
                    return -1;
                }
                else if (start != data[idx+1])
                    break;
            }
            return -1;
        }
        
        public int priorSentenceWithinSection() {
            if (isSentence()) {
                int idx=currentPos-3;
                // Steps back only when the preceding entry has the same parent; no other condition
                // is checked.
                if (idx < 0 || parentId() != (data[idx+2]&PARENT_MASK))  // no sentence precedes
                    return -1;
                current--;
                populate();
                return current;
            }
            return -1;
        }

        /**
         * The containment check uses the section's start and end, which for a sentence are the
         * parent section's offsets.
         */
        public int firstSentenceWithinSection() {
            Execution.context().log().event(2, "DS_DEBUG", "firstSentenceWithinSection called for " + toString());
            int idx;
            // For a sentence, the search starts from its parent section; for a section or the
            // document, it starts from current itself.
            int sectionIdx=current; 
            if (isSentence()) {
                sectionIdx=parentId();
                if (sectionIdx < 0) {
                    return -1;
                }
            }
            Execution.context().log().event(2, "DS_DEBUG", "firstSentenceWithinSection parent section " + sectionIdx);
            // The scan starts at the entry just after the section and stops at the first sentence,
            // returning it only if the section's bounds contain it.
            for (idx=sectionIdx*3+3; idx < data.length; idx+=3) {
                if (_isSentence(data[idx+2])) {
                    if (data[sectionIdx*3] <= data[idx] && data[sectionIdx*3+1] >= data[idx+1]) {
                        current = idx/3;
                        populate();
                        Execution.context().log().event(2, "DS_DEBUG", "firstSentenceWithinSection found " + toString());
                        return current;
                    }
                    Execution.context().log().event(2, "DS_DEBUG", "firstSentenceWithinSection failed (reason 1)");
                    return -1;
                }    
                else if (data[sectionIdx*3] != data[idx+1]) {
                    Execution.context().log().event(2, "DS_DEBUG", "firstSentenceWithinSection failed (reason 2)");
                    return -1;
                }
            }
            Execution.context().log().event(2, "DS_DEBUG", "firstSentenceWithinSection failed (reason 3)");
            return -1;
        }
 
        public int title() {
            int idx=current;
            if (isSentence()) {
                idx=parentId();
                if (idx < 0)
                    return -1;
            }
            // HAS_TITLE on the section (or on the sentence's parent) means that its title is the
            // next entry, idx+1, and the cursor moves there.
            if ((data[idx*3+2]& HAS_TITLE) != 0) {
                current = idx+1;
                populate();
                return current;
            }  
            return -1;
        }
        
        public ScopeType getScopeType() { 
            // Reads the flags from data rather than the cached optionInt, and returns null when no
            // scope is selected.
            if (current >= 0) {
                if (_isSentence(data[current*3+2]))
                    return ScopeType.SENTENCE;
                if (current == 0)
                    return ScopeType.DOCUMENT;
                return ScopeType.SECTION;
            }
            return null;
        }
        public Range range() { 
            // Builds a new range object from the current entry's offsets on each call.
            if (current >= 0)
                return new SimpleRange(data[currentPos], data[currentPos+1]); 
            return null;
        }

        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("[").append(current).append("] = ");
            if (isSentence()) {
                buf.append(ScopeType.SENTENCE.getName());
                buf.append(" ").append(start()).append(" ").append(end());
                buf.append(" ").append(isTitle());
     
            }
            else {
                if (isDocument())
                    buf.append(ScopeType.DOCUMENT.getName());
                else
                    buf.append(ScopeType.SECTION.getName());
                buf.append(" ").append(start()).append(" ").append(end());
                buf.append(" ").append(hasSectionTitle());
            }
            return buf.toString();
        }

        public final void getOverlappingScopes(IndexParameters params, int matchStart, int matchEnd, WeightedRanges ranges) {
            // With maxParentCount 0, the ancestor loop's condition 1 <= 0 fails at once, so only
            // the current scope is appended.
            getOverlappingScopes(params, matchStart, matchEnd, ranges, 0); 
        }
        /**
         * Appends the current scope and then up to maxParentCount ancestors, each tagged with the
         * current id. The scope itself uses section weight [0] and the k-th ancestor uses [k].
         * Example: sentence 5 -> section 2 -> doc 0 with maxParentCount 2 appends sentence weight,
         * section weight [1], then document weight. A document scope returns after its own entry.
         */
        public final void getOverlappingScopes(IndexParameters params, int matchStart, int matchEnd, WeightedRanges ranges, int maxParentCount) {
            if (isSentence())
                ranges.append(current, data[currentPos], data[currentPos+1], (byte)ScopeType.SENTENCE.getId(), (float)params.getScopeSentenceWeight());
            else if (current == 0) {
                ranges.append(current, data[currentPos], data[currentPos+1], (byte)ScopeType.DOCUMENT.getId(), (float)params.getScopeDocumentWeight());
                return;
            }
            else
                ranges.append(current, data[currentPos], data[currentPos+1], (byte)ScopeType.SECTION.getId(), (float)params.getScopeSectionWeights()[0]);
            
            int parentCount = 1;
            for (int parentIdx=data[currentPos+2]&PARENT_MASK; 
                 parentIdx != PARENT_MASK && parentCount<=maxParentCount;
                 parentIdx=data[parentIdx*3+2]&PARENT_MASK, ++parentCount) {
                int parentPos = parentIdx*3;
                if (parentIdx == 0)
                    ranges.append(current, data[parentPos], data[parentPos+1], (byte)ScopeType.DOCUMENT.getId(), (float)params.getScopeDocumentWeight());
                else
                    ranges.append(current, data[parentPos], data[parentPos+1], (byte)ScopeType.SECTION.getId(), (float)params.getScopeSectionWeights()[parentCount]);
            }
        }

        // default hiliting group
        public ScoredRange[] getBreakRanges() { 
            // Slot 0 holds the parent's title, slot 1 the enclosing section (the parent for a
            // sentence, the scope itself otherwise), and slot 2 the grandparent's start with end
            // -1; a slot stays null when its case does not apply.
            ScoredRange [] rc = new ScoredRange[3];
            if (current >= 0) {
                int idx = parentId();
                if (isSentence())
                    rc[1] = new SimpleScoredRange(data[idx*3], data[idx*3+1], 0);
                else
                    rc[1] = new SimpleScoredRange(start(), end(), 0);

                if (idx >= 0) {
                    if (DocumentStructure3Int.hasSectionTitle(data[idx*3+2])) {
                        int idxPos = (idx+1)*3;
                        rc[0] = new SimpleScoredRange(data[idxPos], data[idxPos+1], 0);
                    }
                    int tmp = data[idx*3+2]&PARENT_MASK;
                    // The grandparent slot is filled only when the parent has a parent of its own
                    // and the parent does not start at offset 0.
                    if (tmp != PARENT_MASK && data[idx*3]>0)
                        rc[2] = new SimpleScoredRange(data[tmp*3], -1, 0);
                }
            }
            return rc;
        }
    }

}
