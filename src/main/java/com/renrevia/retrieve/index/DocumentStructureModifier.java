package com.renrevia.retrieve.index;

/**
 * Finder that can also build the structure; ids are handed out in the order entries are added.
 */
public interface DocumentStructureModifier extends DocumentStructureFinder {

   /**
    * Appends an entry.
    *
    * @param startOffset the start offset in the original data stream of the element to add.
    * @param endOffset   the end offset in the original data stream of the element to add.
    * @param scopeType   the type of the element being added to the document structure.
    * @param isTitle     whether this element represents the title of the parent section.
    * @param parentId    the id of the parent scope element to which this element will be added.
    * @return the id of the appended entry
    */
   int addEntry(int startOffset, int endOffset, ScopeType scopeType, boolean isTitle, int parentId);
}
