package com.renrevia.util;

/**
 * <tt>String</tt> set interface. Methods the same as <tt>Collection</tt>.
 */
public interface StringSet extends StringCollection {
}
