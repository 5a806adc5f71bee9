/*
 * Filters the events of one log set on any mix of module, event code and start-time window,
 * building one SQL statement instead of chaining filters. applyFitler first sets the parent flags
 * from the current node, then builds the query text, then binds values in the order the text
 * placed its placeholders, and finally runs the statement. buildQuery and setStatementVars must
 * stay in step: each clause added to one needs the matching bind in the other.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.store.LogStoreException;
import com.renrevia.util.sql.DBException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * It performs filter on multiple criteria (anyone can be optional). It builds the query itself rather than use a list
 * of filters.
 */

public class MultiFilter extends CursorFilter {
    static {
        @SuppressWarnings("unused")
        final String rcsid = "$Id: MultiFilter.java 42649 2012-06-18 16:26:55Z dev.author@company.example $";
    }

	String module,  parentExternalId,  code;
    /**
     * A time bound counts as set only when it is above zero; -1 leaves that side of the window
     * open.
     */
    long startTime1 = -1, startTime2 = -1;

	protected static final String startSQL = "SELECT * from LOG_EVENT where set_id =?";

	public MultiFilter(String module, String code, long startTime1, long startTime2) {
		this.module = module;
		this.code = code;

		this.startTime1 = startTime1;
		this.startTime2 = startTime2;
		this.query = null;
	}

	public static void main(String args[]) {
	}

	/**
	 * The restriction is a constant non-negative value, so applyFitler never takes its early
	 * return of true.
	 */
	@Override
	protected int getRestriction(EventCursorContext context) {
		return 1;
	}

	private String buildQuery(CatalogBuildingContext context) {
		StringBuffer sb = new StringBuffer();
		sb.append(startSQL);

		if (withParent) {
			if (topLevel == false) {
				sb.append(" AND jvm_id = ? AND parent_id =?");
			} else {
				sb.append(" AND parent_id =?");
			}
		}

		if (module != null) {
			sb.append(" AND evt_module =?");
		}

		if (code != null) {
			sb.append(" AND code =?");
		}
		// Example: startTime1=1000 with startTime2=-1 appends only the lower bound, while both
		// above zero append both bounds, start first.
		if (startTime1 > 0 || startTime2 > 0) {
			if (startTime1 > 0 && startTime2 > 0) {
				sb.append(" AND date_started >=?  AND  date_started <= ?");
			}
			if (startTime1 > 0 && startTime2 < 0) {
				sb.append(" AND date_started >=?");
			}
			if (startTime1 < 0 && startTime2 > 0) {
				sb.append(" AND date_started <=?");
			}
		}
		return sb.toString();
	}

	private void setStatementVars(PreparedStatement stmt, EventCursorContext context) {
		CatalogDBHelper helper = context.getHelper();
		try {
			int set_id = context.set_id;
			// Position 1 is always set_id, and each later value pre-increments i so that positions
			// follow buildQuery's clause order. Example: a non-top-level parent with module and
			// both times binds set_id=1, jvm_id=2, parent_id=3, module=4 and the times at 5 and 6.
			int i = 1;
			stmt.setInt(i, set_id);
			if (withParent) {
				int parentId = context.currentNode.getId();
				int jvm_id = context.currentNode.getJVMID();
				if (topLevel == false) {
					i++;
					stmt.setInt(i, jvm_id);
				}
				i++;
				stmt.setInt(i, parentId);
			}
			if (module != null) {
				// Names are looked up in the catalog on every application. A negative id means the
				// name is unknown in this log set and aborts with LogStoreException.
				int moduleInt = context.catalogContext.getStringId(module, "MODULE");
				if (moduleInt < 0) {
					throw new LogStoreException("Invalid filter, module " + this.module + " is unknown for the this log set");
				}
				i++;
				stmt.setInt(i, moduleInt);
			}
			if (code != null) {
				int codeInt = context.catalogContext.getStringId(this.code, "EVT_CODE");
				if (codeInt < 0) {
					throw new LogStoreException("Invalid filter, code " + this.code + " is unknown for the this log set");
				}
				i++;
				stmt.setInt(i, codeInt);
			}
			if (startTime1 > 0 || startTime2 > 0) {
				if (startTime1 > 0 && startTime2 > 0) {
					Timestamp p1 = new Timestamp(startTime1);
					Timestamp p2 = new Timestamp(startTime2);
					i++;
					stmt.setTimestamp(i, p1);
					i++;
					stmt.setTimestamp(i, p2);
				}
				if (startTime1 > 0 && startTime2 < 0) {
					Timestamp p1 = new Timestamp(startTime1);
					i++;
					stmt.setTimestamp(i, p1);
				}
				if (startTime1 < 0 && startTime2 > 0) {
					Timestamp p1 = new Timestamp(startTime2);
					i++;
					stmt.setTimestamp(i, p1);
				}
			}
		} catch (SQLException ex) {
			// The data source's handler gets the SQL error first; only a DBException from it is
			// wrapped into a runtime error that carries the statement and the query.
			try {
				helper.getDataSource().handleException(ex);
			} catch (DBException e) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] { stmt, query, e });
			}
		}
	}

	/**
	 * Resets the query type and sets the parent restriction flags for the given event.
	 */
	private void init(StoreEventInfo rootParent) {
		// Virtual nodes get no parent restriction, and any other node restricts by parent. A
		// top-level node additionally drops the jvm_id column. Resetting type to 0 makes
		// applyFitler ask the helper for a type matching the freshly built query.
		withParent = false;
		type = 0;
		topLevel = false;
		if (rootParent.isVirtual()) {
			withParent = false;
		} else {
			withParent = true;
		}
		if (rootParent.isVirtual() == false && rootParent.isTopLevel()) {
			topLevel = true;
			withParent = true;
		}
	}

	/**
	 * It applies the filter against the current event of the context (most likely to be a top event)
	 * @param context
	 */
	@Override
	protected boolean applyFitler(EventCursorContext context) {
		init(context.currentNode);
		// The query must be built after init, because its parent clauses depend on the flags init
		// just set.
		query = buildQuery(context.catalogContext);

		if (type <= 0) {
			type = context.getHelper().getType(query);
		}

		if (getRestriction(context) < 0) {
			return true;
		}
		int code = type;

		PreparedStatement stmt = context.getHelper().getStatement(code, query);
		setStatementVars(stmt, context);
		exceuteQuery(context, stmt, code);
		return false;
	}
}
