/*
 * Command-line check that a collection's navigation postings and its per-document facet vectors
 * agree, with each mismatch printed to standard error. Pass one walks the postings of each
 * navigation id and confirms that every listed document's facet vector holds that id. Pass two
 * walks every document's facet vector and confirms that each facet's postings list the document.
 * Both passes share the collection data store and use the string table service only to print facet
 * names. The elapsed milliseconds of each pass are printed after it.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.infra.ArchExecution;
import com.renrevia.retrieve.index.EntryLite;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;

public class VerifyFacetVector {

    /**
     *  Verify that the facet vector index is in synch with the nav index data.
     */
    public static void main( String[] args) 
    {
		String collectionName = args[0];
        StringTableService sts = null;
        UnstructuredDataService uds = null;
        CollectionDataStore cds = null; 
        int count = 0;

        ArchExecution context = ArchExecution.assureContext();

		try {
            sts = context.stringtable();
            uds = context.getUDS();
			// The size of the navigation string table bounds pass one, which checks ids 1 through
			// count - 1.
			count = sts.size(StringTable.TableType.NAVIGATION);
		}
		catch (Exception ex) { }

		int collectionId = uds.getCollectionId(collectionName);
		try {
			cds = uds.getCollectionDataStore(collectionId);
		}
		catch (Exception ex) { }

        long startTime = System.currentTimeMillis();

        // Pass through the Navigation Index
        for (int i = 1; i < count; ++i) {
            EntryLite vector = null;

			try {
				// A null entry, or an exception swallowed here, means the id has no postings, so
				// nothing is checked for it.
				vector = cds.getNavigationEntry(i);
			}
			catch (Exception ex) { }

            if (vector != null) {
                int pos = vector.getStartPos();

                // Postings are walked from getStartPos through getNextPos until a negative
                // position ends the list.
                while (pos >= 0) {
                    int docId = vector.getDocId(pos);
                    AbstractFacetVector fv = cds.getFacetVector(docId);

                    if (fv != null) {
                       int facetPos = 0;
                       int facetId = 0;

                       facetPos = fv.getFirstFacetPos();
                       // Linear search of the vector for facet id i. A match breaks out with
                       // facetPos still non-negative, so only an exhausted search reaches the -1
                       // test below.
                       while (facetPos >= 0) {
                          facetId = fv.getFacetId(facetPos);
                          if (facetId == i)
                              break;
                          facetPos = fv.getNextFacetPos(facetPos);
                       }
                       if (facetPos == -1) {
			   String name = null;
			   try {
			       name = sts.get(i, StringTable.TableType.NAVIGATION);
			   }
			   catch (Exception ex) { }
                           System.err.println("Missing Facet "+ i + ": " + name + " for document " + docId);
                       }

                    }
                    else {
                       // A document that appears in the postings but has no facet vector is
                       // reported once per navigation id that lists it.
                       System.err.println("Missing facet vector for document " + docId);
                    }
                    pos = vector.getNextPos(pos);
                }
            }

        }

        long endTime = System.currentTimeMillis();
        System.err.println("Pass 1 Total Time = " + (endTime - startTime));

        // Pass through the facet vectors of each document
        startTime = System.currentTimeMillis();
        int[] docs = cds.getDocumentIds();
        for (int i = 0; i < docs.length; ++i) {
            AbstractFacetVector fv = cds.getFacetVector(docs[i]);

            if (fv != null) {

               // Pass two compares postings against this encoded unique id, built from the
               // collection id and the local id, rather than against docs[i] itself.
               int uDocId = ContentStoreHelper.encodeUniqueId(collectionId, docs[i]);

               int facetPos = 0;
               int facetId = 0;

               facetPos = fv.getFirstFacetPos();

               while (facetPos >= 0) {
                  facetId = fv.getFacetId(facetPos);

                  // A facet without a navigation entry gives no postings and is reported as
                  // extra below.
                  EntryLite vector = cds.getNavigationEntry(facetId);
                  int pos = vector == null ? -1 : vector.getStartPos();
                  while (pos >= 0) {
                     int docId = vector.getDocId(pos);
                     if (docId == uDocId) {
                        break;
                     }
                     else {
                        pos = vector.getNextPos(pos);
                     }
                  }
                  // The walk reaches -1 only when no posting matched uDocId.
                  if (pos == -1) {
		      String name = null;
			try {
			name = sts.get(facetId, StringTable.TableType.NAVIGATION);
			}
			catch (Exception ex) { }
                     System.err.println("Extra Facet for document " + uDocId + " facet = " + name);
                  }

                  facetPos = fv.getNextFacetPos(facetPos);
               }
            }
        }
        endTime = System.currentTimeMillis();
        System.err.println("Pass 2 Total Time = " + (endTime - startTime));

    }

}
