package com.renrevia.retrieve.index;

import com.renrevia.infra.Execution;
import com.renrevia.util.cache.ByteCacheable;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base class for a document's scope tree. Cached records carry a header int that packs the record
 * format into the top three bits and the data length into the low 29 bits.
 */
public abstract class AbstractDocumentStructure implements DocumentStructure, Externalizable,ByteCacheable
{
	static {
		String cvsid = "$Id: AbstractDocumentStructure.java 42649 2012-06-18 16:26:55Z builder@corp.example $";
	}
	
	// RECORD_TYPE_SHIFT of 29 - allow lengths up to and including 536,870,911
	private static final int RECORD_TYPE_SHIFT = 29;
	// Record types take the three bits above the length
	private static final int RECORD_TYPE_MASK = 7;
	// Use 29 bits (*bits*, not bytes) to denote the length
	private static final int RECORD_LENGTH_MASK = 536870911;

	int docID;
	
	protected AbstractDocumentStructure() { 
		// intentionally blank
	}

	/**
	 * Provides access to a Finder to allow the DocumentStructure's internal scopes to be tested
	 * against whatever ranges the caller provides.
	 */
	public abstract DocumentStructureFinder finder();

	/**
	 * Start offset of the entire document
	 */
	public abstract int start();

	/**
	 * End offset of the entire document
	 */
	public abstract int end();
	
	/**
	 * The number of sentences in the entire document represented by this root
	 */
	public abstract int sentenceCount();
	
	/**
	 * The total number of elements in this DocumentStructure (includes all ScopeTypes)
	 */
	public abstract int totalCount();

	/**
	 * Reads a DocumentStructure of the given record format from cached data
	 */
	public static DocumentStructure readCacheData(int docID, int recordFormat, int dataLength, ObjectInput oi)
		throws IndexException
	{
		// Only formats 1 and 3 can be read back; any other value read from the cache is an error,
		// not a default.
		AbstractDocumentStructure rc = null;
		if (recordFormat == 1)
			rc = new DocumentStructure1Int(docID);
		else if (recordFormat == 3)
			rc = new DocumentStructure3Int(docID);
		else
			throw new IndexException("Unknown DocumentStructure record format, found " + recordFormat);
		rc.readCacheData(dataLength, oi);
		return rc;
	}

	protected abstract void readCacheData(int dataLength, ObjectInput oi) throws IndexException;

	public abstract void writeCacheData(ObjectOutput oo) throws IndexException;

	/**
	 * Returns an integer with the pertinent information. The recordType will the upper bits, and recordLength will be 
	 * the lower bits. 
	 */
	protected static int encodeDataSizeAndRecordType(int dataLength, int recordFormat, int docId)
		throws IndexException
	{
		// The length has to fit in 29 bits. At 536,870,912 it would overflow into the type bits
		// and change the decoded format.
		if (dataLength < 0 || dataLength > RECORD_LENGTH_MASK) 
			throw new IndexException("Illegal document structure length "+dataLength+" for document "+docId);
		if (recordFormat < 0 || recordFormat > RECORD_TYPE_MASK) 
			throw new IndexException("Illegal document structure type " + recordFormat + " for document " + docId);
		// Worked example: format 3 with length 100 gives (3 << 29) | 100 = 1,610,612,836, and
		// decoding yields 100 and 3. A format of 4 or more sets the sign bit.
		return (recordFormat << RECORD_TYPE_SHIFT) | dataLength;		
	}
	/**
	 * Returns the RecordLength contained in the encoded dataSizeAndRecordType
	 */
	public static int decodeDataSize(int dataSizeAndRecordType)
	{
		return dataSizeAndRecordType & RECORD_LENGTH_MASK;
	}
	/**
	 * Returns the RecordType contained in the encoded dataSizeAndRecordType
	 */
	public static int decodeRecordType(int dataSizeAndRecordType)
	{
		// The mask after the shift throws away the sign extension that >> produces for formats 4
		// to 7, which would otherwise give a negative value.
		return (dataSizeAndRecordType >> RECORD_TYPE_SHIFT) & RECORD_TYPE_MASK;
	}
	
	/**
	 * Return the start offset of the element pointed to by the numeric position
	 */
	public abstract int start(int position);

	/**
	 * Return the end offset of the element pointed to by the numeric position
	 */
	public abstract int end(int position);

	/**
	 * Return the parent of the element pointed to by the numeric position
	 */
	public abstract int parentId(int position);

	/**
	 * Returns true if this element represents a sentence in the document
	 */
	public abstract boolean isSentence(int position);

	/**
	 * Return the ScopeType of the element pointed to by the numeric position
	 */
	public abstract ScopeType getType(int position);

	/**
	 * Return a pretty-printed String showing the entire ScopeTree.
	 */
	public abstract String prettyPrint();
	
	protected static void indent(int depth, StringBuffer sb)
	{
		for (int lp = 0; lp < depth; lp++) 
			sb.append("  ");
	}
	
	/**
	 * Return a string representation of the element at offset
	 */
	public abstract String toString(int offset);

	/**
	 * Return the DocID this DocumentStructure represents
	 */
	public int getDocId()
	{
		return docID;
	}
	
	/**
	 * Command-line test for printing a document's structure and finding scopes in it
	 */
	public static void main(String[] args)
		throws Exception
	{
		// get the DocStruct from the command line
		int uniqueId = Integer.parseInt(args[0]);
		DocumentStructure ds = Execution.context().getUDS().getDocumentStructure(uniqueId);
		System.out.println(ds.prettyPrint());
		DocumentStructureFinder f = ds.finder();

		// remaining arguments are start/end offset pairs to search by
		for (int i = 1; i < args.length; i++)
		{
			int start = Integer.parseInt(args[i]);
			int end = start;
			// A trailing lone offset is searched as the range start to start.
			if (i+1 < args.length)
			{
				i++;
				end = Integer.parseInt(args[i]);
			}
			int index = f.find(start, end);
			System.out.println("idx = "+index+" "+f.toString());
		}
	}

}
