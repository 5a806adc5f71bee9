/*
 * Restricts an event cursor to the events of one module. On each application it picks one of three
 * fixed SQL statements from the kind of the current node. It resolves the module name to its
 * catalog id and returns that id as the restriction value for the inherited filtering.
 */
package com.renrevia.log.store.access;

import com.renrevia.log.store.LogStoreException;

public class ModuleFilter extends CursorFilter {
    static {
        @SuppressWarnings("unused")
        final String rcsid = "$Id: ModuleFilter.java 42649 2012-06-18 16:26:55Z dev.author@company.example $";
    }
    
    String module;

    public ModuleFilter(String module) {
    	this.module = module;
    }

    public String getModule() {
	return module;
    }

    
    /**
     * A top-level node replaces whichever statement the virtual check chose, so the last matching
     * branch wins. withParent and topLevel record which parent columns the chosen statement
     * restricts on.
     */
    private void init(StoreEventInfo rootParent) {
    	withParent = false;
    	topLevel = false;
    	if (rootParent.isVirtual()) {
        	query = "SELECT * from LOG_EVENT where set_id =? and evt_module=?";
        	type = 5;
    	}else{
        	query = "SELECT * from LOG_EVENT where set_id =? and jvm_id=? and parent_id=? and evt_module=?";
        	type = 13;
        	withParent = true;
    		
    	}
    	if (rootParent.isTopLevel()){
        	query = "SELECT * from LOG_EVENT where set_id =?  and parent_id=? and evt_module=?";
        	type = 20;
        	withParent = true;
        	topLevel = true;
    	}
    }

    public static void main(String args[]) {
    }

	@Override
	protected int getRestriction(EventCursorContext context) {
		// A negative cached value means the id has not been resolved yet; a lookup that still
		// gives a negative id means the module is unknown and stops the search.
		if (intValue < 0) {
			// cache the value for performance.
			intValue = context.catalogContext.getStringId(module, "MODULE");
		}
		if (intValue < 0) {
			throw new LogStoreException("Invalid filter, module " + this.module + " is unknown for the this log set");
		}
		return intValue;
	}
	
    @Override
    protected boolean applyFitler(EventCursorContext context) {
    	init(context.currentNode);
    	return super.applyFitler(context);
    }
}
