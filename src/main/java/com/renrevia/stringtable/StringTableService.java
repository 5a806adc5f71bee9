package com.renrevia.stringtable;

import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.revision.ExtendedRevisionedService;

import java.io.File;

/**
 * This is the client interface to the String Table service.
 * Since the strings and their indices may be changed when new
 * strings are included in a table, the client can never assume
 * that a particular id will be locked in to a particular token.
 * @see StringTableWriter
 * @see StringTable
 */

public interface StringTableService extends ServiceLifecycle, ExtendedRevisionedService
{
   public static final String ACCESS_VIOLATION = "STRING_TABLE_SERVICE_ACCESS_VIOLATION";   
   public static final String RUNDOWN_FAILED = "STRING_TABLE_RUNDOWN_FAILED";
   public static final String ADDING_TABLE_TYPE = "STRING_TABLE_SERVICE_ADDING_TABLE_TYPE";
   public static final String SERVICE_SHUTDOWN = "STRING_TABLE_SERVICE_SHUTDOWN";
   public static final String SERVICE_SHUTTING_DOWN = "STRING_TABLE_SERVICE_SHUTTING_DOWN";
   public static final String SERVICE_LOCKED = "STRING_TABLE_SERVICE_LOCKED";
   public static final String SERVICE_UNLOCKED = "STRING_TABLE_SERVICE_UNLOCKED";
   public static final String SERVICE_WAITING_LOCK = "STRING_TABLE_SERVICE_WAITING_LOCK";

   /**
    * Table types held by this service.
    */
   StringTable.TableType[] types();


   /**
    * Puts the given string into the table of the given type.
    * @param str string value being added
    * @param bias specific bias of the request
    * @return computed id for the strings index.
    * @exception StringTableException store to the disk failed.
    */
   public int put( String str, StringTable.TableType bias) throws StringTableException;


   /**
    * Gets the string with the given index from the table of the given type.
    * @param index index of the requested string
    * @param bias specific bias of the request
    * @return the requested string
    */
   public String get( int index, StringTable.TableType bias) throws StringTableException;


   /**
    * For the specified string this method will return the tables index, or
    * if this string does not exist in the table, will return -1.
    * @param str string being searched
    * @param bias table type being used in search
    * @return integer index of this string in the table
    * @exception StringTableException
    */
   public int indexOf( String str, StringTable.TableType bias) throws StringTableException;


   public int size( StringTable.TableType bias) throws StringTableException;
   public int bufferSize( StringTable.TableType bias) throws StringTableException;

   public boolean isEmpty( StringTable.TableType bias) throws StringTableException;

   /**
    * @param str string value
    * @param bias table type
    * @return existence of str in specified table
    * @exception StringTableException
    */
   public boolean contains( String str, StringTable.TableType bias) throws StringTableException;
   /**
    * Checkpoint the in memory version to disk.
    * @exception StringTableException store to file failed.
    */
   public void store() throws StringTableException;


   /**
    * Takes the current table out of commission and puts in a local one
    * backed by the given file.
    */
   public void switchToLocalSts( File file );


   /**
    * Set the string table service to work with the master table again.
    */
   public void switchToGlobalSts();


   public boolean isLocal();


   /**
    * Adds a string to the local table (if not already in there).
    *
    * @param str string to add
    * @return i, index of added string in local table, or -x if it is already in master table.
    * @exception StringTableException thrown if local table already added to the master or if there is an io exception
    */
   public int ltPut( String str) throws StringTableException;


   /**
    * Returns string with given id from local table, if id in range. Else returns string from master table.
    * @param id id of requested string
    * @return str string being requested
    * @exception StringTableException when there is an io exception
    */
   public String ltGet( int id) throws StringTableException;


   /**
    * Method used to add a string value at the index position in the master table.
    *
    * @param str new entry for runtime table gap
    * @param bias the desired table to be updated.
    * @return index of the new entry.
    * @exception StringTableException when there is an io exception
    */
   public int runtimePut( String str, StringTable.TableType bias) throws StringTableException;


   /**
    * Whether the engine loads the stored string tables from disk and stores
    * back to them, or works with an empty table set without overwriting
    * the disk tables.
    *
    * @return true if the tables are persistent
    */
   public boolean isPersistent();

}
