package com.renrevia.workbench.navigation.easy;

import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.sql.Datasource;
import com.renrevia.workbench.Kit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Vector;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

//------------------------------
// NAME : NavigationDB
//------------------------------
/**
 * This class is a utility for accessing the navigation database.
 */
public class NavigationDB
{
  //-----------------------------
  //  C O N S T A N T S
  //-----------------------------
   private static final int TYPE_INTEGER = 0;
   private static final int TYPE_STRING = 1;

   // ---------------------------------------------------------
  // Common SQL Statements
  // ---------------------------------------------------------
   private static final String VERIFY_CONNECTION_COMMAND = "select * from CWB_VERSION";


  // ---------------------------------------------------------
  // Member Variables
  // ---------------------------------------------------------
  private Connection mConnection = null;
  private Datasource mDataSource;
  private ResultSet mResultSet;

  private PreparedStatement mPsVerifyConnection;

  private boolean mIsMSSQL = false;
  private boolean mIsMySQL = false;
  private boolean mIsOracle = false;
  private boolean mIsDB2 = false;

  // ---------------------------------------------------------
  //  M E T H O D :  NavigationDB Constructor
  // ---------------------------------------------------------
  /**
   * Constructor instantiates object and grabs a connection from the given schema.
   */
  public NavigationDB( Schema pSchema,
                             String pTableName )
  {
    try
    {
      // Grab the datasource for the given database table
      mDataSource = pSchema.getDatasource(pTableName);
      if (mDataSource != null)
      {
         // Setting the JVM default locale affects the whole process, not just this connection.
         Locale.setDefault(Locale.US);
         mConnection = mDataSource.getConnection();
         // Auto-commit is on, so each update issued through this class is committed immediately.
         mConnection.setAutoCommit(true);
         // Database type
				String dbTypePrefix = mDataSource.getResourcePrefix();
         // The resource prefix is compared without regard to case; a prefix matching none of these
         // leaves every database type flag false.
         mIsDB2 = (dbTypePrefix.equalsIgnoreCase("db2") ? true : false);         
         mIsMSSQL = (dbTypePrefix.equalsIgnoreCase("mssql") ? true : false);
         mIsMySQL = (dbTypePrefix.equalsIgnoreCase("mysql") ? true : false);
         mIsOracle = (dbTypePrefix.equalsIgnoreCase("oracle") ? true : false);
      }
      else
      {
        // With no datasource the connection stays null; later calls then return empty results
        // instead of failing.
        System.err.println("ERROR: Can't connect to database for table '" +
           pTableName + "'.  Please check the RenreVia datasource configuration.");
      }
    }
    catch (Exception ex)
    {
      System.err.println("\n*** ERROR: Failed to connect to database for table '" +
         pTableName + "' ***::\n");
      Kit.handleProgramException(ex);
    }
  }

  /**
   * @return true if and only if this is a Microsoft SQL database
   */
  public boolean isMSSQL()
  {
     return mIsMSSQL;
  }

  /**
   * @return true if and only if this is a MySQL database
   */
  public boolean isMySQL()
  {
     return mIsMySQL;
  }

  /**
   * @return true if and only if this is an Oracle database
   */
  public boolean isOracle()
  {
     return mIsOracle;
  }

  /**
   * @return true if and only if this is a DB2 database
   */
  public boolean isDB2()
  {
     return mIsDB2;
  }

  /**
   * Check the connection to the Datasource. 
   * If there is an error on the first try then retry, if that fails, exit the program.
   * 
   * @return true if the Datasource connection had to be reconnected.
   */
  public boolean checkConnection() {
	 boolean reconnected = false;
	 if (mDataSource == null)
	 {
	    return reconnected;
	 }
     try
     {
       // we're concerned with both the case of the returned connection being null, or closed.
       if (mConnection == null || mConnection.isClosed())
       {
        	 mConnection = mDataSource.getConnection();
        	 mConnection.setAutoCommit(true);
        	 reconnected = true;
       }
       else {
         if (mPsVerifyConnection == null)
         {
            // The verification statement is prepared once and reused across calls until an error
            // clears it.
            mPsVerifyConnection = getPS(VERIFY_CONNECTION_COMMAND);
         }
       	 // Running a small query is the only way here to detect a connection dropped by the server
       	 // while isClosed still reports false.
       	 mPsVerifyConnection.executeQuery(); // cause a hit against the backend to verify the connection is up
       }
     }
     catch (Exception ex)
     {
        // The cached statement belongs to the failed connection, so it is dropped and will be
        // prepared again on the new connection.
        mPsVerifyConnection = null;
        try {
        	mConnection = mDataSource.getConnection();
        	 mConnection.setAutoCommit(true);
        	reconnected = true;
        }
        catch (SQLException sex) {
          System.err.println("\nERROR: Connection to CWB database was lost and could not reconnect!\n");
          // Failing to reconnect ends the whole process with status -1, not just this operation.
          System.exit(-1);
         }
     }
     
     // The message is printed for both reconnect paths, including the first connect after a null
     // connection.
     if (reconnected == true) {
		System.err.println("\n*** CWB Database Connection was lost -- successfully reconnected ***\n");		
     }
     
     return reconnected;
  }
  
  //-----------------------------
  //  M E T H O D : closeConnection()
  //-----------------------------
  /**
   *  Close the connection.
   */
  public void closeConnection()
  {
    if(mConnection != null)
    {
      try
      {
        mConnection.close();
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
    }
  }


  //-----------------------------
  //  M E T H O D : getConnection()
  //-----------------------------
  /**
   *  @return The current Connection object.
   */
  public Connection getConnection()
  {
    return mConnection;
  }


  //-----------------------------
  //  M E T H O D : getResultSet()
  //-----------------------------
  /**
   *  @return The current ResultsSet object.
   */
  public ResultSet getResultSet()
  {
    return mResultSet;
  }


 
  //-----------------------------------
  //  M E T H O D : getPS()
  //-----------------------------------
  /**
   * Creates and returns a preparedStatement object for this SQL statement.
   * If an error occurs, return null for the PreparedStatement object.
   */
  public PreparedStatement getPS( String pSql )
  {
    PreparedStatement ps = null;

    if(mConnection != null)
    {
      try
      {
        // Returns null when there is no connection or preparation fails; callers must handle a
        // null statement.
        ps = mConnection.prepareStatement(pSql);
      }
      catch(SQLException pEx)
      {
         System.err.println("ERROR preparing statement for " + pSql);
         pEx.getMessage();
         try
         {
            if (ps != null)
            {
               ps.close();
            }
         }
           catch(SQLException se2)
         {
            // nothing we can do
         }
      }
    }
    
    return ps;
  }


  //-----------------------------------
  //  M E T H O D : closePS()
  //-----------------------------------
  /**
   * Closes a previously opened PreparedStatement object.
   */
  public void closePS( PreparedStatement pPS )
  {
    try
    {
      pPS.close();
    }
    catch(SQLException se)
    {
      se.printStackTrace();
    }
  }


  //-----------------------------------
  //  M E T H O D : select()
  //-----------------------------------
  /*
   *  Executes an SQL Select statement.
   */
  public void select( String pSql )
  {
    PreparedStatement ps = getPS(pSql);
    if (ps == null)
    {
      mResultSet = null;
      return;
    }

    // The statement is passed with no bind value, so the SQL must contain no parameter markers.
    preparedSelect(ps,TYPE_STRING,null);
    closePS(ps);
  }

  //-----------------------------------
  //  M E T H O D : update()
  //-----------------------------------
  /*
   *  Executes an SQL Update statement.
   */
  public int update( String pSql )
  {
    PreparedStatement ps = getPS(pSql);
    if (ps == null)
    {
      return 0;
    }
    int result = preparedUpdate(ps,TYPE_STRING,null);
    closePS(ps);
    return result;
  }

  //-----------------------------------
  //  M E T H O D : preparedSelect()
  //-----------------------------------
  /**
    * Send database command to server and return result
    */
  private void preparedSelect( PreparedStatement pPS, int pType, String pValue )
  {
    // The previous result set is cleared first so a failed query leaves getResultSet returning
    // null.
    mResultSet = null;

    try
    {
      if(pValue != null)
      {
        // An empty value is treated like null and no parameter is bound.
        if(pValue.length() > 0)
        {
          if(pType == TYPE_STRING)
          {
            pPS.setString(1,pValue);
          }
          else if(pType == TYPE_INTEGER)
          {
            // A value that is not a valid integer throws NumberFormatException, which is not
            // caught here.
            int newInt = Integer.parseInt(pValue);
            pPS.setInt(1,newInt);
          }
        }
      }
      ResultSet rs = pPS.executeQuery();
      CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
      crs.populate(rs);
      mResultSet = crs;
    }
    catch ( SQLException se )
    {
      se.printStackTrace();
    }
    finally
    {
      if (pPS != null)
      {
        try
        {
          // The statement is closed here before returning, which under JDBC also closes the query's
          // result set; its rows were copied into the stored result set first.
          pPS.close();
        }
        catch (SQLException ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

  //-----------------------------------
  //  M E T H O D : preparedUpdate()
  //-----------------------------------
  /**
    * Send database command to server and return result
    */
  private int preparedUpdate( PreparedStatement pPS, int pType, String pValue )
  {
    // Zero is returned both when no rows changed and when the update failed.
    int result = 0;
    try
    {
      if(pValue != null)
      {
        if(pValue.length() > 0)
        {
          if(pType == TYPE_STRING)
          {
            pPS.setString(1,pValue);
          }
          else if(pType == TYPE_INTEGER)
          {
              int newInt = Integer.parseInt(pValue);
              pPS.setInt(1,newInt);
          }
        }
      }
      result = pPS.executeUpdate();
    }
    catch ( SQLException se )
    {
      se.printStackTrace();
    }
    finally
    {
      if (pPS != null)
      {
        try
        {
          pPS.close();
        }
        catch (SQLException ex)
        {
          ex.printStackTrace();
        }
      }
    }
    return result;
  }


	//-----------------------------------
	//  M E T H O D : runSelectQuery()
	//-----------------------------------
	/**
    * Run a command against the database, adding the contents of the first column to
    * a Vector.
    */
	public Vector runSelectQuery( String pSql )
	{
		Vector result = new Vector();
		ResultSet rs=null;
		PreparedStatement ps=null;

		// Check connection to the database
		checkConnection();

		if(mConnection != null)
		{
			try
			{
				// create a new statement for each call
				ps = mConnection.prepareStatement(pSql);

				rs = ps.executeQuery(); // run the query
				
				if(rs != null)
				{
					while(rs.next())
					{
								// Only the first column of each row is collected, as strings; SQL
								// NULL values become null entries.
								String entry = rs.getString(1);
								result.add(entry);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// clean up before leaving
				try {
					if(rs != null) rs.close();
					if(ps != null) ps.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return result;
	}
	
	
	//-----------------------------------
	//  M E T H O D : runUpdateQuery()
	//-----------------------------------
	/**
	    * Run an update a command against the database 
	    */
	public int runUpdateQuery( String pSql )
	{
		int result=0;
		PreparedStatement ps = null;

		// Unlike runSelectQuery, the connection is not checked here before the update is issued.
		if(mConnection != null)
		{
			try
			{
				// create a new statement for each call
				ps = mConnection.prepareStatement(pSql);

				result = ps.executeUpdate(); // run the query
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// clean up before leaving
				try {
					if(ps != null) ps.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return result;
	}

     /**
     * Convert a String to a form which can be used in a SQL WHERE clause.
     * Roughly speaking, this means converting single quotes to doubled single
     * quotes.
     *
     * @param pString The String to be used in a SQL WHERE clause.
     */
	public static String fixQuotes(String pString)
	{
	  String fixedString = pString;

	  if (pString != null)
	    {
	      // Only a string containing a quote is rebuilt; otherwise the input is returned as is.
	      // Null becomes an empty string.
	      int quoteIndex = pString.indexOf('\'');
	      if (quoteIndex >= 0)
		{
		  int startIndex = 0;
		  int maxIndex = pString.length();
		  StringBuffer workArea = new StringBuffer(maxIndex + 5);
		  do
		    {
		      quoteIndex = pString.indexOf('\'', startIndex);
		      if (quoteIndex >= 0)
			{
			  // Copy including quote character
			  workArea.append(pString.substring(startIndex, ++quoteIndex));
			  workArea.append('\'');
			  startIndex = quoteIndex;
			}
		      else
			{
			  // Copy to end of string
			  workArea.append(pString.substring(startIndex, maxIndex));
			  startIndex = maxIndex;
			}
		    }
		  while (startIndex < maxIndex);
		  fixedString = workArea.toString();
		}
	    }
	  else
	    {
	      fixedString = "";
	    }
	  return fixedString;
	}

      /**
     * Takes a String that has been acquired from the Renrevia software and
     * removes any escape sequences for single quote characters.  In 
     * particular, '' => ' (i.e., doubled single quotes are compacted to
     * single quotes).
     */
	public static String unfixQuotes(String pString)
	{
	  String fixedString = pString;

	  if (pString != null)
	    {
	      int quoteIndex = pString.indexOf("''");
	      if (quoteIndex >= 0)
		{
		  int startIndex = 0;
		  int maxIndex = pString.length();
		  StringBuffer workArea = new StringBuffer(maxIndex);
		  do
		    {
		      quoteIndex = pString.indexOf("''", startIndex);
		      if (quoteIndex >= 0)
			{
			  // Copy including quote character
			  workArea.append(pString.substring(startIndex, ++quoteIndex));
			  startIndex = ++quoteIndex;
			}
		      else
			{
			  // Copy to end of string
			  workArea.append(pString.substring(startIndex, maxIndex));
			  startIndex = maxIndex;
			}
		    }
		  while (startIndex < maxIndex);
		  fixedString = workArea.toString();
		}
	    }
	  else
	    {
	      fixedString = "";
	    }
	  return fixedString;
	}
}

//[ END OF FILE ]
