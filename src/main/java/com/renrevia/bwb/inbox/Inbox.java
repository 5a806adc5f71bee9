/*
 * Reads and writes inbox tasks stored across two tables: the common table holds id, status, type
 * and timestamps, and each task's own detail table holds its type-specific columns. getTasks
 * filters the common table, builds a Task for each row through TaskFactory from the decoded type,
 * then fills it from that task's detail table. save inserts or updates depending on whether the
 * task has an id, and remove deletes both rows. Each public method opens its own connection from
 * the configured datasource and calls begin, then commit. On any exception it calls rollback and
 * throws a BWBException, and it closes its resources in finally.
 */
package com.renrevia.bwb.inbox;

import com.renrevia.bwb.BWBException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.sql.Sequence;
import com.renrevia.util.sql.parser.SQLStatement;

import gnu.trove.THashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stores generic task information to the Inbox database
 * instance.
 */
public class Inbox implements ILogConstants
{
	static
	{	
		String RCS_ID = "$Id: Inbox.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $";
	}

	/**
	 * Looked up in the current execution context's configuration to find the inbox datasource.
	 */
	private static final Key DATASOURCE_KEY = new Key("businessWorkbench.inboxDatasource");
	
	private static final String TABLE = "BWB_INBOX";
	private static final String SEQ_TABLE = "BWB_TASK_SEQUENCE";
	private static final String SEQ_FIELD = "id";
	
	
	/**
	 * Casts whatever the configuration holds under DATASOURCE_KEY. getTasks checks the result for
	 * null, while save and remove use it directly.
	 */
	private static Datasource getDatasource() throws ConfigException
	{
		return (Datasource)Execution.context().config().get(DATASOURCE_KEY);
	}
	
	/**
	 * Filters by id only. Passing -1 means no id filter, so every task is returned.
	 */
	public static List getTasks(int taskID) throws BWBException
	{
		return getTasks(null, null, taskID);
	}
	
	public static List getTasks(TaskType typeRestriction, TaskStatus statusRestriction) throws BWBException
	{
		return getTasks(typeRestriction, statusRestriction, -1);
	}
	
	/**
	 * Restrictions are added in the order id, status, type, and null or -1 ones are skipped. For
	 * example, type BROKEN_LINK (id 1), status FIXED (id 2) and id -1 give "SELECT * FROM
	 * BWB_INBOX WHERE status_type_id=2 AND task_type_id=1"; with no restrictions there is no WHERE
	 * clause.
	 */
	public static List getTasks(TaskType typeRestriction, TaskStatus statusRestriction, int taskIDRestriction) throws BWBException
	{
		Connection conn = null;
		Statement stmt = null;
		Statement stmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		
		try
		{
			Datasource ds = getDatasource();
			
			if(ds == null)
			{
				throw new BWBException("Can not connect to InBox data instance.");
			}
			
			// One map is reused for every row and cleared at the top of each iteration. It holds
			// the common columns plus that row's detail columns until task.init reads them.
			Map map = new THashMap();
			List list = new ArrayList();
			
			StringBuilder statement = new StringBuilder ("SELECT * FROM " + TABLE);
			List restrictions = new ArrayList();
			
			if (taskIDRestriction != -1)
				restrictions.add(Task.FIELD_ID + "=" + taskIDRestriction);
			
			if (statusRestriction != null)
				restrictions.add(Task.FIELD_STATUS + "=" + statusRestriction.getID());
				
			if (typeRestriction != null)
				restrictions.add(Task.FIELD_TYPE + "=" + typeRestriction.getID());
			
			if (restrictions.size() > 0)
				statement.append(" WHERE " + SQLStatement.makeList(restrictions, " AND "));
				
			conn = ds.getConnection();
			stmt = conn.createStatement();
			// A second statement is needed because rs from stmt is still being iterated, and in
			// JDBC running another query on the same statement closes its open result set.
			stmt2 = conn.createStatement();
			
			rs = stmt.executeQuery(statement.toString());
			
			begin(conn);
			
			while (rs.next())
			{
				map.clear();
				
				int taskID = rs.getInt(Task.FIELD_ID);
				
				map.put(Task.FIELD_ID, new Integer(taskID));
				map.put(Task.FIELD_STATUS, TaskStatus.decode(rs.getInt(Task.FIELD_STATUS)));
				map.put(Task.FIELD_CREATION, rs.getTimestamp(Task.FIELD_CREATION));
				map.put(Task.FIELD_LAST_MOD, rs.getTimestamp(Task.FIELD_LAST_MOD));
				
				// decode indexes an array with id - 1, so the stored type id must be at least 1
				// and within the known types. TaskFactory throws for any type other than
				// BROKEN_LINK, which aborts the whole read.
				TaskType type = TaskType.decode(rs.getInt(Task.FIELD_TYPE));
				
				Task task = TaskFactory.newTask(type);
				
				String [] detailFields = task.getDetailFields();
				
				// With detail fields a and b, table T and task 7, this builds "SELECT a,b  FROM T
				// WHERE task_id=7".
				String detailStatement = "SELECT " + SQLStatement.makeList(Arrays.asList(detailFields), ",") + "  FROM " + task.getDetailTable() +
											"  WHERE " + Task.FIELD_ID + "=" + taskID;
			
				rs2 = stmt2.executeQuery(detailStatement);										
				
				// Only the first detail row is used. If there is none, the map holds just the
				// common columns when init runs.
				if (rs2.next())
				{
					for (int i = 0 ; i < detailFields.length ; i++)
					{
						map.put(detailFields[i], rs2.getObject(detailFields[i]));
					}
				}
				
				// Closed on each iteration so the next query on stmt2 starts fresh, and nulled so
				// finally does not close it a second time.
				rs2.close();
				rs2 = null;
				
				task.init(map);
				list.add(task);
			}
			
			// Ends the transaction opened by begin; this method only reads.
			commit(conn);
			
			return list;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rollback(conn);
			throw new BWBException(e);
		}
		finally
		{
			// Closes result sets first, then statements, then the connection. An SQLException
			// thrown here propagates from finally and replaces any exception already in flight.
			try
			{
				if (rs != null)
					rs.close();
					
				if (rs2 != null)
					rs2.close();
					
				if (stmt != null)
					stmt.close();
					
				if (stmt2 != null)
					stmt2.close();
				
				if (conn != null)
					conn.close();
			}
			catch (SQLException se)
			{
				throw new BWBException(se);
			}
		}
	}
	
	/**
	 * An id of -1 (Task.UNSET_ID) sends the task to saveNew; any other id goes to update. The
	 * common-table write and the detail-table write share one transaction, so they commit or roll
	 * back together.
	 */
	public static void save(Task task) throws BWBException
	{
		Connection conn = null;
		
		try
		{
			Datasource ds = getDatasource();
			conn = ds.getConnection();
			begin(conn);
			
			if (task.getID() == -1)
				saveNew(ds, conn, task);
			
			else
				update(conn, task);
				
			commit(conn);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rollback(conn);
			throw new BWBException(e);
		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			}
			catch (SQLException se)
			{
				throw new BWBException(se);
			}
		}
	}
	
	/**
	 * Deletes the common row, then the detail row, in one transaction. It is synchronized on the
	 * class, like update and saveNew.
	 */
	public synchronized static void remove(Task task) throws BWBException
	{
		Connection conn = null;
		Statement stmt = null;
		
		try
		{
			Datasource ds = getDatasource();
			conn = ds.getConnection();
			begin(conn);
			
			stmt = conn.createStatement();
			stmt.execute("DELETE FROM " + TABLE + " WHERE " + Task.FIELD_ID + " = " + task.getID());
			
			stmt = conn.createStatement();
			stmt.execute("DELETE FROM " + task.getDetailTable() + " WHERE " + Task.FIELD_ID + " = " + task.getID());
			
			commit(conn);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rollback(conn);
			throw new BWBException(e);
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
					
				if (conn != null)
					conn.close();
			}
			catch (SQLException se)
			{
				throw new BWBException(se);
			}
		}
	}
	
	/**
	 * Sets the status and last_mod on the common row to the current time; type and creation are
	 * left unchanged. The detail row gets one "field=?" per detail value, for example "UPDATE T
	 * SET a=?,b=? WHERE task_id=7".
	 */
	private synchronized static void update(Connection conn, Task task) throws Exception
	{
		PreparedStatement ps = null;
		PreparedStatement stmt = null;
		
		try
		{
			Map details = task.getDetailValues();
			
			// Copying the keys into a list fixes one order, which is used both for the SET clause
			// and for binding, so placeholder i + 1 always matches field i.
			List detailFields = new ArrayList(details.keySet());
			List assignments = new ArrayList();
			
			for (int i = 0 ; i < detailFields.size() ; i++)
			{
				String field = (String)detailFields.get(i);
	
				assignments.add(field + "=?");
			}

			String updateStr = "UPDATE " +
								TABLE +
								" SET status_type_id=" + task.getStatus().getID() + 
								"," + Task.FIELD_LAST_MOD + "= ?" +
								" WHERE " + Task.FIELD_ID + "=" + task.getID();

			String detailUpdateStr = "UPDATE " +
				task.getDetailTable() +
				" SET " + SQLStatement.makeList(assignments, ",") +
				" WHERE " + Task.FIELD_ID +
				"=" + task.getID();
				
			ps = conn.prepareStatement(updateStr);
			ps.setTimestamp(1, new Timestamp((new Date()).getTime()));
			ps.execute();
			
			// detail values are bound as their string form
			stmt = conn.prepareStatement(detailUpdateStr);
			for (int i = 0 ; i < detailFields.size() ; i++)
				stmt.setString(i + 1, String.valueOf(details.get(detailFields.get(i))));
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			// Rethrown unchanged so that save's catch block performs the rollback.
			throw e;
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		
			if (ps != null)
				ps.close();
		}
		
		return;
	}
	
	/**
	 * Takes the next id from the sequence table on the same connection and stores it on the task
	 * before building either insert statement.
	 */
	private synchronized static void saveNew(Datasource ds, Connection conn, Task task) throws Exception
	{
		PreparedStatement ps = null;
		PreparedStatement stmt = null;
		
		try
		{
			
			int taskID = Sequence.next(ds, conn, SEQ_TABLE, SEQ_FIELD);
			
			task.setID(taskID);
			
			Map details = task.getDetailValues();
			
			List detailFields = new ArrayList(details.keySet());
			List detailValues = new ArrayList();
			List placeholders = new ArrayList();
			
			for (int i = 0 ; i < detailFields.size() ; i++)
			{
				detailValues.add(details.get(detailFields.get(i)));
				placeholders.add("?");
			}
			
			// For id 12, status ACTIVE (1) and type BROKEN_LINK (1), this gives "... VALUES
			// (12,1,1,?,?)". The two placeholders are bound to the current time for last_mod and
			// to the task's creation timestamp.
			String insertStr =
				"INSERT INTO " +
				TABLE +
				" (" + Task.FIELD_ID +
				"," + Task.FIELD_STATUS +
				"," + Task.FIELD_TYPE +
				"," + Task.FIELD_LAST_MOD +
				"," + Task.FIELD_CREATION + ") VALUES (" +
				taskID +
				"," + task.getStatus().getID() +
				"," + task.getType().getID() +
				"," + "?" +
				"," + "?" + ")";
				
				
			// Lists the detail columns in key order, followed by one "?" per column in the same
			// order, after the literal id.
			String detailInsertStr = "INSERT INTO " +
				task.getDetailTable() + " (" +
				Task.FIELD_ID +
				 "," + SQLStatement.makeList(detailFields, ",") + ")" +
				" VALUES (" + taskID +
				"," + SQLStatement.makeList(placeholders, ",") + ")" ;
			
			ps = conn.prepareStatement(insertStr);
			ps.setTimestamp(1, new Timestamp((new Date()).getTime()));
			ps.setTimestamp(2, task.getCreation());
			ps.execute();

			// detail values are bound as their string form
			stmt = conn.prepareStatement(detailInsertStr);
			for (int i = 0 ; i < detailValues.size() ; i++)
				stmt.setString(i + 1, String.valueOf(detailValues.get(i)));
			stmt.execute();
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (ps != null)
				ps.close();
				
			if (stmt != null)
				stmt.close();
		}	
	}
	
	/**
	 * Turns off auto-commit so the statements that follow form one transaction. A null connection
	 * is ignored.
	 */
	private static void begin(Connection conn) throws BWBException
	{
		try
		{
			if (conn != null)
				conn.setAutoCommit(false);
		}
		catch (SQLException se)
		{
			throw new BWBException(se);
		}
	}
	
	private static void commit(Connection conn) throws BWBException
	{
		try
		{
			if (conn != null)
				conn.commit();
		}
		catch (SQLException se)
		{
			throw new BWBException(se);
		}
	}
	
	/**
	 * Called from catch blocks, where conn may still be null if getting the datasource or
	 * connection failed. Its own SQLException is wrapped and thrown, replacing the original
	 * exception.
	 */
	private static void rollback(Connection conn) throws BWBException
	{
		try
		{
			if (conn != null)
				conn.rollback();
		}
		catch (SQLException se)
		{
			throw new BWBException(se);
		}
	}
	
	/**
	 * Prints every task through the list's toString, which calls Task.toString on each element. It
	 * needs an execution context whose configuration provides the datasource.
	 */
	public static final void main(String args[]) throws Exception
	{
		System.out.println(Inbox.getTasks(null, null));
	}
	
}
