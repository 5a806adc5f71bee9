/*
 * Applies analytics log entries and staged table records to the REP_* reporting tables through a
 * DBHelper, while keeping state for the request and question being loaded. processEntry switches
 * on the message code: some codes only gather per-request data (cluster scores, purposes, rule
 * names, custom concepts), and others resolve an internal session id and transaction id to a
 * stored request and update click-through, feedback or rating columns. updateData rewrites a
 * TableRecord's columns by table name before it is stored. It truncates long text, maps IP
 * addresses to departments, derives concept names and scores, and records the current session,
 * request and question ids that later records and postProcessRequest rely on. clearCurrentInfo
 * resets the per-request state and snapshots the sequence counters, so rollbackSequences can
 * restore them and saveSequences can write them to REP_SEQUENCES.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.store.access.MessageWrapper;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.MutableInteger;

import gnu.trove.TObjectIntHashMap;

import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class DataAccumulator implements ILogConstants, IAnalyticsConstants
{
    /**
     * Keyed by the string "sessionId:transactionId", for example "42:7", and mapped to a request
     * id. The feedback branch of processEntry checks it before querying REP_REQUEST_INFO, and
     * clearCache replaces it.
     */
    private TObjectIntHashMap requestIdLookup;
    private TObjectIntHashMap docLookup;
    
    private SimpleDateFormat dateParser;
    private DecimalFormat decimalFormatter;
    /**
     * requestIds and pendingRequestIds both receive every id passed to addRequestId. Their getters
     * return these same list objects, so callers see later additions.
     */
    private ArrayList requestIds;
    private ArrayList pendingRequestIds;
    /**
     * Maps a sequence name to a MutableInteger counter. rollbackKeyValues holds separate copies
     * taken by clearCurrentInfo, so incrementing a counter here never changes the snapshot.
     */
    private HashMap keyValues;
    private HashMap rollbackKeyValues;
    private boolean inDebug;
    /**
     * Milliseconds in one day, 1000 * 60 * 60 * 24 = 86,400,000, which still fits in an int before
     * widening. Used only to shift debug start times.
     */
    private long dayLength;
    private Random random;
    /**
     * Static, so every accumulator in the JVM shares and advances the same day offset for debug
     * start times. It starts at 5.
     */
    private static int debugDayCount = 5;
    private List departments;
    private List configuredPurposes;
    private boolean initializedDocs = false;
    /**
     * Holds lowercased tokens from analytics.custom-skips. TOKEN annotations are matched against
     * it after lowercasing.
     */
    private HashSet customSkips = new HashSet();
    /**
     * Maps an action purpose string to the Set of rule names seen under it for the current
     * question.
     */
    private HashMap currQuestionRules;
    private Date currQuestionDate;
    private String currActionPurpose;
    private String currRequestType;
    private String currInternalSessionId;
    private List currPurposes;
    /**
     * Integer.MIN_VALUE in currRequestId or currQuestionId means "not set". The isCurrent...Set
     * methods and postProcessRequest test for this value.
     */
    private Integer currRequestId;
    private Integer currQuestionId;
    private ArrayList currCustomConcepts;
    private HashMap currConceptToNameMap;
    private Clustering currCluster;
    private int currAnswerId;
    /**
     * Fixed when the accumulator is built. Every REP_REPORT_WORK row and every date_loaded column
     * written by this instance gets the same value.
     */
    private Timestamp dateLoaded;
    private ConfigurableURLChanger urlChanger;

    /**
     * Marks where the score starts in formatted concept strings. The closing ")" is written inline
     * where it is used.
     */
    private static final String paren = "(";
    
    public DataAccumulator(boolean inDebug) throws Exception
    {
        decimalFormatter = new DecimalFormat("0.00");
        requestIds = new ArrayList();
        pendingRequestIds = new ArrayList();
        // The pattern needs the fractional ".S" part, and setLenient(true) lets out-of-range
        // fields roll over, for example month 13 becomes January of the next year, instead of
        // failing.
        dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        // Starts with a capacity of 100000. clearCache later replaces the map with one of initial
        // capacity 10000.
        requestIdLookup = new TObjectIntHashMap(100000);
        dateParser.setLenient(true);
        keyValues = new HashMap(100);
        rollbackKeyValues = new HashMap(100);
        dayLength = 1000 * 60 * 60 * 24;
        this.inDebug = inDebug;
        // Seeded from the clock, so the random debug-date shifts differ from run to run.
        random = new Random(System.currentTimeMillis());
        dateLoaded = new Timestamp(System.currentTimeMillis());
        
        try
        {
            departments = (List) Execution.context().config().get( new Key("analytics.ip-addresses.department") );
            configuredPurposes = new ArrayList();
            // Each answer-purpose entry is a Map whose "description" is trimmed and uppercased,
            // for example " faq " becomes "FAQ". updateScores compares these strings exactly
            // against purposes read from REP_ANSWERS.
            List temp = (List) Execution.context().config().get( new Key("answer-purpose") );
            for( int i = 0; i < temp.size(); i++ )
            {
                Map m = (Map) temp.get(i);
                String purpose = ((String)m.get("description")).trim().toUpperCase();
                configuredPurposes.add(purpose);
            }
            
            urlChanger =  (ConfigurableURLChanger)Execution.context().config().get( new Key("analytics.url-changer") );
        }
        catch( ConfigException ex )
        {
            // Config lookup failures inside this block reach the caller wrapped as
            // AnalyticsConfigControllerException.
            throw new AnalyticsConfigControllerException( ex );
        }
        finally
        {
            // Runs on both the normal and the exception path, so departments is never null
            // afterwards, and updateData's IP loop can iterate it without a check.
            if (departments == null)
            {
                departments = new ArrayList();
            }
        }
        // A default ConfigurableURLChanger is used only when no analytics.url-changer is
        // configured.
        if (urlChanger == null)
            urlChanger = new ConfigurableURLChanger();
        
        // This lookup sits outside the try block, so anything it throws propagates as is instead
        // of being wrapped in AnalyticsConfigControllerException.
        List customSkipList = (List)Execution.context().config().get(new Key("analytics.custom-skips"));
        if (customSkipList != null && customSkipList.size() > 0)
        {
            for (int i = 0; i < customSkipList.size(); i++)
            {
                String temp = (String)customSkipList.get(i);
                // Null and empty entries are skipped. The rest are lowercased to match the
                // lowercased tokens checked in updateData.
                if (temp != null && temp.length() > 0)
                    customSkips.add(temp.toLowerCase());
            }
        }
        
        // Sets up the per-request state and takes the first sequence snapshot. keyValues is still
        // empty here, so the snapshot starts empty.
        clearCurrentInfo();
    }
    
    /**
     * Dispatches on entry.msg.code, and codes not listed are ignored. Some branches only change
     * in-memory state for the current request, while the click-through and feedback branches query
     * and update the database through helper.
     */
    public void processEntry(DBHelper helper, LogEntryTableMap tableMap, AbstractLogEntryGroup entryGroup, MessageWrapper entry)
        throws Exception
    {
        // A custom concept is registered with Concepts right away. If the question id is already
        // known, a REP_CUSTOM_CONCEPTS row is written now. Otherwise the name is queued and
        // written when the next REP_ANNOTATIONS record reaches updateData.
        if (entry.msg.code.equals("ANALYTICS_CUSTOM_OBJECT")
            || entry.msg.code.equals("ANALYTICS_CUSTOM_ACTION"))
        {
            Object[] params = entry.args;
            String actionName = (String)params[0];
            String actionStem = (String)params[1];
            
            Concepts.addCustomConcept(actionName, actionStem);
            if (currQuestionId.intValue() != Integer.MIN_VALUE)
                saveCustomConcept(helper, currQuestionId.intValue(), actionName);
            else
                currCustomConcepts.add(actionName);
        }
        else if (entry.msg.code.equals("ACTION_EVALUATOR_INFO_SC_CONCEPT_SCORE"))
        {
            // Argument layout: formatted concept, priority, lemma name, then begin and end
            // offsets. All are strings, and the numeric ones are parsed with Integer.parseInt,
            // which throws on non-numeric text.
            Object[] params = entry.args;
            String concept = (String) params[0];
            String priorityValue = (String) params[1];
            String name = (String) params[2];
            int begin = Integer.parseInt( (String) params[3] );
            int end = Integer.parseInt( (String) params[4] );

            //grab the score, which is in parentheses
            StringBuffer conceptBuffer = new StringBuffer( concept );
            int score;
            // The score is the text between the first "(" and the first ")". For "<C: animal>(7)"
            // that gives 7. If either bracket is missing the score is 0, and non-numeric text
            // inside the brackets makes parseInt throw.
            int beginScore = conceptBuffer.indexOf( paren );
            int endScore = conceptBuffer.indexOf( ")" );
            if ( ( beginScore != -1 ) && ( endScore != -1 ) )
            {
                String scoreValue = conceptBuffer.substring( beginScore + 1, endScore );
                score = Integer.parseInt( scoreValue );
            }
            else
            {
                score = 0;
            }

            //grab the actual concept
            int beginConcept = conceptBuffer.indexOf( ": " );
            int endConcept = conceptBuffer.indexOf( ">" );
            beginConcept += 2;
            concept = conceptBuffer.substring( beginConcept, endConcept );

            //grab the priority value
            int priority = Integer.parseInt( priorityValue );

            // A non-empty lemma name is cleaned and remembered per concept, so a later SYNSET
            // annotation with no name of its own can take it in updateData. Clustering gets the
            // name only in this case.
            if (name.length() > 0)
            {
                name = cleanLemmaName(name);
                currConceptToNameMap.put(concept, name);
                currCluster.addClusterInfo(concept, name, score, priority, begin, end);
            }
            else
            {
                currCluster.addClusterInfo(concept, score, priority, begin, end);
            }
        }
        else if (entry.msg.code.equals("EVALUATOR_PURPOSE"))
        {
            Object[] params = entry.args;
            String purpose = (String)params[0];

            // Purposes are kept trimmed and in arrival order, duplicates included. updateScores
            // only asks whether a purpose is contained.
            if (purpose != null)
                currPurposes.add(purpose.trim());
        }
        else if (entry.msg.code.equals("ANALYTICS_TRACK_URL"))
        {
            // Click-through chain: int_session_id leads to session_id, which with the transaction
            // id leads to request_id. The answer row for (request, answer, purpose) must exist,
            // and its click_thru is then set to '1'. Every missing link logs at level 0 and throws
            // ClickThroughTrackingException.
            PreparedStatement statement = null;
            ResultSet rs = null;
            Object[] params = entry.args;
            String intSessionId = (String)params[0];
            String priorTransactionId = (String)params[1];
            // params[2] is not read. The answer id stays a string for the SQL parameters but is
            // parsed with new Integer in the exception arguments, so a non-numeric id there throws
            // NumberFormatException instead.
            String answerId = (String)params[3];
            String purpose = (String)params[4];

            int sessionId = -1;
            int requestId = -1;
            try
            {
                String qGetSessionInfo = "SELECT    session_id"
                                       + " FROM    REP_SESSION"
                                       + " WHERE    int_session_id = ?";
                                       
                String qGetRequestInfo = "SELECT    request_id"
                                       + " FROM    REP_REQUEST_INFO"
                                       + " WHERE    session_id = ? AND"
                                       + "    transaction_id = ?";
                                       
                String qGetAnswerInfo = "SELECT    name,"
                                      + "    answer_type"
                                      + " FROM    REP_ANSWERS"
                                      + " WHERE    request_id = ? AND"
                                      + "    answer_id = ? AND"
                                      + "    purpose = ?";
                                      
                String qUpdateClick = "UPDATE REP_ANSWERS SET " +
                                        "    click_thru = '1'" +
                                        " WHERE " +
                                        "    request_id = ? AND "+
                                        "    answer_id = ? AND "+
                                        "    purpose = ?";
                                      
                String qGetQuestionInfo = "SELECT "+
                                          "    cluster_name, "+
                                          "    start_time "+
                                          "FROM "+
                                          "    REP_QUESTION_INSTANCE a, "+
                                          "    REP_REQUEST_INFO b "+
                                          "WHERE "+
                                          "    a.request_id = b.request_id AND "+
                                          "    b.request_id = ? AND "+
                                          "    a.int_session_id = ?";

                Execution.context().log().event(3, "ANALYTICS_PROCESSING_CLICKTHRU");
                statement = helper.getStatement(qGetSessionInfo);
                statement.setString(1, intSessionId);
                long start = System.currentTimeMillis();
                rs = statement.executeQuery();
                helper.printTime(qGetSessionInfo.toString(), start, System.currentTimeMillis());
                // An unknown session is fatal for click-throughs, unlike the feedback branch
                // below, which returns quietly in the same case.
                if (rs.next() == false)
                {
                    Execution.context().log().event(0, "ANALYTICS_FAILED_CLICKTHRU_SESSIONID_FAILURE", intSessionId);
                    Execution.context().log().event(0, "ANALYTICS_FAILED_TO_PROCESS_CLICKTHRU", purpose, new Integer(-1), answerId);
                    // The exception arguments are session id, request id, purpose and answer id,
                    // with -1 for any id not yet resolved at that step.
                    throw new ClickThroughTrackingException("CLICKTHRU-UPDATE PROCESSING FAILED", new Object[] { new Integer(-1), new Integer(-1), purpose, new Integer(answerId) } );
                }
                sessionId = rs.getInt(1);
                rs.close();

                statement = helper.getStatement(qGetRequestInfo);
                statement.setInt(1, sessionId);
                statement.setString(2, priorTransactionId);

                start = System.currentTimeMillis();
                rs = statement.executeQuery();
                helper.printTime(qGetRequestInfo.toString(), start, System.currentTimeMillis());
                if (rs.next() == false)
                {
                    Execution.context().log().event(0, "ANALYTICS_FAILED_CLICKTHRU_REQUEST_FAILURE", new Integer(sessionId), priorTransactionId);
                    Execution.context().log().event(0, "ANALYTICS_FAILED_TO_PROCESS_CLICKTHRU", purpose, new Integer(-1), answerId);
                    throw new ClickThroughTrackingException("CLICKTHRU-UPDATE PROCESSING FAILED", new Object[] { new Integer(sessionId), new Integer(-1), purpose, new Integer(answerId) } );
                }
                requestId = rs.getInt(1);
                rs.close();

                 statement = helper.getStatement(qGetAnswerInfo);
                 statement.setInt(1, requestId);
                 statement.setString(2, answerId);
                 statement.setString(3, purpose);

                 start = System.currentTimeMillis();
                 rs = statement.executeQuery();
                 helper.printTime(qGetAnswerInfo.toString(), start, System.currentTimeMillis());
                 if (rs.next() == false)
                 {
                     Execution.context().log().event(0, "ANALYTICS_FAILED_CLICKTHRU_REQUEST_FAILURE", new Integer(sessionId), priorTransactionId);
                     Execution.context().log().event(0, "ANALYTICS_FAILED_TO_PROCESS_CLICKTHRU", purpose, new Integer(requestId), answerId);
                     throw new ClickThroughTrackingException("CLICKTHRU-UPDATE PROCESSING FAILED", new Object[] { new Integer(sessionId), new Integer(requestId), purpose, new Integer(answerId) } );
                 }
                 // Only answer_type is read from the answer row. It decides whether the CustomText
                 // check below runs.
                 String answerType = rs.getString(2);
                 rs.close();

                statement = helper.getStatement(qUpdateClick);
                statement.setInt(1, requestId);
                statement.setString(2, answerId);
                statement.setString(3, purpose);

                Execution.context().log().event(3, "ANALYTICS_PROCESSING_CLICKTHRU_UPDATE", new Integer(requestId), answerId, purpose);
                start = System.currentTimeMillis();
                // An update that touches zero rows counts as failure. The timing line after it
                // runs only on success.
                if (statement.executeUpdate() == 0)
                {
                    Execution.context().log().event(0, "ANALYTICS_FAILED_TO_PROCESS_CLICKTHRU", purpose, new Integer(requestId), new Integer(answerId));
                    throw new ClickThroughTrackingException("CLICKTHRU-UPDATE PROCESSING FAILED", new Object[] { new Integer(sessionId), new Integer(requestId), purpose, new Integer(answerId) } );
                }
                helper.printTime(qUpdateClick.toString(), start, System.currentTimeMillis());

                //for custom text answers, the question instance of the request must exist
                if (answerType.equals("CustomText"))
                {
                    statement = helper.getStatement(qGetQuestionInfo);
                    statement.setInt(1, requestId);
                    statement.setString(2, intSessionId);
                    start = System.currentTimeMillis();
                    rs = statement.executeQuery();
                    helper.printTime(qGetAnswerInfo.toString(), start, System.currentTimeMillis());
                    if (rs.next() == false)
                    {
                        Execution.context().log().event(0, "ANALYTICS_FAILED_CLICKTHRU_REQUEST_FAILURE", new Integer(sessionId), priorTransactionId);
                        Execution.context().log().event(0, "ANALYTICS_FAILED_TO_PROCESS_CLICKTHRU", purpose, new Integer(requestId), answerId);
                        throw new ClickThroughTrackingException("CLICKTHRU-UPDATE PROCESSING FAILED", new Object[] { new Integer(sessionId), new Integer(requestId), purpose, new Integer(answerId) } );
                    }

                    rs.close();
                }
            }
            catch (SQLException sqlex)
            {
                // SQL errors reach the caller wrapped in a plain Exception.
                // ClickThroughTrackingException is thrown from inside the try and passes through
                // as is.
                throw new Exception(sqlex);
            }
            finally
            {
                // Only the most recent ResultSet is closed here. Earlier ones are closed inline
                // after each lookup.
                try
                {
                    if( rs != null )
                        rs.close();
                }
                catch( Exception ex ){}
            }
        }
        else if (entry.msg.code.equals("ANALYTICS_USER_FEEDBACK") ||
                 entry.msg.code.equals("CONTACT_SATISFIED") ||
                 entry.msg.code.equals("CONTACT_ESCALATION"))
        {
            // Three codes share this path. ANALYTICS_USER_FEEDBACK supplies feedback text and a
            // rating, CONTACT_SATISFIED fixes the rating at "5", and CONTACT_ESCALATION fixes it
            // at "1". The last two leave feedBack as "", so only their rating is written.
            PreparedStatement statement = null;
            ResultSet rs = null;
            String intSessionId = "-1";
            String priorTransactionId = "-1";
            String feedBack = "";
            String rating = "";
            Object[] params;
            String messageId = entry.msg.code;
            params = entry.args;
            if( messageId.equals("ANALYTICS_USER_FEEDBACK") )
            {
                intSessionId = (String) params[0];
                priorTransactionId = (String) params[1];
                feedBack = (String) params[4];
                rating = (String) params[5];
            }
            else if( messageId.equals("CONTACT_SATISFIED") )
            {
                intSessionId = (String) params[0];
                priorTransactionId = (String) params[1];
                rating = "5";
            }
            else if( messageId.equals("CONTACT_ESCALATION") )
            {
                intSessionId = (String) params[0];
                priorTransactionId = (String) params[1];
                rating = "1";
            }

            int sessionId = -1;
            int requestId = -1;
            try
            {
                String qGetSessionId = "SELECT    session_id" +
                                       " FROM    REP_SESSION" +
                                       " WHERE    int_session_id = ?";
                String qGetRequestId = "SELECT    request_id" +
                                       " FROM    REP_REQUEST_INFO" +
                                       " WHERE    session_id = ? AND" +
                                       "    transaction_id = ?";

                String qUpdateRating = "UPDATE REP_QUESTION_INSTANCE SET rating = ? WHERE request_id = ?";
                String qUpdateFeedBack = "UPDATE REP_QUESTION_INSTANCE SET feedback = ? WHERE request_id = ?";

                long start;
                statement = helper.getStatement(qGetSessionId);
                statement.setString(1, intSessionId);
                start = System.currentTimeMillis();
                rs = statement.executeQuery();
                helper.printTime(qGetSessionId.toString(), start, System.currentTimeMillis());
                // No stored session means the entry is dropped without logging or error.
                if (rs.next() == false)
                    return;

                sessionId = rs.getInt(1);
                rs.close();

                boolean hadFeedback = false;
                // A cached "sessionId:transactionId" hit skips the REP_REQUEST_INFO query. On a
                // miss, the id that is found is not added to the cache.
                if (requestIdLookup.containsKey(sessionId + ":" + priorTransactionId))
                {
                    requestId = requestIdLookup.get(sessionId + ":" + priorTransactionId);
                }
                else
                {
                    statement = helper.getStatement(qGetRequestId);
                    statement.setInt(1, sessionId);
                    statement.setString(2, priorTransactionId);
                    start = System.currentTimeMillis();
                    rs = statement.executeQuery();
                    helper.printTime(qGetRequestId.toString(), start, System.currentTimeMillis());
                    // No matching request means the entry is dropped without logging.
                    if (rs.next() == false)
                    {
                        rs.close();
                        rs = null;
                        return;
                    }

                    requestId = rs.getInt(1);
                }

                // Feedback is written only when it has non-whitespace text, and exactly one
                // question-instance row must change.
                if (feedBack != null && feedBack.trim().length() > 0)
                {
                    hadFeedback = true;
                    statement = helper.getStatement(qUpdateFeedBack);
                    statement.setString(1, feedBack);
                    statement.setInt(2, requestId);
                    start = System.currentTimeMillis();
                    if (statement.executeUpdate() != 1)
                    {
                        Execution.context().log().event(0, "FEEDBACK_PARAM", "feedback", feedBack);
                        Execution.context().log().event(0, "FEEDBACK_PARAM", "request id", new Integer(requestId));
                        throw new Exception("FEEDBACK-UPDATE PROCESSING FAILED");
                    }
                    helper.printTime(qUpdateFeedBack.toString(), start, System.currentTimeMillis());
                }

                // "-1" means no rating was given. That is allowed only if feedback was written.
                // For example, a user-feedback entry with rating "-1" and blank feedback logs the
                // parameters and throws.
                if (!rating.equals("-1"))
                {
                    statement = helper.getStatement(qUpdateRating);
                    statement.setString(1, rating);
                    statement.setInt(2, requestId);

                    start = System.currentTimeMillis();
                    if (statement.executeUpdate() != 1)
                    {
                        Execution.context().log().event(0, "RATING_PARAM", "rating", rating);
                        Execution.context().log().event(0, "RATING_PARAM", "request id", new Integer(requestId));
                        throw new Exception("QUESTION RATING PROCESSING FAILED");
                    }
                    helper.printTime(qUpdateRating.toString(), start, System.currentTimeMillis());
                }
                else if (!hadFeedback)
                {
                    Execution.context().log().event(0, "RATING_PARAM", "rating", rating);
                    Execution.context().log().event(0, "RATING_PARAM", "request id", new Integer(requestId));
                    throw new Exception("QUESTION RATING PROCESSING FAILED");
                }
            }
            catch (SQLException sqlex)
            {
                throw new Exception(sqlex);
            }
            finally
            {
                try {
                    if ( rs != null )
                        rs.close();
                } catch(Exception ex) {}
            }
        }
        else if (entry.msg.code.equals("RULES_ENGINE_ACTION_PURPOSE"))
        {
            // Rule-name entries that follow are filed under this purpose, so their order matters.
            // After clearCurrentInfo the key is "" until a purpose entry arrives.
            Object[] params = entry.args;
            currActionPurpose = (String)params[0];
        }
        else if (entry.msg.code.equals("RULES_ENGINE_RULE_NAME"))
        {
            Object[] params = entry.args;
            String ruleName = (String)params[0];
            
            // A Set per purpose, so the same rule name reported twice for one question is kept
            // once.
            Set rulesSet = (Set)currQuestionRules.get(currActionPurpose);
            if (rulesSet == null)
            {
                rulesSet = new HashSet();
                currQuestionRules.put(currActionPurpose, rulesSet);
            }
            rulesSet.add(ruleName);
        }
        
    }
    
    /**
     * Drops every cached session/transaction to request mapping. Later feedback entries fall back
     * to querying REP_REQUEST_INFO.
     */
    public void clearCache()
    {
        requestIdLookup = new TObjectIntHashMap(10000);
    }
    
    /**
     * Resets every curr* field for the next request and marks the request and question ids as
     * unset with Integer.MIN_VALUE. It then copies the sequence counters into rollbackKeyValues.
     */
    public void clearCurrentInfo()
    {
        String sequence = "";
        
        currQuestionRules = new HashMap();
        currQuestionDate = null;
        currActionPurpose = "";
        currRequestType = "";
        currInternalSessionId = "";
        currRequestId = new Integer(Integer.MIN_VALUE);
        currQuestionId = new Integer(Integer.MIN_VALUE);
        currCustomConcepts = new ArrayList();
        currCluster = new Clustering();
        currPurposes = new ArrayList();
        currConceptToNameMap = new HashMap();
        currAnswerId = -1;
        
        // remember the current key values so rollbackSequences() can restore them
        // * we need to start with a copy of the keyValues mapping since we
        //   don't want them mucked up.
        //
        // * Don't directly assign keyValues to rollbackKeyValues or they will
        //   refer to the same map.
        //
        Iterator itKeys = keyValues.keySet().iterator();
        // Each counter is copied into a new MutableInteger, so later increments in keyValues leave
        // the snapshot intact. Names missing from keyValues keep their older snapshot entry.
        while ( itKeys.hasNext() )
        {
            sequence = (String) itKeys.next();
            MutableInteger iValue = (MutableInteger) keyValues.get( sequence );
            if ( iValue != null )
            {
                rollbackKeyValues.put( sequence, new MutableInteger( iValue.value() ));
            }
        }
    }
    
    public boolean isCurrentRequestIdSet()
    {
        // True for any id other than Integer.MIN_VALUE. Calling setCurrentRequestId with
        // Integer.MIN_VALUE therefore makes the id read as unset again.
        return currRequestId.intValue() != Integer.MIN_VALUE;
    }
    
    public void setCurrentRequestId(int requestId)
    {
        currRequestId = new Integer(requestId);
    }
    
    public int getCurrentRequestId()
    {
        return currRequestId.intValue();
    }
    
    public boolean isCurrentQuestionIdSet()
    {
        // Same sentinel rule as the request id. processEntry uses this value to decide whether
        // custom concepts are saved at once or queued.
        return currQuestionId.intValue() != Integer.MIN_VALUE;
    }
    
    public void setCurrentQuestionId(int questionId)
    {
        currQuestionId = new Integer(questionId);
    }
    
    public int getCurrentQuestionId()
    {
        return currQuestionId.intValue();
    }
    
    /**
     * Overwrites each counter named in the last snapshot with a fresh copy, so rolling back twice
     * gives the same values. Counters created after the snapshot keep their current values.
     */
    public void rollbackSequences()
    {
        String sequence = "";
    
        Iterator itKeys = rollbackKeyValues.keySet().iterator();
        while( itKeys.hasNext() )
        {
            sequence = (String) itKeys.next();
            MutableInteger iValue = (MutableInteger) rollbackKeyValues.get( sequence );
            if ( iValue != null )
                keyValues.put( sequence, new MutableInteger( iValue.value() ));
        }
    }
    
    /**
     * Writes each counter whose value is above -1 to REP_SEQUENCES, committing after every row so
     * earlier successes stay saved. Each failure is logged and listed in the status message, and
     * the method then returns false. If getStatement fails, statement stays null, and every setInt
     * call throws into that same error path.
     */
    public boolean saveSequences(DBHelper helper, TaskStatus status)
    {
        PreparedStatement statement = null;
        StringBuffer buffer = new StringBuffer();
        int value;
        String sequence = "";
        String query = "";

        boolean hadErrors = false;

        //save the current sequence values
        query = "UPDATE REP_SEQUENCES SET sequence_value = ? WHERE sequence_name = ?";
        try
        {
            statement = helper.getStatement(query);
        } catch ( Exception ex ){}
        Iterator itKeys = keyValues.keySet().iterator();
        while( itKeys.hasNext() )
        {
            sequence = (String) itKeys.next();
            value = getKeyValue( keyValues, sequence );
            // getKeyValue returns -1 for a name with no counter, so such names are never written.
            if ( value > -1 )
            {
                try
                {
                    statement.setInt(1, value);
                    statement.setString(2, sequence);
                    statement.executeUpdate();
                    helper.commit();
                }
                catch ( Exception ex )
                {
                    if (!hadErrors)
                    {
                        buffer.append("Errors saving sequence values.  This MUST be manually updated (REP_SEQUENCES) or there will be errors next run.\n");
                        hadErrors = true;
                    }
                    
                    buffer.append("Sequence: " + sequence + "  value: " + value + "\n");
                    Execution.context().log().event(0, "ANALYTICS_SEQUENCE_SAVE_ERROR", sequence, new Integer(value), ex);
                }
            }
        }
        
        if (hadErrors)
        {
            status.setMessage(buffer.toString());
            return false;
        }
        
        return true;
    }
    
    /**
     * Creates or replaces the counter for keyName, so calling it again resets that sequence to
     * key.
     */
    public void initKeyValue( String keyName, int key )
    {
        MutableInteger value = new MutableInteger( key );
        keyValues.put( keyName, value );
    }
    
    public void incrementKeyValue( String key )
    {
        MutableInteger value = (MutableInteger) keyValues.get( key );
        // Increments in place, which changes keyValues but not the rollback snapshot. Unknown
        // names are ignored.
        if ( value != null )
            value.set( value.value()+1 );
    }
    
    public int getKeyValue( String key )
    {
        return getKeyValue( keyValues, key );
    }
    
    public int getKeyValue( HashMap keymap, String key )
    {
        // Looks the counter up in keyValues and returns -1 when it is absent.
        MutableInteger value = (MutableInteger) keyValues.get( key );
        if ( value == null )
           return -1;
        else
           return value.value();
    }
    
    /**
     * The same Integer goes into both lists, so each list holds every request id added, in order.
     */
    public void addRequestId( Integer requestId )
    {
        requestIds.add(requestId);
        pendingRequestIds.add(requestId);
    }
    
    public List getRequestIds()
    {
        return requestIds;
    }
    
    public List getPendingRequests()
    {
        return pendingRequestIds;
    }
    
    /**
     * Runs only once both the request and question ids are set. It evaluates the collected
     * cluster, processes concepts, and then writes one REP_RESULT_SUMMARY row per purpose in a
     * single batch.
     */
    public void postProcessRequest(DBHelper helper)
        throws Exception
    {
        if (currRequestId.intValue() == Integer.MIN_VALUE || currQuestionId.intValue() == Integer.MIN_VALUE) 
            return;
        
        currCluster.evaluateQuestionCluster(helper, currRequestId, currQuestionId);
        Concepts.processConcepts(helper, currRequestId, currQuestionId);
        updateScores(helper);
    }
    
    /**
     * Reads the best and worst score per purpose for the current request and question. It inserts
     * a searched=1 summary for each purpose reported by the evaluator, then zero-score rows for
     * configured purposes the query did not return. For example, with configured [FAQ, WEB], query
     * row FAQ 0.9/0.2 and currPurposes [FAQ], it writes FAQ 0.9/0.2 searched 1 with summary_id 0,
     * then WEB 0/0 searched 0 with summary_id 1.
     */
    private void updateScores(DBHelper helper)
        throws Exception
    {
        PreparedStatement statement = null;
        ResultSet rs = null;
        
        try
        {
            String qGetAnswers = "SELECT" +
                                 "    purpose," +
                                 "    MAX(score)," +
                                 "    MIN(score)" +
                                 " FROM" +
                                 "    REP_ANSWERS" +
                                 " WHERE" +
                                 "    request_id = ? AND"+
                                 "    question_id = ?"+
                                 " GROUP BY"+
                                 "    purpose";
                                 
            String qInsertSummary = "INSERT INTO REP_RESULT_SUMMARY ( " +
                                    "request_id, " +
                                    "question_id, " +
                                    "summary_id, " +
                                    "purpose, " +
                                    "best_score, " +
                                    "worst_score, " +
                                    "searched " +
                                    ") VALUES " +
                                    "(?, ?, ?, ?, ?, ?, ?) ";
                                    
            statement = helper.getStatement(qGetAnswers);
            statement.setInt(1, currRequestId.intValue());
            statement.setInt(2, currQuestionId.intValue());
            long start = System.currentTimeMillis();
            rs = statement.executeQuery();
            helper.printTime(qGetAnswers.toString(), start, System.currentTimeMillis());
            
            ArrayList purposes = new ArrayList();
            purposes.addAll(configuredPurposes);
            
            statement = helper.getStatement(qInsertSummary);
            
            String purpose;
            double maxScore;
            double minScore;
            // summary_id restarts at 0 on every call and rises by one for each row added to the
            // batch.
            int summaryId = 0;
            
            while (rs.next())
            {
                purpose = rs.getString(1);
                maxScore = rs.getDouble(2);
                minScore = rs.getDouble(3);
                
                if (currPurposes.contains(purpose))
                {
                    statement.setInt(1, currRequestId.intValue());
                    statement.setInt(2, currQuestionId.intValue());
                    statement.setInt(3, summaryId++);
                    statement.setString(4, purpose);
                    statement.setDouble(5, maxScore);
                    statement.setDouble(6, minScore);
                    statement.setInt(7, 1);
                    statement.addBatch();
                }
                // Runs whether or not a row was batched, so a queried purpose the evaluator did
                // not report gets neither a scored row nor a zero row.
                purposes.remove(purpose);
            }
            rs.close();
            
            Iterator itPurposes = purposes.iterator();
            while (itPurposes.hasNext())
            {
                purpose = (String)itPurposes.next();
                
                statement.setInt(1, currRequestId.intValue());
                statement.setInt(2, currQuestionId.intValue());
                statement.setInt(3, summaryId++);
                statement.setString(4, purpose);
                statement.setDouble(5, 0);
                statement.setDouble(6, 0);
                // A configured purpose can still be marked searched when the evaluator reported it
                // but REP_ANSWERS had no scores for it.
                if (currPurposes.contains(purpose))
                    statement.setInt(7, 1);
                else
                    statement.setInt(7, 0);
                statement.addBatch();
            }
            
            // Both row groups go in one batch after the result set is read and closed. An
            // SQLException here is wrapped like the query errors.
            statement.executeBatch();   
        }
        catch (SQLException sqlex)
        {
            throw new Exception(sqlex);
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch ( Exception ex ){}
        }
    }
    
    /**
     * Rewrites columns of one staged record by table name through addData, whose second argument
     * labels the reason for the change. Other tables pass through untouched. Some branches also
     * update the curr* state that later records and postProcessRequest read.
     */
    public void updateData(DBHelper helper, TableRecord tableRecord)
        throws Exception
    {
        TableDef tableDef = tableRecord.getTableDef();
        if (tableDef.getTableName().equals("REP_QUESTION_INSTANCE"))
        {
            String questionId = tableRecord.getData("question_id");
            if ( questionId != null )
            {
                // Makes this the current question and writes a REP_REPORT_WORK row for it. A
                // non-numeric question_id makes new Integer throw.
                currQuestionId = new Integer(questionId);
                saveReportWork(helper, currQuestionId.intValue(), true);
            }
            
            String question = tableRecord.getData("question");
            // Questions over 512 characters are cut to 490 and given the 15-character suffix "...
            // [truncated]", so the stored text is 505 characters.
            if (question != null && question.length() > 512)
            {
                Execution.context().log().event(4, "ANALYTICS_TRUNCATED_VALUE", "REP_QUESTION_INSTANCE.question", new Integer(question.length()), new Integer(512));
                
                question = question.substring(0, 490);
                question = question.concat("... [truncated]");
                tableRecord.addData(null, "truncating", "question", question);
            }
            
            // Fills int_session_id from the most recent REP_SESSION record, or "" if none has been
            // seen since clearCurrentInfo.
            tableRecord.addData(null, "postprocessing", "int_session_id", currInternalSessionId);
        }
        else if (tableDef.getTableName().equals("REP_CUSTOMER_CONTEXT"))
        {
            String contextValue = tableRecord.getData("value");
            if (contextValue != null)
            {
                // Values over 255 characters become the first 225 plus the suffix, 240 characters
                // in total. Non-null values are written back even when unchanged.
                if (contextValue.length() > 255)
                {
                    Execution.context().log().event(4, "ANALYTICS_TRUNCATED_VALUE", "REP_CUSTOMER_CONTEXT.value", new Integer(contextValue.length()), new Integer(1024));
                    contextValue = contextValue.substring(0, 225);
                    contextValue = contextValue.concat("... [truncated]");
                }
                tableRecord.addData(null, "truncating", "value", contextValue);
            }
        }
        else if (tableDef.getTableName().equals("REP_ANNOTATIONS"))
        {
            // Flushes custom concepts queued while the question id was unknown, under the current
            // question id, then empties the queue so they are not inserted twice.
            if (currCustomConcepts.size() > 0)
            {
                for (int i = 0; i < currCustomConcepts.size(); i++)
                    saveCustomConcept(helper, currQuestionId.intValue(), (String)currCustomConcepts.get(i));
                
                currCustomConcepts.clear();
            }
            
            String annotationType = tableRecord.getData("annotation_type");
            if (annotationType != null)
            {
                if (annotationType.equals("SYNSET"))
                {
                    // For a value like "<C: animal>(7)", score becomes "7" and value becomes
                    // "animal". When the markers are missing, both helpers return "" and the
                    // column is left alone.
                    String score = getConceptScore(tableRecord.getData("value"));
                    String concept = getConceptName(tableRecord.getData("value"));
                    
                    if (score != null && score.length() > 0)
                        tableRecord.addData(null, "postprocessing", "score", score);

                    if (concept != null && concept.length() > 0)
                    {
                        tableRecord.addData(null, "postprocessing", "value", concept);
                        String conceptPrettyName = tableRecord.getData("name");
                        // With no name on the record, the name recorded from the concept-score
                        // entry is used. Failing that, the name is built from the concept via
                        // createName and cleanLemmaName. A name already present on the record is
                        // passed to the cluster instead.
                        if (conceptPrettyName == null || conceptPrettyName.length() == 0)
                        {
                            conceptPrettyName = (String)currConceptToNameMap.get(concept);
                            if (conceptPrettyName == null)
                                conceptPrettyName = cleanLemmaName(createName(concept));

                            tableRecord.addData(null, "postprocessing", "name", conceptPrettyName);
                        }
                        else
                            currCluster.updateName(concept, conceptPrettyName);
                    }
                }
                else if (annotationType.equals("TOKEN"))
                {
                    String token = tableRecord.getData("value");
                    // Tokens are compared in lowercase, so "The" matches a configured "the". Every
                    // TOKEN row gets custom_skip set to "1" or "0".
                    if (customSkips.contains(token.toLowerCase()))
                        tableRecord.addData(null, "postprocessing", "custom_skip", "1");
                    else
                        tableRecord.addData(null, "postprocessing", "custom_skip", "0");
                }
            }
        }
        else if (tableDef.getTableName().equals("REP_SESSION"))
        {
            String sessionId = tableRecord.getData("int_session_id");
            if (sessionId != null)
            {
                // Remembered so that REP_QUESTION_INSTANCE records processed later get this
                // int_session_id.
                currInternalSessionId = sessionId;
            }
            
            String ipAddress = tableRecord.getData("ip_address");
            if (ipAddress != null)
            {
                boolean found = false;
                // Departments are tried in configured order and the first match wins. An address
                // matching none of them is labelled "External".
                for (int i = 0; i < departments.size(); i++)
                {
                    Department department = (Department)departments.get(i);
                    if (department.isMatch(ipAddress))
                    {
                        found = true;
                        tableRecord.addData(null, "ip-mapping", "department", department.getName());
                        break;
                    }
                }
                
                if (!found)
                {
                    tableRecord.addData(null, "ip-mapping", "department", "External");
                }
            }
        }
        else if (tableDef.getTableName().equals("REP_REQUEST_INFO"))
        {
            String requestType = tableRecord.getData("request_type");
            if (requestType != null)
            {
                currRequestType = requestType;
            }
            
            String requestId = tableRecord.getData("request_id");
            if (requestId != null)
            {
                // Makes this the current request, adds it to both request-id lists and writes a
                // REP_REPORT_WORK row. A non-numeric request_id makes new Integer throw.
                currRequestId = new Integer(requestId);
                addRequestId(currRequestId);
                saveReportWork(helper, currRequestId.intValue(), false);
            }
            
            String originatingURL = tableRecord.getData("originating_page");
            if (originatingURL != null && originatingURL.length() > 0)
            {
                // Exactly one trailing slash is dropped before the configured changer runs, so
                // "a/b/" and "a/b" reach changeURL the same.
                if (originatingURL.endsWith("/"))
                    originatingURL = originatingURL.substring(0, originatingURL.length()-1);
                originatingURL = urlChanger.changeURL(originatingURL);
                
                tableRecord.addData(null, "changing", "originating_page", originatingURL); 
            }
            
            String startTime = tableRecord.getData("start_time");
            String endTime = tableRecord.getData("end_time");
            if ( (startTime != null) && (endTime != null) )
            {
                Calendar cal = new GregorianCalendar();
                // currQuestionDate is the end time with MINUTE and SECOND set to 0 and the 12-hour
                // HOUR field set to 0. AM/PM and milliseconds are left as they were.
                cal.setTime(getDate(endTime));
                cal.set(Calendar.HOUR, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                currQuestionDate = cal.getTime();
                long timeDiff = calcTimeDiffMillis(startTime, endTime);
                // processing_time is written only when both times parse, since calcTimeDiffMillis
                // returns -1 when either fails to parse.
                if ( timeDiff >= 0 )
                {
                    Long time = new Long(timeDiff);
                    tableRecord.addData(null, "postprocessing", "processing_time", time.toString());
                }
                
                if (inDebug)
                {
                    Date startDate = getDate(startTime);
                    
                    // Debug mode moves start_time forward by debugDayCount % 730 days. The shared
                    // counter grows by one on about half of the records. With a count of 5, the
                    // shift is 5 * 86,400,000 = 432,000,000 ms.
                    if (random.nextBoolean())
                        debugDayCount++;
                    
                    Timestamp newStart = new Timestamp(startDate.getTime() + (dayLength * (debugDayCount % 730)));
                    tableRecord.addData(null, "debug_date", "start_time", newStart.toString());
                }
            }
            
            // Every REP_REQUEST_INFO record from this accumulator gets the same load timestamp,
            // and the REP_REPORT_WORK rows get it too.
            tableRecord.addData(null, "postprocessing", "date_loaded", dateLoaded.toString());
        }
        else if (tableDef.getTableName().equals("REP_ANSWERS"))
        {
            String answerText = tableRecord.getData("text");
            // Answer text over 230 characters keeps its first 230 plus the suffix, 245 characters
            // in total. The shortened text is also what the Structured name fallback below reads.
            if (answerText != null && answerText.length() > 230)
            {
                Execution.context().log().event(4, "ANALYTICS_TRUNCATED_VALUE", "REP_ANSWERS.text", new Integer(answerText.length()), new Integer(230));
                answerText = answerText.substring(0, 230);
                answerText = answerText.concat("... [truncated]");
                tableRecord.addData(null, "truncating", "text", answerText);
            }
            
            String documentLocation = tableRecord.getData("document_location");
            if (documentLocation != null && documentLocation.length() > 0)
            {
                try
                {
                    // Percent-escapes are decoded as UTF-8 and the result is capped at 512
                    // characters. If decoding throws, the original column value is kept and
                    // nothing is logged.
                    documentLocation = URLDecoder.decode(documentLocation, "UTF-8");
                    if (documentLocation.length() > 512)
                        documentLocation = documentLocation.substring(0,512);
                    
                    tableRecord.addData(null, "postprocessing", "document_location", documentLocation);
                }
                catch (Exception ex){}
            }
            
            String answerType = tableRecord.getData("answer_type");
            if (answerType != null && answerType.equals("Structured"))
            {
                String ruleName = tableRecord.getData("name");
                // A Structured answer with no name takes the first 100 characters of its text, or
                // the whole text if shorter.
                if ((ruleName == null || ruleName.length() == 0) && answerText != null)
                {
                    ruleName = answerText.substring(0, Math.min(100, answerText.length()));
                    tableRecord.addData(null, "postprocessing", "name", ruleName);
                }
            }
        }
    }
    
    /**
     * Turns a concept id into a readable name. It keeps what follows the last ":", turns "_" into
     * a space, deletes commas, and rewrites "^" as "(" with ")" inserted before the next comma or
     * at the end. The result is lowercased. For example, "n:big_red_dog" becomes "big red dog",
     * and "dog^a,b" becomes "dog(a),b" and then "dog(a)b".
     */
    public static String createName(String conceptName)
    {
        int nameIndex = conceptName.lastIndexOf(":");
        if (nameIndex > -1)
            conceptName = conceptName.substring(nameIndex+1);
        
        StringBuffer nameBuffer = new StringBuffer(conceptName);
        char ch;
        boolean nextCharTitleCase = false;
        for (int i = 0; i < nameBuffer.length(); i++)
        {
            ch = nameBuffer.charAt(i);
            if (i == 0)
            {
                ch = Character.toTitleCase(ch);
                nameBuffer.setCharAt(i, ch);
            }
            else if (Character.isSpaceChar(ch))
                nextCharTitleCase = true;
            else if (ch == '_')
                nameBuffer.setCharAt(i, ' ');
            else if (ch == ',')
            {
                nameBuffer.delete(i, i+1);
                // Stepping back after the delete makes the character that moved into position i
                // get checked on the next pass.
                i--;
            }
            else if (ch == '^')
            {
                ch = '(';
                nameBuffer.setCharAt(i, ch);
                // The comma search starts at the "(" position. The comma found there is then
                // deleted when the scan reaches it, which leaves the ")" right before the
                // following text.
                int end = nameBuffer.indexOf(",", i);
                if (end == -1)
                    nameBuffer.append(')');
                else
                    nameBuffer.insert(end, ')');
            }
            else if (nextCharTitleCase)
            {
                nextCharTitleCase = false;
                ch = Character.toTitleCase(ch);
                nameBuffer.setCharAt(i, ch);
            }
        }
        
        // Lowercasing the whole result also lowers the title-cased letters set above.
        return nameBuffer.toString().toLowerCase();
    }
    
    /**
     * Inserts one REP_CUSTOM_CONCEPTS row for the question. Anything other than exactly one
     * inserted row throws.
     */
    private void saveCustomConcept(DBHelper helper, int questionId, String concept)
        throws Exception
    {
        String query = "INSERT INTO REP_CUSTOM_CONCEPTS ( " +
                       "question_id, " +
                       "concept_name " +
                       ") VALUES( ?, ? )";
                       
        PreparedStatement statement = helper.getStatement(query);
        statement.setInt(1, questionId);
        statement.setString(2, concept);
                       
        if (statement.executeUpdate() != 1)
            throw new Exception("ANALYTICS CUSTOM CONCEPTS PROCESSING FAILED");
    }
    
    /**
     * Adds one REP_REPORT_WORK row, putting id in question_id when isQuestion is true and in
     * request_id otherwise. date_loaded is the instance's load Timestamp in string form, and any
     * count other than one is logged and thrown.
     */
    private void saveReportWork(DBHelper helper, int id, boolean isQuestion)
        throws Exception
    {
        String query = "";
        PreparedStatement statement = null;
        if (isQuestion)
            query = "INSERT INTO REP_REPORT_WORK (date_loaded, question_id) VALUES( ?, ? )";
        else
            query = "INSERT INTO REP_REPORT_WORK (date_loaded, request_id) VALUES( ?, ? )";
            
        try
        {
            statement = helper.getStatement(query);
            statement.setString(1, dateLoaded.toString());
            statement.setInt(2, id);
            
            long start = System.currentTimeMillis();
            int count = statement.executeUpdate();
            helper.printTime(query,start, System.currentTimeMillis());
            if ( count != 1 )
            {
                Execution.context().log().event(0, "ANALYTICS_INSERT_ERROR", query );
                throw new Exception("ANALYTICS_INSERT_ERROR");
            }
        }
        catch ( SQLException ex )
        {
            throw new Exception(ex);
        }
    }
    
    /**
     * Returns the text between the first "(" and the first ")", for example "7" from "<C:
     * animal>(7)", or "" when either bracket is missing.
     */
    private String getConceptScore(String formattedConcept)
    {
        String score = "";
        StringBuffer conceptBuffer = new StringBuffer(formattedConcept);
        int beginScore = conceptBuffer.indexOf( paren );
        int endScore = conceptBuffer.indexOf( ")" );
        if ( ( beginScore != -1 ) && ( endScore != -1 ) )
            score = conceptBuffer.substring( beginScore + 1, endScore );

        return score;
    }
    
    /**
     * Returns the text from two characters after the first ": " up to the first ">", for example
     * "animal", or "" when either marker is missing.
     */
    private String getConceptName(String formattedConcept)
    {
        String concept = "";
        StringBuffer conceptBuffer = new StringBuffer(formattedConcept);
        
        int beginConcept = conceptBuffer.indexOf( ": " );
        int endConcept = conceptBuffer.indexOf( ">" );
        if ( ( beginConcept != -1 ) && ( endConcept != -1 ) )
        {
            beginConcept += 2;
            concept = conceptBuffer.substring( beginConcept, endConcept );
        }

        return concept;
    }
    
    /**
     * Drops a trailing parenthesised part, and removes a final digit from names made only of
     * letters and whitespace. The final digit itself is excluded from that check. An empty name, or one that is empty after
     * the cut, throws on charAt.
     */
    private String cleanLemmaName(String lemma)
    {
        int index = lemma.indexOf("(");
        
        // A "(" at position 0 is left alone, so a name like "(x)" is not cut down to nothing.
        if (index != -1 && index != 0)
            lemma = lemma.substring(0, index).trim();
            
        char last = lemma.charAt(lemma.length()-1);
        if (Character.isDigit(last))
        {
            boolean allAlpha = true;
            for(int i = 0; i< lemma.length()-1; i++)
            {
                char current = lemma.charAt(i);
                if (!Character.isLetter(current) && !Character.isWhitespace(current))
                {
                    allAlpha = false;
                    break;
                }
            }
            
            // Only names made of letters and whitespace before the digit lose it. "big dog 3"
            // becomes "big dog " with its trailing space kept, while "r2d2" stays as is.
            if (allAlpha)
                lemma = lemma.substring(0, lemma.length()-1);
        }

        return lemma.toLowerCase();
    }
    
    /**
     * Parses the date string, returns null if there is an error
     *
     * @param dateString the date string
     * @return the corresponding date, or null
     */
    public Date getDate(String dateString)
    {
        try
        {
            // dateParser is one SimpleDateFormat shared by every call on this instance. That class
            // keeps parse state, so one accumulator should not parse from several threads at once.
            return dateParser.parse(dateString);
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    
    /**
     * Given two date strings of the format "yyyy-MM-dd HH:mm:ss.S" - and yes, it must have the .S at the end
     * this method will parse them, convert to milliseconds, and return the difference between
     * the two dates
     *
     * @param startDate the start date time
     * @param endDate the end date time
     * @return the time difference, if any errors occur it will return -1
     */
    public long calcTimeDiffMillis(String startDate, String endDate)
    {
        Date end = getDate(endDate);
        Date start = getDate(startDate);
        if (end == null || start == null)
            return -1;
            
        long endTime = end.getTime();
        long startTime = start.getTime();
    
        // Because of the swap the result never depends on argument order. Start 10:00:05.0 and end
        // 10:00:02.0 give 3000, the same as the other way round.
        if(startTime > endTime) // switch the two if needed
        {
            long swap = startTime;
            startTime = endTime;
            endTime = swap;
        }

        return (endTime - startTime);
    }
    
    /**
     * Package-private access to the load timestamp that this instance writes into date_loaded
     * columns.
     */
    Timestamp getTime()
    {
        return dateLoaded;
    }
}
