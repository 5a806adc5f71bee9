/*
 * Callback interface for observing a scoring run. Listeners are notified when a query is created,
 * when scoring begins, when candidates are selected in a named pass, when property sets are
 * reported and when scoring completes. CandidateEvent carries a candidate list together with its
 * pass name and elapsed time. PropertiesEvent collects labeled key-value pairs. Adapter implements
 * every callback as a no-op, so a listener can override only the callbacks it needs.
 */
package com.renrevia.retrieve.index.impl.scoring;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public interface ScoringDebugListener 
{
	/**
	 * Pass names and property labels meant to be carried by getScoringPass or getLabel.
	 */
	static final String CANDIDATE_PASS = "CandidateSelection";
	static final String FIRST_PASS = "FirstScoringPass";
	static final String SECOND_PASS = "SecondScoringPass";
	static final String THIRD_PASS = "ThirdScoringPass";
	static final String SCORING_PROPS = "ScoringParameters";
	static final String TIMING_PROPS = "TimingResults";

	void scoringQueryCreated(ScoringEvent e);
	void scoringBegun(ScoringEvent e);
	void scoringCandidatesSelected(CandidateEvent e);
	void scoringProperties(PropertiesEvent e);
	void scoringComplete(ScoringEvent e);
	
	public static class ScoringEvent extends EventObject
	{
		private static final long serialVersionUID = 8100L;

		public ScoringEvent(Object source)
		{
			super(source);
		}
	}

	public static class CandidateEvent extends ScoringEvent
	{
		private static final long serialVersionUID = 8100L;

		List candidates;
		String scoringPass;
		long elapsedTime;

		public CandidateEvent(List candidates, String scoringPass, Object source, long elapsedTime)
		{
			super(source);

			this.candidates = candidates;
			this.scoringPass = scoringPass;
			this.elapsedTime = elapsedTime;
		}

		public List getCandidates() { return candidates; }
		public String getScoringPass() { return scoringPass; }
		public long getElapsedTime() { return elapsedTime; }
	}

	public static class PropertiesEvent extends ScoringEvent
	{
		private static final long serialVersionUID = 8100L;

		Map properties;
		String label;

		public PropertiesEvent(Object source, String label)
		{
			super(source);

			this.label = label;
			// A TreeMap keeps properties sorted by key, so every key given to put must be
			// comparable with the others.
			this.properties = new TreeMap();
		}

		public String getLabel() { return label; }
		public void put(Object key, Object value) { properties.put(key, value); }
		public Map getProperties() { return properties; }
	}

	public static class Adapter implements ScoringDebugListener
	{
		public void scoringQueryCreated(ScoringEvent e) { }
		public void scoringBegun(ScoringEvent e) { }
		public void scoringCandidatesSelected(CandidateEvent e) { }
		public void scoringProperties(PropertiesEvent e) { }
		public void scoringComplete(ScoringEvent e) { }
	}
}
