package com.renrevia.retrieve.index;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.impl.IMLQueryEvaluator;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.util.cache.ByteCacheReferenceCountedValue;
import com.renrevia.util.cache.ByteCacheable;
import com.renrevia.util.perf.MemoryUtil;

import gnu.trove.TIntObjectHashMap;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Class ResultList - container class for the list of the IndexQueryResult instances
 * produced during query processing.
 * <p/>
 * The list keeps a reference count so that it and the contained entries can be
 * marked as referenced while in use and their memory usage tracked.
 */
public class ResultList extends ArrayList implements ByteCacheable, ByteCacheReferenceCountedValue {
	/**
	 * The list keeps its entries as IndexQueryResult objects, and several methods cast each slot
	 * to that type; null slots are allowed and skipped throughout.
	 */
	private static final long serialVersionUID = 8100L;
	
	/**
	 * Refcount is used to determine whether a given set of results need to be cleaned up at
	 * the end of an evaluation of an index query or not.
	 */
	private int refcount = 0;
	/**
	 * The doccount is set by simpleReduce or by callers; this class never derives it from the
	 * slots otherwise.
	 */
	private int doccount = 0;

	// estimated fixed byte overheads of the list; each slot reference adds 4 bytes
	private static final int ARRAY_LIST_FIXED_OVERHEAD = 16;
	/**
	 * The OVERHEAD value is used only by getByteCount, while the fixed ARRAY_LIST overhead is used
	 * when counting references.
	 */
	private static final int OVERHEAD = 24;


	public ResultList() {
		super();
	}

	public ResultList(int capacity) {
		super(capacity);
	}
    
	public int getDocCount() {
		return doccount;
	}
	public void setDocCount(int value) {
		doccount = value;
	}
    
	/*
	 * Return the total size of this set
	 */
	public long getByteCount() {
		// Each slot costs 4 bytes plus its result's data; for example 3 slots whose data is 100
		// bytes each give 24 + 12 + 300 = 336.
		long byteCount = OVERHEAD + size()*4;
		for (int i = 0; i < size(); i++){
			IndexQueryResult result = (IndexQueryResult) get(i);
			if (result != null){
				// A non-null result is assumed to have non-null data here; hasData and
				// getMatchedSlotCount check for null data, but this method does not.
				byteCount += result.getData().getByteCount();
			}
		}
		return byteCount;
	}
    	
	/*
	 * Return true if the reference for this instance is nonzero
	 */
	public boolean isReferenced() {
		return refcount != 0;
	}
    	
	/*
	 * Return the current reference count
	 */
	public int getReferenceCount() {
		return refcount;
	}

	/*
	 * Zero this list's reference count values - do this AFTER the cache has been
	 * purged and items are being cleared from memory.
	 */
	public void resetReferenceCount(){
		// Entries are reset along with the list, so a list that shares entries with another list
		// also clears those entries' counts.
		refcount = 0;
		for (int i =0; i < size(); i++){
			IndexQueryResult result = (IndexQueryResult) get(i);  
			if (result != null) result.getData().resetReferenceCount();
		}
	}
	
	/*
	 * Get the number of slots whose result matches at least one document
	 */
	public int getMatchedSlotCount() {
		int count = 0;
		for (int i =0; i < size(); i++){
			IndexQueryResult result = (IndexQueryResult) get(i);  
			if (result != null){ 
				MatchLite match = result.getData();
				if (match != null && match.getDocumentCount() > 0) count++;
			}
		}
		return count;
	}
    
	public boolean hasData(){
		// Returns true as soon as any slot holds a result with data; an empty list or one with
		// only null slots returns false.
		if (size() == 0) return false;
		boolean hasData = false;
		for (int i = 0; i < this.size(); i++){
	   		IndexQueryResult result = (IndexQueryResult) this.get(i);
			if (result != null && result.getData() != null) hasData = true;
		}
		return hasData;
	}
	
	/*
	 * Add a usage reference to this set (and any contained entries)
	 */
	public long addReference() {
		long byteCount = 0;
		refcount++;
		// The list's own bytes are counted only on the first reference, and each entry reports its
		// own bytes; the caller adds up the returned total.
		if (refcount == 1) byteCount = ARRAY_LIST_FIXED_OVERHEAD + (size() * 4);
		for (int i = 0; i < size(); i++){
			IndexQueryResult result = (IndexQueryResult) get(i);
			if (result != null){
				byteCount += result.getData().addReference();
			}
		}
		return byteCount;
	}
    	
	/*
	 * Remove a usage reference from this set (and any contained instances)
	 */
	public long removeReference() {
		long byteCount = 0;
		for (int i = 0; i < size(); i++){
			IndexQueryResult result = (IndexQueryResult) get(i);
			if (result != null) {
				// Entries are released before the list count is decremented, mirroring
				// addReference, which increments first.
				byteCount += result.getData().removeReference();
			}
		}
		refcount--;
		if (refcount == 0) byteCount += (ARRAY_LIST_FIXED_OVERHEAD + (size() * 4));
		return byteCount;
	}   	
	/*
	 * Return formatted dump of this object. 
	 */
	public String debugString() {
		return "" 
		+ "Result List, size: " + this.size()
		+ ", byteCount: " + MemoryUtil.formatSize(this.getByteCount())
		+ ", refcount: " + refcount
		+ ", doccount: " + doccount
		+ ", matchedSlotCount: " + getMatchedSlotCount();
	}
    
    /*
	 * Print a formatted dump of this object. 
	 */
	public void dump(PrintStream out) {
	   out.println(this.debugString());
	   for (int i = 0; i < this.size(); i++) {
	   	   out.println(this.get(i));
       }
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < this.size(); i++){
		   	IndexQueryResult result = (IndexQueryResult) this.get(i);
			sb.append("" + i + ": ");
			if (result != null) sb.append(result.toString());
			sb.append("\n"); 
		}
		return sb.toString();
	}
	
	/*
	 * Convert this list to a list of "compiled"/"flattened" results. 
	 * e.g., A list of RangeEntryLite instances, tagged with a token "SC".
	 */
	public void compile(){
		int tokenID = 0;
		try {
			// If the token cannot be stored, tokenID stays 0 and the results are still compiled
			// and tagged with it.
			tokenID = ArchExecution.context().stringtable().put("SC", StringTable.TableType.TOKEN);
		} catch (StringTableException ste) {
			Execution.context().log().event(2,  "DEBUG_MESSAGE", 
									 "Unhandled, ignored " + Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(ste));
		}
   		for (int i = 0; i < this.size(); i++){
   			IndexQueryResult result = (IndexQueryResult) this.get(i);
   			if (result == null) continue;
   			MatchLite data = result.getData();
   			// Data that is already a RangeEntryLite is left as is, so compiling twice does not
   			// convert it again.
   			if (data instanceof RangeEntryLite) continue;
   			TIntObjectHashMap decompiledData = data.decompile();
   			RangeEntryLite compiledData = new RangeEntryLite(decompiledData);
   			compiledData.setToken(tokenID);
   			// The new data starts with one reference before it replaces the old data; the old
   			// data's reference count is not changed here.
   			compiledData.addReference();
   			result.setData(compiledData);
   		}
	}
	
	public ResultList reduce(){
		return this;
	}
	
	/*
	 * Subtract from each slot the union of all earlier slots; the doccount
	 * is the largest resulting document count.
	 */
	protected ResultList simpleReduce(){
		ResultList reduction = new ResultList(this.size());
   		// The running union starts empty and then becomes the first non-null slot's data, so each
   		// later slot keeps only the documents that no earlier slot matched.
   		MatchLite slotSum = ComputedMatchLite.EMPTY_MANDATORY;
   		boolean isFirst = true;
   		for (int i = 0; i < this.size(); i++){
   			IndexQueryResult result = (IndexQueryResult) this.get(i);
   			if (result != null) {
   				if (isFirst){
   					isFirst = false;
   					slotSum = result.getData();
   					// The first non-null result is added as the same object rather than a copy,
   					// and its full document count seeds doccount.
   					reduction.add(result);
   					reduction.doccount = result.getData().getDocumentCount();
   				} else {
   					MatchLite slotData = result.getData();
   					MatchLite newData = slotData.subtract(slotSum);
   					// Later slots get a new result object, so the results in the source list keep
   					// their unsubtracted data.
   					IndexQueryResult newResult = new IMLQueryEvaluator.Result(result);
   					int newDocCount = newData.getDocumentCount();
   					if (newDocCount > reduction.doccount) reduction.doccount = newDocCount;
   					// The union uses the slot's original data, not the subtracted data, so
   					// documents removed from this slot are still excluded from later slots.
   					slotSum = slotSum.union(slotData);
   					newResult.setData(newData);
   					reduction.add(newResult);
   				}
   			} else {
   				// Null slots are kept as null so that slot positions match the source list.
   				reduction.add(result);
   			}
   		}
   		return reduction;
	}

}
