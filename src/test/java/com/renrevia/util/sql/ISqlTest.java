/*
 * Writes a script that creates a table and inserts one row, runs it through ISql on an in-memory
 * Derby datasource, and counts the rows through a connection of the same datasource.
 */
package com.renrevia.util.sql;

import static org.junit.Assert.assertEquals;

import com.renrevia.infra.ExampleInstallation;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ISqlTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aScriptThatSucceedsIsCommittedAndReturnsToItsCaller() throws Exception
	{
		ExampleInstallation.use();
		Datasource ds = new Datasource("isql", "jdbc:derby:memory:isql;create=true", "isql", "isql", new Properties());
		File script = tmp.newFile("script.sql");
		FileWriter w = new FileWriter(script);
		w.write("create table t (x integer);\ninsert into t values (1);\n");
		w.close();

		// Nothing is caught here, so the test fails if run throws rather than returning normally.
		new ISql(ds).run(script.getPath());

		// The row is counted on a connection got from the datasource after run has returned.
		Connection c = ds.getConnection();
		ResultSet rs = c.createStatement().executeQuery("select count(*) from t");
		rs.next();
		assertEquals(1, rs.getInt(1));
	}
}
