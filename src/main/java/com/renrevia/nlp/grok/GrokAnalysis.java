/*
 * Base for language-specific tagging and chunking: subclasses supply a POS tagger and a chunker,
 * and this class runs them over space-split text. analyze splits on single spaces, tags the tokens
 * with analyzePOS, chunks them with analyzeBracket, then prints token/tag/chunk triples to
 * standard output. An optional config map can switch the pipeline off through the enabled key, in
 * which case analyze does nothing and the other analyze methods return null. The static helpers
 * load gzip-compressed maxent models and UTF-8 tag dictionaries from classpath resources.
 */
package com.renrevia.nlp.grok;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import opennlp.model.AbstractModel;
import opennlp.maxent.io.BinaryGISModelReader;
import opennlp.tools.chunker.Chunker;
import opennlp.tools.postag.POSDictionary;
import opennlp.tools.postag.POSTagger;
import opennlp.tools.postag.TagDictionary;

public abstract class GrokAnalysis {

    /**
     * The value under this key is cast to Boolean, so any other type makes the constructor throw
     * ClassCastException.
     */
    public static final String eKey = "enabled";

    static {
        new String("$Id: GrokAnalysis.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }

    /**
     * Defaults to true, so a missing map or missing key leaves analysis on.
     */
    private boolean enabled = true;

    public GrokAnalysis(Map config) throws GrokAnalysisException {
        if (config == null) {
            ;
        } else {
            Boolean bool = (Boolean) config.get(eKey);

            if (bool != null) {
                this.enabled = bool;
            }
        }

    }

    public GrokAnalysis() {}

    /**
     * Clears the cached taggers and chunkers of both language subclasses so their models are
     * reloaded on next use.
     */
    public static void releaseResources() {
        EnglishGrokAnalysis.releaseResources();
        ThaiGrokAnalysis.releaseResources();
    }

    abstract POSTagger getPOSer() throws Exception;

    abstract Chunker getChunker() throws Exception;

    /**
     * The name is resolved relative to EnglishGrokAnalysis's package; an IOException is printed
     * and null is returned instead of being thrown.
     */
    protected static AbstractModel getModel(String model) {
        try {
            return new BinaryGISModelReader(new DataInputStream(new GZIPInputStream(
                    EnglishGrokAnalysis.class.getResourceAsStream(model)))).getModel();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Resolved relative to GrokAnalysis's package and read as UTF-8; caseSensitive is handed to
     * POSDictionary.
     */
    protected static TagDictionary getDictionary(String dictionary, boolean caseSensitive) throws Exception {
        return new POSDictionary(new BufferedReader(new InputStreamReader(
                GrokAnalysis.class.getResourceAsStream(dictionary), "UTF-8")), caseSensitive);
    }

    public void analyze(String text) {
        if (isEnabled() == false) {
            return;
        }

        try {
            // Consecutive spaces produce empty tokens: "a  b" splits into a, an empty string, and
            // b.
            String[] tokens = text.split(" ");
            String[] pos = analyzePOS(tokens);
            List bracket = analyzeBracket(Arrays.asList(tokens), Arrays.asList(pos));

            // pos and bracket hold one entry per token, so the same index picks matching values.
            for (int i = 0; i < tokens.length; i++) {
                System.out.print(tokens[i] + "/" + pos[i] + "/" + bracket.get(i) + " ");
            }

            System.out.println();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String[] analyzePOS(String[] tokens) throws GrokAnalysisException {
        if (isEnabled() == false) {
            return null;
        }

        try {
            // Any exception from building or running the tagger is wrapped with id GROK_ERROR.
            return getPOSer().tag(tokens);
        } catch (Exception ex) {
            throw new GrokAnalysisException("GROK_ERROR", ex);
        }
    }

    public List analyzeBracket(List tokens, List pos) throws GrokAnalysisException {
        if (isEnabled() == false) {
            return null;
        }

        try {
            Chunker chunker = getChunker();

            // A language without a chunker gets one empty label per token, keeping the result the
            // same length as tokens; ThaiGrokAnalysis takes this path.
            if (chunker == null) {
                List l = new ArrayList(tokens.size());

                for (int i = 0; i < tokens.size(); i++) {
                    l.add("");
                }

                return l;
            }

            return chunker.chunk(tokens, pos);
        } catch (Exception ex) {
            throw new GrokAnalysisException("GROK_ERROR", ex);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
