/*
 * English maximum-entropy sentence detector that loads the EnglishSD.bin.gz model through getModel
 * and supplies the punctuation sets used by the inherited break check; main prints each sentence
 * found in its first argument on its own line.
 */
package com.renrevia.nlp.sentdetect;

import java.util.Map;

public class EnglishSentenceDetectorME extends IQSentenceDetectorME {

    private static final String modelFile = "EnglishSD.bin.gz";

    public EnglishSentenceDetectorME() {
        super(getModel(modelFile));
    }

    public EnglishSentenceDetectorME(Map values) {
        super(getModel(modelFile), values);
    }

    /**
     * A break on one of these closing characters is accepted only right after !, ? or a period.
     */
    protected String getPostEndOfSentencePunctuation() {
        return ")'\"";
    }

    protected String getEndOfSentencePunctuation() {
        return "!?.";
    }

    public static void main(String args[]) {
        try {
            IQSentenceDetector sd = new EnglishSentenceDetectorME();
            String sents[] = sd.detectSentences(args[0]);
            for (int i = 0; i < sents.length; i++)
                System.out.println(sents[i]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
