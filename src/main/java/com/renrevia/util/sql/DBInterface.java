package com.renrevia.util.sql;

import com.renrevia.analytics.UpdateDBSchema;
import com.renrevia.config.Key;
import com.renrevia.content.CollectionUtils;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.RenreviaException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.util.RuntimeUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.cli.Option;

/**
 * Command line utility for creating, dropping, updating and testing the database schemas
 */
public class DBInterface implements IConfigConstants, ILogConstants {

	static {
		String revision = "$Id: DBInterface.java 42649 2012-06-18 16:26:55Z dev@build.example $";
	}
	
	static DBInterface loc = new DBInterface();

	/**
	 * Extract a resource to a temporary file.
	 * <p>
	 * 
	 * @param resourceName name of the resource
	 * @return the extracted file, or null if writing the file failed
	 * @throws FileNotFoundException
	 */
	public static File extractResource(String resourceName) throws FileNotFoundException {
		Execution.context().log().event("SQL_INFO", "DBInterface.extractResource");
		File rc = null;
		try {
			rc = extractResource(resourceName,null);
		} catch (IOException ex) {
			Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", ex);
		}
		return rc;
	}
	
	/**
	 * Extract a resource to a file so that a query can execute it
	 * <p>
	 * 
	 * @param resourceName name of the resource
	 * @param outFileName name of the output file, a temporary file is used if null or empty
	 * @return the extracted file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static File extractResource(String resourceName, String outFileName) throws FileNotFoundException, IOException {
		File extractFile = null;
		PrintWriter pw = null;
		String content = readResource(resourceName);
		
		if (outFileName == null || outFileName.length() == 0) {
			// The temp file name is derived from the resource path with slashes replaced, and is
			// removed when the JVM exits.
			extractFile = File.createTempFile(resourceName.replace('/','-'),".res");
			extractFile.deleteOnExit();
		} else {
			extractFile = new File(outFileName);
		}
		Execution.context().log().event("SQL_INFO", "extractFile name: " + extractFile);
		pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(extractFile), "UTF-8")));
		pw.println(content);
		pw.close();
		return extractFile;
	}
	
	
	/**
	 * Read a resource with the given name.
	 * <p>
	 * 
	 * @param resourceName name of the resource
	 * @return the content of the resource
	 * @throws FileNotFoundException if the resource could not be located
	 */
	public static String readResource(String resourceName) throws FileNotFoundException {
		BufferedReader br = null;
		StringBuffer buffer = null;
		
		Execution.context().log().event("SQL_INFO", "Attempting to extract resource " + resourceName);
		Execution.context().log().event("SQL_INFO", "Attempting to Perform View Build ");
		try {
			// A missing resource makes getResourceAsStream return null, which fails the reader
			// construction and is reported as FileNotFoundException.
			br = new BufferedReader(new InputStreamReader(
					loc.getClass().getResourceAsStream(resourceName),"UTF-8"));
		} catch (Exception ex) {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to locate resource " + resourceName);
			Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", ex);
			ex.printStackTrace();
			throw new FileNotFoundException("resource: " + resourceName);
		}
		
		try {
			String line = null;
			// Lines after the first get a leading space, so the script text is the resource lines
			// joined with a space and a newline.
			while ((line = br.readLine()) != null) {
				if (buffer == null) {
					buffer = new StringBuffer(line).append("\n");
				} else {
					buffer.append(" ").append(line).append("\n");
				}
					
			}
			br.close();
		} catch (Exception ex) {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to read resource " + resourceName);
			Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", ex);
		}
		// An empty resource yields an empty script
		String script = buffer == null ? "" : buffer.toString();
		Execution.context().log().event("SQL_INFO", "script to execute: " + script);
		return script;
	}
	
	/**
	 * Extract the DB_INDEX drop statements for a given datasource & resource definitions
	 * <p>
	 * 
	 * @param ds Datasource to be updated
	 * @param resourceFileName name of the resource file
	 * @return DROP INDEX statements for each CREATE INDEX statement found
	 * @throws Exception
	 */
	public static ArrayList getDropIndexDefinitions(Datasource ds, String resourceFileName) throws Exception {
		String indexName = null, tableName = null, statement = null;
		ArrayList indexes = getCreateIndexDefinitions(ds,resourceFileName);
		
		for (int i = 0; i < indexes.size(); i++) {
			statement = (String)indexes.get(i);
			// Splitting on spaces and parentheses gives "CREATE", "INDEX", name, "ON", table, so
			// the third and fifth tokens are the index and table names.
			StringTokenizer tokenizer = new StringTokenizer(statement,
					" ()");
			// Statements with too few tokens are left unchanged in the returned list.
			if (tokenizer.countTokens() > 3) {
				tokenizer.nextToken();
				tokenizer.nextToken();
				indexName = tokenizer.nextToken();
				tokenizer.nextToken();
				tableName = tokenizer.nextToken();
				statement = "DROP INDEX ";
				// SQL Server needs the table qualified name, e.g. "DROP INDEX T1.IX1"; other
				// databases use the bare index name.
				if (ds.getResourcePrefix().equals("mssql")) {
					statement += tableName + "." + indexName;
				} else {
					statement += indexName;
				}
				indexes.set(i,statement);
			}
		}
		return indexes;
	}
	
	/**
	 * Extract the DB_INDEX statements for a given datasource & resource definitions
	 * <p>
	 * 
	 * @param ds Datasource to be updated
	 * @param resourceFileName name of the resource file
	 * @return CREATE INDEX statements
	 * @throws Exception
	 */
	public static ArrayList getCreateIndexDefinitions(Datasource ds, String resourceFileName) throws Exception {
		String fullResourceName = null;
		int begin = 0, end = 0;
		
		ArrayList indexes = new ArrayList();
		
		if (ds == null) {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to obtain connection info for " + ds);
			return indexes;
		}
		
		fullResourceName = ds.getResourcePrefix();
		if (fullResourceName == null) {
			fullResourceName = "/" + resourceFileName;
		} else if (fullResourceName.endsWith("/")) {
			fullResourceName += resourceFileName;
		} else {
			fullResourceName +=  "/" + resourceFileName;
		}
		
		String sqlscript = readResource(fullResourceName);
		
		if((sqlscript!=null)&&(sqlscript.length()>0))
		{
			// The search is case insensitive but the statement text is cut from the original
			// script, so its case is kept.
			String modifiedScript = sqlscript.toUpperCase();
			while((begin=modifiedScript.indexOf("CREATE INDEX",begin))>-1)
			{
				end = modifiedScript.indexOf(";",begin);
				if(end>-1){
				String statement = sqlscript.substring(begin, end);
					indexes.add(statement);
				} else {
					// No terminating semicolon, nothing more to extract
					break;
				}
				// The next search starts at the semicolon, so consecutive statements are each
				// found once.
				begin = end;
			}
		}
		return indexes;
	}
	/**
	 * Execute a SQL query specified in a fixed file and optionally ignore any
	 * errors if they occur.
	 * <p>
	 * 
	 * @param ds Datasource to be updated
	 * @param resourceFileName name of the resource file
	 * @param ignoreDBError if any error should be ignored
	 * @return true if all statements were executed without errors
	 * @throws RenreviaException
	 * @throws SQLException
	 */
	public static boolean executeQueryResource(Datasource ds, String resourceFileName, boolean ignoreDBError) throws RenreviaException, SQLException {
		Connection dbConn = null;
		String resourceName = null, content = null;

		if (ds == null) {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to obtain connection info for " + ds);
			return false;
		}
			
		dbConn = ds.getConnection();
		if (dbConn == null) {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to obtain connection for " + ds);
			return false;
		}
		
		resourceName = ds.getResourcePrefix();
		if (resourceName == null) {
			resourceName = "/" + resourceFileName;
		} else if (resourceName.endsWith("/")) {
			resourceName += resourceFileName;
		} else {
			resourceName +=  "/" + resourceFileName;
		}

		try {
			content = readResource(resourceName);
		} catch (Exception ex) {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to extract query using resource " + resourceName);
			Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", ex);
			return false;
		}
		
		// The connection is only closed on normal return; an exception from the call leaves it
		// open.
		boolean rc = executeQueryResource(ds,dbConn,content,ignoreDBError);
		dbConn.close();
		return rc;
	}
	
	/**
	 * Execute the statements contained in the given script content.
	 * <p>
	 * Note, any query execution results are returned to the exec
	 * context listeners, with the log level of 2.
	 * 
	 * @param ds Datasource to be updated
	 * @param dbConn Connection to be updated
	 * @param content buffer containing query
	 * @param ignoreDBError flag to indicate erroneous statements can be ignored
	 * @return true if the execute was successful
	 */
	public static boolean executeQueryResource(Datasource ds, Connection dbConn, String content, boolean ignoreDBError) throws RenreviaException {
		BufferedReader br = new BufferedReader(new StringReader(content));
		StringBuffer buffer = new StringBuffer();
		String line = null, query = null;
		Statement stmt = null;
		boolean rc = true, hasRS = false;
		boolean inProc = true, inProcedure = false, inView = false, inTrigger = false;
		int level = 0;
		String priorLine = null;
		boolean isOracle = false, isMSSQLServer = false, isDB2 = false;
		// The resource prefix doubles as the database type; it must not be null here or this line
		// throws.
		String dbType = ds.getResourcePrefix().toLowerCase();
		
		if ("mssql".equals(dbType)) {
			isMSSQLServer = true;
		} else if ("oracle".equals(dbType)) {
			isOracle = true;
		} else if ("db2".equals(dbType)) {
			isDB2 = true;
		}

		try {
			stmt = dbConn.createStatement();
			
			// The loop also runs while priorLine holds a line read ahead after a terminator, so
			// that line is processed before reading on; a lone "/" read ahead is consumed and not
			// replayed.
			while (priorLine != null || (line = br.readLine()) != null) {
			
				if (priorLine != null) {
					line = priorLine;
					priorLine = null;
				}
				
				line = line.trim();
			
				// Skip the comment and blank lines
				if (line.length() == 0 || line.indexOf("--") == 0) {
					continue;
				}
				
				// The text after "PROMPT " (seven characters) is logged instead of being executed.
				if (line.startsWith("PROMPT") && line.length() > 7) {
					Execution.context().log().event(LOG_EVENT, "SQL_EXECUTING", line.substring(7));
					continue;
				}
				
				// Matching is case sensitive on the trimmed line, so only upper case keywords
				// switch into block mode.
				if (line.startsWith("CREATE OR REPLACE PROCEDURE") ||
					line.startsWith("CREATE PROCEDURE") ||
					line.startsWith("REPLACE PROCEDURE")) {
					
					inProc = false;
					inProcedure = true;
				}
				
				if (line.startsWith("CREATE OR REPLACE VIEW") ||
					line.startsWith("CREATE VIEW") ||
					line.startsWith("REPLACE VIEW")) {
					
					inProc = false;
					inView = true;
				}
				
				if (line.startsWith("CREATE OR REPLACE TRIGGER") ||
					line.startsWith("CREATE TRIGGER") ||
					line.startsWith("REPLACE VIEW")) {
					
					inProc = false;
					inTrigger = true;
				}
				
				// Only procedures track BEGIN/END nesting; the level only gates plain statements,
				// since blocks end on a "/" line instead.
				if (inProcedure && line.startsWith("BEGIN")) {
					level++;
					
					// Catch "END <suffix>" also here
				} else if (inProcedure && line.startsWith("END")) {
					level--;
				}
				
				buffer.append(" ").append(line);

				/*
				 * A simple statement ends with a semicolon at nesting level 0;
				 * procedures, views and triggers end with a line starting with "/".
				 */
				if ((level == 0 && line.endsWith(";") && inProc) ||
					(line.startsWith("/") && inProcedure) ||
					(line.startsWith("/") && inView) ||
					(line.startsWith("/") && inTrigger)) {

					// Read one line ahead: a following "/" belongs to the statement just ended and
					// is turned into a trailing ";", while any other line is kept in priorLine and
					// handled on the next pass.
					priorLine = br.readLine();
					if (priorLine != null) {
						priorLine = priorLine.trim();
						if (priorLine.equals("/")) {
							buffer.append(";");
							priorLine = null;
						}
					}
					
					/*
					 * inProcedure is true when processing procedures, inView
					 * is true when processing views, and inTrigger is true
					 * when processing triggers, otherwise we are executing
					 * a regular SQL query.
					 */
					if (!(inProcedure || inView || inTrigger)) {
						
						/*
						 * Execute the current query, trimming leading spaces,
						 * and the trailing semicolon
						 */
						query = buffer.substring(1,buffer.lastIndexOf(";"));
					} else {
						
						/*
						 * Execute procedure, view, trigger query, trimming off the last "/"
						 */
						query = buffer.substring(0,buffer.length() - 2);
					}
					
					// Reset all block state so the next statement starts as a plain one at nesting
					// level 0.
					buffer.delete(0,Integer.MAX_VALUE);
					inProcedure = false;
					inView = false;
					inTrigger = false;
					inProc = true;
					level = 0;

					/*
					 * Log the query being executed: a query spanning more than
					 * one line is logged line by line between empty entries.
					 */
					StringTokenizer tkzr = new StringTokenizer(query,"\n");
					if(tkzr.countTokens() == 1)
						Execution.context().log().event(LOG_EVENT, "SQL_EXECUTING", query);
					else {
						Execution.context().log().event(LOG_EVENT, "SQL_EXECUTING", "");
						while(tkzr.hasMoreTokens()) {
						
							Execution.context().log().event(LOG_EVENT, "SQL_EXECUTING", tkzr.nextToken());
						}
						Execution.context().log().event(LOG_EVENT, "SQL_EXECUTING", "");
						
					}
					
					// Execute the query
					try {
						
						try {
							hasRS = false;
							hasRS = stmt.execute(query);
							
						} catch (SQLException ex) {
							
							// Known Oracle and MSSQL error codes are only reported as warnings
							int errorCode = ex.getErrorCode();
							
							Execution.context().log().event(LOG_ERROR, "error code = "+ex.getMessage());
							
							if (isOracle && (errorCode == 1430 || errorCode == 1 ||
									errorCode == 955 || errorCode == 2275 || errorCode == 2261 ||
									errorCode == 957 || errorCode == 2443 || errorCode == 2441 ||
									errorCode == 1408 || errorCode == 955 || errorCode == 1418)) {
								Execution.context().log().event(LOG_ERROR, "SQL_INFO", "Oracle warning " + errorCode);
							
							} else if (isMSSQLServer && (errorCode == 2705 || errorCode == 2627 || errorCode == 2714 || errorCode == 1913 || errorCode == 307 ||errorCode == 308 || errorCode == 3701 )) {
								Execution.context().log().event(LOG_ERROR, "SQL_INFO", "MSSQL warning " + errorCode);
							} else {
								// The rethrown exception carries only the message, so the original
								// error code is not passed on.
								throw new SQLException(ex.getMessage());
							}
						}
						
						// A result set is logged as a tab separated header row followed by one
						// line per row.
						if (hasRS) {
							ResultSet rs = stmt.getResultSet();
							ResultSetMetaData rsmd = rs.getMetaData();
							String msg = null;
							
							for (int i = 1; i <= rsmd.getColumnCount(); i++) {
								if (i == 1) {
									msg = rsmd.getColumnName(i);
								} else {
									msg += "\t\t" + rsmd.getColumnName(i);
								}
							}
							Execution.context().log().event(LOG_EVENT, "SQL_INFO", msg);
							
							while (rs.next()) {
								for (int i = 1; i <= rsmd.getColumnCount(); i++) {
									if (i == 1) {
										msg = rs.getString(i);
									} else {
										msg += "\t" + rs.getString(i);
									}
								}
								Execution.context().log().event(LOG_EVENT, "SQL_INFO", msg);
							}
							rs.close();
						}else{
							// On SQL Server with auto-commit off, each non-query statement is
							// committed right away.
							if(isMSSQLServer && (dbConn.getAutoCommit()==false)){
								dbConn.commit();
							}
						}
						
					} catch (SQLException ex) {
						
						// With ignoreDBError the failure is recorded in rc and execution continues
						// with the next statement.
						if (ignoreDBError) {
							Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", ex.getMessage());
							Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Error is being ignored");
							Execution.context().log().event(LOG_FATAL, "SQL_INFO", "");
							rc = false;
							
						} else {
							Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", ex);
							throw ex;
						}
					}
				} else {
					buffer.append("\n"); // Keep a new line in the buffer
				}
			} // end while line != null
			
			/* Close the statement */
			stmt.close();
			// Commits anything still pending once the whole script has run with auto-commit off.
			if(dbConn.getAutoCommit()==false){
				dbConn.commit();
			}
			
		} catch (IOException ex) {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "IOException on a StringReader");
			Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", ex);
			rc = false;
		} catch (SQLException ex) {
			Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", ex);
			
			/*
			 * Attempt to close the statement, failures are ignored.
			 */
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex2) {};
			rc = false;
		}
		
		return rc;
	}

	public static boolean adminContentSchema(boolean updateFlag, boolean dropFlag, boolean createFlag) throws RenreviaException, SQLException {
		Datasource ds = Execution.context().content().getDatasource();
		boolean rc = false;
		
		if (ds != null) {
			rc = adminContentSchema(ds, updateFlag, dropFlag, createFlag);
		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Datasource is not configured for Content Store schema");
		}
		return rc;
	}
	
	public static boolean adminContentSchema(Datasource ds, boolean updateFlag, boolean dropFlag, boolean createFlag) throws RenreviaException, SQLException {
		String resource = null;
		boolean rc = true;

		// Update takes precedence: drop and create flags are ignored when it is set.
		if (updateFlag) {
			resource = "update_content_";
		
			if (ds.getResourcePrefix().equals("mssql")) {
				resource += "mssql.sql";
			
			} else if (ds.getResourcePrefix().equals("oracle")) {
				resource += "oracle.sql";
				
			} else if(ds.getResourcePrefix().equals("db2")) {
				resource += "db2.sql";
			
			} else {
				Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unsupported data source for update procedure");
				rc = false;
			}
			
			if (rc) {
				rc = executeQueryResource(ds,resource, true);
			}
			
		} else {
			
			if (dropFlag) {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to drop content store schema");

				// Capture the list of collections that currently existed before we lost access to the content store.
				List collectionNames = null;
				try {
					collectionNames = Execution.context().content().getCollectionNames();
				} catch (ContentStoreException cse) {
					// We could lose access to every collection.
				}
				
				if ((collectionNames == null) || (collectionNames.size() == 0)) {
					// On failure fall back to the configured collections.
					collectionNames = CollectionUtils.getConfiguredCollections();
				}
				
				// Collection names are captured before the drop because the content store may not
				// be readable afterwards.
				rc = executeQueryResource(ds,"drop_content.sql",true);
				// When create follows, a failed drop is not reported since the create may still
				// succeed.
				if (!rc && !createFlag) {
					Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to drop content store schema");
				} else  if(rc){
					Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Dropped content store schema");
				}
				
				if ((collectionNames != null) && (collectionNames.size() > 0)) {
					ExecutionMode priorMode = null;
					ArchExecution context = ArchExecution.context();
					try {
						// The execution mode is switched only when revision manager changes are
						// not already allowed, and restored in the finally block.
						if (!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER)) {
							priorMode = context.setExecutionMode(ExecutionMode.CONTENT_STORE_RESET);
						}
	
						RevisionManager rm = context.revisionManager();
						
						rm.createRevision("Dropping the content store.");
						
						for (int i=0; i<collectionNames.size(); ++i) {
							String collectionName = (String) collectionNames.get(i);
							Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Marking collection "+collectionName+" as not longer available.");
							rm.remove("content", ContentStoreHelper.buildRevisionedPath(collectionName), "Marking collection "+collectionName+" as no longer available.");
						}
						
						rm.markComplete("Content store tables dropped successfully.");
						
					} finally {
						if (priorMode != null) {
							context.setExecutionMode(priorMode);
						}	
					} 
				}
			} 
			
			if (createFlag) {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to create content store tables...");
				// Create runs without ignoring errors so a failure aborts the script and returns
				// false.
				rc = executeQueryResource(ds,"create_content.sql",false);
				if (!rc) {
					Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to create content store schema");
				} else {
					Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Created content store schema");
				}
			}
		}
		
		return rc;
	}
	
	
	public static boolean adminLogCatalogSchema(boolean updateFlag, boolean dropFlag, boolean createFlag) throws RenreviaException, SQLException {
		Datasource ds = Execution.context().log().getLogStore().getDatasource();
		boolean rc = false;
		
		if (ds != null) {
			rc = adminLogCatalogSchema(ds, updateFlag, dropFlag, createFlag);
		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Datasource is not configured for Log Store schema");
		}
		return rc;
	}
	
	public static boolean adminLogCatalogSchema(Datasource ds, boolean updateFlag, boolean dropFlag, boolean createFlag) throws RenreviaException, SQLException {
		boolean rc = false;
		
		if (dropFlag) {
			Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to drop Log Store schema");
			// Drop errors are ignored since the objects may not exist yet.
			rc = executeQueryResource(ds, "drop_log.sql", true);
			if (!rc && !createFlag) {
				Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to drop Log Store schema");
			} else {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Dropped Log Store schema");
			}
		}
		
		if (createFlag) {
			Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to create Log Store schema");
			rc = executeQueryResource(ds, "create_log.sql", false);
			if (!rc) {
				Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to create Log Store schema");
			} else {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Created Log Store schema");
			}
		}
		return rc;
	}	
	
	public static boolean adminWorkbenchSchema(boolean updateFlag, boolean dropFlag, boolean createFlag) throws RenreviaException, SQLException {
		Datasource ds = (Datasource)Execution.context().config().get(
				new Key("businessWorkbench.inboxDatasource"));
		boolean rc = false;
		
		if (ds != null) {
			rc = adminWorkbenchSchema(ds, updateFlag, dropFlag, createFlag);
		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Datasource is not configured for Workbench schema");
		}
		return rc;
	}
	
	public static boolean adminWorkbenchSchema(Datasource ds, boolean updateFlag, boolean dropFlag, boolean createFlag) throws RenreviaException, SQLException {
		String resource = null;
		boolean rc = true;
		
		
		if (updateFlag) {
			resource = "update_workbench_";
			
			if (ds.getResourcePrefix().equals("mssql")) {
				resource += "mssql.sql";
			
			} else if (ds.getResourcePrefix().equals("oracle")) {
				resource += "oracle.sql";
			
			} else {
				Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unsupported data source for update procedure");
				rc = false;
			}
			
			if (rc) {
				rc = executeQueryResource(ds,resource, true);
			}
			
		} else {

			if (dropFlag) {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to drop Workbench schema");
				rc = executeQueryResource(ds, "drop_workbench.sql", true);
				if (!rc && !createFlag) {
					Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to drop Workbench schema");
				} else {
					Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Dropped Workbench schema");
				}
			}
		
			if (createFlag) {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to create Workbench schema");
				rc = executeQueryResource(ds, "create_workbench.sql", false);
				if (!rc) {
					Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to create Workbench schema");
				} else {
					Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Created Workbench schema");
				}
			}
		}
		
		return rc;
	}
	
	
	public static boolean adminIManagerSchema(boolean updateFlag, boolean dropFlag, boolean createFlag) throws RenreviaException, SQLException {
		Datasource ds = (Datasource)Execution.context().config().get(
				new Key("info-manager.datasource"));
		boolean rc = false;
		
		if (ds != null) {
			rc = adminIManagerSchema(ds, updateFlag, dropFlag, createFlag);
		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Datasource is not configured for imanager schema");
		}
		return rc;
	}
	
	public static boolean adminIManagerSchema(Datasource ds, boolean updateFlag, boolean dropFlag, boolean createFlag) throws RenreviaException, SQLException {
		String resource = null;
		boolean rc = true;
		
		if (updateFlag) {
			resource = "update_imanager_";
			
			if (ds.getResourcePrefix().equals("mssql")) {
				resource += "mssql.sql";
			
			} else if (ds.getResourcePrefix().equals("oracle")) {
				resource += "oracle.sql";
				
			} else if(ds.getResourcePrefix().equals("db2")) {
				resource += "db2.sql";
			
			} else {
				Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unsupported data source for update procedure");
				rc = false;
			}
			
			if (rc) {
				rc = executeQueryResource(ds,resource, true);
			}
			
		} else {
			if (dropFlag) {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to drop imanager schema");
				rc = executeQueryResource(ds, "drop_imanager.sql", true);
				if (!rc && !createFlag) {
					Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to drop imanager schema");
				} else {
					Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Dropped imanager schema");
				}
			}
		
			if (createFlag) {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to create imanager schema");
				rc = executeQueryResource(ds, "create_imanager.sql", false);
				if (!rc) {
					Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to create imanager schema");
				} else {
					Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Created imanager schema");
				}
			}
		}
		
		return rc;
	}
	

	/**
	 * Check/Update the Information Manager OLTP DB Schema
	 * 
	 * @param updateFlag check schema flag
	 * @param dropFlag drop schema flag
	 * @param createFlag create schema flag
	 * 
	 * @return boolean
	 */
	public static boolean adminIManagerOLTP_OPER(boolean updateFlag, boolean dropFlag, boolean createFlag) throws RenreviaException, SQLException {
		Datasource ds = (Datasource)Execution.context().config().get(
				new Key("info-manager.datasource"));
		boolean rc = false;
		
		if (ds != null) {
			rc = adminIManagerOLTP_OPER(ds, updateFlag, dropFlag, createFlag);
			
		} else { 
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Datasource is not configured for information manager oltp oper tables");
		}
		
		return rc;
	}
	
	
	/**
	 * Check/Update the Information Manager OLTP DB Schema
	 * 
	 * @param ds datasource to update
	 * @param updateFlag check schema flag
	 * @param dropFlag drop schema flag
	 * @param createFlag create schema flag
	 * 
	 * @return boolean
	 */
	public static boolean adminIManagerOLTP_OPER(Datasource ds, boolean updateFlag, boolean dropFlag, boolean createFlag) throws RenreviaException, SQLException {
		boolean rc = false;
		
		if (updateFlag) {
			// The update path delegates entirely and always reports success if it returns.
			UpdateDBSchema.updateIMOLTP_OPER();
			rc = true;
		} else {
			if (dropFlag) {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to drop information manager oltp oper tables");
				rc = executeQueryResource(ds, "drop_imoltp_oper.sql", true);
				
				if (!rc && !createFlag) {
					Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to drop oltp oper tables");
				} else {
					Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Dropped information manager oltp oper tables");
				}
			}
		
			if (createFlag) {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to create information manager oltp oper tables");
				rc = executeQueryResource(ds, "create_imoltp_oper.sql", false);
				
				if (!rc) {
					Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to create information manager oltp oper tables");
				} else {
					Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Created information manager oltp oper tables");
				}
			}
		}
		
		return rc;	
	}
	
	
	
	
	/**
	 * Check/Update the Regression DB Schema
	 * 
	 * @param updateFlag check schema flag
	 * @param dropFlag drop schema flag
	 * @param createFlag create schema flag
	 * 
	 * @return boolean
	 */
	public static boolean adminRegressionSchema(boolean updateFlag, boolean dropFlag, boolean createFlag) throws RenreviaException, SQLException {
		Datasource ds = (Datasource)Execution.context().config().get(
				new Key("workbench.datasource"));
		boolean rc = false;
		
		if (ds != null) {
			rc = adminRegressionSchema(ds, updateFlag, dropFlag, createFlag);
		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Datasource is not configured for regression schema");
		}
		
		return rc;
	}
	
	
	
	
	/**
	 * Check/Update the Regression DB Schema
	 * 
	 * @param ds datasource to update
	 * @param updateFlag check schema flag
	 * @param dropFlag drop schema flag
	 * @param createFlag create schema flag
	 * 
	 * @return boolean
	 */
	public static boolean adminRegressionSchema(Datasource ds, boolean updateFlag, boolean dropFlag, boolean createFlag) throws RenreviaException, SQLException {
		String resource = null;
		boolean rc = true;
		
		if (updateFlag) {
			resource = "update_regression_";
			
			if (ds.getResourcePrefix().equals("mssql")) {
				resource += "mssql.sql";
			
			} else if (ds.getResourcePrefix().equals("oracle")) {
				resource += "oracle.sql";
			
			} else if(ds.getResourcePrefix().equals("db2")) {
				resource += "db2.sql";
				
			} else {
				Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unsupported data source for update procedure");
				rc = false;
			}
			
			if (rc) {
				rc = executeQueryResource(ds,resource, true);
			}
			
		} else {
			if (dropFlag) {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to drop regression schema");
				rc = executeQueryResource(ds, "drop_regression.sql", true);
				if (!rc && !createFlag) {
					Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to drop regression schema");
				} else {
					Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Dropped regression schema");
				}
			}
		
			if (createFlag) {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to create regression schema");
				rc = executeQueryResource(ds, "create_regression.sql", false);
				if (!rc) {
					Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to create regression schema");
				} else {
					Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Created regression schema");
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * Test's the NAME passed in by fetching the datasource from the
	 * config, then establishing a connection to the data source.
	 * <p>
	 * 
	 * @param name of the datasource to test
	 * @param cmdOption the command option for the given command (ignored)
	 * @return true if the connection was successful
	 */
	public static boolean testConnection(String name, Option cmdOption) throws RenreviaException, SQLException {
		Datasource ds = null;
		Connection dbConn = null;

		if (name.equals("content")) {
			ds = Execution.context().content().getDatasource();
			
		} else if (name.equals("regression")) {
			ds = (Datasource)Execution.context().config().get(
					new Key("workbench.datasource"));
			
		} else if (name.equals("imanager")) {
			ds = (Datasource)Execution.context().config().get(
					new Key("info-manager.datasource"));
			
		} else if (name.equals("uem")) {
			ds = (Datasource)Execution.context().config().get(
					new Key("businessWorkbench.inboxDatasource"));
		}
	
		if (ds == null) {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "No datasource w/ name = " + name);
			return false;
		}

		Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to test connection for " + name + " ...");
		Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Attempting to test connection for " + name + " ...");
		
		if ((dbConn = ds.getConnection()) == null) {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to establish connection to data source for " + name);
			return false;
		}

		dbConn.close();
		Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Successfully tested connection for " + name);
		return true;
	}

	/**
	 * Counts all of the tables for the NAME passed in by fetching the datasource from the
	 * config, then establishing a connection to the data source.
	 * <p>
	 * 
	 * @param name of the datasource to count all tables
	 * @param cmdOption the command option for the given command (ignored)
	 * @return true on success
	 */
	public static boolean countTables(String name, Option cmdOption) throws RenreviaException, SQLException {
		Connection dbConn = null;
		Datasource ds = null;
		String content = null;
		boolean rc = false;
		String resourceName = null;
		
		Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to count tables for " + name + " ...");
		
		if (name.compareTo("content") == 0) {
			resourceName = "count_content.sql";
			ds = Execution.context().content().getDatasource();
		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Bad option: " + name);
			return false;
		}

		// The connection is obtained before the resource is read, so a missing resource returns
		// with the connection still open.
		if (ds != null && (dbConn = ds.getConnection()) != null) {
			try {
				content = readResource(resourceName);
			} catch (FileNotFoundException ex ) {
				Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to find count_tables.sql resource");
				Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", ex);
				return false;
			}
			
			rc = executeQueryResource(ds,dbConn,content,false);
			dbConn.close();
			if (!rc) {
				Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to count all tables for " + name);
			} else {
				Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Successfully counted tabled for " + name);
			}

		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to establish connection to data source for " + ds);
			return false;
		}
		return rc;
	}
	
	/**
	 * Creates the schema for the NAME passed in.
	 * <p>
	 * 
	 * @param name of the schema to create
	 * @param cmdOption the command option for the given command (ignored)
	 * @return true on success
	 */
	public static boolean createSchema(String name, Option cmdOption) throws RenreviaException, SQLException {
		boolean rc = false;
		
		Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to create schema for " + name);
		
		if (name.compareTo("content") == 0) {
			rc = adminContentSchema(false, false, true);
		} 
		else if (name.equals("regression")) {
			rc = adminRegressionSchema(false, false, true);
			
		} else if (name.equals("workbench")) {
			rc = adminWorkbenchSchema(false, false, true);
		
		} else if (name.equals("imanager")) {
			rc = adminIManagerSchema(false, false, true);
			
		} else if (name.equals("imoltp")) {
			rc = adminIManagerOLTP_OPER(false, false, true);
			
		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unknown option " + name);
			return false;
		}
		
		return rc;
	}
	
	/**
	 * Drops the schema for the NAME passed in.
	 * <p>
	 * 
	 * @param name of the schema to drop
	 * @param cmdOption the command option for the given command (ignored)
	 * @return true on success
	 */
	public static boolean dropSchema(String name, Option cmdOption) throws RenreviaException, SQLException {
		boolean rc = false;
		
		Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to drop schema for " + name);
		
		if (name.compareTo("content") == 0) {
			rc = adminContentSchema(false, true, false);
		}
		else if (name.compareTo("regression") == 0) {
			rc = adminRegressionSchema(false, true, false);
			
		} else if (name.equals("workbench")) {
			rc = adminWorkbenchSchema(false, true, false);
			
		} else if (name.compareTo("imanager") == 0) {
			rc = adminIManagerSchema(false, true, false);
		} else if (name.compareTo("imoltp") == 0) {
			rc = adminIManagerOLTP_OPER(false, true, false);
		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unknown option " + name);
			return false;
		}
		
		return rc;
	}

	/**
	 * Updates the schema for the NAME passed in.
	 * <p>
	 * 
	 * @param name of the schema to update
	 * @param cmdOption the command option for the given command (ignored)
	 * @return true on success
	 */
	public static boolean updateSchema(String name, Option cmdOption) throws RenreviaException, SQLException {
		boolean rc = false;
		
		Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to update schema for " + name);
		
		if (name.compareTo("content") == 0) {
			rc = adminContentSchema(true, false, false);
			
		} else if (name.compareTo("regression") == 0) {
			rc = adminRegressionSchema(true, false, false);
			
		} else if (name.equals("workbench")) {
			rc = adminWorkbenchSchema(true, false, false);
			
		} else if (name.compareTo("imanager") == 0) {
			rc = adminIManagerSchema(true, false, false);
			
		} else if (name.compareTo("imoltp") == 0) {
			rc = adminIManagerOLTP_OPER(true, false, false);
			
		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unknown option " + name);
			return false;
		}
		
		return rc;
	}
	
	/**
	 * Clears the schema for the NAME passed in by dropping and
	 * recreating it.
	 * <p>
	 * 
	 * @param name of the schema to clear
	 * @param cmdOption the command option for the given command (ignored)
	 * @return true on success
	 */
	public static boolean clearSchema(String name, Option cmdOption) throws RenreviaException, SQLException {
		boolean rc = false;
		
		Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to create schema for " + name);
		
		if (name.compareTo("content") == 0) {
			rc = adminContentSchema(false, true, true);
			
		} else if (name.compareTo("regression") == 0) {
			rc = adminRegressionSchema(false, true, true);
			
		} else if (name.compareTo("workbench") == 0) {
			rc = adminWorkbenchSchema(false, true, true);
			
		} else if (name.compareTo("imanager") == 0) {
			rc = adminIManagerSchema(false, true, true);
			
		} else if (name.compareTo("imoltp") == 0) {
			rc = adminIManagerOLTP_OPER(false, true, true);
			
		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unknown option " + name);
			return false;
		}
		
		return rc;
	}
	
	/**
	 * Tests the connection for the passed in name/values that describe a datasource.
	 * <p>
	 * The following names are recognized, any other name is passed
	 * as a connection property:
	 * <ul>
	 * <li>properties.* &mdash; one or more properties based connection attrs
	 * <li>url &mdash; the JDBC connect url
	 * <li>user 
	 * <li>password 
	 * <li>driverClass &mdash; JDBC driver class to load
	 * </ul>
	 * 
	 * @param cmdArgs ArrayList containing name=value pairs
	 * @return true if the connection was successfully established
	 */
	public static boolean testNewConnection(ArrayList cmdArgs) throws RenreviaException, SQLException {
		Datasource ds = null;
		boolean rc = false;
		String name, value, url = null, user = null, password = null;
		int index;
		String tmp;
		Connection dbConn = null;
		Properties props = new Properties();
		
		Execution.context().log().event(LOG_EVENT, "SQL_INFO", "Attempting to test new connection");

		/*
		 * Process the configuration settings
		 */
		for (int i = 0; i < cmdArgs.size(); i++) {
			tmp = (String)cmdArgs.get(i);

			// Only the first "=" splits name and value, so values may contain "=".
			index = tmp.indexOf("=");
			if (index < 0) {
				Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Not a name=value pair " + tmp);
				continue;
			}
				
			name = tmp.substring(0,index);
			value = tmp.substring(index + 1);
			
			if (name.startsWith("properties.")) {
				// The "properties." prefix is removed, e.g. "properties.ssl=true" sets property
				// "ssl".
				props.put(name.substring("properties".length() + 1),value);
			} else if (name.equals("url")) {
				url = value;
			} else if (name.equals("user")) {
				user = value;
			} else if (name.equals("password")) {
				password = value;
			} else if (name.equals("driverClass")) {
				try {
					Class.forName(value);
				} catch (Exception ex) {
					Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to find driver class " + value);
					return false;
				}
			} else {
				props.setProperty(name, value);
			}
		}
		
		ds = new Datasource("--temp--",url,user,password,props);
		
		dbConn = ds.getConnection();
		if (dbConn == null) {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unable to establish connection to data source");
			rc = false;
		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Successfully connected to using passed configuration values.");
			rc = true;
		}
		
		return rc;
	}
	
	/**
	 * Execute a command and a given option value
	 * <p>
	 * 
	 * @param command arg command passed to DBInterface
	 * @param option arg name of the datasource 
	 * @param cmdOption optional CLI options
	 * @return true iff the command was successful
	 */
	public static boolean execute(String command, String option, Option cmdOption) throws RenreviaException, SQLException {
		boolean rc = false;

		if (command.compareTo("-create") == 0) {
			rc = createSchema(option,cmdOption);
			
		} else if (command.compareTo("-drop") == 0) {
			rc = dropSchema(option,cmdOption);
			
		} else if (command.compareTo("-clear") == 0) {
			rc = clearSchema(option,cmdOption);
			
		} else if (command.compareTo("-test") == 0) {
			rc = testConnection(option,cmdOption);
			
		} else if (command.compareTo("-count") == 0) {
			rc = countTables(option,cmdOption);
			
		} else if (command.compareTo("-update") == 0) {
			rc = updateSchema(option,cmdOption);
			
		} else {
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", "Unknown command: " + command);
			rc = false;
		}
			
		return rc;
	}
	
	/**
	 * Main for executing various types of DDL/DML queries against
	 * a datasource.
	 * <ul>
	 * <li>-create &mdash; create queries are issues
	 * <li>-drop &mdash; drop queries are executed
	 * <li>-clear &mdash; the schema is dropped and created again
	 * <li>-test &mdash; the connection is tested
	 * <li>-testnew &mdash; test the connection using the passed in DataSource configuration
	 * <li>-count &mdash; counts the total tables in the datastore
	 * <li>-update &mdash; the schema is updated
	 * </ul>
	 * 
	 * @param args at least two values consisting of a command (see above) and
	 * the name of the schema, or -testnew and name=value pairs
	 * describing the datasource.
	 */
	public static void main(String[] args) throws RenreviaException, SQLException, Exception {
		boolean rc = false;

		rc = run(args,null);
		
		// The execution context is run down before the JVM exits with 0 on success or 1 on
		// failure.
		Execution.context().rundown();
		if (rc) {
			RuntimeUtil.shutdownJVM(0);
		} else {
			RuntimeUtil.shutdownJVM(1);
		}
	}
	
	/**
	 * Run the utility and return a boolean if it is successful or not
	 * 
	 * @param args option list of argumnts
	 * @param cmdOption optional CLI options
	 * @return true if successful
	 */
	public static boolean run(String[] args, Option cmdOption) throws RenreviaException, SQLException, Exception {
		boolean rc = false;
		String option = null;
		
		if (args.length < 2) {
			usage("bad number of arguments");
			return false;
		}
	
		// Arguments are consumed as command and option pairs; an odd trailing command runs with a
		// null option.
		for (int i = 0; i < args.length; i += 2) {
			String command = args[i];
			
			// -testnew takes every remaining argument as a name=value pair and ends the loop.
			if (command.equals("-testnew")) {
				/*
				 * testnew is different than all other configurations, all
				 * other options pass a type, then a name.  For testnew
				 * the following argument needs to be processed as a name
				 * value pair of datasource config.
				 * 
				 * Therefore, just pass the remaining set of arguments starting
				 * at the current offset
				 */
				ArrayList cmdArgs = new ArrayList(Arrays.asList(args).subList(i + 1,args.length));
				
				rc = testNewConnection(cmdArgs);
				break;
			}
			
			option = null;
			if (i + 1 < args.length) {
				option = args[i + 1];
			}
			
			rc = execute(command,option,cmdOption);
			
			// Commands run in order and the first failure stops the rest.
			if (!rc) {
				/*
				 * One of the commands failed, so break out, skip the
				 * remaining commands and return the rc
				 */
				break;
			}
		}
		return rc;
	}

	/**
	 * Usage helper for DBInterface so command line invocations can
	 * be supported.
	 * <p>
	 * 
	 * @param msg optional message if not null
	 */
	public static void usage(String msg) {
			


		if (msg != null) {
			System.err.println(msg);
			Execution.context().log().event(LOG_FATAL, "SQL_INFO", msg);
		}
	
		System.err.println("usage: com.renrevia.util.sql.DBInterface ( -create | -drop | -clear | -test | -count | -update ) ( content | workbench | regression | imanager | imoltp )");
		Execution.context().log().event(LOG_FATAL, "SQL_INFO", "usage: com.answerfriend.dbutil.DBInterface ( -create | -drop | -clear | -test | -count | -update ) ( content | workbench | regression | imanager | imoltp )");
	}
}
