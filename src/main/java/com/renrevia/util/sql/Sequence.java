package com.renrevia.util.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helper class for retrieving values from a sequence field.
 */
public class Sequence {
    static {
        new String("$Id: Sequence.java 42649 2012-06-18 16:26:55Z builder@corp.example $"); 
    }
    /**
     * Returns next value in a sequence.
     * 
     * @param ds Datasource containing the table, which contains the sequence.
     * @param table The table with the sequence column.
     * @param field The field in the table, which is the sequence.
     * @return The current sequence value, before increment.
     * @exception SQLException
     */
    public static int next (Datasource ds, String table, String field)
        throws SQLException, DatasourceException
    {
        Connection conn = null;
        
        try {
            conn = ds.getConnection();
            return next(ds, conn, table, field);    
        } finally {
            if (conn != null) {
               conn.close();
            }
        }
    }
     
    /**
     * Returns next value in a sequence.
     * 
     * @param ds Datasource containing the table, which contains the sequence.
     * @param conn Database connection.
     * @param table The table with the sequence column.
     * @param field The field in the table, which is the sequence.
     * @return The current sequence value, before increment.
     * @exception SQLException
     */
    public static synchronized int next (Datasource ds, Connection conn,
            String table, String field)
        throws SQLException
    {
        Statement stmt = null;
        ResultSet rs = null;
        
        // The resource prefix selects the lock syntax. Other prefixes run without any explicit
        // lock.
        String dbType = ds.getResourcePrefix();
        
        String lock = null;
        String unlock = null;
        String select = "SELECT " + field + " FROM " + table;
        String update = "UPDATE " + table + " SET " + field + "=";         
        
        // The MySQL lock must be released explicitly with UNLOCK TABLES. The Oracle lock ends at
        // commit, and MS SQL locks through a hint in the select.
        if ( dbType.equals("mysql") ) {
            lock = "LOCK TABLE " + table + " WRITE";
        	unlock = "UNLOCK TABLES";
        } else if ( dbType.equals("oracle") ) {
            lock = "LOCK TABLE " + table + " IN EXCLUSIVE MODE";
        } else if ( dbType.equals("mssql") ) {
            select += " WITH (TABLOCK HOLDLOCK)";
        }
        
        try {
            stmt = conn.createStatement();
            // Autocommit is left off on the caller's connection after return.
            conn.setAutoCommit(false);
            
            // ---------------------------------------------------------------
            // Lock the table and select the value of the depicted sequence
                                    
            if ( lock != null ) {
				stmt.execute(lock);
            }
            
            rs = stmt.executeQuery(select);
            int count = -1;
            
            // With an empty table, count stays -1. The UPDATE then writes 0, affects no rows, and
            // -1 is returned.
            if (rs.next()) {
                count = rs.getInt(field);
            }
            
            // ---------------------------------------------------------------
            // Update the record by incrementing the sequence column.
            
            stmt.execute(update + (count+1) );
            
            if ( unlock != null ) {
	            stmt.execute(unlock);
            }
            
            // ---------------------------------------------------------------
            // Now we either successfully get here (commit) or an exception
            // is thrown halfway (rollback)
            
            conn.commit();
            
           return count;
                        
        } catch (SQLException e) {
           e.printStackTrace();
           conn.rollback();           
           if ( unlock != null && stmt != null ) {
               try {
                   stmt.execute(unlock);
               } catch (SQLException ue) {
                   ue.printStackTrace();
               }
           }
           throw e;
        } finally {
           // The statement is closed before its result set. Closing a statement also closes its
           // result set, so the later close acts on an already closed set.
           if (stmt != null)
               stmt.close();
           if (rs != null)
               rs.close();
        }
    }

}
