/*
 * Restricts a cursor to the children of one parent event. The parent's external id is turned into
 * an internal event id through the catalog utilities, and that id is returned as the restriction
 * value for the fixed parent query.
 */
package com.renrevia.log.store.access;

public class ParentFilter extends CursorFilter {
    static {
        @SuppressWarnings("unused")
        final String rcsid = "$Id: ParentFilter.java 42649 2012-06-18 16:26:55Z dev.author@company.example $";
    }
    String parentExternalId;
 
    protected ParentFilter(String parentExternalId) {
    	type = 6;
    	this.parentExternalId = parentExternalId;
    	query = "SELECT * from LOG_EVENT where set_id =? and parent_id=?";
    }

    public static void main(String args[]) {
    }

	@Override
	protected int getRestriction(EventCursorContext context) {
		if (intValue < -1) {
			// cache the value for performance.
			intValue = context.catalogContext.utils.getEventId(parentExternalId);
		}
		return intValue;
	}

}
