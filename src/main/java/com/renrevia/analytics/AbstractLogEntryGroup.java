package com.renrevia.analytics;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.store.access.MessageWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An instance of this object is created for each transaction that requires
 * log message parsing.  When the client receives display data for a service
 * request it generates a unique identifier for the transaction.  This ID is
 * used to locate all log messages that are related to the request.  The log
 * is then processed to pull out data required for populating analytics tables.
 * This object is used to collect and translate the log data per the log entry
 * mapping file.
 * This class should not be used directly.
 */
abstract class AbstractLogEntryGroup implements Serializable, IAnalyticsConstants, ILogConstants
{
	private static final Key ALL_TABLE_DEFS = new Key("analytics.tableOrder");

	protected String transactionUUID;
	protected String priorTransactionUUID;
	protected String internalSessionId;
	protected boolean resolved;
	protected boolean processed;
	protected String hashFile;
	protected List tableDefs;

	/**
	 * Transient, so it is not carried across serialization and getRecords rebuilds it lazily as an
	 * empty map.
	 */
	protected transient Map insertRecords;

	/**
	 * Sets the prior transaction id that this one resets
	 */
	protected void setPriorTransactionUUID(UUID transId)
	{
		// A null UUID throws a NullPointerException here, while the String overload stores null as
		// given.
		this.priorTransactionUUID = transId.toString();
	}

	/**
	 * Sets the prior transaction id that this one resets
	 */
	protected void setPriorTransactionUUID(String transId)
	{
		this.priorTransactionUUID = transId;
	}

	/**
	 * Gets the prior transaction id that this one resets
	 */
	protected String getPriorTransactionUUID()
	{
		return this.priorTransactionUUID;
	}

	/**
	 * Sets the internal session id this transaction is related to
	 * NOTE: This is used for link group sessions
	 */
	protected void setInternalSessionId(String internalSessionId)
	{
		this.internalSessionId = internalSessionId;
	}

	/**
	 * Gets the internal session id this transaction is related to
	 * NOTE: This is used for link group sessions
	 */
	protected String getInternalSessionId()
	{
		return this.internalSessionId;
	}

	/**
	 * Basic constructor
	 * @param transId The transaction id for the log messages
	 */
	protected AbstractLogEntryGroup(UUID transId) throws Exception
	{
		// Chains to the private constructor first, so tableDefs is loaded from configuration
		// before the id is set.
		this();
		this.transactionUUID = transId.toString();
	}

	/**
	 * Basic constructor
	 * @param transId The transaction id for the log messages
	 */
	protected AbstractLogEntryGroup(String transId) throws Exception
	{
		this();
		this.transactionUUID = transId;
	}

	/**
	 * Reads the analytics table definitions from the configuration and stores it for
	 * later use.
	 */
	private AbstractLogEntryGroup() throws Exception
	{
		// Reads the configured table list once per group; findTableDef searches only this
		// snapshot.
		tableDefs = (List) Execution.context().config().get(ALL_TABLE_DEFS);
	}

	/**
	 * Returns the collected table records, keyed by table name.
	 */
	protected Map getRecords()
	{
		return insertRecords;
	}

	/**
	 * Returns a transaction UUID
	 */
	public String getTransactionUUID()
	{
		return this.transactionUUID;
	}

	/**
	 * Returns true if this transaction can be written as valid analytics data
	 */
	public boolean resolved()
	{
		return resolved;
	}

	/**
	 * Marks the transaction as good data which is allowed to be written to the analytics tables
	 */
	public void resolved(boolean resolved)
	{
		this.resolved = resolved;
	}

	/**
	 * Returns true if all applicable analytics data for this transaction
	 * has been written to the respective tables
	 */
	public boolean processed()
	{
		return processed;
	}

	/**
	 * Marks whether the analytics data has been written to the respective tables
	 */
	public void processed(boolean flag)
	{
		processed = flag;
	}

	/** Gets a read-only iterator of all log message in this transaction */
	abstract public Iterator iterator();

	/** Adds the processed log messages from another log entry group into this one */
	abstract public void add(AbstractLogEntryGroup other);

	/** Adds a log message to this log entry group */
	abstract public void add(Object newEntry);

	/**
	 * Returns the table record to fill for each destination of the given mapping.
	 * Insert-only destinations get a new record; the others reuse the latest record
	 * of their table, creating one if there is none yet.
	 */
	public List getRecords(LogEntryTableMap tableMap) throws AnalyticsConfigException
	{
		// The returned list is parallel to tableMap.getDestinations(): entry x is the record for
		// destination x, which processEntry relies on.
		ArrayList rc = new ArrayList();

		// Get the information about each table we need to update or insert into
		List destinations = tableMap.getDestinations();

		if (insertRecords == null)
		{
			insertRecords = new HashMap();
		}

		for (int x = 0; x < destinations.size(); x++)
		{
			LogEntryDestination dest = (LogEntryDestination) destinations.get(x);
			String targetTableName = dest.getTableDef().getTableName() ;
            TableRecord tableRecord = null;

			// mode(1) is the insert-only branch; each call appends a fresh record, so two messages
			// mapped this way give two rows for that table.
			if ( dest.mode(LogEntryDestination.NEW_ENTRY) )
			{
				// If this is an INSERT_ONLY, create a new entry for the table
				tableRecord = new TableRecord(dest.getTableDef());
                List<TableRecord> tableRecords = (List<TableRecord> ) insertRecords.get(targetTableName) ;
                if (tableRecords == null ){
                    tableRecords = new ArrayList<TableRecord>() ;
                    tableRecords.add(tableRecord) ;
                    insertRecords.put(targetTableName,tableRecords) ;
                } else {
                    tableRecords.add(tableRecord) ;
                }

			}
			else
			{
                List<TableRecord> tableRecords = (List<TableRecord> ) insertRecords.get(targetTableName) ;
                if (tableRecords == null ){
					tableRecord = new TableRecord(dest.getTableDef());
                    tableRecords = new ArrayList<TableRecord>() ;
                    tableRecords.add(tableRecord) ;
                    insertRecords.put(targetTableName,tableRecords) ;					
                } else {
                    // Non-insert destinations always fill the newest record of their table, so
                    // data from later messages merges into that row.
                    tableRecord = tableRecords.get(tableRecords.size()-1) ;
                }
			}

			// Every branch assigns a record, so this test never skips one and the size of rc
			// always equals the number of destinations.
			if (tableRecord != null)
			{
				rc.add(tableRecord);
			}
		}

		return rc;
	}

	/**
	 *	Searches the list of Table Definitions to return the TableDef Object for <code>tableName</code>
     * @throws Exception
	 */
	private TableDef findTableDef(String tableName) throws Exception
	{
		TableDef td = null ;
		for (int i = 0; i < tableDefs.size(); i++)
		{
			td = (TableDef) tableDefs.get(i);
			if(td.getTableName().equals(tableName)){
				return td ;
			}
		}
			
		// When no name matches, the last definition in the list is returned, not null, and null
		// only when the list is empty.
		return td ;
	}
	
	/**
	 * Updates the analytic table data by processing relevant entries for the transaction.
	 * This will process relevant log entries for the transaction to detect, if data should
	 * be inserted into the analytics tables and updates the collected table records with
	 * the data to be written.
	 */
	protected void processEntry(DataAccumulator dataAccumulator, LogEntryTableMap entryMappings, MessageWrapper entry, boolean recordExistsInDb) throws AnalyticsConfigException
	{
		// Get the arguments from the log message
		Object[] entryParms = entry.args;

		// Get the list of records we need to insert into
		List tableRecordList = getRecords(entryMappings);

		// Get table column information we need to insert data into
		List destList = entryMappings.getDestinations();

		// Checks to see that the TableMapping analytics configuration is valid
		if(tableRecordList.size() != destList.size()) {
			// A size mismatch means records and destinations can no longer be paired by index.
			throw new AnalyticsConfigException("INVALID_CONFIGURATION");
		}

		// Merge data into the appropriate table records
		for (int x = 0; x < tableRecordList.size(); x++)
		{

			// Get a record that we need to update
			TableRecord record = (TableRecord) tableRecordList.get(x);

			// Get the Insert Mapping for the change
			LogEntryDestination mapping = (LogEntryDestination) destList.get(x);

			// Get the list of columns to insert into
			List columnNames = mapping.getParams();

			// Get the Table Definition so we know column types
			TableDef def = record.getTableDef();

			// Log the details when the mapping and the log entry disagree on the number of params
			if (columnNames.size() != entryParms.length)
			{
				Execution.context().log().event(0, "DEBUG_MESSAGE", "Invalid table definition: " + def.getTableName());
				Execution.context().log().event(0, "DEBUG_MESSAGE", "Destination params for table: " + mapping.getTableDef().getTableName());
				Execution.context().log().event(0, "DEBUG_MESSAGE", "            param count: " + columnNames.size());
				Execution.context().log().event(0, "DEBUG_MESSAGE", "Entry params for entry: " + entry.msg.code);
				Execution.context().log().event(0, "DEBUG_MESSAGE", "            param count: " + entryParms.length);
			}

			// Attach the parents when the record doesn't have all of its table's parents yet
			if (record.getParents().size() != def.getParents().size())
			{
				// Iterate over the list of parents and assign the correct
				// parent object.
				List parentlist = def.getParents();

                for (int y = 0; y < parentlist.size(); y++)
                {
                    String parentTableName = (String) parentlist.get(y);

                    // A parent table with no record yet gets one created here, flagged with
                    // recordExistsInDb, and the newest record of that table is used as the parent.
                    List<TableRecord> parentRecords = (List<TableRecord> ) insertRecords.get(parentTableName) ;
                    if (parentRecords == null ){
                        TableDef parentTableDef ;
                        try {
                            parentTableDef = findTableDef(parentTableName) ;
                        }	catch (Exception ex) {
                            throw new AnalyticsConfigException(ex);
                        }
                        TableRecord tableRecord = new TableRecord(parentTableDef) ;
                        tableRecord.setRecordExistsInDb(recordExistsInDb) ;
                        parentRecords = new ArrayList<TableRecord>() ;
                        parentRecords.add(tableRecord) ;
                        insertRecords.put(parentTableName,parentRecords) ;

                    }
                    TableRecord parent = parentRecords.get(parentRecords.size()-1) ;
                    record.addParent(parent) ;

                }
                // Checked again after attaching, since the record may already have held some
                // parents before the loop added all of them.
                if (record.getParents().size() != def.getParents().size())
                {
                    throw new AnalyticsConfigException("ANALYTICS_MISMATCHED_PARENT_COUNT", new Object[]{def.getTableName()});
                }
			}

			// Walk over the map and assign the values to the correct column.
			// this uses the map so only valid columns will be updated or inserted.
			for (int y = 0; y < columnNames.size(); y++)
			{
				// Columns are matched to message arguments by position: column y takes
				// entryParms[y].
				String columnName = (String) columnNames.get(y);
				// Ignore entries mapped as "null", and arguments the log holds no value for
				if (columnName.equalsIgnoreCase("null") == false && y < entryParms.length && entryParms[y] != null)
				{
					// Update the insert value in the table record
					record.addData(this.insertRecords, entry.msg.code, columnName, entryParms[y].toString());
				}
			}
		}
	}

	/**
	 * Returns the name of file found in the hash folder location that contains the hash for this transaction
	 */
	public String hashFile()
	{
		// Computed once and cached; the transaction id is expected not to change after
		// construction.
		if (hashFile == null)
		{
			// The file path is the transaction UUID with each '-' turned into a '/'
			hashFile = AbstractLogEntryGroup.buildHashFileName(this.transactionUUID);
		}

		return hashFile;
	}

	/**
	 * Returns a name of file to be used in the hash folder location that contains the hash for this transaction
	 */
	public static String buildHashFileName(String uuid)
	{
		String rc = new String(uuid);
		// Example: "a1b2-c3d4" becomes "a1b2/c3d4", so each part of the UUID becomes one directory
		// level.
		rc = rc.replace('-', '/');
		return rc;
	}
}
