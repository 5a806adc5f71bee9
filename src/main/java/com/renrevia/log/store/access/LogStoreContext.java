/*
 * Holds shared state for a log store: the catalog directory with a "mapping" subdirectory, set id
 * and uuid, block number, open events keyed by JVM id and store id, and a restart mapping kept in
 * both directions. The set uuid ties the catalog to a marker file "<uuid>.id"; verify_Set_uuid
 * checks that file along with four .dat files. setSet_uuid with newId and verify_Set_uuid both
 * build their paths from catalogDirectory.
 */
package com.renrevia.log.store.access;

import com.renrevia.event.StoreEventInstance;
import com.renrevia.log.store.DBFileMismatchForCatalogException;
import com.renrevia.log.store.LogStoreConstants;
import com.renrevia.log.store.LogStoreException;
import com.renrevia.log.store.StoreUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/*
 * LogStoreContext performs the following functions
 * 1) Keep the log store catalog directory where the catalog files are kept
 * 2) Keep track of open events
 * */

public class LogStoreContext implements LogStoreConstants, CatalogConstants {

	protected StoreUtils utils;
	
	/**
	 * -1 until setSet_id is called.
	 */
	protected int set_id = -1;
	
	protected File catalogDirectory;
	
	protected File mappingDir;
	
	protected int blockNumber;
	
	protected String set_uuid;

	/**
	 * Keys come from getOpenEventsId, in the form "jvmId#storeId".
	 */
	private Map/* <String, StoreEventInstance> */openEvents = new HashMap();
	
	protected HashMap restartEventsMapping = new HashMap();
		
	static {
		String RCSId = "$Id: LogStoreContext.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $";
	}

	public LogStoreContext(StoreUtils utils) {
		this.utils = utils;
	}
	
	/**
	 * mkdirs returns false when the directory already exists, which is ignored here.
	 */
	public void setCatalogDirectory(File dir)
	{
		catalogDirectory = dir;
		mappingDir = new File(catalogDirectory, "mapping");
		mappingDir.mkdirs();
	}

	public StoreUtils getStoreUtils()
	{
		return utils;
	}

	public static void main(String[] args) {
	
	}

	public void clearOpenEvents()
	{
		openEvents.clear();
	}
	
	public void close() {
		openEvents.clear();
	}

	public void commit() {
	}

	public void rollback()
	{
	}

	/**
	 * The first event stored for an id is kept; later events with the same id are not stored.
	 */
	public void addEvent(StoreEventInstance event) {
		String id = getOpenEventsId(event);
		StoreEventInstance storedEvent = (StoreEventInstance) openEvents.get(id);	
		if (storedEvent == null) {
			openEvents.put(id, event);
		}
	}

	public StoreEventInstance getEvent(String id)
	{
		return (StoreEventInstance) openEvents.get(id);
	}
	
	public void removeEvent(StoreEventInstance event)
	{
		removeEvent(event, false);
	}	
	
	/**
	 * Delegate events stay open unless forceToRemove is true.
	 */
	public void removeEvent(StoreEventInstance event, boolean forceToRemove) 
	{
		if (!forceToRemove)
		{
			if (event.isDelegateEvent())
			{
				return;
			}
		}
		String id = getOpenEventsId(event);
		removeEvent(id);
	}
	
	public void removeEvent(String eventId)
	{
		openEvents.remove(eventId);
	}
	
	/**
	 * For example, JVM id "A" and store id 7 give the key "A#7".
	 */
	protected String getOpenEventsId(StoreEventInstance event)
	{
		return event.getJVMID() + "#" + event.getStoreId();
	}

	@Override
	protected void finalize() throws Throwable {
		close();	
	}

	public int getBlockNumber() {
		return blockNumber;
	}

	public void setBlockNumber(int blockNumber) {
		this.blockNumber = blockNumber;
	}

	public int getSet_id() {
		return set_id;
	}

	public void setSet_id(int set_id) {
		this.set_id = set_id;
	}

	public String getSet_uuid() {
		return set_uuid;
	}

	/**
	 * The field is set before the marker file is written, so it changes even when the write fails;
	 * the file holds its own name as a UTF string, and any error is wrapped in LogStoreException.
	 */
	public void setSet_uuid(String set_uuid, boolean newId) {
		this.set_uuid = set_uuid;
		if (newId)
		{
			try {
				File uuid_file = new File(catalogDirectory, set_uuid+".id");
				DataOutputStream dos = new DataOutputStream(new FileOutputStream(uuid_file));
				dos.writeUTF(uuid_file.getName());
				dos.flush();
				dos.close();
			} catch(Exception e)
			{
				throw new LogStoreException(e);
			}
		}
	}	
	
	/**
	 * Returns true or throws; it never returns false.
	 */
	public boolean verify_Set_uuid(String instanceName)
	{
		boolean valid = true;
		File uuid_file = new File(catalogDirectory, set_uuid+".id");
		valid = uuid_file.exists();
		if (valid)
		{
			// Because of &&, checking stops at the first file that is missing.
			valid = valid && new File(catalogDirectory, "JVM.dat").exists();
			valid = valid && new File(catalogDirectory, "KEY.dat").exists();
			valid = valid && new File(catalogDirectory, "MODULE.dat").exists();
			valid = valid && new File(catalogDirectory, "EVT_CODE.dat").exists();
		}
		
		if (!valid) {
			throw new DBFileMismatchForCatalogException("ID File "+uuid_file+" for instance  "+instanceName+" could not be found. Probably the catalog directory was deleted without deleting the catalog from the database or the same instance was loaded using separate machine. Please locate the other machine and copy the catalog directory or delete the catalog from the database first");
		}
		return true;
	}
	
	public String getExceptionAsString(Exception e)
	{
		return utils.getExceptionAsString(e);
	}
	
	/**
	 * Both directions are stored, so either id finds the other: addRestartEvent("a", "b") maps a
	 * to b and b to a.
	 */
	public void addRestartEvent(String old, String newEvent) {
		restartEventsMapping.put(old, newEvent);
		restartEventsMapping.put(newEvent, old);
	}
}
