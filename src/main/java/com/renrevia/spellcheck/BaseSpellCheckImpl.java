package com.renrevia.spellcheck;

import com.renrevia.analysis.RestartAction;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.util.i18n.Language;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.MemTextLexicon;

import java.io.FileFilter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Default spell checker: query spell checking goes through the manager, while word-level calls
 * pass the input back unchanged and lexicon edits do nothing.
 */
public class BaseSpellCheckImpl implements SpellCheck
{
   static
   {
      new String("$Id: BaseSpellCheckImpl.java 47185 2013-01-07 08:10:05Z author2@vendor.example $");
   }

   /** Spell check configuration Key */
   private static final Key SPELL_CHECK_CONFIG_KEY = new Key("analysis.rulesengine.spellcheck");

   /**
    * The spell check service manager instance
    */
   private SpellCheckServiceManager manager;

   /**
    * Cap on the cached index lookups; once it is passed the least recently accessed word is
    * evicted.
    */
   public final int WORDS_IN_INDEX_MAX_SIZE = 15000;

   /**
    * flags a word if it is in the index otherwise false
    */
   public Map<String,Boolean> wordsInIndex = Collections.synchronizedMap(new LinkedHashMap<String,Boolean>(WORDS_IN_INDEX_MAX_SIZE+1, .75F, true)
                                           {
                                         // Called after every put; it returns true once the map
                                         // holds 15001 entries, dropping it back to 15000.
                                         protected boolean removeEldestEntry(
                                                                     Map.Entry<String,Boolean> eldest)
                                                   {
                                                         return size() > WORDS_IN_INDEX_MAX_SIZE;
                                                   }
                                            });
   /**
    * Per-language lexicons, filled by whoever holds the map returned from
    * getDictSpellCheckListLexicons.
    */
   private Map<Language,Lexicon> dictSpellCheckListLexicons = Collections.synchronizedMap(new HashMap<Language,Lexicon>());

   /**
    * Fails fast when no manager is given, so after construction the manager is never null.
    */
   BaseSpellCheckImpl(SpellCheckServiceManager manager) throws SpellCheckException {
      this.manager = manager;

      if (this.manager == null) {
         throw new SpellCheckException("COULD_NOT_LOAD_SPELLCHECK_MANAGER");
      }

      try {
         // get configuration from session context
         Map spellcheckConfig = (Map) Execution.context().config().get(SPELL_CHECK_CONFIG_KEY);
         this.manager.init(spellcheckConfig);
      }
      catch (ConfigException ce) {
         throw new SpellCheckException("COULD_NOT_INITIALIZE_SPELLCHECK_MANAGER", ce);
      }
   }

   /**
    * Does a spell check on a sentence
    *
    * @param s - the <code>Sentence</code> that needs to be spell checked
    * @return the <code>RestartAction</code>, or null if the spell check could not be done
    */
   public RestartAction doQuerySpellCheck(RequestContext rc, Sentence s)
   {
      // Logs and returns null rather than throwing, so callers must handle a null action.
      if (manager == null) {
         Execution.context().log().event(0, "COULD_NOT_LOAD_SPELLCHECK_MANAGER");
         return null;
      }

      RestartAction ra = null;
      // Failures are logged and swallowed; the caller sees null for both a missing data service
      // and a failed check.
      try {
         ra = manager.querySpellCheck(rc, s);
      }
      catch (UnstructuredDataException ude) {
         Execution.context().log().event(0, "COULD_NOT_LOAD_UNSTRUCTURED_DATA_SERVICE_FOR_SPELLCHECK");
      }
      catch (SpellCheckException spe) {
         Execution.context().log().event(0, "SPELLCHECK_FAILED", new Object[]{s.sentence()});
      }
      return ra;
   }

   /**
    * Gets the words in index
    *
    * @return the words in index
    */
   public Map getWordsInIndex()
   {
      return wordsInIndex;
   }

   public Map getDictSpellCheckListLexicons()
   {
      return dictSpellCheckListLexicons;
   }

   public Lexicon getDictSpellCheckListLexicon(Language language)
   {
      Lexicon spellCheckListLexicon = null;
      // A lookup for a language with no lexicon yields null; other errors are logged and also
      // yield null.
      try {
         spellCheckListLexicon = dictSpellCheckListLexicons.get(language);
      }
      catch (Exception e) {
         Execution.context().log().logStackTrace(e);
      }
      return spellCheckListLexicon;
   }

   /**
    * Returns the spell check service manager
    */
   public SpellCheckServiceManager getManager()
   {
      return manager;
   }

   /**
    * Clears the cached maps on finalization
    */
   protected void finalize() throws Throwable
   {
      refreshWordsInIndex();
      refreshDictSpellCheckListLexicons();
      super.finalize();
   }

   /**
    * Refresh wordsInIndex Map
    */
   public void refreshWordsInIndex()
   {
      // Locks the same monitor the synchronized wrapper uses, so the size check and clear happen
      // together.
      synchronized (wordsInIndex) {
         if (wordsInIndex != null) {
            if (wordsInIndex.size() > 0) {
               wordsInIndex.clear();
            }
         }
      }
   }

   /**
    * Refresh dictSpellCheckListLexicons Map
    */
   public void refreshDictSpellCheckListLexicons()
   {
      synchronized (dictSpellCheckListLexicons) {
         if (dictSpellCheckListLexicons != null) {
            if (dictSpellCheckListLexicons.size() > 0) {
               dictSpellCheckListLexicons.clear();
            }
         }
      }
   }

   /** 
    * Returns the spell check archive filter
    *
    * @return null, this implementation has no archive filter
    */
   public FileFilter getBundleFilter()
   {
      return null;
   }

   /**
    * Returns the spell corrected form of the given word or the original word
    * if no spelling corrections were done.
    *
    * @param query the word to be spell checked
    * @throws SpellCheckException if there is an error during the spell checking
    */
   public String spellWord(String query) throws SpellCheckException
   {
      return query;
   }

   /**
    * Returns the spell corrected form of the given word or the original word
    * if no spelling corrections were done.
    *
    * @param lang the language of the query
    * @param query the word to be spell checked
    * @throws SpellCheckException if there is an error during the spell checking
    */
   public String spellWord(Language lang, String query) throws SpellCheckException
   {
      return query;
   }

   /**
    * Returns the spell corrected form of the given string or the original word
    * if no spelling corrections were done.
    *
    * @param query the word to be spell checked
    * @throws SpellCheckException if there is an error during the spell checking
    */
   public String spellString(String query) throws SpellCheckException
   {
      return query;
   }

   /**
    * Returns the spell corrected form of the given string or the original word
    * if no spelling corrections were done.
    *
    * @param lang the language of the query
    * @param query the word to be spell checked
    * @throws SpellCheckException if there is an error during the spell checking
    */
   public String spellString(Language lang, String query) throws SpellCheckException
   {
      return query;
   }

   /**
    * Returns a <code>Correction</code> object based on the input word.
    * The correction object has the original query and the spell checked form,
    * if a spell checked form of the word is different from the input word
    *
    * @param word the word to be spell checked
    * @throws SpellCheckException if there is an error during the spell checking
    */
   public Correction getCorrection(String word) throws SpellCheckException
   {
      // Word and correction are equal, so isCorrected() is always false.
      return new Correction(word, word);
   }

   /**
    * Returns a <code>Correction</code> object based on the input word.
    * The correction object has the original query and the spell checked form,
    * if a spell checked form of the word is different from the input word
    *
    * @param lang the language of the query
    * @param word the word to be spell checked
    * @throws SpellCheckException if there is an error during the spell checking
    */
   public Correction getCorrection(Language lang, String word) throws SpellCheckException
   {
      return new Correction(word, word);
   }

   /**
    * Returns a <code>Correction</code> object based on the input word.
    * The correction object has the original query and the spell checked form,
    * if a spell checked form of the word is different from the input word
    *
    * @param word the word to be spell checked
    * @param threshold the ok word threshold
    * @throws SpellCheckException if there is an error during the spell checking
    */
   public Correction getCorrection(String word, int threshold) throws SpellCheckException
   {
      return new Correction(word, word);
   }

   /**
    * Returns a <code>Correction</code> object based on the input word.
    * The correction object has the original query and the spell checked form,
    * if a spell checked form of the word is different from the input word
    *
    * @param lang the language of the query
    * @param word the word to be spell checked
    * @param threshold the ok word threshold
    * @throws SpellCheckException if there is an error during the spell checking
    */
   public Correction getCorrection(Language lang, String word, int threshold) throws SpellCheckException
   {
      return new Correction(word, word);
   }

   /**
    * Returns possible spellings for the word.
    *
    * @param word the word to be spell checked
    * @throws SpellCheckException if there is an error during the spell checking
    */
   public List getCandidates(String word) throws SpellCheckException
   {
      // Shared immutable empty list; callers must not add to it.
      return Collections.EMPTY_LIST;
   }

   /**
    * Returns possible spellings for the word.
    *
    * @param lang the language of the query
    * @param word the word to be spell checked
    * @throws SpellCheckException if there is an error during the spell checking
    */
   public List getCandidates(Language lang, String word) throws SpellCheckException
   {
      return Collections.EMPTY_LIST;
   }

   /**
    * Returns possible spellings for the word.
    *
    * @param word the word to be spell checked
    * @param threshold the ok word threshold
    * @throws SpellCheckException if there is an error during the spell checking
    */
   public List getCandidates(String word, int threshold) throws SpellCheckException
   {
      return Collections.EMPTY_LIST;
   }

   /**
    * Returns possible spellings for the word.
    *
    * @param lang the language of the query
    * @param word the word to be spell checked
    * @param threshold the ok word threshold
    * @throws SpellCheckException if there is an error during the spell checking
    */
   public List getCandidates(Language lang, String word, int threshold) throws SpellCheckException
   {
      return Collections.EMPTY_LIST;
   }

   /**
    * Returns a <code>ScoredCorrection</code> object based on the input word.
    *
    * @param word the word to be spell checked
    * @param count number of candidate words to return
    * @return a ScoredCorrection
    */
   public ScoredCorrection getScoredCorrection(String word, int count) throws SpellCheckException
   {
      // No scored candidates; the second argument is null, not an empty list.
      return new ScoredCorrection(word, null);

   }

   /**
    * Returns a <code>ScoredCorrection</code> object based on the input word.
    *
    * @param word the word to be spell checked
    * @param count number of candidate words to return
    * @return a ScoredCorrection
    */
   public ScoredCorrection getScoredCorrection(Language lang, String word, int count) throws SpellCheckException
   {
      return new ScoredCorrection(word, null);

   }

   /**
    * Logs the version of the spell checking service being used
    */
   public void logVersion()
   {
   }

   /*
   * Reset User Map
   */
   public void resetUserMap() throws SpellCheckException
   {
   }

   public void init() throws SpellCheckException
   {
   }

   public Lexicon rebuildOntologyLexicon() throws SpellCheckException
   {
      // Returns a new empty in-memory lexicon on each call.
      return new MemTextLexicon();
   }

   /**
    * Commits the user lexicon
    */
   public void commit() throws SpellCheckException
   {
   }

    /**
     * Adds a variation for a given correct word
     */
   public void addSpellingVariations(String word, List words) throws SpellCheckException
   {
   }

   /** 
    * Resets the customer lexicon file.
    *
    * @exception SpellCheckException thrown if cannot reset customer lexicon
    */
   public void clearCustomerLexicon() throws SpellCheckException
   {
   }

   /** 
    * Writes the dictionary as a file in the spellchecker revision 
    * directory of the current sessions revision manager.
    */
   public void commitCustomerLexicon() throws SpellCheckException
   {
   }

   /** 
    * Returns a List of strings describing spelling variations
    * for a given original word.
    *
    * @param  originalWord the original word for which variations
    *         will be returned.
    *
    * @return List[String] spelling variations for <code>originalWord</code>.
    */
   public List getSpellingVariations(String originalWord) throws SpellCheckException
   {
      // Null, not an empty list, so callers must check for null.
      return null;
   }

   /** 
    * Gets all the correct words in the lexicon
    *
    * @return a list of all the correct words
    */
   public List getWords() throws SpellCheckException
   {
      return null;
   }

   /**
    * Removes a variation for a given correct word
    *
    * @param word the correct word
    * @param words The List of variations to remove
    */
   public void removeSpellingVariations(String word, List words) throws SpellCheckException
   {
   }

   /** 
    * Deletes a correct word
    *
    * @param original the word to delete
    */
   public void removeSpellingVariations(String original) throws SpellCheckException
   {
   }

   /** 
    * Modifies the lexicon to set words' variations
    */
   public void setSpellingVariations(String word, List words) throws SpellCheckException
   {
   }

   /**
    * Modifies the lexicon to undo all changes since the last commit
    */
   public void cancelChangesToCustomerLexicon() throws SpellCheckException
   {
   }

   /**
    * Reloads the given lexicon
    */
   public void reload(Language lang) throws SpellCheckException
   {
   }
}
