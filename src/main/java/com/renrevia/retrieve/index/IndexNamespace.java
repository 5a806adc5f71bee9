package com.renrevia.retrieve.index;

import com.renrevia.util.IQEnum;

import gnu.trove.TIntHashSet;

import java.util.Iterator;
import java.util.List;

/**
 * This interface provides methods to interact with IndexService collections.
 */
public interface IndexNamespace extends Comparable
	{
	// -------------------------------------------------------------------------
	// Reference Type Constants
	
	public static final int UNSPECIFIED_REFERENCE = 0;
	/**
	 * Passed as the third argument of Name.add. Only BLOCKS sets one below; every other name keeps
	 * UNSPECIFIED_REFERENCE.
	 */
	public static final int HARD_REFERENCE = 1;
	public static final int SOFT_REFERENCE = 2;
	public static final int WEAK_REFERENCE = 3;
	
	// -------------------------------------------------------------------------
	// The following lines reserve space for standard IndexService collections:
	public static final Name FULLTEXT_TOKENS = Name.add("FullText-Tokens", EntryType.TOKEN);
	/**
	 * Each constant registers its key with IQEnum when this interface is initialized, and binds
	 * the EntryType that getEntryType later returns.
	 */
	public static final Name FULLTEXT_META_TOKENS = Name.add("FullText-Meta-Tokens", EntryType.RANGE);
	public static final Name FULLTEXT_STEMS = Name.add("FullText-Stems", EntryType.TOKEN);
	public static final Name FULLTEXT_SENSES = Name.add("FullText-Senses", EntryType.RANGE);
	public static final Name FULLTEXT_LABELS = Name.add("FullText-Labels", EntryType.RANGE);
	public static final Name TITLE_TOKENS = Name.add("Title-Tokens", EntryType.TOKEN);
	public static final Name TITLE_STEMS = Name.add("Title-Stems", EntryType.TOKEN);
	public static final Name TITLE_SENSES = Name.add("Title-Senses", EntryType.RANGE);
	public static final Name TITLE_LABELS = Name.add("Title-Labels", EntryType.RANGE);
	public static final Name REFERENCE_TOKENS = Name.add("Reference-Tokens", EntryType.TOKEN);
	public static final Name REFERENCE_STEMS = Name.add("Reference-Stems", EntryType.TOKEN);
	public static final Name REFERENCE_SENSES = Name.add("Reference-Senses", EntryType.RANGE);
	public static final Name REFERENCE_LABELS = Name.add("Reference-Labels", EntryType.RANGE);
	/**
	 * The only standard name given an explicit reference type, SOFT_REFERENCE.
	 */
	public static final Name BLOCKS = Name.add("Blocks", EntryType.RANGE, SOFT_REFERENCE);
	public static final Name COMP_PHRASE_STEMS = Name.add("CompPhrase-Stems", EntryType.TOKEN);
	public static final Name COMP_PHRASE_SENSES = Name.add("CompPhrase-Senses", EntryType.RANGE);
	public static final Name DOCUMENT_ATTRIBUTES = Name.add("Document-Attributes", EntryType.TOKEN);


	// -------------------------------------------------------------------------
	// IDs of the standard IndexService collections.

	public static final int ID_FULLTEXT_TOKENS = 00;
	/**
	 * The leading zeros make these octal literals. 00 to 07 equal 0 to 7 in decimal, and from 8 on
	 * decimal is used because 08 does not compile.
	 */
	public static final int ID_FULLTEXT_META_TOKENS = 01;
	public static final int ID_FULLTEXT_STEMS = 02;
	public static final int ID_FULLTEXT_SENSES = 03;
	public static final int ID_FULLTEXT_LABELS = 04;
	public static final int ID_TITLE_TOKENS = 05;
	public static final int ID_TITLE_STEMS = 06;
	public static final int ID_TITLE_SENSES = 07;
	/**
	 * The IDs keep the declaration order of the Name constants above, from FULLTEXT_TOKENS as 0 to
	 * DOCUMENT_ATTRIBUTES as 16; a new name must keep both lists in step.
	 */
	public static final int ID_TITLE_LABELS = 8;
	public static final int ID_REFERENCE_TOKENS = 9;
	public static final int ID_REFERENCE_STEMS = 10;
	public static final int ID_REFERENCE_SENSES = 11;
	public static final int ID_REFERENCE_LABELS = 12;
	public static final int ID_BLOCKS = 13;
	public static final int ID_COMP_PHRASE_STEMS = 14;
	public static final int ID_COMP_PHRASE_SENSES = 15;
	public static final int ID_DOCUMENT_ATTRIBUTES = 16;


    // -------------------------------------------------------------------------
    boolean isOntology();
    /**
     * The entry type of this namespace, for example TOKEN or RANGE as set by Name.add.
     */
    EntryType getEntryType();
    Name getName();
 
    
	// -------------------------------------------------------------------------
	// IndexNamespace Methods

	/**
	 * This method returns the Index instance that stores this namespace instance.
	 *
	 * @return Index instance.
	 */
	Index getIndex();

	/**
	 * This method returns true when an entry exists for the given ID.
	 *
	 * @param id the ID in question
	 * @return true when an entry exists for the given ID, false otherwise.
	 * @throws IndexException on error.
	 */
	boolean exists(int id)
		throws IndexException;

	/**
	 * This method returns an existing Entry instance for the given integer ID.
	 * When the ID does not exist, a new Entry instance is created.
	 *
	 * @param id the ID for which we are adding an entry
	 * @return an Entry instance that maps to the given integer ID.
	 * @throws IndexException on error.
	 */
	IndexEntry add(int id)
		throws IndexException;

	/**
	 * This method returns an existing Entry instance for the given token.
	 * When the token does not exist, a new Entry instance is created.
	 *
	 * @param token the token
	 * @return an Entry instance that maps to the given token.
	 * @throws IndexException on error.
	 */
	IndexEntry add(String token)
		throws IndexException;

	/**
	 * This method returns an existing Entry instance for the given token.
	 * When the token does not exist, null is returned.
	 *
	 * @param token the token rep.
	 * @return Entry instance when found, null otherwise.
	 * @throws IndexException on error.
	 */
	IndexEntry get(String token)
		throws IndexException;

	/**
	 * This method returns an existing Entry instance for the given integer ID.
	 * When the ID does not exist, null is returned.
	 *
	 * @param id entry id
	 * @return Entry rep
	 * @throws IndexException on error.
	 */
	IndexEntry get(int id)
		throws IndexException;


	/**
	 * This method returns an existing Entry instance for the given integer ID.
	 * When the ID does not exist, null is returned.
	 *
	 * @param id the ID for which we need to get an entry
	 * @param lazyLoad is this object being lazyLoaded
	 * @return an Entry instance representing the entry that has the given identifier
	 * @throws IndexException on error.
	 */
	IndexEntry get(int id, boolean lazyLoad)
		throws IndexException;

	/**
	 * This method removes the data for the given entry.
	 *
	 * @param id the ID of the index entry to be removed
	 * @throws IndexException on error.
	 */
	void remove(int id)
		throws IndexException;

	/**
	 * This method removes the data for the given entries, leaving only the entries
	 * whose identifiers are specified.
	 *
	 * @param ids integer IDs to keep
	 * @throws IndexException on error.
	 */
	void prune(TIntHashSet ids)
		throws IndexException;

	/**
	 * This method performs a merge with this namespace using the given namespace.
	 *
	 * @param readonly the readonly view of an index being merged with the current data
	 * @throws IndexException on error.
	 */
	void merge(IndexNamespace readonly)
		throws IndexException;

	/**
	 * This method returns true when this copy of the namespace has outstanding changes
	 * that need be written.
	 *
	 * @return true when this copy of the namespace has outstanding changes that need be written.
	 */
	boolean isDirty();

	/**
	 * This method stores this namespace.
	 *
	 * @throws IndexException on error.
	 */
	void store()
		throws IndexException;

	/**
	 * This method flushes this namespace.
	 *
	 * @throws IndexException on error.
	 */
	void flush()
		throws IndexException;

	/**
	 * returns true if there are changes
	 */
	boolean hasPendingChanges();
	/**
	 * This method releases this namespace.
	 *
	 * @throws IndexException on error.
	 */
	void release()
		throws IndexException;

	/**
	 * This method returns the number of entries in this namespace.
	 *
	 * @return number of entries
	 */
	int size();

	/**
	 * This method returns an iterator of Entry objects that represent all index entries
	 * in the namespace.
	 *
	 * @return iterator instance
	 */
	Iterator allEntries();

	/**
	 * This method returns an iterator of Entry objects that have been loaded in memory.
	 *
	 * @return iterator instance
	 */
	Iterator loadedEntries();

	/**
	 * This method returns an array of integer token identifiers for this namespace instance only when the
	 * namespace stores tokens.
	 *
	 * @return an array of integers identifying the tokens for this namespace
	 */
	int[] tokens();

	/**
	 * This method returns the integer IDs for the deleted entries contained within this namespace.
	 *
	 * @return list of integer IDs
	 * @throws IndexException on error.
	 */
	List getDeletedEntries()
		throws IndexException;

	/**
	 * This method compares this index namespace with the given object.
	 *
	 * @param value what we are comparing this object against
	 * @return position compared to this instance
	 */
	public int compareTo(Object value);

	/**
	 * This method dumps the contents of this namespace to a human-readable string.
	 *
	 * @return string representation of this index collection
	 */
	public String stringTable();

	/**
	 * This method returns the amount of memory consumed by loaded entries in bytes.
	 * 
	 * @return loaded byte count
	 */
	public long loadedByteCount();

	/**
	 * This method unloads every entry in this namespace.  This method provides the opportunity for callers
	 * to reduce memory consumption when the entries loaded into memory are not going to be used again.
	 */
	public void unload();
	
	/**
	 * This method returns the last modified value for the entire index.
	 * @return the last modified time as an int
	 */
	public int getLastModified();
	
	/**
	 * This method returns the last modified value for the given ID.
	 * @return the last modified time as an int
	 */
	public int getLastModified(int id);

	// -------------------------------------------------------------------------
	// IndexNamespace.Name Inner Class

	/**
	 * This class implements a typesafe enumeration for IndexService namespaces.
	 */
	public final class Name
		extends IQEnum
	{
		// --------------------------------------------------------------------
		// Serialization Interface

		private static final long serialVersionUID = 8100L;

		// --------------------------------------------------------------------
		// Public Methods

		public EntryType getEntryType()
			{
			// Null if the name was registered through IQEnum without going through one of the add
			// methods here.
			return type;
			}


		@Override
		public boolean equals(Object object)
			{
			if (this == object) return true;
			// Two names are equal when their ids match, whatever their entry type or reference
			// type.
			if (object instanceof Name) return id == ((Name)object).id;

			return false;
			}

		public static Name[] getAllNames()
			{
			// The empty array only supplies the element type for the typed result.
			return (Name[])getInstances(Name.class, new Name[0]);
			}

		public int getReferenceType()
			{
			return referenceType;
			}

		public static Name add(String key, EntryType entryType)
			{
			// The entry type is set after registration; referenceType keeps its default of
			// UNSPECIFIED_REFERENCE.
			Name result = (Name)IQEnum.add(Name.class, key);

			result.type = entryType;
			return result;
			}
			
		public static Name add(String key, EntryType entryType, int referenceType)
			{
		    // Same as the two-argument add but also records the reference type.
		    Name result = (Name)IQEnum.add(Name.class, key);
	
			result.type = entryType;
			result.referenceType = referenceType;
			return result;
			}


		public static Name decode(int key)
			{
			// Looks up a registered name by its integer key.
			return (Name)IQEnum.decode(Name.class, key);
			}


		public static Name decode(String key)
			{
			// Looks up a registered name by its string key, such as "Blocks".
			return (Name)IQEnum.decode(Name.class, key);
			}

		// --------------------------------------------------------------------
		// Private Variables
		
		private EntryType type;
		private int referenceType = UNSPECIFIED_REFERENCE;
		}
	}
