/*
 * Hands out per-language, per-mode analysis components (tokenizer, normalizer, stemmer, generator,
 * sentence detector, annotators) and builds Sentence objects. All of them are read from a
 * SentenceConfig that getConfig creates lazily and caches in config_pool. Each overload without a
 * mode passes null, which getConfig turns into "default"; a null or auto language becomes the
 * execution context's language. Stem exception lists take a separate path through getExceptions
 * and the static exclusion_lists cache, falling back to a base language's list or an empty one.
 * shutdown replaces both caches, while clearCache drops one language's exception list and leaves
 * config_pool untouched.
 */
package com.renrevia.nlp;

import com.renrevia.common.ILogConstants;
import com.renrevia.dictionary.DictionaryServiceAdapter;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.nlp.morph.Generator;
import com.renrevia.nlp.morph.GeneratorImpl;
import com.renrevia.nlp.morph.Stemmer;
import com.renrevia.nlp.normalizer.Normalizer;
import com.renrevia.nlp.sentdetect.IQSentenceDetector;
import com.renrevia.nlp.tokenize.Tokenizer;
import com.renrevia.nlp.util.ExclusionList;
import com.renrevia.nlp.util.MultiWordExclusionList;
import com.renrevia.request.RequestContext;
import com.renrevia.spellcheck.SpellCheckList;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainDataServiceClient;
import com.renrevia.util.i18n.Language;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Provides tokenizers, normalizers, stemmers, annotators and sentences
 * per language and mode.
 */
public class LanguageAnalysisService extends DictionaryServiceAdapter
                implements LanguageAnalysis, ISentenceConstants, ILogConstants
{
  static
  {
    String id =
      "$Id: LanguageAnalysisService.java 48405 2013-03-13 22:55:23Z builder@vcs.example $";
  }

    // Sentence configurations keyed by language name plus mode
    private Hashtable config_pool = new Hashtable();

    // Cache of the loaded exception lists per language
    private static HashMap<String, MultiWordExclusionList> exclusion_lists = new
                    HashMap<String, MultiWordExclusionList>();

    public LanguageAnalysisService(DomainDataServiceClient client,
                                   Map domainLists)
             throws LanguageAnalysisException {
        // Any UserDataException thrown while getting the domain data service or registering the
        // list types is rethrown as a LanguageAnalysisException, so construction fails as a whole.
        super(client, domainLists, true);
        try {
            DomainDataService dds = client.getDomainDataService();
            // Touch GeneratorImpl.parser so that class is initialized first
            ExclusionList.Parser genParser = GeneratorImpl.parser;
            // This is the same type name that getStemExceptions passes to getExceptions, whose
            // last-resort create call builds an empty list of this type.
            dds.register("EXCEPTION_LIST/STEM", new MultiWordExclusionList());
            dds.register("SPELLCHECK_LIST", new SpellCheckList());
        }
        catch (UserDataException e) {
            throw new LanguageAnalysisException(e);
        }
    }

    @Override
    public void shutdown(Context context)
    {
        // Locking on this uses the same monitor as the synchronized getConfig methods, so swapping
        // config_pool cannot interleave with a lookup or insert there.
        synchronized(this)
        {
          if(Execution.context().log().severity() >= 3)
          {
            Execution.context().log().event(LOG_INFORMATION, "SERVICE_SHUTDOWN",
                                            new Object[]{toString(), "LanguageAnalysisService"});
          }
            // The pool is replaced rather than cleared, so the next getConfig call rebuilds each
            // language and mode on demand, and configs already handed out stay usable by whoever
            // holds them.
            config_pool = new Hashtable();
        }

        synchronized (exclusion_lists)
        {
            // After this, every language's exception list is loaded again through getByName on its
            // next request.
            exclusion_lists = new HashMap<String, MultiWordExclusionList>();
        }
    }

    /**
     * Tell the service to clear a cached language dependent cache.
     * Does not clear the sentence factory cache.
     */
    @Override
    public void clearCache(String languageKey)
    {
        // The exception cache is keyed by the language label from getLabel, so languageKey must be
        // a label and not the getName value used as the config_pool key.
        synchronized (exclusion_lists)
        {
            if (exclusion_lists.containsKey(languageKey))
            {
                exclusion_lists.remove(languageKey);
            }
        }
    }

    /**
     * Always reports false, including after shutdown has run.
     */
    @Override
    public boolean isShutdown() { return false; }

    @Override
    public boolean indexStems(Language language) throws SentenceConfigException
    {
        return indexStems(language, null);
    }

    @Override
    public boolean indexStems(Language language, String mode) throws SentenceConfigException
    {
        // The flag comes from the cached config, so it reflects whatever SentenceConfig decided
        // when it was built for this language and mode.
        SentenceConfig config = getConfig(language, mode);

        return config.indexStems;
    }


    @Override
    public Tokenizer getTokenizer(Language language) throws SentenceConfigException {
        return getTokenizer(language, null);
    }

    @Override
    public Tokenizer getTokenizer(Language language, String mode) throws SentenceConfigException
    {
        SentenceConfig config = getConfig(language, mode);

        return config.tokenizer;
    }

    @Override
    public Normalizer getNormalizer(Language language) throws SentenceConfigException {
        return getNormalizer(language, null);
    }

    @Override
    public Normalizer getNormalizer(Language language, String mode) throws SentenceConfigException
    {
        SentenceConfig config = getConfig(language, mode);

        return config.normalizer;
    }

    /**
     * Result is cached per language label, not per type, so whichever type is loaded first for a
     * language is what later calls for that language return; the only caller in this service
     * passes the stem type.
     */
    private MultiWordExclusionList getExceptions(String type, Language language)
                    throws SentenceConfigException
    {
        // If the language hasn't been passed in, use the rctx or default language
        if (language == null)
        {
            RequestContext rctx = Execution.context().getRequestContext();
            // Falls back in order: the request's language if there is a request context with one,
            // otherwise the default language.
            language = (rctx != null && rctx.getLanguage() != null)
                       ? rctx.getLanguage() : Language.DEFAULT_LANGUAGE();
        }
        // This label is the cache key here and in clearCache.
        String langName = language.getLabel();
        if (Execution.context().log().severity() >= 4)
        {
            Execution.context().log().event(4,
                            "Attempting to retrieve MultiWordExclusionList for language '"
                                            + langName + "'.");
        }
        // If the list was already cached, return it
        synchronized (exclusion_lists)
        {
            // Only the lookup holds the lock; loading and merging below run unlocked, and the
            // result is stored in a second locked block.
            MultiWordExclusionList cached = exclusion_lists.get(langName);
            if (cached != null)
            {
                return cached;
            }
        }
        if (Execution.context().log().severity() >= 4)
        {
            Execution.context().log().event(4,
                            "MultiWordExclusionList for language '" + langName
                                            + "' not found in LanguageAnalysisService Cache, fetching from application cache");
        }
        try
        {
            // 1. Get List for the specific language
            MultiWordExclusionList list = (MultiWordExclusionList)getByName(type,
                                                                                langName);
            if (Execution.context().log().severity() >= 4 && list != null)
            {
                Execution.context().log().event(4,
                                                "Got Exception List for: " + langName);
            }
            // A list already marked merged skips the base-language step, so a list fetched again
            // after clearCache is not merged into its base a second time.
            if (list != null && list.isMerged())
            {
                if (Execution.context().log().severity() >= 4)
                {
                    Execution.context().log().event(4,
                                                    "List has already been merged, no need to do it again");
                }
            }
            else
            {
                // 2. If the language is not a base language, get its base language
                if (!language.isBaseLanguage())
                {
                    // Only non-base languages reach this branch, so a base language never looks
                    // for a further base of its own.
                    Language baseLanguage = Language.decode(language.getBase());
                    String baseLangName = baseLanguage.getLabel();
                    // 3. Get the list of the base language
                    MultiWordExclusionList baseList = (MultiWordExclusionList)getByName(type,
                                                                                            baseLangName);
                    if (Execution.context().log().severity() >= 4 && baseList != null)
                    {
                        Execution.context().log().event(4,
                                                        "Got Exception List for base language: "
                                                        + baseLangName);
                    }
                    // 4. Merge the base list under the language list, if the latter was fetched
                    if (list != null)
                    {
                        // baseList may be null here if the base language has no list; it is passed
                        // to mergeUnder as it is.
                        list.mergeUnder(baseList);
                        if (Execution.context().log().severity() >= 4)
                        {
                            Execution.context().log().event(4,
                                                            "Merge Exception Lists of: "
                                                            + baseLangName + ", " + langName);
                        }
                    }
                    //  5. If we did not get an exception list for this language use the base list
                    else if (baseList != null)
                    {
                        // The base language's own list object is used, so it is also cached under
                        // this language's label and gets setRuntimeOnly(language) below.
                        list = baseList;
                        if (Execution.context().log().severity() >= 4)
                        {
                            Execution.context().log().event(4,
                                                            "Exception List not defined for "
                                                            + langName
                                                            + ", Exception List defaults to "
                                                            + baseLangName);
                        }
                    }
                }
            }
            //    6. If there is still no exception list create an empty one, this is ok,
            //        we just won't have any exceptions
            if (list == null)
            {
                // Reached when neither the language nor its base yields a list, and also for a
                // base language with no list of its own.
                list = (MultiWordExclusionList)_client.getDomainDataService().create(type,
                                                                                        null,
                                                                                        null);
            }
            // Called on every list about to be cached and returned, including one shared with the
            // base language.
            list.setRuntimeOnly(language);
            // 7. Cache the exception list
            synchronized (exclusion_lists)
            {
                exclusion_lists.put(langName, list);
            }
            return list;
        }
        catch (RenreviaException e)
        {
            // Failures from getByName or create surface to callers as a SentenceConfigException.
            throw new SentenceConfigException(e);
        }
    }

    @Override
    public MultiWordExclusionList getStemExceptions(Language language)
                    throws SentenceConfigException
    {
        return getExceptions("EXCEPTION_LIST/STEM", language);
    }

    @Override
    public Stemmer getStemmer(Language language) throws SentenceConfigException {
        return getStemmer(language, null);
    }

    @Override
    public Stemmer getStemmer(Language language, String mode) throws SentenceConfigException
    {
        SentenceConfig config = getConfig(language, mode);

        return config.stemmer;
    }

    @Override
    public Generator getGenerator(Language language) throws SentenceConfigException {
        return getGenerator(language, null);
    }

    @Override
    public Generator getGenerator(Language language, String mode) throws SentenceConfigException
    {
        SentenceConfig config = getConfig(language, mode);

        return config.generator;
    }


    @Override
    public IQSentenceDetector getSentenceDetector(Language language) throws SentenceConfigException {
        return getSentenceDetector(language, null);
    }

    @Override
    public IQSentenceDetector getSentenceDetector(Language language, String mode)
                    throws SentenceConfigException
    {
        SentenceConfig config = getConfig(language, mode);

        return config.sentenceDetector;
    }

    @Override
    public Annotator getAnnotatorByType(String type, Language language)
                    throws SentenceConfigException
    {
        return  getAnnotatorByType(type, language, null);
    }

    @Override
    public Annotator getAnnotatorByType(String type, Language language, String mode)
                    throws SentenceConfigException
    {
        // config.types and config.annotators are parallel arrays: the index of the first type
        // equal to the argument selects the annotator. For example, types {"a", "b"} and type "b"
        // give id 1 and return annotators[1]. A null types array or no match returns null.
        SentenceConfig config = getConfig(language, mode);
        int id = -1;

        for (int i = 0; config.types != null && i < config.types.length; i++)
        {
            if (config.types[i].equals(type))
            {
                id = i;
                break;
            }
        }
        if (id == -1)
        {
            return null;
        }
        return config.annotators[id];
    }

    @Override
    public Annotator getAnnotatorByName(String name, Language language)
                    throws SentenceConfigException
    {
        return  getAnnotatorByName(name, language, null);
    }

    @Override
    public Annotator getAnnotatorByName(String name, Language language, String mode)
                    throws SentenceConfigException
    {
        SentenceConfig config = getConfig(language, mode);
        //Look for a top-level annotator with that name first,
        //remembering the SynsetAnnotator if there is one.
        Annotator synset = null;
        // A top-level annotator with the requested name is returned before any nested one,
        // wherever it sits in the array. If several are named "SynsetAnnotator", the last one seen
        // is the one searched below.
        for(int i=0; config.annotators != null && i < config.annotators.length; i++)
        {
            if(config.annotators[i] != null)
            {
                String annotator = config.annotators[i].name();
                if(annotator.equals(name))
                {
                    return config.annotators[i];
                }
                else if (annotator.equals("SynsetAnnotator") )
                {
                    synset = config.annotators[i];
                }
            }
        }
        //Otherwise search the annotators nested in the SynsetAnnotator.
        if (synset != null)
        {
            // Only one level of nesting is searched; annotators inside nested annotators are not
            // examined.
            Annotator[] synsetAnnotators = ((SynsetAnnotator)synset).annotators();
            for(int i=0; synsetAnnotators != null && i < synsetAnnotators.length; i++)
            {
                if(synsetAnnotators[i] != null)
                {
                    String annotator = synsetAnnotators[i].name();
                    if(annotator.equals(name))
                    {
                        return synsetAnnotators[i];
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Sentence newSentence() throws SentenceException
    {
        // Builds a sentence over empty text with the context's language and the default mode.
        return newSentence("");
    }

    @Override
    public Sentence newSentence(String sentence) throws SentenceException
    {
        // The cast picks the Language overload, where a null language selects getConfig() and so
        // the execution context's language.
        return newSentence(sentence, (Language)null);
    }

    @Override
    public Sentence newSentence(String sentence, String language) throws SentenceException
    {
        // The string is decoded to a Language first; the result then takes the same path as a
        // Language argument.
        return newSentence(sentence, Language.decode(language));
    }

    @Override
    public Sentence newSentence(String sentence, Language language) throws SentenceException
    {
        try
        {
            // Both branches end in getConfig(language, mode) with a null mode, so the default mode
            // is used.
            SentenceConfig config =
                (language != null) ? getConfig(language) : getConfig();
            SentenceFactory factory = getFactory(config);

            return factory.newSentence(config, sentence);
        }
        catch(SentenceConfigException sce)
        {
            // Config failures, including a config without a factory, are wrapped under this
            // message id; other SentenceException failures from the factory pass through as they
            // are.
            throw new SentenceException("LANGUAGE_ANALYSIS_SERVICE_FAILED_TO_CREATE_SENTENCE", sce);
        }
    }

    @Override
    public Sentence newSentence(String sentence, String language, String mode)
                    throws SentenceException
    {
        try
        {
            // The decoded language goes straight to getConfig, where a null result is replaced by
            // the context's language as with any null language.
            SentenceConfig config = getConfig(Language.decode(language), mode);
            SentenceFactory factory = getFactory(config);

            return factory.newSentence(config, sentence);
        }
        catch(SentenceConfigException sce)
        {
            throw new SentenceException("LANGUAGE_ANALYSIS_SERVICE_FAILED_TO_CREATE_SENTENCE", sce);
        }
    }

    @Override
    public Sentence newSentence(String sentence, Language language, String mode)
                    throws SentenceException
    {
        try
        {
            // Same path as the String-language variant, but without decoding.
            SentenceConfig config = getConfig(language, mode);
            SentenceFactory factory = getFactory(config);

            return factory.newSentence(config, sentence);
        }
        catch(SentenceConfigException sce)
        {
            throw new SentenceException("LANGUAGE_ANALYSIS_SERVICE_FAILED_TO_CREATE_SENTENCE", sce);
        }
    }

    @Override
    public Sentence newSentence(String sentence, String[] tokens) throws SentenceException
    {
        try
        {
            // Pre-split tokens always use the execution context's language and the default mode;
            // there is no overload taking a language here.
            SentenceConfig config = getConfig();
            SentenceFactory factory = getFactory(config);

            return factory.newSentence(config, sentence, tokens);
        }
        catch(SentenceConfigException sce)
        {
            throw new SentenceException("LANGUAGE_ANALYSIS_SERVICE_FAILED_TO_CREATE_SENTENCE", sce);
        }
    }

    // Helper methods.
    private SentenceFactory getFactory(SentenceConfig config) throws SentenceConfigException
    {
        // The factory comes from the cached config; getFactory only logs and checks it, creating
        // nothing.
        SentenceFactory factory = config.factory;

        if(Execution.context().log().severity() >= 4)
        {
            Execution.context().log().event(4, "Sentence factory: "+factory);
        }
        if(factory == null)
        {
            // The config itself is passed as the message argument so the failure identifies which
            // language and mode lack a factory.
            throw new SentenceConfigException(new Object[]{config});
        }

        return factory;
    }

    // access methods
    protected synchronized SentenceConfig getConfig() throws SentenceConfigException
    {
        return getConfig(null, null);
    }

    protected synchronized SentenceConfig getConfig(Language language)
                    throws SentenceConfigException
    {
        return getConfig(language, null);
    }
    /**
     * Being synchronized, two threads asking for the same key cannot both build a config; one
     * creates and stores it and the other gets the stored one.
     */
    protected synchronized SentenceConfig getConfig(Language language, String mode)
                    throws SentenceConfigException
    {
        SentenceConfig config;
        if (mode==null){
            mode = "default";
        }

        if(language != null){
            // Compared by identity, so only the LANG_AUTO instance itself is swapped for the
            // context language.
            if(language == Language.LANG_AUTO)
            {
                language= Execution.context().language();
            }
        }
        else
        {
            language= Execution.context().language();
        }

        // The key is the language name followed directly by the mode with no separator, so a
        // language named X asked for with a null mode is stored under "Xdefault".
        config = (SentenceConfig)config_pool.get(language.getName()+mode);
        if(config == null)
        {
            // A config is built at most once per key until shutdown replaces the pool; every later
            // call for the same language and mode shares this instance.
            config = new SentenceConfig(language, mode);
            config_pool.put(language.getName()+mode, config);
        }

        return config;
    }

}
