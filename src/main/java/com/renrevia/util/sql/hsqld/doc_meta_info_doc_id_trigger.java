/*
 * Fills in a missing document id on DOC_META_INFO rows as HSQLDB hands each row to the trigger.
 * The new id is one more than the highest existing doc_id in the same collection, or 0 when the
 * collection has none. The constructor reads the analytics datasource from the execution context's
 * configuration and prepares the MAX query once. Each fire call then reuses that single statement.
 * Rows whose collection id is null, or whose doc id is already set, pass through unchanged.
 */
package com.renrevia.util.sql.hsqld;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.util.sql.Datasource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.hsqldb.Trigger;

public class doc_meta_info_doc_id_trigger implements Trigger
{
	private static final Key ANALYTICS_DS_KEY = new Key("analytics.datasource");

	/**
	 * Shared by every fire call on this instance; it stays usable only while the connection opened
	 * in the constructor stays open.
	 */
	private PreparedStatement nextIdStatement = null;

	public doc_meta_info_doc_id_trigger()
	{
		Connection conn = null;
		Datasource datasource = null;
		try
		{
			datasource = ((Datasource) Execution.context().config().get(ANALYTICS_DS_KEY));
			// 1. Get a connection (Datasource)
			conn = datasource.getConnection();			
			this.nextIdStatement = conn.prepareStatement("SELECT MAX(doc_id) FROM DOC_META_INFO WHERE collection_id = ?");
		} catch (Exception ex)
		{
			ex.printStackTrace();
			// Wrapping the exception makes trigger creation fail outright, rather than leaving a
			// trigger with a null statement.
			throw new RuntimeException(ex);    
		} 
	}

	public void fire(int type, String triggerName, String tableName, Object[] row, Object[] newRow)
	{
		ResultSet results = null;
		System.out.println("Trigger fired");
		if(row[0] != null && row[2] == null) { //row[0] == COLLECTION_ID, row[2] == DOC_ID
			try 
			{
				nextIdStatement.setInt(1,((Integer)row[0]));            
				results = this.nextIdStatement.executeQuery();
				int newId = 0;
				// MAX always returns one row, so the value decides the id: a collection whose
				// highest doc_id is 7 gives 8, and an empty collection gives SQL NULL, which
				// getInt reads as 0 and wasNull catches, so the id is 0.
				if(results.next())
				{
					newId = results.getInt(1);
					// not sure why this grabs the an empty integer instead of throwing a SQLException
					if(results.wasNull())
						newId = 0;
					else
						newId = newId + 1;
				}
				else
					newId = 0;
				
				// row[1] must be non-null here; otherwise toString throws, and the catch below
				// rethrows it.
				System.out.println("Display row[1]="+row[1].toString());
				System.out.println("Setting row[2]="+newId);
				System.out.println("Total rows[]= "+row.length);
				// The id is written into the row array the engine passed in.
				row[2] = new Integer(newId);
			} catch (Exception cex)
			{
				// Errors are printed and rethrown, so the insert fails instead of leaving DOC_ID null.
				cex.printStackTrace();
				throw new RuntimeException(cex);
			}
			finally
			{
				try
				{
					// Clearing the parameters means the next fire starts without the previous
					// collection id bound.
					this.nextIdStatement.clearParameters();
					if (results != null) {
						results.close();
					}
				}
				catch(Exception ex) {}
			}
		}		
	}
}
