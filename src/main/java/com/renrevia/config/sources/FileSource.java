/*
 * Keeps configuration as a chain of XML delta files in one directory, listed by an index.xml that
 * records each id's file, parent id and any synch-point mapping. A FileSource loads one id's file
 * into the DAG data it inherits; the id is chosen directly, by synch point, or as the newest
 * entry. Saving writes another source's data to a new numbered file whose parent is this source's
 * id, then appends it to the index. Index changes are made while holding the lock on dir.lock, and
 * the index is reread first so entries added by other writers are kept.
 */
package com.renrevia.config.sources;

import com.renrevia.config.ConfigEmptySourceException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Source;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.io.FileBasedLock;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import com.renrevia.util.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * File based configuration source.
 * 
 * @see    com.renrevia.config.Config
 * @see    com.renrevia.config.Source
 * @see    com.renrevia.config.ConfigStore
 *
 */
public class FileSource extends DAGSource implements ILogConstants{

	static {
		String id = new String("$Id: FileSource.java 42649 2012-06-18 16:26:55Z author@company.example $");
	}
	
   private static final long serialVersionUID = 8100L;

    /** The index is used to keep undisturbed access to the old configuration
		data even the new data is being written to this configuration source.
	*/
   private static String INITIAL_ID = "_INITIAL_ID_";

   private static String NODE_ENTRY = "entry";
   private static String NODE_NAME = "name";
   private static String NODE_PARENT = "parent";
   private static String NODE_FILE = "file";
   private static String NODE_ID = "id";
   private static String NODE_REVISION = "revision";
   private Index index;
   private int synchPoint = -1;
	// default synchointr is latest.

    private String uniqueIdString;

   private transient RootNode parent;

   // ----------------------------------------------------------------------
   //     classes
   // ----------------------------------------------------------------------
   public class Index implements Serializable {
      private static final long serialVersionUID = 8100L;
      private File root;
      private File file;
      /**
       * Transient, so a deserialized index starts with no lock and its next lock() takes a new one
       * on dir.lock.
       */
      private transient FileBasedLock lock;
      /**
       * Stays -1 until the first read or write.
       */
      private long lastSeenModificationTime = -1;

      /** Stores ordered ids of configuration sources. */
      private List entries;

      /** Stores parent ids of configurations sources. parent{id} == id of parent node */
	  private Map parents;
      private Map files;

      /**
       * Maps synch point to id; a LinkedHashMap, so write emits revisions in the order they were
       * added.
       */
      private Map synchPoint2IdMap;

      /**
       * When index.xml is missing, creates its directory and the file, then writes an empty
       * <index> element, so the read that follows always has something to parse.
       */
      Index( File root ) throws ConfigException {
         entries = new ArrayList( );
         parents = new HashMap( );
         files = new HashMap( );
         synchPoint2IdMap = new LinkedHashMap( );

         this.root = root;
         file = new File( root, "index.xml" );

         if( ! file.exists( ) ) {
            try {
               file.getParentFile( ).mkdirs( );
               file.createNewFile( );
            } catch( java.io.IOException e ) {
               throw new ConfigFileException( "CONFIG_FILE_CREATE_EXCEPTION", e );
            }

            write( );
         }
         read( );
      }

     /**
      * Appends id as the newest entry, with no parent, backed by a fresh numbered file holding the
      * delta of newDAGRoot(), then saves the index. The lock is released even on failure. An id
      * that is already listed is added a second time.
      */
     void create( String id ) throws ConfigException {
         try {
            root.mkdirs( );

            lock( );

            if( ! file.exists( ) ) {
               file.createNewFile( );
            }

            entries.add( id );
            File newFile = newFile( );
            PrintWriter pw = XMLUtil.openPrintWriter( newFile, true );
            newDAGRoot( ).writeDelta( pw, null );
            pw.close( );

            files.put( id, newFile );
            write( );
         } catch( java.io.IOException ioe ) {
            throw new ConfigFileException( "CONFIG_FILE_CREATE_EXCEPTION", ioe );
         } finally {
            unlock( );
         }
      }

      /**
       * Releases only when a lock was ever taken; the field is kept, so the next lock() hands the
       * same lock back to the context.
       */
      synchronized void unlock( ) throws ConfigException {
         if( lock != null ) {
            try {
               Execution.context( ).release( lock );
            } catch( java.io.IOException ioe ) {
               throw new ConfigFileException( "CONFIG_INDEX_RELEASE_EXCEPTION", ioe );
            }
         }
      }

      /**
       * The first call locks dir.lock in the root directory through the execution context; later
       * calls pass the held lock back to the context to lock it again.
       */
      synchronized void lock( ) throws ConfigException {
         try {
            if( lock == null ) {
               lock = Execution.context( ).lock( new File( root, "dir.lock" ), null );
            } else {
               lock = Execution.context( ).lock( lock, null );
            }
         } catch( java.io.IOException ioe ) {
            throw new ConfigFileException( "CONFIG_INDEX_LOCK_EXCEPTION", ioe );
         }
      }

      /**
       * Reads index file.
       * 
       * @exception ConfigFileException
       *                file operations fails
       */
      void read( ) throws ConfigFileException {
         try {
            Reader fr = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            NodeBuilder nb = new NodeBuilder( );
            Node node = (Node)nb.process( fr );

            entries = new ArrayList( );
            parents = new HashMap( );
            files = new HashMap( );

            List list = node.children( NODE_ENTRY );
            Iterator it = list.iterator( );
            while( it.hasNext( ) ) {
               Node entry = (Node)it.next( );

               String name = entry.child( NODE_NAME ).getText( );
               entries.add( name );

               Node pNode = entry.child( NODE_PARENT );
               parents.put( name, pNode != null ? pNode.getText( ) : null );

               Node fNode = entry.child( NODE_FILE );
               files.put( name, fNode != null ? new File( root, fNode.getText( ) ) : null );
            }

            list = node.children( NODE_REVISION );
            Iterator it1 = list.iterator( );
            while( it1.hasNext( ) ) {
               Node spn = (Node)it1.next( );

               String sp = spn.child( NODE_ID ).getText( );
               String name = spn.child( NODE_NAME ).getText( );
               synchPoint2IdMap.put( new Integer( sp ), name );
            }

            fr.close( );
            // Recording the time lets getLatestId skip rereading until the file changes again.
            lastSeenModificationTime = file.lastModified( );
         } catch( java.io.IOException ioe )  {
            throw new ConfigFileException( "CONFIG_INDEX_READ_EXCEPTION", ioe );
         } catch( NodeBuilderException nbe ) {
            throw new ConfigFileException( "CONFIG_INDEX_READ_EXCEPTION", nbe );
         }
      }

      /**
       * Gets local configuration file corresponding to config source id.
       * 
       * @param id
       *                id of config source
       * 
       * @exception ConfigException
       *                config file for configuration id does not exist
       * 
       * @return local configuration file
       */
      public File getFile( String id ) throws ConfigException {
         File rc = null;
         rc = (File)files.get( id );
         if( rc == null ) {
            throw new ConfigFileException( "CONFIG_ID_DOES_NOT_EXIST", id );
         }
         return rc;
      }

      /**
       * Gets original saved configuration id for file based synchpoint.
       * 
       * <p>This mapping is maintained through index file using
       * synchpoint - revision, which maps consistent configuration (with names)
       * with configuration id.
       * 
       * @param synchPoint
       *                the desired synchpoint
       * 
       * @exception ConfigFileException
       *                the mapping from synchpoint to id does not exist
       */
      public String getId( int synchPoint ) throws ConfigException {
         // Example: with revisions {3 -> "b"}, getId(3) gives "b", getId(5) throws
         // CONFIG_SYNCHPOINT_DOES_NOT_EXIST, and getId(0) falls back to the newest entry. An index
         // with no entries throws ConfigEmptyFileSourceException before any lookup.
         String rc = null;
         if (entries == null || entries.size()==0) {
        	 throw new ConfigEmptyFileSourceException("NO ENTRY");
         } else {
            rc = (String)synchPoint2IdMap.get(new Integer(synchPoint));
            if( rc == null ) {
                if (synchPoint>0) {
                   // throw exception if specified sync point is not available.
                   // if synchPoint=0 provided, then will use latest.
                   System.err.println("synpointmap "+synchPoint2IdMap);
                   throw new ConfigFileException("CONFIG_SYNCHPOINT_DOES_NOT_EXIST",""+synchPoint);
                } else {
                   rc = getLatestId( );
                }
            }
         }
         return rc;
      }

      /**
       * Writes index to local configuration file.
       * 
       * @exception ConfigFileException
       *                error while writing the index file
       */
      void write( ) throws ConfigException {
         // Rewrites the whole file as hand-built XML: one <entry> per id in list order, then one
         // <revision> per synch point. Only each file's name is stored and read resolves it
         // against root again, so delta files must stay directly inside root.
         PrintWriter pw = null;
         try {
            pw = XMLUtil.openPrintWriter( file, true );
            pw.println( "<index>" );
            Iterator it = entries.iterator( );
            while( it.hasNext( ) ) {
               String name = (String)it.next( );
               pw.println( "  <" + NODE_ENTRY + ">" );
               pw.println( "    <" + NODE_NAME + ">" + XMLUtil.escapeXML( name ) + "</" + NODE_NAME + ">" );

               String parent = (String)parents.get( name );
               if( parent != null )
                  pw.println( "    <" + NODE_PARENT + ">" + XMLUtil.escapeXML( parent ) + "</" + NODE_PARENT + ">" );

               File file = (File)files.get( name );
               if( file != null )
                  pw.println( "    <" + NODE_FILE + ">" + XMLUtil.escapeXML( file.getName( ) ) + "</" + NODE_FILE + ">" );

               pw.println( "  </" + NODE_ENTRY + ">" );
            }

            it = synchPoint2IdMap.entrySet( ).iterator( );
            while( it.hasNext( ) ) {
               Map.Entry e = (Map.Entry)it.next( );
               Integer sp = (Integer)e.getKey( );
               String name = (String)e.getValue( );

               pw.println( "  <" + NODE_REVISION + ">" );
               pw.println( "    <" + NODE_ID + ">" + sp + "</" + NODE_ID + ">" );
               pw.println( "    <" + NODE_NAME + ">" + XMLUtil.escapeXML( name ) + "</" + NODE_NAME + ">" );
               pw.println( "  </" + NODE_REVISION + ">" );
            }
            pw.println( "</index>" );
            pw.close( );
            // Nulled so the finally block does not close the writer a second time.
            pw = null;
            lastSeenModificationTime = file.lastModified( );
         } catch( java.io.IOException ioe ) {
            throw new ConfigFileException( "CONFIG_INDEX_WRITE_EXCEPTION", ioe.getMessage( ), ioe );
         } finally {
            if( pw != null )
               pw.close( );
         }
      }

      /**
       * Finds an unused file name.
       * 
       * @exception ConfigException
       *                file creation failed
       * @return an unused file name
       */
      File newFile( ) throws ConfigException {
         // Picks one above the largest number among names that are a bare integer or an integer
         // with an .xml extension in any case, so index.xml and dir.lock are skipped. Example:
         // 1.xml, 2.xml and 7.XML give 8.xml; an empty or unlistable directory gives 1.xml. The
         // file is created at once so its name is taken.
         int maxId = 0;
         String[] fnames = root.list( new FilenameFilter( ) {
            public boolean accept( File dir, String fname ) {
               int idx = fname.indexOf( "." );
               if( idx >= 0 ) {
                  if( ! fname.substring( idx + 1 ).equalsIgnoreCase( "xml" ) )
                     return false;
                  fname = fname.substring( 0, idx );
               }

               try {
                  Integer.parseInt( fname );
                  return true;
               } catch( RuntimeException ex ) {
               }
               return false;
            }
         } );

         for( int i = 0; fnames != null && i < fnames.length; i++ ) {
            String fname = fnames[i];
            int idx = fname.indexOf( "." );
            if( idx >= 0 )
               fname = fname.substring( 0, idx );

            try {
               int k = Integer.parseInt( fname );
               if( k > maxId )
                  maxId = k;
            } catch( RuntimeException ex ) {
            }
         }
         maxId++;
         File f = new File( root, maxId + ".xml" );

         try {
            f.createNewFile( );
         } catch( java.io.IOException ioe ) {
            throw new ConfigFileException( "CONFIG_FILE_CREATION_EXCEPTION", ioe );
         }
         return f;
      }

      /**
       * Starts from id, or from the newest entry when id is null, follows the parent links and
       * inserts each file at the front, so the list runs from the oldest ancestor to id. Example:
       * c with parent b with parent a gives [a's file, b's file, c's file]. A null id on an empty
       * index returns null.
       */
      List getFiles( String id ) {
         ArrayList list = new ArrayList( );
         if( id == null ) {
            if( entries.size( ) <= 0 )
               return null;
            id = (String)entries.get( entries.size( ) - 1 );
         }
         while( id != null ) {
            list.add( 0, (File)files.get( id ) );
            id = (String)parents.get( id );
         }
         return list;
      }

      /**
       * Gets the latest configuration id from index.
       * 
       * @return the latest configuration id
       */
      String getLatestId() throws ConfigFileException, ConfigEmptySourceException {
        // check for any modification of the index, due (possibly) to external update of the index (say, manually)
        if (file.lastModified() != lastSeenModificationTime) {
          System.out.println("FileConfig: index file has been modified externally!");
          // the index file has been modified since last read ==> read it and re-initialize the global variables
          read();
        }

        // Checked after any reread, so an outside edit that empties the index is reported as well.
        if (entries == null || entries.size()==0) {
        	throw new ConfigEmptyFileSourceException("NO ENTRY");
        }
        return (String)entries.get( entries.size( ) - 1 );

      }

      /**
       * The parent is stored as given; a null parent ends getFiles' walk at this entry.
       */
      void add( String parent, String child, File file ) {
         parents.put( child, parent );
         files.put( child, file );
         entries.add( child );
      }

      /**
       * A later call for the same synch point replaces the earlier id.
       */
      void addRevision( int synchPoint, String id ) throws ConfigSynchPointException {
         Integer nSynchPoint = new Integer(synchPoint);
         // just overwrite the ID
         synchPoint2IdMap.get( nSynchPoint );
         synchPoint2IdMap.put( nSynchPoint, id );
      }
   }

   //
   // FileSource
   //
   public FileSource( File root ) throws ConfigException {
      this(root, null);
   }

   public FileSource( File root, String id ) throws ConfigException {
      this( root, id, false, null );
   }

   public FileSource( File root, String id, RootNode parent ) throws ConfigException {
      this( root, id, false, parent );
   }

   /**
    * A null id picks the newest entry, so an empty index throws ConfigEmptyFileSourceException.
    * With create set, index.create first adds id as a new empty entry. The file is read while
    * holding the directory lock; any failure is wrapped in ConfigFileException, and the lock is
    * still released.
    */
   public FileSource( File root, String id, boolean create, RootNode parent ) throws ConfigException {
      this.parent = parent;
      index = new Index( root );

      if( id == null )
         id = index.getLatestId( );

      this.id = id;

      if( create )
         index.create( id );

      index.lock( );
      try {
         File file = index.getFile( id );
         URL url = file.toURI( ).toURL( );
         Execution.context( ).log( ).event( 2, "READING_FILESOURCE_CONFIG", url, id );
         URLSource source = new URLSource( url, parent );
         this.data( source.data );

         // Built from the class name, the root directory as a file URL and the id, so equals and
         // hashCode treat sources on the same directory and id as equal.
         this.uniqueIdString = FileSource.class.getName( ) + 0 + new URL("file", "localhost", root.toURI( ).getPath( )) + "#" + id;
      } catch( Exception e ) {
         throw new ConfigFileException( "CONFIG_FILE_CREATE_EXCEPTION", e );
      } finally {
         index.unlock( );
      }
   }

   public FileSource( File root, int synchPoint ) throws ConfigException {
      this(root, synchPoint, null);
   }

   /**
    * A negative synch point means the newest entry. Zero or more goes through getId, where an
    * unmapped zero also gives the newest entry.
    */
   public FileSource( File root, int synchPoint, RootNode parent ) throws ConfigException {
      this.parent = parent;
      index = new Index( root );
      if( synchPoint >= 0 ) {
         id = index.getId( synchPoint );
      } else {
         // no synchpoint provided
         id = index.getLatestId( );
      }

      index.lock( );
      try {
         File file = index.getFile( id );
         URL url = file.toURI( ).toURL( );
         Execution.context( ).log( ).event( 2, "READING_FILESOURCE_CONFIG", url, id );
         URLSource source = new URLSource( url, parent );
         this.data( source.data );

         this.uniqueIdString = FileSource.class.getName( ) + 0 + new URL("file", "localhost", root.toURI( ).getPath( )) + "#" + id;
      } catch( Exception e ) {
         throw new ConfigFileException( "CONFIG_FILE_CREATE_EXCEPTION", e );
      } finally {
         index.unlock( );
      }
   }

   /**
    * save(this, id) runs while this.id still holds the old id, which becomes the parent of the new
    * entry. Only after the save succeeds does this source take the new id.
    */
   public void save( String id ) throws ConfigException {
      save( this, id );
      this.id = id;
   }

   /**
    * A synch point of -1 records no revision.
    */
   public void save( Source source, String id ) throws ConfigException {
      save( source, id, -1 );
   }

   /**
    * Only DAGSource data can be written, because the static save reads its RootNode; any other
    * source fails with BAD_SOURCE_TYPE.
    */
   public void save( Source source, String id, int synchPoint ) throws ConfigException {
      if( source instanceof DAGSource ) {
         save( this, (DAGSource)source, id, synchPoint );
      } else {
         throw new ConfigFileException( "BAD_SOURCE_TYPE", source.getClass( ).getName( ) );
      }
   }

   /**
    * Parses the given XML string instead of a file, and takes no lock. The index only supplies the
    * newest id when the inherited id is still null, and that id is used only in the identity
    * string.
    */
   public FileSource( String xml, File root ) throws ConfigException {
      try {
         index = new Index( root );
         if( id == null ) {
            id = index.getLatestId( );
         }

         byte[] bytes = xml.getBytes("UTF-8");
         InputStream is = new ByteArrayInputStream(bytes);
         URLSource source = new URLSource( is, null );
         this.data( source.data );

         this.uniqueIdString = FileSource.class.getName( ) + 0 + new URL("file", "localhost", root.toURI( ).getPath( )) + "#" + id;

      } catch( Exception e ) {
         throw new ConfigFileException( "CONFIG_FILE_CREATE_EXCEPTION", e );
      }
   }

   /**
    * The index is reread under the lock, so entries other writers added since this source was
    * opened survive the rewrite. The delta goes to a fresh numbered file and is added with
    * writer.id as its parent; a synch point of zero or more also maps to the new id. If anything
    * fails before the index is written, the finally block closes the writer and deletes the new
    * file. The lock is always released.
    */
   private static void save( FileSource writer, DAGSource source, String id, int synchPoint ) throws ConfigException {
      Index index = writer.index;
      RootNode data = source.data;

      boolean success = false;
      index.lock( );
      File file = null;
      PrintWriter pw = null;
      try {
         index.read( );
         file = index.newFile( );

         // this is a brand new file so we should be able to 
         // write to it (lock, etc); also, index.newFile has 
         // created and reserved the name of this file until the point
         // when we call index.add below
         pw = XMLUtil.openPrintWriter( file, true );
         data.writeDelta( pw, null );
         pw.close( );
          // Nulled so the finally block knows the writer is already closed.
          pw=null;
         index.add( writer.id, id, file );

         // store synch point, if any
         if (synchPoint>=0) {
            index.addRevision( synchPoint, id );
         }

         Execution.context().log().event(2, "FILESOURCE_WRITING_ENTRY", id, file.getAbsolutePath() );

         index.write( );
         success = true;
      } catch( java.io.IOException ioe ) {
         throw new ConfigFileException( "CONFIG_FILE_CREATE_EXCEPTION", ioe );
      } finally {
         index.unlock( );
         if( !success && file != null ) {
            if (pw != null)
              pw.close();
            file.delete( );
         }
      }
   }
   public static FileSource create( File file, String id ) throws ConfigException {
      // Trims the id, and a null or blank id becomes INITIAL_ID. Example: " v1 " is stored as
      // "v1".
      if( id == null ||  (id = id.trim( )).length( ) == 0 ) id = INITIAL_ID;
      return new FileSource( file, id, true, null );
   }

   /**
    * getLatestId rereads the index when its file has changed, so an entry added by another writer
    * makes older ids report false.
    */
   public boolean isCurrentVersion( String cmpId ) throws ConfigException {
      String latestId = index.getLatestId( );
      return cmpId.equals( latestId );
   }

   public boolean equals( Object o ) {
      boolean rc = false;
      if( o instanceof FileSource ) {
         rc = this.uniqueIdString.equals( ((FileSource)o).uniqueIdString );
      }
      return rc;
   }

   public int hashCode( ) {
      return this.uniqueIdString.hashCode( );
   }

}
