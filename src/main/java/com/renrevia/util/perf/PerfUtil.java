/*
 * Measures an action's wall-clock time and heap growth by bracketing its execute step with setup,
 * cleanup and the inherited runGC, then packs both numbers into a Result whose text uses
 * MemoryUtil's formatting. Setup runs before the measuring checkpoint and cleanup after it, so
 * only execute is counted. An exception from any step propagates and skips the steps after it,
 * including cleanup.
 */
package com.renrevia.util.perf;

/**
 * Various useful perf utility functions -- 
 * use with a great measure of caution. 
 *
 */
public class PerfUtil extends MemoryUtil {
	
	/**
	 * Every step defaults to doing nothing, so subclasses override only the steps they need.
	 */
	public static abstract class Action {
		public void execute() throws Exception {}
		public void cleanup() throws Exception {}
		public void setup() throws Exception {}
	}
	
	public static final class Result {
		public long allocatedBytes 		 	 = 0;
		public long elapsedMilliseconds 	 = 0;
		public Result(long size, long time) {
			allocatedBytes      = size;
			elapsedMilliseconds = time;
		}		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			// Milliseconds become seconds with at most two fraction digits, so 1500 ms shows as
			// 1.5 sec.
			sb.append("elapsed time: ").append(format(elapsedMilliseconds / 1000.0));
			sb.append(" sec, allocated memory: ").append(formatSize(allocatedBytes));
			return sb.toString();
		}
		public String toStringMB() {
			StringBuffer sb = new StringBuffer();
			sb.append("elapsed time: ").append(format(elapsedMilliseconds / 1000.0));
			sb.append(" sec, allocated memory: ").append(formatSize(allocatedBytes));
			return sb.toString();
		}
	}
	
	public static final String formatTime(long millis) {
		StringBuffer sb = new StringBuffer();
		sb.append(format(millis / 1000.0, 4)).append(" seconds (").append(millis).append(" msec)");
		return sb.toString();
	}
	
	public static final long withElapsedTime(Action action) throws Exception
	{
		return withElapsedTime(action, true);
	}
	
	public static final long withElapsedTime(Action action, boolean collectGarbage) throws Exception
	{
		action.setup();		
		// Collecting between setup and the first clock reading makes it less likely that a
		// collection of setup's garbage lands inside the timed execute.
		if (collectGarbage) runGC();
		long begin = System.currentTimeMillis();
		action.execute();
		long elapsed = System.currentTimeMillis() - begin;
		action.cleanup();		
		return elapsed;
	}
	
	/**
	 * Measures how much the used heap grows while the action executes:
	 * <br>
	 * 1) Calculate the total memory used prior to running the action method.
	 * 2) From the total memory after the action, subtract the memory before the action.
	 * 
	 */
	public static final long withAllocatedMemory(Action action) throws Exception 
	{	                                                                          
		// The first collection comes before setup and the second after it, so objects that setup
		// keeps alive are already in the checkpoint and are excluded from the delta.
		runGC();                                                                      
		action.setup();                                                               
		runGC();
		long checkpoint = usedMemory();
		action.execute();
		// Memory is read straight after execute with no collection, so the delta includes garbage
		// from execute that has not yet been reclaimed, and it can be negative if a collection ran
		// during execute.
		long delta = usedMemory() - checkpoint;
		action.cleanup();                                                             
		runGC();
		return delta;
	}
	
	public static final Result withTimeAndMemory(Action action) throws Exception
	{	                                                                          
		runGC();                                                                      
		action.setup();                                                               
		runGC();
		long checkpoint = usedMemory();
		long begin = System.currentTimeMillis();
		action.execute();
		long elapsed = System.currentTimeMillis() - begin;                                                  
		// Unlike withAllocatedMemory, this collects before reading memory, so the delta reflects
		// what execute left reachable rather than everything it allocated.
		runGC();
		long delta = usedMemory() - checkpoint;
		action.cleanup();                                                             
		runGC();
		return new Result(delta, elapsed);
	}
	
	
}
