package com.renrevia.util;

import com.renrevia.infra.RenreviaException;

/**
 * An interface usually specified for classes that use the <code>Setting</code>
 * class to manage a set of named properties.  Ideally, this interface is
 * meant for classes which want to encapsulate properties within the same
 * package.
 *
 */

public interface SettingUser
{
    /**
     * Retrieves the settings associated with this object.
     *
     * @return an array of settings that can be modified.  Call is expected
     *         to return a copy of the settings, and not the actual values.
     */
    Setting[] getSettings();

    /**
     * Copies the array of settings over the internal settings.
     *
     * @param s the set of settings, presumably modified from calling
     *          <code>getSettings</code> on this object.
     * @throws RenreviaException if the list contains an invalid element.
     */
    void setSettings(Setting[] s) throws RenreviaException;

    /**
     * Updates a particular setting by its name.
     *
     * @param name the name of the setting to find.
     * @param value the value of the setting.
     */
    void setSetting(String name, Object value);
}
