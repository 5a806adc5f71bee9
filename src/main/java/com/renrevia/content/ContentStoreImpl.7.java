package com.renrevia.content;

import com.renrevia.common.ContentStore;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.util.IntArrayList;

import gnu.trove.TIntObjectHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ContentStoreImpl implements ContentStore, IContentLogConstants,
		IContentConfigConstants {
	protected Connection conn = null;

	public long[] getCollectionSiteGraph(String collectionName)
			throws com.renrevia.content.ContentStoreException {

		CollectionInfo ci = getCollection(collectionName);
		return getCollectionSiteGraph(ci);
	}

	public long[] getCollectionSiteGraph(CollectionInfo ci)
			throws com.renrevia.content.ContentStoreException {

		String qGetCollectionDataSize = "select parent_doc_id, child_doc_id from sitegraph  [SQLSERVER_PLACE_HOLDER] "
				+ " where collection_id = ? "
				+ "order by parent_doc_id, child_doc_id";
		PreparedStatement ps = null;
		ResultSet rs = null;
		// A collection with no edges returns an empty array, never null.
		long[] rc = new long[0];
		int collectionId = getCollectionId(ci);
		try {
			// Grows in steps of 4096 entries rather than by doubling. The rows arrive ordered by
			// parent then child, so the packed values come out in ascending order whenever the ids
			// are non-negative.
			long[] tmp = new long[4096];
			int offset = 0;
			ps = getPreparedStatement(qGetCollectionDataSize);
			ps.setInt(1, collectionId);

			rs = ps.executeQuery();
			while (rs.next()) {
				// parent id in the upper 32 bits, child id in the lower
				long l = (rs.getLong(1) << 32) | (rs.getInt(2));
				if (offset >= tmp.length) {
					long[] newTmp = new long[tmp.length + 4096];
					System.arraycopy(tmp, 0, newTmp, 0, tmp.length);
					tmp = newTmp;
				}
				tmp[offset++] = l;
			}

			if (offset > 0) {
				rc = new long[offset];
				System.arraycopy(tmp, 0, rc, 0, offset);
			}
		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] {
					qGetCollectionDataSize, ci }, ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}

		return rc;

	}

	public long getCollectionDataSize(CollectionConfig conf)
			throws com.renrevia.content.ContentStoreException {
		CollectionInfo ci = getCollection(conf);
		return getCollectionDataSize(ci);
	}

	public long getCollectionDataSize(String collectionName)
			throws com.renrevia.content.ContentStoreException {
		CollectionInfo ci = getCollection(collectionName);
		return getCollectionDataSize(ci);
	}

	public long getCollectionDataSize(CollectionInfo ci)
			throws com.renrevia.content.ContentStoreException {
		// The first two fragments join with no space between "?" and "and". The statement relies
		// on the driver accepting "?and".
		String qGetCollectionDataSize = "select sum( orig_data_size ) from doc_data  [SQLSERVER_PLACE_HOLDER] "
				+ " where collection_id = ?"
				+ "and data_type_id = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		long rc = 0;
		int collectionId = getCollectionId(ci);
		try {
			ps = getPreparedStatement(qGetCollectionDataSize);
			ps.setInt(1, collectionId);
			ps.setInt(2, DataComponent.RAW.getId());

			rs = ps.executeQuery();
			if (rs.next()) {
				rc = rs.getLong(1);
				// Converts the summed raw size from bytes to kilobytes and truncates, so 2047
				// bytes gives 1. When the collection has no raw data, SUM yields SQL NULL, getLong
				// reads it as 0, and the result is 0.
				rc = rc / 1024;
			}
		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] {
					qGetCollectionDataSize, ci }, ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}
		return rc;
	}

	@Override
	public void setCrawlerState(CrawlerState state, CollectionConfig conf)
			throws com.renrevia.content.ContentStoreException {
		String qInsertCrawlerState = "insert into crawler_state  [SQLSERVER_PLACE_HOLDER] " + " ( collection_id, state_value ) "
				+ "values ( ?, ? )";
		String qUpdateCrawlerState = "update crawler_state  [SQLSERVER_PLACE_HOLDER] " + " set state_value = ? "
				+ "where collection_id = ?";
		int collectionId = getCollectionId(conf);
		byte[] buffer = null;
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// Stores the crawler state as a Java-serialized blob. Whatever state.get() returns
			// must be Serializable, and getCrawlerState must be able to load the same classes to
			// read it back.
			oos.writeObject(state.get());
			oos.flush();
			buffer = baos.toByteArray();
		} catch (IOException ex) {
			throw new ContentStoreException("UNKNOWN_ERROR",
					new Object[] { conf }, ex);
		} finally {
			try {
				if (baos != null)
					baos.close();
			} catch (IOException ex) {
			}
		}

		PreparedStatement ps = null;
		int updateCount = 0;
		InputStream is = null;
		String query = qUpdateCrawlerState;

		try {
			ps = getInsertUpdatePreparedStatement(query);
			is = new ByteArrayInputStream(buffer);
			ps.setBinaryStream(1, is, buffer.length);
			ps.setInt(2, collectionId);

			updateCount = ps.executeUpdate();

			// Upsert pattern: the update runs first, and the insert is tried only when no row was
			// changed. Two callers running this for the same new collection at once can both reach
			// the insert.
			if (updateCount != 1) {
				ps.close();

				try {
					is.close();
				} catch (IOException ex) {
				}

				query = qInsertCrawlerState;
				ps = getInsertUpdatePreparedStatement(query);
				is = new ByteArrayInputStream(buffer);

				ps.setInt(1, collectionId);
				ps.setBinaryStream(2, is, buffer.length);

				updateCount = ps.executeUpdate();

				if (updateCount != 1) {
					throw new ContentStoreException("INCONSISTENCY_ERROR",
							new Object[] { conf }, null);
				}
			}

		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] { conf,
					query }, ex);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
			}

			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException ex) {
			}

		}
	}

	@Override
	public CrawlerState getCrawlerState(CollectionConfig conf)
			throws com.renrevia.content.ContentStoreException {
		// With no stored row, this method returns a fresh empty CrawlerState rather than null.
		CrawlerState rc = new CrawlerState();
		int collectionId = getCollectionId(conf);

		String qGetCrawlerState = "select state_value from crawler_state  [SQLSERVER_PLACE_HOLDER] ";
		qGetCrawlerState = qGetCrawlerState + " where collection_id = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		InputStream is = null;

		try {
			ps = getPreparedStatement(qGetCrawlerState);
			ps.setInt(1, collectionId);

			// The query and the reading of the blob stream happen under the connection lock. The
			// binary stream may stay tied to the open result set until it has been fully read.
			synchronized (conn) {
				rs = ps.executeQuery();
				if (rs.next()) {
					is = rs.getBinaryStream(1);
					ObjectInputStream ois = new ObjectInputStream(is);

					Serializable state = (Serializable) ois.readObject();
					rc.set(state);
					is.close();
					is = null;
				}
			}
		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] { conf,
					qGetCrawlerState }, ex);
		} catch (IOException ex) {
			throw new ContentStoreException("UNKNOWN_ERROR", new Object[] {
					conf, qGetCrawlerState }, ex);
		} catch (ClassNotFoundException ex) {
			throw new ContentStoreException("UNKNOWN_ERROR", new Object[] {
					conf, qGetCrawlerState }, ex);
		} finally {
			try {
				if (is != null) {
					is.close();
				}

				if (ps != null) {
					ps.close();
				}
			} catch (SQLException ex) {
			} catch (IOException ex) {
			}

		}
		return rc;
	}

	@Override
	public Document[] calculateRankings()
			throws com.renrevia.content.ContentStoreException {
		TIntObjectHashMap linkedHash = null;
		PreparedStatement ps = null, docsPS = null;
		ResultSet rs = null, docsRS = null;
		Document doc = null;
		int collectionCount, totalCount = 0;
		Document[] rc = new Document[0];
		String qGetAllCollections = 	"select collection_name from collection order by collection_id";
		String qGetAllDocuments =	"select uuid, doc_id, creation_time, last_modified_time, recency, ranking from doc_meta_info  [SQLSERVER_PLACE_HOLDER] "  +
									" where collection_id = ? " +
									"and status_code >= 200 and status_code < 300 "  +
									"and is_deleted = 0 " +
									"and indexing_allowed = 1 " +
									"order by doc_id";
		String qGetDocumentLinks =	"select child_doc_id, parent_doc_id from sitegraph  [SQLSERVER_PLACE_HOLDER] " +
									" where child_doc_id is NOT NULL AND parent_doc_id is NOT NULL " +
									"order by child_doc_id, parent_doc_id";
		TIntObjectHashMap docHash = null; 
		String query = "";
		long start, end;

		try
		{
			docHash = new TIntObjectHashMap();
			
			start = System.currentTimeMillis();
			
			query = qGetAllCollections;
			ps = getPreparedStatement(query);
			rs = ps.executeQuery();
			
			List dbCollections = new ArrayList();
			while(rs.next()){
				String collectionName = rs.getString(1);
				dbCollections.add(collectionName);
				
			}
            List collectionNames = CollectionUtils.getConfiguredCollections();
			//Make sure Config is consistent with DB
			if(dbCollections.size()>0)
				collectionNames.retainAll(dbCollections);
			
			for(int i=0;i< collectionNames.size(); i++){
				String collectionName = (String)collectionNames.get(i);
				CollectionInfo info = getCollection(collectionName);
				Execution.context().log().event(2, "RANKING_COLLECTION", collectionName);
				
				query = qGetAllDocuments;
				docsPS = getPreparedStatement(query);
				docsPS.setInt(1, info.getId());
				docsRS = docsPS.executeQuery();
				collectionCount = 0;
				
				while (docsRS.next()) {
					//create documents for the given collection
					doc = new Document(info, docsRS.getString(1),
							docsRS.getInt(2), this);
					doc.setCreationTime(docsRS.getTimestamp(3));
					doc.setLastModificationTime(docsRS.getTimestamp(4));
					doc.setRecency(docsRS.getDouble(5));
					doc.setRanking(docsRS.getDouble(6));
					collectionCount++;
					// All documents from all collections go into one map keyed by getUniqueId. The
					// link pass below looks documents up by the sitegraph doc ids, so the two keys
					// must share the same id space.
					docHash.put(doc.getUniqueId(), doc);
				}
				
				docsRS.close();
				docsPS.close();
				totalCount+=collectionCount;
				Execution.context().log()
				.event(2, "RANKING_COLLECTION_DOCCOUNT",collectionName, Integer.valueOf(collectionCount));
				Execution.context().log().event(2, "RANKING_TOTAL_DOCCOUNT",collectionName,Integer.valueOf(totalCount));				
			}		
			end = System.currentTimeMillis();
            Execution.context().log().event(2, "RANKING_CONTENT_GATHERING_TIME", new Long(end - start));
			docsPS = null;
			docsRS = null;
			doc = null;
			if (rs != null) {
				rs.close();
			}

			start = System.currentTimeMillis();

			// Holds only the documents that appear in links, either as a child that should be
			// processed or as a parent. The initial capacity is a sizing hint only.
			linkedHash = new TIntObjectHashMap(docHash.size() / 2);

			query = qGetDocumentLinks;
			ps = getPreparedStatement(query);

			rs = ps.executeQuery();
			// The rows are ordered by child_doc_id, so each child's parents arrive together. The
			// referers list for a child is flushed only when the child id changes, or after the
			// loop for the last child. This relies on -1 never being a real child id.
			int priorChildId = -1;
			Collection referers = null;

			while (rs.next()) {
				int childId = rs.getInt(1);
				if (priorChildId != childId) {
					priorChildId = childId;

					if ((doc != null) && (referers != null)
							&& (referers.size() > 0)) {
						doc.setReferers(referers);
						referers = null;
					}

					referers = new ArrayList();
					doc = ((Document) docHash.get(childId));

					// For an unknown child or one that should not be processed, doc is left null.
					// Its parent rows are still scanned, and the parents' forward link counts
					// still go up, but no referers are set on this child.
					if ((doc == null) || !doc.shouldProcess()) {
						continue;
					}

					linkedHash.put(childId, doc);
				}

				int parentId = rs.getInt(2);
				Document parent = (Document) linkedHash
						.get(parentId);

				if (parent == null) {
					parent = ((Document) docHash.get(parentId));

					if (parent != null) {
						linkedHash.put(parentId, parent);
					}
				}

				// Parents that are missing or deleted neither count as referers nor get a forward
				// link.
				if ((parent == null) || parent.isDeleted()) {
					continue;
				}

				if (parent != null) {
					referers.add(parent);
					parent.incForwardLinkCount();
				}
			}
			
			if (doc != null && referers != null && referers.size() > 0) {
				doc.setReferers(referers);
				
			} 
			end = System.currentTimeMillis();
            Execution.context().log().event(2, "RANKING_REFERERS_BUILDING_TIME", new Long(end - start));
			linkedHash = null;
		} 
		catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] { "all collections",
					query }, ex);
		}
		finally {
			linkedHash = null;

			try {
			
				if (docsPS != null) {
					docsPS.close();
				}
				if (ps != null) {
					ps.close();
				}
					
				if (rs != null) {
					rs.close();
				}		
					
				if (docsRS != null) {
					docsRS.close();
				}

			} catch (SQLException ex) {
			}
		}

		// The result sets and statements are closed again here after the finally block. Closing a
		// JDBC resource a second time has no effect.
		try {
		
			if (docsPS != null) {
				docsPS.close();
			}
			if (ps != null) {
				ps.close();
			}
				
			if (rs != null) {
				rs.close();
			}	
		
			if (docsRS != null) {
				docsRS.close();
			}
		} catch (SQLException ex) {
		}

		try {
			// Every gathered document is ranked, not only those that have links. The 5 passed to
			// DocRanker is its pass argument and is logged as-is. Any failure here, including one
			// at runtime, is wrapped as UNKNOWN_ERROR.
			Object[] o = docHash.getValues();

			Execution.context()
					.log()
					.event(3, "FOUND_LINKED_DOCUMENTS", new Object[] {"all collections",
							new Integer(o != null ? o.length : 0) });

			if ((o != null) && (o.length > 0)) {
				List temp = Arrays.asList(o);
				rc = (Document[])temp.toArray(new Document[0]);
				Execution.context().log()
						.event(3, "CALLING_DOC_RANKER","all collections", new Integer(5));
				 start = System.currentTimeMillis();
				DocRanker.rankDocuments(rc, 5);
				 end = System.currentTimeMillis();
	             Execution.context().log().event(2, "RANKING_DOC_RANKING_TIME", new Long(end - start));
			}
		} catch (Exception ex) {
			throw new ContentStoreException("UNKNOWN_ERROR", null, ex);
		}

		return rc;
	}

	@Override
	public void markChildDocumentsAsDeleted(CollectionConfig conf,
			Document document) throws ContentStoreException {
		markChildDocumentsAsDeleted(conf.getCollection(), document);
	}

	@Override
	public void markChildDocumentsAsDeleted(CollectionInfo collection,
			Document document) throws ContentStoreException {
		int collectionId = getCollectionId(collection);
		int docId = document.getDocId();
		//get all child documents
		String qCildDocuments = "select doc_id from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  "
				+ "where collection_id = ? and parent_id = ? ";

		//mark each child document as deleted
		String qDeleteChildDocuments = "update doc_meta_info  [SQLSERVER_PLACE_HOLDER]  "
				+ "set is_deleted = 1 " + "where doc_id = ? "
				+ "and collection_id = ?";

		PreparedStatement ps = null;
		ResultSet rs = null;
		IntArrayList docIDList  = new IntArrayList();

		//Execute query to find that child documents
		try {
			ps = getPreparedStatement(qCildDocuments);
			ps.setInt(1, collectionId);
			ps.setInt(2, docId);

			rs = ps.executeQuery();
			while (rs.next()) {
				int childDocID = rs.getInt(1);
				docIDList.add(childDocID);
			}
		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] { qCildDocuments,
					collection }, ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}

		int updateCount = 0;

		//Mark each document as deleted
		int size = docIDList.size();
		if (size > 0) {
			try {
				ps = getInsertUpdatePreparedStatement(qDeleteChildDocuments);
				for (int i = 0; i < size; i++) {
					ps.setInt(1, docIDList.get(i));
					ps.setInt(2, collectionId);
					updateCount += ps.executeUpdate();
				}

				// This event is logged only when children were listed but none of them matched on
				// update.
				if (updateCount < 1) {
					Execution.context()
							.log()
							.event(
									1,
									"NO_CHILD_DOCUMENTS_TO_DELETE",
									new Object[] { collection,
											document });
				}
				ps.close();
				ps = null;
			} catch (SQLException ex) {
				throw new ContentStoreException("SQL_ERROR", new Object[] {
						qDeleteChildDocuments, collection }, ex);
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException ex) {
					}
				}
				// The commit runs even after an SQL failure, so updates that succeeded before the
				// error are kept. This block is reached only when at least one child was found.
				commit();
			}
		}
	}

	protected int retrieveDocId(CollectionInfo inCi, Document doc)
			throws com.renrevia.content.ContentStoreException {
		int rc = 0;

		CollectionInfo ci = doc.getCollection();

		// A document without a collection takes the one passed in, and this change persists on the
		// document.
		if (ci == null) {
			ci = inCi;
			doc.setCollection(ci);
		}

		// The collection table is listed in FROM with no join condition, so each doc_meta_info
		// match repeats once per collection row. Only the first row is read.
		String qRetrieveDocIdByUUID = "select doc_id from collection, doc_meta_info  [SQLSERVER_PLACE_HOLDER]  "
				+ "where doc_meta_info.collection_id = ? "
				+ "and doc_meta_info.uuid = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = getPreparedStatement(qRetrieveDocIdByUUID);
			ps.setInt(1, ci.getId());
			ps.setString(2, doc.getUUID());
			rs = ps.executeQuery();

			if (!rs.next()) {
				throw new ContentStoreException("DOCUMENT_DOES_NOT_EXIST",
						new Object[] { Integer.valueOf(ci.getId()),
								doc.getUUID() });
			}

			rc = rs.getInt(1);

			// A NULL doc_id is treated the same as a missing row.
			if (rs.wasNull()) {
				throw new ContentStoreException("DOCUMENT_DOES_NOT_EXIST",
						new Object[] { Integer.valueOf(ci.getId()),
								doc.getUUID() });
			}

			doc.setDocId(rc);

			Execution.context()
					.log()
					.event(
							3,
							"DOCUMENT_RETRIEVED",
							new Object[] { Integer.valueOf(ci.getId()),
									doc.getUUID(),
									Integer.valueOf(doc.getDocId()),
									doc.getExternalURL() });

		} catch (SQLException ex) {
			throw new ContentStoreException("DOCUMENT_DOES_NOT_EXIST",
					new Object[] { Integer.valueOf(ci.getId()), doc.getUUID() },
					ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}

		return rc;
	}

	/**
	 * Used as a deferred step while walking documents. Before loading the next document's data, it
	 * releases every content component of the previous one, so only about one document's content
	 * is held at a time. A fetch failure is rethrown unchecked.
	 */
	class DocumentContentAction implements DeferedAction {
		protected CollectionInfo ci;
		protected DocumentFetchProfile dfp;

		public DocumentContentAction(CollectionInfo ci) {
			this(ci, DocumentFetchProfile.defaultProfile);
		}

		public DocumentContentAction(CollectionInfo ci, DocumentFetchProfile dfp) {
			this.ci = ci;
			this.dfp = dfp;
		}

		@Override
		public Object fire(Object prior, Object next) {
			Document doc, priorDoc;

			priorDoc = (Document) prior;

			// free the content held by the previously processed document
			if (priorDoc != null) {
				Iterator it = priorDoc.getContentMap().keySet().iterator();

				while (it.hasNext()) {
					DataComponent dc = (DataComponent) it.next();
					priorDoc.releaseContent(dc);
				}
			}

			doc = (Document) next;

			try {
				getDocumentData(doc, dfp);
				return doc;
			} catch (ContentStoreException ex) {
				throw new RenreviaRuntimeException(ex);
			}
		}

	}
	
	@Override
	public int getCollectionSize(CollectionConfig conf)
	throws com.renrevia.content.ContentStoreException {
		CollectionInfo ci = getCollection(conf);
		return getCollectionSize(ci);
	}
	
	@Override
	public int getCollectionSize(String collectionName)
	throws com.renrevia.content.ContentStoreException {
		CollectionInfo ci = getCollection(collectionName);
		return getCollectionSize(ci);
	}
	
	@Override
	public int getCollectionSize(CollectionInfo ci)
	throws com.renrevia.content.ContentStoreException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int nCount = 0;
		// Counts every row in the collection, including deleted ones, failed statuses and rows
		// that are not indexable. Compare getAcceptedCount.
		String qSQL = "select count(*) as cnt from doc_meta_info  [SQLSERVER_PLACE_HOLDER]  where doc_meta_info.collection_id = ?";
		try {
			int collectionId = getCollectionId(ci);
			ps = getPreparedStatement(qSQL);
			ps.setInt(1, collectionId);
			rs = ps.executeQuery();
			while (rs.next()) {
				nCount = rs.getInt(1);
			}
				
		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] {
					ci, qSQL }, ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}
		return nCount;
	}
	
	@Override
	public int getAcceptedCount(CollectionConfig conf)
	throws com.renrevia.content.ContentStoreException {
		CollectionInfo ci = getCollection(conf);
		return getAcceptedCount(ci);
	}
	
	@Override
	public int getAcceptedCount(String collectionName)
	throws com.renrevia.content.ContentStoreException {
		CollectionInfo ci = getCollection(collectionName);
		return getAcceptedCount(ci);
	}
	
	@Override
	public int getAcceptedCount(CollectionInfo ci)
	throws com.renrevia.content.ContentStoreException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int nCount = 0;
		String qSQL = 	"SELECT " +
				"    count(*) FROM " +
				"    doc_meta_info  [SQLSERVER_PLACE_HOLDER] " +
				"WHERE " +
				"    collection_id = ? " ;
		// These are the same filters calculateRankings uses to choose documents, so this count
		// should equal the per-collection document count logged there.
		qSQL += "AND " +
		"    indexing_allowed = 1 " +
		"AND " +
		"    status_code >= 200 " +
		"AND " +
		"    status_code < 300 " +
		"AND " +
		"    is_deleted = 0";
		try {
			int collectionId = getCollectionId(ci);
			ps = getPreparedStatement(qSQL);
			ps.setInt(1, collectionId);
			rs = ps.executeQuery();
			while (rs.next()) {
				nCount = rs.getInt(1);
			}
				
		} catch (SQLException ex) {
			throw new ContentStoreException("SQL_ERROR", new Object[] {
					ci, qSQL }, ex);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
		}
		return nCount;
	}
}
