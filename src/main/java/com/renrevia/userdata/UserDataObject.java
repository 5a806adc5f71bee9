package com.renrevia.userdata;

import com.renrevia.userdata.find.UserDataAttribute;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Set;

/**
 * User data object interface.
 */
public interface UserDataObject
{    
    /**
     * Load the object from a reader.
     *
     * @param rdr Reader.
     * @param store The store.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    public void load(final Reader rdr,
		     final UserDataStore store)
	throws UserDataException;

    /**
     * Load the trasnient data in the object.
     * 
     * @param in 	The input stream
     * @param store The user data store
     * @throws UserDataException
     */
    public void loadTransient(final InputStream in,
						      final UserDataStore store)
    throws UserDataException;
    
    /**
     * Save the object to a writer.
     *
     * @param wtr Writer.
     * @param store The store.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    public void save(final Writer wtr,
		     final UserDataStore store)
	throws UserDataException;

    /**
     * Save the transient data from the object.
     *
     * @param out 	The output stream.
     * @param store The store.
     *
     * @throws UserDataException On I/O or parsing error.
     */
    public void saveTransient(final OutputStream out,
    				     	  final UserDataStore store)
	   throws UserDataException;
    
    /**
     * Copy the object.
     *
     * @return A copy of the object.
     *
     * @throws UserDataException On exception.
     */
    public UserDataObject copy()
        throws UserDataException;

    /**
     * Get available attributes.
     *
     * @return Available attributes.
     */
    public Set getAvailableAttributes();

    /**
     * Get an attribute value.
     *
     * @param attr The attribute.
     *
     * @return The value.
     *
     * @throws UserDataException On exception.
     */
    public Object getAttributeValue(final UserDataAttribute attr)
        throws UserDataException;

    /**
     * Shallow equality for comparison against conflict version.
     *
     * @param obj Object to compare.
     *
     * @return True if equal.
     *
     * @throws UserDataException On exception.
     */
    public boolean equivalentTo(final UserDataObject obj)
        throws UserDataException;

    /**
     * Deep equality for comparison against conflict version. Useful
     * mainly when we're working with persistent views and only care
     * if two items are effectively equivalent.
     *
     * @param obj Object to compare.
     *
     * @return True if equal.
     *
     * @throws UserDataException On exception.
     */
    public boolean equivalentToDeep(final UserDataObject obj)
        throws UserDataException;

    /**
     * Returns a merger class to be used for this UserDataObject
     *
     * @return The merger.
     */
    public Merger getMerger();
}
