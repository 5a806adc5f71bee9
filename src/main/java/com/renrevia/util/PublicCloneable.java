package com.renrevia.util;

/**
 * Interface PublicCloneable
 *
 * PublicCloneable declares 'clone()' as a public method.
 */
public interface PublicCloneable
	extends Cloneable
{
	/**
	 * Clones this object.
	 * All fields should be a deep copy of values in this PublicClonable, unless
	 * the field can be safely assumed to be a descendant of Immutable.
	 * @return Object
	 * @exception CloneNotSupportedException thrown if cloning fails.
	 */
	Object clone() throws CloneNotSupportedException;
}
