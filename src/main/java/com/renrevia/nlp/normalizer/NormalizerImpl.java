package com.renrevia.nlp.normalizer;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.util.Containers;
import com.renrevia.util.i18n.Language;

import gnu.trove.TIntIntHashMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * Normalizes words - replacing configured characters with their canonical forms.
 */
public class NormalizerImpl implements Normalizer, ILogConstants, ISentenceConstants {
	static {
		String version = "$Id: NormalizerImpl.java 42649 2012-06-18 16:26:55Z author.two@example.com $";
	}

	private static final String mapKey = "normalizeChar";
	private static final String maxTokKey = "maxTokenSize";

	private TIntIntHashMap original = null;
	private String[] normalized = null;
	private int maxTokenSize = 128;

	//	Used in checkNormalizeIMLExpr
	private Pattern imlRegexPattern = null;

	/***
	 * Create the normalizer.
	 */
	@SuppressWarnings("unchecked")
	public NormalizerImpl(Map values) {
		// With no "normalizeChar" map, original stays null and every normalize call returns its
		// input unchanged.
		Map map = (Map)values.get(mapKey);

		if (map == null) return;

		Set keys = map.keySet();
		original 			    = new TIntIntHashMap(keys.size());
		normalized = new String[keys.size()];
		int i = 0;

		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = (String)it.next();
			if (key == null || key.length() != 1) {
				// presumably, this shouldn't happen---
				// we expect keys to be a single character
				Execution.context().log().event(1,"NLP_NORMALIZER_INIT_WARN",key);
				continue;
			}
			String value = (String)map.get(key);

			char c = key.charAt(0);
			// Each single-character key maps to a slot in normalized; slots of skipped keys stay
			// null at the end of the array.
			original.put((int)c, i);
			normalized[i++] = value;
		}

		// "maxTokenSize" must hold an Integer; without it tokens are cut at 128 characters.
		Integer max = (Integer)values.get(maxTokKey);
		if (max != null ) {
			maxTokenSize = max.intValue();
		}
	}

	/***
	 * Normalize a sentence.
	 * @param target the sentence to normalize, updated with normalization results.
	 */
	public void normalize(Sentence target) throws NormalizerException {
		String[] tokens = target.tokens();
		// Tokens are truncated before normalizing so the sentence's tokens and normalized tokens
		// keep the same lengths.
		String[] newTokens = checkTokenSize(tokens);
		
		if (newTokens != null) {
			target.setTokens(newTokens);
			tokens = newTokens;
		}
		
		target.setNormalizedTokens(normalize(tokens));
	}

	/***
	 * Normalize words in a sequence.
	 * @param words the words to normalize.
	 * @return the normalized words.
	 */
	public String[] normalize(String[] words) throws NormalizerException {
		if (original == null || words == null) return words;

		String[] result = null;
		String orig = null;
		String norm = null;
		for (int i = 0; i < words.length; i++) {
			orig = words[i];
			norm = normalize(orig);

			// The copy is made only when the first change appears, so an unchanged sentence
			// allocates no array and words is returned itself.
			if (result == null && norm != null) {
				// first normalization in this sentence
				// get an array to hold normalized words
				result = getArray(words, i);
			}

			if (result != null) {
				if (norm != null) {
					result[i] = norm;
				} else {
					result[i] = orig;
				}
			}
		}

		if (result == null) {
			return words;
		} else {
			return result;
		}
	}

	/***
	 * Normalize a word.
	 * @param word the word to normalize.
	 * @return the normalized word.
	 */
	public String normalize(String word) throws NormalizerException {
		if (original == null || word == null) return word;

		// first, we check and set the size
		String normToken = getSizedToken(word);
		if (normToken != null) {
			word = normToken;
		}

		StringBuffer result = null;
		for (int j = 0; j < word.length(); j++) {
			char c = word.charAt(j);
			if (original.containsKey((int)c)) {
				// must normalize character
				if (result == null) {
					// initialize buffer if this is our first
					// normalization on this word
					result = getBuffer(word, j);
				}
				// One character may become a string of any length, including empty, so the output
				// length can differ from the input's.
				String out = normalized[original.get((int)c)];
				result.append(out);
			} else {
				if (result != null) result.append(c);
			}
		}

		if (result == null) {
			// no normalizations, return original
			if (normToken != null) {
				return normToken;
			} else {
				return null;
			}
		} else {
			return result.toString();
		}
	}

	private String[] checkTokenSize(String[] tokens) {
		if (tokens == null) return null;
		
		String[] newTokens = null;
		
		// Returns null when no token is longer than maxTokenSize; otherwise a full copy with the
		// long tokens cut, e.g. a 130-char token becomes 128.
		for (int i = 0; i < tokens.length; i++) {
			String t = getSizedToken(tokens[i]);
			
			if (t != null) {
				if (newTokens == null) {
					newTokens = createTokenArray(tokens, i);
				}
				newTokens[i] = t;
			} else if (newTokens != null) {
				newTokens[i] = tokens[i];
			}
		}
		
		return newTokens;
	}

	private String[] createTokenArray(String[] tokens, int index) {
		String[] newTokens = new String[tokens.length];
		
		for (int i = 0; i < tokens.length && i < index; i++) {
			newTokens[i] = tokens[i];
		}
		
		return newTokens;
	}

	private String getSizedToken(String word) {
		if (word == null) return null;

		if (word.length() > maxTokenSize) {
			return word.substring(0, maxTokenSize);
		}

		return null;

	}

	private StringBuffer getBuffer(String word, int index) {
		StringBuffer buf = new StringBuffer();
		buf.append(word.substring(0, index));
		return buf;
	}

	private String[] getArray(String[] words, int index) {
		String[] array = new String[words.length];
		for (int i = 0; i < index; i++) {
			array[i] = words[i];
		}
		return array;
	}

	private Pattern getImlRegexPattern(){
		if (original == null) {
			return null;
		}
		
		// Create the regular expression pattern to match the normalized chars in an iml expression
		int[] origKeys = original.keys();
		// Builds a class from every mapped character, e.g. keys 'x','y' give "\w*[xy]\w*",
		// matching any word containing one of them. Characters other than letters and digits are escaped.
		String regex = "[";		
		for (int i=0; i<origKeys.length; i++) {
			char c = (char)origKeys[i];
			if (!Character.isLetterOrDigit(c)) {
				regex += "\\";
			}
			regex += ("" + c + "");
		}

		regex = "\\w*" + regex + "]\\w*";
		imlRegexPattern = Pattern.compile(regex);
		
		return imlRegexPattern;
	}
	
	/***
	 * Check iml expression to ensure that it will be processed correctly.
	 * Normalized 'words' may result in incorrect processing when parsed.
	 * Look for normalized characters within words.
	 */
	public String checkNormalizeIMLExpr(String iml) throws NormalizerException {
		if (original == null || iml == null) {
			return iml;
		}
		
		StringBuffer result = new StringBuffer("");
		
		boolean foundChar = false;

		// The pattern is rebuilt on each call.
		Pattern pattern = getImlRegexPattern();
		if (pattern == null) {
			return null;
		} 

		Matcher matcher = pattern.matcher(iml);		
		while (matcher.find()) {
			foundChar = true;
			String match = matcher.group();
			result.append(match);
			// Matches are joined with four spaces, including after the last one.
			result.append("    ");
		}
		
		if (foundChar) {
			return result.toString();
		} else {
			return null;
		}
	}
	

	public static void main(String[] args) throws Exception {
		Language language = Execution.context().language();
		Normalizer n = Execution.context().languageanalysis().getNormalizer(language);
		if (n == null) {
			throw new Exception("Failed to get Normalizer with language = " + language);
		}

		long start = System.currentTimeMillis();
		String[] norm = n.normalize(args);
		System.err.println("Normalized = " + Containers.stringify(norm));
		long end = System.currentTimeMillis();
		System.err.println("Total time = " + (end-start) + "ms.");
	}
}
