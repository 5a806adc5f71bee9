/*
 * Declares a string collection addressed by integer position. It offers list-style lookup (get,
 * indexOf, lastIndexOf, subList), bulk checks and adds over a StringCollection, and a put that
 * returns an int. A TableType tag and an update-point number are also stored, and their meaning is
 * left to implementations.
 */
package com.renrevia.stringtable;

import com.renrevia.util.StringCollection;
import com.renrevia.util.StringList;

public interface StringTable
{
    public TableType getType();
    public void setType(TableType type);

    public int getUpdatePoint();
    public void setUpdatePoint(int updatePoint);

    public int size();
   
    public int bufferSize();
   
    public boolean isEmpty();

    public String[] toArray();
    
    public boolean containsAll(final StringCollection c);
    
    public boolean addAll(final StringCollection c);

    public int put(String newString);

    public String get(int index);
    
    public boolean add(String word);

    public int indexOf(String element);

    public int lastIndexOf(String element);
    
    public String toString();
    
    public boolean contains(String word);

    StringList subList(int fromIndex, int toIndex);
    
    /**
     * Kinds a table can be tagged with through setType; the interface attaches no behavior to any
     * of them.
     */
    static enum TableType
    {
        TOKEN,
        CONCEPT,
        BLOCK,
        OPENCLASS,
        NAVIGATION,
        META_INFO,
        META_VALUES,

        MULTICAP,
        ONTOLOGY,
        ONTOLOGY_TOKEN,
        ONTOLOGY_CONCEPT,

        TRIM_TOKEN,
        TRIM_STEM,
        ANSWER_BUCKETS
    }

}
