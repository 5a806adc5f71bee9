package com.renrevia.userdata.find.dbcache;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Row by row extraction of data from a result set. return false if you don't care about remaining rows
 */
public interface SQLProcedure {
	/**
	 * Called with the cursor already on the row. Calling rs.next() here would skip rows, since
	 * query advances the cursor itself.
	 */
	public boolean execute(ResultSet rs) throws SQLException;
}
