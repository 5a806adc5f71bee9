/*
 * Gathers the string keys shared by sentences, annotations and annotators. These are annotation
 * type names, resource ids for log and error messages, sentence-level annotation types, and the
 * score levels with their upper limits. Annotation implements this interface, so its code uses
 * these names unqualified.
 */
package com.renrevia.nlp;

/**
 * Constants used in the sentence and annotation architecture.
 * 
 * @see Sentence
 * @see Annotation
 */
public interface ISentenceConstants
{
    /**
     * Annotation types.
     */
    public final static String EMPTY = "";
    /**
     * Values match the strings in Annotation.ANNOTATION_TYPE, so ANNOTATION_TYPE.getId(TOKEN)
     * returns 0; declaration order here does not set ids, since CUSTOMLABEL comes before AMBIGUOUS
     * yet has id 11 against 10.
     */
    public final static String TOKEN = "TOKEN";
    public final static String STEM = "STEM";
    public final static String POS = "POS";
    public final static String BRACKET = "BRACKET";
    public final static String LEMMA = "LEMMA";
    public final static String SYNSET = "SYNSET";
    public final static String LABEL = "LABEL";
    public final static String SEARCHCOMPONENT = "SEARCHCOMPONENT";
    public final static String OPEN_CLASS_SYNSET = "OPEN_CLASS_SYNSET";
    public final static String UNKNOWN = "UNKNOWN";
	public final static String CUSTOMLABEL = "CUSTOMLABEL";
    public final static String AMBIGUOUS = "AMBIGUOUS";
    /**
     * Lower case, unlike the annotation type values above it, so any comparison must match that
     * case exactly.
     */
    public final static String DEFAULT = "default";
    public final static String INDEXER = "indexer";
    /**
     * INDEXMATCHER and VIL hold the same value, so code comparing strings cannot tell the two
     * apart.
     */
    public final static String INDEXMATCHER = "IndexMatcher";
    public final static String ONTOLOGY = "ontology";
    public final static String VIL = "IndexMatcher";
    
    /**
     * Annotation parameters.
     */
    public final static String BASE_NP = "NP";
    
    /**
     * Log messages and properties.
     */
    public final static String ANNOTATION_LOG = "SENTENCE_ANNOTATION_LOG";
    /**
     * Prefix of the three SYNSET_ keys below: SYNSET_PATH is this header followed by SYNSET_PATH,
     * and ANNOTATION_LOG is the header without its trailing underscore.
     */
    public final static String ANNOTATION_LOG_HEADER = "SENTENCE_ANNOTATION_LOG_";  
    public final static String SYNSET_PATH = "SENTENCE_ANNOTATION_LOG_SYNSET_PATH";
    public final static String SYNSET_SCORE = "SENTENCE_ANNOTATION_LOG_SYNSET_SCORE";
    public static final String SYNSET_NAME = "SENTENCE_ANNOTATION_LOG_SYNSET_NAME";
    /**
     * Does not share the SENTENCE_ANNOTATION_LOG_ prefix, so a prefix search over message keys
     * will not find it.
     */
    public final static String NO_ANNOTATION_LOG = "SENTENCE_MISSING_ANNOTATION_LOG";
    public final static String SENTENCE_LOG = "RULES_ENGINE_PROCESSED_SENTENCE";
    /**
     * From here on the constant names differ from their values (NLP_CONFIG_ERROR maps to
     * NLP_ANNOTATOR_CONFIG_ERROR), so message resources must be keyed by the value.
     */
    public final static String NLP_NULL_SENTENCE = "NLP_NULL_SENTENCE";
    public final static String NLP_MISSING_TYPES = "NLP_MISSING_ANNOTATION_TYPES";
    public final static String NLP_CONFIG_ERROR = "NLP_ANNOTATOR_CONFIG_ERROR";
    public final static String NLP_ANNOTATION_ERROR = "NLP_ANNOTATOR_ANNOTATION_ERROR";
    public final static String NLP_ONTOLOGY_ERROR = "NLP_ANNOTATOR_ONTOLOGY_ERROR";
    public static final String NLP_ONTOLOGY_TRAVERSAL_ERROR = "NLP_ANNOTATOR_ONTOLOGY_TRAVERSAL_ERROR";
    public final static String NLP_MATCHER_INIT_ERROR = "NLP_ANNOTATOR_MATCHER_INIT_ERROR";
    public final static String NLP_SENTENCE_ERROR = "NLP_ANNOTATOR_SENTENCE_ERROR"; 
	public final static String NORMALIZER_INIT_WARN = "NLP_NORMALIZER_INIT_WARN"; 
    
    /**
     * Anaphora log messages.
     */
    public final static String ANAPHORA_CONSTRUCTOR_ERROR = "ANAPHORA_CONSTRUCTOR_ERROR";
    public final static String GET_SALIENCE_LIST_ERROR = "ANAPHORA_GET_SALIENCE_LIST_ERROR";
    public final static String GET_SALIENCE_OBJ_ERROR = "ANAPHORA_GET_SALIENCE_OBJ_ERROR";
    public final static String CREATE_SALIENCE_LIST_ERROR = "ANAPHORA_CREATE_SALIENCE_LIST_ERROR";
    public final static String DBG_RESOLVE = "ANAPHORA_RESOVE_REFERENCE";
    /**
     * REX log messages.
     */
    public final static String REX_STEMMER_API_CALLED = "REX_SENTENCE_ANALYZER_STEMMER_API_CALLED";
    
    /**
     * Sentence annotation types.
     */
    public final static String NUMBER = "NUMBER";
    public final static String ALLCAPS = "ALLCAPS";
    public final static String MULTICAPS = "MULTICAPS";
    public final static String CAPITALIZED = "CAPITALIZED";
    public final static String PUNCTUATION = "PUNCTUATION";
    public final static String CONCEPT = "CONCEPT";
    public final static String FIRST_CONCEPT = "FIRST_CONCEPT";
    public final static String ANAPHORA = "ANAPHORA";
    /**
     * BASE_LEVEL, INDUSTRY_LEVEL and CUSTOMER_LEVEL fill SCORES in that order, and MAX_SCORES is
     * indexed the same way. So index 1 pairs INDUSTRY_LEVEL with 100, and CUSTOMER_LEVEL's limit
     * is Integer.MAX_VALUE.
     */
    public final static String BASE_LEVEL = "BASE_LEVEL";
    public final static String INDUSTRY_LEVEL = "INDUSTRY_LEVEL";
    public final static String CUSTOMER_LEVEL = "CUSTOMER_LEVEL";
    public final static String PSEUDO_TOKEN = "PSEUDO_TOKEN";
    public final static String JAPANESE = "JAPANESE";
    
    /**
     * Its value OPEN_CLASS differs from OPEN_CLASS_SYNSET, so the two are distinct keys.
     */
    public final static String OPENCLASS = "OPEN_CLASS";


    /**
     * Annotation scores.
     */
    public final static String[] SCORES = { BASE_LEVEL, INDUSTRY_LEVEL, 
            CUSTOMER_LEVEL };
    
    /**
     * Upper score limits for each level: base, industry and customer.
     */
    public final static int[] MAX_SCORES = { 10, 100, Integer.MAX_VALUE };
    
    /**
     * Unknown part of speech.
     */
    public final static String UNKOWNPOS = "U";
}
