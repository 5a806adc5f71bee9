/*
 * Enum base whose text form is its registered name.
 */
package com.renrevia.util.sql.parser;

import com.renrevia.util.IQEnum;

public abstract class SQLEnum extends IQEnum
{
    public String toString() { return getName(); }
}
