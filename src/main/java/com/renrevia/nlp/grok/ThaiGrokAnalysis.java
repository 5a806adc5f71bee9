/*
 * Supplies Thai part-of-speech tagging to GrokAnalysis without a chunker, so bracket analysis
 * yields empty labels. The tagger combines a gzip maxent model with a case-sensitive tag
 * dictionary, both read from the classpath, and is cached in a static field shared by all
 * instances until releaseResources clears it.
 */
package com.renrevia.nlp.grok;

import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.util.Map;

import opennlp.tools.chunker.Chunker;
import opennlp.tools.postag.DefaultPOSContextGenerator;
import opennlp.tools.postag.POSTagger;
import opennlp.tools.postag.POSTaggerME;

public class ThaiGrokAnalysis extends GrokAnalysis {

    private static final String POS_MODEL = "ThaiPOS.bin.gz";
    private static final String POS_DICT = "Thai.tag.dict";
    private static POSTagger POSER = null;

    public ThaiGrokAnalysis(Map config) throws GrokAnalysisException {
        super(config);
    }

    public ThaiGrokAnalysis() throws GrokAnalysisException {
        this(null);
    }

    public static void releaseResources() {
        ThaiGrokAnalysis.POSER = null;
    }

    @Override
    Chunker getChunker() throws Exception {
        // Returning null makes analyzeBracket fill in one empty string per token.
        return null;
    }

    @Override
    POSTagger getPOSer() throws Exception {
        if (POSER == null) {
            POSER = new POSTaggerME(getModel(POS_MODEL), new DefaultPOSContextGenerator(null),
                    getDictionary(POS_DICT, true));
        }

        return POSER;
    }

    public static void main(String[] args) throws Exception {
        ThaiGrokAnalysis analysis = new ThaiGrokAnalysis();
        // Reads the whole file named by the first argument; its tokens should be separated by
        // single spaces, since analyze splits on them.
        analysis.analyze(FileUtils.readFileIntoString(new File(args[0])));
    }

}
