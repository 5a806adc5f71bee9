/*
 * Builds one row for an analytics table and writes it to the database. Column values are kept as
 * strings keyed by column name, together with the table definition and the parent rows whose key
 * columns this row inherits. insertRecord drives the flow: it first fills in key columns, then
 * hands the record to the accumulator's updateData, then writes an INSERT built from whatever
 * columns are set. Key columns come either from parent keys plus a lookup or generation of
 * normalized keys, or from a sequence-generated key, with request and question ids resolved from
 * the database for parents already stored. Generated ids come from the larger of REP_SEQUENCES and
 * the table's own maximum, and are cached in the DataAccumulator across records. Insert failures
 * are rethrown unless the table is named in the analytics.ignoreErrorTables system property.
 */
package com.renrevia.analytics;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.MutableBoolean;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class TableRecord implements IAnalyticsConstants, ILogConstants, Serializable
{
    private static final long serialVersionUID = 8100L;

    /**
     * Lowercased table names whose insert failures are logged and swallowed instead of rethrown;
     * filled once at class load and only read afterwards.
     */
    private static HashSet ignoreErrorTableNames = new HashSet();

    static
    {
        // Comma-separated list; only the whole value is trimmed, so each token is kept as written
        // apart from lowercasing, e.g. "Rep_A,rep_b" yields rep_a and rep_b.
        String tmp = System
                .getProperty("analytics.ignoreErrorTables");
        if (tmp != null && (tmp = tmp.trim()).length() > 0)
        {
            StringTokenizer st = new StringTokenizer(tmp, ",");
            while (st.hasMoreTokens())
            {
                ignoreErrorTableNames.add(st.nextToken().toLowerCase());
            }

            System.out.println("errors in tables " + ignoreErrorTableNames
                    + " will be ignored");
        }
    }

    /**
     * Describes the target table: its name, columns, keys, normalization setting and expected
     * parents.
     */
    TableDef tableDef;

    /**
     * Parent records in the order added; getParentKeys requires their count to equal
     * tableDef.getParents().size() and copies their key values into this record.
     */
    ArrayList parents;

    /**
     * Column name to string value; only names the TableDef accepts are stored, and the whole map
     * becomes the column list of the INSERT.
     */
    Map columns;

    /**
     * Set by callers; when true for a parent, the calculation path looks up request_id and
     * question_id in the database instead of copying that parent's keys.
     */
    boolean recordExistsInDb = false;

    public TableRecord(TableDef tableDef)
    {
        this.tableDef = tableDef;
        this.parents = new ArrayList();
        this.columns = new HashMap();
    }

    /**
     * Starts a sibling record for the same table: the parent list is a new list holding the same
     * parent objects, and no column values are carried over.
     */
    public TableRecord(TableRecord template)
    {
        this.tableDef = template.getTableDef();
        this.parents = new ArrayList(template.getParents());
        this.columns = new HashMap();
    }

    public List getKeyNames()
    {
        return tableDef.getKeyNames();
    }

    public List getParents()
    {
        return parents;
    }

    public void addParent(TableRecord parent)
    {
        parents.add(parent);
    }

    public TableDef getTableDef()
    {
        return tableDef;
    }

    /**
     * Stores or overwrites one column value. insertRecords is not read here and messageId only
     * appears in the error, so internal callers pass null and a tag such as "parentkey". Unknown
     * column names are rejected with ANALYTICS_INVALID_COLUMN.
     */
    public void addData(Map insertRecords, String messageId, String columnName,
            String data)
            throws AnalyticsConfigException
    {
        if (!tableDef.hasColumn(columnName))
        {
            throw new AnalyticsConfigException(
                    "ANALYTICS_INVALID_COLUMN",
                    new Object[] {
                            messageId,
                            tableDef.getTableName(),
                            columnName
                    });
        }

        columns.put(columnName, data);
    }

    public String getData(String columnName)
    {
        return (String) columns.get(columnName);
    }

    /**
     * Copies every key column of every parent into this record under the same name, so each parent
     * key name must also be a column of this table or addData throws. When two parents share a key
     * name, the later parent's value wins.
     */
    private void getParentKeys() throws AnalyticsConfigException
    {
        if (parents.size() != tableDef.getParents().size())
        {
            throw new AnalyticsConfigException(
                    "ANALYTICS_MISMATCHED_PARENT_COUNT",
                    new Object[] {
                        tableDef.getTableName()
                    });
        }

        Iterator itParents = parents.iterator();
        while (itParents.hasNext())
        {
            TableRecord parent = (TableRecord) itParents.next();
            Iterator itNames = parent.getKeyNames().iterator();
            while (itNames.hasNext())
            {
                String keyName = (String) itNames.next();
                String data = parent.getData(keyName);
                this.addData(null, "parentkey", keyName, data);

            }
        }
    }

    /**
     * Variant used when calculation properties are present: parents marked as already stored get
     * request_id and question_id resolved through the database or cache, and all others have their
     * key values copied as in the no-argument form.
     */
    private void getParentKeys(DataAccumulator varCache,
            Map calculationPropsMap) throws Exception
    {
        if (parents.size() != tableDef.getParents().size())
        {
            throw new AnalyticsConfigException(
                    "ANALYTICS_MISMATCHED_PARENT_COUNT",
                    new Object[] {
                        tableDef.getTableName()
                    });
        }

        Iterator itParents = parents.iterator();
        while (itParents.hasNext())
        {
            TableRecord parent = (TableRecord) itParents.next();
            // if parent exists in db, we need to calculate keys for it
            // else we simply add parent keys to current record
            if (parent.isRecordExistsInDb())
            {
                getParentKeys(varCache, parent, calculationPropsMap);

            } else
            {
                Iterator itNames = parent.getKeyNames().iterator();

                while (itNames.hasNext())
                {
                    String keyName = (String) itNames.next();
                    String data = parent.getData(keyName);
                    this.addData(null, "parentkey", keyName, data);
                }
            }
        }
    }

    /**
     * Resolves the request and question ids for the current transaction and adds them as
     * request_id and question_id. calculationPropsMap must supply the DBHelper, internalSessionId
     * and priorTransactionId entries. Ids found by an earlier call are reused from the
     * accumulator, so the three queries run only while either id is unset there. Only the parent's
     * table name is read, not its column values.
     */
    private void getParentKeys(DataAccumulator varCache, TableRecord parent,
            Map calculationPropsMap) throws Exception
    {
        PreparedStatement statement = null;
        DBHelper helper = (DBHelper) calculationPropsMap.get("DBHelper");
        String priorTransactionId = (String) calculationPropsMap
                .get("priorTransactionId");
        String internalSessionId = (String) calculationPropsMap
                .get("internalSessionId");

        // -1 marks an id not yet resolved; every path that reaches addData below has replaced
        // both.
        int questionId = -1;
        int requestId = -1;
        int sessionId = -1;
        ResultSet rs = null;
        // A parent from REP_REQUEST_INFO is refused outright, before any lookup.
        if (parent.getTableDef().getTableName().equals(
                "REP_REQUEST_INFO"))
        {
            throw new AnalyticsConfigException(
                    "Keys for this parent should not be calculated "
                            + parent.getTableDef().getTableName());
        }

        // Both ids must be cached; if only one is set, both are looked up again and overwrite the
        // cache.
        if (varCache.isCurrentRequestIdSet()
                && varCache.isCurrentQuestionIdSet())
        {
            requestId = varCache.getCurrentRequestId();
            questionId = varCache.getCurrentQuestionId();
        } else
        {

            // Three lookups chained by id: internal session id to session_id, session_id plus
            // prior transaction id to request_id and type, then request_id to question_id.
            String qGetSessionInfo = "SELECT    session_id FROM    REP_SESSION WHERE    int_session_id = ?";

            String qGetRequestInfo = "SELECT    request_id,    request_type FROM    REP_REQUEST_INFO WHERE    session_id = ? AND    transaction_id = ?";

            String qGetQuestionInfo = "SELECT    question_id FROM    REP_QUESTION_INSTANCE WHERE    request_id = ?";

            try
            {
                Execution.context().log().event(
                        3,
                        "QUERY_REQID_QID_KEYS_FOR_EXISTING_RECORD");

                // Get session id from session table using internal session id
                statement = helper.getStatement(qGetSessionInfo);
                statement.setString(1, internalSessionId);

                long start = System.currentTimeMillis();

                rs = statement.executeQuery();

                helper.printTime(qGetSessionInfo.toString(), start, System
                        .currentTimeMillis());

                // No session row ends processing with a RenreviaRuntimeException rather than a
                // config error, after logging the internal session id.
                if (!rs.next())
                {
                    Execution
                            .context()
                            .log()
                            .event(
                                    0,
                                    "GETPARENT_KEYS_SESSIONID_FAILURE",
                                    internalSessionId);
                    throw new RenreviaRuntimeException(
                            "GETPARENT_KEYS_DB PROCESSING FAILED");
                }

                sessionId = rs.getInt(1);

                rs.close();

                // Get request id and request Type for current request using
                // session id and transaction id from request info table
                statement = helper.getStatement(qGetRequestInfo);
                statement.setInt(1, sessionId);
                statement.setString(2, priorTransactionId);

                start = System.currentTimeMillis();

                rs = statement.executeQuery();

                helper.printTime(qGetRequestInfo.toString(), start, System
                        .currentTimeMillis());

                // This Should Never be False

                if (!rs.next())
                {
                    Execution
                            .context()
                            .log()
                            .event(
                                    0,
                                    "GETPARENT_KEYS_SESSIONID_FAILURE",
                                    internalSessionId, priorTransactionId);

                    throw new RenreviaRuntimeException(
                            "GETPARENT_KEYS_DB_PROCESSING_FAILED");
                }

                // request_id must be read first; the question lookup below
                // depends on it.

                requestId = rs.getInt(1);

                // determine the request type, ignore navigate questions
                String requestType = rs.getString(2);

                rs.close();

                // A Navigate request aborts with IgnoredTransactionException before the question
                // lookup and before caching, so the record gets no ids.
                if (requestType
                        .equals("Navigate"))
                {
                    throw new IgnoredTransactionException(
                            "POST_NAVIGATE_REQUEST_IGNORED");
                }

                // populate question id into data accumulator
                statement = helper.getStatement(qGetQuestionInfo);
                statement.setInt(1, requestId);

                start = System.currentTimeMillis();

                rs = statement.executeQuery();

                helper.printTime(qGetQuestionInfo.toString(), start, System
                        .currentTimeMillis());

                // This Should Never be False
                if (!rs.next())
                {
                    Execution
                            .context()
                            .log()
                            .event(
                                    0,
                                    "GETPARENT_KEYS_QUESTIONID_FAILURE",
                                    internalSessionId, priorTransactionId);

                    throw new RenreviaRuntimeException(
                            "GETPARENT_KEYS_DB_PROCESSING_FAILED");
                }

                // Only the first question row is used when a request has several.
                questionId = rs.getInt(1);

                rs.close();

                // Cached only after all three lookups succeed, so a failed lookup leaves the
                // accumulator untouched.
                varCache.setCurrentRequestId(requestId);
                varCache.setCurrentQuestionId(questionId);
            }

            catch (SQLException sqlex)
            {
                // SQL failures surface as AnalyticsConfigException; the finally block still closes
                // the last result set.
                throw new AnalyticsConfigException(sqlex);
            } finally
            {
                try
                {
                    if (rs != null)
                        rs.close();
                } catch (Exception ex)
                {
                    // all fine ...continue
                }
            }
        }

        // Stored as decimal strings, e.g. question id 7 becomes "7", since every column value is a
        // string.
        this.addData(null, "parentkey",
                "question_id",
                "" + questionId);
        this
                .addData(
                        null,
                        "parentkey",
                        "request_id",
                        "" + requestId);

    }

    /**
     * Finds or creates the key row for a normalized table and returns true when the row already
     * exists, which tells insertRecord to skip the INSERT. A key is resolved first from the
     * in-memory cache, then by a SELECT on the set normalized columns and known keys. Only when
     * neither finds it is a new key generated.
     */
    private boolean obtainNormalizedKeys(DBHelper helper,
            DataAccumulator keyCache) throws Exception
    {

        // cached indicates if the row image exists in the database already
        // when it is true it means the row already existed
        // when it is false it means row is just inserted into database
        MutableBoolean wasCached = new MutableBoolean(true);

        // Parent key values must be in place first because they can be among the normalized
        // columns and keys matched below.
        getParentKeys();

        StringBuffer query = new StringBuffer();

        ResultSet results = null;
        PreparedStatement statement = null;
        boolean generateKey = false;

        try
        {

            List cols = tableDef.getNormalizedCols();
            List keys = tableDef.getKeys();
            // The loop below stops at the first key marked for generation; when none is marked,
            // key is left at the last key, and it stays null only when the table has no keys.
            KeyDef key = null;

            // Find key that needs to be generated if any
            for (int i = 0; i < keys.size(); i++)
            {
                key = (KeyDef) keys.get(i);
                if (key.shouldGenerate())
                {
                    break;
                }
            }

            // Cache entry names the table plus every normalized column and its value, e.g. table T
            // with a=1 and b=x gives "T.a=1:b=x:"; unset columns appear as "null".
            StringBuffer alternateKeyCache = new StringBuffer(25);
            if (key != null)
            {
                // Look for the key in alternateKeyCache
                alternateKeyCache.append(tableDef.getTableName() + ".");

                for (int i = 0; i < cols.size(); i++)
                {
                    String colName = (String) cols.get(i);
                    alternateKeyCache.append(colName + "=" + this.getData(colName));
                    alternateKeyCache.append(":");
                }

                int keyId = keyCache.getKeyValue(alternateKeyCache.toString());

                // A cached id means the row was already found or created earlier through this
                // accumulator, so no query is needed.
                if (keyId > -1)
                {
                    this
                            .addData(null, "normalized", key.getKeyName(),
                                    String.valueOf(keyId));

                    // no need to check db for the key again
                    return wasCached.value();
                }
            }

            wasCached.set(false);

            // Builds a SELECT of all keys, filtered on each normalized column with data and each
            // non-generated key with data, e.g. spacing aside "SELECT id FROM T WHERE a = ? AND b
            // = ?".
            query.append("SELECT");
            query.append(" ");

            for (int i = 0; i < keys.size(); i++)
            {
                key = (KeyDef) keys.get(i);
                if (i > 0)
                {
                    query.append(",");
                }
                query.append(key.getKeyName());
                query.append(" ");
            }

            query.append("FROM");
            query.append(" ");

            query.append(tableDef.getTableName());
            query.append(" ");

            query.append("WHERE");
            query.append(" ");

            boolean addedData = false;
            for (int i = 0; i < cols.size(); i++)
            {
                String colName = (String) cols.get(i);
                String data = this.getData(colName);
                if (data != null)
                {
                    if (addedData)
                    {
                        query.append(" ");
                        query.append("AND");
                        query.append(" ");
                    }
                    query.append(colName);
                    query.append(" = ?");
                    addedData = true;
                }
            }
            for (int i = 0; i < keys.size(); i++)
            {
                key = (KeyDef) keys.get(i);
                if (!key.shouldGenerate())
                {
                    String colName = key.getKeyName();
                    String data = this.getData(colName);
                    if (data != null)
                    {
                        if (addedData)
                        {
                            query.append(" ");
                            query.append("AND");
                            query.append(" ");
                        }
                        query.append(colName);
                        query.append(" = ?");
                        addedData = true;
                    }
                }
            }

            int dataIndex = 1;

            statement = helper.getStatement(query.toString());

            // Binding repeats the same two loops with the same null checks, so placeholders and
            // values stay in the same order.
            for (int i = 0; i < cols.size(); i++)
            {
                String colName = (String) cols.get(i);
                String data = this.getData(colName);
                if (data != null)
                {
                    statement.setString(dataIndex++, data);
                }
            }

            for (int i = 0; i < keys.size(); i++)
            {
                key = (KeyDef) keys.get(i);
                if (!key.shouldGenerate())
                {
                    String colName = key.getKeyName();
                    String data = this.getData(colName);
                    if (data != null)
                    {
                        statement.setString(dataIndex++, data);
                    }
                }
            }
            
            long start = System.currentTimeMillis();
            
            results = statement.executeQuery();
            
            helper.printTime(query.toString(), start, System.currentTimeMillis());

            // Only the first matching row is read; its columns follow the order of keys.
            if (results != null && results.next())
            {
                for (int i = 0; i < keys.size(); i++)
                {
                    key = (KeyDef) keys.get(i);
                    int keyId = results.getInt(i + 1);

                    // A NULL key value abandons the remaining keys and falls through to generating
                    // a new key.
                    if (results.wasNull())
                    {
                        generateKey = true;
                        break;
                    }

                    String keyVal = String.valueOf(keyId);
                    this.addData(null, "normalized", key.getKeyName(), keyVal);

                    // For the generated key the found id is cached under the normalized-value
                    // string, so later identical rows hit the cache.
                    if (key.shouldGenerate())
                    {
                        keyCache.initKeyValue(alternateKeyCache.toString(), keyId);

                        // The row already exists, so it is reported as cached
                        // and no insert follows.
                        wasCached.set(true);
                    }
                }
            } else
            {
                generateKey = true;
            }

            // See if we should generate a new key id
            if (generateKey)
            {
                // Generation skips the table-and-key cache and goes straight to the database; it
                // also clears wasCached, so the method reports a new row.
                int newKey = this.generateKey(helper, keyCache, wasCached, false);
                // The new id is cached under the normalized-value string for later identical rows.
                keyCache.initKeyValue(alternateKeyCache.toString(), newKey);
            }
        } catch (SQLException sqlex)
        {
            // SQL errors are logged with the query text and rethrown unchanged.
            Execution.context().log()
                    .event(0, "SQL_EXCEPTION",
                            query, sqlex);
            throw sqlex;
        } finally
        {
            if (results != null)
                results.close();
        }

        return wasCached.value();
    }

    /**
     * Non-normalized key path: copy parent keys, then generate the next key with the cache lookup
     * enabled.
     */
    private boolean obtainKeys(DBHelper helper, DataAccumulator keyCache)
            throws Exception
    {
        // Recurse through records to find generated key values
        getParentKeys();

        MutableBoolean wasCached = new MutableBoolean(true);

        generateKey(helper, keyCache, wasCached, true);

        return wasCached.value();
    }

    /**
     * Same as the two-argument form, but parents already stored contribute request_id and
     * question_id resolved from calculationPropsMap.
     */
    private boolean obtainKeys(DBHelper helper, DataAccumulator keyCache,
            Map calculationPropsMap) throws Exception
    {
        // Recurse through records to find generated key values
        getParentKeys(keyCache, calculationPropsMap);

        MutableBoolean wasCached = new MutableBoolean(true);

        generateKey(helper, keyCache, wasCached, true);

        return wasCached.value();
    }

    /**
     * Assigns the next id for the table's generated key and stores it in this record, returning -1
     * with no other effect when no key is marked for generation. With checkCache, a cached id is
     * advanced by one and used without touching the database. Otherwise, or on a cache miss, the
     * id is read from the database and written back to REP_SEQUENCES.
     */
    private int generateKey(DBHelper helper, DataAccumulator keyCache,
            MutableBoolean wasCached, boolean checkCache) throws Exception
    {

        String query = null;
        String cacheKeyString = "";
        PreparedStatement statement = null;
        ResultSet results = null;

        int keyId = 0;
        KeyDef key = null;

        try
        {
            List keys = tableDef.getKeys();

            // Find key that needs to be generated
            for (int i = 0; i < keys.size(); i++)
            {
                key = (KeyDef) keys.get(i);
                if (key.shouldGenerate())
                {
                    break;
                }
                // Reset so that key is null after the loop when no key generates.
                key = null;
            }

            if (key == null)
            {
                return -1;
            }

            if (checkCache)
            {
                // Cache name is table plus key name, e.g. "T.id"; a cached 41 yields 42 here and
                // the cache is advanced to match.
                cacheKeyString = tableDef.getTableName() + "." + key.getKeyName();
                keyId = keyCache.getKeyValue(cacheKeyString);
                if (keyId > -1)
                {
                    keyCache.incrementKeyValue(cacheKeyString);
                    keyId++;
                    wasCached.set(true);
                    this.addData(null, "cache", key.getKeyName(), String
                            .valueOf(keyId));
                    return keyId;
                }
            }

            // From here the key is new, so the caller's flag is cleared.
            wasCached.set(false);

            // Next sequence value, or 0 when the sequence has no row or a NULL value.
            query = "SELECT MAX( sequence_value ) + 1 FROM REP_SEQUENCES WHERE sequence_name = ?";

            statement = helper.getStatement(query);
            statement.setString(1, tableDef.getTableName() + "." + key.getKeyName());

            long start = System.currentTimeMillis();
            
            results = statement.executeQuery();
            
            helper.printTime(query, start, System.currentTimeMillis());

            if (results != null && results.next())
            {
                keyId = results.getInt(1);
                if (results.wasNull())
                {
                    keyId = 0;
                }
            } else
            {
                keyId = 0;
            }

            // Also checks the table itself and takes the larger, so ids already present in the
            // table are not handed out: sequence 100 and table max 120 give 121, while an empty
            // table and a missing sequence give 0.
            query = "SELECT MAX( " + tableDef.getTableName() + "." + key.getKeyName()
                    + " ) + 1" + " FROM " + tableDef.getTableName();

            statement = helper.getStatement(query);
            
            start = System.currentTimeMillis();
            
            results = statement.executeQuery();

            helper.printTime(query, start, System.currentTimeMillis());
            
            int checkKeyId = 0;
            if (results.next())
            {
                checkKeyId = results.getInt(1);
                if (results.wasNull())
                {
                    checkKeyId = 0;
                }
            } else
            {
                checkKeyId = 0;
            }

            if (checkKeyId > keyId)
            {
                keyId = checkKeyId;
            }

            // Saves the chosen id as the sequence value so the next MAX+1 lookup starts after it.
            query = "UPDATE REP_SEQUENCES SET sequence_value = ? WHERE sequence_name = ?";

            statement = helper.getStatement(query);
            statement.setInt(1, keyId);
            statement.setString(2, tableDef.getTableName() + "." + key.getKeyName());
            statement.executeUpdate();

            // Seeds the cache so later calls for this table increment in memory.
            if (checkCache)
            {
                keyCache.initKeyValue(cacheKeyString, keyId);
            }

            String keyVal = String.valueOf(keyId);
            this.addData(null, "query", key.getKeyName(), keyVal);

        } finally
        {
            if (results != null)
                results.close();
        }

        return keyId;
    }

    /**
     * Only REP_ANSWERS rows are checked; for every other table this returns false without a query.
     * The row counts as existing when a row matches its request_id, question_id and answer_id
     * values, which are bound from the column map by name.
     */
    public boolean recordExists(DBHelper helper,
            DataAccumulator postDataAccumulator) throws AnalyticsConfigException
    {
        if (!getTableDef().getTableName().equals(
                "REP_ANSWERS"))
        {
            return false;
        }

        ResultSet rs = null;
        String qGetAnswerInfo = "SELECT    answer_id FROM     REP_ANSWERS  WHERE     request_id =? and      question_id =?  and     answer_id =? ";

        try
        {
            Execution.context().log().event(3,
                    "QUERY_ANSWER_ID");
            // Look up the answer by request id, question id and answer id
            PreparedStatement statement = helper.getStatement(qGetAnswerInfo);
            Iterator itData = columns.entrySet().iterator();

            while (itData.hasNext())
            {
                Map.Entry entry = (Map.Entry) itData.next();
                if (entry
                        .getKey()
                        .equals(
                                "request_id"))
                    statement.setString(1, (String) entry.getValue());
                if (entry
                        .getKey()
                        .equals(
                                "question_id"))
                    statement.setString(2, (String) entry.getValue());
                if (entry
                        .getKey()
                        .equals(
                                "answer_id"))
                    statement.setString(3, (String) entry.getValue());

            }

            long start = System.currentTimeMillis();
            
            rs = statement.executeQuery();

            helper.printTime(qGetAnswerInfo.toString(), start, System.currentTimeMillis());
            // Returning here skips the explicit close; the finally block closes rs.
            if (rs.next())
                return true;

            // Nulled after closing so the finally block does not close it again.
            rs.close();
            rs = null;
        } catch (SQLException sqlex)
        {
            throw new AnalyticsConfigException(sqlex);
        } finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            } catch (Exception ex)
            {
                // all good, continue
            }
        }
        return false;
    }

    /**
     * Writes this record: keys first, then the accumulator update, then an INSERT of all set
     * columns unless the row is known to exist. Keys must come first because parent and generated
     * key values become columns of the INSERT.
     */
    public void insertRecord(DBHelper helper,
        DataAccumulator postDataAccumulator, Map calculationPropsMap)
        throws Exception
    {
        boolean hadKeys = false;
        // For normalized tables a true result means the row was found or cached, which ends the
        // method right after updateData.
        if (this.tableDef.shouldNormalize())
        {
            hadKeys = obtainNormalizedKeys(helper, postDataAccumulator);
        } else
        {
            // A non-null, non-empty calculation map selects the path that resolves request and
            // question ids for stored parents.
            if (calculationPropsMap != null && calculationPropsMap.size()!=0)
                obtainKeys(helper, postDataAccumulator,
                        calculationPropsMap);
            else
                obtainKeys(helper, postDataAccumulator);
        }

        // Runs before the existence checks, so the accumulator is handed every record, including
        // ones that are not inserted.
        postDataAccumulator.updateData(helper, this);

        if (hadKeys)
            return;

        // An answer row that already exists is skipped without error.
        if (recordExists(helper, postDataAccumulator))
        {
            return;
        }

        StringBuffer query = new StringBuffer();
        ArrayList params = new ArrayList();
        PreparedStatement statement = null;
        String queryString = "";
        try
        {
            // For columns a and b this builds "INSERT INTO  T (  a, b ) VALUES (  ?, ? )".
            query.append("INSERT INTO ");
            query.append(" ");
            query.append(this.tableDef.getTableName());
            query.append(" ");
            query.append("(");
            query.append(" ");

            // The column list, placeholders and bindings come from three walks of the same
            // unchanged map, so they line up in the same order.
            Iterator itData = this.columns.entrySet().iterator();
            while (itData.hasNext())
            {
                Map.Entry entry = (Map.Entry) itData.next();

                query.append(" ");
                query.append(entry.getKey());
                if (itData.hasNext())
                {
                    query.append(",");
                }
            }

            query.append(" ");
            query.append(")");
            query.append(" ");
            query.append("VALUES");
            query.append(" ");
            query.append("(");
            query.append(" ");

            itData = this.columns.entrySet().iterator();
            while (itData.hasNext())
            {
                Map.Entry entry = (Map.Entry) itData.next();

                query.append(" ");
                query.append("?");
                if (itData.hasNext())
                {
                    query.append(",");
                }
            }
            query.append(" ");
            query.append(")");

            queryString = query.toString();

            statement = helper.getStatement(queryString);

            Execution.context().log()
                    .event(4,
                            "DEBUG_MESSAGE", queryString);

            int paramIndex = 1;

            itData = this.columns.entrySet().iterator();
            while (itData.hasNext())
            {
                Map.Entry entry = (Map.Entry) itData.next();

                Execution
                        .context()
                        .log()
                        .event(
                                4,
                                "DEBUG_MESSAGE",
                                "\tBinding: " + entry.getValue() + " to param "
                                        + paramIndex);

                // Values with a decimal point, "E-" and no space are treated as scientific
                // notation and bound as float; when parsing yields null or throws, the string is
                // bound instead.
                String temp = (String) entry.getValue();
                // float parse issue ...check is quite loose
                if (temp.indexOf(".") > -1 && temp.indexOf("E-") > -1
                        && temp.indexOf(" ") == -1)
                {
                    DecimalFormat parser = new DecimalFormat();

                    try
                    {
                        Number num = parser.parse(temp, new ParsePosition(0));
                        if (num != null)
                        {
                            statement.setFloat(paramIndex, num.floatValue());
                        } else
                        {
                            // if number.parse(...) fails --> it returns null. It
                            // does not throw an exception.
                            statement.setString(paramIndex, temp);
                        }
                    } catch (Exception ex)
                    {
                        // dont log anything
                        statement.setString(paramIndex, temp);
                    }
                }
                else
                {
                    statement.setString(paramIndex, temp);
                }
                
                // Raw values are kept only for the error log below.
                params.add((String) entry.getValue());
                paramIndex++;
            }

            long start = System.currentTimeMillis();
            
            int rowCount = statement.executeUpdate();

            helper.printTime(queryString, start, System.currentTimeMillis());
            // Anything other than exactly one row is treated as a failure and thrown into the
            // catch below like any other error.
            if (rowCount != 1)
            {

                Execution.context().log().event(0,
                        "ANALYTICS_INSERT_ERROR",
                        queryString);
                throw new Exception(
                        "ANALYTICS_INSERT_ERROR");
            }
        } catch (Exception ex)
        {
            // Logs the query and every bound value, then rethrows unless the table's lowercased
            // name is in the ignore list, in which case the method returns without a row.
            Execution.context().log().event(0,
                    "ANALYTICS_INSERT_ERROR", queryString);
            for (int i = 0; i < params.size(); i++)
            {

                Execution.context().log().event(0,
                        "DEBUG_MESSAGE", params.get(i));
            }
            Execution.context().log().event(0,
                    "ANALYTICS_INSERT_ERROR", ex);
            if (!ignoreErrorTableNames.contains(this.tableDef.getTableName()
                    .toLowerCase()))
            {
                throw ex;
            } else
            {
                Execution.context().log().event(0,
                        "IGNORINING_BAD_ANSWER_DATA",
                        this.tableDef.getTableName());
            }
        }
    }

    public boolean isRecordExistsInDb()
    {
        return recordExistsInDb;
    }

    public void setRecordExistsInDb(boolean recordExistsInDb)
    {
        this.recordExistsInDb = recordExistsInDb;
    }

}
