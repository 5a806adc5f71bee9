package com.renrevia.dictionary.intents;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.DomainListService;

import java.util.Iterator;
import java.util.List;

/**
 * Interface to intent information.  Classes
 * which interface with intent enumeration and reference 
 * information should return an implementor of this interface 
 * when associated with an execution context.
 */
public interface IntentService extends DomainListService {

    public void init() throws DictionaryException;

    /**
     * Lowest allowable hierarchy score that an intent can have
     * to match the corpus.
     * @return Minimum hierarchy score that an intent can be at
     * and still returned from a target corpus search.
     */
    public double getMinimumIntentScore();

    /**
     * Returns an iterator over the intent hierarchies.
     * @return Iterator over implementor(s) of {@link Hierarchy}
     */
    public Iterator getIntentHierarchies() throws DictionaryException;
    public Hierarchy getIntentHierarchyByName(String name) throws DictionaryException;
    public Hierarchy getIntentHierarchyByID(String id) throws DictionaryException;
    
    /**
     * Returns an iterator over all the intents that are used
     * by the corpus.
     * @return Iterator over implementor(s) of {@link Intent}
     */
    public Iterator getIntents() throws DictionaryException;
    public Intent getIntentByName(String name) throws DictionaryException;
    public Intent getIntentByID(String id) throws DictionaryException;

    /**
     * Retrieves all the answers used by the target corpus.
     * @return Iterator over implementor(s) of {@link GenericAnswer}
     */
    public Iterator getAnswers() throws DictionaryException;
    public GenericAnswer getAnswerByName(String name) throws DictionaryException;
    public GenericAnswer getAnswerByID(String id) throws DictionaryException;

    public Iterator getTemplates() throws DictionaryException;
    public Template getTemplateByName(String name) throws DictionaryException;
    public Template getTemplateByID(String id) throws DictionaryException;
    
    public List findMatchingIntents(String query) throws DictionaryException;
    public List findMatchingIntents(String query, String locale) throws DictionaryException;
}
