/*
 * Holds the settings of one test profile as plain mutable fields with getters and setters: an ID,
 * name, language, domain list, subject, three lists and a user-dictionary flag. A static
 * initializer loads the default domain list from the execution context once, when the class is
 * first initialised. equals compares the ID, the flag and every other field.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;

import java.util.List;

public class TestProfile
{
    public static final int    DEFAULT_PROFILE_ID = 1;

    public static String       DEFAULT_DOMAIN_LIST = null;
    /**
     * Any failure here, including a null or empty list reported through UserDataException, is
     * printed and swallowed, so class initialisation still succeeds. If the context call itself
     * throws, DEFAULT_DOMAIN_LIST stays null; if the list is empty or null it keeps that value.
     */
    static
    {
        try
        {
            DEFAULT_DOMAIN_LIST = Execution.context().ontology().getDefaultDomainList();
            if (DEFAULT_DOMAIN_LIST == null || DEFAULT_DOMAIN_LIST.equals(""))
            {
                throw new UserDataException("INVALID_DOMAIN_LIST", DEFAULT_DOMAIN_LIST);
            }
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private int                mProfileID;
    private String             mName;
    private String             mLanguage;
    private String             mDomainList;
    private String             mSubject;
    private List               mInitQuestions;
    private List               mVariableSettings;
    private List               mCollections;
    private boolean            mUseUsersDict;

    /**
     * The lists are stored as the same references the caller passes, and the getters return those
     * references. Later changes to a list therefore show up in the profile and in equals.
     */
    public TestProfile(int pProfileID, String pName, String pDomainList, String pLanguage,
            String pSubject, List pInitQuestions, List pVariableSettings, List pCollections,
            boolean pUseUsersDict)
    {
        mProfileID = pProfileID;
        mName = pName;
        mDomainList = pDomainList;
        mLanguage = pLanguage;
        mSubject = pSubject;
        mInitQuestions = pInitQuestions;
        mVariableSettings = pVariableSettings;
        mCollections = pCollections;
        mUseUsersDict = pUseUsersDict;
    }

    public int getProfileID()
    {
        return mProfileID;
    }

    public String getName()
    {
        return mName;
    }

    public String getLanguage()
    {
        return mLanguage;
    }

    public String getDomainList()
    {
        return mDomainList;
    }

    public String getSubject()
    {
        return mSubject;
    }

    public List getInitQuestions()
    {
        return mInitQuestions;
    }

    public List getVariableSettings()
    {
        return mVariableSettings;
    }

    public List getCollections()
    {
        return mCollections;
    }

    public boolean useUsersDictionary()
    {
        return mUseUsersDict;
    }

    public void setName(String pName)
    {
        mName = pName;
    }

    public void setLanguage(String pLanguage)
    {
        mLanguage = pLanguage;
    }

    public void setDomainList(String pDomainList)
    {
        mDomainList = pDomainList;
    }

    public void setSubject(String pSubject)
    {
        mSubject = pSubject;
    }

    public void setInitQuestions(List pInitQuestions)
    {
        mInitQuestions = pInitQuestions;
    }

    public void setVariableSettings(List pVariableSettings)
    {
        mVariableSettings = pVariableSettings;
    }

    public void setCollections(List pCollections)
    {
        mCollections = pCollections;
    }

    public void setUseUsersDictionary(boolean pUseUsersDict)
    {
        mUseUsersDict = pUseUsersDict;
    }

    /**
     * Returns the name, which is null when no name has been set.
     */
    public String toString()
    {
        return mName;
    }

    public boolean equals(Object pObject)
    {
        // compare the ID, the dictionary flag and each field (null-safe)
        if (pObject instanceof TestProfile)
        {
            TestProfile otherProfile = (TestProfile) pObject;
            // The list fields are compared with List.equals, which needs the same elements in the
            // same order. The same init questions in a different order make two profiles unequal.
            if (otherProfile != null && mProfileID == otherProfile.getProfileID()
                    && mUseUsersDict == otherProfile.useUsersDictionary())
            {
                String otherName = otherProfile.getName();
                String otherLanguage = otherProfile.getLanguage();
                String otherDomainList = otherProfile.getDomainList();
                String otherSubject = otherProfile.getSubject();
                List otherInitQuestions = otherProfile.getInitQuestions();
                List otherVariableSettings = otherProfile.getVariableSettings();
                List otherCollections = otherProfile.getCollections();
                if (((mName == null && otherName == null)
                        || (mName != null && mName.equals(otherName)))
                        && ((mLanguage == null && otherLanguage == null)
                        || (mLanguage != null && mLanguage.equals(otherLanguage)))
                        && ((mDomainList == null && otherDomainList == null)
                        || (mDomainList != null && mDomainList.equals(otherDomainList)))
                        && ((mSubject == null && otherSubject == null)
                        || (mSubject != null && mSubject.equals(otherSubject)))
                        && ((mInitQuestions == null && otherInitQuestions == null)
                        || (mInitQuestions != null && mInitQuestions
                                .equals(otherInitQuestions)))
                        && ((mVariableSettings == null && otherVariableSettings == null)
                        || (mVariableSettings != null && mVariableSettings
                                .equals(otherVariableSettings)))
                        && ((mCollections == null && otherCollections == null)
                        || (mCollections != null && mCollections.equals(otherCollections)))) { return true; }
            }
        }
        return false;
    }

}
