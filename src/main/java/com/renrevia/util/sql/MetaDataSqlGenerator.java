/*
 * Builds a SQL load script from a named datasource: the text of a stub DDL script, followed by one
 * insert for each row of a fixed list of tables, written to an output file. The constructor does
 * all the work. It parses the flags and positional arguments, opens the connection and records the
 * database type. It then reads the stub and calls generateSQL, whose text is passed to
 * writeIntoFile. generateSQL closes the connection it is given, so it runs once per connection.
 */
package com.renrevia.util.sql;

import com.renrevia.infra.Execution;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public class MetaDataSqlGenerator {

	/**
	 * Tables are exported in list order; expTables is the subset whose text values keep their
	 * quotes and mark quote-comma pairs instead.
	 */
	private static ArrayList TABLES = new ArrayList();
	private static ArrayList expTables = new ArrayList();
	static {
		TABLES.add("DSSMDLNKITEM");
		TABLES.add("DSSMDLNKPROP");
		TABLES.add("DSSMDOBJCMNT");
		TABLES.add("DSSMDOBJDEFN");
		TABLES.add("DSSMDOBJDEPN");
		TABLES.add("DSSMDOBJINFO");
		TABLES.add("DSSMDOBJPROP");
		TABLES.add("DSSMDOBJSECU");
		TABLES.add("DSSMDSYSPROP");
		TABLES.add("DSSMDUSRACCT");
		expTables.add("DSSMDOBJDEFN");
		expTables.add("DSSMDOBJPROP");
		expTables.add("DSSMDOBJCMNT");
		expTables.add("DSSMDLNKPROP");
	}

	public static final String LINE_SEPERATOR = "\n";
	/**
	 * Ends every generated insert in place of a plain semicolon.
	 */
	public static final String INSERT_SEPARATOR = ";@;@";

	private String outputFile = null;

	private boolean verbose = false;
	private boolean quiet = false;
	private boolean ignore = false;

	private String propertyName = null;
	private String metadataType = null;
	private String stubScript = null;
	private String dbType = null;

	public static void main(String[] args) throws Exception
	{
		new MetaDataSqlGenerator(args);
	}

	/**
	 * The flags -i, -q and -v are recognised in any position. Other arguments fill the datasource
	 * name, metadata type, stub script path and output path in that order, and any further
	 * argument overwrites the output path. For example, "ds im stub.sql out.sql" gives stub
	 * "stub.sql" and output "out.sql".
	 */
	private MetaDataSqlGenerator(String[] pArgs)
	{

		// validate number of command line arguments
		if (pArgs.length < 1)
		{
			System.out.println("Usage: " + getClass().getName() + " <datasource-name> <metadataType(im,search)> <output script-path>" + " <stub script-path>");
			System.exit(1);
		}

		for (int i = 0; i < pArgs.length; i++)
		{
			// get ANSI C quoted argument since the command-line args may be
			// unquoted...
			String realArg = ISql.getQuotedString(pArgs[i]);

			if (realArg.compareTo("-i") == 0)
			{
				ignore = true;
			} // if
			else if (realArg.compareTo("-q") == 0)
			{
				quiet = true;
			} // else if
			else if (realArg.compareTo("-v") == 0)
			{
				verbose = true;
				quiet = false;
			} // else if
			else if (propertyName == null)
			{
				propertyName = realArg;
			} // else if
			else if (metadataType == null)
			{
				metadataType = realArg;
			} // else if
			else if (stubScript == null)
			{
				stubScript = realArg;
			} else
			{
				outputFile = realArg;
			}

		} // for

		if (outputFile == null)
			ignore = true;

		Datasource ds = null;
		Connection dbConn = null;

		try
		{
			ds = Datasource.forName(propertyName);

			if (ds == null)
			{
				System.err.println("No datasource with name \"" + propertyName + "\" was found." + "Stop!");
				System.exit(1);
			}
			System.out.println("Attempting to connect to database " + ds.getURL() + " ...");
			dbConn = ds.getConnection();
			// The resource prefix is compared case-insensitively with "db2", "oracle" and "mssql"
			// to pick the SQL dialect for integers and dates.
			dbType = ds.getResourcePrefix();

			Execution.context().log().rundown(); // Write out deferred log
			// messages.
		} // try
		catch (Exception ex)
		{
			ex.printStackTrace();
			System.exit(5);
		} // catch
		
		System.out.println("connected to " + ds.getURL());
		try{
		FileInputStream fis=new FileInputStream(stubScript);
		// The stub is read into one array sized by available() and decoded with the platform
		// default charset.
		byte[] contents=new byte[fis.available()];
		fis.read(contents);
		fis.close();
		String ddlStatements=new String(contents);
		if("im".equalsIgnoreCase(metadataType)){
			// For the "im" type, every MS_MD_VERSION in the stub becomes MS_IM_MD_VERSION.
			ddlStatements=ddlStatements.replaceAll("MS_MD_VERSION", "MS_IM_MD_VERSION");
		}		
		writeIntoFile(ddlStatements+generateSQL(dbConn));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("output file not found for exporting");
		}
	}
	
	public String generateSQL(Connection conn)
	{
		StringBuffer output = new StringBuffer();
		Statement stmt = null; 
		ResultSet rs = null;
		
		try{
			
			// One statement serves every table; each executeQuery closes the previous table's
			// ResultSet under JDBC rules.
			stmt = conn.createStatement();

			for(int i=0;i<TABLES.size();i++){
				String tableName = (String)TABLES.get(i);
				System.out.println("Exporting table " + tableName + "...");
				String selectSQL = "select * from " + tableName;
				rs = stmt.executeQuery(selectSQL);
				int columnCount = rs.getMetaData().getColumnCount();
				// columns keeps the select order, because the insert has no column list and values
				// must match table order by position; columnMap gives each column's type name.
				HashMap columnMap = new HashMap();
				String[] columns = new String[columnCount];
				
				for(int j=1;j<=columnCount;j++){					
					String columnName = rs.getMetaData().getColumnName(j);
					String columnType = rs.getMetaData().getColumnTypeName(j);
					columnMap.put(columnName, columnType);
					columns[j-1] = columnName;
				}				
				
				while(rs.next()){
					StringBuffer insertSQL = new StringBuffer();
					insertSQL.append("insert into " + tableName);					
					insertSQL.append(" values" + "(");				
					for(int j=0;j<columns.length;j++){
						String columnName = columns[j];
						String columnValue = rs.getString(columnName);	
						// Null and empty values are left as they are. Otherwise O'Brien becomes
						// O''Brien for ordinary tables, while for expTables a',b becomes a@'@,b.
						// CR and LF are then replaced by markers, so a value never holds a real
						// line break.
						if(null != columnValue && !"".equals(columnValue)){
							// tables in expTables mark quote-comma sequences instead of doubling quotes
							if(!expTables.contains(tableName))
								columnValue = columnValue.replaceAll("'", "''");
							else
								columnValue = columnValue.replaceAll("',", "@'@,");	
							columnValue = columnValue.replaceAll("\r", "#rrrrrr#");	
							columnValue = columnValue.replaceAll("\n", "#nnnnnn#");	
						}	

						String columnType = (String)columnMap.get(columnName);						
						// Timestamp.toString gives e.g. 2011-03-04 10:20:30.0; cutting at the
						// first '.' leaves 2011-03-04 10:20:30.
						if(columnType.equalsIgnoreCase("date") || columnType.equalsIgnoreCase("timestamp") || columnType.equalsIgnoreCase("time")){						
							Timestamp timestamp = rs.getTimestamp(columnName);
							if(timestamp == null)
							{
								insertSQL.append("null");
								insertSQL.append(","+LINE_SEPERATOR);
							}
							else
							{
								columnValue = timestamp.toString();
								columnValue = columnValue.substring(0, columnValue.indexOf('.'));	
								// processDateField adds the trailing comma and line separator
								// itself.
								insertSQL.append(processDateField(columnValue));
							}
						}
						else{
							//The Integer value conversion for DB2
							if("db2".equalsIgnoreCase(dbType) && 
					        		(columnType.equalsIgnoreCase("integer")||
					                 columnType.equalsIgnoreCase("smallint")||
					                 columnType.equalsIgnoreCase("bigint")))
								{
									// DB2 integer columns are appended unquoted; a null value
									// appends the text "null".
									insertSQL.append(columnValue);
									insertSQL.append(","+LINE_SEPERATOR);
								}					
							else if(columnValue==null)
							{
					                   insertSQL.append("null");
					                   insertSQL.append(","+LINE_SEPERATOR);
							}
					        else
							{
								insertSQL.append("'");
								insertSQL.append(columnValue);
								insertSQL.append("',"+LINE_SEPERATOR);
							}
						}
					}				
					// Drops the final "," and separator, two characters, from the last value. For
					// example, "...'b',\n" becomes "...'b'" and then "...'b');@;@\n".
					String insertStr = insertSQL.toString().substring(0,insertSQL.length()-LINE_SEPERATOR.length()-1);
					insertStr += ")" + INSERT_SEPARATOR + LINE_SEPERATOR;					
					output.append(insertStr);	
			    }
			  }
			}catch (SQLException sqle){
				System.out.println("Got SQLException in generateSQL()");
				sqle.printStackTrace();
				throw new RuntimeException(sqle);
			}catch (Exception ex){
				System.out.println("Got Exception in generateSQL()");
				ex.printStackTrace();
			}finally{
				try{				
					if(null != rs){
						rs.close();
					}
					if(null != stmt){
						stmt.close();
					}
					// The caller's connection is closed here on every path.
					if(null != conn){
						conn.close();
					}
				}catch(Exception e){
					
				}
			}			
		return output.toString();
	}
	
	/**
	 * Wraps a "yyyy-MM-dd HH:mm:ss" literal in the target database's conversion function, followed
	 * by a comma and a line separator.
	 */
	private String processDateField(String columnValue)
	{
		// Wrap the timestamp literal in the conversion function of the target database
		if("db2".equalsIgnoreCase(dbType))
		{
			columnValue = "TIMESTAMP_FORMAT('" + columnValue + "', 'YYYY-MM-DD HH24:MI:SS')," + LINE_SEPERATOR;
		}
		else if("oracle".equalsIgnoreCase(dbType))
		{
			columnValue = "to_date('" + columnValue + "', 'YYYY-MM-DD HH24:MI:SS')," + LINE_SEPERATOR;
		}
		else if ("mssql".equalsIgnoreCase(dbType))
		{
			columnValue = "cast('" + columnValue + "' as datetime)," + LINE_SEPERATOR;
		}
		return columnValue;
	}
	/**
	 * Replaces the output file with the platform-default encoding of input; failures are printed,
	 * not thrown.
	 */
	public void writeIntoFile(String input)
	{
		DataOutputStream dos = null;
		try{
			dos = new DataOutputStream(new FileOutputStream(outputFile));
			dos.write(input.getBytes());			
			dos.flush();
			dos.close();
		}
	    catch (IOException ioe){
	    	System.out.println("Got IO Exception when processing on file " + outputFile);
	    	ioe.printStackTrace();
	    } 
	    catch (Exception ex){
	    	System.out.println("Got Exception in method writeIntoFile()");
	    	ex.printStackTrace();
	    } 	
	}
}
