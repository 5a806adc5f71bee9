package com.renrevia.dictionary.intents;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.UserDataAttribute;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface implemented by all classes that represent answers.
 */
public interface GenericAnswer extends Translatable, IntentObject {

    /**
     * Base TYPE string; each answer subtype adds its own segment under it.
     */
    public static final String TYPE = "RULE/ANSWER";

    /**
     * Profiles are kept as a collection of strings.
     */
    public static final UserDataAttribute ATTR_PROFILES 
        = new UserDataAttribute("PROFILE", "User profiles", new AttributeType.COLLECTION(AttributeType.STRING));

    //the intents this answer is associated with.  
    public Set getIntents() throws IntentException;
    public void setIntents(Set intents);
    public boolean containsIntent(String intent);

    //used to rename an intent associated with this answer.
    public void renameIntent(String oldName, String newName);

    //same as getIntents, except all intents that hierarchically
    //relate to the given intents have been added.
    public Set getExtendedIntents() throws DictionaryException;

    //the parameter values this answer is associated with, when
    //matched.  Instance variables in the parameter with a
    //value here will have no effect when matching that
    //intent+answer combo.
    public Map getParameterValues();
    /**
     * Returns the parameter values for one intent only.
     */
    public List getParameterValues(String intent);
    public void setParameterValues(Map values);
    public void setParameterValues(String intent, List values);
    /**
     * Sets a parameter value for the given intent.
     */
    public void setParameterValue(String intent, String value);
    
    /**
     * Profiles are looked up through the dictionary, so this can fail.
     */
    public Set getProfiles() throws DictionaryException;
    public void setProfiles(Set profiles);
    public void addProfile(Profile profile);
    public void removeProfile(Profile profile);
    
    /**
     * Purpose is a plain int with no named values here.
     */
    public void setPurpose(int purpose);
    public int getPurpose();

    @Override
    public void setEnabled(boolean enabled);
    @Override
    public boolean isEnabled();

    /**
     * Turns search off for this answer.
     */
    public void setDisableSearch(boolean disable);
    public boolean getDisableSearch();

    public void setDisableInheritance(boolean disable);
    public boolean getDisableInheritance();

    /**
     * Date after which this answer expires.
     */
    public void setExpireDate(Date date);
    public Date getExpireDate();
}
