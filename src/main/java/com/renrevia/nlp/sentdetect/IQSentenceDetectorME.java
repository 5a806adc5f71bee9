/*
 * Base for OpenNLP maximum-entropy sentence detectors. Subclasses supply a model, optionally their
 * own context generator and end-of-sentence scanner, and two punctuation sets. Each constructor
 * wraps the model in a SentenceModel with language code "en" and sets useTokenEnd. It fills the
 * exception token set either from a map's "exception" entry or from configuration for the current
 * execution language. detectSentences hands text to the library's sentDetect. isAcceptableBreak
 * overrides the library hook that decides whether a candidate break is kept.
 */
package com.renrevia.nlp.sentdetect;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.util.i18n.Language;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import opennlp.model.AbstractModel;
import opennlp.model.MaxentModel;
import opennlp.maxent.io.BinaryGISModelReader;
import opennlp.tools.sentdetect.EndOfSentenceScanner;
import opennlp.tools.sentdetect.SDContextGenerator;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.sentdetect.lang.Factory;
import opennlp.tools.sentdetect.SentenceDetectorME;

public abstract class IQSentenceDetectorME extends SentenceDetectorME implements IQSentenceDetector {
    private static final Key exceptKey = new Key(
            "nlp.sentenceDetector[].exception");

    /**
     * Tokens at which no break is accepted; every constructor path leaves this a set, empty when
     * the list is absent or loading fails.
     */
    Set exceptions = null;

    public IQSentenceDetectorME(MaxentModel m) {
        super(new SentenceModel("en", (AbstractModel) m, true, null));
        getExceptionList();
        useTokenEnd = true;
        return;
    }

    public IQSentenceDetectorME(MaxentModel m, SDContextGenerator cg,
            EndOfSentenceScanner ess) {
        super(new SentenceModel("en", (AbstractModel) m, true, null), factory(cg, ess));
        getExceptionList();
        useTokenEnd = true;
    }

    public IQSentenceDetectorME(MaxentModel m, Map values) {
        super(new SentenceModel("en", (AbstractModel) m, true, null));
        // A null map falls back to configuration; a map without an "exception" entry yields an
        // empty set rather than the configured list.
        if (values == null) {
            getExceptionList();
        } else {
            getExceptionList((List) values.get("exception"));
        }
        useTokenEnd = true;
        return;
    }

    public IQSentenceDetectorME(MaxentModel m, SDContextGenerator cg,
            EndOfSentenceScanner ess, Map values) {
        super(new SentenceModel("en", (AbstractModel) m, true, null), factory(cg, ess));
        if (values == null) {
            getExceptionList();
        } else {
            getExceptionList((List) values.get("exception"));
        }
        useTokenEnd = true;
    }

    /** Hands the detector the given context generator and end-of-sentence scanner. */
    private static Factory factory(final SDContextGenerator cg, final EndOfSentenceScanner ess) {
        // Ignores the language code and abbreviations, and returns the same two instances on every
        // call.
        return new Factory() {
            public SDContextGenerator createSentenceContextGenerator(String languageCode, Set<String> abbreviations) {
                return cg;
            }
            public EndOfSentenceScanner createEndOfSentenceScanner(String languageCode) {
                return ess;
            }
        };
    }

    protected abstract String getPostEndOfSentencePunctuation();

    protected abstract String getEndOfSentencePunctuation();

    public String[] detectSentences(String sentences) {
        // Null or empty input returns an empty array without reaching the model.
        if (sentences == null || sentences.equals("")) {
            return new String[] {};
        }
        return sentDetect(sentences);
    }

    /**
     * Loads the list for the current execution language from the config key, with the language
     * name plus "-renrevia" as the second argument. Any failure is printed and leaves exceptions
     * empty.
     */
    private void getExceptionList() {
        try {
            Language language = Execution.context().language();
            List exceptionList = (List) Execution.context().config().get(
                    exceptKey, language.getName() + "-renrevia");
            getExceptionList(exceptionList);
        } catch (Exception e) {
            e.printStackTrace();
            exceptions = new HashSet();
        }
    }

    private void getExceptionList(List exceptionList) {
        try {
            if (exceptionList == null) {
                exceptions = new HashSet();
            } else {
                // Copied into a set, so later changes to the given list do not reach the detector,
                // and lookups match whole tokens exactly.
                exceptions = new HashSet(exceptionList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exceptions = new HashSet();
        }
    }

    /**
     * A candidate is rejected outright when it is a closing character not preceded by an end mark;
     * otherwise the whitespace-delimited token around it decides. With the English sets and
     * exceptions holding "Dr.", the '.' at index 2 of "Dr. Smith" gives token "Dr." and the break
     * is refused. In "said.) Go" the break at ')' is kept unless "said.)" is listed.
     */
    protected boolean isAcceptableBreak(String s, int fromIndex,
            int candidateIndex) {
        String ends = getPostEndOfSentencePunctuation();
        String puncts = getEndOfSentencePunctuation();
        if ((candidateIndex == 0)
                || (ends.indexOf(s.charAt(candidateIndex)) == -1)
                || (puncts.indexOf(s.charAt(candidateIndex - 1)) != -1)) {
            int prevWS = candidateIndex;
            int nextWS = candidateIndex;
            String token;
            // The scan includes the candidate itself and stops at -1 or at the nearest whitespace
            // before it, so the token starts one past prevWS.
            while ((prevWS >= 0)
                    && (!Character.isWhitespace(s.charAt(prevWS)))) {
                prevWS--;
            }
            while ((nextWS < s.length())
                    && (!Character.isWhitespace(s.charAt(nextWS)))) {
                nextWS++;
            }
            token = s.substring(prevWS + 1, nextWS);
            if (exceptions.contains(token)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Reads a gzipped binary GIS model from the classpath relative to this class's package; an
     * IOException is printed and null returned.
     */
    protected static MaxentModel getModel(String name) {
        try {
            return new BinaryGISModelReader(new DataInputStream(
                    new GZIPInputStream(IQSentenceDetectorME.class
                            .getResourceAsStream(name)))).getModel();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
