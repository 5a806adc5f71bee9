package com.renrevia.nlp.tokenize;

import com.renrevia.infra.Execution;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.util.Containers;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

/**
 * Delimits tokens based on various rules regarding what constitutes a Token &
 * what does not.
 *
 * <ul>
 * <li>Whitespace - Represents token delimiters and are not returned as a token.
 * <li>Numbers - A run of digits is returned as a token; a switch between
 * letters and digits starts a new token (big3words gives [big] [3] [words]).
 * <li>Letters - A run of letters is returned as a token.
 * <li>Punctuation - Each punctuation character is returned as its own token,
 * unless it is an intraword character.
 * </ul>
 * This tokenizer should also ensure signs are NOT part of a tokens if they can
 * be separated
 * <p>
 * Example:
 *
 * <pre>
 *      Sentence : Test phrasing: It's got 5.5 lbs of big3words example words.
 *      Tokens   : [Test] [phrasing] [:] [It's] [got] [5] [.] [5] [lbs]
 *                 [of] [big] [3] [words] [example] [words] [.]
 * </pre>
 *
 * <p>
 * <b>Configuration</b> $regEx - Regular expression whose second group marks
 * text that is kept as a single token. $intraword - A list of characters that,
 * if NOT followed or preceded by punctuation or whitespace, are included with
 * the existing token. Example: with "'" as $intraword, "It's" stays one token.
 */
public class RegExTokenizer implements Tokenizer {
    private static final String intrawordKey = "intraword";
    private static final String regExKey = "regEx";

    /** Whitespace **/
    public static final String whitespace = " ";
    /** Empty. **/
    public static final String empty = "";

    private char[] intraword = new char[0];
    /**
     * Matches use capture group 2 of this pattern, so the configured pattern must define at least
     * two groups.
     */
    public String regEx = "";

    // Special characters
    private static final int WHITESPACE = 0;
    private static final int LETTER = 1;
    private static final int DIGIT = 2;
    private static final int PUNCTUATION = 3;

    /**
     * Default Constructor.
     *
     * @param value
     *            Values from configuration
     */
    public RegExTokenizer(final Map value) {
        List chars = (List) value.get(intrawordKey);
        String confRegEx = (String) value.get(regExKey);
        init(chars);
        this.regEx = confRegEx;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.renrevia.nlp.tokenize.Tokenizer#tokenize(java.lang.String)
     */
    public String[] tokenize(final String sentence) {
        String[][] tokens = tokenizeWithSep(sentence);

        if (tokens == null || tokens.length < 1) {
            // tokenizeWithSep never returns null or an empty outer array, so in practice tokens[0]
            // is always returned.
            return null;
        } else {
            return tokens[0];
        }
    }

    public void tokenize(Sentence sentence) {
        String[][] tokenInfo = tokenizeWithSep(sentence.sentence());

        // Separators here come from the trimmed sentence itself, with no comparison against an
        // original text.
        sentence.setTokens(tokenInfo[0]);
        sentence.setSeparators(tokenInfo[1]);
    }

    /**
     * Returns {tokens, separators} of equal length. separators[i] is " " when whitespace follows
     * token i, otherwise "".
     */
    private String[][] tokenizeWithSep(final String sentence) {
        String trimmedSentence = sentence.trim();

        // Every token is at least one character long, so the number of tokens never exceeds the
        // trimmed length, and these arrays cannot overflow.
        String[] tokens = new String[trimmedSentence.length()];
        String[] seps = new String[trimmedSentence.length()];
        // The pattern is recompiled on every call. A null regEx from config throws
        // NullPointerException here.
        Pattern pattern = Pattern.compile(this.regEx); // compile the configured pattern
        int index = 0; // Current Processing Location
        int size = 0; // # of tokens written to the token array.
        Matcher matcher = pattern.matcher(trimmedSentence);
        boolean found = matcher.find();
        if (found) {
            // If group 2 did not take part in the match, start(2) is -1, and this breaks the
            // bookkeeping below.
            int begin = matcher.start(2); // pick up full token from regEx
            int end = matcher.end(2);
            Vector starts = new Vector(10, 10);
            Vector ends = new Vector(10, 10);
            int match_index = 0;
            starts.add(match_index, new Integer(begin));
            ends.add(match_index, new Integer(end));
            // Each search resumes at the previous group-2 end. An empty group 2 at the same
            // position would make the loop repeat forever.
            while (end < trimmedSentence.length()) {
                // If we can find another match
                found = matcher.find(end);
                if (found) {
                    match_index++;
                    begin = matcher.start(2); // pick up full token from regEx
                    end = matcher.end(2);
                    starts.add(match_index, new Integer(begin));
                    ends.add(match_index, new Integer(end));
                } else {
                    // force the loop to exit;
                    end = trimmedSentence.length();
                }
            }

            starts.trimToSize();
            ends.trimToSize();
            // we have a match
            for (int i = 0; i < starts.size(); i++) {
                int startint = ((Integer) starts.get(i)).intValue();
                int endint = ((Integer) ends.get(i)).intValue();
                // Get all the tokens that occur prior to the start of this
                // pattern.
                while (index < startint) {
                    // The pattern start bounds the token so that plain tokens never swallow the
                    // beginning of a match.
                    String token = getNextToken(trimmedSentence, index, startint);
                    // Add new token to token array.
                    tokens[size] = token;
                    index += token.length();

                    // Skip whitespace after the token and record a separator
                    int newIndex = removeWhitespace(trimmedSentence, index);
                    if (index != newIndex) {
                        seps[size] = whitespace;
                    } else {
                        seps[size] = empty;
                    }
                    index = newIndex;
                    size++;
                }
                // It is now okay to append the regex-ized token to our token
                // stream.
                if (index == startint) {
                    String match = trimmedSentence.substring(startint, endint);
                    tokens[size] = match;
                    index += (endint - startint);
                    // Skip whitespace after the token and record a separator
                    int newIndex = removeWhitespace(trimmedSentence, index);
                    if (index != newIndex) {
                        seps[size] = whitespace;
                    } else {
                        seps[size] = empty;
                    }
                    index = newIndex;
                    size++;
                }
            }
            // There may be more tokens remaining, all beyond an end point of
            // the pattern.
            while (index < trimmedSentence.length()) {
                // Text after the last match is tokenized without a bound.
                String token = getNextToken(trimmedSentence, index);
                // Add new token to token array.
                tokens[size] = token;
                index += token.length();

                // Skip whitespace after the token and record a separator
                int newIndex = removeWhitespace(trimmedSentence, index);
                if (index != newIndex) {
                    seps[size] = whitespace;
                } else {
                    seps[size] = empty;
                }
                index = newIndex;
                size++;
            }
        } else {
            // We should perform a pure tokenize of all pieces of text.
            while (index < trimmedSentence.length()) {
                String token = getNextToken(trimmedSentence, index);
                // Add new token to token array.
                tokens[size] = token;
                index += token.length();

                // Skip whitespace after the token and record a separator
                int newIndex = removeWhitespace(trimmedSentence, index);
                if (index != newIndex) {
                    seps[size] = whitespace;
                } else {
                    seps[size] = empty;
                }
                index = newIndex;
                size++;
            }

        }
        String[][] full = new String[2][];
        // Trims the oversized arrays down to the size entries actually written.
        full[0] = toArray(tokens, size);
        full[1] = toArray(seps, size);
        return full;

    }

    /**
     * Text is concatenated into a string buffer. It is fed a token each time
     * the method is invoked. This should be used for conglomerating text AFTER
     * it's been tokenized. Punctuation-only tokens are skipped.
     *
     * @param token
     *            String to append on the StringBuffer.
     * @param buf
     *            StringBuffer representation of the tokens fed so far.
     * @return StringBuffer with current token appended
     */
    public StringBuffer stringify(final String token, final StringBuffer buf) {
        if (isPunctuation(token)) {
            return buf;
        }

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
    public String stringify(final String[] tokens, final StringBuffer buf,
            final int from, final int to) {
        for (int i = from; i <= to; i++) {
            stringify(tokens[i], buf);
        }

        return buf.toString();
    }

    /**
     * Stringify all tokens.
     */
    public String stringify(final String[] tokens) {
        StringBuffer buf = new StringBuffer();

        return stringify(tokens, buf, 0, tokens.length - 1);
    }

    /**
     * Copies the first size elements of array, stopping at the first null.
     */
    private String[] toArray(final String[] array, int size) {
        int len = array.length;

        // size is clamped to the array length, so it never exceeds the source array.
        if (size > len) {
            size = len;
        }

        String[] newArray = new String[size];

        // The null check on array comes after array.length has already been read, so a null array
        // has failed above by this point.
        if (size < 1 || array == null || len < 1) {
            return newArray;
        }

        for (int i = 0; i < size; i++) {
            if (array[i] == null) {
                return newArray;
            }

            newArray[i] = array[i];
        }
        return newArray;
    }

    /**
     * Initialization method, sets up the intraword characters.
     */
    private void init(final List chars) {
        if (chars == null) { // Nothing to initialize
            return;
        }

        // $intraword
        intraword = new char[chars.size()];
        int size = chars.size();
        String charString;
        for (int i = 0; i < size; i++) {
            charString = (String) chars.get(i);
            if ((charString != null) && (charString.length() >= 1)) {
                intraword[i] = charString.charAt(0);
            }
        }
    }

    private String getNextToken(final String sentence, final int i,
            final int pattern_start) {
        StringBuffer token = new StringBuffer("");
        char c = 0;
        int type = -1;

        // isLetter fixes the kind of the token from its first character. A later switch between
        // letter and digit ends the token, so "big3" splits at the 3.
        boolean isLetter = (type(sentence.charAt(i)) == LETTER);
        boolean intraWordChar = false;
        int index = i;
        int length = sentence.length();

        // Stop at the end of the sentence or at the start of the pattern
        while (index < length && index < pattern_start) {
            c = sentence.charAt(index++);
            type = type(c);

            if (type == WHITESPACE) {
                // A leading whitespace character becomes a token of its own. Callers skip
                // whitespace first, so this happens only at a pattern boundary.
                if (token.length() == 0) {
                    token.append(c);
                }
                break;
            }

            // index has already moved past c, so it points at the character after c.
            if (isIntraWordToken(c, sentence, length, index)) {
                // Append this character
                token.append(c);
                intraWordChar = true;
            } else {
                if (intraWordChar == true) {
                    // The character after an intraword character sets the kind
                    isLetter = (type == LETTER);
                    intraWordChar = false;
                }

                switch (type) {

                case LETTER:
                    if (!isLetter && token.length() > 0) {
                        return token.toString();
                    }
                    token.append(c);
                    break;
                case DIGIT:
                    if (isLetter && token.length() > 0) {
                        return token.toString();
                    }
                    token.append(c);
                    break;
                case PUNCTUATION:
                    // Punctuation ends the token. It is returned alone only when it comes first;
                    // otherwise it is left for the next call.
                    if (token.length() == 0) {
                        token.append(c);
                    }
                    return token.toString();
                } // switch type

            }
        }

        return token.toString();
    }

    /**
     * Same as the bounded variant, with the sentence end as the only limit.
     */
    private String getNextToken(final String sentence, final int i) {
        StringBuffer token = new StringBuffer("");
        char c = 0;
        int type = -1;
        boolean isLetter = (type(sentence.charAt(i)) == LETTER);
        boolean intraWordChar = false;
        int index = i;
        int length = sentence.length();

        while (index < length) {
            c = sentence.charAt(index++);
            type = type(c);

            if (type == WHITESPACE) {
                if (token.length() == 0) {
                    token.append(c);
                }
                break;
            }

            if (isIntraWordToken(c, sentence, length, index)) {
                // Append this character
                token.append(c);
                intraWordChar = true;
            } else {
                if (intraWordChar == true) {
                    // The character after an intraword character sets the kind
                    isLetter = (type == LETTER);
                    intraWordChar = false;
                }

                switch (type) {

                case LETTER:
                    if (!isLetter && token.length() > 0) {
                        return token.toString();
                    }
                    token.append(c);
                    break;
                case DIGIT:
                    if (isLetter && token.length() > 0) {
                        return token.toString();
                    }
                    token.append(c);
                    break;
                case PUNCTUATION:
                    if (token.length() == 0) {
                        token.append(c);
                    }
                    return token.toString();
                } // switch type

            }
        }

        return token.toString();
    }

    /**
     * Returns the type of character it is.
     *
     * @param c
     *            The character to be typified
     * @return The type of character.
     */
    private int type(final char c) {
        if (Character.isWhitespace(c)) {
            return WHITESPACE;
        } else if (Character.isLetter(c)) {
            return LETTER;
        } else if (Character.isDigit(c)) {
            return DIGIT;
        }

        // Anything that is not whitespace, a letter or a digit, such as symbols or control
        // characters, counts as punctuation.
        return PUNCTUATION;
    }

    /**
     * Returns whether the token consists only of punctuation characters. A
     * null or empty token is not punctuation.
     */
    private boolean isPunctuation(final String stem) {
        boolean isPunct = true;

        if (stem == null || stem.length() == 0) {
            return false;
        }

        for (int i = 0; i < stem.length(); i++) {
            char c = stem.charAt(i);

            // Any letter, digit or whitespace makes the token non-punctuation. "." and "?!"
            // qualify, but "5." does not.
            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c)) {
                isPunct = false;
            }
        }

        return isPunct;
    }

    /**
     * Computes whther the character at (nextChar -1) location in the String
     * sentence can be used as an intra-Word character. Conditions:
     * <ul>
     * <li>It must not be the first character of the sentence.
     * <li>It must be preceded and followed by a non-punctuation, non-whitespace
     * character and cannot be the last character of a sentence.
     * <li>It must be one of the configured intraword characters.
     * </ul>
     *
     * @param c
     *            The character that is a candidate for intra-Word.
     * @param sentence
     *            The String sentence that it is a part of.
     * @param length
     *            The length of the String sentence
     * @param nextChar
     *            The index of the character after c.
     */
    private boolean isIntraWordToken(final char c, final String sentence,
            final int length, final int nextChar) {
        // First or last character in the sentence
        if ((1 == nextChar) || (length == nextChar)) {
            return false;
        }

        // Check if the type of next character is not punctuation
        int nextType = type(sentence.charAt(nextChar));
        if (nextType == PUNCTUATION || nextType == WHITESPACE) {
            return false;
        }

        // check if the type of previous character is not punctuation
        int prevType = type(sentence.charAt(nextChar - 2));

        if (prevType == PUNCTUATION || prevType == WHITESPACE) {
            return false;
        }
        for (int i = 0; i < intraword.length; i++) {
            if (intraword[i] == c) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the index after all the whitespace starting at index in a String.
     */
    private int removeWhitespace(final String string, final int index) {
        int tempIndex = index;
        while (tempIndex < string.length()
                && Character.isWhitespace(string.charAt(tempIndex))) {
            tempIndex++;
        }

        return tempIndex;
    }

    /**
     * Requires a running Execution context whose language tokenizer is a RegExTokenizer configured
     * with "'" as intraword.
     */
    public static class Test extends TestCase {
        public Test(final String test) {
            super(test);
        }

        public void testTokenizer() throws Exception {
            String phrase = "Test phrasing: It's got 5.5 lbs of big3words example words.";
            String[] answertokens = { "Test", "phrasing", ":", "It's", "got",
                    "5", ".", "5", "lbs", "of", "big", "3", "words", "example",
                    "words", "." };
            // The expected join leaves out the punctuation tokens, because stringify skips them.
            String stringify = "Test phrasing It's got 5 5 lbs of "
                    + "big 3 words example words";
            RegExTokenizer toker = (RegExTokenizer) Execution
                    .context()
                    .languageanalysis()
                    .getTokenizer(Execution.context().language());
            String[] tokens = toker.tokenize(phrase);
            String s = toker.stringify(answertokens);
            assertTrue(
                    "Test failed number of returned tokens doesn't "
                            + "match number of answer tokens. Returned "
                            + "tokens: "
                            + Containers.stringify(tokens)
                            + " Answer Tokens: "
                            + Containers.stringify(answertokens),
                    answertokens.length == tokens.length);
            for (int i = 0; i < tokens.length; i++) {
                assertTrue("Test failed: return token doesn't match answer. "
                        + "Returned: [" + tokens[i] + "]. Correct: "
                        + answertokens[i] + "]",
                        tokens[i].equals(answertokens[i]));
            }

            assertTrue("Stringify Test failed. Returned Answers: [" + s + "] "
                    + "Correct answer: [" + stringify + "]",
                    stringify.equals(s));
        }
    }

    public static void main(String[] args) throws Exception {

        // With no arguments, the built-in test runs and the program exits.
        if (args.length == 0) {
            System.err.println("Performing Unit Test...");
            new Test("Tokenizer").testTokenizer();
            System.out.println("Test Status: SUCCESS");
            System.exit(0);
        }

        if (args[0].equals("-h")) {
            System.out.println("com.renrevia.nlp.tokenize.RegExTokenizer "
                    + "<string to tokenize>");
            System.exit(1);
        }

        RegExTokenizer toker = (RegExTokenizer) Execution.context()
                .languageanalysis().getTokenizer(Execution.context().language());
        if (toker == null) {
            throw new Exception("Failed to get RegExTokenizer for language = "
                    + Execution.context().language());
        }

        int iterator = 1;

        // An optional second argument repeats tokenization to time it. An unparsable value falls
        // back to one run.
        if (args.length == 2) {
            try {
                iterator = Integer.parseInt(args[1]);
            } catch (Exception ex) {
                System.out.println("Unable to parse " + args[1]
                        + " as an iterator. Iterating 1 time.");
                iterator = 1;
            }
        }

        System.out.println("Discovered tokens for " + args[0] + " " + iterator
                + " time(s).");
        String[][] tokens = null;

        long start = System.currentTimeMillis();
        for (int j = 0; j < iterator; j++) {
            tokens = toker.tokenizeWithSep(args[0]);
        }
        long end = System.currentTimeMillis();
        System.out.println("Time = " + (end - start) + " ms.");

        System.out.println(Containers.stringify(tokens[0]));
        System.out.println(Containers.stringify(tokens[1]));
    }
}
