/*
 * Serializable holder whose public fields are written and read directly, with no methods guarding
 * them. Counts and sizes start at 0, document ids and task timestamps at -1 until set, and success
 * starts true.
 */
package com.renrevia.retrieve.indexer;

import java.io.Serializable;

/**
 * This payload class contains metric info from running preprocessor + 
 * indexer on a collection.
 *
 */
public class IndexRunMetrics
implements Serializable
{
	private static final long serialVersionUID = 8100;
	public boolean success						= true;
	public int allDocsCount			= 0;
	public int goodDocsCount		= 0;
	public int badDocsCount				= 0;
	public int firstDoc					= -1;
	public int lastDoc					= -1;
	public long goodDocsSize= 0;
	public long taskStart				= -1;
	public long taskInit				= -1;
	public long taskEnd					= -1;
	public long iqxmlThroughput			= 0;
	
	static {new String("$Id: IndexRunMetrics.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");}
}
