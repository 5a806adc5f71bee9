/*
 * Builds a posting list in a growable int array. For each document a caller calls addDocument,
 * then addStartStop once per span, then endDocument, and finally trimData to cut the array to its
 * used length and wrap it in a plain EncodedEntry. The transient cursor fields record where the
 * current document's record, entry-count slot and int-count slot sit, and endDocument uses them to
 * back-fill the real counts and compact the header. A finished header is either one record with
 * the entry count packed above ENTRY_SHIFT plus an int-count slot, or a record followed by
 * separate entry-count and int-count slots.
 */
package com.renrevia.retrieve.index;

/**
 * An EncodedEntry that is built up incrementally, one document at a time.
 */
public class DynamicEncodedEntry extends EncodedEntry {
    private static final long serialVersionUID = 8100L;
    /**
     * Index of the next free int in data; every int before it belongs to a finished or in-progress
     * document.
     */
    protected transient int currentPos = 0;
    /**
     * Index of the current document's separate entry-count slot, or -1 when the count is meant to
     * be packed into the document record.
     */
    protected transient int entryCountPos = 0;
    /**
     * Spans added to the current document. Both addDocument forms reset it, and endDocument checks
     * it against ENTRY_MAX_SIZE.
     */
    protected transient int entryCount = 0;
    /**
     * Ints written by addStartStop for the current document: one per short span, two per long one.
     * endDocument stores it in the int-count slot and uses it as the length of the block it
     * shifts.
     */
    protected transient int intCount = 0;
    /**
     * Index of the current document's int-count slot; the spans begin right after it.
     */
    protected transient int intCountPos = 0;
    /**
     * Index of the current document's record, which endDocument rewrites once the real entry count
     * is known.
     */
    protected transient int docPos = 0;

    /**
     * Shared zero-capacity instance; toString recognises it by identity and prints nothing.
     */
    static final DynamicEncodedEntry D_EMPTY = new DynamicEncodedEntry(0);

    public DynamicEncodedEntry(int size) {
        super(size);
    }

    public DynamicEncodedEntry() {
        super();
    }

    public DynamicEncodedEntry(int tokId, int[] theData, int theDocCount) {
        super(tokId, theData, theDocCount);
    }

    @Override
	public String toString() {
        if (this == D_EMPTY)
            return "";
        StringBuffer sb = new StringBuffer();
        sb.append("currentPos=" + currentPos + ", docPos=" + docPos
                + ", entryCountPos=" + entryCountPos + ", entryCount="
                + entryCount + ", intCountPos=" + intCountPos + ", intCount="
                + intCount + "\n");
        sb.append(super.toString());
        return sb.toString();
    }

    @Override
	public String toDirectString() {
        StringBuffer sb = new StringBuffer();
        sb.append("currentPos=" + currentPos + ", docPos=" + docPos
                + ", entryCountPos=" + entryCountPos + ", entryCount="
                + entryCount + ", intCountPos=" + intCountPos + ", intCount="
                + intCount + "\n");
        sb.append("\tdocCount=" + docCount + "\n");
        sb.append(super.toDirectString());
        return sb.toString();
    }

    /**
     * Creates a new array that is sized to the current position of the data
     * 
     * @return EMPTY if no documents were added, otherwise a new EncodedEntry
     *         over the trimmed data
     */
    public EncodedEntry trimData() {
        // When no document has been ended, EMPTY is returned and data is left untouched.
        if (docCount == 0) {
            return EMPTY;
        }
        // Copies only when there is spare capacity; a full array is reused as is. For example,
        // capacity 64 with currentPos 41 yields a 41-int array.
        if (currentPos < data.length) {
            int[] newData = new int[currentPos];
            System.arraycopy(data, 0, newData, 0, currentPos);
            data = null;
            data = newData;
        }
        // The new entry is handed this object's trimmed array together with the token id and the
        // number of ended documents.
        return new EncodedEntry(tokenId, data, docCount);
    }

    /**
     * Grows the data array exponentially
     */
    private void growData() {
        // Doubles the capacity and copies the whole old array. Callers test for room before they
        // write, so this always runs ahead of the writes that need the space.
        int newSize = 0;
        newSize = data.length * 2;
        int[] newData = new int[newSize];
        System.arraycopy(data, 0, newData, 0, data.length);
        data = null;
        data = newData;
    }

    /**
     * Appends one span to the current document and must come between addDocument and endDocument.
     * Spans shorter than 15 take one int, start shifted left four bits with the length in the low
     * bits: start 5, stop 7 gives (5 << 4) | 2 = 82. Longer spans take two ints, start with the
     * high bit set and then stop: start 1, stop 17 gives 0x80000001 followed by 17.
     */
    public void addStartStop(int start, int stop) {
        int length = (stop - start);
        // A stop before its start is stored as a zero-length span instead of a negative length.
        if (length < 0) {
            length = 0;
        }
        entryCount++;
        if (length < 15) {
            if (currentPos + 1 >= data.length) {
                growData();
            }
            data[currentPos++] = (start << 4) | length;
            intCount++;
        } else {
            if (currentPos + 2 >= data.length) {
                growData();
            }
            data[currentPos++] = start | 0x80000000;
            data[currentPos++] = stop;
            intCount++;
            intCount++;
        }
    }

    /**
     * Starts a new document, saves off some variables to make it easier to add
     * starts and stops.
     * 
     * @param docId
     *            index of doc in index space
     */
    public void addDocument(int docId) {
        // Reserves three ints: the record, an entry-count slot and an int-count slot, both zeroed
        // until endDocument fills or removes them.
        if (currentPos + 3 >= data.length) {
            growData();
        }
        docPos = currentPos;
        data[currentPos++] = docId | 0x80000000;
        // Counters restart at zero so this document's spans are counted on their own.
        entryCount = 0;
        entryCountPos = currentPos;
        data[currentPos++] = 0;
        intCount = 0;
        intCountPos = currentPos;
        data[currentPos++] = 0;
    }

    /**
     * Starts a new document, saves off some variables to make it easier to add
     * starts and stops. If the count is small enough to fit into a 7bit
     * field, set entryCountPos to -1, to denote that the count has been put
     * into the topmost byte of the docPos int.
     * 
     * @param count
     *            expected number of entries
     * @param docId
     *            index of doc in index space
     */
    public void addDocument(int count, int docId) {
        // Only a hint within ENTRY_MAX_SIZE is packed. endDocument replaces it with the real span
        // count and adds a separate slot if that count exceeds the limit. A larger hint falls back
        // to the three-slot form.
        if (count <= ENTRY_MAX_SIZE) {
            if (currentPos + 2 >= data.length) {
                growData();
            }
            entryCount = 0;
            // -1 tells endDocument that no separate entry-count slot was reserved.
            entryCountPos = -1;
            docPos = currentPos;
            // Two-int header: the record with the expected count above ENTRY_SHIFT, then the
            // int-count slot. Unlike the three-slot form, no high bit is set here.
            data[currentPos++] = (count << ENTRY_SHIFT) | docId;
            intCount = 0;
            intCountPos = currentPos;
            data[currentPos++] = 0;
        } else {
            addDocument(docId);
        }
    }

    /**
     * Finishes the current document by writing its real counts and compacting the header. docCount
     * rises even for a document with no spans.
     */
    public void endDocument() {
        docCount++;
        // The reserved slots are reclaimed and only the bare record is kept; for example
        // addDocument(5, 16) followed by endDocument leaves a single int.
        if (entryCount == 0) { // 0 entries, back current position to start of
                               // document
            data[docPos] = data[docPos] & DOCUMENT_MASK; // erase any entry count
            currentPos = docPos + 1;
        } else {
            if (entryCountPos != -1) { // separate entry count slot was reserved
                if (entryCount <= ENTRY_MAX_SIZE) { // fits into the doc record
                    data[docPos] = (data[docPos]) & DOCUMENT_MASK
                            | (entryCount << ENTRY_SHIFT); // set entry count
                    // Moving the spans down one int and stepping intCountPos back onto the old
                    // entry-count slot turns [record][entryCount][intCount][spans] into
                    // [record][intCount][spans]. For example, seven short spans take 10 ints
                    // before this step and 9 after it.
                    System.arraycopy(data, intCountPos + 1, data, intCountPos,
                            intCount); // shift entries down over the int count
                                       // slot
                    intCountPos--; // adjust
                    currentPos--;
                } else { // doesn't fit, keep the separate slot
                    // The layout stays [record][entryCount][intCount][spans].
                    data[entryCountPos] = entryCount;
                }
            } else { // entry count was expected to fit into the doc record
                if (entryCount > ENTRY_MAX_SIZE) { // it doesn't, insert a separate slot
                    // move to temp
                    int[] temp = new int[intCount];
                    // The spans are parked in temp before growData may replace the array, then
                    // copied back one int higher, at intCountPos + 2.
                    System.arraycopy(data, intCountPos + 1, temp, 0, intCount);
                    // grow data to make room for the extra slot
                    if (currentPos + 1 >= data.length) {
                        growData();
                    }
                    System.arraycopy(temp, 0, data, intCountPos + 2, intCount);
                    // fix data
                    data[docPos] = (data[docPos]) & DOCUMENT_MASK | HAS_ENTRY_COUNT_INTEGER_MASK;
                    // The old int-count slot becomes the entry-count slot and the opened slot
                    // after it becomes the int-count slot. This gives the same three-slot layout
                    // the other path keeps, flagged in the record by HAS_ENTRY_COUNT_INTEGER_MASK.
                    entryCountPos = intCountPos;
                    data[entryCountPos] = entryCount;
                    intCountPos++;
                    currentPos++;
                } else {
                    // Replaces the expected count with the actual one: addDocument(5, doc2)
                    // followed by seven spans stores 7.
                    data[docPos] = (data[docPos]) & DOCUMENT_MASK
                            | (entryCount << ENTRY_SHIFT);
                }
            }
            // Every branch with spans ends here, writing the int count into whichever slot
            // intCountPos now names.
            data[intCountPos] = intCount;
        }
    }

    /**
     * Builds sample lists and writes each one to a dump file and to standard output. Tests 1 to 3
     * use the three-slot addDocument and tests 4 to 6 the packed form with a hint. The span sets
     * are token spans (stop equals start), concept spans (lengths 1 to 13, one int each) and block
     * spans (lengths 16 and 31, two ints each).
     */
    public static void main(String[] args) {

        int doc1 = 1;
        int doc2 = 2;
        int docMax = 3;
        int docOverMax = 4;
        int docOverMax2 = 5;

        int[] tokenStarts = { 1, 2, 3, 4, 5, 6, 7 };
        int[] tokenEnds = { 1, 2, 3, 4, 5, 6, 7 };

        int[] conceptStarts = { 1, 2, 3, 4, 5, 6, 7 };
        int[] conceptEnds = { 2, 3, 4, 5, 6, 19, 20 };

        int[] blockStarts = { 1, 2, 3, 4, 5, 6, 7 };
        int[] blockEnds = { 17, 18, 19, 20, 21, 22, 23 };

        // token
        DynamicEncodedEntry tokenEL = new DynamicEncodedEntry();
        tokenEL.addDocument(doc1);
        for (int i = 0; i < tokenStarts.length; i++) {
            tokenEL.addStartStop(tokenStarts[i], tokenEnds[i]);
        }
        tokenEL.endDocument();
        tokenEL.addDocument(doc2);
        for (int i = 0; i < tokenStarts.length; i++) {
            tokenEL.addStartStop(tokenStarts[i], tokenEnds[i]);
        }
        tokenEL.endDocument();
        tokenEL.addDocument(docMax);
        // Loops of 127, 128 and 129 spans put the real count at and just past 127, the 7-bit limit
        // named in the addDocument javadoc.
        for (int i = 0; i < 127; i++) {
            tokenEL.addStartStop(i, i);
        }
        tokenEL.endDocument();
        tokenEL.addDocument(docOverMax);
        for (int i = 0; i < 128; i++) {
            tokenEL.addStartStop(i, i);
        }
        tokenEL.endDocument();
        tokenEL.addDocument(docOverMax2);
        for (int i = 0; i < 129; i++) {
            tokenEL.addStartStop(i, i);
        }
        tokenEL.endDocument();
        // The returned entry is discarded; only the trimming of this builder's own array takes
        // effect.
        tokenEL.trimData();
        tokenEL.dump("token_dump.txt");
        System.out.println("Test 1: " + tokenEL.toString());

        // concept
        DynamicEncodedEntry conceptEL = new DynamicEncodedEntry();
        conceptEL.addDocument(doc1);
        for (int i = 0; i < conceptStarts.length; i++) {
            conceptEL.addStartStop(conceptStarts[i], conceptEnds[i]);
        }
        conceptEL.endDocument();
        conceptEL.addDocument(doc2);
        for (int i = 0; i < conceptStarts.length; i++) {
            conceptEL.addStartStop(conceptStarts[i], conceptEnds[i]);
        }
        conceptEL.endDocument();
        conceptEL.addDocument(docMax);
        for (int i = 0; i < 127; i++) {
            conceptEL.addStartStop(i, i + 1);
        }
        conceptEL.endDocument();
        conceptEL.addDocument(docOverMax);
        for (int i = 0; i < 128; i++) {
            conceptEL.addStartStop(i, i + 1);
        }
        conceptEL.endDocument();
        conceptEL.addDocument(docOverMax2);
        for (int i = 0; i < 129; i++) {
            conceptEL.addStartStop(i, i + 1);
        }
        conceptEL.endDocument();
        conceptEL.trimData();
        conceptEL.dump("concept_dump.txt");
        System.out.println("Test 2: " + conceptEL.toString());

        // block
        DynamicEncodedEntry blockEL = new DynamicEncodedEntry();
        blockEL.addDocument(doc1);
        for (int i = 0; i < blockStarts.length; i++) {
            blockEL.addStartStop(blockStarts[i], blockEnds[i]);
        }
        blockEL.endDocument();
        blockEL.addDocument(doc2);
        for (int i = 0; i < blockStarts.length; i++) {
            blockEL.addStartStop(blockStarts[i], blockEnds[i]);
        }
        blockEL.endDocument();
        blockEL.addDocument(docMax);
        for (int i = 0; i < 127; i++) {
            blockEL.addStartStop(i, i + 31);
        }
        blockEL.endDocument();
        blockEL.addDocument(docOverMax);
        for (int i = 0; i < 128; i++) {
            blockEL.addStartStop(i, i + 31);
        }
        blockEL.endDocument();
        blockEL.addDocument(docOverMax2);
        for (int i = 0; i < 129; i++) {
            blockEL.addStartStop(i, i + 31);
        }
        blockEL.endDocument();
        blockEL.trimData();
        blockEL.dump("block_dump.txt");
        System.out.println("Test 3: " + blockEL.toString());

        // token, with expected counts
        tokenEL = new DynamicEncodedEntry();
        tokenEL.addDocument(7, doc1);
        for (int i = 0; i < tokenStarts.length; i++) {
            tokenEL.addStartStop(tokenStarts[i], tokenEnds[i]);
        }
        tokenEL.endDocument();
        // The hint of 5 is below the seven spans added, so endDocument overwrites the packed
        // count.
        tokenEL.addDocument(5, doc2);
        for (int i = 0; i < tokenStarts.length; i++) {
            tokenEL.addStartStop(tokenStarts[i], tokenEnds[i]);
        }
        tokenEL.endDocument();
        tokenEL.addDocument(5, docMax);
        for (int i = 0; i < 127; i++) {
            tokenEL.addStartStop(i, i);
        }
        tokenEL.endDocument();
        // With a packed hint but 128 spans, endDocument inserts a separate entry-count slot
        // whenever 128 exceeds ENTRY_MAX_SIZE.
        tokenEL.addDocument(5, docOverMax);
        for (int i = 0; i < 128; i++) {
            tokenEL.addStartStop(i, i);
        }
        tokenEL.endDocument();
        tokenEL.addDocument(5, docOverMax2);
        for (int i = 0; i < 129; i++) {
            tokenEL.addStartStop(i, i);
        }
        tokenEL.endDocument();
        tokenEL.trimData();
        tokenEL.dump("token2_dump.txt");
        System.out.println("Test 4: " + tokenEL.toString());

        // concept, with expected counts
        conceptEL = new DynamicEncodedEntry();
        conceptEL.addDocument(7, doc1);
        for (int i = 0; i < conceptStarts.length; i++) {
            conceptEL.addStartStop(conceptStarts[i], conceptEnds[i]);
        }
        conceptEL.endDocument();
        conceptEL.addDocument(5, doc2);
        for (int i = 0; i < conceptStarts.length; i++) {
            conceptEL.addStartStop(conceptStarts[i], conceptEnds[i]);
        }
        conceptEL.endDocument();
        conceptEL.addDocument(5, docMax);
        for (int i = 0; i < 127; i++) {
            conceptEL.addStartStop(i, i + 1);
        }
        conceptEL.endDocument();
        conceptEL.addDocument(5, docOverMax);
        for (int i = 0; i < 128; i++) {
            conceptEL.addStartStop(i, i + 1);
        }
        conceptEL.endDocument();
        conceptEL.addDocument(5, docOverMax2);
        for (int i = 0; i < 129; i++) {
            conceptEL.addStartStop(i, i + 1);
        }
        conceptEL.endDocument();
        conceptEL.trimData();
        conceptEL.dump("concept2_dump.txt");
        System.out.println("Test 5: " + conceptEL.toString());

        // block, with expected counts
        blockEL = new DynamicEncodedEntry();
        blockEL.addDocument(7, doc1);
        for (int i = 0; i < blockStarts.length; i++) {
            blockEL.addStartStop(blockStarts[i], blockEnds[i]);
        }
        blockEL.endDocument();
        blockEL.addDocument(5, doc2);
        for (int i = 0; i < blockStarts.length; i++) {
            blockEL.addStartStop(blockStarts[i], blockEnds[i]);
        }
        blockEL.endDocument();
        blockEL.addDocument(5, docMax);
        for (int i = 0; i < 127; i++) {
            blockEL.addStartStop(i, i + 31);
        }
        blockEL.endDocument();
        blockEL.addDocument(5, docOverMax);
        for (int i = 0; i < 128; i++) {
            blockEL.addStartStop(i, i + 31);
        }
        blockEL.endDocument();
        blockEL.addDocument(5, docOverMax2);
        for (int i = 0; i < 129; i++) {
            blockEL.addStartStop(i, i + 31);
        }
        blockEL.endDocument();
        blockEL.trimData();
        blockEL.dump("block2_dump.txt");
        System.out.println("Test 6: " + blockEL.toString());

        // mixed - token, concept and block entries in the same document
        DynamicEncodedEntry mixedEL = new DynamicEncodedEntry();
        // Each loop pass adds a zero-length, a length-1 and a length-31 span, so the document
        // holds 21 spans in 28 ints and mixes both span encodings.
        mixedEL.addDocument(5, doc1);
        for (int i = 0; i < 7; i++) {
            mixedEL.addStartStop(i, i);
            mixedEL.addStartStop(i, i + 1);
            mixedEL.addStartStop(i, i + 31);
        }
        mixedEL.endDocument();
        mixedEL.addDocument(5, doc2);
        for (int i = 0; i < 7; i++) {
            mixedEL.addStartStop(i, i);
            mixedEL.addStartStop(i, i + 1);
            mixedEL.addStartStop(i, i + 31);
        }
        mixedEL.endDocument();
        // a document without entries
        mixedEL.addDocument(5, 16);
        mixedEL.endDocument();
        mixedEL.trimData();
        mixedEL.dump("mixed_dump.txt");
        System.out.println("Test 7: " + mixedEL.toString());
    }
}
