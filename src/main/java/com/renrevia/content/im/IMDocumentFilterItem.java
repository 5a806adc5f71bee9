/*
 * Static checks used to filter IM documents by category: each public method compares one position
 * of the document's category info arrays, such as the reference key or the full display value,
 * with a given string. All four use the shared hasValue loop.
 */
package com.renrevia.content.im;

import com.renrevia.content.Document;

import java.util.List;

public class IMDocumentFilterItem {
    static { new String("$Id: IMDocumentFilterItem.java 42649 2012-06-18 16:26:55Z builder@vcs.example $"); }
    
    public static int hasCategoryRefKey(Document doc, String value) {
        return hasValue(doc, value, IMDiscussionForumDefinition.REFERENCE_KEY_INDEX);
    }
    
    public static int hasCategoryFullRefKey(Document doc, String value){
        return hasValue(doc, value, IMDiscussionForumDefinition.FULL_REFERENCE_KEY_INDEX);
    }
    
    public static int hasCategoryDisplayValue(Document doc, String value){
        return hasValue(doc, value, IMDiscussionForumDefinition.DISPLAY_VALUE_INDEX);
    }
    
    public static int hasCategoryFullDisplayValue(Document doc, String value){
        return hasValue(doc, value, IMDiscussionForumDefinition.FULL_DISPLAY_VALUE_INDEX);
    }
    
    // returns -1 if a category of the document has the value at the given index, 0 otherwise
    private static int hasValue (Document doc, String value, int idx) {
        int rc = 0;
        // The document must be an IMDocument, otherwise the cast throws ClassCastException;
        // attachments are checked against their parent's categories.
        IMDocument imDoc = (IMDocument)doc;
        List categories = imDoc.getCategories();
        if(categories != null) {
            for(int i = 0; i < categories.size();i++) {
                String[] tmp = (String[])categories.get(i);
                // Null arrays, and arrays too short to have the index, are skipped rather than
                // failing; a null entry at the index throws NullPointerException.
                if (tmp != null && tmp.length > idx) {
                    // The first exact, case-sensitive match ends the loop.
                    if (tmp[idx].equals(value)) {
                        rc = -1;
                        break;
                    }
                }
            }
        }
        return rc;
    }
}
