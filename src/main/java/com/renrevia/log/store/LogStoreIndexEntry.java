/*
 * Describes one indexed log file: its JVM id and sequence number are fixed and make up its
 * identity for equals, while the status code and catalog flag change as LogStoreIndex moves the
 * file through the active, rotated, downloaded, extracted and deleted states. retainDay carries
 * the number of days that LogStoreIndex keeps extracted directories when this entry is requested.
 */
package com.renrevia.log.store;

import com.renrevia.infra.ABO;

import java.io.Serializable;

public class LogStoreIndexEntry extends ABO implements Serializable
{
	static 
	{
		new String ( "$Id: LogStoreIndexEntry.java 42649 2012-06-18 16:26:55Z build.user@mail.example $" );
	}
	
	private static final long serialVersionUID = 8100L;

	/**
	 * Status values 0 to 4 are stored as plain ints; LogStoreIndex compares against them and also
	 * against the literal 0 for active.
	 */
	public static int ENTRY_ACTIVE = 0;   	   // currently being used (not rotated or deleted)
	public static int ENTRY_ROTATED = 1;   	   // no more writes
	public static int ENTRY_EXTRACTED = 2;	   // extracted to database
	public static int ENTRY_DELETED = 3;	   // deleted from store
	public static int DOWNLOAD_SUCCESSFULLY = 4;// download successfully
	/**
	 * The default 0 makes the purge in downloadEntry remove extracted directories of any age of
	 * zero days or more.
	 */
	private int retainDay=0;
	/**
	 * Creates an entry that is active and not in the catalog.
	 */
	public LogStoreIndexEntry ( String jvmId, int sequenceId, long creationTime )
	{
		this ( jvmId, sequenceId, ENTRY_ACTIVE, false );
	}
	
	public LogStoreIndexEntry ( String jvmId, int sequenceId, int status, boolean inCatalog )
	{
		this.jvmId = jvmId;
		this.sequenceId = sequenceId;
		this.status = status;
		this.inCatalog = inCatalog;
	}
	
	public String getJVMId () { return jvmId; }
	public int getSequenceId () { return sequenceId; }
	
	public void setStatus ( int status ) { this.status = status; } 
	public int getStatus () { return status; }
	
	public void setInCatalog ( boolean flag ) { this.inCatalog = flag; } 
	public boolean isInCatalog () { return inCatalog; }
	
	/**
	 * Appends only the JVM id, sequence and status; inCatalog is not shown.
	 */
	public StringBuffer identity ( StringBuffer sb, int indent )
	{
		sb.append ( "JVMId: " ).append ( this.jvmId );
		sb.append ( " sequenceId: " ).append( this.sequenceId );
		sb.append ( " statusId: " ).append ( this.status );
		return sb;
	}
	
	/**
	 * Two entries are equal when they share JVM id and sequence, whatever their status or catalog
	 * flag.
	 */
	public boolean equals ( Object o )
	{
		boolean rc = false;
		
		if ( o instanceof LogStoreIndexEntry )
		{
			LogStoreIndexEntry comp = (LogStoreIndexEntry)o;
			
			rc = this.jvmId.equals( comp.jvmId ) &&
				 this.sequenceId == comp.sequenceId;
		}
		
		return rc;
	}
	
	protected final String jvmId;
	protected final int sequenceId;
	protected int status;
	protected boolean inCatalog;

	public int getRetainDay() {
		return retainDay;
	}

	public void setRetainDay(int retainDay) {
		this.retainDay = retainDay;
	}
}
