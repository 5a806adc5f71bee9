/*
 * Builds the matcher for a sentence, which is always a SentenceMatcher.
 */
package com.renrevia.match;

import com.renrevia.nlp.Sentence;

public abstract class MatcherFactory {
    public static Matcher createMatcher(Sentence sentence) throws MatchException {
        return new SentenceMatcher(sentence);
    }
}
