/*
 * Adds log event keys for an absent connection URL, user, password, object type or date format
 * setting to the inherited content log constants.
 */
package com.renrevia.content.siebel;

import com.renrevia.content.IContentLogConstants;

interface ILogConstants extends IContentLogConstants {

    public static final String NO_CONNECTION_URL = "NO_CONNECTION_URL";
    public static final String NO_USER = "NO_USER";
    public static final String NO_PASSWORD = "NO_PASSWORD";
    public static final String NO_OBJECT_TYPE = "NO_OBJECT_TYPE";
    public static final String NO_DATEFORMAT = "NO_DATEFORMAT";
 
}
