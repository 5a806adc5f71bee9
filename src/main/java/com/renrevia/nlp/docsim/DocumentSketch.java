/*
 * Pairs a document id with its Sketch for storage in DocSim.
 */
package com.renrevia.nlp.docsim;

class DocumentSketch
{
	int nDocID;
	Sketch sketch;
	DocumentSketch(int n, Sketch s) { nDocID = n; sketch = s; }
}
