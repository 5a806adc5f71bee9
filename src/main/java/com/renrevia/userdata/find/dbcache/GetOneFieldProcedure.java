package com.renrevia.userdata.find.dbcache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Collects the first column of every row of a result set into a collection
 */
public class GetOneFieldProcedure implements SQLProcedure {
	Collection _c = null;

	GetOneFieldProcedure(Collection c) {
		_c = c;
	}

	public boolean execute(ResultSet rs) throws SQLException {
		// Always returns true, so every row is read. Values are added in row order.
		_c.add(rs.getObject(1));
		return true;
	}
}
