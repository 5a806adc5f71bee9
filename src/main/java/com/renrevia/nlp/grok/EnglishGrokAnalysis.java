/*
 * Supplies English part-of-speech tagging and chunking to GrokAnalysis by loading gzip-compressed
 * maxent models from the classpath on first use. The tagger and chunker sit in static fields
 * shared by all instances, so each is built once and reused until releaseResources clears both,
 * after which the next call reloads the model.
 */
package com.renrevia.nlp.grok;

import java.util.Map;

import opennlp.tools.chunker.Chunker;
import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.postag.DefaultPOSContextGenerator;
import opennlp.tools.postag.POSTagger;
import opennlp.tools.postag.POSTaggerME;

public class EnglishGrokAnalysis extends GrokAnalysis {

    private static final String POS_MODEL = "EnglishPOS.bin.gz";
    private static final String CHUNK_MODEL = "EnglishChunk.bin.gz";
    private static POSTaggerME POSER = null;
    private static Chunker CHUNKER = null;

    public EnglishGrokAnalysis(Map config) throws GrokAnalysisException {
        super(config);
    }

    public EnglishGrokAnalysis() throws GrokAnalysisException {
        // A null config leaves the analysis enabled.
        this(null);
    }

    public static void releaseResources() {
        EnglishGrokAnalysis.POSER = null;
        EnglishGrokAnalysis.CHUNKER = null;
    }

    @Override
    Chunker getChunker() throws Exception {
        if (CHUNKER == null) {
            CHUNKER = new ChunkerME(getModel(CHUNK_MODEL));
        }

        return CHUNKER;
    }

    @Override
    POSTagger getPOSer() throws Exception {
        if (POSER == null) {
            POSER = new POSTaggerME(getModel(POS_MODEL), new DefaultPOSContextGenerator(null));
        }

        return POSER;
    }

    public static void main(String[] args) throws Exception {
        EnglishGrokAnalysis analysis = new EnglishGrokAnalysis();
        // Expects the first argument to hold tokens separated by single spaces, and prints each
        // token with its tag and chunk label.
        analysis.analyze(args[0]);
    }
}
