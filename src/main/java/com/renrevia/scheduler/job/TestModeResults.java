package com.renrevia.scheduler.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * TestModeResults represents the result details of a single test mode crawl execution.
 *
 */
public class TestModeResults implements Serializable{	
	/** Serialization version */
	private static final long serialVersionUID = 8100L;

	/** Details of each step for each test result */
	private List testResults = null;
	
	/** Indicates that the test is complete and no more updates are expected. */
	private boolean isComplete = false;
	
	/**
	 * Returns an iterator over the list of test mode results in insertion order.
	 * 
	 * @return an iterator over the list of test mode results in insertion order
	 */
	public TestResultsIterator iterator(){
		return new TestResultsIterator();
	}

	/**
	 * Sets the complete flag to indicate that no more updates are expected.
	 */
	public void setComplete(){
		this.isComplete = true;
	}

	/**
	 * Updates test mode results detail with the provided details.
	 * 
	 * @param testModeDetails list of details that represent the next step in the crawl
	 */
	public void updateDetails(List testModeDetails){
		//no results to update
		if(testModeDetails == null || testModeDetails.size() == 0) {
			// A null or empty list leaves testResults as it is, so an iterator over a run with no
			// details still sees testResults == null.
			return;
		}

		//initialize details if necessary
		if(testResults == null) {
			testResults = new ArrayList();
		}

		//update details to include current step info
		testResults.addAll(testModeDetails);
	}
	
	/**
	 * Iterator for the test mode results to allow clients to iterate over 
	 * the test results and be notified of the end of the list while other results may still be
	 * processed after its first iteration. 
	 */
	public class TestResultsIterator implements Serializable, Iterator{
		/** Serialization version */
		private static final long serialVersionUID = 8100L;
		
		/** Position of the iterator in the list. */
		private int entryIndex = 0;
		
		/**
		 * Returns null instead of throwing when no entry is available yet, so a caller can tell
		 * "nothing right now" apart from "finished" only through hasNext.
		 */
		public Object next() {
			//more results available?
			if(testResults != null && entryIndex < testResults.size()) {
				//get the next entry
				return testResults.get(entryIndex++);
			} else {
				return null;
			}
		}

		/**
		 * Returns true until setComplete has been called and every stored entry has been read.
		 * Before that it answers true even when next would return null, so a polling loop must
		 * allow for null entries.
		 */
		public boolean hasNext() {
			//test results done and no test results?
			if(isComplete && testResults == null) {
				return false;
			}
			
			//test results done and all entries consumed?
			if(isComplete && testResults != null && entryIndex >= testResults.size()) {
				return false;
			}
			
			//still processing results or more available
			return true;
		}

		/**
		 * Does nothing, so entries cannot be removed through the iterator.
		 */
		public void remove() {
			//not used
		}		
	}
}
