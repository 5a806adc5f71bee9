/*
 * Cursor filter that only stores a UUID string for callers to read and reports the fixed
 * restriction value 1.
 */
package com.renrevia.log.store.access;

public class UUIDFilter extends CursorFilter {
	static {
		String revision_id = new String("$Id: UUIDFilter.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
	}

	public UUIDFilter(String uuid) {
		super();
		this.uuid = uuid;
	}

	String uuid;

	public static void main(String args[]) {
	}

	@Override
	public int getRestriction(EventCursorContext context) {
		return 1;
	}

	public String getUUID() {
		return uuid;
	}
}
