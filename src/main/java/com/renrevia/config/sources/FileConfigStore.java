/*
 * Maps each application name to a directory under the store's base and opens, creates or saves
 * FileSource instances there. Reads pick a configuration by synch point or by id. A save appends a
 * new delta named by the current time, first creating an initial entry when the directory's index
 * has none. isCurrentVersion compares an id with the newest entry in that index.
 */
package com.renrevia.config.sources;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigEmptySourceException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigStore;
import com.renrevia.config.Source;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.util.Calendar;

public class FileConfigStore implements ConfigStore {

	static {
		String id = new String("$Id: FileConfigStore.java 42649 2012-06-18 16:26:55Z author@company.example $");
	}
	
   /**
    * Resolved against the File given to the constructor; each app directory sits inside it under
    * the name FileUtils.ensureLeafName returns.
    */
   private final static String CONFIG_DIRECTORY = "data/config";
   protected File _configDir;

   public FileConfigStore( File f ) {
      _configDir = new File( f, CONFIG_DIRECTORY );
   }

   /**
    * A negative synch point takes the newest entry, and so does an unmapped zero. An unmapped
    * positive synch point throws.
    */
   public Source getSource(String appName, int synchPoint) throws ConfigException {
      Source rc = null;
      try {
         rc = new FileSource( new File( _configDir, FileUtils.ensureLeafName( appName ) ), synchPoint );
      } catch (ConfigEmptySourceException ex) {
    	  throw ex;
      }
      return rc;
   }

   public Source getSource( String appName, String id ) throws ConfigException {
      return getFileSource( appName, id );
   }

   public FileSource getFileSource( String appName, String id ) throws ConfigException {
      return new FileSource( new File( _configDir, FileUtils.ensureLeafName( appName ) ), id );
   }

   /**
    * A null id makes FileSource.create fall back to its initial id.
    */
   public Source create( String appName ) throws ConfigException {
      return FileSource.create( new File( _configDir, FileUtils.ensureLeafName( appName ) ), null );
   }

   /**
    * Milliseconds since the epoch as a decimal string, so two saves in the same millisecond get
    * the same id.
    */
   private static String newConfigId( ) {
      Calendar now = Calendar.getInstance( );
      return now.getTime( ).getTime( ) + "";
   }

   public String save( String appName, Source source, int synchPoint ) throws ConfigException {
      String newId = newConfigId( );
      save( appName, source, newId, synchPoint );
      return newId;
   }

   /**
    * The lookup throws ConfigEmptyFileSourceException when the app's index has no entries. The
    * catch then creates the initial empty entry, which becomes the parent of the delta being
    * saved.
    */
   public void save( String appName, Source source, String id, int synchPoint ) throws ConfigException {
      FileSource fs = null;
      try {
        fs = getFileSource( appName, (String)null );
      } catch( ConfigEmptyFileSourceException ex ) {
        fs = new FileSource( new File( _configDir, FileUtils.ensureLeafName( appName ) ), "_INITIAL_ID_", true, null );
      }
      fs.save( source, id, synchPoint );
   }

   /**
    * Opens a fresh FileSource, which reads the index as it is now, and compares the given id with
    * its newest entry.
    */
   public boolean isCurrentVersion( String appName, String id ) throws ConfigException {
      FileSource fs = getFileSource( appName, (String)null );
      return fs.isCurrentVersion( id );
   }
   
   /**
    * Demo: two Configs share one store, each merges a FileSource created in tmp-config under its
    * own id ("first", "second"), and the version checks of both are printed.
    */
   public static void main( String[] args ) throws Exception {
	   FileConfigStore cs = new FileConfigStore(new File("tmp-config"));
	   Config c = new Config( new StringSource( "<root></root>", null ) );
	   c.setConfigStore( cs );
	   c.merge( new FileSource( new File("tmp-config") , "first", true, null ) );
	   
	   Thread.sleep( 10 );
	   
	   Config c2 = new Config( new StringSource( "<root></root>", null ) );
	   c2.setConfigStore( cs );
	   c2.merge( new FileSource( new File("tmp-config") , "second", true, null ) );
	   
	   System.out.println( "c2.isCurrentVersion( ) = " + c2.isCurrentVersion( ) );
	   System.out.println( "c.isCurrentVersion( ) = " + c.isCurrentVersion( ) );
	   System.out.println( "c2.isCurrentVersion( ) = " + c2.isCurrentVersion( ) );
   }
}
