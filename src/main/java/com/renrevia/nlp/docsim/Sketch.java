/*
 * Samples shingles from whitespace-split text, choosing nTokens/nModulus distinct random start
 * positions and storing a CRC32 over the characters of each window of nShingleSize tokens.
 */
package com.renrevia.nlp.docsim;

import gnu.trove.TIntHashSet;
import gnu.trove.TLongArrayList;

import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.zip.CRC32;

class Sketch extends TLongArrayList
{
	private static final long serialVersionUID = 8100L;
	Sketch(String szDoc, int nShingleSize, int nModulus, Random rand)
	{
		ArrayList tokens = new ArrayList();
		StringTokenizer st = new StringTokenizer(szDoc);
		while(st.hasMoreTokens())
		{
			tokens.add(st.nextToken());
		}

		int nTokens = tokens.size();
		int nShingles = nTokens / nModulus;

		// Too few start positions for distinct shingles leaves the sketch empty, e.g. 4 tokens
		// with shingle size 3 give 2 positions, but modulus 1 asks for 4.
		if((nTokens - nShingleSize + 1) < nShingles)
			return;

		CRC32 crc32 = new CRC32();
		TIntHashSet seen = new TIntHashSet();
		for(int i = 0; i < nShingles; ++i)
		{
			int nPos = 0;
			if(nTokens - nShingleSize > 0)
				nPos = rand.nextInt(nTokens - nShingleSize + 1);

			while(seen.contains(nPos))
			{
				nPos = rand.nextInt(nTokens - nShingleSize + 1);
			}
			seen.add(nPos);

			for(int t = nPos; t < nPos + nShingleSize; ++t)
			{
				String tok = (String)tokens.get(t);
				for(int c = 0; c < tok.length(); ++c)
					crc32.update((int)tok.charAt(c));
			}

			add(crc32.getValue());
			crc32.reset();
		}
	}
}
