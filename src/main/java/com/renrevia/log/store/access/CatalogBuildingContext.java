/*
 * Keeps the state for one session of loading log files into a catalog. SQL texts are mapped by
 * integer code and run through a CatalogDBHelper over the log set's datasource. String tables for
 * five types are read from, and appended to, "<type>.dat" files in a catalog directory. Success
 * and failure counters drive progress messages, a capped map holds open per-file link streams, and
 * a values cache is keyed by key, module and time range. The constructor registers SQL (not for
 * ETL sets) and then reads the string tables; close() closes every stream, resets counters and
 * closes the helper.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.Execution;
import com.renrevia.log.LogEvents;
import com.renrevia.log.LogStore;
import com.renrevia.log.store.LogStoreException;
import com.renrevia.log.store.StoreUtils;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableRWImpl;
import com.renrevia.util.sql.DBInterface;
import com.renrevia.util.sql.Datasource;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectIntHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * CatalogBuildingContext
 * Holds all the catalog building context info needed for each file processing session.
 *
 */
public class CatalogBuildingContext extends LogStoreContext {
	
	static {
		new String("$Id: CatalogBuildingContext.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}
	
	private String prefix = "LOG_";

	/**
	 * Stays null for ETL sets; every commit, rollback, statement and execute call is passed to it.
	 */
	private CatalogDBHelper helper;
	
	private String			set_uuid;

	/**
	 * clear() resets the event, parent, key and file counters, while the restart, close, delegate
	 * and receive counters keep counting across close().
	 */
	private int		 totalEventSuccess,  
					 totalEventFailed,
					 totalEventRestartSuccess,  
					 totalEventRestartFailed,
					 totalEventKeySuccess , totalEventKeyFailed, totalFilesSuccess, totalFilesFailed,
					 totalEventParentSuccess, totalEventParentFailed, 
					 totalEventCloseSuccess, totalEventCloseFailed, 
					 totalEventDelegateSuccess, totalEventDelegateFailed, 
					 totalEventReceiveSuccess,totalEventReceiveFailed ;
	
	protected long startTime;
	protected String instanceName;
	protected File logDir;
	protected boolean isExternal = false;
	boolean buildingCatalog = false;
	int logSetType;
	
	/**
	 * Cap on fileToLinkDos entries; once it is reached, putDOSForFile closes and drops one other
	 * stream before adding.
	 */
	public static final int MAX_LINK_FILE_HANDLES = 10;
	
	/**
	 * Entries are added by addValuestoCache and removed only by clearValuesCache, so the map grows
	 * for the life of the context otherwise.
	 */
	protected Map idToValuesMap = new HashMap(); // values cache keyed by key, module and time range
	


	/**
	 * Codes are not contiguous; getSQL returns null for an unregistered code and getStatement
	 * throws LogStoreException, so an ETL context, which registers none, can run no statement
	 * through getStatement.
	 */
	public TIntObjectHashMap typesToSQL = new TIntObjectHashMap();
	/**
	 * typeToTable maps a type name to its StringTable, typeToDos maps it to the append stream of
	 * its .dat file (kept open until close), and fileToLinkDos maps a file name to its cached link
	 * stream.
	 */
	private Map 			typeToTable = new HashMap(), typeToDos =  new HashMap(), fileToLinkDos= new HashMap();
	/**
	 * Fixed order in which string tables are read and saved; each name is also the base of a
	 * "<type>.dat" file, and only these names have tables.
	 */
	private String[]		types= new String[]{"FILES","JVM","MODULE","KEY","EVT_CODE" };
	/**
	 * Number of entries of each type already on disk; saveStringTable writes from this index on,
	 * and a missing type reads as 0 from this Trove map.
	 */
	private TObjectIntHashMap typeToSize  = new TObjectIntHashMap();
	
	
	protected Datasource dataSource;
	
	protected TIntObjectHashMap jvmToParentEvents;
	protected TIntObjectHashMap jvmToCloseEvents;

	
	/**
	 * Called from close() after the streams in both maps have been closed, so here they are only
	 * forgotten; startTime restarts so later averages count from now.
	 */
	private void clear(){
		totalEventSuccess   = 0;   
		totalEventFailed    = 0;
		
	     totalEventParentSuccess = 0; totalEventParentFailed  = 0;
		
		 totalEventKeySuccess = 0; totalEventKeyFailed = 0; totalFilesSuccess = 0; totalFilesFailed = 0;
		 startTime= System.currentTimeMillis();
		 typeToDos.clear();
		 fileToLinkDos.clear();
	}

	
	
  /**
   * The catalog directory is the log directory's grandparent plus "catalog/<instanceName>", e.g.
   * logDir /data/logs/set1 with instance inst1 gives /data/catalog/inst1.
   */
  public CatalogBuildingContext(StoreUtils storeUtils, File logDir, String instanceName, int logSetType  ) {
	  super(storeUtils);
	  this.logSetType =logSetType;
	  boolean isEtl = (logSetType == LogStore.ETL_LOG_SET); // ETL sets have no catalog database
	  
	  startTime = System.currentTimeMillis();
	  
	  this.logDir=logDir;
	  // Must run before readStringTables at the end of the constructor, because readStringTable
	  // resolves every .dat file against catalogDirectory.
	  this.setCatalogDirectory(new File(logDir.getParentFile().getParentFile(),"catalog/"+instanceName));
	  this.instanceName = instanceName;
	  if (!isEtl)
	  {
		  dataSource =  Execution.context().log().getLogStore().getDatasource(logSetType);
		  this.helper = new CatalogDBHelper(false,dataSource);
		  // SQL statements keyed by their statement code
		  typesToSQL.put(3, "SELECT set_id, set_uuid FROM  LOG_SET  WHERE instance_name =?" );
		  typesToSQL.put(6, "SELECT MAX(set_id) FROM  LOG_SET");
		 
		  typesToSQL.put(1, "INSERT INTO LOG_SET ( set_id, instance_name, set_uuid ) VALUES (?, ?, ?)" );		  
		  // The 27 positional placeholders follow the column list, so callers must bind values in
		  // this same column order.
		  typesToSQL.put(8, "INSERT INTO LOG_EVENT  ( set_id, jvm_id, event_id, parent_jvm_id, " +
				  "parent_id, date_started, evt_module, code, file_seq, block_no,evt_version, attribute, " +
				  "evt_status,top_in_module,key1Value,key2Value,key3Value,search_words,keysList,code_name,module_name,date_finished," +
				  "is_parent, parent_uuid,restart_pair, evt_stats_status,log_extra_keyValues) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)" );
		 typesToSQL.put(9, "INSERT INTO LOG_EVENT_KEY  ( set_id, jvm_id, file_seq," +
				 " event_id, event_key, key_name, key_value, date_started, evt_module, orig_key_value) VALUES (?,?, ?, ?, ?, ?,?,?,?,?)" );		  
		 typesToSQL.put(10, "DELETE FROM  LOG_EVENT_KEY  where set_id=?" );		  
		 typesToSQL.put(11, "DELETE FROM  LOG_EVENT  where set_id=?" );		  
		 typesToSQL.put(13, "DELETE FROM  LOG_SET  where set_id=?" );		  
		 typesToSQL.put(17, "DELETE FROM  LOG_FILES  where set_id=?" );	
		
		  // Codes 14 to 16 read, add and remove the LOG_FILES rows that record which file
		  // sequences of a JVM are loaded for a set.
		  typesToSQL.put(14,   "SELECT jvm_id, file_seq FROM  LOG_FILES  WHERE set_id=?");
		  typesToSQL.put(15, "INSERT INTO LOG_FILES  ( set_id, jvm_id, file_seq) VALUES (?,?,?)");
		  typesToSQL.put(16, "DELETE from LOG_FILES Where set_id = ? AND jvm_id =? and file_seq =?");
		  typesToSQL.put(22, "DELETE from LOG_EVENT_KEY Where set_id = ? AND jvm_id =? and file_seq =?");
		  typesToSQL.put(24, "DELETE from LOG_EVENT Where set_id = ? AND jvm_id =? and file_seq =?");
		  
		  typesToSQL.put(29, "UPDATE LOG_EVENT set evt_status= ? where set_id =? and jvm_id=? and event_id =?");
		  typesToSQL.put(30, "INSERT INTO LOG_PROPAGATE_KEYS   ( set_id, from_jvm_id, from_event_id, " +
				  "to_jvm_id, to_event_id, to_date_started) VALUES (?,?, ?, ?, ?,?)" );
		  typesToSQL.put(31, "DELETE FROM  LOG_PROPAGATE_KEYS  where set_id=?" );		  
		  typesToSQL.put(32, "INSERT INTO LOG_ALL_PARENTS    ( set_id, jvm_id, event_id," +
		  		"parent_jvm_id, parent_event_id,evt_module, code,  date_started,keysList)" +
				" VALUES (?,?, ?,?,?,?,?,?,?)" );
		  typesToSQL.put(33, "DELETE from LOG_ALL_PARENTS  Where set_id = ?");
		  typesToSQL.put(35, "UPDATE LOG_EVENT set date_finished= ? where set_id =? " +
				  "and jvm_id=? and event_id =?");
		  typesToSQL.put(34, "UPDATE LOG_EVENT set is_parent= 1 where set_id =? " +
				  "and jvm_id=? and event_id =?");
		  
		  
		  
		  // Code 37 removes one propagation link by its four endpoint ids; code 36 reads all links
		  // of a set in order of the target's start date.
		  typesToSQL.put(37, "DELETE  from LOG_PROPAGATE_KEYS where set_id =? AND from_jvm_id =? AND from_event_id =? " +
		  		"AND to_jvm_id =? AND to_event_id =? ");
		  typesToSQL.put(36, "SELECT * from LOG_PROPAGATE_KEYS where set_id =? ORDER BY to_date_started ASC");
		
		  typesToSQL.put(38, "SELECT * FROM LOG_EVENT_KEY " +
		  " WHERE set_id=? AND jvm_id=? and event_id=? ");		
		  typesToSQL.put(39, "UPDATE LOG_EVENT set restart_pair= ? where set_id =? " +
		  		"and jvm_id=? and event_id =?");
		  
		  // statements to delete events older than a given date
		  typesToSQL.put(40,	"DELETE from LOG_EVENT where date_started < ?");
		  typesToSQL.put(41,	"DELETE from LOG_EVENT_KEY where date_started < ?");
		  typesToSQL.put(42,	"DELETE from LOG_ALL_PARENTS where date_started < ?");
		  typesToSQL.put(43,	"DELETE from LOG_PROPAGATE_KEYS where to_date_started < ?");
		  typesToSQL.put(44, "DELETE from LOG_FILES where set_id = ? AND jvm_id = ? AND file_seq = ?");
		  typesToSQL.put(45, 
		  "select DISTINCT set_id, jvm_id,file_seq from LOG_EVENT where date_started < ?");
  
	  }
	  // Runs for ETL sets as well, so string tables are usable without a database.
	  this.readStringTables();
  }

  /**
   * The delegated constructor has already read the string tables, so isExternal is still false
   * while they are read.
   */
  public CatalogBuildingContext(StoreUtils storeUtils, File logDir, String instanceName, int logSetType, boolean isExternal ) {
	this(storeUtils,logDir,instanceName,logSetType);
	this.isExternal=isExternal;
  }

  /**
   * read a string table file
   *
   * @param table
   * @param type
   */
  protected void readStringTable(StringTable table, String type) {
	  // A missing file drops the type from typeToSize so its next save starts at index 0; read
	  // errors are logged, not thrown, and then typeToSize is left unchanged.
	  File stringTableFile = new File(catalogDirectory, type+".dat");    
      if (!stringTableFile.exists())
      {
    	  typeToSize.remove(type);
    	  return;
      }
	// Same lock as saveStringTable, so a read and an append on the same table do not interleave.
	synchronized (this) {
		try{
		  DataInputStream dis = null;
		  try {
			  File file = new File(catalogDirectory, type+".dat");                     
			  dis = new DataInputStream(new FileInputStream(file));
			  // readUTF signals the end only by EOFException, which also ends the loop if the last
			  // record is cut short; strings are put in file order, repeating the saved order.
			  for (boolean eof = false; !eof;) {
				try {
					String s = dis.readUTF();
					table.put(s);
				  } catch (EOFException e) {
					eof=true;
				  }
			  }
			  // Nulling after the explicit close keeps the finally block from closing twice; the
			  // finally only closes when an exception skipped this line.
			  dis.close();
			  dis = null;
		  } finally {
			if (dis != null) {
				dis.close();
			}
		  }
		  // Recording the loaded size makes the next save append only entries added after this
		  // read.
		  typeToSize.put(type, table.size());
		}catch (Exception e){
			  LogEvents.logLogStoreStatusException(e);
			}
	}
    
  }

  /**
   * A fresh table is registered for every type, even one with no file, so the lookup methods find
   * a table for each name in types.
   */
  protected void readStringTables() {
	 
	  for (int i =0; i < types.length; i ++) {
		  StringTable table = new StringTableRWImpl();
		  readStringTable(table, types[i]);
		  typeToTable.put(types[i], table);
		  }
  }

  /**
   * type must be one of the names in types, since typeToTable holds no other tables.
   */
  protected int putStringId(String s, String type) {
 	 StringTable table = (StringTable) typeToTable.get(type);  
  	return table.put(s);
  	   
  }

  protected int getStringId(String s, String type) {
	  StringTable table = (StringTable) typeToTable.get(type);  
	  	return table.indexOf(s);
	  
  }
  
  public String getString(int id, String type) {
    StringTable table =  (StringTable) typeToTable.get(type);  
	return table.get(id);
    
  }
  
  /**
   * Only an index above 0 counts as present, so a string held at index 0 reports false.
   */
  protected boolean StringExists(String s, String type) {
	  StringTable table =  (StringTable) typeToTable.get(type); 
	  
	  int index = table.indexOf(s);
	  return index > 0;
	  	   
  }

  private void saveStringTable(StringTable table, String type) {
	  saveStringTable(table, type, false);
  }
  
  /**
   * Writes only entries added since the last read or save. With isInit false a table must hold at
   * least two entries to be written; isInit also allows a single one. E.g. saved 1, size 3 writes
   * entries 1 and 2 and records 3.
   */
  private  void saveStringTable(StringTable table, String type, boolean isInit) {
	  synchronized (this) {
		  try{
				int currentSize = table.size();
				int lastSavedSize = typeToSize.get(type);
				if ((lastSavedSize != currentSize && currentSize > 1) || (lastSavedSize != currentSize && currentSize > 0 && isInit)){
		          File file = new File(catalogDirectory, type+".dat");	                	        		        
		          // Opened once per type in append mode and reused, so each save extends the file
		          // that readStringTable reads; closed only by close().
		          DataOutputStream dos = (DataOutputStream) typeToDos.get(type);
		          if (dos == null) {
		        	  dos = new DataOutputStream(new FileOutputStream(file, true));
		        	  typeToDos.put(type, dos);
		          }
		        	  for ( int i = lastSavedSize; i < currentSize; i++ ) {
		                  dos.writeUTF(table.get(i));        		  
		              }	        	        	
				  typeToSize.put(type, currentSize);
				}
		  }catch (Exception e){
			  LogEvents.logLogStoreStatusException(e);
			}
	  }
	  
  }
  
  /**
   * write the string tables to file
   */
  protected void saveStringTables() {
	  saveStringTables(false);
  }
  
  protected void saveStringTables(boolean isInit) {
	  for (int i = 0; i < types.length; i ++) {
		  StringTable table = (StringTable) typeToTable.get(types[i]);
		  saveStringTable(table, types[i], isInit);
		  }
	  
      
  }

public Datasource getDataSource() {
	return dataSource;
}
 
/**
 * Every 200th combined event calls printTimeSoFar, which logs only after 400 events, so the first
 * line appears at 600.
 */
public void incrementEventSuccess() {
	totalEventSuccess++;
	if ((totalEventSuccess + totalEventFailed) % 200 ==0 )
		this.printTimeSoFar();
}

public void incrementEventFailed(String id, String code, Exception e) {
	totalEventFailed++;
	if ((totalEventSuccess + totalEventFailed) % 200 ==0 )
		this.printTimeSoFar();
	  LogEvents.logLogStoreStatusMessage("Failed loading Event with id "+id +" Code "+
		code + " "+totalEventFailed+" Out Of "+(totalEventSuccess + totalEventFailed));
	  LogEvents.logLogStoreStatusException(e);
}



/**
 * The 200 threshold counts restarts, but printTimeSoFar reports the event counters.
 */
public void incrementRestartFailed(String id1, String id2,  Exception e) {
	totalEventRestartFailed++;
	if ((totalEventRestartSuccess + totalEventRestartFailed) % 200 ==0 )
		this.printTimeSoFar();
	  LogEvents.logLogStoreStatusMessage("Failed updating restart relationship betwwen id "+id1 +" " +
	  		"and id2 "+ id2 
		+ " "+totalEventRestartFailed+" Out Of "+(totalEventRestartSuccess + totalEventRestartFailed));
	  LogEvents.logLogStoreStatusException(e);
	
}



public void incrementRestartSuccess() {
	totalEventRestartSuccess++;
	
	
}

/**
 * Statistics are printed before this file is counted; the logged number is files processed
 * including this one.
 */
public void incrementFileSuccess(String fileName) {
	this.printEventStatSoFar();
	totalFilesSuccess++;
	
	LogEvents.logLogStoreFileSuccess( totalFilesSuccess+ totalFilesFailed);
	 
}

public void incrementFileDFailed(String fileName,Exception e) {
	this.printEventStatSoFar();
	totalFilesFailed++;
	 LogEvents.logLogStoreFileFailed( fileName, totalFilesFailed, totalFilesFailed+ totalFilesSuccess, e);
	 LogEvents.logLogStoreStatusException(e);
}


public void incrementEventParentSuccess() {
	totalEventParentSuccess++;
	
}

public void incrementEventParentFailed(int parentId, int jvmId , Exception e) {
	totalEventParentFailed++;
	 LogEvents.logLogStoreStatusMessage("Failed loading parent row  "+parentId + " jvmId "+
		 jvmId + " "+ totalEventParentFailed+" Out Of "+(totalEventParentSuccess + totalEventParentFailed));
	 LogEvents.logLogStoreStatusException(e);
}

public void incrementReceive() {
	totalEventReceiveSuccess++;
	
}

public void incrementReceiveFailed(int eventId, int jvmId , Exception e) {
	totalEventReceiveFailed++;
	 LogEvents.logLogStoreStatusMessage("Failed loading Receive Event with id "
		 + eventId+" "+ totalEventReceiveFailed +" Out Of "+(totalEventReceiveFailed +
			 totalEventReceiveSuccess ));
	 LogEvents.logLogStoreStatusException(e);
}


public void incrementDelagate() {
	totalEventDelegateSuccess++;
	
}

public void incrementDelagateFailed(int eventId, int jvmId , Exception e) {
	totalEventDelegateFailed++;
	 LogEvents.logLogStoreStatusMessage("Failed loading Delegate Event with id "
		 + eventId+" "+ totalEventDelegateFailed +" Out Of "+(totalEventDelegateFailed +
			 totalEventDelegateSuccess ));
	 LogEvents.logLogStoreStatusException(e);
}


public void incrementEventCloseSuccess() {
	totalEventCloseSuccess++;
	
}

public void incrementEventCloseFailed(String id, String code, Exception e) {
	totalEventCloseFailed++;
	 LogEvents.logLogStoreStatusMessage("Failed loading Event close Time with id "+id +"" +
		" Code "+ code + " "+totalEventCloseFailed+" Out Of "+(totalEventCloseFailed + totalEventCloseSuccess));
	 LogEvents.logLogStoreStatusException(e);
}

public void incrementEventKeySuccess() {
	totalEventKeySuccess++;
	
}

public void incrementEventKeyFailed(String id, String code, String key,
		String value, Exception e) {
		totalEventKeyFailed++;
		 LogEvents.logLogStoreStatusMessage("Failed loading Event Key for event with id "+id +"" +
    				" Code "+ code + " "+ " Key " +key +" Value "+ value+ "  "+
    				totalEventKeyFailed+" Out Of "+(totalEventKeySuccess + totalEventKeyFailed));
		 LogEvents.logLogStoreStatusException(e);
}

  
	public void printTimeSoFar(){
		if ((totalEventSuccess + totalEventFailed) > 400 ){
		// The division is on longs before widening to double, so the fraction is dropped: 1500 ms
		// over 600 events gives 2.0.
		double average = (System.currentTimeMillis() - startTime)/  (totalEventSuccess + totalEventFailed);
		LogEvents.logLogStoreStatusMessage((totalEventSuccess  + totalEventFailed ) + " Events. Average : "+average +" msec/event");
		}
	} 

	/**
	 * Prints failure counts only when one of six event categories has a failure, otherwise totals
	 * only; restart and file failures do not change which form is chosen.
	 */
	public void printEventStatSoFar() {

		if (totalEventFailed> 0 || totalEventKeyFailed > 0
				|| totalEventParentFailed > 0 || totalEventCloseFailed > 0
				|| totalEventDelegateFailed > 0 || totalEventReceiveFailed > 0) {
			LogEvents.logLogStoreStatusMessage("Processed So Far:  Events"
							+ "    [Total= " + (totalEventSuccess + totalEventFailed)
							+ " Failed = " + totalEventFailed + "]," 
							+ " Keys"
							+ "      [Total= "
							+ (totalEventKeySuccess + totalEventKeyFailed)
							+ " Failed = "
							+ totalEventKeyFailed
							+ "],"
							+ " parents"
							+ "   [Total= "
							+ (totalEventParentSuccess + totalEventParentFailed)
							+ " Failed = "
							+ totalEventParentFailed
							+ "],"
							+ " closed"
							+ "    [Total= "
							+ (totalEventCloseSuccess + totalEventCloseFailed)
							+ " Failed = "
							+ totalEventCloseFailed
							+ "],"
							+ " delegates"
							+ " [Total= "
							+ (totalEventDelegateFailed + totalEventDelegateSuccess)
							+ " Failed = "
							+ totalEventDelegateFailed
							+ "],"
							+ " closed"
							+ "    [Total= "
							+ (totalEventReceiveSuccess + totalEventReceiveFailed)
							+ " Failed = " + totalEventReceiveFailed + "].");

		} else {
			LogEvents
					.logLogStoreStatusMessage("Processed So Far: "
							
							+ (totalEventSuccess + totalEventFailed)
							+ " Events "
							
							+ "  "
							+ (totalEventKeySuccess + totalEventKeyFailed)
							+ " Keys "
							+ " Events "
							+ " [Total= "
							+ (totalEventSuccess + totalEventFailed)
							+ "],"
							+ " Keys "
							+ "   [Total= "
							+ (totalEventKeySuccess + totalEventKeyFailed)
							+ "]," + " parents" + "    [Total= "
							+ (totalEventParentSuccess + totalEventParentFailed)
							+ "]," + " closed" + "    [Total= "
							+ (totalEventCloseSuccess + totalEventCloseFailed)
							+ "]" + " delegates" + "    [Total= "
							+ (totalEventDelegateFailed + totalEventDelegateSuccess)
							+ "]," + " recieves" + "    [Total= "
							+ (totalEventReceiveSuccess + totalEventReceiveFailed)
							+ "]"

					);

		}
		this.printTimeSoFar();
	}

  public static void main(String[] args) {
  }
  
  /**
   * super.close() runs first, then both stream maps are closed; an IOException on one stream is
   * logged and the rest are still closed. The helper is null for ETL sets, hence the check.
   */
  @Override
  public void close() {
      super.close();
      
      Iterator iter = typeToDos.values().iterator();
      
      while (iter.hasNext()) {
    	  DataOutputStream dos = (DataOutputStream) iter.next();
    	  try {
    		  dos.close();
    		  } catch (IOException e) {
    			  LogEvents.logLogStoreStatusException(e);
    		  }
      }   
      
	    Iterator linkIter = fileToLinkDos.values().iterator();		    
	      
	      while (linkIter.hasNext()) {
	    	  DataOutputStream dos = (DataOutputStream) linkIter.next();
	    	  try {
	    		  dos.close();
	    		  } catch (IOException e) {
	    			  LogEvents.logLogStoreStatusException(e);
	    		  }
	      }      
	      fileToLinkDos.clear();
        this.clear();
        if (helper != null)
        	helper.close();
  }

	/**
     * close all open links caches
     */
	public void closeMappingFiles(){
		
	    Iterator linkIter = fileToLinkDos.values().iterator();
	
	    while (linkIter.hasNext()) {
	    	 DataOutputStream dos = (DataOutputStream) linkIter.next();
	
	           try {
	        	   dos.close();
	           } catch (IOException e) {
	        	   LogEvents.logLogStoreStatusException(e);
	           }
	      }
	
	      fileToLinkDos.clear();
	
	}
	
	/**
	 * Returns the open link stream cached for a file, or null.
	 * @param fileName
	 * @return
	 */
	public DataOutputStream getDOSForFile(String fileName) {
		// Null means the file's stream was never cached or was evicted by putDOSForFile, so the
		// caller must open a new one and put it back.
		DataOutputStream dos = (DataOutputStream) fileToLinkDos.get(fileName);
		return dos;
	}	
	
/**
 * Caches a link stream for a file; once MAX_LINK_FILE_HANDLES streams are open,
 * another one is closed first to limit the number of open files.
 * @param fileName
 * @param dos
 */
	public void putDOSForFile(String fileName, DataOutputStream dos) {

		String fileRemoved= null;
		if (fileToLinkDos.size() >= MAX_LINK_FILE_HANDLES)
		{
			Iterator linkIter = fileToLinkDos.keySet().iterator();
		      while (linkIter.hasNext()) {
		    	  String name = (String) linkIter.next();
		    	  if (!name.equals(fileName))
		    	  {
		    		  DataOutputStream dosToEvict = (DataOutputStream) fileToLinkDos.get(name);
			           try {
			        	   dosToEvict.close(); fileRemoved = name;} catch (IOException e) {LogEvents.logLogStoreStatusException(e);           }
			           break;
		    	  }
		      }
		}
	if (fileRemoved != null)
		fileToLinkDos.remove(fileRemoved);
	
	fileToLinkDos.put(fileName, dos);
	}
	
	
	@Override
	public void commit() {
	
		helper.commit();
	}

	@Override
	public void rollback() {
		helper.rollback();
	}

	/**
	 * The code is passed along with the statement so the helper can relate it to its SQL code;
	 * callers set whether a duplicate insert may fail quietly.
	 */
	public boolean exceuteInsert(PreparedStatement stmt, int code, boolean OkToFailForDoubleInsert, boolean commit) {
		return helper.exceuteInsert(stmt,  code, OkToFailForDoubleInsert,  commit);
		  
	}

	public ResultSet exceuteQuery(PreparedStatement stmt, int code) {
		return helper.exceuteQuery(stmt, code);
	}
	public int exceuteUpdate(PreparedStatement stmt, int code) {
		return helper.exceuteUpdate(stmt, code);
	}
	
	public boolean exceuteDelete(PreparedStatement stmt, int code) {
		return helper.exceuteDelete(stmt, code);
	}

	  public String getSQL(int type)
	  {
		  return (String) typesToSQL.get(type);
	  }
	  
	  /**
	   * for a sql code get the statement from the helper.
	   * @param type
	   * @return
	   */
	  
	  public PreparedStatement getStatement(int type) {
		  String sql = (String) typesToSQL.get(type);
		  if (sql == null)
		  {
			  throw new LogStoreException("No SQL Statement available for SQL CODE : "+type);
		  }
		  return  helper.getStatement(type,sql);
	  }
	  
	  
	  
	  
	  /**
	   * Drop statements come from the index definitions for "create_log.sql"; any failure,
	   * including one while executing, is logged and ends the method.
	   */
	  public void dropIndexes()
	  {
		  ArrayList indexes = new ArrayList();
		  ArrayList temp = null;
		try {
		  temp = DBInterface.getDropIndexDefinitions(dataSource, "create_log.sql");
		  indexes.addAll(temp);
		  LogEvents.logLogStoreStatusMessage("Dropping indexes for Log database.");
		  this.processIndexes(indexes);
		  } catch (Exception e) {
          LogEvents.logLogStoreStatusMessage("Failed in Dropping indexes for Log database..");
		  LogEvents.logLogStoreStatusException(e);
		  return;
	  }  
	  }

	  /**
	   * Only loading the definitions is guarded here; exceptions thrown while executing them reach
	   * the caller.
	   */
	  public void rebuildIndexes()
	  {
		  ArrayList indexes = new ArrayList();
		  ArrayList temp = null;
		try {
		  temp = DBInterface.getCreateIndexDefinitions(dataSource, "create_log.sql");
		  indexes.addAll(temp);
		  LogEvents.logLogStoreStatusMessage("Creating indexes for Log database.");
		  } catch (Exception e){
			  LogEvents.logLogStoreStatusException(e);
		  		return;
		  }
		  this.processIndexes(indexes);
	  }		  
	  
	 /**
	  * Each statement is prepared under code -1, which is not in typesToSQL, and executed in list
	  * order; a single commit follows the whole list.
	  */
	 private void processIndexes(ArrayList indexes){
		  PreparedStatement ps = null;
		  for ( int i =0; i < indexes.size(); i ++ ) {
			 
			  String query = (String) indexes.get(i);
			  ps = helper.getStatement(-1,  query);
			  Execution.context().log().event(2, "PROCESSING_INDEX",  (String)indexes.get(i));
			  helper.exceuteUpdate(ps, query);
		}
		  helper.commit();
		
	  }
	  
	  
	  
	  
	public boolean isBuildingCatalog() {
		return buildingCatalog;
	}   
	
	

	public void setBuildingCatalog(boolean buildingCatalog) {
		this.buildingCatalog = buildingCatalog;
	}
	
	/**
	 * The cache id concatenates key, module and both times without separators; allModules replaces
	 * key and module with "nullnullnull". E.g. key "k", module "m", times 100 and 200 give
	 * "km100200". It must match the id built by addValuestoCache.
	 */
	public List getValuesFromCache(boolean allModules, String key, String module, long startTime1, long startTime2)
	{
		StringBuffer sb = new StringBuffer();
		if (allModules){
			sb.append("null");sb.append("null");sb.append("null");
			}
		else 
		{
			if (key==null)
				sb.append("null");
			else
				sb.append(key);
			if (module==null)
				sb.append("null");
			else
				sb.append(module);
		}
		sb.append(startTime1);
		sb.append(startTime2);
		String id = sb.toString(); 
		
		
		return (List) idToValuesMap.get(id);		
		
	}
	
	/**
	 * Builds the same id as getValuesFromCache; an existing entry under that id is replaced.
	 */
	public void addValuestoCache(boolean allModules, String key, String module, long startTime1, long startTime2, List values)
	{
		StringBuffer sb = new StringBuffer();
		if (allModules){
			sb.append("null");sb.append("null");sb.append("null");
			}
		else 
		{
			if (key==null)
				sb.append("null");
			else
				sb.append(key);
			if (module==null)
				sb.append("null");
			else
				sb.append(module);
		}
		sb.append(startTime1);
		sb.append(startTime2);
		String id = sb.toString(); 
		
		idToValuesMap.put(id, values);		
	}
	
	public void clearValuesCache()
	{
		idToValuesMap.clear();		
	}
	
	
	
	public int getLogSetType() {
		return logSetType;
	}
}
