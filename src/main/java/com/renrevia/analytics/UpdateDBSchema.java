/*
 * Brings a database schema up to the version described by a bundled XML descriptor by running SQL
 * scripts from the classpath. The static entry points name a datasource key, script type, schema
 * and version table. The constructor then reads the target version and script list from the
 * descriptor and the current version from the table, and getUpdateFiles picks and sorts the
 * scripts between the two. applyUpdates runs them in order, recording each version after its
 * script succeeds and stopping at the first failure. updateSchema and anyUpdates log and swallow
 * the NullPointerException raised when the descriptor or its nodes are missing.
 */
package com.renrevia.analytics;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.util.sql.DBInterface;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class UpdateDBSchema implements ILogConstants, IAnalyticsConstants
{
	private static InfoCollector ic = new InfoCollector();
    /**
     * Target version pair read from the descriptor's analytics_version element; the database
     * counts as current once its pair is not below this one.
     */
    private int 	product_version;
    private int     product_patch_number;

    private String 	updateFilePath;  // path to folder containing update SQL files
    /**
     * File names listed in the descriptor for this type, schema and prefix, in descriptor order;
     * null when the descriptor has no such list, which getUpdateFiles treats as nothing to apply.
     */
    private String[] updateFileNames;
    /**
     * Together with DBPatchNumber, read from versionTable once during construction; getUpdateFiles
     * compares this pair with the product pair to pick scripts.
     */
    private int 	DBVersion; 			// major Version
    private int 	DBPatchNumber;
    /**
     * Datasource configuration key, looked up again when scripts run and copied into each selected
     * UpdateFile.
     */
    private String 	dsConfigEntry;
    private String 	versionTable;
    private Node 	analyticsInfoNode;

    /**
     * All state is built here, so the database version is queried once and later calls work from
     * that snapshot; a descriptor that fails to parse is only logged, leaving analyticsInfoNode
     * null so the lookups below throw NullPointerException to the caller.
     */
    public UpdateDBSchema( String dsConfigEntry, String versionTable, String type, String schema, String prefix) throws ConfigException
    {
    	int[] product_version_info = new int[4];
	    int[] versionInfo = new int[2];

    	this.dsConfigEntry = dsConfigEntry;
    	
    	String filePath = "/com/renrevia/util/sql/updateScripts/AnalyticsVersion.xml";

        try 
        {
            NodeBuilder nb = new NodeBuilder(); 
			
			// getResource returns null for a missing descriptor, so openStream then throws a
			// NullPointerException that none of the catches below handle.
			this.analyticsInfoNode = (Node)nb.process(UpdateDBSchema.class.getResource(filePath).openStream());		
        }
        catch (MalformedURLException e) 
        {
			Execution.context().log().event(0, "SQL_INFO", "Can't build a node from the file:" + filePath);		
        }
        catch (NodeBuilderException e)
        {
			Execution.context().log().event(0, "SQL_INFO", "Can't build a node from the file:" + filePath);
        }
        catch (IOException e)
        {
			Execution.context().log().event(0, "SQL_INFO", "Can't open the file:" + filePath);
        }
    	
        // Classpath folder for the scripts, e.g. type search, schema ods and prefix mssql give
        // .../updateScripts/search/ods/mssql/; each file name is appended to it unchanged.
        updateFilePath = "/com/renrevia/util/sql/updateScripts/" +  type + "/" + schema + "/" + prefix + "/";     
    	updateFileNames = getUpdateFileNames(this.analyticsInfoNode, type, schema, prefix); 

        // Must be assigned before getDBVersionINfo below, which builds its query from this field.
        this.versionTable = versionTable;

        getProductVersionInfo(this.analyticsInfoNode, product_version_info, type, schema, prefix);
        product_version 	= product_version_info[0];
        product_patch_number= product_version_info[1];   

        // As an instance method called from the constructor, an override of getDBVersionINfo in a
        // subclass runs here before the subclass constructor body, which test() relies on.
        getDBVersionINfo (dsConfigEntry, versionInfo);
        DBVersion = versionInfo[0];
        DBPatchNumber = versionInfo[1];   

        Execution.context().log().event( " product_version = " + product_version + " DBVersion = " + DBVersion + " DBPatchNumber = " + DBPatchNumber); 
     }


    /**
     * Fills slots 0 and 1 from the texts of analytics_version/product_version and patch_number;
     * type, schema and prefix do not affect the lookup, so every schema shares one target version.
     * Text is parsed as long and narrowed to int, and non-numeric text throws
     * NumberFormatException.
     */
    private static void getProductVersionInfo(Node analyticsInfoNode, int[] product_version_info, String type, String schema, String prefix)
    {
        Node productVersion = analyticsInfoNode.child("analytics_version").child("product_version");
        Node patchNumber = analyticsInfoNode.child("analytics_version").child("patch_number");

        product_version_info[0] =(int) Long.parseLong(productVersion.getText());

        product_version_info[1] = (int)Long.parseLong(patchNumber.getText());

    }

    /**
     * Checks the search ODS and metadata schemas on the main analytics datasource and returns
     * "ods" and/or "metadata" for those with pending scripts, or an empty Vector when neither has
     * any.
     */
    public static Vector anySearchAnalyticsUpdates() throws RenreviaException, SQLException
    {
    	Vector updates = new Vector();
    	if ( anyUpdates("analytics.datasource","search","ods", "REP_ODS_VERSION") )	
    	{
    		updates.add("ods");
    	}	
    	if ( anyUpdates("analytics.datasource","search","meta", "MS_MD_VERSION") )	
    	{
    		updates.add("metadata");
    	}	
    	return updates;
    }
    
	/**
	 * Like anySearchAnalyticsUpdates, but for the ODS schema on the main and the archive
	 * datasource, which share the REP_ODS_VERSION table name and the search/ods scripts; returns
	 * "ods" and/or "odsarchive".
	 */
	public static Vector anySearchArchiveUpdates() throws RenreviaException, SQLException
	{
	  Vector updates = new Vector();
	  if ( anyUpdates("analytics.datasource","search","ods", "REP_ODS_VERSION") )	
	  {
		updates.add("ods");
	  }	
	  if ( anyUpdates("analytics.archive-datasource","search","ods", "REP_ODS_VERSION") )	
	  {
		updates.add("odsarchive");
	  }	
	  return updates;
	}
    
    
    /**
     * Each update method below fixes one datasource key, script type, schema and version table and
     * delegates to updateSchema; the schema also serves as the script folder segment.
     */
    public static void updateSearchODS() throws RenreviaException, SQLException
            {
                updateSchema("analytics.datasource","search","ods", "REP_ODS_VERSION");
            }


	public static void updateSearchArchiveODS() throws RenreviaException, SQLException
	{
	  updateSchema("analytics.archive-datasource","search","ods", "REP_ODS_VERSION");
	}

	/**
	 * The log store uses type search with schema log, so its scripts live under
	 * updateScripts/search/log and its version is kept in LOG_DB_VERSION.
	 */
	public static void updateLogODS() throws RenreviaException, SQLException
	{
	  updateSchema("logStore.datasource","search","log", "LOG_DB_VERSION");	
	}    

    public static void updateSearchMeta() throws RenreviaException, SQLException
            {
                updateSchema("analytics.datasource","search","meta", "MS_MD_VERSION");
            }    


    public static void updateIMOLTP_OPER() throws RenreviaException, SQLException
            {
                updateSchema("info-manager.datasource","im","oltp" ,  "REP_OPER_VERSION");
            }

    /**
     * Returns "ods", "star" and/or "oltp_oper" for the IM schemas with pending scripts; the oltp
     * check goes to the info-manager datasource rather than the analytics one.
     */
    public static Vector anyIMAnalyticsUpdates() throws RenreviaException, SQLException
             {
                Vector updates = new Vector();
                if ( anyUpdates("analytics.datasource","im","ods", "rep_im_ods_version") )      
                {
                        updates.add("ods");
                }
                if ( anyUpdates("analytics.datasource","im","star", "ms_im_star_version") )      
                {
                        updates.add("star");
                }
                if ( anyUpdates("info-manager.datasource","im","oltp", "REP_OPER_VERSION") )    
                {
                        updates.add("oltp_oper");
                }
                Execution.context().log().event("anyIMAnalyticsUpdates: updates.size() = " + updates.size() );

                return updates;
            }


    public static void updateIMODS() throws RenreviaException, SQLException
    {
        updateSchema("analytics.datasource","im","ods", "rep_im_ods_version");
    }

    public static void updateIMStar() throws RenreviaException, SQLException
    {
        updateSchema("analytics.datasource","im","star",  "ms_im_star_version");
    }


	/**
	 * Looks up the datasource, builds an UpdateDBSchema for its resource prefix and applies
	 * pending scripts, logging whether none were needed, all succeeded or one failed. The outcome
	 * is reported only through the log; a NullPointerException is logged and swallowed, while SQL
	 * and configuration errors propagate.
	 */
	private static void updateSchema(String dsConfigEntry, String type, String schema, String versionTable, boolean analytics) throws RenreviaException, SQLException
	{
		Datasource ds = (Datasource)Execution.context().config().get(new Key(dsConfigEntry));
        Execution.context().log().event("updateSchema: versionTable = " + versionTable	+ " schema = " + schema);
		Execution.context().log().event(2, "SQL_INFO", "Attempting to update " +type+ " analytics "+schema + " schema");

        try
        {	
                // The datasource's resource prefix selects both the script folder and the
                // descriptor's file list; an unconfigured datasource makes this call throw the
                // NullPointerException caught below.
                String prefix = ds.getResourcePrefix(); 

                UpdateDBSchema update = new UpdateDBSchema(dsConfigEntry, versionTable, type, schema,  prefix);

                if (!update.anyUpdatesNeeded())
                {
                        Execution.context().log().event(2, "SQL_INFO", "No Updates are available for " + type + " analytics "+schema + " schema");
                }
                else
                {
                        Execution.context().log().event(2, "SQL_INFO", "Attempt to apply update scripts for " + type + " analytics "+schema+" schema");
                        // applyUpdates stops at the first failing script, so false here means
                        // later scripts were not attempted and the version table ends at the last
                        // script that succeeded.
                        if ( update.applyUpdates() )
                        {
                                Execution.context().log().event(2, "SQL_INFO", "Finished applying update scripts for " + type + " analytics "+schema+" schema");
                        }
                        else
                        {
                                Execution.context().log().event(2, "SQL_INFO", "Failed to apply update scripts for " + type + " analytics "+schema+" schema");
                        }
                }
        }
        catch (NullPointerException e)
        {
                 Execution.context().log().event(0, "SQL_INFO", "Can't find the standard version folder\n ");
                 e.printStackTrace();
        }
	}
	
	/**
	 * Overload used by every public update method; it passes true for the flag.
	 */
	private static void updateSchema(String dsConfigEntry, String type, String schema, String versionTable) throws RenreviaException, SQLException
	{
		
		updateSchema(dsConfigEntry, type, schema, versionTable, true);
	}


    /**
     * Collects the text of each child of updatefiles/type/schema/prefix in descriptor order. A
     * missing step on that path, or a null analyticsInfoNode, surfaces as a NullPointerException
     * that is caught and logged, and null is returned; an empty child list gives an empty array.
     */
    private static String[] getUpdateFileNames(Node analyticsInfoNode, String type, String schema, String prefix)
    {
        List updateFilesNode = null;
        String[] updateFileNames = null;

        try
        {

        	updateFilesNode = analyticsInfoNode.child("updatefiles").child(type).child(schema).child(prefix).getChildren();

        }
        catch (NullPointerException e)
        {
			Execution.context().log().event(2, "SQL_INFO", "No available update files for " + type + " " + schema + "...");
        }

        if (updateFilesNode != null)
        {
        	updateFileNames = new String[updateFilesNode.size()];

         	for (int i = 0; i < updateFilesNode.size(); i++)
         	{
         		Node fileNode = (Node)updateFilesNode.get(i);
         		updateFileNames[i] = fileNode.getText();

            }
      	 }

      	 return updateFileNames;
    }

    /**
     * Returns false without querying when the datasource key yields no datasource, and also when a
     * NullPointerException arises from missing descriptor nodes; otherwise reports whether
     * getUpdateFiles selects any script.
     */
    private static boolean anyUpdates(String dsConfigEntry,  String type, String schema, String versionTable) throws RenreviaException, SQLException
    {
            // Check first if the datasource is available
            Datasource ds = (Datasource)Execution.context().config().get(new Key(dsConfigEntry));
            if (ds == null)
            {
                    // Do not attempt to check for updates if the datasource is not available
                    return false;
            }

            String prefix = ds.getResourcePrefix();

            try
            {
                    UpdateDBSchema update = new UpdateDBSchema(dsConfigEntry, versionTable, type, schema,  prefix);
                    boolean anyUpdates = update.anyUpdatesNeeded();

                    Execution.context().log().event("anyUpdates: returning " + anyUpdates + " for " + versionTable);
                    return anyUpdates;
            }
            catch (NullPointerException e)
            {
                    Execution.context().log().event(1,"SQL_EXCEPTION", "Can not find the update folder.");
                    e.printStackTrace();
            }
            Execution.context().log().event("anyUpdates: returning false");
            return false;
    }

    /**
     * Writes the version into versionInfo as {major, patch}. The default "200000" is used when the
     * version table does not exist yet or has no row, so "200000" becomes {2000, 0}. Any other
     * failure of the query throws RenreviaRuntimeException.
     */
    public void getDBVersionINfo(String dsConfigEntry, int[] versionInfo) throws ConfigException
    {
    	// This DBHelper serves only the version query and is closed in the finally block whatever
    	// the outcome.
    	Datasource ds = (Datasource)Execution.context().config().get(new Key(dsConfigEntry));
		DBHelper helper = new DBHelper(true, ds, "Schema");
        String version = "200000";
        ResultSet rs = null;

        PreparedStatement	statement	= null;

        // max(version) takes the highest recorded value, so every row added by insertNewVersion
        // advances the result regardless of insert order.
        String	selectQuery =	"select max(version) from "+versionTable;

        try
        {
            Execution.context().log().event(3, "ANALYTICS_GETTING_MAX_VERSION");
            statement =   helper.getStatement(selectQuery);

            long startTime = System.currentTimeMillis();
            rs = statement.executeQuery();
            helper.printTime(selectQuery.toString(), startTime, System.currentTimeMillis());
            if (rs.next())
            {
	            // The integer is turned back into text so getVersionInfo can split it by position,
	            // e.g. 201503 becomes "201503" and then {2015, 3}.
	            version = "" + rs.getInt(1);
            }
            rs.close();
            rs = null;
        }
        catch (SQLException sqlex)
        {
            // a missing version table (SQL state class 42) leaves the default version in place;
            // any other failure stops here instead of reading as that old version
            if (sqlex.getSQLState() == null || !sqlex.getSQLState().startsWith("42"))
                throw new RenreviaRuntimeException(sqlex);
        }
        finally
        {
            // Close failures are swallowed so they neither replace a RenreviaRuntimeException nor
            // stop the version from being returned.
            try
            {
                if (rs != null)
                    rs.close();
                if (statement != null)
                    statement.close();

                helper.close();
            } catch (Exception ex) {}
        }

        Execution.context().log().event(2, "SQL_INFO", selectQuery + " Current Database Version = " + version);
        // max over an empty table yields SQL NULL, which getInt reports as 0; this maps that case
        // to the default.
        if (version.equals("0"))
        	version = "200000";
        	
        getVersionInfo(version, versionInfo);
    }
	/**
	 * Get the version from the Schema
	 */
	public static String getDBVersionINfo(String dsConfigEntry, String OdsVersionTable) throws ConfigException
	{
		// Unlike the instance method, every configuration or SQL failure, including a refused
		// connection, is logged and recorded and the default "200000" is returned; an empty table
		// comes back as "0" because no mapping to the default is applied here.
		String version = "200000";
        Datasource ds = null;
		ResultSet rs = null;
		PreparedStatement	statement	= null;
                DBHelper helper=null;
        try
        {
			ds = (Datasource)Execution.context().config().get(new Key(dsConfigEntry));
                         helper = new DBHelper(true, ds, "Schema");
			String	selectQuery	=	"select max(version) from "+OdsVersionTable;
			Execution.context().log().event(3, "ANALYTICS_GETTING_MAX_VERSION");
			statement = helper.getStatement(selectQuery);
			rs = statement.executeQuery();
			if (rs.next())
				version = "" + rs.getInt(1);
             Execution.context().log().event("UpdateDBSchema.getDBVersionINfo: statement = " + selectQuery + " version = " + version);
			rs.close();
			rs	= null;
		}
        catch(ConfigException ce)
        {
            Execution.context().log().event("ATTENTION:ODS datasource configuration error,please config it in the admin.jsp analytics item.");
            ic.updateInfoFile("ODS Schema",ce.toString(),"ODS datasource configuration error,please config it in the admin.jsp analytics item.");
            Execution.context().log().event(1, "SA_Schema", "ODS datasource configuration error");
        }
		catch(SQLException sqlex)
		{
			Execution.context().log().event("ATTENTION:No ODS version table found,please use [scheduler run DBInterface -r ods] to create ODS Schema.");
            ic.updateInfoFile("ODS Schema",sqlex.toString(),"Use [scheduler run DBInterface -r ods] to create ODS Schema.");
			Execution.context().log().event(1, "SA_Schema", "No ODS version table found or connection failed.");
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (statement != null)
					statement.close();
                 // When the datasource lookup failed, helper is still null here and the resulting
                 // exception is absorbed by the empty catch.
                 helper.close();
			} catch(Exception ex)
			{}
		}

		return version;
	}

    /**
     * Splits by position into {major, patch}: the first four characters are the major version and
     * the rest the patch, e.g. "201503" gives {2015, 3} and "800300" gives {8003, 0}. Four or five
     * characters keep patch 0, so a fifth digit is dropped; fewer than four characters or
     * non-digits throw.
     */
    protected void getVersionInfo(String version, int[] versionInfo)
        {
            Execution.context().log().event("ATTENTION:ODS Version: " + version ,"UpdateDBSchema");
            if (version.length() < 6)
            {
                    versionInfo[0] = Integer.parseInt(version.substring(0,4));
                    versionInfo[1] = 0;
            }
            else
            {
                    // four digit version followed by a two digit patch number
                    versionInfo[0] = Integer.parseInt(version.substring(0,4));
                    versionInfo[1] = Integer.parseInt(version.substring(4));
            }
        }

    /**
     * Runs the selected scripts in ascending order and returns false as soon as one fails,
     * skipping the rest. The helper is opened only when there is work and is committed and closed
     * in finally even if a script throws; each version row is committed separately by
     * insertNewVersion.
     */
    public boolean applyUpdates() throws ConfigException, SQLException, RenreviaException
    {
            Datasource ds = null;
            DBHelper helper = null;
            boolean 	success	= true;
            try
            {
                        ds = (Datasource)Execution.context().config().get(new Key(dsConfigEntry) );
			// The list is derived from the version pair read at construction, so the database
			// version is not reread between scripts.
			List list = getUpdateFiles();
			if(list.size() > 0)
			{
				helper = new DBHelper(true, ds, "Schema");
			}
			UpdateFile file = null;
			for(int i=0;i < list.size() && success;i++)
			{
				file = (UpdateFile)list.get(i);
                                System.out.println("Found a file: " + file.fileName);
				success = applyUpdate(file, helper);
			}
            }
            finally
            {
                if(helper != null)
                {
                    helper.commit();
                    try
                    {
                        helper.close();
                    }catch(Exception e)
                    {

                    }
                }
            }
            return success;
    }

    /**
     * False when the descriptor lists no files or the database is already at or beyond the product
     * version pair.
     */
    public boolean anyUpdatesNeeded()
    {
            return (getUpdateFiles().size() > 0);
    }

    /**
     * Returns the scripts to run sorted by version then patch, or an empty list when the database
     * pair is not below the product pair. A name must be 15 or 19 characters long: characters 7 to
     * 10 hold the four-digit version and, for 19 characters, 13 and 14 the patch, otherwise patch
     * 0. Other lengths are skipped, and non-digits in those positions throw NumberFormatException.
     */
    public List getUpdateFiles()
    {
            List results = new ArrayList();

            if( (DBVersion < product_version) ||
                (DBVersion == product_version && DBPatchNumber < product_patch_number))
            {
                if(updateFileNames == null || updateFileNames.length == 0)
                {
                        return results;
                }

                for(int i = 0; i < updateFileNames.length; i++)
                {
                    String updateFileName = updateFileNames[i];

                    //Make sure file is of a correct format

                    if(updateFileName.length() == 15 || updateFileName.length() == 19 )
                    {
                        int versionNo = Integer.parseInt(updateFileName.substring(7,11));
                        int patchNumber = 0;
                        if(updateFileName.length() == 19 )
                        {
                            patchNumber = Integer.parseInt(updateFileName.substring(13,15));
                        }
                        UpdateFile updateFile = new UpdateFile();
                        updateFile.filePath = updateFilePath;
                        updateFile.fileName = updateFileName;

                        // Same major version: only patches after the database's and up to the
                        // product's, e.g. database 2015/01 and product 2015/03 select patches 2
                        // and 3 of 2015.
                        if(  DBVersion == product_version  )
                        {


                                    if(versionNo == DBVersion && patchNumber > DBPatchNumber && patchNumber <= product_patch_number)
                                    {

                                       updateFile.versionNumber = versionNo;
                                       updateFile.patchNumber = patchNumber;
                                       updateFile.dsConfigEntry = dsConfigEntry;
                                       updateFile.versionTable = versionTable;
                                       results.add(updateFile) ;
                                    }

                        }
                        else
                        {

                            // Different major versions: later patches of the database version,
                            // every file of a version in between, and product-version patches up
                            // to the product patch; e.g. database 2014/02 and product 2016/01
                            // select 2014/03, any 2015 file, 2016/00 and 2016/01, but not 2016/02
                            // or any 2017 file.
                            if( (versionNo == DBVersion && patchNumber > DBPatchNumber) ||
                                (versionNo > DBVersion && versionNo < product_version) ||
                                (versionNo == product_version && patchNumber <= product_patch_number) )
                            {

                               updateFile.versionNumber = versionNo;
                               updateFile.patchNumber = patchNumber;
                               updateFile.dsConfigEntry = dsConfigEntry;
                               updateFile.versionTable = versionTable;
                               results.add(updateFile) ;
                            }


                        }
                    }

                }

                // Sorting by UpdateFile.compareTo sets the application order, so the order of
                // names in the descriptor does not matter.
                Collections.sort(results);

            }


            return results;

    }

    /**
     * Reads the script, runs it through DBInterface on a new connection from the datasource and,
     * only on success, records the version. The recorded value is versionNumber followed by a
     * two-digit patch, e.g. 2015 and 3 give 201503, the form getVersionInfo splits again.
     */
    public boolean applyUpdate( UpdateFile updateFile, DBHelper helper) throws ConfigException, SQLException, RenreviaException
    {
        boolean success = false;

        String dbVersion = updateFile.versionNumber + (updateFile.patchNumber < 10 ? "0"+updateFile.patchNumber : ""+updateFile.patchNumber);

        Execution.context().log().event(2, "SQL_INFO", "Applying update " + updateFile.filePath + updateFile.fileName);
        Datasource ds = (Datasource)Execution.context().config().get(new Key(updateFile.dsConfigEntry));

        String content = null;

        try
        {
            // A read failure is logged and leaves content null.
            content = readResource(updateFile.filePath + updateFile.fileName);
        }
        catch(IOException e)
        {
            Execution.context().log().event(0, "Exception getting update file content " +updateFile.fileName +"\n");
            e.printStackTrace();
        }

        if ( DBInterface.executeQueryResource (ds, ds.getConnection(), content, false) )
        {
            Execution.context().log().event(2, "SQL_INFO", "Inserting new Version " + dbVersion + " To version Table " + updateFile.versionTable);
            insertNewVersion(helper, Integer.parseInt(dbVersion), updateFile.versionTable, updateFile.filePath + updateFile.fileName, ds);
            success = true;
        }
        else
        {
                Execution.context().log().event(2, "SQL_INFO", "Exception occured performing the update");
                success = false;
        }

        return success;

    }

        /**
         * Inserts one row of version and script path on a connection of its own and commits it at
         * once, so each successful script stays recorded even if a later one fails. The statement
         * and connection are closed before a row count other than one is logged and raised as
         * SQLException.
         */
        private void insertNewVersion(DBHelper helper, int versionNumber, String versionTable, String filePath, Datasource ds) throws SQLException
        {
            PreparedStatement	statement	= null;
            Connection connection = null;
            String		insertQuery	=	"insert into " + versionTable +" (version, upgradeFile) values (? , ?)";

            Execution.context().log().event(3, "ANALYTICS_INSERING_NEW_VERSION");

            connection =   ds.getConnection();

            statement	=	connection.prepareStatement(insertQuery);

            statement.setInt(1, versionNumber );
            statement.setString(2, filePath);
            System.currentTimeMillis();

            int	rowCount	=	statement.executeUpdate();

            connection.commit();

            if (statement != null) 	statement.close();
            if(connection != null)  connection.close();

            if (rowCount != 1)
            {
                Execution.context().log().event(0, "ANALYTICS_INSERT_ERROR",insertQuery);

                throw new SQLException("ANALYTICS_INSERT_ERROR");
            }

            Execution.context().log().event(2, "SQL_INFO", "Inserting Database Version " + versionNumber);
        }

    /**
     * Manual check: a local subclass pins the database version to "800300", i.e. {8003, 0}, then
     * lists and applies the search star scripts for the mssql prefix and afterwards runs four
     * public update methods against the configured datasources.
     */
    public static void test() throws Exception
    {
        class UpdateDBSchemaEx extends UpdateDBSchema
        {
            public UpdateDBSchemaEx(String ds,  String verstionTable, String type, String schema, String prefix) throws ConfigException
            {
                super(ds, verstionTable,  type,schema, prefix);
            }

            /**
             * Replaces the database query; since the base constructor calls this method, the fixed
             * pair is set before getUpdateFiles runs.
             */
            public void getDBVersionINfo(String ds, int[] versionInfo) throws ConfigException
            {
                getVersionInfo("800300",versionInfo);
                Execution.context().log().event("DB Version " + versionInfo[0] + " DBPatch Number " + versionInfo[1]);
            }

            /**
             * Taking one argument, this overloads rather than overrides applyUpdate(UpdateFile,
             * DBHelper), so applyUpdates below still calls the base method.
             */
            public void applyUpdate(UpdateFile updateFile)
            {
                    String dbVersion = updateFile.versionNumber + (updateFile.patchNumber < 10 ? "0"+updateFile.patchNumber : ""+updateFile.patchNumber);
                    Execution.context().log().event("Applying update " + updateFile.fileName);
                    Execution.context().log().event("Inserting new Version " + dbVersion + " To version Table " + updateFile.versionTable);
            }



        }

        UpdateDBSchemaEx test = new UpdateDBSchemaEx("analytics.datasource", "ms_star_version","search","star", "mssql");

        List list =  test.getUpdateFiles();
        Execution.context().log().event("Upgrade Files");

        for(int i=0; i < list.size(); i++)
        {
            UpdateFile file = (UpdateFile)list.get(i);
            Execution.context().log().event("file = " + file);
        }

        test.applyUpdates();


        Execution.context().log().event("Any patches needed " + test.anyUpdatesNeeded());
        updateSearchODS();
        updateSearchMeta();
        updateIMODS();
        updateIMStar();

    }

    /**
     * Reads a classpath resource as UTF-8 into one string: each line is followed by a newline, and
     * each line after the first is also preceded by a space. A missing resource becomes
     * FileNotFoundException; a read error partway is logged and the text read so far is returned.
     */
    public static String readResource(String resourceName) throws FileNotFoundException
    {
    	StringBuffer buffer = null;
    	String line = null;
    	BufferedReader br = null;

        Execution.context().log().event("SQL_INFO", "Attempting to extract resource "+resourceName);
        try
        {
        	Execution.context().log().event("SQL_INFO", "About to read file: "+resourceName);
            // getResourceAsStream returns null for a missing resource, which makes the reader
            // constructor throw and lands in the catch below.
            br = new BufferedReader(new InputStreamReader(UpdateDBSchema.class.getResourceAsStream(resourceName), "UTF-8"));
        }
        catch(Exception ex)
        {
             Execution.context().log().event(0, "SQL_INFO", "Unable to locate resource " + resourceName);
             Execution.context().log().event(0, "SQL_EXCEPTION", ex);
             throw new FileNotFoundException("resource: " + resourceName);
        }

        try
        {
	        while ( (line = br.readLine() ) != null )
        	{
            	if (buffer==null)
                	buffer = (new StringBuffer(line)).append("\n");
            	else
                	buffer.append(" ").append(line).append("\n");
        	}
        	br.close();
        }
        catch(Exception ex)
        {
			Execution.context().log().event(0, "SQL_INFO", "Unable to read resource " + resourceName);
			Execution.context().log().event(0, "SQL_EXCEPTION", ex);
        }

        Execution.context().log().event("SQL_INFO", "script to execute: "+buffer.toString() );
        return buffer.toString();
    }

    /**
     * Runs test().
     */
    public static void main(String[] args) throws Exception
    {
        test();
    }

}
