/*
 * Cursor filter that passes events carrying a given key with a given value, found by SQL against
 * the key table. Each apply picks a query form from the current node, resolves the key name to a
 * catalog id, binds the parameters and runs the statement.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.store.LogStoreException;
import com.renrevia.util.sql.DBException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class KeyValueFilter extends CursorFilter {

	static {
		String rcsId = "$Id: KeyValueFilter.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $";
	}

	String key;
	String value;

	public KeyValueFilter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * A virtual root searches the whole set and other nodes add jvm_id and parent_id. The
	 * top-level check comes last and overrides to parent_id alone. Types 7, 14 and 21 go with the
	 * SQL to getStatement and exceuteQuery.
	 */
	private void init(StoreEventInfo rootParent) {
		withParent = false;
		topLevel = false;
		if (rootParent.isVirtual()) {
			query = "SELECT * from LOG_EVENT where set_id =? AND event_id IN (SELECT event_id from LOG_EVENT_KEY where event_key =? and key_value=?)";
			type = 7;
		} else {
			query = "SELECT * from LOG_EVENT where set_id =? and jvm_id=? and parent_id=?  AND event_id IN (SELECT event_id from LOG_EVENT_KEY where event_key =? and key_value=?)";
			type = 14;
			withParent = true;
		}
		if (rootParent.isTopLevel()) {
			query = "SELECT * from LOG_EVENT where set_id =? and parent_id=?  AND event_id IN (SELECT  event_id from LOG_EVENT_KEY where event_key =? and key_value=?)";
			type = 21;
			topLevel = true;
			withParent = true;
		}

	}

	public static void main(String args[]) {

	}

	protected int getRestriction(EventCursorContext cursorContext) {

		// The key id is resolved once and kept in intValue; an unknown key throws.
		if (intValue < 0) {
			intValue = cursorContext.catalogContext.getStringId(key, "KEY");
		}

		if (intValue < 0) {
			throw new LogStoreException("Invalid filter, key " + key
					+ " is unknown for the this log set");
		}

		return (intValue);
	}

	protected boolean applyFitler(EventCursorContext cursorContext) {

		init(cursorContext.currentNode);

		int key = getRestriction(cursorContext);
		if (key < 0) {
			return true;
		}

		int type = this.type;

		PreparedStatement st = cursorContext.getHelper().getStatement(type,
				query);
		int index = 1;
		try {

			// Binding starts at index 1. A non-top-level parent binds set, jvm, parent, key id and
			// value at 1 to 5; a top-level one skips jvm, ending at 4; a virtual root binds set,
			// key id and value at 1 to 3.
			st.setInt(index, cursorContext.set_id);
			if (withParent) {
				StoreEventInfo sei = cursorContext.currentNode;
				if (!topLevel) {
					index++;
					st.setInt(index, sei.getJVMID());
				}
				index++;
				st.setInt(index, sei.getId());
				index++;
				st.setInt(index, getRestriction(cursorContext));
				index++;
				st.setString(index, value);

			} else {

				st.setInt(2, getRestriction(cursorContext));
				st.setString(3, value);
			}
		} catch (SQLException e) {
			// The data source handles the error first; only a DBException from it is wrapped, and
			// otherwise the query still runs.
			try {
				cursorContext.getHelper().getDataSource()
						.handleException(e);
			} catch (DBException e1) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] {
						st, query, e1 });
			}

		}

		exceuteQuery(cursorContext, st, type);
		return (false);

	}

}
