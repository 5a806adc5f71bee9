package com.renrevia.prep;

/**
 * Additional helper methods and global variables used in the preprocessor.
 * 
 */
public abstract class PreprocessorHelper
{
    /**
     * Holds only a source control identifier and has no runtime effect.
     */
    static
    {
        String cvsIdString = new String("$Id: PreprocessorHelper.java 42649 2012-06-18 16:26:55Z dev@example.com $");
    }

    /**
     * The name of the preprocessor revision service in the RevisionManager.
     */
    public static final String PREP_REVISION_SERVICE_NAME = "preprocessor";

    /**
     * Builds the store path for an entity that is preprocessed.
     * @param name A unique identifier for an entity (collection,
     * taxonomy) that can be preprocessed.
     * @return A path relative to the revision manager store that represents all
     * of the preprocessor data/indexes for the given entity name.
     */
    public static String buildRevisionedPath( String name )
    {
        // Example: collection "faq" is stored under "prep/faq".
        return "prep/" + name;
    }
}
