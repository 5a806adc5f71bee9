package com.renrevia.userdata;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * TransientHandler interface. An interface that describes the contract of 
 * a transient handler.
 * <p>
 * A transient handler allows a registering component to persist
 * data to a UserDataObject that is stored in a transient space. The
 * data is not stored on disk or shared across saved objects, but can
 * be reloaded with the object when needed.
 *<p>
 * This mechanism is different from the use of attributes on a
 * UserDataObject, which <em>are</em> stored permanently on disk as part
 * of the object. The TransientHandler is therefore ideal for
 * caching processes, which may need to temporarily store
 * information so they don't need to run the process when doing
 * something like findAll() that would escalate a little operation
 * into a big one.
 * <p>
 * The TransientHandler is attached to the UserDataStore and is
 * invoked whenever the processing. It is assumed that the data
 * loaded will be processed based on the UserDataObject that was
 * loaded with it.
 */
public interface TransientHandler {

	/**
	 * Save the transient data.
	 * 
	 * @param out   Output target.
	 * @param store The store.
	 * @param obj   The user data object.
	 * 
	 * @throws UserDataException On I/O or parsing error.
	 */
	public void saveTransient(OutputStream out, UserDataStore store, UserDataObject obj) throws UserDataException;

	/**
	 * Load the transient data.
	 * 
	 * @param in    Input source.
	 * @param store The store.
	 * @param obj   The user data object.
	 * 
	 * @throws UserDataException On I/O or parsing error.
	 */
	public void loadTransient(InputStream in, UserDataStore store, UserDataObject obj) throws UserDataException;
}
