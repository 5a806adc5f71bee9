package com.renrevia.match.vil.expressions;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;

import gnu.trove.THashSet;

import java.util.Iterator;
import java.util.List;

///////////////////////////////////////////////////////////////////
/**
 *  The inherit expression takes the values of the search components and 
 *  outputs them to the vildata.
 *
 */
public class InheritExpression extends VILExpression {
	
	// name of this expression
	private static final String _DEFAULT_NAME = "inherit";
	
	// arguments
	private static final String _SCORE = "score";
	private static final String _SEP = "sep";
	private static final String _EXACT = "exact";
	public static final String _TYPE = "type";
	public static final String _SUBTYPE = "subtype";
	public static final String _NODUPS = "nodups";

	// default score
	private static final int _DEFAULTSCORE = 0;
	
	// valid and required keys
	private static final String[] _VALIDKEYS = 
		new String[] { _SCORE, _SEP, _EXACT, _TYPE, _SUBTYPE, _NODUPS };
	private static final String[] _REQUIREDKEYS = 
		null;
	private static final String[][] _DEFAULTS = 
		new String[][] { { _SCORE, Integer.toString(_DEFAULTSCORE) },
			{ _NODUPS, Boolean.toString(false) },
			{ _SEP, "" },{ _EXACT, Boolean.toString(false) } };
	@Override
	protected String[] getValidKeys() {	return _VALIDKEYS; }
	@Override
	protected String[] getRequiredKeys() {	return _REQUIREDKEYS; }
	@Override
	protected String[][] getDefaultSettings() {	return _DEFAULTS; }

	
	/**
	 * creates an empty new expression
	 */
	public InheritExpression() {
		super(_DEFAULT_NAME);
	}
	
	
	/*
	 * Performs the set of the content into the data.  All of the values
	 * are applied at once.
	 */
	@Override
	protected void evaluateSelf(VILData data, boolean onlyAdditive) throws VILException {


		try {
			
			// get scores
			int min = 0;
			// Min and max of zero mean no score filter; every entry is taken.
			int max = 0;
			String score = getArgument(_SCORE);
			if (score != null) {
				int dash = score.indexOf('-');
				// A dash after the first character reads as a range, "2-5" giving min 2 and max 5;
				// a leading dash such as "-3" is read as a single integer instead.
				if (dash > 0) {
					String minString = score.substring(0,dash).trim();
					String maxString = score.substring(dash+1).trim();
					min = Integer.parseInt(minString);
					max = Integer.parseInt(maxString);
				}
				else {
					// A single value makes min and max equal, so only entries scoring exactly that
					// pass.
					min = max = getIntegerArgument(_SCORE,_DEFAULTSCORE);
				}
			}
			String sep = getArgument(_SEP);
			boolean exact = getBooleanArgument(_EXACT);
			boolean nodups = getBooleanArgument(_NODUPS);
			String type = getArgument(_TYPE);
			String subtype = getArgument(_SUBTYPE);
			
							
			int size = data.size();
			if (size == 0) {
				log(1, "NOSENTENCEINDEXESFOUND");  // label : Problem: no sentence indexes found for search components
				return;
			}
			
			// complain if there is no sentence
			Sentence sent = data.getSentence();
			if (sent == null) {
				log(1, "NOSENTENCEFOUND");  // label : Problem: no sentence found for this data object
				return;
			}
			
			// if no valid indexes, complain and die
			int start = data.getID(0);
			int end = data.getID(data.size()-1);
			// Both ends must map to sentence tokens, as the loop walks sentence positions
			// start..end.
			if ((start < 0) || (end < 0)) {
				log(1, "NOSENTENCEINDEXESFOUND");  // label : Problem: no sentence indexes found for search components
				return;
			}
			
			// create duplication set
			THashSet dupset = null;
			if (nodups) {
				dupset = new THashSet();
			}
			
			// look for search component / search component index
			int scID = sent.type("SEARCHCOMPONENT");

			// for each token within this range
			for (int t=start ; t<=end; t++) {
				
				// check to make sure we're allowed to change this
				int indexInData = t - start;
				if (!data.allowedToSet(indexInData)) {
					continue;
				}
				
				// all annotations at this location
				List annotations = sent.get(scID,t);
				
				// if no matches, just set value
				if (annotations == null) {
					// With no annotation at this token the value is cleared; note this passes the
					// sentence token t, not indexInData.
					data.setValue(null,t);
				}
				
				// else if matches, set to best value and do the actual setting
				else {
					
					// if annotations overlap, choose the one with the best last token (i.e. the longest string)
					// and concatenate all annotations to come to the end at that point.
					int biggestEnd = -1;
					StringBuffer bufValue = new StringBuffer();
					int size2 = annotations.size();
					for (int it=0;it<size2;it++) {
						Annotation ann = (Annotation)annotations.get(it);
						int[] toks = ann.tokens;
						if (toks == null) {
							continue;
						}
						int first = toks[0];
						int last = toks[toks.length-1];
						
						// handle the match, either exact or inexact
						boolean foundExactAnnotation = ((first == start) && (last == end));
						boolean foundGoodAnnotation = ((first == t) && (last <= end));
						if ((!exact || foundExactAnnotation) && (exact || foundGoodAnnotation)) {

							// also get the search component
							SearchComponent sc = (SearchComponent)ann.value;
							
							// if not the correct type or subtype, skip
							if ((type != null) && (!type.equals(sc.getType().getName()))) {
								continue;
							}
							if ((subtype != null) && (!subtype.equals(sc.getSubType().getName()))) {
								continue;
							}
							
							// get the entries of the search component
							List entries = sc.getEntries();
							
							// if has entries
							if (entries != null) {
								
								// for each entry, add to this area
								Iterator it2 = entries.iterator();
								int entryCount = 0;
								while (it2.hasNext()) {									
									
									// if both are zero, then there is no range, take all
									if ((min == 0) && (max == 0)) {
										// do nothing
									}
									
									// if the score range doesn't contain, skip
									else {
										// Entry scores are looked up by position, so entryCount
										// must advance on every path, including skips.
										int scScore = sc.getImportance().nthScore(entryCount);
										if ((scScore < min) || (scScore > max)) {
											// The skipped entry is still consumed to keep the
											// iterator and entryCount aligned.
											it2.next();
											entryCount++;
											continue;
										}
										
									}

									// get entry
									String entry = ((String)it2.next()).trim();

									// if empty, just skip it
									if (entry.equals("")) {
										entryCount++;
										continue;										
									}

									// skip if nodup and there's a duplication here
									if (nodups && dupset.contains(entry)) {
										entryCount++;
										continue;
									}
									
									
									// store it
									if (last > biggestEnd) {
										biggestEnd = last;
									}
									if (bufValue.length() > 0) {
										// The separator defaults to empty, so entries are joined
										// with nothing between them.
										bufValue.append(sep);
									}
									bufValue.append(entry);
									if (nodups) {
										dupset.add(entry);
									}
									entryCount++;
								}
							}
						}
					}
					
					// if they've found something, set it, else just set it to null
					if (bufValue.length() > 0) {
						// The joined value covers tokens t..biggestEnd, letting one data position
						// stand for a longer span.
						data.setValue(indexInData,bufValue.toString(),t,biggestEnd);	
					}
					else {
						data.setValue(null,t);
					}
				}
			}
		} catch (Exception e) {
			throw new VILException("ERROREVALUATINGEXPRESSION1",getName(),e);
		}
	}
}
