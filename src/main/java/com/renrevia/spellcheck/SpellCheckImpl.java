/*
 * Answers spell-check requests for one application and user by passing each call to a per-language
 * SpellCheckProperties object, which holds an automatic correction session and an interactive
 * suggestion session. Overloads without a language argument take the language from the current
 * execution context. Per-language properties are fetched lazily from the service manager and
 * cached in the shared properties map, and all access locks on that map; reload replaces or drops
 * an entry. The auto and interactive flags gate the correction and suggestion paths, and init sets
 * them through initSpellSessions. Customer lexicon calls go to the lexicon attached to the current
 * language's properties, and commit records a revision through the revision manager.
 */
package com.renrevia.spellcheck;

import com.renrevia.config.ConfigException;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.IUser;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.util.i18n.Language;
import com.wintertree.ssce.CompressedLexicon;
import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.PropSpellingSession;
import com.wintertree.ssce.StringWordParser;
import com.wintertree.ssce.SuggestionSet;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the spell checker.
 */ 
public class SpellCheckImpl extends BaseSpellCheckImpl implements ISpellCheckConstants 
{
  /**
   * Supplies per-language properties and the user map; also handed to the superclass.
   */
  private SpellCheckServiceManager manager;

  private Application app; 
  /**
   * Cache keyed by Language with SpellCheckProperties values; a key may map to null, which records
   * that the manager had no properties for that language.
   */
  private Map properties;
  
  /**
   * Set once by enableAutoSpellChecking; while false, spellString and getCorrection return their
   * input unchanged.
   */
  private boolean autoEnabled;
  /**
   * Set once by enableInteractiveSpellChecking; while false, getCandidates returns an empty list
   * and getScoredCorrection returns a correction with no suggestions.
   */
  private boolean interactiveEnabled;

  private int synchPoint = 0;
  
  private String userid;
  
  static {
    new String("$Id: SpellCheckImpl.java 47480 2013-01-18 13:18:10Z jsmith@mail.example $");
  }
 
  /**
   * The userid is assigned only after the delegated constructor has already run init, so init
   * cannot rely on it; buildUserLexiconFile reads it later.
   */
  public SpellCheckImpl(SpellCheckServiceManager manager, Application app, String userid, Map properties) throws SpellCheckException, ConfigException {
    this(manager, app, properties, true);
    this.userid = userid;
  }

  /**
   * Passing callInit false lets a subclass finish its own setup before it calls init itself; null
   * properties are rejected before any field is set.
   */
  protected SpellCheckImpl(SpellCheckServiceManager manager, Application app, Map properties, boolean callInit) throws SpellCheckException {
    super(manager);
    
    if (properties == null) {
      throw new IllegalArgumentException("NULL spellchecker properties!!!"); 
    }
    
    this.app = app;
    this.properties = properties;
    this.manager = manager;
    
    if (callInit) {
      init();
    }
  }
  
  public SpellCheckServiceManager getManager() {
    return manager;
  }
  
  /**
   * Removes the current user's entry from the manager's user map, keyed by login id; when the
   * context has no user the key is null.
   */
  public void resetUserMap() throws SpellCheckException {
    IUser user = Execution.context().getUser();
    String loginId = user != null ? user.getLoginId() : null;
    manager.getUserMap().remove(loginId);
  }
  
  /**
   * One-way switch: once enabled, later calls return at once, and a false argument never turns it
   * off. Only languages already in the map get an interactive session here; languages loaded later
   * get theirs in getSpellCheckProperties. The flag is set after the loop, so an exception from
   * one language leaves it false.
   */
  synchronized void enableInteractiveSpellChecking(boolean enabled) {
    if (interactiveEnabled) return;
    if (enabled) {
      Iterator it = properties.values().iterator();
      while (it.hasNext()) {
        SpellCheckProperties scProps = (SpellCheckProperties) it.next();
        scProps.initInteractiveSpellSession();
      }
      interactiveEnabled = true;
    }
  }
  
  /**
   * Same one-way pattern as enableInteractiveSpellChecking, applied to the automatic correction
   * sessions.
   */
  synchronized void enableAutoSpellChecking(boolean enabled) {
    if (autoEnabled) return;
    if (enabled) {
      Iterator it = properties.values().iterator();
      while (it.hasNext()) {
        SpellCheckProperties scProps = (SpellCheckProperties) it.next();
        scProps.initAutoSpellSession();
      }
      autoEnabled = true;
    }
  }

  public String spellWord(String query) throws SpellCheckException {
    return spellWord(Execution.context().language(), query);
  }
  
  /**
   * Returns the query unchanged when the language has no properties; otherwise it uses that
   * language's default threshold, so a word the auto session leaves alone can still be replaced by
   * the best interactive candidate.
   */
  public String spellWord(Language lang, String query) throws SpellCheckException {
    if (getSpellCheckProperties(lang) == null) return query;
    int defaultThreshold = getSpellCheckProperties(lang).getDefaultThreshold();
    return getCorrection(lang, query, defaultThreshold).getCorrection();
  }

  public String spellString(String query) throws SpellCheckException {
    return spellString(Execution.context().language(), query);
  }
  
  public String spellString(Language lang, String query) throws SpellCheckException {
    if (!autoEnabled) return query;
    if (getSpellCheckProperties(lang) == null) return query;
    
    StringWordParser parser = null;
    boolean corrected = false;
    
    PropSpellingSession autoSpellSession = getSpellCheckProperties(lang).getAutoSpellSession();
    
    StringBuffer otherWord = new StringBuffer();
    
    int opt = PropSpellingSession.SPLIT_HYPHENATED_WORDS_OPT;
    
    // The parser splits hyphenated words only if the session does, so the parser's word boundaries
    // match what the session checks.
    boolean isHyphenDelim = autoSpellSession.getOption(opt);
    
    parser = new StringWordParser(query, isHyphenDelim);
    
    int resultMask; 
    
    // walk the words until the session reports the end of the text (bit 8),
    // replacing every word the session flags as corrected (bit 1)
    while (((resultMask = autoSpellSession.check(parser, otherWord)) & PropSpellingSession.END_OF_BLOCK_RSLT) == 0) {
      if ((resultMask & PropSpellingSession.AUTO_CHANGE_WORD_RSLT) != 0) {
        parser.replaceWord(otherWord.toString());
        corrected = true;
      }
      parser.nextWord();
    }
    // When nothing was corrected, the original query is returned instead of the parser's rebuilt
    // text.
    String spellString = query;
    
    if (corrected) {
      spellString = parser.toString();
    }
   
    return spellString;
  }
  
  public Correction getCorrection(String query) throws SpellCheckException {
    int defaultThreshold = getSpellCheckProperties(Execution.context().language()).getDefaultThreshold();
    return getCorrection(Execution.context().language(), query, defaultThreshold);
  }
  
  public Correction getCorrection(Language lang, String query) throws SpellCheckException {
    int defaultThreshold = getSpellCheckProperties(lang).getDefaultThreshold();
    return getCorrection(lang, query, defaultThreshold);
  }
  
  public Correction getCorrection(String query, int threshold) throws SpellCheckException {
    return getCorrection(Execution.context().language(), query, threshold);
  }
  
  /**
   * Three cases pick the result. An auto-change result from the session wins. Otherwise, unless
   * threshold is Integer.MIN_VALUE, the top interactive candidate scoring at least threshold
   * replaces the word. With MIN_VALUE, whatever the session wrote is used. Example: the session
   * reports no change, threshold is 80 and the best candidate scores 85, so that candidate is
   * returned.
   */
  public Correction getCorrection(Language lang, String query, int threshold) throws SpellCheckException {
    if (!autoEnabled) return new Correction(query, query);
    StringBuffer otherWord = new StringBuffer();
    boolean corrected = false;
    
    SpellCheckProperties sCheckProperties = getSpellCheckProperties(lang);
    
    if (sCheckProperties == null) {
      return new Correction(query, query);
    }
      
    PropSpellingSession autoSpellSession = getSpellCheckProperties(lang).getAutoSpellSession();
    
    int resultMask = autoSpellSession.check(query, otherWord);
    
    // check whether this can ever be the case?
    if (otherWord.toString().equals("")) {
      // Filling in the query means otherWord is never empty in the MIN_VALUE branch below, so the
      // result there is either the session's word or the query itself.
      otherWord.append(query);
    }
    
    if ((resultMask & PropSpellingSession.AUTO_CHANGE_WORD_RSLT) != 0) {
      corrected = true; 
    }
    else if (threshold != Integer.MIN_VALUE) { 
      // Asks for a single suggestion; a null or empty list leaves corrected false, so the query is
      // returned unchanged.
      List candidates = getCandidates(lang, query, threshold, 1);
      if ((candidates != null) && (candidates.size() > 0)) {
        // Clears whatever the session wrote before substituting the candidate.
        otherWord.delete(0, otherWord.length());
        otherWord.append((String) candidates.get(0));
        corrected = true;
      }
    } 
    else if (otherWord.length() > 0) {
      corrected = true;
    }
    
    Correction correction = null;
    
    if (corrected) {
      correction = new Correction(query, otherWord.toString());
    }
    else {
      correction = new Correction(query, query);
    }
    return correction;
  }
  
  public List getCandidates(String word) throws SpellCheckException {
    return getCandidates(Execution.context().language(), word, 0);
  }
  
  public List getCandidates(Language lang, String word) throws SpellCheckException {
    return getCandidates(lang, word, 0);
  }
  
  public List getCandidates(String word, int threshold) throws SpellCheckException {
    return getCandidates(Execution.context().language(), word, threshold);
  }
  
  public List getCandidates(Language lang, String word, int threshold) throws SpellCheckException {
    SpellCheckProperties scProps = getSpellCheckProperties(lang);
    // Uses the language's configured maximum suggestion count as the cap.
    return getCandidates(lang, word, threshold, scProps.getMaxSuggestions());
  }

  /*
   * Returns the suggestions scoring at least the threshold, or null if there are none.
   */
  public List getCandidates(Language lang, String word, int threshold, int maxSuggestions) 
    throws SpellCheckException {
    
    // With the interactive mode off this returns an empty list, while the normal path returns null
    // when nothing qualifies, so callers must handle both.
    if (!interactiveEnabled) return Collections.EMPTY_LIST;
    
    ArrayList corrections = null;
    
    SpellCheckProperties scProps = getSpellCheckProperties(lang);
    
    PropSpellingSession interactiveSpellSession = 
        scProps.getInteractiveSpellSession();

    StringBuffer result = new StringBuffer();
    // The check only decides whether suggestions are wanted; the replacement text it writes to
    // result is not read.
    int rc = 
        interactiveSpellSession.check(word, result);

    // only ask for suggestions when the check result carries one of these flags
    if ((rc & PropSpellingSession.CONDITIONALLY_CHANGE_WORD_RSLT) != 0 ||
        (rc & PropSpellingSession.MISSPELLED_WORD_RSLT) != 0 ||
        (rc & PropSpellingSession.UNCAPPED_WORD_RSLT) != 0 ||
        (rc & PropSpellingSession.MIXED_CASE_WORD_RSLT) != 0 ) {
      
      // The capacity bounds how many suggestions the session can put in the set.
      SuggestionSet suggestions = 
          new SuggestionSet(maxSuggestions);
      
      interactiveSpellSession.suggest(word, 
                                      interactiveSpellSession.minSuggestDepth,
                                      interactiveSpellSession.comparator, 
                                      suggestions);
      
      int nSugg = suggestions.size();

      if (nSugg > 0) {

        for (int i = 0; i < nSugg; i++) {
          // Multiplying and dividing by 100.0 leaves the score as it was, except that any
          // fractional part is truncated by the int cast; a score of 79.9 becomes 79 and fails a
          // threshold of 80.
          int fitness = (int) (100.0*suggestions.scoreAt(i)/100.0);
          if (fitness >= threshold) {
            // The list is created only when the first suggestion passes, so null is returned when
            // none reaches the threshold.
            if (corrections == null) {
              corrections = new ArrayList(nSugg);
            }
            corrections.add(suggestions.wordAt(i));
          }
        }
        
        if (Execution.context().log().severity() >= 4) {
          Execution.context().log().event(4, "SPELLCHECK_SUGGEST", new Object[] {word, corrections});
        }
      }
    }
    
    return corrections;
  }
  
  public ScoredCorrection getScoredCorrection(String word, int threshold) throws SpellCheckException {
    return getScoredCorrection(Execution.context().language(), word, threshold);
  }
  
  /**
   * Unlike getCandidates, this also asks for suggestions on an auto-change result and applies no
   * threshold; the ScoredCorrection carries the raw suggestion set, or null when the check raised
   * none of the listed flags.
   */
  public ScoredCorrection getScoredCorrection(Language lang, String word, int threshold) 
      throws SpellCheckException { 
    if (!interactiveEnabled) return new ScoredCorrection(word, null);
    
    SuggestionSet suggestions = null;
    
    SpellCheckProperties scProps = getSpellCheckProperties(lang);
    
    if (scProps == null) {
      return new ScoredCorrection(word, null);
    }
    
    PropSpellingSession interactiveSpellSession = scProps.getInteractiveSpellSession();
    
    int rc = interactiveSpellSession.check(word);
    
    // only ask for suggestions when the check result carries one of these flags,
    // otherwise the correction has no suggestions
    if ((rc & PropSpellingSession.CONDITIONALLY_CHANGE_WORD_RSLT) != 0 ||
        (rc & PropSpellingSession.MISSPELLED_WORD_RSLT) != 0 ||
        (rc & PropSpellingSession.UNCAPPED_WORD_RSLT) != 0 ||
        (rc & PropSpellingSession.AUTO_CHANGE_WORD_RSLT) != 0 ||
        (rc & PropSpellingSession.MIXED_CASE_WORD_RSLT) != 0 ) {
      
      suggestions = new SuggestionSet(scProps.getMaxSuggestions());
      interactiveSpellSession.suggest(word, interactiveSpellSession.minSuggestDepth,
          interactiveSpellSession.comparator, suggestions);
    }
    ScoredCorrection sc = new ScoredCorrection(word, suggestions); 
    
    if (Execution.context().log().severity() >= 2) {
      Execution.context().log().event(LOG_EVENT, "SPELLCHECK_SUGGEST", sc);
    }
    
    return sc;
  }
  
  /**
   * Looks up or loads properties under the map lock, so two threads cannot load the same language
   * at once. A newly loaded entry gets both sessions initialised before it is cached, whatever the
   * enable flags say. A null result is cached as well, so later calls return null without asking
   * the manager again until reload is called.
   */
  private SpellCheckProperties getSpellCheckProperties(Language lang) throws SpellCheckException { 
    SpellCheckProperties scProps = null;
    synchronized (properties) {
      if (properties.containsKey(lang)) {
        scProps = (SpellCheckProperties) properties.get(lang);
      }
      else {
        scProps = manager.getSpellCheckProperties(app, lang);
        if (scProps != null) {
          scProps.initAutoSpellSession();
          scProps.initInteractiveSpellSession();
        }
        properties.put(lang, scProps);
      }
    }
    return scProps;
  }

  /**
   * Auto sessions are enabled before interactive ones; both switches are one-way.
   */
  private synchronized void initSpellSessions() throws SpellCheckException { 
    enableAutoSpellChecking(true);
    enableInteractiveSpellChecking(true);
  }

  public void logVersion() {
    if (autoEnabled || interactiveEnabled) {
      if (Execution.context().log().severity() >= 2) {
        Execution.context().log().event(LOG_EVENT, "SPELLCHECK_DISABLED");
      }
    }
  }

  public String toString() {
    return super.toString() + "( " + 
      this.autoEnabled + ":" + this.interactiveEnabled + ")";
  }
  
  /**
   * Uses EN_US, whose name appears only in the revision description.
   */
  public void commit() throws SpellCheckException {
    commit(Language.EN_US());
  }
  
  /**
   * Switches to repository checkout mode when the context may not modify the revision manager, and
   * the finally block restores the prior mode whether or not the commit succeeded. The revision is
   * created, filled and marked complete in that order; on a RevisionException it is marked failed
   * when a manager was obtained.
   */
  public Lexicon commit(Language lang) throws SpellCheckException {
    Lexicon rc = null;
    RevisionManager rm = null;

    ExecutionMode priorMode = null;
    
    ArchExecution context = ArchExecution.context();
    
    try { 
      if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
        priorMode = context.setExecutionMode(ExecutionMode.REPOSITORY_CHECKOUT);
      }
      
      rm = context.revisionManager();
      rm.createRevision("Spellchecker commit");
      
      // commit the spellchecker
      rm.create("spellcheck", "spellchecker", "Spellchecker commit for " + lang.getName(), true);
    
      rm.markComplete("Spellchecker commit completed successfully.");
    }
    catch (RevisionException ex) { 
      try { 
        // If marking the revision failed also throws, the second error is logged and the original
        // exception is still the one wrapped.
        if (rm != null) rm.markFailed("Spellchecker commit failed!", ex);
      }
      catch (RevisionException ex2) {
        if (Execution.context().log().severity() >= 0) {
          Execution.context().log().event(0, "REV_ERROR", ex2);
        }
        throw new SpellCheckException(ex);  
      }
      throw new SpellCheckException(ex);
    }
    catch (TransportException ex) { 
      throw new SpellCheckException(ex);
    }
    finally {
      // priorMode is non-null only when the mode was switched above.
      if (priorMode != null) {
        try { 
          context.setExecutionMode(priorMode);
        }
        catch (TransportException ex) { 
          throw new SpellCheckException(ex);
        }
      }
    }
    
    return rc;
  }
  
  /**
   * Data file path named after the user id; a null id becomes the literal segment "null" through
   * string concatenation.
   */
  protected File buildUserLexiconFile() { 
    return Execution.context().getDataFile("spellchecker/users/" + userid); 
  }
  
  public void init() throws SpellCheckException {
    init(true);
  }
  
  public void init(boolean loadCustomerLexicon) throws SpellCheckException {
    initSpellSessions();
  }
  
  /**
   * Chooses the lexicon class by probing the file's format at its absolute path; any exception
   * from probing or construction is rethrown as SpellCheckException.
   */
  protected Lexicon buildLexicon(File lexiconFile) throws SpellCheckException {
    Lexicon rc = null;
    
    try {
      if (CompressedLexicon.isCompressedLexicon(lexiconFile.getAbsolutePath())) {
        rc = new CompressedLexicon(lexiconFile.getAbsolutePath());
        if (Execution.context().log().severity() >= 2) {
          Execution.context().log().event(LOG_EVENT, "SPELLCHECK_COMPRESSED_LEXICON", lexiconFile.getAbsolutePath());
        }
      }
      else {
        rc = new FileTextLexicon(lexiconFile.getAbsolutePath());
        if (Execution.context().log().severity() >= 2) {
          Execution.context().log().event(LOG_EVENT, "SPELLCHECK_TEXT_LEXICON", lexiconFile.getAbsolutePath());
        }
      }
    }
    catch (Exception ex) { 
      throw new SpellCheckException(ex);
    }
    
    return rc;
  }
  
  public FileFilter getBundleFilter() {
    return null;
  }
  
  /* Customer lexicon logic */
  CustomerLexicon getCustomerLexicon() throws SpellCheckException {
    // Uses the current context language; the cast throws ClassCastException if the properties'
    // custom lexicon is not a CustomerLexicon.
    Language lang = Execution.context().language();
    Language baseLang = (lang.isBaseLanguage() ? lang : lang.getBaseLanguage());
    return (CustomerLexicon) (Object) getSpellCheckProperties(lang).getCustomLexicon();
  }
  
  public void addSpellingVariations(String word, List words) throws SpellCheckException {
    getCustomerLexicon().addSpellingVariations(word, words);
  }
  
  public void clearCustomerLexicon() throws SpellCheckException {
    getCustomerLexicon().clearCustomerLexicon();
  }
  
  public void cancelChangesToCustomerLexicon() throws SpellCheckException {
    getCustomerLexicon().cancelChangesToCustomerLexicon();
  }
  
  public void commitCustomerLexicon() throws SpellCheckException {
    // Sessions are re-initialised only when the lexicon reports that its commit went through.
    if (getCustomerLexicon().commitCustomerLexicon()) {
      init(false);
    }
  }
  
  private void loadCustomerLexicon() throws SpellCheckException {
    getCustomerLexicon().loadCustomerLexicon();
  }
  
  public List getSpellingVariations(String word) throws SpellCheckException {
    return getCustomerLexicon().getSpellingVariations(word);
  }
  
  public List getWords() throws SpellCheckException {
    return getCustomerLexicon().getWords();
  }
  
  public void removeSpellingVariations(String correctWord, List words) throws SpellCheckException {
    getCustomerLexicon().removeSpellingVariations(correctWord, words);
  }
  
  public void removeSpellingVariations(String word) throws SpellCheckException {
    getCustomerLexicon().removeSpellingVariations(word);
  }
  
  public void setSpellingVariations(String word, List words) throws SpellCheckException {
    getCustomerLexicon().setSpellingVariations(word, words);
  }

  /**
   * Replaces the cached entry with freshly loaded, initialised properties, or removes it when the
   * manager has none, so the next lookup asks the manager again instead of returning a cached
   * null.
   */
  public void reload(Language lang) throws SpellCheckException {
    synchronized (properties) {
      SpellCheckProperties scProps = manager.getSpellCheckProperties(app, lang);
      if (scProps != null) {
        scProps.initAutoSpellSession();
        scProps.initInteractiveSpellSession();
        properties.put(lang, scProps);
      }
      else {
        properties.remove(lang);
      }
    }
  }

}
