package com.renrevia.retrieve.index;

import com.renrevia.util.cache.ByteCacheReferenceCountedValue;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The Match object used to represent the results of a computed match: document ids in
 * ascending order, each with its set of ranges.
 */
public class ComputedMatchLite extends MatchLite implements Serializable, Cloneable,ByteCacheReferenceCountedValue
{
	/**
	 * docIds stays sorted ascending up to size and lines up by position with rangeSets; entries
	 * past size are spare capacity.
	 */
	private static final long 		serialVersionUID = 8100L;
	
	/**
	 * Shared empty instances; they are mutable, so callers adding to them change every user.
	 */
	public final static ComputedMatchLite EMPTY_MANDATORY = new ComputedMatchLite(true);
	public final static ComputedMatchLite EMPTY_OPTIONAL = new ComputedMatchLite(false);
	
	private final static int INITIAL_CAPACITY = 10;

	static {
		String cvsid = "$Id: ComputedMatchLite.java 42649 2012-06-18 16:26:55Z builder@corp.example $";
	}

	protected int size = 0;
	protected int docIds[] = null;
	protected RangeSetLite rangeSets[] = null;
	protected int scope_type_id = ScopeType.RAW.getId();
	protected boolean suppress = true;
	
    public Object clone() {
    	ComputedMatchLite result = new ComputedMatchLite();
        result.scope_type_id = scope_type_id;
        result.suppress = suppress;
        if (docIds == null) {
        	result.docIds = null;
        } else {
        	result.docIds = new int[docIds.length];
        	System.arraycopy(docIds, 0, result.docIds, 0, docIds.length);
        }
        if (rangeSets == null) {
        	result.rangeSets = null;
        } else {
        	result.rangeSets = new RangeSetLite[rangeSets.length];
        	for (int i=0; i < rangeSets.length; i++) {
        		RangeSetLite rs = rangeSets[i];
        		// Range sets are cloned element by element, so editing the copy leaves the
        		// original's ranges untouched.
        		result.rangeSets[i] = rs == null ? null : (RangeSetLite) rangeSets[i].clone();
        	}
        }
        result.size = size;
        return result;
    }	
	
	public ComputedMatchLite()
	{
		this(ScopeType.RAW, true, INITIAL_CAPACITY);
	}

	public ComputedMatchLite(int initial_capacity)
	{
		this(ScopeType.RAW, true, initial_capacity);
	}
	
	public ComputedMatchLite(ScopeType type)
	{
		this(type, true, INITIAL_CAPACITY);
	}

	public ComputedMatchLite(boolean suppress)
	{
		this(ScopeType.RAW, suppress, INITIAL_CAPACITY);
	}

	public ComputedMatchLite(ScopeType type, boolean suppress)
	{
		this(type, suppress, INITIAL_CAPACITY);
	}

	public ComputedMatchLite(ScopeType type, boolean suppress, int initial_capacity)
	{
		scope_type_id = type.getId();
		this.suppress = suppress;
		docIds = new int[initial_capacity];
		rangeSets = new RangeSetLite[initial_capacity];
		size = 0;
	}
	
	/**
	 * Return a string representation of the object, with the given prefix before each line.
	 */
	public String toString(String prefix)
	{
		String nl = System.getProperty("line.separator");
		int pos = 0;
		StringBuffer sb = new StringBuffer();
		sb.append(prefix).append(getMatchType().getName());
		sb.append(nl);
		sb.append(prefix).append("  Doc Count: ").append(getDocumentCount()).append(nl);
		sb.append(prefix).append("  Suppress:  ").append(getSuppress()).append(nl);
		if (isEmpty())
		{
			sb.append(prefix).append("  ").append("[Empty]").append(nl);
		}
		else
		{
			for (; pos >= 0; pos = getNextPos(pos))
			{
				sb.append(prefix).append("  ");
				sb.append(Integer.toString(getDocId(pos))).append(" -> ");
				for (int r = 0; r < getRangeCount(pos); r++)
				{
					sb.append("[")
					.append(getRangeStart(pos, r))
					.append(",")
					.append(getRangeStop(pos,r))
					.append("],");
				}
				sb.append(nl);
			}
		}
		return(sb.toString());
	}
	
	public int getDocumentCount()
	{
		return(size);
	}
	
	protected int getCapacity()
	{
		return(docIds.length);
	}
	
	public int getNextPos(int pos)
	{
		// Returns -1 after the last used position, and also when the match is empty.
		return (pos < size-1)? pos+1 : -1;
	}
	
	public RangeSetLite getRangeSet(int pos)
	{
		// The bounds check is against capacity, not size, so spare slots past size return null
		// without a message.
		if(pos>=0&&pos<rangeSets.length)
			return(rangeSets[pos]);
		else{
			System.out.println("getRangeSet("+pos+") called with rangeSets[] of size "+rangeSets.length);
			return  null;
		}
	}

	public RangeSetLite getRangeSet(int pos,TokensLite tokenTarget, RangesLite rangeTarget)
	{
		if(pos>=0&&pos<rangeSets.length)
		{
			Object object = rangeSets[pos];
			if(object instanceof TokensLite)
			{
				tokenTarget.setValues((TokensLite)rangeSets[pos]);
				return(tokenTarget);
			}
			else if(object instanceof RangesLite)
			{
				rangeTarget.setValues((RangesLite)rangeSets[pos]);
				return(rangeTarget);
			}
			else
				return(rangeSets[pos]);
		}
		else{
			System.out.println("getRangeSet("+pos+") called with rangeSets[] of size "+rangeSets.length);
			return  null;
		}
	}
	
	public int getDocId(int pos)
	{
		// Checks against the rangeSets length, which always equals the docIds length, so this is
		// the same bound.
		if(pos>=0&&pos<rangeSets.length)
			return(docIds[pos]);
		else{
			System.out.println("getRangeSet("+pos+") called with rangeSets[] of size "+rangeSets.length);
			return(-1);
		}
	}
	
	/**
	 * Find the array position that holds the given document id. If the document is not found
	 * then the search will return -1 * {array position to place the document} - 1. The "-1"
	 * is used to avoid id 0 which is position 0 from being encoded as -0, which is 0.
	 */
	public int binarySearch(int id)
	{
		int high = 0;
		int low = size-1;

		while (high <= low)
		{
			int pos = (high + low) >> 1;
			int cur_id = getDocId(pos);

			if (cur_id == id)
				return(pos);
			else if (cur_id > id)
				// too high, move left
				low = pos - 1;
			else
				// too low, move right
				high = pos + 1;
		}
		
		// return negative to indicate "not found"
		return -high-1;
	}

	public ScopeType getScopeType()
	{
		return(ScopeType.decode(scope_type_id));
	}

	public MatchType getMatchType()
	{
		return(COMPUTED);
	}

	public boolean getSuppress()
	{
		return(suppress);
	}
	
	public int getRangeCount(int pos)
	{
		RangeSetLite rs = getRangeSet(pos);
		if(rs==null) return 0;
		else
		return(rs.size());
	}

	public int getRangeStart(int pos, int r)
	{
		RangeSetLite rs = getRangeSet(pos);
		if(rs==null) return(-1);
		else
		return(rs.getStart(r));
	}

	public int getRangeStop(int pos, int r)
	{
		RangeSetLite rs = getRangeSet(pos);
		if(rs==null) return(-1);
		else
		return(rs.getStop(r));
	}
	
	public gnu.trove.TIntArrayList getDocIds() {
		gnu.trove.TIntArrayList rc = new gnu.trove.TIntArrayList(size);
		rc.add(docIds, 0, size);
		return rc;
	}
		
	/**
	 * Returns the count of ranges for the specified document.
	 * 
	 * @param docid The document.
	 */
	public int getRangeCountByDocId(int docid) {
		int pos = binarySearch(docid);
		if (pos < 0) return 0;
		RangeSetLite rs = rangeSets[pos];
		return (rs == null ? 0 : rs.size());
	}
	
	/**
	 	Methods to allow building of compiled match structures
	 */
	
	public void setScopeType(ScopeType type)
	{
		this.scope_type_id = type.getId();
	}

	protected void setDocId(int pos, int doc_id)
	{
		docIds[pos] = doc_id;
	}
	
	public void setRangeSet(int pos, RangeSetLite r)
	{
		rangeSets[pos] = r;
	}

	public void setRangeSet(int pos, TokensLite t)
	{
		rangeSets[pos] = new ComputedRangesLite(t.values, t.offset, t.length, true);
	}
	
	public void setSuppress(boolean mandatory_flag)
	{
		this.suppress = mandatory_flag;
	}

	protected void insertAt(int pos, int id, RangeSetLite r)
	{
		// check to see if we must expand the size of our arrays
		if (Math.max(pos, size) >= rangeSets.length) // >= since rangeSet is always same size as docIds 
		{
			// Doubles the capacity, or jumps straight to pos+1 if that is larger. Only the first
			// size entries are copied across.
			int newCap = Math.max(rangeSets.length << 1, pos + 1);
			
			// allocate a new docIds array and make a copy of the old values
			int new_ids[] = new int[newCap];
			System.arraycopy(docIds, 0, new_ids, 0, size);
			docIds = new_ids;
			
			// make a new rangeSets array and copy in the old values
			RangeSetLite new_rs[] = new RangeSetLite[newCap];
			System.arraycopy(rangeSets, 0, new_rs, 0, size);
			rangeSets = new_rs;
		}

		// make room for the new values (if any rows need to be moved)
		int entries_to_move = size - pos;
		if (entries_to_move > 0)
		{
			// Shifts the tail right by one; arraycopy copes with the overlapping source and
			// target.
			System.arraycopy(docIds, pos, docIds, pos+1, entries_to_move);
			System.arraycopy(rangeSets, pos, rangeSets, pos+1, entries_to_move);
		}

		// plug in the new values
		setDocId(pos, id);
		setRangeSet(pos, r);
	
		// increase the globally accessible "size" of the arrays
		size++;
	}
	
	/**
	 * Only appends or merges into the last entry, so ids must arrive in ascending order or
	 * binarySearch breaks. In full-document matches a null set becomes EMPTY; otherwise empty or
	 * null sets are dropped.
	 */
	public void addDocument(int id, RangeSetLite r)
	{
		// special case code to handle appending to the end as an optimization for those
		// pieces of code that depend on the ability to progress through the document
		// keys in an orderly manner
		
		if (size > 0 && id == getDocId(size-1))
		{
			// Row to add is same docId as last row, simply add new key(s)
			ComputedRangesLite target = new ComputedRangesLite();
			// The union goes into a fresh target, so the range set already stored is not changed
			// in place.
			setRangeSet(size-1, getRangeSet(size-1).union(r,target));
		}
		else if (isFullDocMatch())
		{
			// don't care what the keys are... just drop them in and go
			insertAt(size, id, (r == null ? ComputedRangesLite.EMPTY : r));
		}
		else
		{
			// filter out documents with empty keyLists on a general basis
			if (r != null && !r.isEmpty())
			{
				// good key value for document... insert into the end of the arrays
				insertAt(size, id, r);
			}
		}
	}

	public int insert(int id, RangeSetLite ranges)
	{
		int pos = binarySearch(id);
		if (pos >= 0) {
			// document exists, add new key list to old
			ComputedRangesLite target = new ComputedRangesLite();
			RangeSetLite r = getRangeSet(pos);
			// r must not be null here; addDocument can store null sets for full-document matches.
			RangeSetLite union = r.union(ranges, target);
			// plug the new values in
			setRangeSet(pos, union);
		} else {
			insertAt(-pos-1, id, ranges);
		}
		// Returns the found position, or the negative insertion code when the document was newly
		// added.
		return(pos);
	}

	public static MatchLite compile(gnu.trove.TIntObjectHashMap doc_map) {
		return new ComputedMatchLite(doc_map);
	}
	
	public ComputedMatchLite(gnu.trove.TIntObjectHashMap doc_map) {
		
		if (doc_map != null) {
			// Clean all docs out of the data that have no ranges
			int docs[] = doc_map.keys();
			// This removes keys from the caller's map, so the map passed in is changed.
			for(int i=0;i<docs.length;i++) {
				TIntArrayList data = (TIntArrayList) doc_map.get(docs[i]);
				if (data.size() == 0) {
					doc_map.remove(docs[i]);
				}
			}

			// create the doc vector and reserve space for the rangeSets vector
			size = doc_map.size();
			docIds = doc_map.keys();
			rangeSets = new RangeSetLite[size];

			// Sort it to get the docs in ascending order
			java.util.Arrays.sort(docIds);
			
			for (int doc_pos=0; doc_pos < size; doc_pos++) {
				int doc_id = docIds[doc_pos];
				TIntArrayList data = (TIntArrayList) doc_map.get(doc_id);
				ComputedRangesLite rs = new ComputedRangesLite(data, false);
				rangeSets[doc_pos] = rs;
			}
		}
	
	}

	
	public long getIndexByteCount() {
		return(0);
	}
	
	/**
	 * Counted only while exactly one reference is held, so shared instances are not charged twice.
	 * For a capacity of 10 this gives 46 + 80 = 126 bytes.
	 */
	public long getByteCount() {
		if(referenceCount!=1)
			return 0;
		else{
			long bytes =0;
			int capacity = getCapacity();			
			// fixed object overhead plus the docIds and rangeSets arrays
			bytes += 46 + 8*capacity;
			return(bytes);
		}
	}
	
	public long addReference() {
		long bytes = 0L;
		referenceCount++;
		// Only the first reference charges this object and its range sets; later references add
		// nothing.
		if(referenceCount ==1){
			bytes = getByteCount();
			int capacity = getCapacity();
			for(int i=0;i<capacity;i++)
			{
				RangeSetLite rs = getRangeSet(i);
				if(rs!=null)
					bytes += rs.addReference();
			}			
		}
		return bytes;
	}
	
	public long removeReference() {
		long bytes = 0L;
		if(referenceCount>0){
		// Only dropping the last reference gives the bytes back; the count is read before it is
		// lowered so getByteCount still sees 1.
		if(referenceCount ==1){
			bytes = getByteCount();
			int capacity = getCapacity();
			for(int i=0;i<capacity;i++)
			{
				RangeSetLite rs = getRangeSet(i);
				if(rs!=null)
					bytes += rs.removeReference();
			}			
		}
		referenceCount--;
		}else
			throw new IllegalStateException("Reference count dropped below 0.");
			
		return bytes;
	}
	
	public TIntObjectHashMap decompile() {
		TIntObjectHashMap result = new TIntObjectHashMap();
		if (getDocumentCount() <= 0) return result;
		// run through ranges, adding in all keys
		for (int pos = 0; pos >= 0; pos = getNextPos(pos)) {
			RangeSetLite rs = getRangeSet(pos);
			if(rs!=null) {
				result.put(getDocId(pos), rs.decompile());				
			}
		}
		return result;
	}
}
