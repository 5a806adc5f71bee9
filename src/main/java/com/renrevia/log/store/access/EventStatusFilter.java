/*
 * Limits a cursor's children to events with one status. Before each run it picks one of three
 * LOG_EVENT queries from the node being expanded, then delegates to the shared CursorFilter logic,
 * which takes the status from getRestriction. A disabled filter lets every event through without
 * querying.
 */
package com.renrevia.log.store.access;

import com.renrevia.event.EventStatus;

public class EventStatusFilter extends CursorFilter {

    static {
        new String("$Id: EventStatusFilter.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
    }

    int status;
    /**
     * Only stored and exposed here; filtering in this class does not read it.
     */
    boolean cascade = false;
    boolean enabled = true;
    public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public EventStatusFilter(int status) {
        this.status = status;
    } 
    
	public EventStatusFilter(int status, boolean cascade) {
        this.status = status;
        this.cascade = cascade;
    } 
	
    /**
     * Takes the status id; cascade stays false.
     */
    public EventStatusFilter(EventStatus eventStatus) {
        status = eventStatus.id;
    } 

    /**
     * The top-level check runs last and overrides both earlier choices, so a node that is both
     * virtual and top level uses the parent-filtered top-level query.
     */
    private void init(StoreEventInfo rootParent) {
        withParent = false;
        topLevel = false;
        if(rootParent.isVirtual()) {
            query =
                    "SELECT * from LOG_EVENT where set_id=? and evt_status=?";
            type = 27;
        } else {
            query =
                    "SELECT * from LOG_EVENT where set_id=? and jvm_id=? and parent_id=?  and evt_status=?";
            type = 28;
            withParent = true;
        }
        if (rootParent.isTopLevel()) {
            query =
                    "SELECT * from LOG_EVENT where set_id=? and parent_id=?  and evt_status=?";
            type = 29;
            withParent = true;
            topLevel = true;
        }
    }

    public static void main(String[] args) {
    }

    /**
     * Returns the same status for every context.
     */
    public int getRestriction(EventCursorContext context) {
        return status;
    }

    /**
     * Runs init on every call, so the query follows the context's current node; init must precede
     * the superclass call because it sets the query, type and flags.
     */
    protected boolean applyFitler(EventCursorContext context) {
		if (!enabled) {
			return true;
		}
		init(context.currentNode);
        return super.applyFitler(context);
    }

	public int getStatus() {
		return status;
	}

	public boolean isCascade() {
		return cascade;
	}
}
