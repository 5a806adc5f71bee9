package com.renrevia.userdata;

/**
 * User data listener interface.
 */
public interface UserDataListener
{
    /**
     * Invoked when an object has been saved.
     *
     * @param obj Object saved.
     *
     * @throws UserDataException On error.
     */
    public void saved(final UserDataObject obj)
	throws UserDataException;

    /**
     * Invoked when an object has been removed.
     *
     * @param obj Object removed.
     *
     * @throws UserDataException On error.
     */
    public void removed(final UserDataObject obj)
	throws UserDataException;

    /**
     * Invoked when an object has been registered into the store.
     *
     * @param name Type.
     * @param prot Prototype.
     *
     * @throws UserDataException On error.
     */
    public void registered(final String name,
			   final UserDataObject prot)
	throws UserDataException;
}
