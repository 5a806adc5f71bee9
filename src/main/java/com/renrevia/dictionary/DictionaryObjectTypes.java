package com.renrevia.dictionary;

/**
 * This class contains a list of all object types that can be maintained in the dictionary, and it also provides
 * the name for each type.
 */
public class DictionaryObjectTypes {

    // Object types
    public static final int ACTIONRULE = 0;

    /**
     * ACTION shares value 0 with ACTIONRULE, so the two types cannot be told apart by number.
     */
    public static final int ACTION = 0;

    public static final int ALIASLIST = 1;

    public static final int DEFAULTQUANTITY = 2;

    public static final int DOMAIN = 3;

    public static final int DOMAINGROUP = 4;

    public static final int SPELLLIST = 5;

    public static final int USER = 6;

    public static final int GENERIC = 7;

    public static final int INTENT = 8;

    public static final int ANSWER = 9;

    public static final int TEMPLATE = 10;

    public static final int HIERARCHY = 11;

    public static final int BASERULE = 12;

    public static final int PROFILE = 13;

    public static final int PROCESS_WIZARD_ANSWER = 14;

    public static final int IM_ANSWER = 15;

    public static final int GENERIC_ANSWER = 16;


    /**
     * Lists only a subset of the types; INTENT, ANSWER, BASERULE and the answer types after
     * PROFILE are absent.
     */
    final static int[] ALL_VALUES = {
            ACTIONRULE,
            ALIASLIST, DEFAULTQUANTITY, DOMAIN, 
            DOMAINGROUP, 
            SPELLLIST, 
            USER, 
            GENERIC, 
            TEMPLATE, 
            HIERARCHY, PROFILE};

    /* This array is for user friendly messaging in the Interfaces */ 
    public static final String[] ALL_NAMES = {
            "ActionRule", "AliasList", "DefaultQuantity", "Domain", 
            "DomainGroup", "SpellList", "User", "Generic", "Intent", "Answer",
            "Template", "Hierarchy", "ActionRule", "Profile", "ProcessWizardAnswer", "IM_ANSWER", 
            "GenericAnswer"

    };  
    
    /**
	 * Directory name for each object type, indexed by type.
	 */
    public static final String[] DIRECTORY_NAMES = {
            "ActionRule", "AliasList", "DefaultQuantity", "Domain", "DomainGroup",
            "SpellList", "User", "Generic", "ActionRule", "ActionRule",
            "Template", "Hierarchy", "ActionRule", "Profile", "ActionRule", "ActionRule", "ActionRule"
    };

    /**
     * ALL_NAMES is indexed directly by type, so valid types run from 0 to 16 and any other value
     * throws ArrayIndexOutOfBoundsException. For example, 12 (BASERULE) returns "ActionRule".
     */
    public static String getTitle(int type) {
        return ALL_NAMES[type];
    }
}
