package com.renrevia.content;

import com.renrevia.util.MathUtil;

import java.util.Collection;
import java.util.Iterator;

/**
   This class is used to rank a set of documents according some criteria.
 */
public class DocRanker {

  public static final double _NEUTRAL = 1.0d;
  public static final double _NOREFSCORE = 0.5d;

  private static final double DAMPENER = 0.85;

  static {
    String s = "$Id: DocRanker.java 42649 2012-06-18 16:26:55Z svn.user@vendor.example $";
  }

  /**
   * Given an array of <code>Document</code> objects, rank each one in order
   * to ensure that the most relevant docs are ranked highest.<p>
   *
   * The algorithm is based on the PageRank algorithm and is as follows:<p>
   *
   * for each document i (0..n)
   *    R(i) = _NEUTRAL
   * for each iteration (0..numIterations)
   *    for each document i (0..n)
   *       rank(i)
   * to normalize the rankings, take log2 of each rank and divide all the
   * ranks by M = max(rank)
   * @param documents the list of documents to be ranked
   * @param iterations the number of times to perform the ranking algorithm
   */
  public static synchronized void rankDocuments(Document[] documents,
         int iterations) {
    // Every rank starts at _NEUTRAL before iterating. With zero iterations, all documents get
    // log2(1) = 0 before normalizing.
    for (int i = 0; i < documents.length; i++) {
      documents[i].setRanking(_NEUTRAL);
    }
    for (int iteration = 0; iteration < iterations; iteration++) {
      // Ranks are updated in place, so later documents in the array already see this iteration's
      // new ranks for earlier ones. Array order therefore affects the result.
      for (int i = 0; i < documents.length; i++) {
        rankDocument(documents[i]);
      }
    }

    double maxRank = -Double.MAX_VALUE; // max doc rank

    // make sure that minRank is at least zero. This value will be used
    // to scale all the 'rank' values. For example, if our highest ranked
    // doc has 'rank = 6.7', then all the absolute values will change by
    // dividing by 6.7 so to 'normalize' the ranking. But if we allow
    // logs to go negative, then we can't support doc ranks like 0.002 and
    // 0.008 since after scaling, they'll be equal!

    double minRank = Double.MAX_VALUE; // min doc rank

    for (int i = 0; i < documents.length; i++) {
      double rank = documents[i].getRanking();
      // Example: raw ranks 0.5 and 4 become -1 and 2. The shift is 1.01, giving 0.01 and 3.01, and
      // dividing by 3.01 gives about 0.0033 and 1.0.
      rank = MathUtil.log(2, rank);
      if (rank > maxRank) {
        maxRank = rank;
      }
      if (rank < minRank) {
        minRank = rank;
      }
      documents[i].setRanking(rank);
    }

    // now, check to see if we need to adjust all the ranks just in case
    // there are negative values.

    double adjust = 0.0d;
    boolean doAdjust = false;
    // The shift is applied only when some log is negative. Otherwise the ranks are simply divided
    // by the largest log.
    if(minRank < 0.0d) {
      doAdjust = true;

      // 'floor' minRank to 0.0 and adjust all the ranks so
      adjust = -minRank;

      // add a little slush to make sure our lowest ranked
      // document isn't ranked 0.0
      adjust += 0.01;
      maxRank += adjust;
    }

    for (int i = 0; i < documents.length; i++) {
      double rank = documents[i].getRanking();
      if(doAdjust) {
        rank += adjust;
      }
      rank /= Math.max(maxRank, Double.MIN_VALUE);
      documents[i].setRanking(rank);
    }
  }

  /**
    * This method computes the rank for a given document and sets
    * the argument Document's ranking accordingly.
    *
    * @param doc the document to rank
    */
   private static void rankDocument(Document doc) {
      Collection backlinks = doc.getReferers();
      // A document with no referers gets the fixed score _NOREFSCORE instead of the damped sum.
      if(backlinks == null || backlinks.size() == 0) {
         doc.setRanking(_NOREFSCORE);
         return;
      }
      double sum = 0;
      Iterator it = backlinks.iterator();
      while(it.hasNext()) {
         Document link = (Document)it.next();
         double linksRank = link.getRanking();

         // divide rank of page pointing to our document by the number
         // of links emanating from it.
         int linksForwardCount = link.getForwardLinkCount();
        double contribution = linksRank/((double)linksForwardCount);
         sum += contribution;
      }

      // use the formula R(A) = (1-d) + d(R(T1)/C(T1) + ... + R(Tn)/C(TN))
      sum = (1 - DAMPENER) + (DAMPENER * sum);

      // now set the ranking of the document for this iteration
      doc.setRanking(sum);

   }


}
