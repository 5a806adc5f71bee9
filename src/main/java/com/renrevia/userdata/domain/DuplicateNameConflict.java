package com.renrevia.userdata.domain;

import com.renrevia.userdata.Conflict;

import java.util.Collection;

/**
 * Duplicate Name Conflict.
 */
public class DuplicateNameConflict
    implements Conflict
{
    /* Data objects. */
    Collection _objects;

    /**
     * Construct the conflict object from a Collection of objects.
     *
     * @param objs Objects.
     */
    public DuplicateNameConflict(final Collection objs)
    {
	// The collection is kept as given, not copied. Later changes the caller makes to it show
	// through getDataObjects.
	_objects = objs;
    }

    /**
     * Acquire the objects.
     *
     * @return Data objects.
     */
    public Collection getDataObjects()
    {
	return _objects;
    }
}
