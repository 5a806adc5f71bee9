/*
 * Loads analytics settings from the configuration and rewrites the rating and context-mapping
 * tables from them through a DBHelper. MakeConfigChanges must run first: it fills the ratings map,
 * falling back to six built-in ratings, and the skipped-question, custom-skip and context-map
 * lists, then calls saveData. saveData replaces the rating rows and, only when a context map is
 * configured, the context-mapping rows. Each table write rolls back and rethrows on failure. The
 * concept-root getters build their lists on demand.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AnalyticsAdmin
{
    static {
        new String("$Id: AnalyticsAdmin.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
    }

    private Map ratings =null;

    private List IgnoredQs;
    private List RuleDomains;
    private List startConceptRoots;
    private List endConceptRoots;
    private List customList;
    private List context_map;

    /**
     * Returns the configured string, or defaultValue when the lookup throws ConfigException or
     * yields null or an empty string; the finally block applies the same fallback on the normal
     * path.
     */
    private String getConfigValue(String valueName, String defaultValue)
    {
        String rc;
        rc = null;

        try
        {
            rc = (String) Execution.context().config().get(new Key(valueName));
        }
        catch (com.renrevia.config.ConfigException cfgExc)
        {
            if ( rc==null || rc.length()==0 )
            {
              rc = defaultValue;
            }
            return rc;
        }
        finally
        {
            if ( rc==null || rc.length()==0 )
            {
              rc = defaultValue;
            }
        }

        return rc;
    }

    /**
     * A ConfigException from the rating lookup is swallowed, so a missing setting leaves ratings
     * null and triggers the defaults below; the list lookups swallow every exception.
     */
    public void MakeConfigChanges(DBHelper db) throws Exception
    {
      try
      {
      ratings = (Map) Execution.context().config().get(new Key("analytics.rating"));
      }
      catch (com.renrevia.config.ConfigException cfgExc) {}


      if (null == ratings )
      {
        ratings = new HashMap();
      }

      // The defaults map each label to a rating id from 0 to 5, and a configured but empty map
      // receives them too.
      if (ratings.isEmpty())
      {
        ratings.put(new String("Feedback without Rating"), new Integer(0));
        ratings.put(new String("Not Even Close"), new Integer(1));
        ratings.put(new String("Hardly"), new Integer(2));
        ratings.put(new String("Sometimes"), new Integer(3));
        ratings.put(new String("Usually"), new Integer(4));
        ratings.put(new String("Absolutely"), new Integer(5));
      }

      try
      {
      IgnoredQs = (List) Execution.context().config().get(new Key("analytics.skipped-qs"));
      }
      catch (Exception cfgExc) {};
      if (IgnoredQs==null)
      {
          IgnoredQs = new ArrayList();
      }

      // Unlike IgnoredQs, customList and context_map stay null when not configured, so
      // getCustomList can return null and saveData skips the context mapping.
      try
      {
      customList = (List) Execution.context().config().get(new Key("analytics.custom-skips"));
      }
      catch(Exception e){}

      try
      {
      context_map = (List) Execution.context().config().get(new Key("analytics.context-map"));
      }
      catch(Exception e){}

      saveData(db);
    }



  private void saveData(DBHelper db) throws Exception
  {

      updateRatings(db);
      if (context_map!=null)
      {
      updateContextMapping(db);
      }

  }

  private void updateRatings(DBHelper db) throws Exception
  {
    if (ratings==null)
    {
      return;// no data to save
    }
    try
    {
      // All existing ratings are deleted and the max id is set to the number of rating labels, six
      // with the defaults; the only commit in this method follows the inserts below.
      PreparedStatement del = db.getStatement(deleteRating);
      del.execute();
      PreparedStatement st = db.getStatement(updateRatingMaxId);
      st.setInt(1, ratings.keySet().size());
      st.executeUpdate();
    }
    catch (Exception e)
    {
      db.rollback();
      throw e;
    }

    try
    {

      PreparedStatement st = db.getStatement(insertIntoRating);
      for (Iterator it = ratings.keySet().iterator(); it.hasNext(); )
      {
          String key = (String)  it.next();
          Integer value =  (Integer) ratings.get(key);
          // A label with a null value is skipped here but was still counted in the max id set
          // above.
          if (value == null)
          {
              continue;
          }
          st.setString(1,key);
          st.setInt(2, value.intValue());
          st.executeUpdate();
      }
      db.commit();
    }
    catch (Exception e)
    {
      db.rollback();
      throw e;
    }

  }

  private void updateContextMapping(DBHelper db) throws Exception
  {
    try
    {
      PreparedStatement del = db.getStatement("DELETE from  REP_GLBL_CONTEXT_MAPPING");
      del.executeUpdate();
      PreparedStatement st = db.getStatement("INSERT INTO REP_GLBL_CONTEXT_MAPPING ( mapping_id,context) VALUES (?,?)");
      // mapping_id is the 1-based position in the configured list, so the first entry gets 1;
      // because the table is cleared first, ids restart on every run.
      for (int i = 0; i < context_map.size(); i++) 
      {
        st.setInt(1,(i+1)) ;
        String pair = (String)context_map.get(i);
        st.setString(2,pair);
        st.executeUpdate();
      }
      db.commit();
     }
    catch (Exception e)
    {
      db.rollback();
      throw e;
    }
  }


  private static final String deleteRating = "DELETE FROM REP_GLBL_RATING";
  private static final String updateRatingMaxId = "UPDATE REP_GLBL_MAX_ID SET max_id = ?  WHERE rep_glbl_table_name = 'REP_GLBL_RATING'";
  private static final String insertIntoRating = "INSERT INTO REP_GLBL_RATING(rating, rating_id) values( ?, ?)";

  public List getIgnoredQs()
  {
      return  this.IgnoredQs ;
  }

  public List getConceptStartRoots()
  {
      try {
          // Built once: later calls return the cached list, and a ConfigException leaves an empty
          // non-null list that is never retried.
          if (startConceptRoots == null)
          {
              startConceptRoots = new ArrayList();
              List conceptTreeRoots = (List) Execution.context().config().get(new Key("workbench.concept-tree-roots"));


              if (null !=conceptTreeRoots)
              {
                  for (int i = 0; i < conceptTreeRoots.size(); i++)
                  {
                      Map vals =  (Map)conceptTreeRoots.get(i);
                      // Each root entry is a map; only entries whose use-for-analytics flag is
                      // true contribute their concept-name.
                      if ( ((Boolean)vals.get("use-for-analytics")).booleanValue())
                      {
                           startConceptRoots.add(vals.get("concept-name"));
                      }
                  }
              }
          }
      }
      catch (com.renrevia.config.ConfigException ce)
      {
          ce.printStackTrace();
      }
      return startConceptRoots;
  }

  /**
  * Returns a new empty list of end concept roots.
  */
  public List getConceptEndRoots()
  {
      endConceptRoots = new ArrayList();
      return endConceptRoots;
  }

  public List getCustomList()
  {
      return this.customList;
  }


}
