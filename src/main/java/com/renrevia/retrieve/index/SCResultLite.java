/*
 * Packs a list of doc ids, each with any number of (scope, start, length, score) entries, into one
 * growable int array, and can later shrink that array to fit or wrap an already packed array for
 * reading. The front of the array is a table: slot 0 holds the finished doc count, and each doc
 * takes two slots holding its id and the position of its entry count, measured from endOfDocs. The
 * entries follow from endOfDocs onward. Writers call addDoc, then addOffset once per entry, then
 * endDoc, which fills in the count slot that addDoc reserved. Readers walk a doc with
 * getFirstOffset and then repeated getOffsetInfo calls, each of which returns where the next entry
 * starts.
 */
package com.renrevia.retrieve.index;

public class SCResultLite {

	int data[];
	/**
	 * Length of data as set by the writing constructor, growData and compactData; the reading
	 * constructor leaves it 0.
	 */
	int dataSize = 0;

	int maxDocs = 0; // the maximum size of the docid/offset list
	int endOfDocs = 0; // the index where the offset data starts

	int currDoc = 0; // the current number of Docs
	int currOffset = 0; // the next position to write offset data

	int offsetCount = 0; // the number of offsets added to the current doc

	/**
	 * The one-word field widths sum to 17+7+3+4 = 31 bits, which leaves bit 31 free for the layout
	 * flag that addOffset sets.
	 */
	final static int SCOPE_ONE_WORD_BITS = 17;
	final static int START_ONE_WORD_BITS = 7;
	final static int SCORE_ONE_WORD_BITS = 3;
	final static int LENGTH_ONE_WORD_BITS = 4;

	// one-word layout, counted from the right: length, score, start, scope
	final static int SCOPE_ONE_SHIFT = LENGTH_ONE_WORD_BITS
			+ SCORE_ONE_WORD_BITS + START_ONE_WORD_BITS;

	/**
	 * START_ONE_SHIFT is 7 and SCORE_ONE_SHIFT is 4; with SCOPE_ONE_SHIFT at 14, the scope field
	 * fills bits 14 to 30.
	 */
	final static int START_ONE_SHIFT = LENGTH_ONE_WORD_BITS + SCORE_ONE_WORD_BITS;
	final static int SCORE_ONE_SHIFT = LENGTH_ONE_WORD_BITS;

	/**
	 * Each mask is a field-wide run of ones moved to the field's place; for example START_ONE_MASK
	 * is 0x7F << 7 = 0x3F80, and SCOPE_ONE_MASK is 0x7FFFC000, which leaves out the flag bit so
	 * the decoded scope is never negative.
	 */
	final static int SCOPE_ONE_MASK = calcMask(SCOPE_ONE_WORD_BITS,
			SCOPE_ONE_SHIFT);
	final static int START_ONE_MASK = calcMask(START_ONE_WORD_BITS,
			START_ONE_SHIFT);
	final static int SCORE_ONE_MASK = calcMask(SCORE_ONE_WORD_BITS,
			SCORE_ONE_SHIFT);
	final static int LENGTH_ONE_MASK = calcMask(LENGTH_ONE_WORD_BITS, 0);

	// the top bit tells which layout is used (set for the one-word layout)
	final static int TYPE_ID_BITS = 1;

	// two-word layout: scope and score in the first word, start and length in the second
	final static int SCOPE_TWO_WORD_BITS = 28;
	/**
	 * In the first word, scope takes bits 3 to 30 above a 3-bit score, so bit 31 stays clear for
	 * any scope below 2^28 and the entry reads back as two-word.
	 */
	final static int SCORE_TWO_WORD_BITS = 3;

	final static int SCOPE_TWO_SHIFT = SCORE_TWO_WORD_BITS;

	final static int SCOPE_TWO_MASK = calcMask(SCOPE_TWO_WORD_BITS,
			SCOPE_TWO_SHIFT);

	final static int SCORE_TWO_MASK = calcMask(SCORE_TWO_WORD_BITS, 0);

	final static int START_TWO_WORD_BITS = 10;
	final static int LENGTH_TWO_WORD_BITS = 22;

	/**
	 * The second word holds start in bits 22 to 31 and length in bits 0 to 21; only the first
	 * word's sign is tested to pick the layout.
	 */
	final static int START_TWO_SHIFT = LENGTH_TWO_WORD_BITS;

	final static int START_TWO_MASK = calcMask(START_TWO_WORD_BITS,
			START_TWO_SHIFT);
	final static int LENGTH_TWO_MASK = calcMask(LENGTH_TWO_WORD_BITS, 0);

	/**
	 * Builds bitCount low ones by summing powers of two, then shifts them left; for example
	 * calcMask(3, 4) = 7 << 4 = 0x70.
	 */
	private static int calcMask(int bitCount, int countFromRight) {
		int result = 0;
		for (int i = 0; i < bitCount; i++) {
			result += (1 << i);
		}
		result <<= countFromRight;
		return result;
	}

	/**
	 * Wraps an array laid out as compactData leaves it, for reading; the start of the entry region
	 * is recomputed from the doc count in in[0], which matches compactData's currDoc * 2 + 2.
	 */
	public SCResultLite(int in[]) {
		data = in;
		// a compacted array holds its offsets right after the table of its docs
		endOfDocs = in[0] * 2 + 2;
	}

	/**
	 * Reserves table room for maxDocCount docs; entries are written from maxDocCount * 2 + 2
	 * onward.
	 */
	public SCResultLite(int maxDocCount, int initialSize) {
		maxDocs = maxDocCount;
		endOfDocs = maxDocCount * 2 + 2;
		data = new int[initialSize];
		dataSize = initialSize;
		currOffset = endOfDocs;
	}

	public void dumpBitStuff() {
		System.out.println("SCOPE_ONE_SHIFT " + SCOPE_ONE_SHIFT);
		System.out.println("START_ONE_SHIFT " + START_ONE_SHIFT);
		System.out.println("SCORE_ONE_SHIFT " + SCORE_ONE_SHIFT);
		System.out.println("SCOPE_ONE_MASK 0x" + Integer.toHexString(SCOPE_ONE_MASK));
		System.out.println("START_ONE_MASK 0x" + Integer.toHexString(START_ONE_MASK));
		System.out.println("SCORE_ONE_MASK 0x" + Integer.toHexString(SCORE_ONE_MASK));
		System.out.println("LENGTH_ONE_MASK 0x" + Integer.toHexString(LENGTH_ONE_MASK));

		System.out.println("SCOPE_TWO_SHIFT " + SCOPE_TWO_SHIFT);
		System.out.println("START_TWO_SHIFT " + START_TWO_SHIFT);
		System.out.println("SCOPE_TWO_MASK 0x" + Integer.toHexString(SCOPE_TWO_MASK));
		System.out.println("LENGTH_TWO_MASK 0x" + Integer.toHexString(LENGTH_TWO_MASK));

	}

	public String toString() {
		int offsetInfo[] = new int[4];
		int docCount = getDocCount();
		StringBuffer sb = new StringBuffer("" + docCount);
		for (int i = 0; i < docCount; i++) {
			sb.append("([" + this.getDocId(i) + "]");
			int oc = getOffsetCount(i);
			int pos = getFirstOffset(i);
			for (int k = 0; k < oc; k++) {
				pos = getOffsetInfo(pos, offsetInfo);
				sb.append("[" + offsetInfo[0] + "," + offsetInfo[1] + ","
						+ offsetInfo[2] + "," + offsetInfo[3] + "]");
			}
			sb.append(")\n");
		}
		return sb.toString();
	}

	/**
	 * Doubles both the array and the doc capacity, then moves the entry region up to the new
	 * endOfDocs; table entries stay valid because they hold positions relative to endOfDocs.
	 * Example: with maxDocs 2 and dataSize 1000, entries move from index 6 to index 10 of a
	 * 2000-slot array.
	 */
	private void growData() {
		int newData[] = new int[dataSize * 2];
		int newMaxDocs = maxDocs * 2;
		int newOffsetStart = newMaxDocs * 2 + 2;
		int newEndOfData = newOffsetStart + (currOffset - endOfDocs);

		System.out.println("Growing data from " + dataSize + " to "
				+ (dataSize * 2));

		// Copy the doc and structure
		System.arraycopy(data, 0, newData, 0, endOfDocs);

		// copy the offsets of each doc
		System.arraycopy(data, endOfDocs, newData, newOffsetStart, currOffset
				- endOfDocs);

		data = newData;
		dataSize = dataSize * 2;
		maxDocs = newMaxDocs;
		endOfDocs = newOffsetStart;
		currOffset = newEndOfData;

		return;
	}

	/**
	 * Shrinks the table to exactly currDoc docs and the array to the written entries plus one
	 * slot; the table copy takes slots 0 to currDoc*2+1, and data[0] comes from the last endDoc.
	 * Afterwards maxDocs equals currDoc, so a further addDoc grows the array again.
	 */
	public void compactData() {
		int newMaxDocs = currDoc;
		int newOffsetStart = newMaxDocs * 2 + 2;
		int newDataSize = currOffset - endOfDocs + newOffsetStart + 1;
		int newData[] = new int[newDataSize];

		int newEndOfData = newOffsetStart + (currOffset - endOfDocs);

		System
				.out.println("Shrinking data from " + dataSize + " to "
						+ newDataSize + " with " + currDoc);
		// Copy the doc and structure
		System.arraycopy(data, 0, newData, 0, newOffsetStart);

		// copy the offsets of each doc
		System.arraycopy(data, endOfDocs, newData, newOffsetStart, currOffset
				- endOfDocs);

		data = newData;
		dataSize = newDataSize;
		maxDocs = newMaxDocs;
		endOfDocs = newOffsetStart;
		currOffset = newEndOfData;

		return;

	}

	/**
	 * Grows when the table is full or no slot is left, then records the id and the position of its
	 * count slot relative to endOfDocs, and reserves that slot.
	 */
	public void addDoc(int docId) {

		// data[0] number of docs
		// data[docIndex*2+1] docId
		// data[docIndex*2+2] position of the doc's offset count, relative to endOfDocs

		if (currDoc >= maxDocs || currOffset >= dataSize) {
			growData();
		}

		data[currDoc * 2 + 1] = docId;
		data[currDoc * 2 + 2] = currOffset - endOfDocs;
		// reserve the slot for the offset count, filled in by endDoc()
		currOffset++;
		return;

	}

	/**
	 * Stores the number of addOffset calls in the count slot that addDoc reserved, resets that
	 * counter and publishes the new doc count in data[0].
	 */
	public void endDoc() {
		if (currDoc >= maxDocs) {
			growData();
		}
		data[data[currDoc * 2 + 2] + endOfDocs] = offsetCount;
		offsetCount = 0;
		currDoc++;
		data[0] = currDoc;
	}

	/**
	 * Uses the one-word layout when scope, start and length each fit their field, and the two-word
	 * layout otherwise. Example: (1, 2, 2, 1) becomes (1<<14) + (2<<7) + (1<<4) + 2 = 16658, with
	 * bit 31 then set.
	 */
	public void addOffset(int scope, int start, int length, int scoreId) {

		int targetOffset = currOffset;

		// Two free slots are required so that a two-word entry always fits.
		if (targetOffset > dataSize - 2) {
			growData();
			targetOffset = currOffset;
		}

		if (scope < (1 << SCOPE_ONE_WORD_BITS) && length < (1 << LENGTH_ONE_WORD_BITS)
				&& start < (1 << START_ONE_WORD_BITS)) {
			data[targetOffset] = 0;
			data[targetOffset] += scope << SCOPE_ONE_SHIFT;
			data[targetOffset] += start << START_ONE_SHIFT;
			data[targetOffset] += scoreId << SCORE_ONE_SHIFT;
			data[targetOffset] += length;
			// Bit 31 makes the word negative, which is how getOffsetInfo recognises the one-word
			// layout.
			data[targetOffset] = data[targetOffset] | 0x80000000;
			currOffset++;
		} else {

			data[targetOffset] = 0;
			data[targetOffset] += scope << SCOPE_TWO_SHIFT;
			data[targetOffset] += scoreId;
			data[targetOffset + 1] = 0;
			data[targetOffset + 1] = start << START_TWO_SHIFT;
			data[targetOffset + 1] += length;
			currOffset += 2;
		}

		offsetCount++;
	}

	public int getDocCount() {
		return data[0];
	}

	public int getDataSize() {
		return dataSize;
	}

	int getDocId(int docIndex) {
		return data[docIndex * 2 + 1];
	}

	/**
	 * Reads the count that endDoc stored in the doc's reserved slot.
	 */
	int getOffsetCount(int docIndex) {
		return data[data[docIndex * 2 + 2] + endOfDocs];
	}

	/**
	 * Entries begin one slot past the count slot.
	 */
	int getFirstOffset(int docIndex) {
		return data[docIndex * 2 + 2] + 1 + endOfDocs;
	}

	/**
	 * Decodes the entry at offset into info as scope, start, length and score (indices 0 to 3) and
	 * returns the index of the next entry; a negative first word marks the one-word layout.
	 */
	int getOffsetInfo(int offset, int[] info) {
		int offsetPos = offset;
		if (data[offsetPos] < 0) {
			// Type 1
			int first = data[offsetPos];
			info[0] = (first & SCOPE_ONE_MASK) >> SCOPE_ONE_SHIFT;
			info[1] = (first & START_ONE_MASK) >> START_ONE_SHIFT;
			info[3] = (first & SCORE_ONE_MASK) >> SCORE_ONE_SHIFT;
			info[2] = (first & LENGTH_ONE_MASK);
			return offsetPos + 1;
		} else {

			int first = data[offsetPos];
			int second = data[offsetPos + 1];
			info[0] = (first & SCOPE_TWO_MASK) >> SCOPE_TWO_SHIFT;
			info[3] = (first & SCORE_TWO_MASK);
			// The shift is unsigned because start can occupy bit 31 of the second word.
			info[1] = (second & START_TWO_MASK) >>> START_TWO_SHIFT;
			info[2] = (second & LENGTH_TWO_MASK);
			return offsetPos + 2;
		}

	}

	/**
	 * Exercises both layouts: the third doc's entries each hit a one-word limit (scope 2^17,
	 * length 16, start 128). Six docs against a capacity of two force growth to 4 and then to 8
	 * before the final compaction.
	 */
	public static void main(String args[]) {
		SCResultLite tsc = new SCResultLite(2, 1000);
		tsc.dumpBitStuff();
		tsc.addDoc(2000);
		tsc.addOffset(1, 0, 1, 0);
		tsc.addOffset(1, 2, 2, 1);
		tsc.addOffset(1, 3, 3, 2);
		tsc.addOffset(2, 4, 1, 3);
		tsc.addOffset(2, 5, 2, 3);
		tsc.endDoc();

		tsc.addDoc(2001);
		tsc.addOffset(1, 0, 1, 0);
		tsc.addOffset(1, 2, 2, 1);
		tsc.addOffset(1, 3, 3, 2);
		tsc.addOffset(2, 4, 1, 3);
		tsc.addOffset(2, 5, 2, 3);
		tsc.endDoc();

		tsc.addDoc(50001);
		tsc.addOffset(1 << SCOPE_ONE_WORD_BITS, 0, 1, 0);

		tsc.addOffset(2, 2, (1 << LENGTH_ONE_WORD_BITS), 2);
		tsc.addOffset(3, (1 << START_ONE_WORD_BITS), 3, 3);
		tsc.addOffset(2, 5, 2, 3);
		tsc.addOffset(3, 5, 2, 3);
		tsc.endDoc();

		tsc.addDoc(3001);
		tsc.addOffset(1, 0, 1, 0);
		tsc.addOffset(1, 2, 2, 1);
		tsc.addOffset(1, 3, 3, 2);
		tsc.addOffset(2, 4, 1, 3);
		tsc.addOffset(2, 5, 2, 3);
		tsc.endDoc();

		tsc.addDoc(3002);
		tsc.addOffset(1, 0, 1, 0);
		tsc.addOffset(1, 2, 2, 1);
		tsc.addOffset(1, 3, 3, 2);
		tsc.addOffset(2, 4, 1, 3);
		tsc.addOffset(2, 5, 2, 3);
		tsc.endDoc();

		tsc.addDoc(3003);
		tsc.addOffset(1, 0, 1, 0);
		tsc.addOffset(1, 2, 2, 1);
		tsc.addOffset(1, 3, 3, 2);
		tsc.addOffset(2, 4, 1, 3);
		tsc.addOffset(2, 5, 2, 3);
		tsc.endDoc();

		System.out.println(tsc.toString());
		tsc.compactData();
		System.out.println(tsc.toString());

	}

}
