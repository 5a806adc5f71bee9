/*
 * Stems text through the OLT library, either from a whole-sentence string or from an annotated
 * Sentence. Both paths analyse the text with an OLTResultBuilder built on the OLTLanguage resolved
 * at construction, then clean the stems in the same order. A missing or empty stem falls back to
 * its token, each stem is lowercased, then normalized if a base-language normalizer exists, and
 * finally the stem exception list may adjust the array. annotate also reuses or caches the OLT
 * results on the sentence and stores the stems under the sentence's STEM type id, which is
 * resolved on first use. The single-token stem methods do no analysis.
 */
package com.renrevia.nlp.morph;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.nlp.Annotator;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceConfigException;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.normalizer.Normalizer;
import com.renrevia.nlp.normalizer.NormalizerException;
import com.renrevia.nlp.tokenize.TokenizerException;
import com.renrevia.nlp.util.MultiWordExclusionList;
import com.renrevia.nlp.util.OLTEnvironmentException;
import com.renrevia.nlp.util.OLTEnvironmentManager;
import com.renrevia.nlp.util.OLTResultBuilder;
import com.renrevia.nlp.util.OLTResults;
import com.renrevia.util.i18n.Language;
import com.oracle.OLT.OLTException;
import com.oracle.OLT.OLTLanguage;

import java.util.Arrays;
import java.util.Map;

public class OLTStemmer implements Stemmer,Annotator,ISentenceConstants,ILogConstants{

    /**
     * The config must hold a Language under "language", or the cast in the constructor fails.
     */
    private Language baseLanguage = null;
    /**
     * Resolved once in the constructor and shared by every OLTResultBuilder this instance creates.
     */
    private OLTLanguage oltLanguage = null;
    private Normalizer normalizer = null;
    /**
     * Set after the first successful factory call even when it returns null, so a missing
     * normalizer is never looked up again.
     */
    private boolean loadedNormalizer = false;
    // Operational data
    private int stemId = -1;
    static {
        new String("$Id: OLTStemmer.java 2012.07.02 " +
        "dev.two@mail.example $");
    }
    
    /**
     * Exceptions from resolving the OLT language propagate, and no instance is created.
     */
    public OLTStemmer (Map config) throws StemmerException, OLTEnvironmentException, OLTException {
        this.baseLanguage = (Language)config.get("language");
        this.oltLanguage = OLTEnvironmentManager.getOLTLanguage(this.baseLanguage);
    }
    
    /**
     * The language argument only selects the exception list. Normalization always uses
     * baseLanguage, and analysis always uses oltLanguage.
     */
    public String[] stem (String[] tokens,
                          String sentence,
                          Language language)
                   throws StemmerException {
        String stems[] = new String[tokens.length];
        // An empty tokens array is returned unchanged without contacting OLT.
        if (tokens == null || 
            tokens.length < 1) {
            return tokens;
        }
        try {
            OLTResultBuilder rb = new OLTResultBuilder(this.oltLanguage);
            
            // Stems come from analysing the whole sentence string, not the tokens array, so the
            // two counts can differ.
            stems = rb.getStemsFromString(sentence);
            // A null result becomes an all-null array of the token count, so every position falls
            // back to its token in the loop below. For example, three tokens yield their three
            // lowercased tokens.
            if(stems == null) stems = new String[tokens.length];
            if (stems.length != tokens.length) {
                stems = tokens;
                // A count mismatch throws StemmerException, which leaves this method, since only
                // the OLT exceptions are caught here.
                throw new StemmerException("TOKEN_AND_STEM_ARRAYS_DO_NOT_MATCH",
                                           new Object[] { sentence });
            }

            // Do normalization, if required.
            try {
                // A StemmerException from getNormalizer also propagates to the caller.
                Normalizer n = getNormalizer();
                for (int i = 0; i < stems.length; i++) {
                    // A null or empty stem is replaced by the token at the same index. For
                    // example, tokens {"Dogs","ran"} with stems {"dog",""} become {"dog","ran"}.
                    stems[i] =  (stems!=null)  && (stems[i] != null) && !stems[i].equals("") ? stems[i] : tokens[i];
                    // Lowercasing happens before normalization, so the normalizer only ever sees
                    // lowercased input.
                    stems[i] = stems[i].toLowerCase();
                    if (n != null) {
                        String norm = n.normalize(stems[i]);
                        // A null result from the normalizer keeps the lowercased stem.
                        if (norm != null) {
                            stems[i] = norm;
                        }
                    }
                } // END for i
            } // END try normalization
            catch (NormalizerException ne) {
                // The catch sits outside the loop, so after a failure at index i, every entry past
                // i keeps its raw OLT value. That value may be mixed case or null, and the method
                // still goes on to the exception list.
                Execution.context().log().event(1,"Normalizer error",ne.getMessage());
            }
     
            // Check exclude list for any exceptions
            MultiWordExclusionList list = getExclusionList(language);
            // Any return value of fix is ignored. The caller gets whatever fix leaves in stems.
            if (list != null) list.fix(tokens,stems);
        } // END try OLTTokenizer
        catch(OLTEnvironmentException oee) {
            // Logged and swallowed. If thrown while building the result builder, the caller gets
            // the all-null array allocated at the start.
            Execution.context().log().event(1,"OLTAnalyzer error",oee.getMessage());
        }
        catch (OLTException oe){
            Execution.context().log().event(0,"Failed to stem sentence");
            // Unlike the environment error, an OLT failure is logged at severity 0 and rethrown
            // with the sentence attached.
            throw new StemmerException("OLT_STEMMER_UNABLE_TO_PROCESS_SENTENCE",
                                      new Object[] { sentence }, oe);
        }
        return stems;        
    }
    
    // Internal Method.
    // Obtain MultiWordException list corresponding to the base language
    private MultiWordExclusionList getExclusionList()
                                             throws StemmerException {
        return getExclusionList(null);
    }
    
    // Internal Method.
    // Obtain MultiWordException list corresponding to this language.
    private MultiWordExclusionList getExclusionList(Language language)
                                             throws StemmerException {
        MultiWordExclusionList list = null;
        try {
            // Retrieve the stem exceptions list
            list = Execution.context().languageanalysis().getStemExceptions(language);
        }
        catch (SentenceConfigException e) {
            // Lookup failures are logged and yield null, so callers skip the exception-list fix
            // rather than fail.
            Execution.context().log().event(1,"Unable to retrieve Stem Exceptions",e);
        }
        catch (LanguageAnalysisException e) {
            Execution.context().log().event(1,"Unable to retrieve Stem Exceptions",e);
        }
        return list;
    }
    
    public String stem(String token)
                throws StemmerException {
        return token;
    }
    
    /**
     * The list is ignored, so the token comes back exactly as given.
     */
    public String stem(String token,
                       MultiWordExclusionList list)
                throws StemmerException {
        return token;
    }
    
    public void annotate(Sentence sentence)
                  throws AnnotatorException {
        try {
            // An AnnotatorException from setIds is not caught below and propagates to the caller.
            setIds(sentence);
            // Do the stemming
            OLTResults res = null;
            int size = sentence.size();
            String[] stems = new String[size];
            // Results already attached to the sentence are reused. Otherwise they are built once
            // and stored, so a later getOLTResults call on this sentence returns them.
            res = sentence.getOLTResults();
            if(res == null){
                OLTResultBuilder rb = new OLTResultBuilder(this.oltLanguage);
                res = rb.processSentence(sentence.sentence());
                sentence.setOLTResults(res);
            }
            stems = res.getStems();
            // Do normalization, if required.
            try {
                Normalizer n = getNormalizer();
                // No stems at all becomes an all-null array of the sentence size, so every
                // position falls back to its token.
                if(stems.length == 0) stems = new String[sentence.size()];
                // A longer stems array is tolerated, and the add loop below writes only the first
                // size entries.
                if (stems.length < sentence.size()) {
                    throw new StemmerException("TOKEN_AND_STEM_ARRAYS_DO_NOT_MATCH",
                                               new Object[] { sentence.sentence() });
                }
                // This loops over sentence.size(), so a stems array shorter than the sentence
                // is rejected before the loop.
                for (int i = 0; i < sentence.size(); i++) {
                    // Same fallback rule as in stem(String[],...), using the sentence's own token
                    // at index i.
                    stems[i] =  (stems!=null)  && (stems[i] != null) && !stems[i].equals("") ? stems[i] : sentence.token(i);
                    stems[i] = stems[i].toLowerCase();
                    if (n != null) {
                        String norm = n.normalize(stems[i]);
                        if (norm != null) {
                            stems[i] = norm;
                        }
                    }
                } // END for i
            } // END try normalization
            catch (NormalizerException ne) {
                Execution.context().log().event(1,"Normalizer error",ne.getMessage());
            }
            // Uses the sentence's language, not the base language, to choose the exception list.
            MultiWordExclusionList list = getExclusionList(sentence.language());
            if (list != null) list.fix(sentence.tokens(),stems);
            
            // Stems are added only after every step above succeeds. Any caught error before this
            // point leaves the sentence with no STEM values.
            for (int i = 0; i < size; i++) {
                sentence.add(stemId,i,stems[i]);
            }
            // The joined string is built only when the log would record severity 4 or higher.
            if(Execution.context().log().severity() >= 4){
                Execution.context().log().event(4,"OLTStemmer results: " + Arrays.toString(stems));
            }
        } // END try OLTTaggger, OLTStemmer
        catch (TokenizerException te) {
            // Tokenizer, stemmer and OLT errors are logged and annotate returns normally. That
            // includes a count mismatch or a normalizer-factory failure.
            Execution.context().log().event(1,"OLTTokenizer error",te.getMessage());
        }
        catch (StemmerException se) {
            Execution.context().log().event(1,"OLTStemmer error",se.getMessage());
        }
        catch(OLTEnvironmentException oee){
            Execution.context().log().event(1,"OLTAnalyzer error",oee.getMessage());
        }
        catch(OLTException oe){
            Execution.context().log().event(0,"OLTEnvironment error",oe.getMessage());
        }
        catch(SentenceException se){
            // Only a sentence access failure is surfaced to the caller as an AnnotatorException.
            throw new AnnotatorException("OLT_STEM_ANNOTATOR_FAILED",se);
        }
    } // END annotate()
    
    public String name() { return Stemmer.NAME; }
    
        /** Return the Normalizer for this Stemmer */
    private Normalizer getNormalizer()
                               throws StemmerException {
        // Already loaded ?
        if (loadedNormalizer) { return normalizer; }
        // Run an obtain an instance of the normalizer from the factory.
        try { normalizer = Execution.context().languageanalysis().getNormalizer(this.baseLanguage); }
        catch (SentenceConfigException sce) {
            // Issues obtaining a Normalizer instance from the factory.
            throw new StemmerException("OLT_TOKENIZER_UNABLE_TO_GET_NORMALIZER_SENTENCECONFIG_ISSUE",sce);
        }
        catch (LanguageAnalysisException lae) {
            // Issues calling LanguageAnalysis
            throw new StemmerException("OLT_TOKENIZER_UNABLE_TO_GET_NORMALIZER_LLLA_ISSUE",lae);
        }
        // A null normalizer will not be looked up again
        loadedNormalizer = true;
        // Return normalizer instance or NULL
        return normalizer;
    } // END getNormalizer()

    // TODO: Move this into abstract implementation
    private synchronized void setIds(Sentence sentence)
                              throws AnnotatorException {
        // Previously set ?
        if (this.stemId != -1) { return; }
        // Set stemId
        stemId = sentence.type("STEM");
        // stemId stays -1 here, so the next call repeats the type lookup instead of using a cached
        // value.
        if (stemId == -1) {
            throw new AnnotatorException("STEM_ANNOTATOR_MISSING_TYPES",new Object[] {"STEM"});
        }
    }

} // END OLTStemmer
