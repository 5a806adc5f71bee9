package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.sql.Datasource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ContentStoreImpl implements ContentStore, IContentLogConstants, IContentConfigConstants
{

  /**
   * Key for one analytics row; equal collection, number and location collapse into a single entry
   * in the HashSet used by analyticsUpdate. The fields must be non-null before hashing or
   * comparing.
   */
  private class AnalyticsDocInfo
  {
    public int    documentNumber;
    public String documentLocation;
    public String collectionName;

    @Override
    public int hashCode()
    {
      return collectionName.hashCode() + documentLocation.hashCode() + documentNumber;
    }

    @Override
    public boolean equals(Object o)
    {
      AnalyticsDocInfo left = this;
      AnalyticsDocInfo right = (AnalyticsDocInfo)o;

      // Assumes the argument is an AnalyticsDocInfo; any other type throws ClassCastException
      // instead of returning false.
      return (left.collectionName.equals(right.collectionName)) && (left.documentNumber == right.documentNumber) && (left.documentLocation.equals(right.documentLocation));
    }
  }

  /**
   * Get document object from the content store by using the collection info and doc_id
   * of the document
   * @param ci CollectionInfo
   * @param doc_id doc_id of the document
   * @return Document object representing the document
   * @exception com.renrevia.content.ContentStoreException thrown in case of errors trying to fetch the document.
   */
  @Override
  public Document getDocument( CollectionInfo ci, int doc_id )
    throws ContentStoreException
  {
    // The bracketed placeholder is part of the SQL text as passed to getPreparedStatement.
    String query = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and doc_id = ?";

    PreparedStatement ps = null;
    ResultSet rs = null;
    Document rc = null;

    try
    {
      int collectionId = getCollectionId( ci );
      ps = getPreparedStatement( query );
      ps.setInt( 1, collectionId );
      ps.setInt( 2, doc_id );
      rs = ps.executeQuery();
      if( rs.next() )
      {
        // Just populate document information
        rc = buildDocument( ci, rs );
      }
      else
      {
        // A missing document is an error here, while the URL lookup below returns null.
        throw new DocumentDoesNotExistException( ci, query, doc_id );
      }
    }
    catch (SQLException ex)
    {
      throw new ContentStoreException("SQL_ERROR", new Object[]{ query,ci }, ex);
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
        }
        catch (SQLException ex) {}
      }
    }
    return rc;
  }
  
  /**
   * Get document object from the content store by using the collection config object and the external url.
   * @param conf CollectionConfig object for the desired collection.
   * @param externalURL external (fetch) url of the document.
   * @param language language of the document.
   * @return Document object representing the document, or null if none matches.
   * @exception com.renrevia.content.ContentStoreException thrown in case of errors trying to fetch the document.
   */  
  @Override
  public Document getDocument( CollectionConfig conf, String externalURL, String language )
  throws ContentStoreException
  {
    // Only undeleted documents match, so a document marked deleted by resetByStartPoints comes
    // back as null.
    String query = "select collection_id,uuid,doc_id,doc_language,doc_encoding,doc_type_id,cs_type_id,display_url,fetch_url,startpt_id,parent_id,checksum,status_code,doc_size_k,indexing_allowed,is_deleted,etag,creation_time,last_modified_time,valid_start_time,valid_end_time,recency, ranking, doc_level, direct_iqxml, crawl_rule_info, crawl_event_id, prep_event_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER] where doc_meta_info.collection_id = ? and is_deleted = 0 and fetch_url = ? and doc_language = ?";

    PreparedStatement ps = null;
    ResultSet rs = null;
    Document rc = null;
    CollectionInfo ci = getCollection(conf);

    try
    {
      ps = getPreparedStatement( query );
      ps.setInt( 1, ci.getId() );
      ps.setString( 2, externalURL );
      ps.setString( 3, language );
      rs = ps.executeQuery();
      if( rs.next() )
      {
        // Just populate document information
        rc = buildDocument( ci, rs );
      }
    }
    catch (SQLException ex)
    {
      throw new ContentStoreException("SQL_ERROR", new Object[]{ query,ci,externalURL,language }, ex);
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
        }
        catch (SQLException ex) {}
      }
    }
    return rc;
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#setStartPoints(com.renrevia.config.CrawlerConfig, java.util.List)
   */
  @Override
  public List setStartPoints( CrawlerConfig conf, List startPointList )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = this.getCollection( conf );
    return this.setStartPoints(ci, startPointList );
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#setStartPoints(java.lang.String, java.util.List)
   */
  @Override
  public List setStartPoints( String collectionName, List startPointList )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = this.getCollection( collectionName );
    return this.setStartPoints(ci, startPointList );
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#setStartPoints(com.renrevia.content.CollectionInfo, java.util.List)
   */
  @Override
  public List setStartPoints( CollectionInfo ci, List startPointList )
    throws ContentStoreException, SQLException
  {
    PreparedStatement ps = null;

    String insertQuery = "insert into starting_point  [SQLSERVER_PLACE_HOLDER]  ( collection_id, startpt_id, startpt_url ) values ( ?, ?, ? )";

    // First, let's get the list of existing start points so that we can match
    // up various start points as to their status (deleted, new or existing)
    // By default all elements are set to "new" start points.  We will find the
    // matching ones and update their IDs accordingly as existing start points
    List toDelete = this.getStartPoints( ci );
    ArrayList existing = new ArrayList( toDelete );
    ArrayList toAdd = new ArrayList( startPointList );
    // initialized holds the same StartPoint objects as the input, so the IDs set on them here and
    // in the insert loop show up in the returned list.
    ArrayList initialized = new ArrayList( startPointList );
    // Matching start points take the stored ID so that the removeAll calls below, and the caller's
    // returned list, see them as existing rather than new.
    for( int i=0; i < startPointList.size(); i++ )
    {
      StartPoint current = (StartPoint)startPointList.get(i);
      for( int j=0; j < existing.size(); j++ )
      {
        StartPoint exist = (StartPoint)existing.get(j);
        if( exist.equals( current ) == true )
        {
          current.setStartPointID( exist.getStartPointID() );
          break;
        }
      }
    }

    // Now remove all "existing" start points from the "new"
    toAdd.removeAll(existing);
    // Now let's remove any new entries that have been passed in from the existing list
    // Leaving only the deleted elements that no longer exist...
    toDelete.removeAll(startPointList);

    try
    {
      boolean isContiguous = false; // Until proven otherwise ID values are not contiguous
      ps = getInsertUpdatePreparedStatement( insertQuery );
      // Now we need to insert the ids for all the batches...
      for( int i=0; i < toAdd.size(); i++ )
      {
        StartPoint newStartPoint = (StartPoint)toAdd.get( i );
        int nextStartPointID = -1;

        // If we haven't found the contiguous segment yet, look for it
        if( isContiguous == false )
        {
          // Looks for the first index whose ID differs from its position, e.g. existing IDs 0,1,3
          // give a gap at 2. This relies on existing being ordered by startpt_id, which
          // getStartPoints returns.
          for( int j = 0; j < existing.size(); j++ )
          {
            StartPoint startPoint = (StartPoint)existing.get(j);
            if( startPoint.getStartPointID() != j )
            {
              nextStartPointID = j;
              break;
            }
          }
        }
        // If we didn't find a non-contiguous match, assign it to the end
        // of the existing array index and of the list.
        if( nextStartPointID == -1 )
        {
          // No gap was found, so every existing ID from 0 to size-1 is taken and size is the next
          // free one; later additions in this call skip the gap search and keep appending.
          nextStartPointID = existing.size();
          isContiguous = true;
        }
        newStartPoint.setStartPointID( nextStartPointID );
        ps.setInt(1, ci.getId());
        ps.setInt(2, nextStartPointID);
        ps.setString( 3, newStartPoint.getStartPointURL() );
        ps.addBatch();
        // Inserting at the ID's own index keeps existing ordered by ID, so the next gap search
        // still finds the next free slot; filling gap 2 in 0,1,3 gives 0,1,2,3.
        existing.add(nextStartPointID, newStartPoint);
      }

      int[] results = ps.executeBatch();

      for( int i = 0; i < results.length; i++ )
      {
        // SUCCESS_NO_INFO is itself negative, so it is let through; any other negative count, such
        // as EXECUTE_FAILED, aborts the whole batch.
        if( results[i] != Statement.SUCCESS_NO_INFO && results[i] < 0 )
        {
          rollback();
          throw new ContentStoreException("START_POINT_INSERT_ERROR");
        }
      }
      commit();
    }
    catch (SQLException ex)
    {
      Execution.context().log().event( 0, "START_POINT_INSERT_ERROR", ex );
      rollback();
      throw ex;
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
          ps = null;
        }
        catch (SQLException ex) {}
      }
    }

    // Runs only after the inserts are committed, and commits its own steps; a failure here leaves
    // the new start points in place.
    this.resetByStartPoints( ci, toDelete );
    return initialized;
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#getStartPoints(com.renrevia.config.CrawlerConfig)
   */
  @Override
  public List getStartPoints( CrawlerConfig conf )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = getCollection( conf );
    return getStartPoints(ci);
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#getStartPoints(java.lang.String)
   */
  @Override
  public List getStartPoints( String collectionName )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = getCollection( collectionName );
    return getStartPoints(ci);
  }

  /* (non-Javadoc)
   * @see com.renrevia.common.ContentStore#getStartPoints(CollectionInfo)
   */
  @Override
  public List getStartPoints( CollectionInfo ci )
    throws ContentStoreException, SQLException
  {
    String qGetStartPoints = "select startpt_url, startpt_id from starting_point  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? order by startpt_id";
    ArrayList results = new ArrayList();
    PreparedStatement ps = null;
    ResultSet rs = null;

    try
    {
      ps = getPreparedStatement( qGetStartPoints );
      ps.setInt( 1, ci.getId() );
      rs = ps.executeQuery();
      while( rs.next() )
      {
        String startpt_url = rs.getString( 1 );
        int startpt_id = rs.getInt( 2 );
        results.add( new StartPoint( startpt_id, startpt_url ) );
      }
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
          ps = null;
        }
        catch (SQLException ex) {}
      }
    }
    return results;
  }

  /**
   * Get the number of active documents under the stored start points that are not
   * in the passed in start point list.
   * @param conf CrawlerConfig object for the collection.
   * @param startPointList List of start points to crawl.
   * @return number of active documents under the start points missing from the list
   * @exception ContentStoreException
   * @exception SQLException
   */
  @Override
  public int toDeleteDocCount( CrawlerConfig conf, List startPointList ) throws ContentStoreException, SQLException
  {
    CollectionInfo ci = getCollection( conf );
    List toDelete = getStartPoints( ci );
    // Whatever is stored but not in the new list is what setStartPoints would remove.
    toDelete.removeAll( startPointList );
    return getActiveCountByStartPoints(ci, toDelete );
  }

  /**
   * Get the number of active documents for the passed in start point list and configuration object.
   * @param conf CrawlerConfig object for the collection.
   * @param startPointList List of start points.
   * @exception ContentStoreException
   * @exception SQLException
   */
  @Override
  public int getActiveCountByStartPoints( CrawlerConfig conf, List startPointList )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = getCollection( conf );
    return getActiveCountByStartPoints( ci, startPointList );
  }

  /**
   * Get the number of active documents for the passed in start point list and collection info object
   * @param ci CollectionInfo object for the collection
   * @param startPointList List of start points.
   * @exception ContentStoreException
   * @exception SQLException
   */
  @Override
  public int getActiveCountByStartPoints( CollectionInfo ci, List startPointList )
    throws ContentStoreException, SQLException
  {
    PreparedStatement ps = null;
    StringBuffer startPointBinds = new StringBuffer();
    int count = 0;

    // An empty list would produce "in ( )", which is not valid SQL, so the count is 0 without a
    // query.
    if( startPointList == null || startPointList.size() == 0 )
    {
      return count;
    }

    startPointBinds.append( "( " );

    // One placeholder per start point, e.g. three give "( ? , ? , ?  )".
    for( int i = 0; i < startPointList.size(); i++ )
    {
      startPointBinds.append( "? " );
      if( i + 1 < startPointList.size() )
      {
        startPointBinds.append( ", " );
      }
    }

    startPointBinds.append( " )" );

    StringBuffer qActiveDocumentCount = new StringBuffer
      (
        "SELECT     count(*) " +
        "FROM     doc_meta_info  [SQLSERVER_PLACE_HOLDER] " +
        "WHERE     collection_id = ? AND     indexing_allowed = 1 AND     status_code >= 200 AND" +
        "     status_code < 300 AND     is_deleted = 0"
       );
    qActiveDocumentCount.append(" and startpt_id in ").append(startPointBinds);
    try
    {
      ps = getPreparedStatement( qActiveDocumentCount.toString() );
      ps.setInt( 1, ci.getId() );
      for( int j = 0; j < startPointList.size(); j++ )
      {
        StartPoint startPoint = (StartPoint)startPointList.get(j);
        // Index 1 is the collection ID, so start point IDs begin at 2.
        ps.setInt( j + 2, startPoint.getStartPointID() );
      }
      ResultSet rs = ps.executeQuery();
      if( rs.next() )
      {
        count = rs.getInt( 1 );
        if( rs.wasNull() )
        {
          count = 0;
        }
      }
    }
    catch( SQLException e )
    {
      throw new ContentStoreException( e );
    }
    finally
    {
      if( ps != null )
      {
        try{
          ps.close();
          ps = null;
        }
        catch( SQLException ex ) {}
      }
    }
    return count;
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#resetByStartPoints(com.renrevia.config.CrawlerConfig, java.util.List)
   */
  @Override
  public void resetByStartPoints( CrawlerConfig conf, List startPointList )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = getCollection( conf );
    resetByStartPoints(ci, startPointList );
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#resetByStartPoints(java.lang.String, java.util.List)
   */
  @Override
  public void resetByStartPoints( String collectionName, List startPointList )
    throws ContentStoreException, SQLException
  {
    CollectionInfo ci = getCollection( collectionName );
    resetByStartPoints(ci, startPointList );

  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#resetByStartPoints(com.renrevia.content.CollectionInfo, java.util.List)
   */
  @Override
  public void resetByStartPoints( CollectionInfo ci, List startPointList )
    throws ContentStoreException, SQLException
  {
    PreparedStatement ps = null;
    StringBuffer startPointBinds = new StringBuffer();
    ArrayList queryList = new ArrayList();
    String query = null;

    // If the start point list passed in is empty or null, then do nothing return
    if( startPointList == null || startPointList.size() == 0 )
    {
      return;
    }
    
    // Assemble the place holder elements for the list read.
    startPointBinds.append( "( " );
    for( int i = 0; i < startPointList.size(); i++ )
    {
      startPointBinds.append( "? " );
      if( i + 1 < startPointList.size() )
      {
        startPointBinds.append( ", " );
      }
    }
    startPointBinds.append( " )" );

    //
    // These delete queries are run in this order, before the meta info update.
    //
    String qDelDocAttributesByStartPoint =
          "delete from doc_attribute  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and doc_id in (select doc_id from doc_meta_info where collection_id = ? and startpt_id in " +
          startPointBinds.toString() + ")";

    String qDelDocSupertitlesByStartPoint =
          "delete from doc_supertitle  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and doc_id in (select doc_id from doc_meta_info where collection_id = ? and startpt_id in " +
          startPointBinds.toString() + ")";

    String qDelDocDataByStartPoint =
          "delete from doc_data  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and doc_id in (select doc_id from doc_meta_info where collection_id = ? and startpt_id in " +
          startPointBinds.toString() + ")";

    // The start point rows go last, after the documents that refer to them have been detached.
    String qDelStartPointsByStartPoint =
          "delete from starting_point  [SQLSERVER_PLACE_HOLDER]  where collection_id = ? and startpt_id in " + startPointBinds.toString();

    // Documents are kept but marked deleted and detached from the start point, so
    // getActiveCountByStartPoints no longer counts them.
    String qUpdDocMetaByStartPoint =
           "update doc_meta_info  [SQLSERVER_PLACE_HOLDER]  set startpt_id = ?, is_deleted = 1 where collection_id = ? and startpt_id in " + 
           startPointBinds.toString();

    queryList.add( qDelDocAttributesByStartPoint );
    queryList.add( qDelDocSupertitlesByStartPoint );
    queryList.add( qDelDocDataByStartPoint );

    try
    {
      for( int i = 0; i < queryList.size(); i++ )
      {
        query = (String)queryList.get(i);
        ps = getInsertUpdatePreparedStatement( query );
        ps.setInt( 1, ci.getId() );
        ps.setInt( 2, ci.getId() );
        for( int j = 0; j < startPointList.size(); j++ )
        {
          StartPoint startPoint = (StartPoint)startPointList.get(j);
          // Bind indexes 1 and 2 hold the collection ID in the outer query and the subquery, so
          // start point IDs begin at 3.
          ps.setInt( j + 3, startPoint.getStartPointID() );
        }
        ps.executeUpdate();
        ps.close();
        ps = null;
        // Each delete is committed on its own, so a later failure rolls back only the step in
        // progress; earlier steps stay done.
        commit();
      }
    }
    catch( SQLException ex )
    {
      Execution.context().log().event( 0, "DEBUG_MESSAGE", "Error in query: " + query );
      Execution.context().log().event( 0, "DEBUG_MESSAGE", ex );
      rollback();
      throw ex;
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
          ps = null;
        }
        catch(SQLException ex) {}
      }
    }
    try
    {
      ps = getInsertUpdatePreparedStatement( qUpdDocMetaByStartPoint );
      // Index 1 is the value being set, index 2 is the collection, and start point IDs begin at 3.
      ps.setNull(1, Types.NUMERIC); // Null out the startpt_id.
      ps.setInt( 2, ci.getId() );
      for( int j = 0; j < startPointList.size(); j++ )
      {
        StartPoint startPoint = (StartPoint)startPointList.get(j);
        ps.setInt(j + 3, startPoint.getStartPointID() );
      }
      ps.executeUpdate();
      commit();
    }
    catch( SQLException ex )
    {
      rollback();
      throw ex;
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
          ps = null;
        }
        catch(SQLException ex){}
      }
    }
    try
    {
      ps = getInsertUpdatePreparedStatement( qDelStartPointsByStartPoint );
      ps.setInt( 1, ci.getId() );
      for( int j = 0; j < startPointList.size(); j++ )
      {
        StartPoint startPoint = (StartPoint)startPointList.get(j);
        ps.setInt(j + 2, startPoint.getStartPointID() );
      }
      ps.executeUpdate();
      commit();
    }
    catch ( SQLException ex )
    {
      rollback();
      throw ex;
    }
    finally
    {
      if( ps != null )
      {
        try
        {
          ps.close();
          ps = null;
        }
        catch(SQLException ex) {}
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see com.renrevia.common.ContentStore#analyticsUpdate(com.renrevia.scheduler.job.TaskStatus, com.renrevia.config.CollectionConfig[])
   */
  @Override
  public void analyticsUpdate( TaskStatus status, CollectionConfig[] acc )
  throws ContentStoreException
  {
    PreparedStatement delAnalyticsDocsAttrs = null;
    PreparedStatement delAnalyticsDocs = null;
    PreparedStatement selAnalyticsDocs = null;
    PreparedStatement insDocStatement = null;
    Execution cntx = Execution.context();
    ContentStore cs = cntx.content();
    CollectionInfo ci = null;
    Connection dbConn = null;
    HashSet analyticsDocs = new HashSet();
    Datasource datasource;

    try
    {
      datasource = (Datasource)((Execution.context()).config().get( new Key( "analytics.datasource") ));
      if( datasource == null )
      {
        throw new ContentStoreException( "DATASOURCE NOT DEFINED", (Throwable)null );
      }
    }
    catch( Exception ex )
    {
      throw new ContentStoreException( "DATASOURCE EXCEPTION", ex );
    }

    try
    {
      dbConn = datasource.getConnection();
      delAnalyticsDocs = dbConn.prepareStatement( "DELETE FROM REP_DOCUMENT" );
      delAnalyticsDocsAttrs = dbConn.prepareStatement( "DELETE FROM REP_DOCUMENT_ATTRIBUTES" );
      selAnalyticsDocs = dbConn.prepareStatement( "SELECT collection, document_number, document_location FROM REP_DOCUMENT" );
      insDocStatement = dbConn.prepareStatement( "INSERT INTO REP_DOCUMENT( document_id, document_location, document_number, collection ) VALUES( ?, ?, ?, ? )" );
   
      System.err.println( "Fetching doc info for " + acc.length + " collections." );
      for( int i = 0; i < acc.length; i++ )
      {
        try
        {
          CollectionConfig cc = acc[i];
          ci = cs.getCollection( cc );
          // The collection status is committed around the read, so it shows ANALYTICS_UPDATE while
          // documents are being gathered.
          ci.setStatus( CollectionStatus.ANALYTICS_UPDATE );
          cs.updateCollection( ci );
          cs.commit();
          Collection docs = cs.getAllDocuments( cc );
          System.err.println( "\tProcessing collection " + ci.getName() );
          if( docs != null )
          {
            System.err.println( "\tFound " + docs.size() + " docs." );

            for( Iterator it = docs.iterator(); it.hasNext(); )
            {
              Document doc = (Document)it.next();
              AnalyticsDocInfo dinfo = new AnalyticsDocInfo();
              dinfo.collectionName = ci.getName();
              dinfo.documentLocation = doc.getDisplayURL();
              dinfo.documentNumber = doc.getUniqueId();
              analyticsDocs.add( dinfo );
            }
          }
          ci.setStatus( CollectionStatus.ANALYTICS_UPDATE_COMPLETE );
          cs.updateCollection( ci );
          cs.commit();
          ci = null;
          cc = null;
        }
        catch( ContentStoreInconsistencyException ex )
        {
          if( ci != null )
          {
            ((Execution.context()).log()).event( 1, "DEBUG_MESSAGE", "Problems fetching documents from collection: " + ci.getName() );
          }
          ((Execution.context()).log()).event( 1, "DEBUG_MESSAGE", ex );
        }
      }

      // Rows already in REP_DOCUMENT are merged into the set, so documents from earlier runs are
      // kept and duplicates are dropped before the tables are cleared.
      ResultSet results = selAnalyticsDocs.executeQuery();
      while( results.next() )
      {
        AnalyticsDocInfo dinfo = new AnalyticsDocInfo();
        dinfo.collectionName = results.getString( 1 );
        dinfo.documentNumber = results.getInt( 2 );
        dinfo.documentLocation = results.getString( 3 );
        analyticsDocs.add( dinfo );
      }
      // Attributes are deleted before documents, which fits attributes that refer to documents.
      delAnalyticsDocsAttrs.executeUpdate();
      delAnalyticsDocs.executeUpdate();
      // document_id is renumbered from 0 on every run, in HashSet iteration order, so IDs are not
      // stable between runs.
      int keyId = 0;
      for( Iterator itDocs = analyticsDocs.iterator(); itDocs.hasNext(); )
      {
        AnalyticsDocInfo dinfo = (AnalyticsDocInfo)itDocs.next();
        insDocStatement.setInt( 1, keyId++ );
        insDocStatement.setString( 2, dinfo.documentLocation );
        insDocStatement.setInt( 3, dinfo.documentNumber );
        insDocStatement.setString( 4, dinfo.collectionName );
        insDocStatement.addBatch();

      }
      insDocStatement.executeBatch();
    }
    catch( Exception ex )
    {
      throw new ContentStoreException( ex );
    }
    finally
    {
      try
      {
        if( insDocStatement != null )
        {
          insDocStatement.close();
          insDocStatement = null;
        }
        if( selAnalyticsDocs != null )
        {
          selAnalyticsDocs.close();
          selAnalyticsDocs = null;
        }
        if( delAnalyticsDocsAttrs != null)
        {
          delAnalyticsDocsAttrs.close();
          delAnalyticsDocsAttrs = null;
        }
        if( delAnalyticsDocs != null )
        {
          delAnalyticsDocs.close();
          delAnalyticsDocs = null;
        }
        if( dbConn != null )
        {
          // The commit happens in finally, even after an exception, so whatever statements had
          // already run get committed.
          dbConn.commit();
          dbConn.close();
        }
      }
      catch( SQLException sqlex )
      {
        throw new ContentStoreException(sqlex);
      }
    }
  }
}
