/*
 * Chooses a cluster name for one question from candidate concepts found over spans of the input
 * and stores it in REP_QUESTION_INSTANCE. Callers add candidates with addClusterInfo, which drops
 * scores under DOMAIN_SCORE and keeps one candidate per begin/end span. Display names can be
 * supplied through updateName before or after their candidate arrives. evaluateQuestionCluster
 * then sorts the kept candidates, joins the names of the top conceptCount of them and updates the
 * row for the request and question. getClusterName stays empty until that evaluation has run.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class Clustering
implements ILogConstants,
IAnalyticsConstants
{
    static {
        new String("$Id: Clustering.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
      }

      private static final Key ODS_DEBUG_KEY = new Key("analytics.debug");
      private static final Key CONCEPT_COUNT_KEY = new Key("analytics.conceptcount");
      private static final int DOMAIN_SCORE = 100;
      public static final String UNKNOWN_CLUSTER = "Unknown Cluster";
      private static final String CONCEPT_SEPERATOR = "*";
      private static final String NAME_SEPERATOR = "/ ";

      private ArrayList clusterList;
      private boolean inDebug = false;
      private int conceptCount;
      private int clusterId;
      private String clusterName;
      private boolean evaluated=false;
      private HashMap nameMap=new HashMap();
      /**
       * Ranks candidates by priority, then score, both descending, then name ascending, so sorting
       * puts the most significant first; compareTo is negative when this candidate outranks the
       * argument. Example: priority 2 with score 150 sorts ahead of priority 1 with score 300.
       */
      class ClusterInfo implements Comparable, Comparator
      {
          public ClusterInfo(String n, String c, int cS, int p, int b, int e)
          {
              name = n;
              concept = c;
              priority = p;
              conceptScore = cS;
              begin = b;
              end = e;
          }
          public void updateName(String newName)
          {
              name = newName;
          }
          public int getScore()
          {
              return conceptScore;
          }
          public String getName()
          {
              return name;
          }
          public String getConcept()
          {
              return concept;
          }
          public int getPriority()
          {
              return priority;
          }
          public int getBegin()
          {
              return begin;
          }
          public int getEnd()
          {
              return end;
          }

          /**
           * Two candidates are equal when they cover the same begin and end, whatever their
           * concept, name or scores; addClusterInfo relies on this to keep one candidate per span.
           */
          public boolean equals(Object rhs)
          {
            if (this.getBegin() == ((ClusterInfo) rhs).getBegin() &&
                this.getEnd() == ((ClusterInfo) rhs).getEnd() )
            {
              return true;
            }
            return false;
          }
          public int compare(Object lhs, Object rhs)
          {
            if ( ((ClusterInfo)lhs).getPriority() < ((ClusterInfo)rhs).getPriority())
            {
              return 1;
            }
            else if ( ((ClusterInfo)lhs).getPriority() > ((ClusterInfo)rhs).getPriority())
            {
              return -1;
            }
            else if ( ((ClusterInfo)lhs).getScore() < ((ClusterInfo)rhs).getScore())
            {
              return 1;
            }
            else if ( ((ClusterInfo)lhs).getScore() > ((ClusterInfo)rhs).getScore())
            {
              return -1;
            }
            else
            {
              return ((ClusterInfo)lhs).getName().compareTo(((ClusterInfo)rhs).getName());
            }
          }
          public int compareTo(Object rhs)
          {
            return this.compare(this, rhs);
          }
          private String name;
          private String concept;
          private int priority;
          private int conceptScore;
          private int begin;
          private int end;
      }

      /**
       * A concept count of 0 becomes 1, and a ConfigException from either lookup resets both
       * settings to their defaults, even if the debug flag was already read.
       */
      public Clustering()
    {
        try
        {
            Boolean temp = (Boolean) Execution.context().config().get(ODS_DEBUG_KEY);
            inDebug = temp.booleanValue();
            Integer tempInt = (Integer) Execution.context().config().get(CONCEPT_COUNT_KEY);
            conceptCount = tempInt.intValue();
            if (conceptCount==0)
            {
              conceptCount=1;
            }
        }
        catch (com.renrevia.config.ConfigException cfgExc)
        {
          conceptCount=1;
          inDebug = false;
        }
        clusterList = new ArrayList();
        clusterId = -1;
        clusterName = UNKNOWN_CLUSTER;
    }

    /**
     * Returns an empty string before evaluateQuestionCluster runs; afterwards it is Unknown
     * Cluster when no candidate was kept.
     */
    public String getClusterName()
    {
      if (!evaluated)
      {
        return "";
      }
      return clusterName;
    }

    /**
     * The name is remembered for candidates added later and applied at once to every kept
     * candidate with this concept.
     */
    public void updateName(String concept,
                           String name)
    {
      nameMap.put(concept,name);

      for (int i=0;i<clusterList.size();i++)
      {
        ClusterInfo info = (ClusterInfo) clusterList.get(i);

        if (info.getConcept().equals(concept) )
        {
            info.updateName(name);
        } // endif clusters match...
      } // endloop through the clusterList...
    }

    /**
     * Adds a candidate with an empty name, so it takes a name already given through updateName if
     * there is one.
     */
    public void addClusterInfo(String concept,
                               int conceptScore,
                               int priority,
                               int begin,
                               int end)
    {
      this.addClusterInfo(concept,
                          "",
                          conceptScore,
                          priority,
                          begin,
                          end);
    }

    public void addClusterInfo(String concept,
                               String name,
                               int conceptScore,
                               int priority,
                               int begin,
                               int end)
    {
      ClusterInfo clusterInfo = new ClusterInfo(name,
                                concept,
                                conceptScore,
                                priority,
                                begin,
                                end);
      // Candidates scoring under 100 are discarded outright, for example a score of 99.
      if ( clusterInfo.getScore() < DOMAIN_SCORE)
      {
        return;
      }
      for (int i=0;i<clusterList.size();i++)
      {
        ClusterInfo info = (ClusterInfo) clusterList.get(i);

        // Only the first candidate with the same span is compared. Example: kept span 3-7 with
        // priority 1 and score 120, then new span 3-7 with priority 1 and score 150: compareTo
        // gives -1, so the old one is removed and the new one added. A full tie gives 0 and keeps
        // the old one.
        if (info.equals(clusterInfo) )
        {
          if ( clusterInfo.compareTo(info) < 0)
          {
            clusterList.remove(i);
            break;
          } // endif new entry is more significant theo old one
          else
          {
            return;
          } // endelse old entry replaces new one
        } // endif clusters match...
      } // endloop through the clusterList...

      clusterList.add(clusterInfo);
      // this code is to update name for the case where
      // we have received the name too late
      if (name == null || name.length()==0)
      {
        name = (String)nameMap.get(concept);
        if (name != null && name.length()>0)
        {
          clusterInfo.updateName(name);
        }
      }
    }

    public void evaluateQuestionCluster(DBHelper db,
                                        int requestId,
                                        int questionId
                                        ) throws Exception
    {
        boolean isUnknown = true;
        // The flag is set before the database update, so getClusterName returns the name even when
        // the write fails.
        evaluated=true;

        // now build the sort array
        ClusterInfo forSort[] = (ClusterInfo[]) clusterList.toArray(new
                                ClusterInfo[0]);

        Arrays.sort(forSort);

        if (forSort.length != 0)
        {
            StringBuffer cNameMap = new StringBuffer();
            StringBuffer cConceptMap = new StringBuffer();

            // Takes at most conceptCount candidates, and a separator follows an entry only when
            // the next one is also taken. Example: conceptCount 2 with sorted names Billing,
            // Refund, Tax gives Billing / Refund; the space before the slash is added only when a
            // name lacks a trailing space.
            for (int j = 0; (j < forSort.length) && ( (j < conceptCount)); j++)
            {
                ClusterInfo target = forSort[j];

                cNameMap.append(target.getName() );
                if ( (j + 1 < forSort.length) && ( (j + 1 < conceptCount)))
                {
                  if ( !target.getName().endsWith(" ") )
                  {
                    cNameMap.append(" ");
                  }
                  cNameMap.append(NAME_SEPERATOR);
                }

                cConceptMap.append(target.getConcept() );
                if ( (j + 1 < forSort.length) && ( (j + 1 < conceptCount)))
                {
                    cConceptMap.append(CONCEPT_SEPERATOR);
                }

            }

            // With no candidates this is skipped, leaving clusterName at its earlier value, which
            // is Unknown Cluster on a fresh instance.
            clusterName = cNameMap.toString().trim();

            isUnknown = false;
        }

        PreparedStatement pstmt = null;
        try
        {

            String query = "UPDATE REP_QUESTION_INSTANCE SET    cluster_name = ?,    cluster_id = ? WHERE    request_id = ? AND    question_id = ?";

            pstmt = db.getStatement(query);

            pstmt.setString(1, clusterName);
            // cluster_id is stored as -1 when no candidate was kept.
            if (isUnknown)
            {
              pstmt.setInt(2, -1);
            }
            else
            {
              pstmt.setInt(2, clusterId);
            }
            pstmt.setInt(3, requestId);
            pstmt.setInt(4, questionId);

            int result = pstmt.executeUpdate();

            // Exactly one row must match the request and question; zero or several rows are logged
            // and raised as an exception, and SQL errors are rethrown wrapped.
            if (result != 1)
            {
                Execution.context().log().event(0, "ANALYTICS_INSERT_ERROR", query.toString() );
                throw new Exception("ANALYTICS_INSERT_ERROR");
            }
        }
        catch (SQLException sqlex)
        {
            throw new Exception(sqlex);
        }
    }


}
