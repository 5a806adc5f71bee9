package com.renrevia.retrieve.index;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.util.cache.ByteCacheReferenceCountedValue;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * An {@link EntryLite} whose value is a Document ID into Range Sets
 */
public class RangeEntryLite extends EntryLite implements Serializable, Cloneable,ByteCacheReferenceCountedValue{
	/**
	 * Shared empty instance with a zero-capacity list; callers test for it by identity.
	 */
	public final static RangeEntryLite EMPTY = new RangeEntryLite(0);

    static
    {
        new String("$Id: RangeEntryLite.java 42649 2012-06-18 16:26:55Z builder@build.example $");
    }
    
    /**
     * Kept as the numeric id and decoded through ScopeType on read; defaults to RAW.
     */
    protected int scope_type_id = ScopeType.RAW.getId();

	protected boolean suppress = true;

    /**
     * Clones the int list when present and keeps null otherwise; the copy is always marked dirty.
     */
    public Object clone(){
    	RangeEntryLite result = new RangeEntryLite();
    	result.scope_type_id = scope_type_id;
    	result.suppress = suppress;
    	if( data == null )
    		result.data = null;
    	else
    		result.data = (ExtendedTIntArrayList)data.clone();
    	result.docCount = docCount;
    	result.token = token;
    	result.dirty = true;
    	return result;
    }
    

	/**
	 * Constructs a new, empty, range entry.
	 */
	public RangeEntryLite()
	{
		// With no list, the range readers return null or -1 for any position.
		data = null;
		docCount = 0;
		token = 0;
		dirty = true;
	}

	/**
	 * Constructs a new, empty, range entry.
	 */
	public RangeEntryLite(int startSize)
	{
		data = new ExtendedTIntArrayList(startSize);
		docCount = 0;
		token = 0;
		dirty = true;
	}


	/**
	 * Constructs a new, empty, range entry with all entries having the same scope type id
	 */
	public RangeEntryLite(ScopeType type, boolean suppress, int startSize)
	{
		scope_type_id = type.getId();
		this.suppress = suppress;
		data = new ExtendedTIntArrayList(startSize);
		docCount = 0;
		token = 0;
		dirty = true;
	}


	public void addDocument(int id, RangeSetLite r)
	{
		// Null or empty range sets add nothing, so docCount counts only documents that got at
		// least one range.
		if(r == null || r.isEmpty() || r == ComputedRangesLite.EMPTY || r.size() <= 0) return;
		
		int rangeCount = r.size();
		// The stored count is ints, not ranges: ranges [3,5] and [9,9] append id, 4, 3, 5, 9, 9.
		int intCount = rangeCount * 2;

		docCount++;

		data.add(id);
		data.add(intCount);

		for(int i = 0; i < rangeCount; i++) {
			int start = r.getStart(i);
			int end = r.getStop(i);

			data.add(start);
			data.add(end);
		}
	}


	/**
	 * Constructs a new range entry from a TIntObjectHashMap
	 */
	public RangeEntryLite(TIntObjectHashMap doc_map)
	{
		data = flatten(doc_map);
		docCount = doc_map.size();
	}


	/**
	 * For diagnostic purposes
	 */
	public String prettyPrintExcerpt(String prefix)
	{
		String  tok;
		int     tok_id;
		int     docId = -1;
		int     pos = 0;
		String nl = System.getProperty("line.separator");
		StringBuffer    sb = new StringBuffer();
		
		sb.append(prefix).append(getMatchType().getName());
		tok_id = getToken();
		try {
			tok = ArchExecution.context().stringtable().get(tok_id, StringTable.TableType.TOKEN);
		} catch(StringTableException ex) {
			tok = "N/A";
		}
		sb.append('"').append(tok).append('"');
		sb.append(nl);
		sb.append(prefix).append("  Doc Count: ").append(getDocumentCount()).append(nl);
		sb.append(prefix).append("  Suppress:  ").append(getSuppress()).append(nl);
		if ( !isEmpty() ) {
			int counter = 0;
			// Walks documents until getNextPos returns a negative position; after 1000 documents
			// the output ends with an ellipsis.
			for ( pos = 0 ; pos >= 0 ; pos = getNextPos(pos)) { // for doc_id
				sb.append(prefix).append("  ");
				int psdid = docId = getDocId(pos);
				if(++counter > 1000) {
					sb.append("....");
					break;
				}
				sb.append(Integer.toString(docId)).append(" -> ");
				int lastScopeId = -1;
				int scopeStart = -1;
				int scopeEnd = -1;
				DocumentStructure ds = null;
				try {
					ds = Execution.context().getUDS().getDocumentStructure(docId);
					DocumentStructureFinder finder = ds.finder();
					for (int r = 0; r < getRangeCount(pos); r++) { // for range
						int start = getRangeStart(pos, r);
						int stop = getRangeStop(pos, r);
						// Bounds start at -1, so the first range with a non-negative stop always
						// looks up its scope; leaving a scope prints the previous scope's excerpt.
						if(start < scopeStart || stop > scopeEnd) {
							int scopeId = finder.find(start, stop);

							// updates scopeStart & scopeEnd
							scopeStart = ds.start(scopeId);
							scopeEnd = ds.end(scopeId);			

							if(lastScopeId != -1) {
								sb.append(printScopeExcerpt(psdid, lastScopeId, ds.start(lastScopeId), ds.end(lastScopeId)));
								sb.append(nl).append("\t\t");
							}
							lastScopeId = scopeId;
						}
						sb.append("[").append(start).append(",").append(stop).append("],");
					}
					sb.append(nl);
				} catch (Exception ex) {
					// A failure for one document is written into the text instead of thrown, so
					// the walk goes on to the next document.
					sb.append("Unable to obtain document structured for " + psdid + ". Cause: " + RenreviaException.printLogString(ex));
				}

			}
		} else {
			sb.append(prefix).append("  ").append("[Empty]").append(nl);
		}
		return sb.toString();
	}
	
	public String printScopeExcerpt(int docId, int scopeId, int scopeStart, int scopeEnd)
	{
		StringBuffer    sb = new StringBuffer("");
		// The unique document id is split into collection and local ids for the token lookup.
		int             collectionId = ContentStoreHelper.getUniqueIdCollection(docId);
        int             localDocId = ContentStoreHelper.getUniqueIdDocument(docId);
		sb.append("\n\tScope " + scopeId + ": (" + scopeStart + ", " + scopeEnd + ")\n\t\t");
		UnstructuredDataService uds =  Execution.context().getUDS();
		String[] tokens = null;
		// Any lookup failure leaves tokens null, so only the scope header is printed.
		try { tokens =  uds.getTokens(collectionId, localDocId, scopeStart, scopeEnd); } catch (Exception ex) {} 
		if(tokens != null) {
			int tokenPrintedCount = 0;
			// Scope bounds are inclusive: scope (4,7) prints four tokens labelled [4] to [7], ten
			// per line.
			int scopeSize = scopeEnd - scopeStart + 1;
			
			for(int j = 0; j < scopeSize; j++) {
				sb.append("[" + (j+scopeStart) + "]" + tokens[j]);
				if(++tokenPrintedCount == 10) {
					sb.append("\n\t\t");
					tokenPrintedCount = 0;
				}
			}
		}
		sb.append("\n\n");
		return sb.toString();
	}

	/**
	 * Returns a string containing a description of this object with each
	 * line being prefixed by a given prefix.
	 * 
	 * Mainly for diagnostic purposes.
	 * 
	 * @param prefix String prefix to prepend to each line.
	 */
	public String toString(String prefix)
	{
		int pos = 0;
		String nl = System.getProperty("line.separator");
		StringBuffer    sb = new StringBuffer();
		sb.append(prefix).append(getMatchType().getName());
		sb.append(nl);
		sb.append(prefix).append("  Doc Count: ").append(getDocumentCount()).append(nl);
		sb.append(prefix).append("  Suppress:  ").append(getSuppress()).append(nl);
		if ( isEmpty() ) {
			sb.append(prefix).append("  ").append("[Empty]").append(nl);
		} else {
			for ( pos = 0 ; pos >= 0 ; pos = getNextPos(pos)) { // for doc_id
				sb.append(prefix).append("  ");
				sb.append(Integer.toString(getDocId(pos))).append(" -> ");
				for (int r = 0; r < getRangeCount(pos); r++) { // for range
					sb.append("[").append(getRangeStart(pos, r)).append(",").append(getRangeStop(pos, r)).append("],");
				}
				sb.append(nl);
			}
		}
		return sb.toString();
	}

	public void setScopeType(ScopeType type)
	{
		scope_type_id = type.getId();
	}


	public ScopeType getScopeType()
	{
		return ScopeType.decode(scope_type_id);
	}

	public boolean getSuppress()
	{
		return suppress;
	}

	public void setSuppress(boolean mandatory_flag)
	{
		suppress = mandatory_flag;
	}


	public MatchType getMatchType()
	{
		return RANGE_ENTRY;
	}

	public RangeSetLite getRangeSet(int pos)
	{
		if (data == null || pos >= data.size() - 1)
			return null;
		// Returns a new view onto the backing array just past the two header ints, with length
		// equal to the stored int count.
		return new RangesLite(data.getData(), pos + 2, data.get(pos + 1), true);
	}  

	public RangeSetLite getRangeSet(int pos, TokensLite tokenTarget, RangesLite rangeTarget)
	{
		if (data == null || pos >= data.size() - 1)
			return null;
		// Refills the caller's rangeTarget instead of allocating, so the returned object is
		// overwritten by the next call with the same target.
		rangeTarget.setValues(data.getData(), pos + 2, data.get(pos + 1), true);
		return rangeTarget;
	}

	public int getRangeCount(int pos)
	{
		if (data == null || pos >= data.size() - 1)
			return -1;
		// The header stores ints, so halving gives ranges: a count of 4 means 2 ranges.
		return data.get(pos + 1) >>> 1;
	}

	public int getRangeStart(int pos, int r)
	{
		if (data == null || pos >= data.size() - 1 || r >= getRangeCount(pos))
			return -1;

		// Each earlier range adds two ints: pos 10, r 1 reads start at index 14 and its stop at
		// 15.
		return data.get((pos+2) + (r << 1));
	}

	public int getRangeStop(int pos, int r)
	{
		if (data == null || pos >= data.size() - 2 || r >= getRangeCount(pos))
			return -1;

		return data.get((pos+3) + (r<<1));
	}

	public TIntObjectHashMap decompile()
	{

		TIntObjectHashMap result = new TIntObjectHashMap();
		int pos = 0;
		if (data == null || data.size() < 2) 
			return result;

		// Rebuilds the map form that flatten takes, with each document id mapped to a new list of
		// its start and stop ints.
		for (; pos >=0; pos = getNextPos(pos)) {

			int size = data.get(pos+1);

			ExtendedTIntArrayList new_data = new ExtendedTIntArrayList(size);

			new_data.set(data, pos + 2, size);

			result.put(getDocId(pos),  new_data);
		}
		return result;
	}


	private static int computeIntArraySize(TIntObjectHashMap map, int [] doc_ids)
	{

		if (map == null) return 0;

		int size =0;
		int rs_size = 0;

		// Two header ints per document plus its list length: documents with 4 and 2 ints need 10,
		// which presizes the flattened list.
		for (int doc_pos=0; doc_pos < doc_ids.length; doc_pos++) {

			int doc_id = doc_ids[doc_pos];
			TIntArrayList rs = (TIntArrayList)map.get(doc_id);
			size = size +2 ; /* one for doc id, second for size */
			rs_size = rs == null ? 0 : rs.size();
			size = size + rs_size;
		}

		return size;
	}

	public static ExtendedTIntArrayList flatten (TIntObjectHashMap map)
	{

		if (map==null) return null;

		ExtendedTIntArrayList result;
		int [] doc_ids = map.keys();
		result = new ExtendedTIntArrayList(computeIntArraySize(map, doc_ids));
		// Sorting the ids orders the flattened list by document id, whatever order the map keys
		// come in.
		Arrays.sort(doc_ids);

		for (int doc_pos=0; doc_pos < doc_ids.length; doc_pos++) {

			int doc_id = doc_ids[doc_pos];
			TIntArrayList rs = (TIntArrayList)map.get(doc_id);

			int num_of_ints = rs == null ? 0 : rs.size();

			result.add(doc_id);
			result.add(num_of_ints);
			result.append(rs);
		}

		return result;
	}


	public EntryLite merge(EntryLite entry)
	{
		MatchLite new_match = union(entry);
		data = flatten(new_match.decompile());
		docCount = new_match.getDocumentCount();
		dirty = true;
		return this;
	}

	public EntryLite mergeAndCompile(TIntObjectHashMap map)
	{
		MatchLite new_match;
		ExtendedTIntArrayList backup = data;

		// On a runtime failure the previous list is put back before rethrowing, so the entry's
		// ranges stay as they were.
		try {
			new_match = union(ComputedMatchLite.compile(map));
			data = flatten(new_match.decompile());
			docCount = new_match.getDocumentCount();
			dirty = true;
			return this;
		} catch (RuntimeException e) {
			data = backup;
			throw e;
		}
	}

	/*
	 * Serialize.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
	}

	/*
	 * Deserialize.
	 */
	private void readObject(ObjectInputStream stream) throws IOException {    
		// A missing class during default deserialization surfaces as an IOException carrying the
		// original message when there is one.
		try {
			stream.defaultReadObject();
		}
		catch(ClassNotFoundException e){
			String msg = "Unable to find class";
			if( e.getMessage() != null){
				msg += ": " + e.getMessage();
			}
			throw new IOException(msg);
		}
	}
}
