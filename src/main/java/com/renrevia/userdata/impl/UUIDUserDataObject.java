package com.renrevia.userdata.impl;

import com.renrevia.userdata.UserDataObject;

/**
 * This interface describes a user data object that has a UUID
 * property associated with it
 */
public interface UUIDUserDataObject extends UserDataObject
{
    /**
     * @return the UUID string
     */
    public String getUuid();
}
