/*
 * Implements SpellCheck without state or fields. Every method except getBundleFilter throws a
 * RuntimeException with the message "Method not implemented!", and getBundleFilter returns null.
 * The exception is unchecked, so it passes through catch blocks written for the declared
 * SpellCheckException. No method here reads or changes anything between calls, so call order makes
 * no difference to the outcome.
 */
package com.renrevia.spellcheck;

import com.renrevia.analysis.RestartAction;
import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;
import com.renrevia.util.i18n.Language;
import com.wintertree.ssce.Lexicon;

import java.io.FileFilter;
import java.util.List;
import java.util.Map;

public class SynchSpellCheck implements SpellCheck
{
    static
    {
        String version = "$Id: SynchSpellCheck.java 47480 2013-01-18 13:18:10Z dev.alpha@vendor.example $";
    }

    /**
     * Throws before reading rc or s, so even null arguments produce the same RuntimeException
     * rather than a NullPointerException.
     */
    @Override
    public RestartAction doQuerySpellCheck(RequestContext rc, Sentence s)
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public Map getWordsInIndex()
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public Map getDictSpellCheckListLexicons()
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public Lexicon getDictSpellCheckListLexicon(Language language)
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public SpellCheckServiceManager getManager()
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public void refreshWordsInIndex()
    {
        throw new RuntimeException("Method not implemented!");
    }

    /**
     * The only method that returns normally; callers get null and must handle a missing filter
     * themselves.
     */
    @Override
    public FileFilter getBundleFilter()
    {
        return null;
    }

    /**
     * Although declared to throw SpellCheckException, this throws an unchecked RuntimeException
     * instead, so a caller's catch of SpellCheckException will not see it; the same holds for
     * every overload below that declares it.
     */
    @Override
    public java.lang.String spellWord(java.lang.String query) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public java.lang.String spellWord(Language lang, java.lang.String query) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public java.lang.String spellString(java.lang.String query) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public java.lang.String spellString(Language lang, java.lang.String query) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    /**
     * All four getCorrection overloads, like the getCandidates and getScoredCorrection ones, throw
     * the same exception whatever the language, word or threshold.
     */
    @Override
    public Correction getCorrection(java.lang.String word) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public Correction getCorrection(Language lang, java.lang.String word) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public Correction getCorrection(java.lang.String word, int threshold) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public Correction getCorrection(Language lang, java.lang.String word, int threshold) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public List getCandidates(java.lang.String word) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public List getCandidates(Language lang, java.lang.String word) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public List getCandidates(java.lang.String word, int threshold) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public List getCandidates(Language lang, java.lang.String word, int threshold) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public ScoredCorrection getScoredCorrection(java.lang.String word, int threshold) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public ScoredCorrection getScoredCorrection(Language lang, java.lang.String word, int threshold) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public void logVersion()
    {
        throw new RuntimeException("Method not implemented!");
    }

    /**
     * Throws as well, so a caller that runs init before other methods still gets a
     * RuntimeException at that first step.
     */
    @Override
    public void init() throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    /**
     * Not part of the interface, so it can only be reached through a reference of this concrete
     * type; it throws like the rest.
     */
    public Lexicon rebuildOntologyLexicon() throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public void commit() throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public void addSpellingVariations(java.lang.String word, List words) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public void clearCustomerLexicon() throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public void commitCustomerLexicon() throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public List getSpellingVariations(java.lang.String word) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public List getWords() throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public void removeSpellingVariations(java.lang.String word, List words) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public void removeSpellingVariations(java.lang.String word) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public void setSpellingVariations(java.lang.String word, List words) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public void resetUserMap() throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public void cancelChangesToCustomerLexicon() throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }

    /**
     * Also not an override and reachable only through this class; it returns nothing and throws
     * the same exception.
     */
    public java.lang.String[] getIncludedCollectionsForUseIndex()
    {
        throw new RuntimeException("Method not implemented!");
    }

    /**
     * Throws for any language, including null, because the argument is never read.
     */
    @Override
    public void reload(Language lang) throws SpellCheckException
    {
        throw new RuntimeException("Method not implemented!");
    }
}
