/*
 * Accumulates one document's run of scope entries in two growable int arrays, each entry with a
 * summed score and a list of matched item offsets. Callers feed items through add in scope order
 * and call doneAdding once after the last item. After that they read entries back through the
 * getters or the debug printers. Consecutive items with the same scope id merge into one entry,
 * which records where its items start in the offsets array and how many there are. When double
 * scores are enabled, each entry's total is copied into them as the entry is closed.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;

import java.io.Serializable;
import java.util.Arrays;

public class KWayDocResults implements Serializable{	

	private static final long serialVersionUID = 8100L;
	
	/**
	 * Each entry takes four ints in data: scope id, summed item score, packed offset start and
	 * count, and the candidate index.
	 */
	int entrySize = 4;	
	protected int[] data;
	/**
	 * Three ints per item: relative start, length, and slot number packed with item score.
	 */
	protected int[] offsets;

	/**
	 * Null unless scores were enabled. Each slot is filled only when its entry is closed by a new
	 * scope or by doneAdding.
	 */
	protected double[]	scores = null;

	int	maxCount;
	int	offsetsSize;
	boolean enabledSubtitles;
	
	/**
	 * currEntry counts entries in use. currOffset is the next free index in offsets.
	 */
	int	currEntry	= 0;
	int	currOffset	= 0;	
	
	/**
	 * The entry's first offsets index sits above bit 8 and its item count in the low 8 bits. For
	 * example, start 12 with 2 items packs to (12<<8)|2 = 3074.
	 */
	int	START_MASK = 0xFFFFFF00;
	int	COUNT_MASK = 0x000000FF;
	int	START_SHIFT_BITS =	8;
	
	int	RELATIVE_START_MASK = 0xFFFF0000;
	int	LENGTH_MASK = 0x0000FFFF;
	int	RELATIVE_START_SHIFT_BITS =	16;
	
	/**
	 * Slot number sits above bit 20 and item score in the low 20 bits. For example, slot 3 and
	 * score 1000 pack to 3146728. Item scores must stay below 1048576 or they spill into the slot
	 * bits.
	 */
	int	SLOT_NO_MASK = 0xFFF00000;
	int	SCORE_MASK = 0x000FFFFF;
	int	SLOT_NO_SHIFT_BITS = 20;
	
	/**
	 * Initial offsets capacity is 12 ints per entry, room on average for four three-int items per
	 * entry.
	 */
	int	sizeMultiple 		= 6*2;

	
	/**
	 * initialEntryCount must be above zero, since growth doubles the capacity and a zero capacity
	 * would stay zero.
	 */
	public KWayDocResults(int initialEntryCount, boolean subtitlesEnabled, boolean scoresEnabled) {
		this.maxCount = initialEntryCount;
		this.enabledSubtitles = subtitlesEnabled;
		this.data = new int[entrySize*maxCount];
		this.offsetsSize = sizeMultiple*maxCount;
		this.offsets = new int[offsetsSize];
		if(scoresEnabled) {
			scores = new double[this.maxCount];
		}
	}

	/**
	 * Prints one entry's offset groups, with the scope id in front of the first group only. An
	 * entry with no items yields just the closing text.
	 */
	public String toString(int index){
		
		int[]	offsetInfo = new int[4];
		
		StringBuffer	sb = new StringBuffer("");
		int	offsetCount = getOffsetCount(index);
		for (int k=0; k < offsetCount; k++) {

			getOffsetInfo(index, k, offsetInfo);
		        
			if(k==0){
				sb.append("["+getScopeId(index)+"]"+"["+
				offsetInfo[0]+","+offsetInfo[1]+","+offsetInfo[2]+","+offsetInfo[3]+"]");
			}else{
				sb.append("["+
				offsetInfo[0]+","+offsetInfo[1]+","+offsetInfo[2]+","+offsetInfo[3]+"]");
			}
			
		
		}
		
		sb.append(")\n");
		return sb.toString();

	}
	
	/**
	 * Prints one entry's header and its offset groups, then the scope's bounds and tokens. The
	 * tokens are fetched from the current execution context's data service.
	 */
	public String printExcerpt(int i, DocumentStructure ds,  int collectionId, int docId){
		
		StringBuffer	sb = new StringBuffer("");
		int[]	offsetInfo = new int[4];
		
		sb.append(				"\t(["+getScopeId(i)+"]"+
								"[" + getScore(i) + "]"+ 
								"["+(getCandidateIndex(i)) + "]");
	       
		int	offsetCount = getOffsetCount(i);
		int[]	answerOffsets = new int[offsetCount];
		int[]	answerLengths = new int[offsetCount];
		int	answerOffsetIndex = 0;

		for (int k=0; k < offsetCount; k++) {
		
			getOffsetInfo(i, k, offsetInfo);
		        
			sb.append("["+
			offsetInfo[0]+","+offsetInfo[1]+","+offsetInfo[2]+","+offsetInfo[3]+"]");
			answerOffsets[answerOffsetIndex] = 
				offsetInfo[0];
			answerLengths[answerOffsetIndex] = 
				offsetInfo[1];
			answerOffsetIndex++;
		}

		sb.append(")\n\t\t");
		
		int	scopeStart = ds.start(getScopeId(i));
		int	scopeEnd = ds.end(getScopeId(i));
	        
		// Scope end is inclusive, so start 5 and end 9 give 5 tokens.
		int scopeSize = scopeEnd - scopeStart + 1;

		sb.append("Scope "+getScopeId(i)+": ("+scopeStart+", "+scopeEnd+")\n\t\t");

		UnstructuredDataService uds = Execution.context().getUDS();

        	String[] tokens = null;
	        // Any failure while fetching tokens leaves tokens null, and the token listing is then
	        // skipped.
	        try{
	             tokens = uds.getTokens(collectionId,docId,scopeStart, scopeEnd);
	        }catch(Exception ex){
		}
		if(tokens!=null) {
			int tokenPrintedCount = 0;
			for(int j=0;j<scopeSize;j++) {
		                    
				sb.append("["+j+"]"+tokens[j]);
				tokenPrintedCount++;
		                    
				// Starts a new line after every 10 tokens.
				if(tokenPrintedCount==10){
					sb.append("\n\t\t");
					tokenPrintedCount = 0;
				}
			}
		}
	
		return sb.toString();
	}
	
	/**
	 * Same output as printExcerpt for every entry in order, preceded by the entry count.
	 */
	public String printExcerpts(DocumentStructure ds,  int collectionId, int docId){
		
		StringBuffer	sb = new StringBuffer("");
		int[]	offsetInfo = new int[4];
		sb.append(currEntry+"\n");
		
		
		for (int i=0; i < currEntry; i++) {
			sb.append(				"\t(["+getScopeId(i)+"]"+
								"[" + getScore(i) + "]"+ 
								"["+(getCandidateIndex(i)) + "]");
	        
			int	offsetCount = getOffsetCount(i);
			int[]	answerOffsets = new int[offsetCount];
			int[]	answerLengths = new int[offsetCount];
			int	answerOffsetIndex = 0;
			
			for (int k=0; k < offsetCount; k++) {
	
				getOffsetInfo(i, k, offsetInfo);
		        
				sb.append("["+
				offsetInfo[0]+","+offsetInfo[1]+","+offsetInfo[2]+","+offsetInfo[3]+"]");
				answerOffsets[answerOffsetIndex] = 
					offsetInfo[0];
				answerLengths[answerOffsetIndex] = 
					offsetInfo[1];
				answerOffsetIndex++;
			}
	
			sb.append(")\n\t\t");
			
			int	scopeStart = ds.start(getScopeId(i));
			int	scopeEnd = ds.end(getScopeId(i));
		        
			int scopeSize = scopeEnd - scopeStart + 1;

			sb.append("Scope "+getScopeId(i)+": ("+scopeStart+", "+scopeEnd+")\n\t\t");

			UnstructuredDataService uds = Execution.context().getUDS();
	
	        	String[] tokens = null;
		        try{
		             tokens = uds.getTokens(collectionId,docId,scopeStart, scopeEnd);
		        }catch(Exception ex){
			}
			if(tokens!=null) {
				int tokenPrintedCount = 0;
				for(int j=0;j<scopeSize;j++) {
			                    
					sb.append("["+j+"]"+tokens[j]);
					tokenPrintedCount++;
			                    
					if(tokenPrintedCount==10){
						sb.append("\n\t\t");
						tokenPrintedCount = 0;
					}
				}
			}
			sb.append("\n\n");
		}
		
		return sb.toString();
	}	
	
	@Override
	public String toString(){
		
		StringBuffer	sb = new StringBuffer("");
		int[]	offsetInfo = new int[4];
		sb.append(currEntry+"\n");
		
		
		for (int i=0; i < currEntry; i++) {
			sb.append(				"(["+getScopeId(i)+"]"+
								"[" + getScore(i) + "]"+ 
								"["+(getCandidateIndex(i)) + "]");
	        
			int	offsetCount = getOffsetCount(i);
			for (int k=0; k < offsetCount; k++) {
	
				getOffsetInfo(i, k, offsetInfo);
		        
				sb.append("["+
				offsetInfo[0]+","+offsetInfo[1]+","+offsetInfo[2]+","+offsetInfo[3]+"]");
			}
	
			sb.append(")\n");
		}
		
		return sb.toString();
	}
	
	public int getScopeId(int entry) {
		return data[entry*entrySize];
	}
	
	public int getScore(int entry) {
		return data[entry*entrySize+1];
	}
	
	public int getOffsetCount(int entry) {
		return data[entry*entrySize+2] & COUNT_MASK;
	}
	
	public int getCandidateIndex(int entry) {
		return data[entry*entrySize+3];
	}
	
	/**
	 * Falls back to the int sum when double scores are disabled. With scores enabled, an entry not
	 * yet closed by add or doneAdding reads 0.0.
	 */
	public double getTotalScore(int entry) {
		if(scores==null) {
			return getScore(entry);
		} else {
			return scores[entry];
		}
	}


	
	/**
	 * Fills info with relative start, length, slot number and item score of the index-th item.
	 * Items are read in three-int strides from the entry's start.
	 */
	public void getOffsetInfo(int entry, int index, int[] info) {

		
		int	offsetIndex = (data[entry*entrySize+2] & START_MASK) >> START_SHIFT_BITS;

		int	offsetData = offsets[offsetIndex+index*3];
		int	offsetData2 = offsets[offsetIndex+index*3+1];
		int	offsetData3 = offsets[offsetIndex+index*3+2];
		
		info[0] =  offsetData;
		info[1] = offsetData2;
		info[2] = (offsetData3 & SLOT_NO_MASK) >> SLOT_NO_SHIFT_BITS;
		info[3] = offsetData3 & SCORE_MASK;
		
	}
	
	/**
	 * Doubles capacity and copies the old contents, which fill exactly the first half of the new
	 * arrays.
	 */
	private void growEntries(){
		this.maxCount = 2*this.maxCount;
		int[] newData = new int[maxCount*entrySize];
		System.arraycopy(data, 0, newData, 0, maxCount*entrySize/2);
		data = newData;
		
		if(scores!=null) {
			double[] newScores = new double[maxCount];
			System.arraycopy(scores, 0, newScores, 0, maxCount/2);
			scores = newScores;
		}
	}
	
	private void growOffsets(){
		this.offsetsSize = 2*this.offsetsSize;
		int[] newOffsets = new int[offsetsSize];
		System.arraycopy(offsets, 0, newOffsets, 0, offsetsSize/2);
		offsets = newOffsets;
	}
	

	
	/**
	 * Returns the index of the entry the item went into. Only an item whose scope equals the last
	 * entry's scope merges, so a scope that reappears after another scope starts a separate entry.
	 */
	public int add(int candidateIdx, int scopeId, int relativeStart, int length, int slotNumber, int itemScore) {
		if((currEntry==0) ||  (scopeId != data[(currEntry-1)*entrySize])) {
			if(currEntry!=0) {
				// calculate implicit score here
				if(enabledSubtitles) {
					calcCurrentImplicitScore();
				}
				if(scores!=null) {
					scores[currEntry-1] = 1.0*getScore(currEntry-1);
				}
			}
		
		
			if(currEntry==maxCount){
				growEntries();
			}
			int currIndex = currEntry * entrySize;
			
			currEntry ++;
			
			data[currIndex] = scopeId; 
			currIndex ++;
			data[currIndex] = itemScore;
			currIndex ++;
            // A new entry starts with count 1, pointing at the offsets index its first item is
            // about to occupy.
            data[currIndex] = (currOffset << START_SHIFT_BITS) | 1;
            currIndex ++;          		
            data[currIndex] = candidateIdx;
		
			// Grows while three or fewer slots remain, so the three writes below always fit after
			// a single doubling.
			if((currOffset + 3) >= offsetsSize){
				growOffsets();				
            }

			offsets[currOffset] = relativeStart;
            currOffset ++;
			offsets[currOffset] =  length;
            currOffset ++;
			offsets[currOffset] = (slotNumber<<SLOT_NO_SHIFT_BITS) | itemScore; 
            currOffset ++;

		} else {
	        int currIndex = (currEntry -1) * entrySize;
	        currIndex ++;
	        // The item score is added to the entry total before the cap check, so it counts even
	        // when the item itself is not stored.
	        data[currIndex] += itemScore;
	        currIndex ++;
	        int currentCount = data[currIndex] & COUNT_MASK;
	        // With 254 items the count stays put and the item's offsets are dropped, which keeps
	        // the count inside its 8-bit field.
	        if(currentCount == 0xFE){
                   return currEntry - 1;
            }
	        data[currIndex] ++;
	        currIndex ++;
	        // Each merged item replaces the candidate index, so the entry keeps the index of its
	        // last stored item.
	        data[currIndex] = candidateIdx;

			if((currOffset + 3) >= offsetsSize){
				growOffsets();				
			}		
            offsets[currOffset] = relativeStart;
			currOffset++;										
            offsets[currOffset] = length;
            currOffset ++;
            offsets[currOffset] = (slotNumber<<SLOT_NO_SHIFT_BITS) | itemScore; 
            currOffset ++;
			
		}

		return currEntry-1;
	}	
	
	/**
	 * Must follow the last add. Otherwise the final entry never gets its double score.
	 */
	public void doneAdding() {
		if(currEntry!=0) {
			if(enabledSubtitles) {
				calcCurrentImplicitScore();
			}
			if(scores!=null) {
				scores[currEntry-1] = 1.0*getScore(currEntry-1);
			}
		}		
	}
	
	public int findEntry(int scopeId, int startEntry, int endEntry) {
		return 0;
	}
	
	/**
	 * Keeps the current capacity, so a reused instance does not shrink.
	 */
	public void reset() {
		currEntry = 0;
		currOffset = 0;
		Arrays.fill(data, 0);
		Arrays.fill(offsets, 0);
	}
	
	/**
	 * Returns without changing any state, whether or not entries exist.
	 */
	public void calcCurrentImplicitScore() {
		if(currEntry==0) {
			return;
		}
	}
	
	public int getEntryCount() {
		return currEntry;
	}
	
	/**
	 * With capacity 5, six scopes force one entry growth to 10. Scope 1 sums to 1000+10000+100+10
	 * = 11110. The 45 items need 135 offset ints, so offsets double from 60 to 120 and then to
	 * 240. Scope 6 collects 31 items with score 31000.
	 */
	public static void main(String[] args){
		
		KWayDocResults tdr = new KWayDocResults(5, false, false);
		tdr.add(0, 1, 0, 1, 3, 1000);
		tdr.add(0, 1, 1, 2, 2, 10000);
		tdr.add(0, 1, 2, 3, 1, 100);
		tdr.add(0, 1, 3, 4, 0, 10);
		
		
		tdr.add(0, 2, 0, 1, 3, 1000);
		tdr.add(0, 2, 1, 2, 2, 1000);

		tdr.add(0, 3, 1, 1, 1, 1000);
		tdr.add(0, 3, 2, 1, 2, 1000);
		tdr.add(0, 3, 3, 1, 3, 1000);


		tdr.add(0, 4, 1, 1, 1, 1000);
		tdr.add(0, 4, 2, 1, 2, 1000);
		tdr.add(0, 4, 3, 1, 3, 1000);
		
		tdr.add(0, 5, 0, 1, 4, 1000);
		tdr.add(0, 5, 1, 1, 3, 1000);
		
		tdr.add(0, 6, 0, 1, 1, 1000);
		tdr.add(0, 6, 1, 1, 2, 1000);
		tdr.add(0, 6, 2, 1, 3, 1000);
		tdr.add(0, 6, 3, 1, 4, 1000);
		tdr.add(0, 6, 4, 1, 5, 1000);
		tdr.add(0, 6, 5, 1, 6, 1000);
		tdr.add(0, 6, 6, 1, 7, 1000);
		tdr.add(0, 6, 7, 1, 8, 1000);
		
		tdr.add(0, 6, 8, 1, 9, 1000);
		tdr.add(0, 6, 9, 1, 0, 1000);
		tdr.add(0, 6, 0, 1, 1, 1000);
		tdr.add(0, 6, 1, 1, 2, 1000);
		tdr.add(0, 6, 2, 1, 3, 1000);
		tdr.add(0, 6, 3, 1, 4, 1000);
		tdr.add(0, 6, 4, 1, 5, 1000);
		tdr.add(0, 6, 5, 1, 6, 1000);
		tdr.add(0, 6, 6, 1, 7, 1000);
		tdr.add(0, 6, 7, 1, 8, 1000);
		
		tdr.add(0, 6, 8, 1, 9, 1000);
		tdr.add(0, 6, 9, 1, 0, 1000);
		tdr.add(0, 6, 0, 1, 1, 1000);
		tdr.add(0, 6, 1, 1, 2, 1000);
		tdr.add(0, 6, 2, 1, 3, 1000);
		tdr.add(0, 6, 3, 1, 4, 1000);
		tdr.add(0, 6, 4, 1, 5, 1000);
		tdr.add(0, 6, 5, 1, 6, 1000);
		tdr.add(0, 6, 6, 1, 7, 1000);
		tdr.add(0, 6, 7, 1, 8, 1000);
		
		tdr.add(0, 6, 8, 1, 9, 1000);
		tdr.add(0, 6, 9, 1, 9, 1000);
		tdr.add(0, 6, 0, 1, 9, 1000);

		
		tdr.doneAdding();
		System.err.println(tdr.toString());
	}	


	
}
