package com.renrevia.dictionary.intents;

import com.renrevia.util.i18n.Language;

import java.util.List;
import java.util.Map;

/**
 * An intent is a named entity that represents the 'topic' that a user is 
 * trying to identify when using a natural language based search.
 */
public interface Intent extends IntentObject {

    /**
     * TYPE string used for intents.
     */
    public static final String TYPE = "RULE/INTENT";

    /**
     * A parameter binds a variable to a root concept and has names per language.
     */
    public interface Parameter {

        public String getID();

        public String getName(Language language);
        public Map getNames();
        public void setNames(Map names);
        public void setName(String name, Language language);

        public String getVariable();
        public void setVariable(String variable);
    
        public String getRootConcept();
        public void setRootConcept(String rootConcept);
    }

    /**
     * Returns the display name for this intent.
     * @param language Language of the target display name.
     * @return Localized intent name.
     */
    public String getDisplayName(Language language);
    public Map getDisplayNames();
    public void setDisplayName(String name, Language language);
    public void setDisplayNames(Map names);

    public String getDescription(Language language);
    public Map getDescriptions();
    public void setDescription(String description, Language language);
    public void setDescriptions(Map descriptions);

    /**
     * Links an answer to this intent.
     */
    public void addAnswer(GenericAnswer answer) throws IntentException;
    public void removeAnswer(GenericAnswer answer) throws IntentException;
    public List getAnswers() throws IntentException;

    //condition on the language under which this intent is valid
    public String getLanguageCondition();
    public void setLanguageCondition(String expression);

    /**
     * Higher scores win when the refinement generator picks among matched intents.
     */
    public double getScore() throws IntentException;
    public void setScore(double score);

    /**
     * Examples with no language argument cover all languages.
     */
    public List getMatchingExamples();
    public List getNonMatchingExamples();
    public List getMatchingExamples(Language language);
    public void setMatchingExamples(List examples, Language language);
    public List getNonMatchingExamples(Language language);
    public void setNonMatchingExamples(List examples, Language language);
    /**
     * These map overloads set examples for every language at once.
     */
    public void setMatchingExamples(Map examples);
    public void setNonMatchingExamples(Map examples);

    public List getParameters();
    public void setParameters(List parameters);
    /**
     * Builds a new parameter from an ID, display name and variable.
     */
    public Parameter newIntentParameter(String id, String displayName, String variable);
}
