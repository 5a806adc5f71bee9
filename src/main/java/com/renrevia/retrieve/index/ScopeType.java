package com.renrevia.retrieve.index;

import com.renrevia.util.IQEnum;

/**
 * Type of searchable scopes supported in the system.
 */
public class ScopeType extends IQEnum
{
/**
 * Kept fixed so serialized instances stay compatible.
 */
private static final long serialVersionUID = 8100L;

    //constants
    public static final ScopeType DOCUMENT = add("Document");
    public static final ScopeType SECTION = add("Section");
    public static final ScopeType SENTENCE = add("Sentence");
    public static final ScopeType PHRASE = add("Phrase");
    public static final ScopeType RAW = add("Raw");

    /**
     * The ids are narrowed to byte, so they must stay within the byte range for these constants to
     * be read back by decode().
     */
    public static final byte DOCUMENT_ID = (byte) DOCUMENT.getId();
    public static final byte SECTION_ID = (byte) SECTION.getId();
    public static final byte SENTENCE_ID = (byte) SENTENCE.getId();
    public static final byte PHRASE_ID = (byte) PHRASE.getId();
    public static final byte RAW_ID = (byte) RAW.getId();

    /**
     * Version indicator.
     */
    static {
        new String(
            "$Id: ScopeType.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
    }

    /**
     * Creates and registers an instance with the given name.
     *
     * @param name type name
     */
    static ScopeType add(String name)
    {
        // Registration order follows the field order above, so new types belong after RAW to keep
        // the existing ids.
        return (ScopeType) add(ScopeType.class, name);
    }

    /**
     * Returns the ScopeType defined by a specific coded value.
     *
     * @param id type identifier code
     */
    public static ScopeType decode(int id)
    {
        return (ScopeType) decode(ScopeType.class, id);
    }

    /**
     * Returns the ScopeType defined by a specific name.
     *
     * @param name type name
     */
    public static ScopeType decode(String name)
    {
        return (ScopeType) decode(ScopeType.class, name);
    }

    /**
     * Returns true if this scope type equals the scope type passed in
     *
     * @param o scope type to compare with
     */
    public final boolean equalsType(ScopeType o)
    {
      // Compares ids only, so two instances with the same id count as the same type. A null
      // argument throws.
      return id == o.id;
    }
}
