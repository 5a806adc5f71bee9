package com.renrevia.match.vil.expressions;

import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.infra.Execution;
import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILDataPermuter;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

///////////////////////////////////////////////////////////////////
/**
 *  An alias expression.  Combines items into semantic groups.
 *  All items from one group are grouped together into one.
 *
 */
public class AliasExpression extends VILExpression {
	
	// name of this expression
	private static final String _DEFAULT_NAME = "alias";
	
	// arguments
	private static final String _LIST = "list";
	private static final String _CASESENSITIVE = "casesensitive";
	private static final String _PREFIX = "prefix";
	private static final String _REPLACE = "replace";	
	private static final String _KEYOUTPUT = "keyoutonly";	
	private static final String _INHERIT = "inherit";

	// valid, required, and default keys
	private static final String[] _VALIDKEYS = 
		new String[] { _LIST, _CASESENSITIVE, _PREFIX, _REPLACE, _KEYOUTPUT, _INHERIT };
	/**
	 * With no required keys, a missing list argument is caught in evaluateSelf rather than by the
	 * base class.
	 */
	private static final String[] _REQUIREDKEYS = 
		null;
	/**
	 * The third row carries two key/value pairs, so replace defaults to true and keyoutonly to
	 * false.
	 */
	private static final String[][] _DEFAULTS = 
		new String[][] {{ _CASESENSITIVE, Boolean.toString(false) },
						{ _INHERIT, Boolean.toString(false) },
						{ _REPLACE, Boolean.toString(true), _KEYOUTPUT, Boolean.toString(false) }};
	@Override
	protected String[] getValidKeys() {	return _VALIDKEYS; }
	@Override
	protected String[] getRequiredKeys() {	return _REQUIREDKEYS; }
	@Override
	protected String[][] getDefaultSettings() {	return _DEFAULTS; }

	
	/**
	 * creates an empty new expression
	 */
	public AliasExpression() {
		super(_DEFAULT_NAME);
	}
	
	
	/*
	 * <p>Alias expression.  Identifies regex matches and replaces them if a replacement
	 * exists in the aliases for the alias list specified.</p>
	 * 
	 * <p>Alias Expression Keywords:
	 *    <ul><li><b>list</b> The label in the alias list holding the aliases.</li>
	 *        <li><b>casesensitive</b> Whether or not to respect case in the matches.</li>
	 *        <li><b>prefix</b> The prefix to use on aliased items.</li>
	 *        <li><b>replace</b> Whether to replace the text with the alias, or keep the original text.</li>
	 *        <li><b>keyoutonly</b> Whether to output only the keys of the alias list.</li>
	 *        <li><b>inherit</b> Whether to also look up aliases of a concept's parents.</li>
	 *    </ul>  
	 * 
	 */
	@Override
	protected void evaluateSelf(VILData data, boolean onlyAdditive) throws VILException {
		
		// reset this static variable for every execution
		ALIAS_LIST_NOTFOUND = false;
		
		// determine list
		String listName = getArgument(_LIST);
		// No default exists for list, so a null here means the argument was never given.
		if (listName == null) {
			throw new VILException("CANONLYHAVEONEKEYWORD1", getName());
		}
		
		// try to get alias list
		AliasList alistTmp = null;
		Exception exc = null;
		try {
			// A null list is a soft miss: the static flag is set and the data is left untouched,
			// unlike an exception, which is rethrown below.
			alistTmp = Execution.context().rules().getAliasListByName(listName);
			if (alistTmp == null) {
				ALIAS_LIST_NOTFOUND = true;
				return;
			}
		} catch (Exception e) {
			exc = e;			
		}
		// if no alias list, throw an error for this expression
		if (alistTmp == null) {
			throw new VILException("ERROREGETTINGALIASESFORALIASEXPRESSION1", listName, exc);
		}

		// any error during the data processing below is wrapped in a single evaluation error
		try {
			// evaluate self with a list
			evaluateListSelf(data, alistTmp);
		} catch (Exception e) {
			throw new VILException("ERROREVALUATINGEXPRESSION1", getName(), e);
		}
	}
	
	/*
	 * returns all the keys in an alias list
	 */
	private Set getAllKeys(AliasList aliases) {
		// The union of labels, words and variables; duplicates across the three sets collapse into
		// one entry.
		Set results = new HashSet();
		Set labels = aliases.getLabels(); 
		Set words = aliases.getWords();
		Set vars = aliases.getVariables();
		results.addAll(labels);
		results.addAll(words);
		results.addAll(vars);
		return results;
	}
	
	/*
	 * static flag used to mark when an alias list wasn't found.
	 */
	public static boolean ALIAS_LIST_NOTFOUND = false;

	
	/**
	 * Perform the alias operation on this phrase.
	 * @param data The VILData to evaluate.
	 * @param aliases The alias list to use for evaluation.
	 * @throws VILException If there was a problem executing the expression.
	 * @throws SentenceException If there was a problem with the sentence processing.
	 * @throws OntologyException If there was a problem getting ontology items.
	 */	
	private void evaluateListSelf(VILData data, AliasList aliases) throws VILException, com.renrevia.nlp.SentenceException, OntologyException {
		

		// get arguments
		int len = data.size();
		String prefix = getArgument(_PREFIX);
		boolean replaceWithAlias = getBooleanArgument(_REPLACE);
		boolean keyoutput = getBooleanArgument(_KEYOUTPUT);

		// special flagging to add all of the keys to this VILData
		if (keyoutput) {
			// Key output discards the whole input span and replaces it with every key, ignoring
			// allowedToSet.
			data.setToNull(0,len-1);
			data.addAll(getAllKeys(aliases));			
			return;			
		}
		
		// if not allowed to set this part of data, just return
		if (!data.allowedToSet(0)) {
			return;
		}
		
		
		// get permutations to the phrase and NULL out the entire data area
		List perms = VILDataPermuter.generatePermutations(data);
		// The data is nulled before the null check, so a null permutation list still leaves the
		// span cleared.
		data.setToNull(0,data.size()-1);
		if (perms == null) {
			return;
		}
		
		// for all permutations
		int permLen = perms.size();
		// Marks token positions already claimed, so an alias span never overlaps an earlier one;
		// permutation order decides which span wins.
		BitSet converted = new BitSet();
		for (int i=0;i<permLen;i++) {
			VILDataPermuter.Permutation perm = (VILDataPermuter.Permutation)perms.get(i);
			
			// skip spans that are already converted or not allowed to be set
			int start = perm.getStart();
			int end = perm.getEnd();
			// BitSet.get(from,to) excludes "to", hence end+1 to include the last token.
			if ((!(converted.get(start,end+1)).isEmpty())||(!data.allowedToSet(start))) {
				continue;
			}
			
			// skip if something exists here before adding
			if (data.getCurrentValue(start) != null) {
				continue;
			}
			
			// get the replacement
			String replacement = getReplacement(data,perm,aliases);
			if (replacement != null) {
				
				// if not replacing, keep the original text, else optionally join original and alias with the prefix
				if (!replaceWithAlias) {
					// With replace off, a matched span keeps its own text; only its presence in
					// the list matters.
					replacement = perm.toString();
				}
				else if (prefix != null) {
					// With prefix "_" the text "new york" and alias "NY" give "new york_NY".
					replacement = perm.toString() + prefix + replacement;
				}
				
				// change this area
				converted.set(start,end+1);
				data.setValue(start, replacement);
			}
		}		
	}

	/*
	 * Gets a replacement String for this permutation based on the passed
	 * alias list as well as the current data and current space.
	 */
	private String getReplacement(VILData data, VILDataPermuter.Permutation perm, AliasList aliases) throws SentenceException, OntologyException {

		boolean caseSensitive = getBooleanArgument(_CASESENSITIVE);
		// Permutation offsets are relative to the data; adding the sentence ID of position 0 maps
		// them to sentence token indexes. An ID of -1 means no sentence position, and only the
		// plain word lookup is tried.
		int id = data.getID(0);
		int start = perm.getStart() + id;
		int end =  perm.getEnd() + id;
		
		// try to get a match based on variables
		Sentence sent = data.getSentence();
		// Lookup order is variables, then concepts, then words, then a stemmed word; the first hit
		// wins.
		if ((id != -1) && (aliases.getNumVariables() > 0)) {
			List vars = sent.get(sent.type("LABEL"),start);
			if (vars != null) {
				int size = vars.size();
				for (int i=0; i < size; i++) {
					
					// if this value matches the perm
					Annotation a = (Annotation)vars.get(i);
					// Only an annotation covering exactly the span, first and last token alike,
					// counts.
					if ((a.tokens[0] == start) && (a.tokens[a.tokens.length - 1] == end)) {

						// find the short version of this string
						String label = "#" + (String)a.value;
						String result = aliases.getVariableAlias(label,caseSensitive);
						
						// return result if found...
						if (result != null) {
							return result;
						}
					}
				}
			}
		}
		
		// try to get a match based on entities
		if ((id != -1) && (aliases.getNumLabels() > 0)) {
			List entities = sent.get(sent.type("SYNSET"),start);
			if (entities != null) {
				int size = entities.size();
				for (int i=0; i < size; i++) {
					
					// if this value matches the perm
					Annotation a = (Annotation)entities.get(i);
					if (a.tokens[0] == start && a.tokens[a.tokens.length - 1] == end) {
						
						// try to find an alias, or an alias for any of the entity's parents
						String replace = getReplacement((Concept)a.value, aliases, caseSensitive);
						if (replace != null) {
							return replace;
						}							
					}
				}
			}
		}

		// try to get one based on keys
		String key = perm.toString();
		// The span's text is tried as a word key before any stemming.
		String replacement = aliases.getWordAlias(key,caseSensitive);
		
		// see if using a stem
		if (id != -1 && replacement == null) {

			// get the string with the last word replaced with the stem
			StringBuffer buf = new StringBuffer();
			List permValues = perm.getList();
			int len = permValues.size();
			// An empty permutation has no last word to stem, so there is nothing to look up.
			if (len == 0) {
				return null;
			}
			for (int i=0; i < len - 1; i++) {
				if (buf.length() > 0) {
					buf.append(' ');
				}
				buf.append(permValues.get(i));
			}
			String lastword = (String)permValues.get(len-1);
			// Lowercasing only the last word keeps the substring test below case-blind when case
			// is ignored.
			if (!caseSensitive) {
				lastword = lastword.toLowerCase();
			}

			// get the stem in the sentence
			int stemType = sent.type("STEM");
			// The stem is read at the span's last token, the word being replaced.
			List l = sent.get(stemType,end);
			if ((l != null) && (l.size() > 0)) {
				String stem = (String)((Annotation)l.get(0)).value;
				
				// if stem detected and applicable to this alias (i.e. stem is part last word)
				if (lastword.indexOf(stem) >= 0) {
					// now build a string with stem for last word
					if (buf.length() > 0) {
						buf.append(' ');
					}
					buf.append(stem);
					String stemmedKey = buf.toString();
					// try access using stemmed word instead
					replacement = aliases.getWordAlias(stemmedKey,caseSensitive);							
				}
			}
		}
		
		return replacement;
	}

	/*
	 * Performs a recursive search to get the lowest-level replacement for a 
	 * given entity, if possible given the alias list and the current concept node.
	 * The search is depth-first stopping when an alias at any level is found.  Returns
	 * null if none found.  Doesn't care about matching and is based purely on ontology
	 * structure.
	 */
	private String getReplacement(Concept entity, AliasList aliases, boolean caseSensitive) throws OntologyException {
		// try to get replacement for this entity directly
		String concept = entity.getName();
		// Concept aliases are keyed as the name in angle brackets.
		concept = '<' + concept + '>';
		String result = aliases.getLabelAlias(concept,caseSensitive);
		if (result != null) {
			return result;
		}
		
		// try to get replacements for all of its parents, if asked to
		if (getBooleanArgument(_INHERIT)) {
			// Parents are searched depth-first in collection order; the first ancestor with an
			// alias wins.
			Collection parents = entity.getHasTypes();
			Iterator i = parents.iterator();
			while (i.hasNext()) {
				result = getReplacement((Concept)i.next(), aliases,caseSensitive);
				if (result != null) {
					return result;
				}
			}
		}
		return null;		
	}	
	
	
}
