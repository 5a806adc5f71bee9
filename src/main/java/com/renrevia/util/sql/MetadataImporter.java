package com.renrevia.util.sql;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Splits a classpath SQL script into statements and runs them on one connection. Inserts into the
 * four tables registered in the constructor are rebuilt as prepared statements, and everything
 * else is executed as written.
 */
public class MetadataImporter implements ILogConstants{

   
    
    /**
     * Marks the boundary between statements in a script; String.split treats it as a regex, but it
     * contains no metacharacters.
     */
    public static final String INSERT_SEPARATOR = ";@;@";
    /**
     * Stands for a carriage return inside a statement, so a stored value can span lines without
     * breaking the script; it is turned back into "\r" before the statement runs.
     */
    public static final String DASHR_REPLACEMENT = "#rrrrrr#";
    public static final String DASHN_REPLACEMENT = "#nnnnnn#";
        
    /**
     * Maps table name to its insert template. The number of '?' marks in a template sets how many
     * values populateData reads from the literal statement.
     */
    private Map preparedSqlMap = new HashMap();
    
    private String currentTable = null;
    
    private String dbType = null;
    
    public MetadataImporter() {
        String sql = "insert into DSSMDOBJDEFN values (?, ?, ?, ?, ?)";
        preparedSqlMap.put("DSSMDOBJDEFN", sql);
        
        sql = "insert into DSSMDOBJPROP values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        preparedSqlMap.put("DSSMDOBJPROP", sql);
        
        sql = "insert into DSSMDOBJCMNT values (?, ?, ?, ?, ?, ?)";
        preparedSqlMap.put("DSSMDOBJCMNT", sql);
        
        sql = "insert into DSSMDLNKPROP values (?, ?, ?, ?, ?, ?)";
        preparedSqlMap.put("DSSMDLNKPROP", sql);
    }

    /**
     * Reads the whole resource and splits it on INSERT_SEPARATOR. Returns null if the resource
     * cannot be read, and the caller treats that as "no SQL".
     */
    private String[] parseSQLList(String resourceName) {
        String[] sqls = null;
        InputStream is = null;
        try {
            
              is = getClass().getResourceAsStream(resourceName);
              byte[] content = new byte[4096];
              int size = -1;
              StringBuffer contsb = new StringBuffer();
              
              // available() is only an estimate. Reading continues until read() returns -1, and
              // the buffer shrinks once the remaining estimate drops to 4096 or less.
              int available = is.available();
              while((size = is.read(content)) > -1){
                  // Decodes with the platform default charset. A multi-byte character split across
                  // two reads may decode wrongly.
                  String block = new String(content, 0, size);
                  contsb.append(block);
                  if(available > 4096){
                      available = available - size;
                  }
                  if(available <= 4096){
                      content = new byte[available];
                  }
              }
              
              // Trailing text after the last separator becomes its own element, and blank elements
              // are skipped later.
              sqls = contsb.toString().split(INSERT_SEPARATOR);
              
        }
        catch (FileNotFoundException ex){
        	Execution.context().log().event(LOG_FATAL, "FileNotFoundException: " + resourceName);
               ex.printStackTrace();
        }
        catch (Exception ex){
        	Execution.context().log().event(LOG_FATAL, "Exception in metadata script file parsing: "  + resourceName);
               ex.printStackTrace();
        }
        finally{
        	// is may be null when the resource is missing. The resulting NullPointerException is
        	// swallowed here.
        	try{is.close();}catch(Exception e){}
        }
        
        return sqls;
    }
    
    /**
     * Imports a list of SQL statements into the database defined by
     * the given {@link Datasource datasource}.
     * <p>
     * The file, which contains the sql content, will be read from the
     * <b>classpath</b>, below the resource prefix of the datasource.
     * <p>
     * Statements in the file are separated by {@link #INSERT_SEPARATOR}.
     * Inserts into the known metadata tables are run as prepared statements,
     * all other statements are executed directly.
     * <p>
     * If ignoreDBError is set to true, SQL errors on single statements are
     * logged and skipped.
     * <p>
     * @param ds The datasource to import into.
     * @param fileName The sql file, relative to the resource prefix of the datasource.
     * @param ignoreDBError Whether database errors should be ignored.
     * @return <code>true</code> if the file can be fully imported, <code>false</code>
     *          if there is any error during importing.
     */
    
    public boolean importDB(Datasource ds, String fileName, boolean ignoreDBError) throws RenreviaException,SQLException {
        
        boolean isSuccess = true;
        Connection conn = null;
    
        // This only logs. Execution goes on, so a null ds fails on the next line.
        if (ds == null) {
        	Execution.context().log().event(LOG_FATAL, "SQL_INFO","Unable to obtain connection info for " + ds);
            isSuccess = false;
        }
    
        conn = ds.getConnection();
        if (conn == null) {
        	Execution.context().log().event(LOG_FATAL, "SQL_INFO","Unable to obtain connection for "+ ds);
            isSuccess = false;
        }
        
        String resourceName = ds.getResourcePrefix();
        
        //save the database type into the dbType property
        dbType = ds.getResourcePrefix();
    
        // Joins the prefix and file name with exactly one slash. For example, "oracle" plus
        // "md.sql" gives "oracle/md.sql", and a null prefix gives "/md.sql".
        if (resourceName == null) {
            resourceName = "/" + fileName;
        } else if (resourceName.endsWith("/")){
            resourceName = resourceName + fileName;
        } else {
            resourceName = resourceName + "/" + fileName;
        }
    
        Execution.context().log().event(LOG_EVENT, "SQL_INFO" , "Extracting resource " + resourceName);
    
        isSuccess = importDB(conn, resourceName, ignoreDBError);
        
        return isSuccess;    
    }
    
    /**
     * Imports a given list of SQL statements into the database
     * <p>
     * This is a lower level method to import a sql file.
     * Read comments to {@link #importDB(Datasource, String, boolean) importDB(Datasource, String, boolean)}
     * for more information.
     * <p>
     * @param conn Database connection.
     * @param fileName An sql file containing SQL statements.
     * @param ignoreDBError Whether database error should be ignored.
     * @return <code>true</code> if the file can be fully imported, <code>false</code>
     *          if there is any error during importing.
     */
    public boolean importDB(Connection conn, String fileName, boolean ignoreDBError) {
           
        boolean isSuccess = true;
        Map stmts = new HashMap();
        Statement stmt = null;
        String sql = null;
        
        String[] sqls = parseSQLList(fileName);
        
        if(null == sqls || sqls.length < 1){
        	Execution.context().log().event(LOG_EVENT, "No sql found in the sql files");
            return false;
        }
        
        int i = 0;
        
        try {
            // All statements share one connection and are committed once at the end, so with
            // ignoreDBError false the first SQLException skips the commit.
            stmt = conn.createStatement();
                   
            for(i = 0; i < sqls.length; i++){
                try{
                    sql = sqls[i];

                    if(null == sql || sql.trim().length() == 0){
                        continue;
                    }

                    // Restores line breaks that were encoded in the script. This must happen
                    // before trim() and before the ",\n" scanning in populateData.
                    sql = sql.replaceAll(DASHR_REPLACEMENT, "\r");
                    sql = sql.replaceAll(DASHN_REPLACEMENT, "\n");

                    //remove blanks around SQL statements
                    sql = sql.trim();

                    // Only a statement that begins with "--" after trimming is skipped whole.
                    // Comments elsewhere are passed to the database.
                    if(sql.startsWith("--")){
                        continue;
                    }else{
                    	
                       if(needPreparedSql(sql)){
                            populateData(sql, stmts, conn);
                       }else{
                           stmt.execute(sql);
                       }
                       
                       // Progress is logged every 500 elements, counting skipped blank or comment
                       // elements too.
                       if(i % 500 == 0 ){
                    	   Execution.context().log().event(LOG_EVENT, "SQL_INFO","Have finished importing " + i + " of " + sqls.length);
                       }
                    }
                    
                }catch(SQLException e){
                    // The failing statement is printed so it can be found even when the error is
                    // ignored.
                    System.err.println(sql);
                    if (!ignoreDBError) {
                       Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", e);
                        // Rethrown to the outer catch, which logs it and returns false without
                        // committing.
                        throw e;
                    } else {
                        Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", e.getMessage());
                        Execution.context().log().event(LOG_FATAL, "SQL_INFO","Error is being ignored");
                        Execution.context().log().event(LOG_FATAL, "SQL_INFO","");
                        isSuccess = false;
                    }
                }
            }
            
            conn.commit();
            Execution.context().log().event(LOG_EVENT, "SQL_INFO","Have finished importing " + sqls.length + " of " + sqls.length);
            
        }catch(SQLException e){
        	Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", e);
        	isSuccess = false;
        }catch(Exception e){
        	Execution.context().log().event(LOG_FATAL, "EXCEPTION", e);
        	isSuccess = false;
        }finally{
        	try{if(stmt != null) stmt.close();}catch(Exception e){}
        }
        
        return isSuccess;
    }    

    /**
     * Returns whether a preparedstatement is required.
     * @param sql A DB insert sql statement.
     * @return Whether a preparedstatement is required.
     */
    private boolean needPreparedSql(String sql){
        // The match is case-sensitive. "INSERT INTO" falls through to direct execution.
        if(!sql.startsWith("insert into")){
            return false;
        }
        
        String tableName = parseTableName(sql);
        
        String preparedSql = (String)preparedSqlMap.get(tableName);
        
        if(null != preparedSql){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Gets the name of table that the provided sql statement inserts data into.
     * @param sql A DB insert statement.
     * @return The table name.
     */
    private String parseTableName(String sql){
        
        // 11 is the length of "insert into". The table name lies between it and the first "(",
        // with any "values" cut off. For example, "insert into T values (" gives "T".
        int start = sql.indexOf("insert into") + 11;
        int end = sql.indexOf("(");
        
        String str = sql.substring(start, end).trim();
        
        end = str.indexOf("values");
        if(end > 0 ){
            str = str.substring(0, end).trim();
        }
        return str;
    }
    
    /**
     * Parses the literal values of an insert and binds them to the registered template. Values are
     * split on ",\n" or ",\r\n", so each value after the first must start on its own line. Any
     * failure is passed to the caller as an SQLException.
     */
    private void populateData(String sql, Map map, Connection conn) 
                                                            throws SQLException{
        String tableName = parseTableName(sql);
        
        if(!tableName.equals(currentTable)){
            System.out.println(tableName);
            currentTable = tableName;
        }
        
        PreparedStatement stmt = null;
        
        //get the pre-defined insert statement
        String preparedSql = (String)preparedSqlMap.get(tableName);
        
        try{
            stmt = conn.prepareStatement(preparedSql);
            
            // The template's placeholder count decides how many values are taken from the
            // statement. Extra values in the statement are ignored.
            int count = getColumnCount(preparedSql);
            
            int start = sql.indexOf("values") + 6;
            start = sql.indexOf("(", start) + 1;
            int end = -1;
            
            for(int i = 1; i <= count; i++){
                // A separator must be a comma followed by a newline. A comma inside a value on the
                // same line does not split it.
                end = sql.indexOf(",\n", start);
		        if(end < 0){
		        	end = sql.indexOf(",\r\n", start);
		        }
                if(end < 0){
                    // No separator remains, so the last value ends at the final ")".
                    end = sql.lastIndexOf(")");
                }
                
                String str = sql.substring(start, end).trim();
                
                // a quoted value may itself contain separators; extend it until the quotes are balanced
                while(!isValid(str)){
                    int oldEnd = end;
                    end = sql.indexOf(",\n", oldEnd + 1);
			        if(end < 0){
		        		end = sql.indexOf(",\r\n", oldEnd + 1);
		        	}
		            if(end < 0){
                        end = sql.lastIndexOf(")");
                    }

                    str = sql.substring(start, end).trim();
                }

                if(isString(str)){
                    // "@'@," is the script's escape for a quote and comma inside a value.
                    str = str.replaceAll("@'@,","',");
                    // Strips the outer quotes. Doubled quotes inside the value are left as they
                    // are.
                    str = str.substring(1, str.length() - 1);
                    
                    if(tableName.equals("DSSMDUSRACCT")){
                        System.out.println(tableName);
                    }
                    stmt.setString(i, str);
                }else if(str.equalsIgnoreCase("null")){
                    // Any unquoted null is bound as CHAR, whatever the column type.
                    stmt.setNull(i, java.sql.Types.CHAR);
                }else{
                    // Any other unquoted value must be an int literal, otherwise
                    // NumberFormatException fails the row.
                    int value = Integer.parseInt(str);
                    stmt.setInt(i, value);
                }

                // Skips the comma. The newline that follows is removed by trim() on the next
                // value.
                start = end + 1;
            }
            
            stmt.executeUpdate();
            
        }catch(SQLException e){
            throw e;
        }catch(Exception e){
        	Execution.context().log().event(LOG_FATAL, "SQL_EXCEPTION", e);
            throw new SQLException(e.toString());
        }finally{
            try{
                if(stmt != null) stmt.close();
            }catch(Exception e){
            }
            stmt = null;
        }
    }
    
    private void closePreparedStmts(Map map){
        Iterator it = map.values().iterator();
        while(it.hasNext()){
           PreparedStatement pstmt = (PreparedStatement)it.next(); 
           try{
             pstmt.close();
           }catch(SQLException e){ 
           }
        }
    }
    
    /**
     * Counts '?' in the template. For example, the DSSMDOBJPROP insert gives 9.
     */
    private int getColumnCount(String sql){
        int count = 0;
        int pos = sql.indexOf("?");
        while(pos >= 0){
            count ++;
            pos = sql.indexOf("?", pos + 1);
        }
        
        return count;
    }
    
    /**
     * Returns false only for a value with a quote at one end but not the other. A lone "'" counts
     * as unclosed.
     */
    private boolean isValid(String str){
        if(str.startsWith("'") && str.endsWith("'") && str.length() > 1){
            return true;
        }else if(str.startsWith("'") || str.endsWith("'")){
            return false;
        }else{
            return true;
        }
    }
    
    private boolean isString(String str){
        if(str.startsWith("'") && str.endsWith("'")){
            return true;
        }else{
            return false;
        }
    }
    
        
    public static void main(String[] args) throws Exception{
            
        String propertyName = "sidekick";
        String metafile = "E:\\RenreVia src\\inquira_sidekick\\com\\renrevia\\util\\sql\\md8_oracle.sql";
        
        Datasource ds = Datasource.forName(propertyName);
    
        if (ds == null) {
        	System.err.println("No datasource with name \"" + propertyName
                 + "\" was found." + "Stop!");
            System.exit(1);
        }
            
    	System.out.println("Attempting to connect to database " + ds.getURL() + " ...");
        Execution.context().log().rundown();
        MetadataImporter mdImporter = new MetadataImporter();
            
        mdImporter.importDB(ds, metafile, true);
    }
    
}
