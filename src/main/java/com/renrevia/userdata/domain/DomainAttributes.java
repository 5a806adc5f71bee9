/*
 * Declares the attribute descriptors that domain data objects use for XML serialization, each
 * pairing a key with a display label and an AttributeType, such as EQ_STRING for ID and Type,
 * UUID_OBJECT for Domain, or DATE for the Date key. The static initializer gathers most of them
 * into the shared ATTRIBUTES set once, when the class loads. generateUUID supplies identifier
 * strings to classes in the same package.
 */
package com.renrevia.userdata.domain;

import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.util.uuid.UUIDGenerator;

import gnu.trove.THashSet;

import java.util.Set;

/**
 * Domain attributes (used for XML serialization)
 */
public class DomainAttributes
{
 
    /** Identifier. */
    public static final UserDataAttribute ID =
	new UserDataAttribute("ID", "Unique Identifier", AttributeType.EQ_STRING);
    /** Name. */
    public static final UserDataAttribute NAME =
	new UserDataAttribute("Name", "Name", AttributeType.STRING);
    /** Type. */
    public static final UserDataAttribute TYPE =
	new UserDataAttribute("Type", "Data Type", AttributeType.EQ_STRING);
    /** Domain. */
    public static final UserDataAttribute DOMAIN =
	new UserDataAttribute("Domain", "Dictionary Domain", AttributeType.UUID_OBJECT);
    /** Enabled/disabled. */
    public static final UserDataAttribute ENABLED =
	new UserDataAttribute("Enabled", "Enabled", AttributeType.BOOLEAN);
    /** Author. */
    public static final UserDataAttribute AUTHOR =
	new UserDataAttribute("Author", "Author", AttributeType.STRING);
    /** Notes. */
    public static final UserDataAttribute NOTES =
	new UserDataAttribute("Notes", "Notes", AttributeType.STRING);
    /** Description. */
    public static final UserDataAttribute DESCRIPTION =
	new UserDataAttribute("Description", "Description", AttributeType.STRING);
    /** Date. */
    public static final UserDataAttribute LAST_MODIFIED =
	new UserDataAttribute("Date", "Last Modified Date", AttributeType.DATE);
    /** Set of attributes. */
    final static Set ATTRIBUTES;

    /**
     * Static initializer.
     */
    static
    {
	// The set is package-private and filled only in this block, so it holds eight attributes:
	// every constant above except ID.
	ATTRIBUTES = new THashSet();
	ATTRIBUTES.add(NAME);
	ATTRIBUTES.add(TYPE);
	ATTRIBUTES.add(DOMAIN);
	ATTRIBUTES.add(ENABLED);
	ATTRIBUTES.add(AUTHOR);
	ATTRIBUTES.add(NOTES);
	ATTRIBUTES.add(DESCRIPTION);
	ATTRIBUTES.add(LAST_MODIFIED);
    }

    /**
     * Generate a UUID.
     *
     * @return The UUID.
     */
    static String generateUUID()
    {
	// Keeps no state of its own and passes back the shared generator's UUID string unchanged.
	return UUIDGenerator.generateUUIDString();
    }
}
