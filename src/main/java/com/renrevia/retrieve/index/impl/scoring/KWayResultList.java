/*
 * Presents the answers held in a KWayOverallResults as a result list, with document ids and total
 * scores read from that shared object by position and a separate size cap that hides the tail.
 * getScoringResult rebuilds one answer as a ScoringResultLite. It takes metadata from the
 * document's collection data finder and range data from the answer's scope finder, then replays
 * the stored match offsets through a Proximity.KWayMatches iterator. The single and batched
 * unstructured-result methods hand those scoring results, with the custom title set, to the
 * context's excerpt service and stamp the list's rule on each returned result.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.excerpt.ExcerptService;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.SimpleScoredRange;
import com.renrevia.request.RequestContext;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.index.UnstructuredResultList;
import com.renrevia.retrieve.newIndex.CollectionDataStoreFinder;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

public class KWayResultList extends UnstructuredResultList
{

   static {
      final String temp = "$Id: KWayResultList.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $"; //$NON-NLS-1$
   }

   private static final long serialVersionUID = 8100;

   public static final String MSGID_GOT_RESULT = "RESPONSE_GOT_RESULT"; //$NON-NLS-1$
   private KWayOverallResults _results;
   private int _size;

   /**
    * The size is taken as given and not checked against the results object; setMinScore can only
    * lower it afterwards.
    */
   public KWayResultList(KWayOverallResults results, int size)
   {
      _results = results;
      _size = size;
   }

   @Override
   public int getID(int pos)
   {
      return _results.getDocId(pos);
   }

   @Override
   public int size()
   {
      return _size;
   }

   @Override
   public void setMinScore(double minScore)
   {
      // A minimum of exactly zero is treated as no filter, so the list is left untouched.
      if (minScore == 0)
      {
         return;
      }
      // Note: this presumes that results are in descending score order.
      for (int i=0; i < size(); i++)
      {
         if (getScore(i) < minScore)
         {
            _size = i;
            break;
         }
      }
   }

   @Override
   public double getScore(int pos)
   {
      return _results.getTotalScore(pos);
   }

   @Override
   public Object getOriginalData(int pos) throws RenreviaException
   {
      return getScoringResult(pos);
   }

   @Override
   public ScoringResult getScoringResult(int pos) throws IndexException
   {
      int id = getID(pos);
      // The collection id is taken from the unique id and used only to look up the collection name
      // for the result.
      int collectionID = ContentStoreHelper.getUniqueIdCollection(id);
      UnstructuredDataService uds = Execution.context().getUDS();
      CollectionDataStoreFinder cdsf = null;
      try 
      {
        // Any failure from the finder lookup is wrapped so that callers only see IndexException.
        cdsf = uds.getCDSFinder(id);
      }
      catch(Exception ex) 
      {
        throw new IndexException(ex);
      }
      
      DocumentStructureFinder finder = null;
      try 
      {
        // The finder is positioned on this answer's scope; its scope type, id, start and end
        // become the range of the scoring result.
        finder = _results.getFinder(pos, uds);
      }
      catch(UnstructuredDataException ex) 
      {
        throw new IndexException(ex);
      }


      // Get the list of searchmatch
      Proximity.KWayMatches kwayMatches = new Proximity.KWayMatches(_results, (List) null);
      // setAnswerIndex must come before next(): it loads the offset count and the scope start,
      // which start() and end() add to each stored offset so ranges come out in document
      // positions.
      kwayMatches.setAnswerIndex(pos);

      ArrayList rawMatches = new ArrayList();
      while (kwayMatches.next())
      {
           // Each stored offset becomes an inclusive range, with end equal to start plus length
           // minus one, scored with the stored per-match score.
           rawMatches.add(new SimpleScoredRange(kwayMatches.start(), kwayMatches.end(), kwayMatches.score()));
      }
       
      // The total score fills the score slot, while the raw score is fetched separately from the
      // results object.
      return new ScoringResultLite(id,
         Execution.context().getUDS().getCollectionName(collectionID),
         cdsf.getDocType(),
         cdsf.getContentSourceType(),         
         cdsf.getDocLanguage(),
         cdsf.getDocCharacterEncoding(),
         cdsf.getDocDate(),
         finder.getScopeType(),
         finder.id(), 
         finder.start(),
         finder.end(),
         getScore(pos),
         _results.getRawScore(pos),
         rawMatches,
         (DocumentResult) null,
         null,
         null,
         0.0,
         false);
   }

   @Override
   public com.renrevia.response.Result getUnstructuredResult(int pos) throws RenreviaException
   {
      ExcerptService excerptServ = Execution.context().excerpt();
      RequestContext rc = Execution.context().getRequestContext();
      // The custom title is set on the scoring result before excerpting so the excerpt service
      // receives it.
      ScoringResult sr = this.getScoringResult(pos);
      sr.setCustomTitle(_customTitle);
      int transactionId = rc.getAnswerTransactionId();
      UnstructuredResult ur = excerptServ.getResult(_purpose, sr, 0.0, transactionId, rc.getRequestArguments());
      ur.setRule(_rule);
      return ur;
   }
   
   /**
    * Builds the excerpted results for all given positions in one call
    * to the excerpt service.
    */
   @Override
   protected List getUnstructuredResults(TIntArrayList posList) throws RenreviaException {
      // All scoring results are built before the single excerpt call, so an exception for any
      // position aborts the whole batch.
      ExcerptService excerptServ = Execution.context().excerpt();
      RequestContext rc = Execution.context().getRequestContext();
      ArrayList srs = new ArrayList();
      for (int i = 0; i < posList.size(); i++) {
         ScoringResult sr = this.getScoringResult(posList.get(i));
         sr.setCustomTitle(_customTitle);
         srs.add(sr);
      }
      int transactionId = rc.getAnswerTransactionId();
      List results = excerptServ.getResults(_purpose, srs, 0.0, transactionId, rc.getRequestArguments());
      // Entries returned as null are left as they are; only non-null results get the rule.
      for (int i = 0; i < results.size(); i++) {
         if (results.get(i) != null) {
            ((UnstructuredResult) results.get(i)).setRule(_rule);
         }
      }
      return results;
   }
}
