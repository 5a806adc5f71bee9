/*
 * Cursor filter whose getRestriction always returns -1, with no other behavior.
 */
package com.renrevia.log.store.access;

public class IncludeAtomicFilter extends CursorFilter {

	static {
		String rcsId = "$Id: IncludeAtomicFilter.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $";
	}

	@Override
	protected int getRestriction(EventCursorContext cursorContext) {
		return -1;
	}
}
