/*
 * Finds near-duplicate documents from sampled shingle hashes and exact duplicates from CRC32
 * checksums. addDocument records each id under the checksum of its UTF-8 bytes and builds a Sketch
 * of shingle hashes from a fixed-seed Random. computeSimilarDocuments fills this map itself, from
 * each smaller id to the set of larger ids judged similar. It links shared checksums first, then
 * adds pairs from shingle overlap counted in DocPairCount and filtered by DocPairProcedure.
 * areSimilar, uniqueDocCount and print only read that map, so they reflect the last
 * computeSimilarDocuments call.
 */
package com.renrevia.nlp.docsim;

import com.renrevia.content.CharacterEncoding;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;
import gnu.trove.TIntProcedure;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TObjectProcedure;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.zip.CRC32;

/*
 * Class for computing similar documents.
 *
 * The documents are added one-by-one, and a file position or other id must be
 * supplied with each document so you can determine which documents are
 * similar later.
 */
public class DocSim extends TIntObjectHashMap {
	
	private static final long serialVersionUID = 8100L;
	/**
	 * Sketch per document id; DocPairProcedure also reads it for sketch sizes.
	 */
	TIntObjectHashMap m_DocSketch = new TIntObjectHashMap();
	/**
	 * Maps each CRC32 checksum to the ids whose text produced it.
	 */
	private TLongObjectHashMap checksums = new TLongObjectHashMap();
	/**
	 * Scratch list filled and emptied within computeSimilarDocuments.
	 */
	private ArrayList m_aDocShinglePairs =  new ArrayList();
	private int m_nDocuments=0;
	private int m_nShingleSize=10;
	int m_nModulus=3;
	float m_fThreshold = 0.7f;
	// This is the threshold for excluding exceptionally frequent shingles from the computation
	private float m_fDocPerShingleThreshold = 1.0f;

	/**
	 * A fixed seed gives the same sketches for the same documents added in the same order; clean
	 * restores it.
	 */
	private Random rand = new Random(123456);

	static
	{
		new String("$Id: DocSim.java 66831 2014-12-17 07:37:46Z author.two@vendor.example $");
	}

	/*
	 * Create DocSim with a specified shingle size
	 */
	public DocSim(int shingle_size, int modulus, float threshold, float doc_per_shingle_threshold)
	{
		m_nShingleSize = shingle_size;
		m_nModulus = modulus;
		m_fThreshold = threshold;
		m_fDocPerShingleThreshold = doc_per_shingle_threshold;
	}

	/*
	 * constructor of the docsim object
	 */
	public DocSim (DocSimConfig aConfig)
	{
		this.m_nShingleSize = aConfig.getShingleSize();
		this.m_nModulus = aConfig.getModulus();
		this.m_fThreshold = aConfig.getThreshold();
		this.m_fDocPerShingleThreshold = aConfig.getDocThreshold();
	}

	/*
	 * default constructor
	 */
	public DocSim() {}

	/**
	 * Compares only the shingle hash, so sorting brings all entries for one shingle together.
	 */
	private class DocumentShinglePair implements Comparable
	{
		int nDocID;
		long lShingle;

		DocumentShinglePair(int n, long l) { nDocID = n; lShingle = l; }
		public int compareTo(Object o)
		{
			long lShingle2 = ((DocumentShinglePair)o).lShingle;
			if(lShingle<lShingle2)
				return -1;
			else if(lShingle==lShingle2)
				return 0;
			else
				return 1;
		}
		public String toString()
		{
			return String.valueOf(nDocID) + "/" + String.valueOf(lShingle);
		}
	}
	
	public int uniqueDocCount()
	{
		// Collects every id linked under some other id, skipping keys already collected; with five
		// documents and links 1 to {2,3}, the set is {2,3} and the result is 3.
		final TIntHashSet similar = new TIntHashSet();
		forEachEntry(new TIntObjectProcedure() {
			public boolean execute(int id, Object o) {
				if(similar.contains(id))
					return true;
				TIntHashSet sim = (TIntHashSet)o;
				similar.addAll(sim.toArray());
				return true;
			}
		});
		return m_nDocuments - similar.size();
	}
	
	public int getNumDocuments()
	{
		return this.m_nDocuments;
	}
	
	//Returns true if the two ids are marked as similar by docsim
	public boolean areSimilar(int id1, int id2)
	{
		// Links are stored under the smaller id, so the pair is looked up in that order.
		if(id2<id1)
			return areSimilar(id2, id1);
		TIntHashSet simDocScores = (TIntHashSet)get(id1);
		if(simDocScores == null)
			return false;
		return simDocScores.contains(id2);
	}

	public void clean()
	{
		// Drops sketches, checksums and the count and reseeds the generator, but leaves the
		// similarity links in this map; clear() removes those.
		m_DocSketch.clear();
		checksums.clear();
		m_nDocuments = 0;
		rand = new Random(123456);
	}

	public boolean exists(String szDoc, String szUrl, int nID)
	{
        // Adds the document, discards earlier links, recomputes them over every stored document,
        // then reports whether nID has any link, as key or as member.
        addDocument(szDoc, szUrl, nID);
        clear();
        computeSimilarDocuments();
        int[] keys = keys();
        for(int i=0; i < keys.length; ++i) {
        	if ((keys[i] == nID) || ((TIntHashSet) get(keys[i])).contains(nID)){
        		return true;
        	}
        }
        return false;
	}

	public void addDocument(String szDoc, String szUrl, int nDocID)
	{
		// With a threshold above 1 documents are only counted: no checksum or sketch is kept, so
		// computeSimilarDocuments links none of them.
		if(m_fThreshold>1)
		{
			++m_nDocuments;
			return;
		}
		// An id already sketched is ignored, so it is neither counted nor checksummed twice.
		if(m_DocSketch.containsKey(nDocID))
			return;
		CRC32 crc32 = new CRC32();
		String characterEncoding = CharacterEncoding.UTF_8().getName();
		byte[] bytes = null;
		try {
			bytes = szDoc.getBytes(characterEncoding);
		} catch (UnsupportedEncodingException e) {
			// If the encoding is unavailable the document is skipped without being counted.
			return;
		}
		crc32.update(bytes, 0, bytes.length);
		long cs = crc32.getValue();
		TIntArrayList ids = (TIntArrayList)checksums.get(cs);
		if(ids == null) {
			ids = new TIntArrayList(3);
			checksums.put(cs, ids);
		}
		ids.add(nDocID);
		// A short document can yield an empty sketch, which is still stored and counted but shares
		// no shingles.
		Sketch sketch = new Sketch(szDoc, m_nShingleSize, m_nModulus, rand);
		if(sketch == null)
			return;
		++m_nDocuments;
		DocumentSketch ds = new DocumentSketch(nDocID, sketch);
		m_DocSketch.put(nDocID, ds);
	}

	public void computeSimilarDocuments()
	{
		// first find the exact duplicates
		checksums.forEachValue(new TObjectProcedure() {
			public boolean execute(Object o) {
				TIntArrayList ids = (TIntArrayList)o;
				for(int i = 0; i < ids.size(); i++) {
					int id1 = ids.get(i);
					for(int j = i + 1; j < ids.size(); j++) {
						int id2 = ids.get(j);
						// Exact duplicates with the same checksum are linked from the smaller id to
						// the larger one.
						int lo = Math.min(id1, id2);
						if(!containsKey(lo))
							put(lo, new TIntHashSet());
						((TIntHashSet)get(lo)).add(Math.max(id1, id2));
					}
				}
				return true;
			}
		});
		m_aDocShinglePairs.clear();
		m_DocSketch.forEachEntry(new TIntObjectProcedure() {
			public boolean execute(int docId, Object value) {
				Sketch sketch = ((DocumentSketch)value).sketch;
				for(int i = 0; i < sketch.size(); i ++)
					m_aDocShinglePairs.add(new DocumentShinglePair(docId, sketch.getQuick(i)));
				return true;
			}
		});
		// Sorting groups equal shingle hashes into runs; addDocPairs consumes one run per call and
		// returns the index where the next run begins.
		Collections.sort(m_aDocShinglePairs);
		DocPairCount dpc = new DocPairCount();
		for(int nCurDocShinglePair = 0; nCurDocShinglePair < m_aDocShinglePairs.size();)
			nCurDocShinglePair = addDocPairs(nCurDocShinglePair, dpc);
		dpc.forEachEntry(new TIntObjectProcedure() {
			public boolean execute(int nDocID, Object o) {
				((TIntIntHashMap)o).forEachEntry(new DocPairProcedure(DocSim.this, nDocID));
				return true;
			}
		});
		m_aDocShinglePairs.clear();
	}

	private int addDocPairs(int nCurDocShinglePair, DocPairCount dpc)
	{
		int end = nCurDocShinglePair;
		while((end < m_aDocShinglePairs.size()) && (((DocumentShinglePair)m_aDocShinglePairs.get(end)).lShingle
		       == ((DocumentShinglePair)m_aDocShinglePairs.get(nCurDocShinglePair)).lShingle))
		{
		       end++;
		}

		int nDocsPerShingle = end - nCurDocShinglePair;
		// Run length over documents added, e.g. 4 entries among 10 documents gives 0.4; runs above
		// m_fDocPerShingleThreshold are skipped as too common.
		float fPercentOfAllDocuments = (float)nDocsPerShingle / (float)m_nDocuments;

		if(fPercentOfAllDocuments > m_fDocPerShingleThreshold)
			return end;

		// Each pair of entries in the run that come from different documents adds one shared
		// shingle to their count.
		for(int i = nCurDocShinglePair; i < end - 1; ++i)
		{
			for(int j = i+1; j < end; ++j)
			{
				if(((DocumentShinglePair)m_aDocShinglePairs.get(i)).nDocID != ((DocumentShinglePair)m_aDocShinglePairs.get(j)).nDocID)
					dpc.increment(((DocumentShinglePair)m_aDocShinglePairs.get(i)).nDocID, ((DocumentShinglePair)m_aDocShinglePairs.get(j)).nDocID);
			}
		}
		return end;
	}

	public void print()
	{

		forEachEntry(new TIntObjectProcedure() {
			public boolean execute(int i, Object o) {
				System.out.print(i + ": ");
				((TIntHashSet)o).forEach(new TIntProcedure()
				{
					public boolean execute(int j) {
						System.out.print(j + " ");
						return true;
				}});
				System.out.println();
				return true; // return true to continue iterating array
			}
		});
    }

	public static void main(String[] args) throws Exception
	{
		DocSim docsim = new DocSim(3, 3, 0.7f, 1.0f);

		// The argument list is replaced by a fixed path; each line of that file is one document,
		// with its line index as id.
		args = new String[] {"/home/sampleuser/docsim.txt"};

		BufferedReader br = new BufferedReader(new FileReader(args[0]));
		String line=null;
		int count=0;
		System.out.println("\n_____________________");
		while( (line = br.readLine()) != null) {
			docsim.addDocument(line, null, count);
			count++;
		}
		System.out.println();

		docsim.computeSimilarDocuments();

		docsim.print();
		docsim.clean();
		docsim.clear();
	}
}
