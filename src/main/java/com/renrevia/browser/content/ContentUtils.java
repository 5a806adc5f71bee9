/*
 * Static helpers that read, copy, count and size a document's stored data components for the
 * content browser. Stream helpers open a component through Document.getInputStream, read or copy
 * it, and close it themselves. Count and size helpers resolve a collection name to an id through
 * the execution context, then run one of the three SQL constants against the doc_data table, by
 * default on one lazily opened connection shared by every caller. Crawler configs are mapped to an
 * icon and a type label by instanceof tests, and createAttributeMap flattens a document's metadata
 * into a keyed map.
 */
package com.renrevia.browser.content;

import com.renrevia.browser.CrawlerIcons;
import com.renrevia.content.CollectionUtils;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.custom.CustomCrawlerConfig;
import com.renrevia.content.db.DBCrawlerConfig;
import com.renrevia.content.file.FileCrawlerConfig;
import com.renrevia.content.javahttp.HttpCrawlerConfig;
import com.renrevia.content.siebel.SiebelCrawlerConfig;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.impl.Helper;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.sql.Datasource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

public class ContentUtils
{
  /**
   * Only static members; the private constructor stops instances.
   */
  private ContentUtils()
  {
  }


  /**
   * Returns null, not an empty string, when the component has no stream; otherwise reads it fully
   * and closes the stream even if reading fails, discarding any close error.
   */
  public static String getData(Document document, DataComponent type)
      throws ContentStoreException, IOException, UnsupportedEncodingException
  {
    InputStream is = document.getInputStream(type);
    if (is == null)
      return null;
    try {
      return getData(is);
    }
    finally {
      try { is.close(); } catch (IOException ioe) { }
    }
  }


  public static String getData(InputStream is)
      throws ContentStoreException, IOException,
			UnsupportedEncodingException
  {
    // collect all bytes first so multi-byte characters are not split between reads
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[2048];
    int read = 0;
    // The loop reads until end of stream; an empty stream yields "".
    while ((read = is.read(buf)) != -1) {
      bos.write(buf, 0, read);
    }
    // Decoding is always UTF-8, whatever encoding the document itself reports.
    return new String(bos.toByteArray(), "UTF-8");
  }


  /**
   * The source stream is opened before the output file, so a failing getInputStream leaves the
   * file untouched; once the FileOutputStream exists the file is created or truncated, so a
   * component with no stream still yields an empty file.
   */
  public static void writeDataToFile(File file, Document document, DataComponent type)
      throws ContentStoreException, IOException,
			UnsupportedEncodingException
  {
    System.out.println("ContentUtils.writeDataToFile() -- writing doc " + document
                       + ", type " + type + " to file " + file);
    InputStream is = null;
    OutputStream os = null;
    try {
      is = document.getInputStream(type);
      os = new FileOutputStream(file);
      if (is != null)
        FileUtils.copyStream(is, os);
      else
        System.out.println("ContentUtils.writeDataToFile() -- no data for doc "
                           + document + ", type " + type);
    }
    finally {
      // Each close has its own try so a failure closing the input still lets the output close.
      try {
        if (is != null)
          is.close();
      }
      catch (IOException ioe1) { }
      try {
        if (os != null)
          os.close();
      }
      catch (IOException ioe2) { }
    }
  }


  /**
   * Runs on the shared connection from getContentDBConnection.
   */
  public static int getDocumentCount(int collectionID, DataComponent type)
      throws SQLException, ContentStoreException
  {
    return getDocumentCount(collectionID, type, getContentDBConnection());
  }


  /**
   * Resolves the name through the context's UDS before counting; a failed lookup surfaces as
   * IndexException and no query runs.
   */
  public static int getDocumentCount(String collectionName, DataComponent type)
      throws SQLException, ContentStoreException, IndexException
  {
    int collectionID = Execution.context().getUDS().getCollectionId(collectionName);
    return getDocumentCount(collectionID, type);
  }


  public static int getDocumentCount(int collectionID, DataComponent type,
                                     Connection connection)
    throws SQLException
  {
    PreparedStatement ps = null;
    try {
      ps = connection.prepareStatement(GET_COLLECTION_DOC_COUNT_QUERY);
      ps.setInt(1, collectionID);
      ps.setInt(2, type.getId());
      ResultSet rs = ps.executeQuery();
      // No row yields 0 rather than an exception.
      if (!rs.next())
        return 0;

      return rs.getInt(1);
    }
    finally {
      Helper.cleanup(ps);
    }
  }


  public static int getDocumentSize(int uniqueID, DataComponent type)
      throws SQLException, ContentStoreException
  {
    return getDocumentSize(uniqueID, type, getContentDBConnection());
  }


  /**
   * The unique id carries both collection and document; ContentStoreHelper splits it into the
   * first two query keys, and the result is that row's orig_data_size, or 0 when no row matches.
   */
  public static int getDocumentSize(int uniqueID, DataComponent type,
                                    Connection connection)
    throws SQLException
  {
    PreparedStatement ps = null;
    try {
      ps = connection.prepareStatement(GET_DOCUMENT_SIZE_QUERY);
      ps.setInt(1, ContentStoreHelper.getUniqueIdCollection(uniqueID));
      ps.setInt(2, ContentStoreHelper.getUniqueIdDocument(uniqueID));
      ps.setInt(3, type.getId());
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        return 0;

      return rs.getInt(1);
    }
    finally {
      Helper.cleanup(ps);
    }
  }


  /**
   * An empty match makes SUM return SQL NULL, which getLong reads as 0, so both that case and the
   * no-row branch give 0.
   */
  public static long getCollectionSize(int collectionID, DataComponent type,
                                       Connection connection)
    throws SQLException
  {
    PreparedStatement ps = null;
    try {
      ps = connection.prepareStatement(GET_COLLECTION_SIZE_QUERY);
      ps.setInt(1, collectionID);
      ps.setInt(2, type.getId());
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        return 0L;

      return rs.getLong(1);
    }
    finally {
      Helper.cleanup(ps);
    }
  }


  public static int getCollectionID(String collectionName)
    throws IndexException
  {
    return Execution.context().getUDS().getCollectionId(collectionName);
  }


  /**
   * Name lookup, then a summed size over the shared connection.
   */
  public static long getDataSize(String collectionName, DataComponent type)
      throws SQLException, IndexException, ContentStoreException
  {
    int collectionID = getCollectionID(collectionName);
    return getCollectionSize(collectionID, type, getContentDBConnection());
  }


  /**
   * One connection is opened lazily and shared by every caller; it is reopened once it reports
   * closed, is never closed here, and access is synchronized.
   */
  static Connection conn = null;
  private static synchronized Connection getContentDBConnection()
      throws SQLException, ContentStoreException
  {
    if (conn == null || conn.isClosed()) {
      Datasource ds = Execution.context().content().getDatasource();
      conn = ds.getConnection();
    }
    return conn;
  }


  /**
   * Collection sizes are longs and are summed into a long.
   */
  public static long getAllDataSize(DataComponent type)
      throws Exception
  {
    // An empty collection list returns 0, and any collection whose lookup or query throws aborts
    // the whole sum. Example: two collections of 300 and 500 bytes give 800.
    List collectionNames = CollectionUtils.getConfiguredCollections();
    long size = 0;

    for (Iterator iterator = collectionNames.iterator(); iterator.hasNext(); ) {
      String collectionName = (String) iterator.next();
      size += getDataSize(collectionName, type);
    }

    return size;
  }


  /**
   * Reads one byte only: true when a stream exists with at least one byte, false for a missing or
   * empty stream; the stream is closed either way.
   */
  public static boolean hasData(Document doc, DataComponent type)
      throws ContentStoreException, IOException,
			UnsupportedEncodingException
  {
    InputStream is = null;
    try {
      is = doc.getInputStream(type);
      if (is == null)
        return false;
      else
        return (is.read() != -1);
    }
    finally {
      try {
        if (is != null)
          is.close();
      }
      catch (IOException ioe) { }
    }
  }


  /**
   * Tests run top to bottom and the first match wins; a null config matches none and falls through
   * to DEFAULT.
   */
  public static ImageIcon getCrawlerIcon(CrawlerConfig crawler)
  {
    if (crawler instanceof FileCrawlerConfig)
      return CrawlerIcons.FILE;
    else if (crawler instanceof DBCrawlerConfig)
      return CrawlerIcons.DB;
    else if (crawler instanceof HttpCrawlerConfig)
      return CrawlerIcons.HTTP;
    else if (crawler instanceof CustomCrawlerConfig)
      return CrawlerIcons.CUSTOM;
    else if (crawler instanceof SiebelCrawlerConfig)
      return CrawlerIcons.SIEBEL;
    else
      return CrawlerIcons.DEFAULT;
  }


  /**
   * Siebel is tested before Custom here, the reverse of getCrawlerIcon, which matters only for a
   * config that is an instance of both; null gives unknown.
   */
  public static String getCrawlerTypeString(CrawlerConfig crawler)
  {
    if (crawler instanceof FileCrawlerConfig)
      return "file";
    else if (crawler instanceof DBCrawlerConfig)
      return "database";
    else if (crawler instanceof HttpCrawlerConfig)
      return "http";
    else if (crawler instanceof SiebelCrawlerConfig)
      return "siebel";
    else if (crawler instanceof CustomCrawlerConfig)
      return "custom";
    return "unknown";
  }


  public static Map createAttributeMap(Document doc)
  {
    // A fresh map per call, keyed by dotted attribute names; numeric fields are boxed.
    Map attributes = new HashMap();
    // Only the unique id is guarded: if it throws, the trace is printed, id.unique is left out,
    // and every later key is still filled.
    try {
      attributes.put("id.unique", new Integer(doc.getUniqueId()));
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
    }
    attributes.put("id.document", new Integer(doc.getDocId()));
    attributes.put("language", doc.getLanguage().getName());
    attributes.put("encoding", doc.getEncoding().getName());
    attributes.put("etag", doc.getETag());
    attributes.put("url.display", doc.getDisplayURL());
    attributes.put("url.fetch", doc.getFetchURL());
    attributes.put("recency", new Double(doc.getRecency()));
    attributes.put("ranking", new Double(doc.getRanking()));
    attributes.put("checksum", new Long(doc.getChecksum()));
    attributes.put("time.creation", doc.getCreationTime());
    attributes.put("time.last.modified", doc.getLastModificationTime());
    attributes.put("time.valid.start", doc.getValidStartTime());
    attributes.put("time.valid.end", doc.getValidEndTime());
    attributes.put("is.deleted", doc.isDeleted());
    attributes.put("content.source.type", doc.getCSType().getName());
    attributes.put("document.size", new Integer(doc.getDocSizeK()));
    attributes.put("document.indexing_allowed", doc.shouldProcess());
    attributes.put("document.crawl_rule_info", doc.getCrawlRuleInfo());
    attributes.put("document.status_code", new Integer(doc.getStatusCode()));
    return attributes;
  }


  /**
   * Placeholders are collection id then data type id, bound in that order.
   */
  public static final String GET_COLLECTION_DOC_COUNT_QUERY =
    "SELECT COUNT(*) FROM doc_data WHERE collection_id = ? AND data_type_id = ?";

  /**
   * Three placeholders: collection id, document id, data type id, matching the split unique id in
   * getDocumentSize.
   */
  public static final String GET_DOCUMENT_SIZE_QUERY =
    "SELECT orig_data_size FROM doc_data WHERE collection_id=? AND doc_id=? AND data_type_id=?";

  /**
   * Same placeholder order as the count query, summing stored sizes instead of counting rows.
   */
  public static final String GET_COLLECTION_SIZE_QUERY =
    "SELECT SUM(orig_data_size) FROM doc_data WHERE collection_id=? AND data_type_id=?";

}
