/*
 * Called once per counted document pair during DocSim.computeSimilarDocuments; it links the pair
 * in DocSim when its estimated resemblance passes a scaled threshold.
 */
package com.renrevia.nlp.docsim;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntIntProcedure;

class DocPairProcedure implements TIntIntProcedure
{
	int nDocID1;
	float threshold;
	final DocSim docSim;
	DocPairProcedure(DocSim DocSim, int nDocID1)
	{
		docSim = DocSim;
		// The threshold is divided by 2*modulus-1, e.g. 0.7 with modulus 3 gives 0.14.
		this.threshold = docSim.m_fThreshold * (1.0f / ((2 * docSim.m_nModulus) - 1));
		this.nDocID1 = nDocID1;
	}

	public boolean execute(int nDocID2, int nIntersect)
	{
		int nDoc1Size = ((DocumentSketch)docSim.m_DocSketch.get(nDocID1)).sketch.size();
		int nDoc2Size = ((DocumentSketch)docSim.m_DocSketch.get(nDocID2)).sketch.size();
		// The union is estimated from both sketch sizes, e.g. sizes 10 and 10 with 4 shared
		// give 4/16 = 0.25.
		float nUnion = nDoc1Size + nDoc2Size - nIntersect;

		if(((float)nIntersect / nUnion) > threshold)
		{
			if(!docSim.containsKey(nDocID1))
				docSim.put(nDocID1, new TIntHashSet());
			((TIntHashSet)docSim.get(nDocID1)).add(nDocID2);
		}
		// Returning true keeps the Trove iteration going over the remaining pairs.
		return true;
	}
}
