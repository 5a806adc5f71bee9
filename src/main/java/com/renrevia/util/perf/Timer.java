/*
 * Accumulates named timing samples: each label maps to an index in a string list, and three
 * primitive maps keyed by that index hold the running total, the call count and the largest single
 * sample. Callers take two time() readings, pass the difference to add under a label, and later
 * call printStats. Every method that touches the maps is synchronized on the instance.
 */
package com.renrevia.util.perf;

import com.renrevia.util.StringHashList;
import com.renrevia.util.StringIterator;
import com.renrevia.util.StringList;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntLongHashMap;

public class Timer {
	
	private Timer() {
	}
	
	private StringList labels = new StringHashList();
	private TIntLongHashMap timings = new TIntLongHashMap();
	private TIntIntHashMap counts = new TIntIntHashMap();
	private TIntLongHashMap max = new TIntLongHashMap();
	private static Timer _instance = new Timer();
	
	public static Timer getInstance() {
		return _instance;
	}
	
	public long time() {
		return System.currentTimeMillis();
	}
	
	public synchronized void clear(String label) {
		// The label keeps its index and its maximum; only the total and count entries for that
		// index are removed.
		int index = checkLabel(label);
		timings.remove(index);
		counts.remove(index);
	}
	
	/**
	 * The max map is reset as well, since the new labels list reuses indices from 0.
	 */
	public synchronized void clear() {
		this.labels = new StringHashList();
		this.timings = new TIntLongHashMap();
		this.counts = new TIntIntHashMap();
		this.max = new TIntLongHashMap();
	}
	
	public synchronized void add(String label, long time) {
		int index = checkLabel(label);
		count(index);
		
		long currTotal = timings.get(index);
		timings.put(index, time + currTotal);
		
		// The first sample for an index becomes its maximum even if it is zero or negative, and
		// later samples replace it only when strictly larger.
		if (!max.containsKey(index) || 
				time > max.get(index)) {
			max.put(index, time);
		}
	}
	
	/**
	 * Only the total is lowered; the count and maximum stay unchanged, so the printed rate uses
	 * the adjusted total.
	 */
	public synchronized void subtract(String label, long time) {
		int index = checkLabel(label);
		
		long currTotal = timings.get(index);
		timings.put(index, currTotal - time);
	}

	public synchronized void printStats() {
		long totalTime = 0;
		for(StringIterator it = labels.iterator(); it.hasNext(); ) {
			String label = it.next();
			int index = checkLabel(label);
			
			long ttl = timings.get(index);
			if(ttl == -1) {
				continue;
			}
			float secs = (ttl/(float)1000.0);
			
			System.err.println(label + " total time: " + ttl + " ( " 
					+ secs + " seconds)");
			totalTime += ttl;
			int count = counts.get(index);
			if(count == -1) {
				System.err.println("No count found.");
				continue;
			}
			System.err.println(label + " count: " + count);
			// With 1000 calls and a 5.2 second total, the rate prints as about 192 calls/secs. A
			// total of zero skips this line, so there is no division by zero.
			if(secs > 0) {
				System.err.println(label + " rate: " + count/secs + " calls/secs");
			}
			System.err.println("Max time: " + 
					(max.get(index)/(float)1000.0) + " secs" );
			System.err.println();
		}
		System.err.println("This totals to " + totalTime + " time.\n");
	}
	
	private synchronized int checkLabel(String label) {
		int index = labels.indexOf(label);
		if(index == -1) {
			labels.add(label);
			// A new label is appended and then looked up again to learn the index the list
			// assigned to it.
			index = labels.indexOf(label);
		}
		return index;
	}
	
	private synchronized void count(int index) {
		int count = counts.get(index);
		counts.put(index, ++count);
	}
	
	public static void main(String[] args) throws Exception {
		// Uses a fresh Timer rather than the shared instance, and adds 1000 samples of about 5 ms
		// each under a single label.
		final Timer timer = new Timer();
		for(int i = 0; i < 1000; i++) {
			long start = timer.time();
			Thread.sleep(5);
			long end = timer.time();
			timer.add("TEST", end - start);
		}
		
		timer.printStats();
	}

}
