/*
 * Turns a MatchLite of candidate ranges into results without term scoring, using each document's
 * ranking as the score. evaluate, run from the constructor, loads each candidate document's
 * collection data finder and structure. It maps every valid range to the scopes overlapping it, or
 * to the raw range when there are none, and gathers these in a ResultMap. The results are then
 * sorted by descending score, with ties broken by Result's own ordering, and trimmed to maxResults
 * overall and maxResultsPerDoc per document. Clearing the candidates afterwards turns later
 * evaluate calls into no-ops.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.match.ScoredRange;
import com.renrevia.match.SimpleScoredRange;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexParameters;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RangeSetLite;
import com.renrevia.retrieve.index.ScopeType;
import com.renrevia.retrieve.index.WeightedRanges;
import com.renrevia.retrieve.newIndex.CollectionDataStoreFinder;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.i18n.Language;

import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Comparator;

/* Query that turns candidate matches into results without term scoring;
 * results are ordered by the document ranking.
 */
class NoOpQuery extends DirectIMLQuery
{

   static
   {
      final String temp = "$Id: NoOpQuery.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $"; //$NON-NLS-1$
   }

   private static final long serialVersionUID = 8100;


   /**
    * Pending candidate matches; set to null once evaluation has finished.
    */
   private MatchLite data;
   private int maxResultsPerDoc;

   public NoOpQuery(MatchLite candidates, int maxResults)
      throws IndexException
   {
      this.data = candidates;
      this.maxResults = maxResults;
      this.maxResultsPerDoc = Execution.context().index().getParams().getMaxResultsPerDoc();
      // Evaluation runs in the constructor, so maxResults must already be assigned because the
      // trimming step reads it.
      evaluate();
   }

   @Override
   public void evaluate()
      throws IndexException
   {
      // Runs only while candidates are pending and no results exist yet.
      if (data != null && results == null)
      {
         // A log severity of 3 or more makes the ResultMap verbose.
         boolean verbose = Execution.context().log().severity() >= 3;
         ResultMap map = new ResultMap(verbose);
         IndexService indexService = Execution.context().index();
         IndexParameters params = indexService.getParams();
         UnstructuredDataService uds = Execution.context().getUDS();

         // Positions form a chain from the start position; a negative position ends the walk.
         for (int pos = data.getStartPos(); pos >= 0; pos = data.getNextPos(pos))
         {
            int docID = data.getDocId(pos);
            RangeSetLite ranges = data.getRangeSet(pos);

            // The collection part of the document id selects the collection name and, through it,
            // the index.
            String collectionName = Execution.context().getUDS().getCollectionName(ContentStoreHelper.getUniqueIdCollection(docID));
            Index index = indexService.getIndex(collectionName);
            CollectionDataStoreFinder cdsf = null;
            try
            {
               cdsf = Execution.context().getUDS().getCDSFinder(docID);
            }
            catch(Exception ex)
            {
               throw new IndexException(ex);
            }
            
            DocumentType docType = cdsf.getDocType();
            ContentSourceType csType = cdsf.getContentSourceType();
            Language lang = cdsf.getDocLanguage();
            CharacterEncoding charEnc = cdsf.getDocCharacterEncoding();
            DocumentStructure ds = null;
            
            // The structure is fetched with the document id re-encoded under the index's
            // collection id.
            try
            {
               //encode the collection id in the unique id
               ds = uds.getDocumentStructure(ContentStoreHelper.encodeUniqueId(index.getCollectionId(), docID));
            }
            catch(UnstructuredDataException ex)
            {
               throw new IndexException(ex);
            }
            
            // A document without a structure contributes no results, even if it has ranges.
            if (ds == null)
            {
               // No structure for this document; skip it.
               continue;
            }

            DocumentStructureFinder finder = ds.finder();

            for (int i = 0; i < ranges.size(); i++)
            {
               int start = ranges.getStart(i);
               int stop = ranges.getStop(i);
               // A range with a negative bound is skipped.
               if (start < 0 || stop < 0)
               {
                  continue;
               }

               // Stop is inclusive, so a stop at position 0 is valid.

               int idx = finder.find(start, stop);
               WeightedRanges containingScopes = new WeightedRanges();
               finder.getOverlappingScopes(params, start, stop, containingScopes);
               // Every match carries the same rawScore, which comes from the inherited state
               // rather than from the range.
               ScoredRange match = new SimpleScoredRange(start, stop, rawScore);
               // With no overlapping scope, the result is keyed on the finder's found index and
               // the raw range, with type RAW.
               if (containingScopes.size() == 0)
               {
                  // No containing scope: use the raw match range.
                  Result result = map.get(ds, idx, ScopeType.RAW, start, stop, docID, docType, csType, lang, charEnc);

                  float ranking = cdsf.getRanking();

                  // The score is the document ranking, so all results from one document tie and
                  // their order comes from Result.compareTo.
                  result.setScore(ranking);
                  result.addUnscored(match);
                  result.collectionName = collectionName;
               }
               else
               { // we have at least one scope
                  // Each overlapping scope gets its own result carrying the same match, weighted
                  // by that scope's weight.
                  for (int n = 0; n < containingScopes.size(); n++)
                  {

                     Result result = map.get(ds, containingScopes.getId(n), containingScopes.getScopeType(n),
                        containingScopes.getStart(n), containingScopes.getStop(n), docID, docType, csType, lang, charEnc);

                     float ranking = cdsf.getRanking();

                     result.setScore(ranking);

                     result.addUnscored(match);
                     result.weight = containingScopes.getWeight(n);
                     result.collectionName = collectionName;
                  }
               }
            }
         }

         // Sorts by higher score first and falls back to Result's natural ordering on equal
         // scores.
         results = map.results(new Comparator()
         {
            @Override
            public int compare(Object o1, Object o2)
            {
               Result r1 = (Result) o1;
               Result r2 = (Result) o2;

               if (r1.score > r2.score)
               {
                  return -1;
               }
               else if (r1.score < r2.score)
               {
                  return 1;
               }
               else
               {
                  return r1.compareTo(r2);
               }
            }
         });

         // enforce the MaxResultsPerDoc limit
         ArrayList newResults = new ArrayList();
         // A missing key reads as 0 in this map, so a document's first result starts with a count
         // of 0.
         TIntIntHashMap docCountMap = new TIntIntHashMap();

         int numResults = 0;

         // With maxResultsPerDoc 2, a third result from the same document is skipped and the scan
         // moves on, stopping once maxResults results are kept or the list ends.
         for (int i = 0; i < results.size() && numResults < maxResults; i++)
         {
            Result r = (Result) results.get(i);

            int count = docCountMap.get(r.uniqueID);

            if (count < maxResultsPerDoc)
            {
               count++;
               docCountMap.put(r.uniqueID, count);

               newResults.add(r);
               numResults++;
            }
         }

         results = newResults;

         // Clearing the candidates marks evaluation as done, and resetting the cursor makes
         // iteration start at the first result.
         data = null;
         currentResult = 0;
      }
   }
   
}
