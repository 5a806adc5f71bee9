/*
 * Splits the ranges of up to ten index query results so that each range of a document is kept only
 * by the first input that holds it, then writes the outputs back into the input list. subtract
 * walks all inputs in parallel by document id, like a k-way merge. Each pass finds the smallest
 * front document and either copies it whole or merges ranges across inputs. It then advances every
 * input that was on that document. The per-slot arrays are scratch state reset at the start of
 * each call, so one instance must not run two calls at once.
 */
package com.renrevia.retrieve.index;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.retrieve.index.impl.DataOnlyQueryResult;

import java.io.Serializable;
import java.util.Arrays;

public class KWayOperationNew implements Serializable
{   
	private static final long serialVersionUID = 8100L;  
	/**
	 * subtract indexes every array below by input position, so the input list must hold at most
	 * this many results or an ArrayIndexOutOfBoundsException follows.
	 */
	static final int MAX_SLOTS = 10;

	DynamicEncodedEntry[] results = new DynamicEncodedEntry[MAX_SLOTS];

	boolean[] haveAddedDoc = new boolean[MAX_SLOTS];
	boolean[] vectorHasDoc = new boolean[MAX_SLOTS];
	boolean[] needToEndDocument = new boolean[MAX_SLOTS];
	/**
	 * mpos is each input's document position in its encoded data, -1 once exhausted; pos is the
	 * range index within the current document, -1 once all its ranges are used.
	 */
	int[] mpos = new int[MAX_SLOTS];
	int[] pos = new int[MAX_SLOTS];
	int[] frontDocs = new int[MAX_SLOTS];
	int[] frontStarts = new int[MAX_SLOTS];
	int[] frontEnds = new int[MAX_SLOTS];

	/**
	 * These reusable targets are passed to getRangeSet, so the emptiness check does not allocate a
	 * range view per input.
	 */
	TokensLite tokenTarget = new TokensLite(null, 0, 0, false);
	RangesLite rangeTarget = new RangesLite(null,0,0,false);

	public KWayOperationNew()
	{
		for (int i = 0; i < MAX_SLOTS; i++) {
			results[i] = null;
		}
	}
	
	public void subtract(ResultList input)
	{
		
		int rs_size;
		int input_size = input.size();

		int currDoc = -1;

		int notVectorPos = -1;

		for (int i = 0; i < input_size; i++) {
			IndexQueryResult iqr = (IndexQueryResult)input.get(i);
			// An input counts as empty when it is null, is the shared empty entry, has no data or
			// has no range set at position 0; it gets the empty builder and mpos -1, so the merge
			// never reads it.
			if (iqr == null || iqr.getData() == RangeEntryLite.EMPTY || iqr.getData() == null || iqr.getData().getRangeSet(0, tokenTarget, rangeTarget) == null) {
				results[i] = DynamicEncodedEntry.D_EMPTY;
				mpos[i] = -1;
			} else {
				if (notVectorPos != -1)
					notVectorPos = i;
				results[i] = new DynamicEncodedEntry(1024);
				mpos[i] = 0;
			}

			frontStarts[i] = -1;
			frontEnds[i] = -1;
			frontDocs[i] = -1;
			pos[i] = 0;
			haveAddedDoc[i] = false;
			vectorHasDoc[i] = false;
			needToEndDocument[i] = false;
		}

		boolean itemsToProcess = true;
		while (itemsToProcess) {
			int minDoc = Integer.MAX_VALUE;
			int minDocCount = 0;
			// find the smallest document id at the front of the inputs, skipping exhausted ones
			for (int i = 0; i < input_size; i++) {
				if (mpos[i] < 0)
					mpos[i] = -1;
				if (mpos[i] >= 0) {
					IndexQueryResult iqrTemp = (IndexQueryResult) input.get(i);
					frontDocs[i] = iqrTemp.getData().getDocId(mpos[i]);
					// The count grows each time a front id is at or below the running minimum:
					// fronts 3 then 5 give 1, while 5 then 3 give 2.
					if (frontDocs[i] <= minDoc) {
						minDoc = frontDocs[i];
						minDocCount ++;
					}
				}
			}

			if (minDocCount > 0) {
				for (int i = 0; i < input_size; i++) {
					pos[i] = 0; // reset for document
				}

				// output a minimum document range if at least one exists
				if (minDocCount == 1) {

					for (int i = 0; i < input_size; i++) {
						if (frontDocs[i] == minDoc && mpos[i] >= 0)  {
							if (notVectorPos != i){
								IndexQueryResult iqrTemp = (IndexQueryResult)input.get(i);
								if (needToEndDocument[i]){
									results[i].endDocument();
									needToEndDocument[i] = false;
								}
								results[i].addDocument(ContentStoreHelper.getUniqueIdDocument(minDoc));
								rs_size = iqrTemp.getData().getRangeCount(mpos[i]);
								for (int j = 0; j< rs_size; j++) {
									int start = iqrTemp.getData().getRangeStart(mpos[i], j);
									int stop = iqrTemp.getData().getRangeStop(mpos[i], j);
									results[i].addStartStop(start, stop);
								}
								results[i].endDocument();
							}
							currDoc = -1;
							break;
						}
					}
				} else { // do range union calculation if more than one
					// haveAddedDoc is cleared only when the union moves to a new document, so each
					// output opens that document at most once.
					if (minDoc != currDoc) {
						currDoc = minDoc;
						Arrays.fill(haveAddedDoc, false);
					}
					int minStart;
					int minEnd;

					boolean rangesToProcess = true;
					// Each round picks the smallest start across inputs on minDoc, and the
					// smallest stop among those sharing it; rounds end when none has ranges left.
					while (rangesToProcess) {

						minStart = Integer.MAX_VALUE;
						minEnd = Integer.MAX_VALUE;

						for (int i = 0; i < input_size; i++) {

							if (mpos[i] >= 0 && pos[i] != -1 && frontDocs[i] == minDoc) {
								IndexQueryResult iqrTemp = (IndexQueryResult) input.get(i);

								frontStarts[i] = iqrTemp.getData().getRangeStart(mpos[i], pos[i]);

								if (frontStarts[i] <= minStart) {

									// A strictly smaller start discards the stop found so far, so
									// stops compete only among equal starts: fronts [2,9] then
									// [1,4] give [1,4].
									minEnd = frontStarts[i] != minStart ? Integer.MAX_VALUE : minEnd;
									minStart = frontStarts[i];

									frontEnds[i] = iqrTemp.getData().getRangeStop(mpos[i], pos[i]);

									if (frontEnds[i] <= minEnd) {
										minEnd = frontEnds[i];
									}
								}
							} else {
								frontEnds[i] = -1;
								frontStarts[i] = -1;
							}
						}

						if (minStart != Integer.MAX_VALUE) {

							boolean firstOne = true;

							for (int i = 0; i < input_size; i++) {
								if (mpos[i] >= 0 && frontDocs[i] == minDoc) {
									if (frontStarts[i] == minStart && frontEnds[i] == minEnd) {

										// Only the lowest-index input holding the exact pair
										// writes it, but every holder advances below, so a shared
										// range lands in one output.
										if (firstOne && i != notVectorPos) {

											if (!haveAddedDoc[i]) {

												if (needToEndDocument[i])
													results[i].endDocument();

												results[i].addDocument(ContentStoreHelper.getUniqueIdDocument(minDoc));

												haveAddedDoc[i] = true;
												vectorHasDoc[i] = true;
												needToEndDocument[i] = true;
											}

											results[i].addStartStop(frontStarts[i],frontEnds[i]);
											firstOne = false;
										}

										IndexQueryResult iqrTemp = (IndexQueryResult) input.get(i);

										if (pos[i] != -1 && pos[i] < iqrTemp.getData().getRangeCount(mpos[i]) - 1)
											pos[i]+=1;
										else {
											frontEnds[i] = -1;
											frontStarts[i] = -1;
											pos[i] = -1;
										}
									}
								}
							}
						} else
							rangesToProcess = false;
					}
				}

				// Every input whose front was minDoc moves to its next document; a negative
				// position from getNextPos means it is exhausted.
				for (int i = 0; i < input_size; i++) {
					IndexQueryResult iqrTemp = (IndexQueryResult) input.get(i);

					if (mpos[i] >= 0 && frontDocs[i] == minDoc ) { // while docs are at front
						mpos[i] = iqrTemp.getData().getNextPos(mpos[i]);
						if (mpos[i] < 0){
							frontEnds[i] = -1;
							frontStarts[i] = -1;
						} else {
							frontDocs[i] = iqrTemp.getData().getDocId(mpos[i]);
							frontEnds[i] = -1;
							frontStarts[i] = -1;
						}
					}
				}

			} else
				itemsToProcess = false;
		}

		for (int i = 0; i < input_size; i++) {
			if (needToEndDocument[i]) {
				results[i].endDocument();
			}
		}

		// Each slot is replaced by a data-only result: the empty entry for null inputs, otherwise
		// the trimmed builder output.
		for (int i = 0; i < input_size; i++) {
			IndexQueryResult iqr = (IndexQueryResult)input.get(i);
			if (iqr == null || i == notVectorPos) {
				IndexQueryResult iqr2 = new DataOnlyQueryResult();
				iqr2.setData(com.renrevia.retrieve.index.EncodedEntry.EMPTY);
			   input.set(i, iqr2);
			}
			else {
				IndexQueryResult iqr2 = new DataOnlyQueryResult();
				iqr2.setData(results[i].trimData());
			   input.set(i, iqr2);
			}
		}

	}
}
