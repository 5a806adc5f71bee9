/*
 * Restricts an event cursor to events whose start date lies within an optional lower and upper
 * bound, given in epoch milliseconds. On each applyFitler call, init picks one of nine SQL texts
 * based on which bounds are set and whether the current node is virtual, non-virtual or top-level.
 * The statement for that code is then fetched from the context's helper, its parameters are bound
 * in the order of the chosen SQL's placeholders, and the query is run.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.store.LogStoreException;
import com.renrevia.util.sql.DBException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TimeFilter extends CursorFilter {

	static {
		String revision_id = new String("$Id: TimeFilter.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
	}

	/**
	 * Statement code chosen by init and passed both to getStatement and to exceuteQuery; it is -1
	 * until a bound combination matches.
	 */
	int time_type = -1;
	long startTime1 = -1;
	long startTime2 = -1;
	boolean filterApplied = false;
	boolean enabled = true;

	public void setEnabled(boolean value) {
		enabled = value;
	}

	/**
	 * Rejects construction when both bounds are negative, or when the upper bound is positive and
	 * below the lower one. For example (5000, 1000) throws, while (1000, -1) is accepted as an
	 * open-ended range.
	 */
	public TimeFilter(long start1, long start2) {
		super();
		startTime1 = start1;
		startTime2 = start2;
		if (((startTime1 < 0) && (startTime2 < 0)) || ((startTime2 > 0) && (startTime1 > startTime2))) {
			throw new LogStoreException("invalid Time Filter, invalid range");
		}

	}

	/**
	 * Recomputed on every call because the node, and with it the query shape, changes as the
	 * cursor moves. A virtual node gets no parent columns, a non-virtual one filters on jvm_id and
	 * parent_id, and a non-virtual top-level node filters on parent_id alone.
	 */
	private void init(StoreEventInfo rootParent) {
		time_type = -1;
		withParent = false;
		topLevel = false;
		if (rootParent.isVirtual()) {
			withParent = false;
		} else {
			withParent = true;
		}
		if (!rootParent.isVirtual() && rootParent.isTopLevel()) {
			topLevel = true;
			withParent = true;
		}
		// A bound of zero or more counts as set here; a bound below zero leaves that side open.
		if (startTime1 >= 0 && startTime2 >= 0) {
			if (rootParent.isVirtual()) {
				time_type = 9;
			} else {
				time_type = 16;
			}
			// Checked after the virtual test so it overrides it; a top-level node with both bounds
			// set ends with code 23.
			if (rootParent.isTopLevel()) {
				time_type = 23;
			}
		}
		if (startTime1 >= 0 && startTime2 < 0) {
			if (rootParent.isVirtual()) {
				time_type = 10;
			} else {
				time_type = 17;
			}
			if (rootParent.isTopLevel()) {
				time_type = 24;
			}

		}
		if (startTime1 < 0 && startTime2 >= 0) {
			if (rootParent.isVirtual()) {
				time_type = 11;
			} else {
				time_type = 18;
			}
			if (rootParent.isTopLevel()) {
				time_type = 25;
			}
		}
		if (time_type > 0) {
			if (time_type == 9) {
				query = "SELECT *  from LOG_EVENT where set_id =? and date_started >= ? and date_started <= ?";
				return;
			}
			if (time_type == 10) {
				query = "SELECT * from LOG_EVENT where set_id =? and date_started >= ?";
				return;
			}
			if (time_type == 11) {
				query = "SELECT * from LOG_EVENT where set_id =? and date_started <= ?";
				return;
			}
			if (time_type == 16) {
				query = "SELECT *  from LOG_EVENT where set_id =? and jvm_id=? and parent_id=?  and date_started >= ? and date_started <= ?";
				return;
			}
			if (time_type == 17) {
				query = "SELECT * from LOG_EVENT where set_id =? and jvm_id=? and parent_id=?  and date_started >= ?";
				return;
			}
			if (time_type == 18) {
				query = "SELECT * from LOG_EVENT where set_id =? and jvm_id=? and parent_id=?  and date_started <= ?";
				return;
			}

			if (time_type == 23) {
				query = "SELECT *  from LOG_EVENT where set_id =?  and parent_id=?  and date_started >= ? and date_started <= ?";
				return;
			}
			if (time_type == 24) {
				query = "SELECT * from LOG_EVENT where set_id =?  and parent_id=?  and date_started >= ?";
				return;
			}
			if (time_type == 25) {
				query = "SELECT * from LOG_EVENT where set_id =? and parent_id=?  and date_started <= ?";
				return;
			}

		}

	}

	@Override
	protected String getQuery() {
		return query;
	}

	@Override
	protected boolean applyFitler(EventCursorContext context) {
		if (!enabled) {
			return true;
		}

		init(context.currentNode);
		if ((startTime1 < 0) && (startTime2 < 0)) {
			return true;
		}
		type = time_type;
		int code = time_type;
		PreparedStatement stmt = context.getHelper().getStatement(code, query);

		try {
			// Parameter index 1 is always set_id, and each later bind pre-increments i. For a
			// non-virtual, non-top-level node with both bounds the order is set_id 1, jvm_id 2,
			// parent_id 3, lower 4, upper 5, matching the code-16 SQL.
			int i = 1;
			stmt.setInt(i, context.set_id);

			if (startTime1 >= 0 && startTime2 >= 0) {
				if (withParent) {
					StoreEventInfo parent = context.currentNode;
					if (!topLevel) {
						stmt.setInt(++i, parent.getJVMID());
					}
					stmt.setInt(++i, parent.getId());
					Timestamp time1 = new Timestamp(startTime1);
					stmt.setTimestamp(++i, time1);
					Timestamp time2 = new Timestamp(startTime2);
					stmt.setTimestamp(++i, time2);
				} else {
					Timestamp time1 = new Timestamp(startTime1);
					stmt.setTimestamp(++i, time1);
					Timestamp time2 = new Timestamp(startTime2);
					stmt.setTimestamp(++i, time2);
				}
			}

			if (startTime1 >= 0 && startTime2 < 0) {
				if (withParent) {
					StoreEventInfo parent = context.currentNode;
					if (!topLevel) {
						stmt.setInt(++i, parent.getJVMID());
					}
					stmt.setInt(++i, parent.getId());
					Timestamp time1 = new Timestamp(startTime1);
					stmt.setTimestamp(++i, time1);
				} else {
					Timestamp time1 = new Timestamp(startTime1);
					stmt.setTimestamp(++i, time1);
				}
			}

			if (startTime1 < 0 && startTime2 >= 0) {
				if (withParent) {
					StoreEventInfo parent = context.currentNode;
					if (!topLevel) {
						stmt.setInt(++i, parent.getJVMID());
					}
					stmt.setInt(++i, parent.getId());
					Timestamp time2 = new Timestamp(startTime2);
					stmt.setTimestamp(++i, time2);
				} else {
					Timestamp time2 = new Timestamp(startTime2);
					stmt.setTimestamp(++i, time2);
				}
			}
		} catch (SQLException e1) {
			// If handleException returns normally, execution goes on to exceuteQuery. Only a
			// DBException from it is rethrown, wrapped together with the statement and query.
			try {
				context.getHelper().getDataSource().handleException(e1);
			} catch (DBException e) {
				throw new RenreviaRuntimeException("SQL_ERROR", new Object[] { stmt, query, e });
			}
		}
		// Returns false after running the query, whereas a disabled filter or two open bounds
		// return true without touching the database.
		exceuteQuery(context, stmt, code);
		return false;
	}

	@Override
	protected int getRestriction(EventCursorContext context) {
		return -1;
	}

	public static void main(String args[]) {
	}

	public long getStartTime1() {
		return startTime1;
	}

	public long getStartTime2() {
		return startTime2;
	}
}
