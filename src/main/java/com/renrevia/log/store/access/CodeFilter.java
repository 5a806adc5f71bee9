/*
 * Narrows an event cursor to events carrying one code. Before each pass it picks the LOG_EVENT
 * query and parameter layout from the cursor's current node, then defers to CursorFilter, while
 * getRestriction supplies the code as its numeric catalog id.
 */
package com.renrevia.log.store.access;

import com.renrevia.log.store.LogStoreException;

public class CodeFilter extends CursorFilter {
	String code;

	public CodeFilter(String code) {
		this.code = code;
	}
	
	boolean enabled = true;


	static {
		String rev = "$Id: CodeFilter.java 42649 2012-06-18 16:26:55Z dev@vendor.example $";
	}
	
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	/**
	 * The top-level check runs last, so a root that is both virtual and top-level ends with type
	 * 19 and parent filtering on.
	 */
	private void init(StoreEventInfo rootParent) {

		this.withParent  = false;
		this.topLevel = false;
		if (rootParent.isVirtual()) {
			// virtual root
			this.query = "SELECT * from LOG_EVENT where set_id=? and code=?";
			this.type = 4;
		} else {
			// jvm root
			this.query = "SELECT * from LOG_EVENT where set_id=? and jvm_id=? and parent_id=?  and code=?";
			this.type = 12;
			this.withParent = true;
		}

		if (rootParent.isTopLevel()) {
			this.query = "SELECT * from LOG_EVENT where set_id=? and parent_id=?  and code=?";
			this.type = 19;
			this.withParent = true;
			this.topLevel = true;

		}

	}

	public static void main(String[] args) {

	}

	public int getRestriction(EventCursorContext context) {
		// A negative intValue means not yet resolved; once a valid id is found it is kept, so the
		// lookup runs once per filter, and an unknown code throws on every call.
		if (intValue < 0) {
			// convert strings to ids
			int id = context.catalogContext.getStringId(this.code,
					CatalogConstants.EVT_CODE_ST_TYPE);
			intValue = id;
		}
		// an unknown code in a filter is an error
		if (intValue < 0) {
			throw new LogStoreException("Invalid filter, code " + this.code
					+ " is unknown for the this log set");
		}
		return intValue;
	}

	/**
	 * A disabled filter accepts every event without building a query; init runs on each pass
	 * because the query depends on the current node.
	 */
	protected boolean applyFitler(EventCursorContext context) {
		if (!enabled)
		    return true;
			
		init(context.currentNode);
		return super.applyFitler(context);
		
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

}
