package com.renrevia.retrieve.indexer;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.sql.Datasource;

import gnu.trove.TIntArrayList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * Collects distinct parent/child document links for one collection and writes them to the
 * sitegraph table in saveEntries.
 */
public class SiteGraph implements ILogConstants {

	static {
		new String("$Id: SiteGraph.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	int collectionId;
	boolean performClean;
	HashSet checkEntry;
	TIntArrayList newParents;
	TIntArrayList newChildren;

	/**
	 * Without clean, existing rows are loaded into the key set only, so addEntry skips them and
	 * saveEntries inserts only new links. With clean, nothing is loaded and saveEntries deletes the
	 * old rows first.
	 */
	public SiteGraph(int collectionId, boolean performClean) {
		// When performing a 'clean' operation in preparation
		// for loading a new web document collection, we should
		// not populate existing entries:
		//

		this.collectionId = collectionId;
		this.performClean = performClean;
		String qSelectPrevIds = "SELECT parent_doc_id, child_doc_id" + " FROM sitegraph" + " WHERE parent_collection_id = ?" + " and child_collection_id = ?";
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		int parentDocId = -1;
		int childDocId = -1;
		String key = null;

		this.checkEntry = new HashSet();
		this.newParents = new TIntArrayList();
		this.newChildren = new TIntArrayList();

		if (!performClean) {
			// ONLY DEDUP if NOT cleaning collection first:

			// load any existing sitegraph entries for this collection:
			try {
				Datasource ds = Execution.context().content().getDatasource();
				conn = ds.getConnection();

				ps = conn.prepareStatement(qSelectPrevIds);
				ps.setInt(1, collectionId);
				ps.setInt(2, collectionId);

				// The key set removes duplicate rows returned by the query, using the same
				// "parent:child" form as addEntry.
				for (rs = ps.executeQuery(); rs.next();) {
					parentDocId = rs.getInt(1);
					childDocId = rs.getInt(2);
					key = parentDocId + ":" + childDocId;

					if (this.checkEntry.contains(key)) {
						continue;
					}
					this.checkEntry.add(key);
				}

				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
				rs = null;
				ps = null;
			} catch (Exception e) {
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException sql) {
					}
				}
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException sql) {
					}
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException sql) {
					}
				}
			}
		}
	}

	// addEntry(): ---------------------------------------
	// Add a single parent/child relationship
	public void addEntry(int parentDocId, int childDocId) {
		// dont call for self links:
		if (parentDocId == childDocId) {
			return;
		}

		String key = parentDocId + ":" + childDocId;
		if (this.checkEntry.contains(key)) {
			return;
		}
		this.checkEntry.add(key);

		this.newParents.add(parentDocId);
		this.newChildren.add(childDocId);
	}

	// saveEntries(): -------------------------------------
	// Add site graph records for all new entries for the active collection:
	public void saveEntries() {

		// clean up memory: (hashmap of unique ids):
		this.checkEntry = null;
		Execution.context().log().event(2, "INDEXER_SAVING_SITEGRAPH");

		String qDeleteEntries = "DELETE FROM sitegraph" + " WHERE parent_collection_id = ? AND child_collection_id = ?";
		String qInsertEntries = "INSERT INTO sitegraph ( parent_collection_id," + " parent_doc_id, child_collection_id, child_doc_id )" + " values (?, ?, ?, ?)";
		String query = null;
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement ps = null;

		try {
			Datasource ds = Execution.context().content().getDatasource();
			conn = ds.getConnection();

			// FIRST: Clean collection existing sitegraph records if required:
			if (this.performClean) {
				query = qDeleteEntries;
				ps = conn.prepareStatement(query);
				ps.setInt(1, this.collectionId);
				ps.setInt(2, this.collectionId);

				ps.executeUpdate();
				ps.close();
				ps = null;
			}

			// Add the discovered links:
			query = qInsertEntries;
			ps = conn.prepareStatement(query);
			long start = System.currentTimeMillis();

			Execution.context().log().event(2, "INDEXER_SAVING_SITEGRAPH_TOTAL_ENTRIES", "" + this.newParents.size());
			int i = 0;

			for (i = 0; i < this.newParents.size(); i++) {
				ps.setInt(1, this.collectionId);
				ps.setInt(2, this.newParents.get(i));
				ps.setInt(3, this.collectionId);
				ps.setInt(4, this.newChildren.get(i));
				ps.addBatch();

				// Flushes and commits every 50000 rows; with i starting at 0 the first flush holds
				// only row 0, then rows 1..50000, and so on. The remainder is flushed after the
				// loop.
				if (i % 50000 == 0) {
					ps.executeBatch();
					conn.commit();
					Execution.context().log().event(2, "INDEXER_SAVING_SITEGRAPH_ENTRIES", "" + i, "" + this.newParents.size());
				}
			}
			Execution.context().log().event(2, "INDEXER_SAVING_SITEGRAPH_ENTRIES", "" + i, "" + this.newParents.size());

			// The time logged covers only the final batch, not the whole insert.
			start = System.currentTimeMillis();
			ps.executeBatch();
			conn.commit();

			long end = System.currentTimeMillis();
			Execution.context().log().event(2, "INDEXER_SAVING_SITEGRAPH_TIME", "" + (end - start));

			ps.close();
			ps = null;
			conn.close();
			conn = null;
		} catch (Throwable t) {
			Execution.context().log().event(0, "INDEXER_SITEGRAPH_SAVING_ERROR", t);
			if (conn != null) {
				try {
					conn.rollback();
				} catch (Exception ex) {
				}
				// leave var 'conn' non-null to force close
				// in finally block
			}
		} finally {
			// Clean up associated resources:
			this.checkEntry = null;
			this.newParents = null;
			this.newChildren = null;

			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException sql) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sql) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sql) {
				}
			}
		}
	}
}
