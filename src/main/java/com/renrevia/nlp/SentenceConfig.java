/*
 * Builds the set of sentence-processing modules for one language and processing mode from the
 * execution context's configuration. The constructor looks up the language's entry under
 * nlp.sentence[], falling back to the base language, then to unknown, then to en. From that entry
 * it reads the detector, the stem-indexing flag and the factory. It then selects the entry for the
 * requested mode and takes the tokenizer, normalizer, stemmer, generator and one annotator per
 * annotation type from it. The fields are public and are filled only in the constructor, and any
 * lookup failure surfaces as a SentenceConfigException.
 */
package com.renrevia.nlp;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.nlp.morph.Generator;
import com.renrevia.nlp.morph.Stemmer;
import com.renrevia.nlp.normalizer.Normalizer;
import com.renrevia.nlp.sentdetect.IQSentenceDetector;
import com.renrevia.nlp.tokenize.Tokenizer;
import com.renrevia.util.i18n.Language;

import java.util.Map;

/**
 * This is an aggregating class which extracts and stores all the various sentence modules which have
 * been configured for a particular language and mode.
 */
public class SentenceConfig implements ILogConstants {
    /**
     * Configuration key whose entries are fetched by language name, by base language, or by the
     * fallback names unknown and en; each entry is read as a Map.
     */
    private static final Key sentenceKey = new Key("nlp.sentence[]");
    /**
     * Keys inside a language entry: mode, indexStems, factory and sentenceDetector are read at the
     * language level, while the tokenizer, normalizer, stemmer, generator and annotator keys are
     * read inside the selected mode.
     */
    private static final String tKey = "tokenizer";
    private static final String nKey = "normalizer";
    private static final String sKey = "stemmer";
    private static final String gKey = "generator";
    private static final String aKey = "annotator";
    private static final String sdKey = "sentenceDetector";
    private static final String mKey = "mode";
    private static final String iKey = "indexStems";
    private static final String fKey = "factory";

    public Language language;

    public SentenceFactory factory;


    public String mode;

    /**
     * Stays true unless the language entry carries an indexStems Boolean.
     */
    public boolean indexStems = true;

    public Tokenizer tokenizer;

    public Normalizer normalizer;

    public Stemmer stemmer;

    public Generator generator;

    public IQSentenceDetector sentenceDetector;

    /**
     * Annotation type names, parallel to annotators: annotators[i] is the annotator configured for
     * types[i], or null when none is configured.
     */
    public String[] types;

    public Annotator[] annotators;

    /**
     * Protected, so instances are created from within the package or by subclasses; any failed
     * lookup leaves the object partly filled and throws SentenceConfigException.
     */
    protected SentenceConfig(Language language, String mode) throws SentenceConfigException {

        this.language = language;
        this.mode = mode;
        try {
            // language and mode are assigned before this check, but a null in either one aborts
            // construction, and both values are passed as the exception arguments.
            if(language == null || mode == null) {
                throw new SentenceConfigException(new Object[] {language, mode});
            }
            Config c = Execution.context().config();

            types = Annotation.ANNOTATION_TYPE.types;
            Map map = (Map) c.get(sentenceKey, language.getName());

            Log log = Execution.context().log();
            // Diagnostic events are written only when the log severity equals 4.
            if(log.severity() == 4) {
                log.event(4, "Sentence configuration requested by user: " + language.getName());
            }
            
            // The fallback order is the full language name, then language.getBase(), then the
            // entry named unknown, then en, and the constructor throws if all four are absent. For
            // example, if neither the name nor the base has an entry but unknown does, the lookup
            // resolves to unknown after printing one warning to standard error.
            if(map == null) {
                map = (Map) c.get(sentenceKey, language.getBase());
                if((log.severity() == 4) && (map != null)) {
                    log.event(4, "Sentence configuration requested by user " + language.getName() + " not defined in #.xml");
                    log.event(4, "Sentence configuration defaults to base language: " + language.getBase());
                }
                if (map == null) {
                    System.err.println("Warning - Defaulting sentence configuration for language " + language.getName() + " to unknown");
                    map = (Map) c.get(sentenceKey, "unknown");
                    if((log.severity() == 4) && (map != null)) {
                        log.event(4, "Sentence configuration requested by user " + language.getName() + " not defined in #.xml");
                        log.event(4, "Sentence configuration for base language requested by user " + language.getBase() + " not defined in #.xml");
                        log.event(4, "Sentence configuration defaults to: unknown");
                    }
                    if (map == null) {
                        System.err.println("Warning - Defaulting sentence configuration for language " + language.getName() + " to English");
                        map = (Map) c.get(sentenceKey, "en");
                        if((log.severity() == 4) && (map != null)) {
                            log.event(4, "Sentence configuration requested by user " + language.getName() + " not defined in #.xml");
                            log.event(4, "Sentence configuration for base language requested by user " + language.getBase() + " not defined in #.xml");
                            log.event(4, "Sentence configuration defaults to: en");
                        }
                        if (map == null) {
                            throw new SentenceConfigException(new Object[] {language, mode});
                        }
                    }
                }
            }
            // The detector, the stem-indexing flag and the factory come from the language entry
            // itself, before the code descends into the mode.
            this.sentenceDetector = (IQSentenceDetector) map.get(sdKey);
            Boolean indexBool = (Boolean) map.get(iKey);
            if (indexBool != null) {
                this.indexStems = indexBool.booleanValue();
            }
            this.factory = (SentenceFactory)map.get(fKey);

			// Descends first into the mode map and then into the entry named by the mode argument;
			// a missing mode entry fails with SentenceConfigException.
			map = (Map) map.get(mKey);
            map = (Map) map.get(mode);
            if(map == null) {
                throw new SentenceConfigException(new Object[] {language, mode});
            }
            tokenizer = (Tokenizer) map.get(tKey);
            normalizer = (Normalizer) map.get(nKey);
            stemmer = (Stemmer) map.get(sKey);
            generator = (Generator) map.get(gKey);

            // Annotators are matched to types by name. With no annotator map every slot stays
            // null, and the array length always equals types.length.
            map = (Map) map.get(aKey);
            annotators = new Annotator[types.length];
            if(map != null) {
                for(int i = 0; i < types.length; i++) {
                    Annotator annotator = (Annotator) map.get(types[i]);
                    annotators[i] = annotator;
                }
            }
            if(log.severity() == 4) {
                log.event(4, "Tokenizer:  " + tokenizer);
                log.event(4, "Normalizer:  " + normalizer);
                log.event(4, "Stemmer:  " + stemmer);
            }
        }
        catch(ConfigException ce) {
            // Errors from the configuration store are rethrown wrapped, with the original kept as
            // the cause.
            throw new SentenceConfigException(ce);
        }
    }

    @Override
    public String toString() {
       return "Sentence Configurations: " +
              "language = [" + language+ "] " +
              "mode = [" + mode+ "] " +
              "indexStems = [" + indexStems+ "] " +
              "factory = [" + factory+ "] " +
              "tokenizer = ["+ tokenizer+ "] "+
              "normalizer = ["+ normalizer+ "] "+
              "stemmer = ["+ stemmer+ "] "+
              "generator = ["+ generator + "] "+
              "sentenceDetector = ["+ sentenceDetector+ "] "+
              "types = ["+ types+ "] "+
              "annotators = ["+ annotators + "].";

    }
}
