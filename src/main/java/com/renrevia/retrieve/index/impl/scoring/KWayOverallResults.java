/*
 * Collects scored search hits in flat int arrays: one five-int entry per document scope in data,
 * three ints per matched offset in offsets, and a parallel double total score per entry. add
 * appends hits, merging consecutive hits for the same document and scope into one entry whose
 * offsets sit contiguously, and grows both arrays when they fill. Given an array of entry indexes,
 * with -1 marking empty positions, the export methods either copy the chosen entries into a new
 * instance or load each document's structure and turn its offsets into scored ranges inside
 * ScoringResultLite objects. setRawMatchScores rewrites each offset's score field with its slot's
 * score, and reset clears the counters so the arrays can be reused.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.match.SimpleScoredRange;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.RelativeWeights;
import com.renrevia.retrieve.newIndex.CollectionDataStoreFinder;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KWayOverallResults implements Serializable {

	private static final long serialVersionUID = 8100L;
	
	/**
	 * Number of ints per entry in data; every entry accessor indexes data as entry * entrySize
	 * plus a field position, while offsets always use a fixed stride of three ints.
	 */
	int entrySize = 5;
	
	//scopeId
	//docId
	//packed offsetCount and offsetStart
	//candidateIndex
	//rawScore
	protected int [] data;
	
	
	//relativeStart
	//length
	//slotId, slotScore
	protected int [] offsets;
	
	/**
	 * One total score per entry, indexed by entry number in step with data; add fills it when it
	 * creates an entry, and setTotalScore can overwrite it later.
	 */
	protected double [] scores = null;
	
	//data resizing variables
	int maxCount;
	int offsetsSize;
	/**
	 * currEntry is the number of entries in use and the next free entry; currOffset is the next
	 * free int in offsets, and it only moves forward until reset.
	 */
	int currEntry = 0;
	int currOffset = 0;
	
	/**
	 * Packed offsetStart/offsetCount word: start in the upper 24 bits, count in the low 8. add
	 * stops the count at 255, so an entry holds at most 255 offsets; e.g. start 30, count 4 packs
	 * to (30<<8)|4 = 7684.
	 */
	private static final int START_MASK               = 0xFFFFFF00;
	private static final int COUNT_MASK               = 0x000000FF;
	private static final int START_SHIFT_BITS         = 8;
	
	private static final int RELATIVE_START_MASK      = 0xFFFF0000;
	private static final int LENGTH_MASK              = 0x0000FFFF;
	private static final int RELATIVE_START_SHIFT_BITS= 16;
	
	/**
	 * Third offset word: slot id in the upper 12 bits, score in the low 20; e.g. slot 3 with score
	 * 100 packs to (3<<20)|100 = 3145828. A score must stay within 0..0xFFFFF, or it spills into
	 * the id bits.
	 */
	private static final int SC_ID_MASK               = 0xFFF00000;
	private static final int SCORE_MASK               = 0x000FFFFF;
	private static final int SC_ID_SHIFT_BITS         = 20;
	
	/**
	 * Initial offsets capacity in ints per entry, which is room for four offsets per entry before
	 * growOffsets runs.
	 */
	private static final int sizeMultiple = 12;
	
		
	/**
	 * initialEntryCount must be at least 1: growEntries doubles maxCount, and doubling zero leaves
	 * no room for the first entry.
	 */
	public KWayOverallResults(int initialEntryCount) {
		
		maxCount 	 = initialEntryCount;
		data 	 	 = new int[maxCount * entrySize];
		offsetsSize  = sizeMultiple * maxCount;
		offsets 	 = new int[offsetsSize];
		scores 		 = new double[maxCount];
		
	}
	
	@Override
	public String toString(){
		
		// Prints the entry count, then per entry [docId:scopeId][total][candidate][raw] followed
		// by one [relativeStart,length,slotId,score] group per offset.
		StringBuffer sb = new StringBuffer("");
		
		int offsetInfo[] = new int[4];
		
		sb.append(currEntry+"\n");
		for(int i = 0; i < currEntry; i++){
			sb.append(
					"(["+getDocId(i)+":"+getScopeId(i)+"]"+
					   "["+getTotalScore(i)+"]"+
					   "["+getCandidateIndex(i)+"]"+
					   "["+getRawScore(i)+"]");
						
			int offsetCount = getOffsetCount(i);
			for(int k = 0; k < offsetCount; k++){
				getOffsetInfo(i, k, offsetInfo);
				sb.append("["+offsetInfo[0]+","+offsetInfo[1]+","+offsetInfo[2]+","+offsetInfo[3]+"]");
			}
			
			sb.append(")\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Same layout as toString() for a single entry, without the count line or a trailing newline.
	 */
	public String toString(int idx){
		
		StringBuffer sb = new StringBuffer("");
		
		int offsetInfo[] = new int[4];
			
		sb.append(
				"(["+getDocId(idx)+":"+getScopeId(idx)+"]"+
				   "["+getTotalScore(idx)+"]"+
				   "["+getCandidateIndex(idx)+"]"+
				   "["+getRawScore(idx)+"]");
					
		int offsetCount = getOffsetCount(idx);
		for(int k = 0; k < offsetCount; k++){
			getOffsetInfo(idx, k, offsetInfo);
			sb.append("["+offsetInfo[0]+","+offsetInfo[1]+","+offsetInfo[2]+","+offsetInfo[3]+"]");
		}
		
		sb.append(")");
		
		return sb.toString();
	}
	
	/**
	 * Copies doc id, scope id, total score and the offset span of each chosen entry into a new
	 * instance sized for resultCount, keeping the order of indexes. Positions holding -1 are
	 * skipped, and resultCount must not exceed indexes.length.
	 */
	public KWayOverallResults exportBestResults(int[] indexes, int resultCount){
		
		KWayOverallResults rc = new KWayOverallResults(resultCount);
		
		for(int i = 0; i < resultCount; i++){
			int idx = indexes[i];
			if(idx == -1){
				//do nothing, out of entries
			}else{
				rc.add(getDocId(idx), 
						getScopeId(idx),
						getTotalScore(idx),
						this,
						getOffsetStart(idx),
						getOffsetCount(idx));
			}
		}
		
		return rc;
	}
	
	
	/**
	 * For each chosen entry, loads the document's data store and structure, moves the finder to
	 * the entry's scope, and turns each stored offset into a SimpleScoredRange with absolute
	 * positions. The collection id taken from the unique doc id selects the CollectionScoring, and
	 * the candidate index selects the DocumentResultNew.
	 */
	public int exportBestResultsNew(int[] indexes, int resultCount, 
			List currentResults, List candidates, List searchComponents, IndexService service, 
			RelativeWeights weights, CollectionScoring[] cs, boolean testDriveFlag) throws IndexException{
				
		double proximity = service.getParams().getDefaultProximity();
		
		int[] info = new int[4];
		
		for(int i = 0; i < resultCount; i++){	
			int idx = indexes[i];
			if(idx == -1){
				//do nothing, out of entries
			}else{
				int uniqueDocId = getDocId(idx);
				
				int collectionId = ContentStoreHelper.getUniqueIdCollection(uniqueDocId);
				
				double totalScore = getTotalScore(idx);
				
				DocumentResultNew documentResult = (DocumentResultNew)candidates.get(getCandidateIndex(idx));
				
				CollectionDataStoreFinder cdsf = null;
				try{
					// On failure the document is logged and skipped.
					cdsf = Execution.context().getUDS().getCDSFinder(uniqueDocId);
				}catch(Exception ex){
					System.err.println("Missing Document " + uniqueDocId);
					Execution.context().log().logStackTrace(ex);
					continue;
				}
				
				Timestamp timestamp = cdsf.getDocDate();

				DocumentStructure ds = cdsf.getDocStructure();
				
				DocumentStructureFinder finder = ds.finder();
				
				finder.reset(getScopeId(idx));
							
				int scopeStart = finder.start();
				
				int offsetCount = getOffsetCount(idx);
				
				ArrayList rawMatches = new ArrayList(offsetCount);	
				
				for(int k = 0; k < offsetCount; k++){
					getOffsetInfo(idx, k, info);
					
					// getOffsetInfo's arithmetic shift sign-extends the slot id, so a stored id of
					// 2048 or more reads back negative; such offsets, like id 4095, add no range.
					if(info[2] == 4095 || info[2] < 0){
						continue;
					}
					
					int topCount = cs[collectionId].topSlots.size();
					int rsSize   = cs[collectionId].remainingSlots.size();
					// Slot ids index topSlots followed by remainingSlots; e.g. with topCount 3 and
					// rsSize 2, id 1 is topSlots[1], id 4 is remainingSlots[1], and id 5 is
					// dropped.
					if(info[2] < topCount + rsSize ){
						
						SearchComponentSlotMatchNew slotMatch = null;
						int slotScore = 0;
						SearchComponent sc = null;
						
						if(info[2] < topCount){
							slotMatch = ((SearchComponentSlotMatchNew)cs[collectionId].topSlots.get(info[2]));
						}else{
							slotMatch = ((SearchComponentSlotMatchNew)cs[collectionId].remainingSlots.get(info[2] - topCount));
						}
						slotScore = slotMatch.slotScore;
						sc = slotMatch.sc;
						
						// Relative start plus scope start gives an inclusive absolute range; e.g.
						// scopeStart 200, relativeStart 5, length 3 gives 205..207.
						int tmp = scopeStart + info[0];
						SimpleScoredRange sr = new SimpleScoredRange(tmp, tmp + info[1] - 1, slotScore, sc);
						rawMatches.add(sr);
						// A zero score field marks the range as not contributing to the score; if
						// setRawMatchScores ran first, that field holds the slot's score.
						if(info[3] == 0){
							sr.setIsScoringContributor(false);
						}else{
							sr.setIsScoringContributor(true);
						}
					}
				}
				
				ScoringResultLite sr = new ScoringResultLite(
						documentResult.doc,
						documentResult.getCollectionName(),
						documentResult.getDocumentType(),
						documentResult.getContentSourceType(),
						documentResult.getLanguage(),
						documentResult.getCharacterEncoding(),
						timestamp,
						finder.getScopeType(),
						getScopeId(idx),
						scopeStart,
						finder.end(),
						totalScore,
						getRawScore(idx),
						rawMatches,
						documentResult, 
						weights,
						cs,
						proximity, 
						testDriveFlag);

				currentResults.add(sr);
			}
		}
		
		// The return value is the length of indexes, however many results were actually added.
		return indexes.length;
	}
	
	/**
	 * Same flow as exportBestResultsNew, but slot ids index the candidate DocumentResult's own
	 * slotMatches, ids at or past its size are dropped, and the result gets the normalizers in
	 * place of collection scoring.
	 */
	public int exportBestResults(int[] indexes, int resultCount, 
			List currentResults, List candidates, List searchComponents, IndexService service, 
			RelativeWeights weights, TIntIntHashMap normalizers, boolean testDriveFlag) throws IndexException{
		

		TIntObjectHashMap scMap = new TIntObjectHashMap();
		for(int i = 0; i < searchComponents.size(); i++){
			SearchComponent sc = (SearchComponent)searchComponents.get(i);
			scMap.put(sc.getScoringID(), sc);
		}		
		
		
		double proximity = service.getParams().getDefaultProximity();
		
		int[] info = new int[4];
		
		for(int i = 0; i < resultCount; i++){	
			int idx = indexes[i];
			if(idx == -1){
				//do nothing, out of entries
			}else{
				int uniqueDocId = getDocId(idx);
				
				double totalScore = getTotalScore(idx);
				
				DocumentResult documentResult = (DocumentResult)candidates.get(getCandidateIndex(idx));
				
				
				CollectionDataStoreFinder cdsf = null;
				try{
					cdsf = Execution.context().getUDS().getCDSFinder(uniqueDocId);
				}catch(Exception ex) {
					Execution.context().log().logStackTrace(ex);
					continue;
				}
				
				Timestamp timestamp = cdsf.getDocDate();

				DocumentStructure ds = cdsf.getDocStructure();
				
				DocumentStructureFinder finder = ds.finder();
				
				finder.reset(getScopeId(idx));
							
				int scopeStart = finder.start();
				
				int offsetCount = getOffsetCount(idx);
				
				ArrayList rawMatches = new ArrayList(offsetCount);	
				
				for(int k = 0; k < offsetCount; k++){
					getOffsetInfo(idx, k, info);
					
					if(info[2] < documentResult.slotMatches.size()){
						
						DocumentSlotMatch dsm = (DocumentSlotMatch)documentResult.slotMatches.get(info[2]);
						
						int slotScore = dsm.slotScore;
						SearchComponent sc = dsm.sc;
						
						int tmp = scopeStart + info[0];
						SimpleScoredRange sr = new SimpleScoredRange(tmp, tmp + info[1] - 1, slotScore, sc);
						rawMatches.add(sr);
						if(info[3] == 0){
							sr.setIsScoringContributor(false);
						}else{
							sr.setIsScoringContributor(true);
						}
					}
				}
				
				ScoringResultLite sr = new ScoringResultLite(
						documentResult.getUniqueID(),
						documentResult.getCollectionName(),
						documentResult.getDocumentType(),
						documentResult.getContentSourceType(),
						documentResult.getLanguage(),
						documentResult.getCharacterEncoding(),
						timestamp,
						finder.getScopeType(),
						getScopeId(idx),
						scopeStart,
						finder.end(),
						totalScore,
						getRawScore(idx),
						rawMatches,
						documentResult, 
						weights,
						normalizers,
						proximity, 
						testDriveFlag);

				currentResults.add(sr);
			}
		}
		
		return indexes.length;
	}
	
	/**
	 * For the first size entries, overwrites each offset's score field with the slotScore of its
	 * slot from the entry's collection, keeping the slot id. Afterwards getOffsetInfo returns that
	 * slot score in info[3]. slotScore must fit in 20 bits, since it is ORed next to the id.
	 */
	public void setRawMatchScores(CollectionScoring[] cs, int size){

		int[] info = new int[4];
		
		for(int i = 0; i < size; i++){	
			int idx = i;
			
			int uniqueDocId = getDocId(idx);
				
			int collectionId = ContentStoreHelper.getUniqueIdCollection(uniqueDocId);
				
			int topCount = cs[collectionId].topSlots.size();
			
			int offsetCount = getOffsetCount(idx);
				
			for(int k = 0; k < offsetCount; k++){
				getOffsetInfo(idx, k, info);
				
				SearchComponentSlotMatchNew slotMatch = null;
				
				if(info[2] == 4095 || info[2] < 0){
					continue;
				}
					
				if(info[2] < topCount){
					slotMatch = ((SearchComponentSlotMatchNew)cs[collectionId].topSlots.get(info[2]));
				}else{
					slotMatch = ((SearchComponentSlotMatchNew)cs[collectionId].remainingSlots.get(info[2] - topCount));
				}
				int slotScore = slotMatch.slotScore;
					
				//replace the packed slot id and score with the slot's score
				int offsetIndex = (data[(idx * entrySize) + 2 ] & START_MASK) >> START_SHIFT_BITS;
				
				offsets[offsetIndex + (k * 3) + 2] = ((info[2] << SC_ID_SHIFT_BITS) | slotScore);							
			}
		}
	}
	
	/**
	 * Same rewrite as the CollectionScoring overload, but the slot comes from the candidate's
	 * slotMatches, and ids at or past its size are left unchanged.
	 */
	public void setRawMatchScores(List candidates, int size){

		int[] info = new int[4];
		
		for(int i = 0; i < size; i++){	
			int idx = i;
			
			DocumentResult documentResult = (DocumentResult)candidates.get(getCandidateIndex(idx)); 
			
			int offsetCount = getOffsetCount(idx);
			
			for(int k = 0; k < offsetCount; k++){
				getOffsetInfo(idx, k, info);
				
				if(info[2] < documentResult.slotMatches.size()){
					
					DocumentSlotMatch dsm = (DocumentSlotMatch)documentResult.slotMatches.get(info[2]);
					
					int slotScore = dsm.slotScore;
						
					//replace the packed slot id and score with the slot's score
					int offsetIndex = (data[(idx * entrySize) + 2 ] & START_MASK) >> START_SHIFT_BITS;
					
					offsets[offsetIndex + (k * 3) + 2] = ((info[2] << SC_ID_SHIFT_BITS) | slotScore);
					
				}
			}
		}
	}	
	
	
	/**
	 * Returns a structure finder already positioned on the entry's scope; lookup failures
	 * propagate as the declared exceptions.
	 */
	public DocumentStructureFinder getFinder(int idx, UnstructuredDataService service) throws IndexException, UnstructuredDataException{
		
		int uniqueDocId = getDocId(idx);
		
		DocumentStructure ds = service.getDocumentStructure(uniqueDocId);
		
		DocumentStructureFinder finder = ds.finder();
		
		finder.reset(getScopeId(idx));
		
		return finder;
	}
	
	
	
	/**
	 * The entry accessors do no range check; entry must be below currEntry.
	 */
	public int getScopeId(int entry){
		return data[(entry * entrySize)];
	}
	public int getDocId(int entry){
		return data[(entry * entrySize) + 1];
	}
	
	public int getOffsetCount(int entry){
		return (data[(entry * entrySize) + 2 ] & COUNT_MASK);
	}
	
	/**
	 * Start is the upper 24 bits, shifted arithmetically, so it reads back non-negative only while
	 * below 2^23 (8,388,608).
	 */
	private int getOffsetStart(int entry){
		return (data[(entry * entrySize) + 2 ] & START_MASK) >> START_SHIFT_BITS;
	}
	
	
	/**
	 * -1 is the empty-position marker used in the index arrays passed to the exports, and it
	 * scores 0.0.
	 */
	public double getTotalScore(int entry){
		if(entry == -1){
			return 0.0;
		}
		return scores[entry];
	}
	
	public void setTotalScore(int entry, double score){
		scores[entry] = score;
	}
	
	public int getCandidateIndex(int entry){
		return data[ (entry * entrySize) + 3];
	}
	
	public int getRawScore(int entry){
		return data[ (entry * entrySize) + 4];
	}
	
	/**
	 * info needs at least four slots and index must be below the entry's offset count. Fills
	 * relativeStart, length, slot id and score; e.g. a third word of 3145828 gives id 3 and score
	 * 100.
	 */
	public void getOffsetInfo(int entry, int index, int[] info){
		int offsetIndex = (data[(entry * entrySize) + 2 ] & START_MASK) >> START_SHIFT_BITS;
		
		int offsetData = offsets[offsetIndex + (index * 3)];
		int offsetData2 = offsets[offsetIndex + (index * 3) + 1];
		int offsetData3 = offsets[offsetIndex + (index * 3) + 2];
	
			info[0] = offsetData;
			info[1] = offsetData2;
			
			info[2] = (offsetData3 & SC_ID_MASK) >> SC_ID_SHIFT_BITS;
			info[3] = (offsetData3 & SCORE_MASK);
	}
	
	//not thread safe
	private void growEntries(){
		// After doubling, half the new length equals the old length, so both arraycopy calls copy
		// every old value.
		maxCount *= 2;
		
		int[] newData = new int[maxCount * entrySize];
		System.arraycopy(data, 0, newData, 0, (maxCount * entrySize)/2);
		data = newData;
		
		double[] newScores = new double[maxCount];
		System.arraycopy(scores, 0, newScores, 0, maxCount/2);
		scores = newScores;
	}
	
	//not thread safe
	private void growOffsets(int minSize){
		// minSize is always past the old length here, so the doubled array holds all old offsets
		// with room to spare.
		offsetsSize = (minSize * 2);
		int[] newOffsets = new int[offsetsSize];
		System.arraycopy(offsets, 0, newOffsets, 0, offsets.length);
		offsets = newOffsets;	
		offsetsSize = offsets.length; //reset to actual array size
	}
	
	

	/**
	 * Returns the index of the entry that received the offset. The second and later calls for a
	 * pair keep the first call's candidateIdx, inScore and rawScore.
	 */
	public int add(int candidateIdx, int docId, int scopeId, int relativeStart, int length, int scId, int offsetScore, double inScore, int rawScore){
		      
		// Only the last entry can take more offsets, because its offsets end at currOffset and new
		// ones land directly after them. Hits for a doc/scope pair must arrive consecutively; an
		// interrupted run starts a second entry for the same pair.
		if(  (currEntry != 0) && 
			 (scopeId == data[(currEntry - 1) * entrySize]) &&     
			(docId  == data[((currEntry - 1) * entrySize) + 1])  ){
			
			int currIndex = ( (currEntry - 1) * entrySize) + 1;
			
			//offsetCount
			currIndex++;
			// The count stops at 255 (COUNT_MASK), which keeps it inside the low 8 bits of the
			// packed word. Further offsets for the entry are not stored.
			if((data[currIndex] & COUNT_MASK) == COUNT_MASK){
				return (currEntry - 1);
			}
			// With the count below 255, adding one cannot carry into the start bits.
			data[currIndex]++;
		
			currIndex++;
			
			currIndex++;
			
			// Grows before the three writes, so currOffset, currOffset+1 and currOffset+2 are in
			// bounds.
			if(currOffset + 3 >= offsets.length){
				growOffsets(currOffset + 3);
			}
			

			offsets[currOffset] = relativeStart;
			currOffset++;
			offsets[currOffset] = length;
			currOffset++;
			
			offsets[currOffset] = ((scId<<SC_ID_SHIFT_BITS) | offsetScore);
			currOffset++;
			
			return (currEntry - 1);
			
		}else{
			
			//need new entry (ie. document/score pair) 
			if(currEntry == maxCount){
				//grow
				growEntries();
			}
		
			scores[currEntry] = inScore;
			
			int currIndex = (currEntry) * entrySize;
		
			currEntry++;
		
			data[currIndex] = scopeId;
			currIndex++;
			
			data[currIndex] = docId;
			currIndex++;
			
			// New entry's packed word: offsets start at currOffset with a count of 1.
			data[currIndex] = ((currOffset << START_SHIFT_BITS) | 1);
			currIndex++;
			
			data[currIndex] = candidateIdx;
			currIndex++;
			
			data[currIndex] = rawScore;
			
			if(currOffset + 3 >= offsets.length){
				growOffsets(currOffset + 3);
			}

			offsets[currOffset] = relativeStart;
			currOffset++;
			offsets[currOffset] = length;
			currOffset++;
			
			offsets[currOffset] = ((scId<<SC_ID_SHIFT_BITS) | offsetScore);
			currOffset++;
		
			return (currEntry - 1);
		}
	}
	
	/**
	 * Performs no entry growth, so the caller must size the instance for every add;
	 * exportBestResults sizes it to resultCount. It writes scope, doc, packed word and score, and
	 * the candidate-index and raw-score slots keep the zero they were created with.
	 */
	private void add(int docId, int scopeId, double inScore, KWayOverallResults origResults, int startOffset, int offsetCount){
		
			scores[currEntry] = inScore;
			
			int currIndex = (currEntry) * entrySize;
		
			currEntry++;
		
			data[currIndex] = scopeId;
			currIndex++;
			
			data[currIndex] = docId;
			currIndex++;
			
			// Shift binds tighter than |, so this is (currOffset << 8) | offsetCount.
			data[currIndex] = currOffset << START_SHIFT_BITS | offsetCount;
	
			if(currOffset + (offsetCount*3) >= offsets.length){
				growOffsets(currOffset + (offsetCount*3));
			}
	
			// If the copy throws, the error is logged and currOffset still advances, so that
			// entry's offset span stays zero.
			try{
			
			System.arraycopy(origResults.offsets, startOffset, offsets, currOffset, offsetCount * 3);
			
			}catch(Exception ex){
				Execution.context().log().logStackTrace(new Exception("ERROR EXPORTINGBESTRESTULTS "+origResults.offsets.length+" "+startOffset+" "+offsets.length+" "+currOffset+" "+(offsetCount*3)));
			}
			
			currOffset += offsetCount*3;
	}
	
	public int findEntry(int scopeId, int startEntry, int endEntry){
		return 0;
	}
	
	/**
	 * Keeps the current capacity; scores are not cleared, since add overwrites a score whenever it
	 * creates an entry.
	 */
	public void reset(){
		currEntry = 0;
		currOffset = 0;
		Arrays.fill(data,0);
		Arrays.fill(offsets,0);
	}
	
	/**
	 * Builds six entries in a five-entry instance, so entries grow to 10. Its 45 offsets need 135
	 * ints, so offsets grow from 60 to 120 at currOffset 57, then to 240 at currOffset 117. The
	 * sixth scope collects 31 offsets.
	 */
	public static void main(String args[]){
		KWayOverallResults tdr = new KWayOverallResults(5);
		
		int scopeId = 1;
	
		tdr.add(0,  1, scopeId, 0, 1, 3, 100, 0.9, 100);
		tdr.add(0,  1, scopeId, 1, 2, 2, 100, 0.9, 100);
		tdr.add(0,  1, scopeId, 2, 3, 1, 100, 0.9, 100);
		tdr.add(0,  1, scopeId, 3, 4, 0, 100, 0.9, 100);
		
		scopeId++;
		tdr.add(0,  1, scopeId, 0, 1, 3, 100, 0.8, 100);
		tdr.add(0,  1, scopeId, 1, 2, 2, 100, 0.8, 100);
		
		scopeId++;
		tdr.add(0,  1, scopeId, 1, 1, 1, 100, 0.7, 100);
		tdr.add(0,  1, scopeId, 2, 1, 2, 100, 0.7, 100);
		tdr.add(0,  1, scopeId, 3, 1, 3, 100, 0.7, 100);
		
		scopeId++;
		tdr.add(0,  1, scopeId, 1, 1, 1, 100, 0.6, 100);
		tdr.add(0,  1, scopeId, 2, 1, 2, 100, 0.6, 100);
		tdr.add(0,  1, scopeId, 3, 1, 3, 100, 0.6, 100);
		
		scopeId++;
		tdr.add(0,  1, scopeId, 0, 1, 4, 100, 0.5, 100);
		tdr.add(0,  1, scopeId, 1, 1, 3, 100, 0.5, 100);

		scopeId++;
		tdr.add(0,  1, scopeId, 0, 1, 1, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 1, 1, 2, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 2, 1, 3, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 3, 1, 4, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 4, 1, 5, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 5, 1, 6, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 6, 1, 7, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 7, 1, 8, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 8, 1, 9, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 9, 1, 0, 100, 0.4, 100);
		
		tdr.add(0,  1, scopeId, 0, 1, 1, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 1, 1, 2, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 2, 1, 3, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 3, 1, 4, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 4, 1, 5, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 5, 1, 6, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 6, 1, 7, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 7, 1, 8, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 8, 1, 9, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 9, 1, 0, 100, 0.4, 100);
		
		tdr.add(0,  1, scopeId, 0, 1, 1, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 1, 1, 2, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 2, 1, 3, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 3, 1, 4, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 4, 1, 5, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 5, 1, 6, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 6, 1, 7, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 7, 1, 8, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 8, 1, 9, 100, 0.4, 100);
		tdr.add(0,  1, scopeId, 9, 1, 9, 100, 0.4, 100);

		tdr.add(0,  1, scopeId, 0, 1, 9, 100, 0.4, 100);
		
		System.err.println(tdr.toString());
	}
	
}
