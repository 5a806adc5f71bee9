package com.renrevia.util.nlp;

import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.match.Range;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.request.Response;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.spellcheck.Correction;
import com.renrevia.spellcheck.SpellCheck;
import com.renrevia.spellcheck.SpellCheckException;
import com.renrevia.stringtable.StringTable;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;

import gnu.trove.THashSet;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Static helpers over annotated Sentences and discovery Responses. Most Sentence helpers print and
 * swallow annotation errors, returning whatever was built before the failure.
 */
public class DiscoveryUtilities
	{
	/**
	 * True when every non-stoplisted token in [start, end] begins uppercase and at least one
	 * non-stoplisted token outside the span begins lowercase. For tokens {"the", "Acme", "widget"}
	 * with span 1..1 this is true; with all tokens capitalised it is false. Every token must be
	 * non-empty because charAt(0) is read.
	 */
	public static boolean isUniquelyCapitalized(int start, int end, String[] tokens)
		{
		boolean downcasedNonStoplisted = false;
		boolean uppercaseConcept = true;

		for (int t = 0; t < tokens.length; t++)
			{
			String token = tokens[t];
			boolean stoplisted = Stoplist.isStoplisted(token);
			boolean uppercase = Character.isUpperCase(token.charAt(0));

			if (t >= start && t <= end)
				{
				// One lowercase content word inside the span decides the result, so the loop stops
				// without looking at later tokens.
				if (!stoplisted && !uppercase)
					{
					uppercaseConcept = false;
					break;
					}
				}

			else
				{
				if (!stoplisted && !uppercase)
					downcasedNonStoplisted = true;
				}
			}

		// A span covering the whole sentence has nothing outside to contrast with, so the outside
		// condition counts as met.
		if (start == 0 && end == tokens.length - 1)
			downcasedNonStoplisted = true;

		return downcasedNonStoplisted && uppercaseConcept;
		}

	/**
	 * Returns 0 both for a token the string table does not know and when any lookup fails, so
	 * callers cannot tell the two apart.
	 */
	public static int getDocumentFrequency(String token)
		{
		//get a handle on the UDS
		UnstructuredDataService UDS = Execution.context().getUDS();

		//initialize the document frequency to represent an unknown term
		int DF = 0;

		try
			{
			//lookup the underlying token identifier for the token
			int tokenID = ArchExecution.context().stringtable().indexOf(token, StringTable.TableType.TOKEN);

			//call getDocumentFrequency on the UDS instance for the token's underlying id
			//if the token was unknown (id <= 0), it will have a document frequency of 0
			if (tokenID > 0)
				DF = UDS.getDocumentFrequency(tokenID);
			}

		catch (Exception e)
			{
			e.printStackTrace();
			}

		return DF;
		}

	/**
	 * Uses a simpler tokenizer (based purely on Character.isLetterOrDigit() to count tokens in a hurry.  Should not be used when accuracy is essential.
	 * @param sentence		The sentence to be tokenized
	 * @return	the number of tokens found
	 */

	public static int getQuickTokenCount(String sentence)
		{
		// The count starts at 1, so an empty string gives 1. Each whitespace run adds one and each
		// punctuation character adds one. "a  b" gives 2 and "a, b" gives 3, because the comma and
		// the following space each add one.
		int quickTokenCount = 1;
		boolean inToken = true;

		for (int c = 0; c < sentence.length(); c++)
			{
			char ch = sentence.charAt(c);
			if (Character.isWhitespace(ch))
				{
				// Only the first whitespace of a run counts; inToken is reset by the next letter
				// or digit.
				if (inToken)
					quickTokenCount++;
				inToken = false;
				}

			else if (!Character.isLetterOrDigit(ch))
				{
				quickTokenCount++;
				}

			else
				{
				inToken = true;
				}
			}

		return quickTokenCount;
		}

	/**
	 * The result has one slot per sentence token. Slots with no STEM annotation stay null, and
	 * stems are placed in annotation order, not by token position.
	 */
	public static String[] getStemStrings(Sentence s)
		{
		String[] stemStrings = new String[s.size()];

		try
			{
			List stems = s.get(s.type("STEM"));

			if (stems != null)
				{
				for (int count = 0; count < stems.size(); count++)
					{
					Annotation stemAnnotation = (Annotation) stems.get(count);
					String stemString = (String) stemAnnotation.value;
					stemStrings[count] = stemString;
					}
				}
			}

		catch (SentenceException e)
			{
			e.printStackTrace();
			}

		return stemStrings;
		}

	/**
	 * gets the unknown tokens i.e. those that are neither covered by a concept nor labelled "skip"
	 * @param elements		the tokens to be checked
	 * @param s				the sentence that is being checked for unknowns
	 * @return					the list of unknowns (lower-cased)
	 */

	public static List getUnknowns(String[] elements, Sentence s)
		{
		// Duplicates are kept and null elements are skipped. elements is indexed against coverage
		// arrays sized from the sentence, so it must be no longer than the sentence.
		List unknown = new ArrayList();

		boolean[] conceptCovered = tokenCoverage("SYNSET", s);
		boolean[] stoplisted = getLabelCoverage("skip", s);

		for (int t = 0; t < elements.length; t++)
			{
			String element = elements[t];

			if (element != null)
				{
				element = element.toLowerCase();

				boolean known = conceptCovered[t] || stoplisted[t];

				if (!known)
					unknown.add(element);
				}
			}

		return unknown;
		}

	/**
	 * Checks for each position whether the stem or the token there is stoplisted
	 * @param stems	Array of stems to be checked
	 * @param tokens		Array of tokens to be checked
	 * @return				Array with true where the stem or the token is stoplisted, false otherwise.
	 */

	public static boolean[] getStoplistedValues(String[] stems, String[] tokens)
		{
		boolean[] stoplisted = new boolean[tokens.length];

		for (int t = 0; t < tokens.length; t++)
			{
			// Both arrays must be at least tokens.length long. A position counts as stoplisted if
			// either the stem or the surface token is.
			stoplisted[t] = (Stoplist.isStoplisted(stems[t]) || Stoplist.isStoplisted(tokens[t]));
			}

		return stoplisted;
		}

	/**
	 * Inclusive range. When start > end nothing is checked and the result is true.
	 */
	public boolean fullyCovered(int start, int end, boolean[] coverage)
		{
		boolean fullyCovered = true;
		for (int i = start; i <= end; i++)
			{
			if (!coverage[i])
				{
				fullyCovered = false;
				break;
				}
			}

		return fullyCovered;
		}

	public boolean[] conceptCoverage(Sentence s)
		{
		final boolean[] coverage = new boolean[s.tokens().length];

		for (int c = 0; c < s.tokens().length; c++)
			{
			coverage[c] = false;
			}

		try
			{
			final List concepts = s.get(s.type("SYNSET"));

			if (concepts != null)
				{
				for (int concept = 0; concept < concepts.size(); concept++)
					{
					final Annotation conceptAnnotation = (Annotation) concepts.get(concept);
					final int startConcept = conceptAnnotation.tokens[0];
					final int endConcept = conceptAnnotation.tokens[conceptAnnotation.tokens.length - 1];
					// Every index from the annotation's first token to its last is marked,
					// including any gap between them.
					for (int conceptToken = startConcept; conceptToken <= endConcept; conceptToken++)
						{
						coverage[conceptToken] = true;
						}
					}
				}
			}

		catch (SentenceException e)
			{
			e.printStackTrace();
			}
		return coverage;
		}

	/**
	 * Generates and returns a coverage array of all tokens covered by the given annotation type.
	 * @param type	Annotation type to be associated with this coverage array
	 * @param s		Sentence to be searched for annotations
	 * @return		The coverage array (a boolean for each token in the sentence with true meaning covered and false meaning not covered by the annotation
	 */

	public static boolean[] tokenCoverage(String type, Sentence s)
		{
		final boolean[] coverage = new boolean[s.tokens().length];

		for (int c = 0; c < s.tokens().length; c++)
			{
			coverage[c] = false;
			}

		try
			{
			final List annotations = s.get(s.type(type));

			if (annotations != null)
				{
				for (int currentAnnotation = 0; currentAnnotation < annotations.size(); currentAnnotation++)
					{
					final Annotation thisAnnotation = (Annotation) annotations.get(currentAnnotation);
					final int start = thisAnnotation.tokens[0];
					final int end = thisAnnotation.tokens[thisAnnotation.tokens.length - 1];
					// Coverage spans from the first to the last token of each annotation, so a
					// discontinuous annotation also covers the tokens between its parts.
					for (int token = start; token <= end; token++)
						{
						coverage[token] = true;
						}
					}
				}
			}

		catch (SentenceException e)
			{
			e.printStackTrace();
			}
		return coverage;
		}

	/**
	 * Calculates the total number of tokens covered by the given annotation type.
	 * @param type		type of the annotation provider to count the token coverage
	 * @param s			sentence to be checked
	 * @return			number of tokens covered
	 */

	public static int tokensCovered(String type, Sentence s)
		{
		final boolean[] coverage = tokenCoverage(type, s);
		int total = 0;
		for (int i = 0; i < coverage.length; i++)
			{
			if (coverage[i])
				total++;
			}

		return total;
		}

	public static boolean containsAVowel(String s)
		{
		for (int i = 0; i < s.length(); i++)
			{
			char ch = s.charAt(i);
			if ("aeiouy".indexOf(ch) >= 0)
				return true;
			}

		return false;
		}

	/**
	 * Only BRACKET annotations whose value is "NP", in any case, count. Annotations whose last
	 * token comes before their first are ignored.
	 */
	public static boolean[] getNPCoverage(Sentence s)
		{
		final boolean[] coverage = new boolean[s.size()];
		try
			{
			final List NPs = s.get(s.type("BRACKET"));
			if (NPs != null)
				{
				for (int i = 0; i < NPs.size(); i++)
					{
					final Annotation bracketAnnotation = (Annotation) NPs.get(i);
					final boolean NP = ((String) bracketAnnotation.value).equalsIgnoreCase("NP");
					if (NP)
						{
						final int start = bracketAnnotation.tokens[0];
						final int end = bracketAnnotation.tokens[bracketAnnotation.tokens.length - 1];
						if (end >= start)
							for (int t = start; t <= end; t++)
								{
								coverage[t] = true;
								}
						}
					}
				}
			}

		catch (Exception e)
			{
			e.printStackTrace();
			}

		return coverage;
		}

	/**
	 * Label matching ignores case. Any exception leaves the coverage marked so far.
	 */
	public static boolean[] getLabelCoverage(String label, Sentence s)
		{
		final boolean[] coverage = new boolean[s.size()];
		try
			{
			final List Labels = s.get(s.type("LABEL"));
			if (Labels != null)
				{
				for (int i = 0; i < Labels.size(); i++)
					{
					final Annotation labelAnnotation = (Annotation) Labels.get(i);
					final boolean labelled = ((String) labelAnnotation.value).equalsIgnoreCase(label);
					if (labelled)
						{
						final int start = labelAnnotation.tokens[0];
						final int end = labelAnnotation.tokens[labelAnnotation.tokens.length - 1];
						if (end >= start)
							for (int t = start; t <= end; t++)
								{
								coverage[t] = true;
								}
						}
					}
				}
			}

		catch (Exception e)
			{
			e.printStackTrace();
			}

		return coverage;
		}

	/**
	 * True as soon as one LABEL annotation matches, ignoring case. Token positions play no part.
	 */
	public static boolean hasLabel(String label, Sentence s)
		{
		boolean hasLabel = false;
		try
			{
			final List Labels = s.get(s.type("LABEL"));
			if (Labels != null)
				{
				for (int i = 0; i < Labels.size(); i++)
					{
					final Annotation labelAnnotation = (Annotation) Labels.get(i);
					if (((String) labelAnnotation.value).equalsIgnoreCase(label))
						{
						hasLabel = true;
						break;
						}
					}
				}
			}

		catch (Exception e)
			{
			e.printStackTrace();
			}

		return hasLabel;
		}

	/**
	 * Returns the tokens which are labelled with the given label
	 * @param label	Label we are interested in
	 * @param s		Sentence with labelled tokens
	 * @return		List of tokens which have the given label
	 */

	public List getLabelledTokens(String label, Sentence s)
		{
		final boolean[] coverage = getLabelCoverage(label, s);
		final String[] tokens = s.tokens();
		final List labelled = new ArrayList();

		for (int t = 0; t < coverage.length; t++)
			{
			if (coverage[t])
				{
				labelled.add(tokens[t]);
				}
			}
		return labelled;
		}
	/**
	 * Characters accepted before a final 's' as a possessive apostrophe. They are stored boxed, so
	 * lookups must use Character.
	 */
	static final Set _apostrophes = new THashSet();
	static
		{
		_apostrophes.add(new Character('\''));
		_apostrophes.add(new Character('?'));
		// right single quotation mark
		_apostrophes.add(new Character((char) Integer.parseInt("2019", 16)));
		// left single quotation mark
		_apostrophes.add(new Character((char) Integer.parseInt("2018", 16)));
		// single high-reversed-9 quotation mark
		_apostrophes.add(new Character((char) Integer.parseInt("201B", 16)));
		// modifier letter prime
		_apostrophes.add(new Character((char) Integer.parseInt("02B9", 16)));
		// combining acute accent
		_apostrophes.add(new Character((char) Integer.parseInt("0301", 16)));
		// acute accent
		_apostrophes.add(new Character((char) Integer.parseInt("00B4", 16)));
		_apostrophes.add(new Character('\u2019'));
		_apostrophes.add(new Character('\u2018'));
		_apostrophes.add(new Character('\u201b'));
		_apostrophes.add(new Character('\u0092'));
		}

	/**
	 * Needs more than two characters and a lowercase final 's'. "John's" is true; "'s" and
	 * "JOHN'S" are false.
	 */
	public static boolean hasPossessiveEnding(String s)
		{
		boolean possessive = false;

		if (s.length() > 2)
			{
			char last = s.charAt(s.length() - 1);
			if (last == 's')
				{
				Character secondLast = new Character(s.charAt(s.length() - 2));
				if (_apostrophes.contains(secondLast))
					possessive = true;
				}
			}

		return possessive;
		}

	/**
	 * Generates an array of booleans representing coverage of individual tokens by a matched concept in a Sentence
	 * @param s						Sentence to be checked
	 * @return						Array of booleans indicating which tokens are covered
	 */

	public static boolean[] getConceptCoverage(Sentence s)
		{
		// Uses the same first-to-last span rule as tokenCoverage with "SYNSET".
		boolean[] coverage = new boolean[s.tokens().length];
		int conceptAnnotationType = s.type("SYNSET");

		for (int c = 0; c < s.tokens().length; c++)
			coverage[c] = false;

		try
			{
			List concepts = s.get(conceptAnnotationType);

			if (concepts != null)
				{
				for (int concept = 0; concept < concepts.size(); concept++)
					{
					Annotation conceptAnnotation = (Annotation) concepts.get(concept);
					int startConcept = conceptAnnotation.tokens[0];
					int endConcept = conceptAnnotation.tokens[conceptAnnotation.tokens.length - 1];
					for (int conceptToken = startConcept; conceptToken <= endConcept; conceptToken++)
						{
						coverage[conceptToken] = true;
						}
					}
				}
			}

		catch (SentenceException e)
			{
			e.printStackTrace();
			}

		return coverage;
		}

	/**
	 * Gets a List of String matches from the Sentence
	 * @param s				Sentence containing matched concepts
	 * @return					List of match Strings (Concept names within the question)
	 */

	public static List getConceptNames(Sentence s)
		{
		// Names come in annotation order. A concept matched more than once appears more than once.
		final List conceptNames = new LinkedList();

		try
			{
			final int conceptAnnotationType = s.type("SYNSET");
			final List conceptList = s.get(conceptAnnotationType);

			if (conceptList != null)
				{
				for (int c = 0; c < conceptList.size(); c++)
					{
					final Annotation conceptAnnotation = (Annotation) conceptList.get(c);
					final Concept thisConcept = (Concept) conceptAnnotation.value;
					conceptNames.add(thisConcept.getName());
					}
				}
			}

		catch (Exception e)
			{
			e.printStackTrace();
			}

		return conceptNames;
		}

	/**
	 * Returns a flat array of conceptNames as Strings
	 * @param s		Sentence containing the matched concepts
	 * @return		Flat array of  concept names
	 */

	public static String[] getConceptNamesArray(Sentence s)
		{
		final List names = getConceptNames(s);
		final String[] nameStrings = new String[names.size()];

		for (int i = 0; i < names.size(); i++)
			nameStrings[i] = (String) names.get(i);

		return nameStrings;
		}

	/**
	 * Checks if the given Sentence contains a synset annotation with the given name
	 * @param s				Sentence annotated with synsets
	 * @param conceptName		name of concept of interest
	 * @return					if interesting synset is found, true, false otherwise
	 */

	public static boolean containsConcept(Sentence s, String conceptName)
		{
		boolean contains = false;

		try
			{
			final List conceptList = s.get(s.type("SYNSET"));
			if (conceptList != null)
				{
				for (int c = 0; c < conceptList.size(); c++)
					{
					final Annotation a = (Annotation) conceptList.get(c);
					final Concept concept = (Concept) a.value;
					final String name = concept.getName();

					// Comparison ignores case.
					if (name.equalsIgnoreCase(conceptName))
						{
						contains = true;
						break;
						}
					}
				}
			}

		catch (Exception e)
			{
			e.printStackTrace();
			}

		return contains;
		}

	/**
	 * Attempts to correct any token in the Sentence s which does not correspond to a known Concept.  Returns a String containing the corrected Sentence.
	 * @param s				Input Sentence
	 * @param sc				SpellCheck object
	 * @param language		Language of this sentence
	 * @param threshold		Threshold for spellchecker
	 * @return					Corrected sentence (String)
	 */

	public static String spellCorrect(Sentence s, SpellCheck sc, Language language, int threshold)
		{
		// Tokens covered by a concept are kept as they are; only the others go to the
		// spellchecker. The separator that follows each token is appended after it, so the
		// original spacing is rebuilt. If the spellchecker fails, the text corrected so far is
		// returned.
		String corrected = "";
		boolean[] conceptCoverage = getConceptCoverage(s);
		String[] tokens = s.tokens();

		try
			{
			for (int t = 0; t < tokens.length; t++)
				{
				String token = tokens[t];
				if (!conceptCoverage[t])
					{
					final Correction c = sc.getCorrection(language, token, threshold);
					token = c.getCorrection();
					}

				corrected += token;
				corrected += s.separator(t);
				}
			}

		catch (SpellCheckException e)
			{
			e.printStackTrace();
			}

		return corrected;
		}

	/**
	 * Retrieves the variable associated with the name in the Intent.Parameter and returns the portions of the sentence covered by the variable instantiation if they are instances of the rootConcept specified in the Parameter
	 * @param sentence		The Sentence from which the variable is instantiated
	 * @param intent			Intent containing the input parameters of interest
	 * @param vi				Variable instantiation associated with a processed Sentence
	 * @return					Set of ConceptNames which satisfy the root concept constraints.
	 * @throws SentenceException		Thrown on error accessing underlying Sentence data.
	 * @throws OntologyException		Thrown on error accessing underlying Ontology data.
	 */

	public static Set getConceptParameters(Sentence sentence, Intent intent, VariableInstantiation vi) throws SentenceException, OntologyException
		{
		// The result is a set, so a concept name reached through several ranges or parameters
		// appears once.
		final Set conceptParameters = new THashSet();
		final List parameters = intent.getParameters();

		final OntologyService ontology = Execution.context().ontology();

		// for each input parameter: get the values that satisfy the root

		if (parameters != null && parameters.size() > 0)
			for (int i = 0; i < parameters.size(); i++)
				{
				final Intent.Parameter param = (Intent.Parameter) parameters.get(i);
				final String var = param.getVariable();
				// vi.find must return a non-null set for every parameter variable whose root
				// resolves, since it is iterated without a check.
				final Set ranges = vi.find(var);
				final Concept root = (Concept) ontology.getData().lookup(2, param.getRootConcept());

				if (root != null)
					{
					final Iterator j = ranges.iterator();
					while (j.hasNext())
						{
						final Range range = (Range) j.next();
						// look up all concept annotations at this token
						List synsetAnntns = sentence.get(sentence.type("SYNSET"), range.start());

						if (synsetAnntns == null)
							continue;
						for (int k = 0; k < synsetAnntns.size(); k++)
							{
							final Annotation anntn = (Annotation) synsetAnntns.get(k);
							// Only SYNSET annotations starting at the range's first token with
							// exactly the same extent are considered; partial overlaps are
							// skipped.
							if (anntn.equalsRange(range))
								{
								final OntologyEntity e = (OntologyEntity) anntn.value;
								// The entity's name is kept only when the annotation's entity is a
								// descendant of root through ISA links.
								if (e.isDescendantOf(OntologyRelation.ISA, root))
									{
									conceptParameters.add(e.getName());
									}
								}
							}
						}
					}
				}

		return conceptParameters;
		}

	/**
	 * Finds the largest element in the array of integers given.
	 * @param vals		Array of integers with values.
	 * @return			The largest value found in the array.
	 */

	public static int getLargest(int[] vals)
		{
		// An empty array returns Integer.MIN_VALUE.
		int largest = Integer.MIN_VALUE;
		for (int i = 0; i < vals.length; i++)
			if (vals[i] > largest)
				largest = vals[i];

		return largest;
		}

	/**
	 * Finds the position of the largest element in the array of integers given.
	 * @param vals		Array of integers with values.
	 * @return			The position of the first largest value in the array, or -1 if none is found.
	 */

	public static int getLargestPos(int[] vals)
		{
		// Strict comparison keeps the first position of a tie. An empty array, or one holding only
		// Integer.MIN_VALUE, gives -1.
		int largest = Integer.MIN_VALUE;
		int lPos = -1;
		for (int i = 0; i < vals.length; i++)
			if (vals[i] > largest)
				{
				largest = vals[i];
				lPos = i;
				}

		return lPos;
		}

	/**
	 * Finds position of middle "weight" in array of integers given (weight = peak of weighted average)
	 * @param vals		Array of integers with values.
	 * @return			Position in array which has the middle "weight" value.
	 */

	public static int getMiddlePos(int[] vals)
		{
		// Returns the first index where the running sum reaches half the total, rounded down. For
		// {1, 2, 3, 4} the total is 10 and the half is 5; the sums 1, 3, 6 reach it at index 2. An
		// empty or all-zero array gives 0.
		int middlePos = 0;

		// first, tally the weight of this array of ints

		int total = 0;
		for (int i = 0; i < vals.length; i++)
			total += vals[i];

		// now, find the point in order at which half of this total has occurred

		int middle = total / 2;
		int halfTotal = 0;

		for (int i = 0; i < vals.length; i++)
			{
			halfTotal += vals[i];
			if (halfTotal >= middle)
				{
				middlePos = i;
				break;
				}
			}
		return middlePos;
		}

	/**
	 * Gets the list of URLs in a discovery Response
	 * @param r			Response generated from current query
	 * @return			List of URLs as Strings
	 */

	public static List getURLs(Response r)
		{
		List URLs = new ArrayList();

		// Response DOM Structure:
		// responses / purpose / answer / section / title (url attribute)

		List responses = r.children("responses");
		Iterator ri = responses.iterator();

		while (ri.hasNext())
			{
			Node response = (Node) ri.next();
			List purposes = response.children("purpose");
			Iterator pi = purposes.iterator();
			while (pi.hasNext())
				{
				Node purpose = (Node) pi.next();
				List answers = purpose.children("answer");
				// each contains a <section>
				Iterator ai = answers.iterator();
				while (ai.hasNext())
					{
					Node answer = (Node) ai.next();
					Node section = answer.child("section");
					Node title = section.child("title");
					// null clause should not occur but just in case
					if (title != null)
						{
						String url = title.getAttribute("url");
						URLs.add(url);
						}
					}
				}
			}

		return URLs;
		}

	/**
	 * Makes a list of HTML hyperlinks from the Response URLs
	 * @param r		The response object
	 * @return		List of HTML hyperlinks as Strings
	 */

	public static List getHTMLLinks(Response r)
		{
		List Links = new ArrayList();

		List responses = r.children("responses");
		Iterator ri = responses.iterator();

		while (ri.hasNext())
			{
			Node response = (Node) ri.next();
			List purposes = response.children("purpose");
			Iterator pi = purposes.iterator();
			while (pi.hasNext())
				{
				Node purpose = (Node) pi.next();
				List answers = purpose.children("answer");
				// each contains a <section>
				Iterator ai = answers.iterator();
				while (ai.hasNext())
					{
					Node answer = (Node) ai.next();
					Node section = answer.child("section");
					Node title = section.child("title");

					String titleText = "TITLE UNAVAILABLE";
					String url = "URL UNAVAILABLE";

					if (title == null)
						{
						System.out.println("Failed to find title in response:\n"+r.getText());
						}

					else
						{
						url = title.getAttribute("url");
						Node snippet = title.child("snippet");
						titleText = snippet.getText();
						}

					// A placeholder or any URL not starting with "http" produces escaped plain
					// text instead of a link. Both parts of a link are escaped before being placed
					// inside the markup.
					boolean validURL = url.startsWith("http");
					if (validURL)
						{
						String HTMLLink = "<a href=\"" + escapeHTML(url) + "\">" + escapeHTML(titleText) + "</a>";
						Links.add(HTMLLink);
						}
						else Links.add(escapeHTML(titleText));
					}
				}
			}

		return Links;
		}

	/**
	 * Null becomes the empty string. Escapes the five characters that matter in HTML text and in
	 * double-quoted attributes.
	 */
	private static String escapeHTML(String text)
		{
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
			{
			char ch = text.charAt(i);
			switch (ch)
				{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
				}
			}
		return sb.toString();
		}

	/**
	 * Gets a list of directory paths from the given full path: for each path separator after the protocol,
	 * the path up to and including that separator followed by "*".
	 * @param fullPath	Full path String given by the URL
	 * @return			List of directory paths in the String
	 */

	public static List getDirectories(String fullPath)
		{
		List directories = new ArrayList();
		int start = 0;

		if (fullPath.startsWith("http://"))
			start += ("http://".length() + 1);
		else if (fullPath.startsWith("https://"))
			start += ("https://".length() + 1);

		for (int i = start; i < fullPath.length(); i++)
			{
			char c = fullPath.charAt(i);
			if (c == '/' || c == '\\')
				{
				String dirPath = fullPath.substring(0, i + 1) + "*";
				directories.add(dirPath);
				}
			}

		return directories;
		}

	/**
	 * Gets a list of directory paths from the given full paths, as produced by getDirectories(String) for each of them.
	 * @param fullPaths	Full path Strings given by the URLs
	 * @return			List of directory paths in the Strings
	 */

	public static List getDirectories(List fullPaths)
		{
		// Entries from all paths are concatenated in order and duplicates are not removed.
		List directories = new ArrayList();

		Iterator i = fullPaths.iterator();
		while (i.hasNext())
			{
			String fullPath = (String) i.next();
			List pathDirs = getDirectories(fullPath);
			Iterator d = pathDirs.iterator();
			while (d.hasNext())
				{
				String dir = (String) d.next();
				directories.add(dir);
				}
			}
		return directories;
		}

	/**
	 * Gets a list of directories from the URLs of a response
	 * @param r		Response object e.g. "response"
	 * @return			List of directory paths
	 */

	public static List getDirectories(Response r)
		{
		List URLs = getURLs(r);
		return getDirectories(URLs);
		}

	/**
	 * Gets the collection names from the answers of the given response
	 */

	public static List getCollectionNames(Response r)
		{
		List collectionNames = new ArrayList();

		List responses = r.children("responses");
		Iterator ri = responses.iterator();

		while (ri.hasNext())
			{
			Node response = (Node) ri.next();
			List purposes = response.children("purpose");
			Iterator pi = purposes.iterator();
			while (pi.hasNext())
				{
				Node purpose = (Node) pi.next();
				List answers = purpose.children("answer");
				Iterator ai = answers.iterator();
				while (ai.hasNext())
					{
					Node answer = (Node) ai.next();
					// The attribute value is added as returned, so missing attributes show up in
					// the list in answer order.
					String collectionName = answer.getAttribute("collectionName");
					collectionNames.add(collectionName);
					}
				}
			}

		return collectionNames;
		}

	/**
	 * Gets a list of Calendar objects representing the date/time the resource was crawled
	 * @param r				Response object
	 * @return				List of crawl Calendar objects inside the response
	 */

	public static List getCrawlTimes(Response r)
		{
		List crawlTimes = new ArrayList();

		List responses = r.children("responses");
		Iterator ri = responses.iterator();

		while (ri.hasNext())
			{
			Node response = (Node) ri.next();
			List purposes = response.children("purpose");
			Iterator pi = purposes.iterator();
			while (pi.hasNext())
				{
				Node purpose = (Node) pi.next();
				List answers = purpose.children("answer");
				Iterator ai = answers.iterator();
				while (ai.hasNext())
					{
					Node answer = (Node) ai.next();
					Node timestamp = answer.child("timestamp");

					// Starts from the current time, so the millisecond field is left unchanged.
					// Calendar.MONTH counts from 0 and the hour is written as HOUR_OF_DAY; the
					// parsed numbers are stored in them as given.
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, Integer.parseInt(timestamp.child("year").getText()));
					c.set(Calendar.MONTH, Integer.parseInt(timestamp.child("month").getText()));
					c.set(Calendar.DATE, Integer.parseInt(timestamp.child("date").getText()));
					c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timestamp.child("hour").getText()));
					c.set(Calendar.MINUTE, Integer.parseInt(timestamp.child("minute").getText()));
					c.set(Calendar.SECOND, Integer.parseInt(timestamp.child("second").getText()));

					crawlTimes.add(c);
					}
				}
			}

		return crawlTimes;
		}

	/**
	 * Gets the avg. age of a list of Calendars
	 * @param times		List of Calendar objects
	 * @return				Avg. age in ms between the current time and the List of Calendar objects
	 */

	public static long getAverageAge(List<Calendar> times)
		{
		long total = 0;

		Iterator i = times.iterator();
		while (i.hasNext())
			{
			Calendar c = (Calendar) i.next();
			System.out.println("Averaging crawltime of "+c.getTime().toString());
			long age = (System.currentTimeMillis() - c.getTimeInMillis());
			total += age;
			}

		// An empty list makes this integer division throw ArithmeticException. Ages are measured
		// against a fresh clock reading for each entry.
		long avg = total / times.size();
		System.out.println("\nAverage ms since crawl: " + avg);
		System.out.println("\nin days: " + (avg / 1000 / 60 / 60 / 24));
		return avg;
		}

	/**
	 * Gets a list of Double objects representing the scores for the given response.
	 * @param r			response object
	 * @return				List of Double objects which represent scores
	 */

	public static List getScores(Response r)
		{
		List scores = new ArrayList();
		List responses = r.children("responses");
		Iterator ri = responses.iterator();

		while (ri.hasNext())
			{
			Node response = (Node) ri.next();
			List purposes = response.children("purpose");

			Iterator pi = purposes.iterator();
			while (pi.hasNext())
				{
				Node purpose = (Node) pi.next();
				List answers = purpose.children("answer");
				Iterator ai = answers.iterator();
				while (ai.hasNext())
					{
					Node answer = (Node) ai.next();
					String scoreString = answer.getAttribute("score");
					// A missing or non-numeric score attribute throws NumberFormatException and
					// stops the whole collection.
					Double score = new Double(scoreString);
					scores.add(score);
					}
				}
			}

		return scores;
		}

	/**
	 * Gets the avg. score of a list of Double Objects
	 * @param scores		List of Double objects to be averaged
	 * @return				Average of the scores found in the List.
	 */

	public static double calculateAverageScore(List scores)
		{
		double sum = 0;

		Iterator i = scores.iterator();
		while (i.hasNext())
			{
			Double score = (Double) i.next();

			sum += score.doubleValue();
			}

		// An empty list gives 0.0 / 0.0, which is NaN.
		double average = sum / (double) scores.size();
		return average;
		}
	
	/**
	 * If CPU time is supported, returns the current thread's CPU time.  Otherwise, reports this and returns system time.
	 */
	public static long getCurrentCPUTime()
	{
		// The two branches return different units: thread CPU time in nanoseconds, or wall-clock
		// milliseconds. Callers must not mix values taken on different branches.
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		if (bean.isCurrentThreadCpuTimeSupported())
			return bean.getCurrentThreadCpuTime();
		System.err.println("CPU time is unaailable.  Using wall clock time instead.");
		return System.currentTimeMillis();
	}		
	
}
