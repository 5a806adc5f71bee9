package com.renrevia.nlp.tokenize;

import com.renrevia.nlp.Sentence;

import gnu.trove.TIntHashSet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Base for tokenizers whose subclasses supply the token array, while this class derives the
 * separators, joins tokens back into text and pads configured characters with spaces.
 */
abstract class NonEnglishTokenizer implements Tokenizer {

	private static final String space = " ";

	private static final String empty = "";

	private TIntHashSet _alwaysTokenize;

	@SuppressWarnings("rawtypes")
	public NonEnglishTokenizer(Map config) {
		if (config != null) {
			// Each entry of "alwaysTokenize" is a String, and only its first character is used.
			// Empty strings are skipped, and a null entry throws NullPointerException.
			List alwaysTokenize = (List) config.get("alwaysTokenize");
			if (alwaysTokenize != null) {
				_alwaysTokenize = new TIntHashSet();
				for (int i = 0; i < alwaysTokenize.size(); i++) {
					String s = (String) alwaysTokenize.get(i);
					if (s.length() > 0) {
						_alwaysTokenize.add(s.charAt(0));
					}
				}
			}
		}
	}

	/**
	 * Subclasses return the tokens for the text and may cache work on sentenceObj. Callers here
	 * may pass null for sentenceObj.
	 */
	abstract String[] tokenize(String sentence, Sentence sentenceObj)
			throws TokenizerException;

	/**
	 * Fill the tokens and separator arrays in the sentence passed
	 */
	public void tokenize(Sentence sentence) throws TokenizerException {
		String sent = sentence.sentence();
		String original = sentence.origSentence();

		// Tokens come from sentence() while separators are searched in origSentence(), so tokens
		// must appear in the original text in order.
		String[] tokens = tokenize(sent, sentence);
		String[] separators = separators(original, tokens);

		sentence.setTokens(tokens);
		sentence.setSeparators(separators);
	}

	/**
	 * Return an array of separator tokens associated with a set of tokens and a
	 * sentence. A separator is single length whitespace. Separators can only
	 * exist between two tokens.
	 *
	 * <pre>
	 * Ex. Sentence = &quot;Do you use Renrevia?&quot;
	 *     Tokens = [Do][you][use][Renrevia][?]
	 *   Returns: [ ][ ][ ][][]
	 * </pre>
	 *
	 * @param sentence
	 *            Sentence source that was used to generate the token array
	 * @param tokens
	 *            Tokens previously extracted from sentence
	 * @return Separator array of the same length as tokens.
	 */
	public String[] separators(String sentence, String[] tokens) {
		String[] seps = new String[tokens.length];
		int len = sentence.length();

		Arrays.fill(seps, empty);

		int lastPos = 0; // lastPos always points just after a token
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i] != null) {
				// If a token is not found, indexOf gives -1, so idx becomes length-1 and the
				// search restarts near the start of the sentence.
				int idx = sentence.indexOf(tokens[i], lastPos);
				idx += tokens[i].length();

				// The last token ending at the end of the sentence has no following character, so
				// its separator stays empty.
				if (idx >= len) {
					return seps;
				}

				lastPos = idx;

				char c = sentence.charAt(idx);

				// Only the single character right after a token is tested. For "Do you", seps[0]
				// becomes " ".
				if (Character.isWhitespace(c)) {
					seps[i] = space;
				}
			}
		}
		return seps;
	}

	/**
	 * Text is concatenated into a string buffer. It is fed a token each time
	 * the method is invoked. This should be used for conglomerating text AFTER
	 * it's been tokenized.
	 *
	 * @param token
	 *            String to append on the StringBuffer.
	 * @param buf
	 *            StringBuffer representation of the tokens fed so far.
	 * @return StringBuffer with current token appended
	 */
	public StringBuffer stringify(String token, StringBuffer buf) {
		if (buf.length() > 0) {
			buf.append(' ');
		}
		buf.append(token);
		return buf;
	}

	/**
	 * Stringify all tokens between and including from & to (0 indexed)
	 *
	 * @param tokens
	 *            Token array
	 * @param buf
	 *            StringBuffer to stringify with
	 * @param from
	 *            Token index to start from
	 * @param to
	 *            Token index to stop at.
	 * @return Stringified tokens in buf from - to.
	 */
	public String stringify(String[] tokens, StringBuffer buf, int from, int to) {
		for (int i = from; i <= to; i++) {
			stringify(tokens[i], buf);
		}

		return buf.toString();
	}

	/**
	 * An empty token array gives to = -1, so the loop does not run and "" is returned.
	 */
	public String stringify(String[] tokens) {
		StringBuffer buf = new StringBuffer();
		return stringify(tokens, buf, 0, tokens.length - 1);
	}

	/**
	 * With '?' configured, "Why?" becomes "Why ? ", which forces the configured character to be
	 * split off as its own token.
	 */
	protected String prep(String sent) {
		if (_alwaysTokenize != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < sent.length(); i++) {
				char c = sent.charAt(i);
				if (_alwaysTokenize.contains(c)) {
					sb.append(' ').append(c).append(' ');
				} else {
					sb.append(c);
				}
			}

			return sb.toString();
		} else {
			return sent;
		}
	}
}
