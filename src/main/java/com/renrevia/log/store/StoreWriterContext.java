/*
 * Holds the application and thread names fixed at construction, plus short ids and a file sequence
 * number that subclasses or package code may set; fileSeqId starts at -1.
 */
package com.renrevia.log.store;

public class StoreWriterContext {

	static{
		new String("$Id: StoreWriterContext.java 42649 2012-06-18 16:26:55Z dev.author@vcs.example $");
	}
	
	public static void main( String args[] ) {
	
		
	}
	
	
	
	
	public StoreWriterContext(String appName2, String threadName2) {
		appName = appName2;
		threadName = threadName2;
	}

	public final String appName;
	public final String threadName;
	
	
	protected short appId;
	protected short threadId;
	protected int fileSeqId = -1;
}
