package com.renrevia.log;

import com.renrevia.infra.Execution;
import com.renrevia.util.io.FileBasedLock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Locator for the log format definitions, database, and
 * related messages. This includes a method for extracting
 * the DB from a "deployed" jar file.
 *  
 */
public class LogFormatLocator {

   /**
    * Static id string
    */
   static {
      String id = "$Id: LogFormatLocator.java 42649 2012-06-18 16:26:55Z dev.one@mail.example $";
   }
   /**
    * Directory of the extracted derby database.
    */
   protected static final String EXTRACTED_DEF_DB = "data/log/def";  

   /**
    * Version of database that is supported. NOT the version of derby.
    */
   protected final static String DB_VERSION = "1.0";

   /**
    * Name of DB archive
    */
   protected final static String DB_ARCHIVE_NAME = "logevent.db";

   /**
    * Default product name
    */
   protected final static String PRODUCT_NAME = "Search";

   /**
    * Product name, used as the DB name within the archive
    */
   protected final String productName;

   /**
    * Version of the Log Format
    */
   protected final String version;
   
   /**
    * Language Id of the locator/db 
    */
   protected final String languageId;
   
   /**
    * Language hierarchy; default languages found in the DB are removed from it
    */
   protected final List languageHierarchy;
   
   /**
    * DB file name determined by version.
    */
   protected final String dbArchive;   
   
   /**
    * The actual URL we expect the connection to use.
    * Set upon finding a valid URL.
    */
   protected String connectionURL;
   
   /**
    * Flag to indicate that this locator points to the default (well-known) language id
    */
   protected boolean isDefaultLanguage;

   /**
    * ctor with default product name.
    */
   public LogFormatLocator(String version) {
      this(PRODUCT_NAME, version, "", new ArrayList());
   }
   
   /**
    * ctor
    */
   public LogFormatLocator(String productName, String version) {
      this(productName, version, "", new ArrayList());
   }

   /**
    * ctor
    */
   public LogFormatLocator(
      String productName,
      String version,
      String languageId,
      List languageHierarchy) {
      this.productName = productName;
      this.version = version;
      this.languageId = languageId;
      this.languageHierarchy = languageHierarchy;
      if (null != version && 0 < version.length()) {
         // The archive name gets the version inserted before its extension, so version "2.3" turns
         // "logevent.db" into "logevent-2.3.db"; with no dot after the first character the version
         // is appended instead.
         int idx = DB_ARCHIVE_NAME.lastIndexOf(".");
         if (0 < idx) {
            dbArchive =
               (DB_ARCHIVE_NAME.substring(0, idx)
                  + "-"
                  + version
                  + DB_ARCHIVE_NAME.substring(idx));
         }
         else {
            dbArchive = DB_ARCHIVE_NAME + "-" + version;
         }
      }
      else {
         // A null or empty version leaves the unversioned archive name.
         dbArchive = DB_ARCHIVE_NAME;
      }
   }

   /**
    * @return boolean delegates to getConnection.
    */
   public boolean isAvailable() {
      // Opens a connection only to test for one, and closes it again; this runs the whole lookup,
      // so it may extract the archive and change the language hierarchy.
      boolean rc = false;
      Connection conn = null;
      try {
         conn = getConnection();
         rc = (null != conn);
      }
      finally {
         if (null != conn) {
            try {
               conn.close();
            }
            catch (SQLException ex) {
            }
         }
      }
      return rc;
   }

   /**
    * @return Connection Looks for embedded and extracted DB, creates the
    *         extracted DB from embedded if necessary.
    */
   public Connection getConnection() {
      Connection rc = null;
      ClassLoader cl = getClass().getClassLoader();
      Enumeration e = null;
      try {
         // Loading the embedded Derby driver registers it with DriverManager; without it no
         // "jdbc:derby:" URL can be opened, and the whole lookup is skipped.
         Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
         try {
            e = cl.getResources(dbArchive);
         }
         catch (IOException ex) {
            ex.printStackTrace();
         }
         URL embeddedURL = null;
         // Every classpath entry with the archive name is tried in order. A plain file is opened
         // directly, and the first with a matching version wins. For an entry inside a jar only
         // the last one seen is kept, for extracting later.
         if (null != e && e.hasMoreElements()) {
            while (e.hasMoreElements()) {
               URL u = (URL) e.nextElement();
               // look for db file
               if (u.getProtocol().equalsIgnoreCase("file")) {
                  String file = u.getFile();
                  try {
                     // decode encoded spaces in the file path
                     file = file.replaceAll("%20", " ");
                     String dbURL = "jdbc:derby:jar:(" + file + ")" + productName.toLowerCase();
                     rc = DriverManager.getConnection(dbURL);
                     if( checkDBVersion( rc ) ) {
                        System.out.println("got connection " + file);
                        connectionURL = dbURL;
                        break;
                     }
                     else {
                        // A connection with the wrong version is dropped without being closed.
                        rc = null;
                     }
                  }
                  catch (SQLException ex) {
                     ex.printStackTrace();
                  }
               }
               else if (u.getProtocol().equalsIgnoreCase("jar")) {
                  embeddedURL = u;
               }
            }
         }
         // Falls back to the extracted copy under the bootstrap directory when no plain file on
         // the classpath gave a usable database.
         if (null == rc) {
            File extractedDB = Execution.context().getBootstrapFile(EXTRACTED_DEF_DB);
            FileBasedLock lock = null;
            try {
               extractedDB.mkdirs();
               // The file lock keeps processes from checking, deleting and rewriting the extracted
               // archive at the same time; it is released in the finally block.
               lock = Execution.context().lock(new File(extractedDB, "lock.tmp"), "assure message definition DB");
               // extracted db archive
               File dbJar = new File(extractedDB, dbArchive);
               if( dbJar.exists() && dbJar.canRead() ) {
                  // excercise it to be sure. if it fails, delete and extract it again
                  try {
                     String dbURL = "jdbc:derby:jar:(" + dbJar.getAbsolutePath() + ")" + productName.toLowerCase();
                     rc = DriverManager.getConnection(dbURL);
                     if( checkDBVersion( rc ) ) {
                        System.out.println("got connection (" + dbJar.getAbsolutePath() + ")" + productName.toLowerCase());
                        this.connectionURL = dbURL;
                     }                     
                     else {
                        try { rc.close(); } catch( SQLException ex ) {}
                        rc = null;
                     }
                  }
                  catch( SQLException ex ) {
                     ex.printStackTrace();
                     dbJar.delete();
                  }
               }
               // if not, extract and try to connect again
               if( null == rc && null != embeddedURL ) {
                  // extract embedded db
                  System.out.println( "extracting message db from " + embeddedURL + " to " + dbJar );
                  InputStream is = null;
                  OutputStream os = null;
                  try {                  
                     is = new BufferedInputStream(embeddedURL.openStream());
                     os = new BufferedOutputStream(new FileOutputStream(dbJar));
                     byte[] buf = new byte[4096];
                     int len = 0;
                     // Copies in 4096-byte chunks until read returns -1 at end of stream. An
                     // IOException is only printed, so a partly written file can remain and then
                     // fails the connection attempt below.
                     while( (len = is.read(buf, 0, buf.length)) > 0 ) {
                        os.write(buf, 0, len);
                     }
                  }
                  catch( IOException ex ) {
                     ex.printStackTrace();
                  }
                  finally {
                     if( is != null ) try{ is.close(); }catch( IOException ex ){}
                     if( os != null ) try{ os.close(); }catch( IOException ex ){}
                  }
                  // try to get a connection again
                  try {
                     String dbURL = "jdbc:derby:jar:(" + dbJar.getAbsolutePath() + ")" + productName.toLowerCase();
                     rc = DriverManager.getConnection(dbURL);
                     if( checkDBVersion( rc ) ) {
                        System.out.println("got connection (" + dbJar.getAbsolutePath() + ")" + productName.toLowerCase());
                        this.connectionURL = dbURL;
                     }
                     else {
                        rc = null;
                     }
                  }
                  catch( SQLException ex ) {
                     ex.printStackTrace();
                     // A copy that still cannot be opened after extraction is deleted, so the next
                     // call extracts it again.
                     dbJar.delete();
                  }
               }
            } catch( IOException ioex ) {
               ioex.printStackTrace();
            } finally {
               if( null != lock ) {
                  try {
                     Execution.context().release( lock );
                  } catch( IOException ex ) {}
               }
            }
         }
      }
      catch (ClassNotFoundException ex) {
         System.out.println("no derby driver found.");
      }
      // Null means no driver, no archive, or no archive with the supported version.
      if (null == rc) {
         System.out.println("No event log definition DB (" + dbArchive + ")!");
      }
      return rc;
   }
   
   /**
    * Check for correct DB version
    * @param conn connection to read from
    * @return boolean false if connection is incorrect version
    */
   protected boolean checkDBVersion( Connection conn ) {
      // Returns true only when the first row of the version table has id equal to DB_VERSION. As a
      // side effect this sets isDefaultLanguage and removes every default language from
      // languageHierarchy. That removal happens on each successful check, and the list passed to
      // the constructor is modified directly.
      boolean rc = false;
      try {
         Statement s = conn.createStatement();
         // The statement and result set are never closed here; they go away only when the
         // connection is closed.
         ResultSet rs = s.executeQuery("select id, defaultLanguages from version");
         if( rs.next() ) {
            String version = rs.getString(1);
            String defaultLanguages = rs.getString(2);
            if( version.equals(DB_VERSION) ) {
               rc = true;
               // Default languages are stored comma-separated, for example "en, fr", with spaces
               // trimmed from each entry.
               StringTokenizer st = new StringTokenizer(defaultLanguages, ",");
               while( st.hasMoreTokens() ) {
                  String check = st.nextToken().trim();
                  if( languageId.equals(check) ) {
                     isDefaultLanguage = true;
                  }
                  languageHierarchy.remove(check);
               }
            }            
         }
      } catch( SQLException ex ) {
         ex.printStackTrace();
      }
      return rc;
   }
   
   /**
    * @return String the connectionURL used for the last successful connection
    */
   public String getConnectionURL() {
      return connectionURL;
   }
   
   /**
    * @return boolean flag that indicates if the connection uses a well-known language id
    */
   public boolean isDefaultLanguage() {
      return isDefaultLanguage;
   }

   public static void main(String[] args) {
   }
   
}
