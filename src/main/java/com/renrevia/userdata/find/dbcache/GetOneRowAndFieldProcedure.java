/*
 * Keeps the first column of the first row only; getID relies on it, so getInt needs an Integer
 * result.
 */
package com.renrevia.userdata.find.dbcache;

import java.sql.ResultSet;
import java.sql.SQLException;

public class GetOneRowAndFieldProcedure implements SQLProcedure {
	Object o = null;

	public boolean execute(ResultSet rs) throws SQLException {
		o = rs.getObject(1);
		return false; // only need the first row
	}

	public boolean found() {
		return (o != null);
	}

	public int getInt() {
		return ((Integer) o).intValue();
	}
}
