package com.renrevia.workbench.wizard;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.util.sql.Datasource;
import com.renrevia.workbench.Kit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Utility class that provides access to the Quality Monitor database.
 *
 * @see  runSelectQuery
 * @see  runUpdateQuery
 */

public class WizardDB
{
    /**
     * PRIVATE STATICS
     */
    private static final String    CURRENT_VERSION             = "8.1.3";
    /**
     * Also serves as the liveness probe in checkConnection, so it must stay a cheap query that
     * succeeds on any installed schema.
     */
    private static final String    VERIFY_SCHEMA_EXISTS_QUERY  = "select * from CWB_VERSION";

    /**
     * CONSTANTS
     */
    public static final String    DATABASE_CONFIG_KEY         = "workbench.datasource";

    /**
     * Parameter type codes for preparedSelect and preparedUpdate; they only choose setString or
     * setInt for parameter 1.
     */
    private static final int      TYPE_INTEGER                = 0;
    private static final int      TYPE_STRING                 = 1;

    /**
     * SINGLETON Implementation
     */

    /**
     * Method to allow retrieval of this instance of WizardDB.
     *
     * @return WizardDB
     */

    public static WizardDB getInstance() {
        // Lazy creation is not synchronized, so concurrent first calls can each build a WizardDB
        // and open a connection. The constructor assigns sWizardDB itself, but only when the
        // schema checks pass.
        if (sWizardDB == null) {
            sWizardDB = new WizardDB();
        }

        return sWizardDB;
    }
    private static WizardDB sWizardDB;

    /**
     * Utility function to replace single quotes in a String with two single quotes
     * which is required for SQL statements.
     *
     * @param  pString  String to process
     *
     * @return String with single quotes added
     */

    public static String fixQuotes(String pString) {
        // Null becomes "", and a string with no quote is returned as is. Example: "it's" becomes
        // "it''s", and "''" becomes "''''".
        String fixedString = pString;

        if (pString != null) {
            int quoteIndex = pString.indexOf('\'');

            if (quoteIndex >= 0) {
                int startIndex = 0;
                int maxIndex   = pString.length();

                // The extra 5 only sizes the buffer up front; it grows as needed when there are
                // more quotes.
                StringBuffer workArea = new StringBuffer(maxIndex + 5);

                do {
                    quoteIndex = pString.indexOf('\'', startIndex);

                    if (quoteIndex >= 0) {
                        // Step past the quote so the copied slice keeps it and the second quote is
                        // appended after it.
                        quoteIndex++;
                        workArea.append(pString.substring(startIndex, quoteIndex));
                        workArea.append('\'');
                        startIndex = quoteIndex;
                    } else {
                        workArea.append(pString.substring(startIndex, maxIndex));
                        startIndex = maxIndex;
                    }
                } while (startIndex < maxIndex);

                fixedString = workArea.toString();
            }
        } else {
            fixedString = "";
        }

        return fixedString;
    }

    /**
     * Utility function to remove two single quotes in a String with one single quote
     * which is required for SQL statements.
     *
     * @param  pString  String to process
     *
     * @return String with single quotes removed
     */

    public static String unfixQuotes(String pString) {
        // Reverses fixQuotes pair by pair, scanning left to right. Example: "a''b" becomes "a'b",
        // and "'''" becomes "''" because only the first pair collapses.
        String fixedString = pString;

        if (pString != null) {
            int quoteIndex = pString.indexOf("''");

            if (quoteIndex >= 0) {
                int startIndex = 0;
                int maxIndex   = pString.length();

                StringBuffer workArea = new StringBuffer(maxIndex);

                do {
                    quoteIndex = pString.indexOf("''", startIndex);

                    if (quoteIndex >= 0) {
                        // Keep the first quote of the pair, then skip the second one.
                        quoteIndex++;
                        workArea.append(pString.substring(startIndex, quoteIndex));
                        quoteIndex++;
                        startIndex = quoteIndex;
                    } else {
                        workArea.append(pString.substring(startIndex, maxIndex));
                        startIndex = maxIndex;
                    }
                } while (startIndex < maxIndex);

                fixedString = workArea.toString();
            }
        } else {
            fixedString = "";
        }

        return fixedString;
    }

    /**
     * Method to determine if the Workbench Datasource has been configured.  This method does
     * not verify that the Database is availabled.
     *
     * @return false if there is no database configured, true otherwise.
     *
     * @see #isDatabaseAvailable
     */

    public static boolean isDatabaseConfigured() {
        boolean          isConfigured = false;

        try {
            // Any failure during lookup, such as a missing context or a wrong type, is swallowed
            // and reported as not configured.
            Datasource         qmDataSource = (Datasource) Execution.context().config().get(new Key(DATABASE_CONFIG_KEY));

            if (qmDataSource != null) {
                isConfigured = true;
            }
        } catch (Exception ex) {
        }

        return isConfigured;
    }

    /**
     * Method to determine if the database configured in the Workbench configuration is
     * available.  If there is a configuration error or the database does not exist then
     * false is returned.
     *
     * @return true if the Workbench Datasource could be contacted
     *         false if the database in inaccessible -- either becuase there is no configuration or
     *         no database available.
     *
     * @see #isDatabaseConfigured
     */

    public static boolean isDatabaseAvailable() {
        boolean          isAvailable = false;

        try {
            Datasource         qmDataSource = (Datasource) Execution.context().config().get(new Key(DATABASE_CONFIG_KEY));

            if (qmDataSource != null) {
                // Opening a connection is the whole availability test; it is closed right away,
                // and any exception means false.
                Connection cx = qmDataSource.getConnection();

                isAvailable = true;
                cx.close();
            }
        } catch (Exception ex) {
        }

        return isAvailable;
    }

    /**
     * Method to determine if the QMonitor Schema has been created.
     *
     * @return true if the QMonitor Shema has been created, false otherwise.
     *
     * @see isDatabaseConfigured
     */

    public static boolean wasSchemaCreated() {
        boolean          schemaCreated = false;

        try {
            Datasource datasource = (Datasource) Execution.context().config().get(new Key(DATABASE_CONFIG_KEY));

            if (datasource != null) {
                Connection connection = datasource.getConnection();

                if (connection != null) {
                    // Uses the static getPS on this method's own connection, not on the instance
                    // connection, so it can run from the constructor before the instance is ready.
                    PreparedStatement ps = getPS(connection, VERIFY_SCHEMA_EXISTS_QUERY);

                    ps.executeQuery();

                    // The schema counts as created only when the first column of the first
                    // CWB_VERSION row is non-null and non-empty. An empty table or a missing table
                    // gives false.
                    ResultSet rs = ps.executeQuery();

                    if (rs.next()) {
                        String version = rs.getString(1);

                        if ((version != null) && (version.length() > 0)) {
                            schemaCreated = true;
                        }
                    }

                    if (rs != null) {
                        rs.close();
                    }

                    // The connection is closed only on the normal path; an exception skips to the
                    // empty catch and returns false.
                    connection.close();
                }
            }
        } catch (Exception ex) {
        }

        return schemaCreated;
    }

    /**
     * Internal Method to build a Prepared Statement.  This function handles all the log and exception
     * processing for us!
     *
     * @param   pSql      The SQL statement to prepare
     *
     * @return  The PreparedStatement that was built or null if the Connection had not been opened or
     *          an SQLException occured.
     */

    public static PreparedStatement getPS(Connection pConnection, String pSql) {
        // Returns null when the connection is null or preparing fails, so callers must check for
        // null before use.
        PreparedStatement ps = null;

        if (pConnection != null) {
            try {
                ps = pConnection.prepareStatement(pSql);
            } catch (SQLException pEx) {
                System.err.println("ERROR preparing statement for " + pSql);
                pEx.getMessage();

                try {
                    if (ps != null) {
                        ps.close();
                    }
                } catch (SQLException se2) {
                }
            }
        }

        return ps;
    }

    /**
     * PRIVATE members
     */
    private Connection       mConnection = null;
    private Datasource       mDataSource;
    private ResultSet        mResultSet;
    private PreparedStatement mPsVerifyConnection;
    /**
     * At most one of these flags is true. With an unrecognized resource prefix all stay false, and
     * every migration takes its generic SQL branch.
     */
    private boolean          mIsMSSQL;
    private boolean          mIsMySQL;
    private boolean          mIsOracle;
    private boolean          mIsDB2 = false;


    /**
     * Constructor -- opens the database connection and verifies the schema.
     */

    public WizardDB() {
        mIsMSSQL = false;
        mIsMySQL = false;
        mIsOracle = false;

        try {
            //
            // Get my configuration
            //
            mDataSource = (Datasource) Execution.context().config().get(new Key(DATABASE_CONFIG_KEY));

            if (mDataSource != null) {
                mConnection = mDataSource.getConnection();
                // Autocommit is on, so each migration statement commits as it runs, and a failure
                // part way leaves the earlier steps applied.
                mConnection.setAutoCommit(true);

                //
                // Save database type away for later use.
                //
                String dbTypePrefix = mDataSource.getResourcePrefix();
                // The prefix must be non-null here; a null prefix throws, and the catch below
                // exits with the generic failure message.
                mIsDB2 = dbTypePrefix.equalsIgnoreCase("db2");
                mIsMSSQL = dbTypePrefix.equalsIgnoreCase("mssql");
                mIsMySQL = dbTypePrefix.equalsIgnoreCase("mysql");
                mIsOracle = dbTypePrefix.equalsIgnoreCase("oracle");

                //
                // Make sure the schema is really created -- don't use isDatabaseConfigured!
                //
                if (wasSchemaCreated()) {
                    //
                    // Make sure the schema is installed and up a current version level
                    //
                    verifySchema();

                    //
                    // Got a good database, save the Singleton Instance now for use in the rest of the program.
                    //
                    sWizardDB = this;
                } else {
                    // fatalExit is reached from inside the constructor, so no instance is
                    // published on any failure path.
                    Wizard.fatalExit("The Quality Monitor database schema has not been created in configured Quality Monitor datasource!");
                }
            } else {
                Wizard.fatalExit("Can't connect to database -- \"" + DATABASE_CONFIG_KEY + "\" is not defined in configuration!");
            }
        } catch (Exception ex) {
            Wizard.fatalExit("Failed to connect to Database!");
        }
    }

    /**
     * Method to verify that the correct Workbench Schema is present in the Database.  If the Database Schema is out
     * of date then this method will perform any data migration necessary to bring the Database schema up to the
     * correct schema version level.  If the Database Schema version is newer than the version expected by this
     * Workbench version or the Database the Workbench will exit!
     */

    private void verifySchema() {
        // Only the first row of CWB_VERSION is used; the string is compared and matched exactly as
        // stored.
        Vector v = runSelectQuery("select version from CWB_VERSION");

        if ((v != null) && (v.size() > 0)) {
            String schemaVersion = (String) v.get(0);

            // String.compareTo compares character by character, not numerically. "8.2" counts as
            // newer than "8.1.3", but "8.1.10" counts as older because '1' < '3'.
            if (schemaVersion.compareTo(CURRENT_VERSION) > 0) {
                Wizard.fatalExit("Fatal Error: The schema version of the Workbench Database (" + schemaVersion + ") is newer than this version of the Quality Monitor (" + CURRENT_VERSION + "!");
            }

            //
            // Roll the schema version number through each version to bring it to the current schema version.
            //
            if (schemaVersion.equals("6.5.2")) {
                do_6_5_3_Changes(schemaVersion);
                do_6_5_4_Changes(schemaVersion);
                do_7_0_1_Changes(schemaVersion);
                do_7_0_2_Changes(schemaVersion);
                do_8_1_Changes(schemaVersion);
                do_8_1_1_Changes(schemaVersion);
                do_8_1_2_Changes(schemaVersion);
                do_8_1_3_Changes(schemaVersion);
            } else if (schemaVersion.equals("6.5.3")) {
                do_6_5_4_Changes(schemaVersion);
                do_7_0_1_Changes(schemaVersion);
                do_7_0_2_Changes(schemaVersion);
                do_8_1_Changes(schemaVersion);
                do_8_1_1_Changes(schemaVersion);
                do_8_1_2_Changes(schemaVersion);
                do_8_1_3_Changes(schemaVersion);
            } else if (schemaVersion.equals("6.5.4")) {
                // From 6.5.4 the chain starts with do_7_0_0_Changes, which drops facet_giml and
                // adds it again, so any data in that column is lost.
                do_7_0_0_Changes(schemaVersion);
                do_7_0_1_Changes(schemaVersion);
                do_7_0_2_Changes(schemaVersion);
                do_8_1_Changes(schemaVersion);
                do_8_1_1_Changes(schemaVersion);
                do_8_1_2_Changes(schemaVersion);
                do_8_1_3_Changes(schemaVersion);
            } else if (schemaVersion.equals("7.0.0")) {
                do_7_0_1_Changes(schemaVersion);
                do_7_0_2_Changes(schemaVersion);
                do_8_1_Changes(schemaVersion);
                do_8_1_1_Changes(schemaVersion);
                do_8_1_2_Changes(schemaVersion);
                do_8_1_3_Changes(schemaVersion);
            } else if (schemaVersion.equals("7.0.1")) {
                do_7_0_2_Changes(schemaVersion);
                do_8_1_Changes(schemaVersion);
                do_8_1_1_Changes(schemaVersion);
                do_8_1_2_Changes(schemaVersion);
                do_8_1_3_Changes(schemaVersion);
            } else if (schemaVersion.equals("7.0.2")) {
                do_8_1_Changes(schemaVersion);
                do_8_1_1_Changes(schemaVersion);
                do_8_1_2_Changes(schemaVersion);
                do_8_1_3_Changes(schemaVersion);
            } else if (schemaVersion.equals("8.1")) {
                do_8_1_Changes(schemaVersion);
                do_8_1_1_Changes(schemaVersion);
                do_8_1_2_Changes(schemaVersion);
                do_8_1_3_Changes(schemaVersion);
            } else if (schemaVersion.equals("8.1.1")) {
                do_8_1_2_Changes(schemaVersion);
                do_8_1_3_Changes(schemaVersion);
            } else if (schemaVersion.equals("8.1.1.1")) {
                do_8_1_2_Changes(schemaVersion);
                //
                // Fix up the 8.1.1.1 schema revision.
                //
                runUpdateQuery("update CWB_VERSION set version = '8.1.3'");
            } else if (schemaVersion.equals("8.1.2")) {
                // Versions with no branch here, including CURRENT_VERSION and anything older than
                // 6.5.2, pass through with no change.
                do_8_1_3_Changes(schemaVersion);
            }
        }
    }

    /**
     * Method to upgrade the Database Schema from version 6.5.2 to 6.5.3.
     */

    private void do_6_5_3_Changes(String oldVersion) {
        //
        // Add a "use users dictionary" flag to the CWB_TEST_PROFILES table
        //
        if (isMySQL()) {
            // MySQL gets its own column syntax; every other database uses the DEFAULT(0) form.
            runUpdateQuery("alter table CWB_TEST_PROFILES add use_users_dict INTEGER (0)");
        } else {
            runUpdateQuery("alter table CWB_TEST_PROFILES add use_users_dict INTEGER DEFAULT(0)");
        }

        runUpdateQuery("update CWB_VERSION set version = '6.5.3'");
    }

    /**
     * Method to upgrade the Database Schema from version 6.5.3 to 6.5.4.
     */

    private void do_6_5_4_Changes(String oldVersion) {
        //
        // Add a "facet_giml" column to the CWB_QUESTION_RESPONSES table
        //
        if (isMySQL()) {
            runUpdateQuery("alter table CWB_QUESTION_RESPONSES add facet_giml LONGTEXT NULL");
        } else if (isOracle()) {
            runUpdateQuery("alter table CWB_QUESTION_RESPONSES add facet_giml LONG RAW NULL");
        } else {
            runUpdateQuery("alter table CWB_QUESTION_RESPONSES add facet_giml TEXT NULL");
        }

        runUpdateQuery("update CWB_VERSION set version = '6.5.4'");
    }

    /**
     * Method to upgrade the Database Schema from version 6.5.4 to 7.0.0.
     */

    private void do_7_0_0_Changes(String oldVersion) {
        //
        // Next items for version 7.0
        //

        //
        // Change the type of the "facet_giml" column to the CWB_QUESTION_RESPONSES table
        //
        if (isMySQL()) {
            // Dropping and re-adding the column discards its existing values on every database.
            runUpdateQuery("alter table CWB_QUESTION_RESPONSES drop column facet_giml");
            runUpdateQuery("alter table CWB_QUESTION_RESPONSES add facet_giml LONGTEXT NULL");
        } else if (isOracle()) {
            runUpdateQuery("alter table CWB_QUESTION_RESPONSES drop column facet_giml");
            runUpdateQuery("alter table CWB_QUESTION_RESPONSES add facet_giml LONG RAW NULL");
        } else {
            runUpdateQuery("alter table CWB_QUESTION_RESPONSES drop column facet_giml");
            runUpdateQuery("alter table CWB_QUESTION_RESPONSES add facet_giml TEXT NULL");
        }

        runUpdateQuery("update CWB_VERSION set version = '7.0.0'");
    }

    /**
     * Method to upgrade the Database Schema from version 7.0.0 to 7.0.1.
     */

    private void do_7_0_1_Changes(String oldVersion) {
        //
        // Change the type of the "answer_giml" column to the CWB_QUESTION_ANSWERS table
        //
        if (isMySQL()) {
            runUpdateQuery("alter table CWB_QUESTION_ANSWERS modify answer_giml LONGTEXT NULL");
        } else if (isOracle()) {
            boolean newTableCreated = false;

            //
            // On Oracle the data is copied to a newly built table which then replaces the original one.
            //
            runUpdateQuery("drop table CWB_QUESTION_ANSWERS_7_0_1", true);

            try {
                //
                // Build the 'copy-to' table
                //
                runUpdateQuery("create table CWB_QUESTION_ANSWERS_7_0_1 (question_id NUMBER(10) NOT NULL, " +
                               "answer_hash VARCHAR2(32) NOT NULL, answer_giml LONG RAW NULL, " +
                               "grade INTEGER NULL, PRIMARY KEY (question_id, answer_hash))");
                // Marks that the copy table exists, so the catch below drops it again on failure.
                newTableCreated = true;

                //
                // Copy the data to the 'new' table
                //
                copyAnswerGIMLTable();

                //
                // Drop the original table and rename the 'new' table in its place
                //
                runUpdateQuery("drop table CWB_QUESTION_ANSWERS");
                // The rename drops the old table's indexes with that table, so both indexes are
                // created again on the renamed table.
                runUpdateQuery("rename CWB_QUESTION_ANSWERS_7_0_1 to CWB_QUESTION_ANSWERS");
                runUpdateQuery("create index IX_CWB_QUESTION_ANSWERS_QID  on CWB_QUESTION_ANSWERS (question_id)");
                runUpdateQuery("create index IX_CWB_QUESTION_ANSWERS_HASH on CWB_QUESTION_ANSWERS (answer_hash)");
            } catch (SQLException ex) {
                Kit.handleProgramException(ex);

                if (newTableCreated) {
                    runUpdateQuery("drop table CWB_QUESTION_ANSWERS_7_0_1");
                }

                // fatalExit stops the chain, so CWB_VERSION stays at the version before 7.0.1.
                Wizard.fatalExit("Fatal Error: Failed to migrate the schema version of the Workbench Database from '" + oldVersion + "' to '" + CURRENT_VERSION + "'!");
            }
        } else {
            runUpdateQuery("alter table CWB_QUESTION_ANSWERS alter column answer_giml TEXT NULL");
        }

        runUpdateQuery("update CWB_VERSION set version = '7.0.1'");
    }

    /**
     * Method to copy the CWB_QUESTION_ANSWERS table, with new 'answer_giml' column, to the 'new' CWB_QUESTION_ANSWERS table.
     */

    private void copyAnswerGIMLTable()
            throws SQLException {
        // Uses the instance connection. If either statement cannot be prepared, nothing is copied
        // and no exception is raised.
        PreparedStatement fromPS = getPS("select question_id, answer_hash, answer_giml, grade from CWB_QUESTION_ANSWERS");
        PreparedStatement toPS   = getPS("insert into CWB_QUESTION_ANSWERS_7_0_1  (question_id, answer_hash, answer_giml, grade) values (?, ?, ?, ?)");

        if ((fromPS != null) && (toPS != null)) {

            ResultSet rs = fromPS.executeQuery();

            while (rs.next()) {
                String questionID = rs.getString(1);
                String answerHash = rs.getString(2);
                String answerGIML = rs.getString(3);
                // getInt returns 0 for an SQL NULL, so a NULL grade is copied as 0.
                int    grade      = rs.getInt(4);

                toPS.setString(1, questionID);
                toPS.setString(2, answerHash);
                // Quote pairs are collapsed before storing, and the text is turned into bytes with
                // the platform default charset for the LONG RAW column.
                toPS.setBytes(3, (answerGIML != null) ? unfixQuotes(answerGIML).getBytes() : null);
                toPS.setInt(4, grade);
                toPS.executeUpdate();
            }
        }
    }

    /**
     * Method to copy the CWB_QUESTION_ANSWERS table, with new 'note' column, to the 'new' CWB_QUESTION_ANSWERS table.
     */

    private void copyAnswerGIMLTable_8_1_2()
            throws SQLException {
        PreparedStatement fromPS = getPS("select question_id, answer_hash, answer_giml, grade, note from CWB_QUESTION_ANSWERS");
        PreparedStatement toPS   = getPS("insert into CWB_QUESTION_ANSWERS_8_1_2  (question_id, answer_hash, answer_giml, grade, note) values (?, ?, ?, ?, ?)");

        if ((fromPS != null) && (toPS != null)) {

            ResultSet rs = fromPS.executeQuery();

            while (rs.next()) {
                String questionID = rs.getString(1);
                String answerHash = rs.getString(2);
                int    grade      = rs.getInt(4);
                String         note = rs.getString(5);

                toPS.setString(1, questionID);
                toPS.setString(2, answerHash);
                toPS.setInt(4, grade);
                toPS.setString(5, note);
                toPS.executeUpdate();
            }
        }
    }

    /**
     * Method to upgrade the Database Schema from version 7.0.1 to 7.0.2.
     */

    private void do_7_0_2_Changes(String oldVersion) {
        //
        // Create the CWB_TEST_PROFILE_VARS table
        //
            if (isMySQL()) {
                runUpdateQuery("create table CWB_TEST_PROFILE_VARS (profile_id INTEGER(10) NOT NULL, variable_name VARCHAR(32) NOT NULL, variable_value VARCHAR(1024) NULL, PRIMARY KEY (profile_id, variable_name))");
            } else if (isOracle()) {
                runUpdateQuery("create table CWB_TEST_PROFILE_VARS (profile_id NUMBER(10) NOT NULL, variable_name VARCHAR2(32) NOT NULL, variable_value VARCHAR2(1024) NULL, PRIMARY KEY (profile_id, variable_name))");
            } else {
                runUpdateQuery("create table CWB_TEST_PROFILE_VARS (profile_id NUMERIC(10) NOT NULL, variable_name VARCHAR(32) NOT NULL, variable_value VARCHAR(1024) NULL, PRIMARY KEY (profile_id, variable_name))");
            }

        // The index is created on every database, after the dialect-specific table creation.
        runUpdateQuery("create index IX_CWB_TEST_PROFILE_VARS_PID on CWB_TEST_PROFILE_VARS (profile_id)");

        runUpdateQuery("update CWB_VERSION set version = '7.0.2'");
    }

    /**
     * Method to upgrade the Database Schema from version 7.0.2 to 8.1.
     */

    private void do_8_1_Changes(String oldVersion) {
        //
        // Add the "note" column to the CWB_QUESTION_ANSWERS table
        //
        if (isMySQL()) {
            runUpdateQuery("alter table CWB_QUESTION_ANSWERS add note VARCHAR(1024) NULL");
        } else if (isOracle()) {
            runUpdateQuery("alter table CWB_QUESTION_ANSWERS add note VARCHAR2(1024) NULL");
        } else {
            runUpdateQuery("alter table CWB_QUESTION_ANSWERS add note VARCHAR(1024) NULL");
        }
       

        runUpdateQuery("update CWB_VERSION set version = '8.1'");
    }

    /**
     * Method to upgrade the Database Schema from version 8.1 to 8.1.1.
     */

    private void do_8_1_1_Changes(String oldVersion) {
        //
        // Add the "question_type" column to the CWB_TEST_PROFILES table
        //
        if (isMySQL()) {
            runUpdateQuery("alter table CWB_TEST_PROFILES add question_type VARCHAR(32) NULL");
        } else if (isOracle()) {
            runUpdateQuery("alter table CWB_TEST_PROFILES add question_type VARCHAR2(32) NULL");
        } else {
            runUpdateQuery("alter table CWB_TEST_PROFILES add question_type VARCHAR(32) NULL");
        }

        runUpdateQuery("update CWB_VERSION set version = '8.1.1'");
    }

    /**
     * Method to upgrade the Database Schema from version 8.1.1 to 8.1.2.
     */

    private void do_8_1_2_Changes(String oldVersion) {
        if (isOracle()) {
        }

        runUpdateQuery("update CWB_VERSION set version = '8.1.2'");
    }

    /**
     * Method to upgrade the Database Schema from version 8.1.2 to 8.1.3.
     */

    private void do_8_1_3_Changes(String oldVersion) {
        //
        // Add the "collections" column to the CWB_TEST_PROFILES table
        //
        if (isMySQL()) {
            // Each dialect uses its national-character type with a length of 2000.
            runUpdateQuery("alter table CWB_TEST_PROFILES add collections NVARCHAR(2000) NULL");
        } else if (isOracle()) {
            runUpdateQuery("alter table CWB_TEST_PROFILES add collections NVARCHAR2(2000) NULL");
        } else {
            runUpdateQuery("alter table CWB_TEST_PROFILES add collections NVARCHAR(2000) NULL");
        }

        runUpdateQuery("update CWB_VERSION set version = '8.1.3'");
    }

    public boolean isMSSQL() {
        return mIsMSSQL;
    }

    public boolean isMySQL() {
        return mIsMySQL;
    }

    public boolean isOracle() {
        return mIsOracle;
    }

    public boolean isDB2() {
        return mIsDB2;
    }

    /**
     * Method to make sure my database connection has not timed-out or closed.  If it has either timed-out
     * or is closed then it is automatically re-opened.
     *
     * @return Flag indicating if connection was lost and reconnect attempt peformed (and succeeded!)
     */

    public boolean checkConnection() {
        // Returns true only when a new connection was opened. A live connection that passes the
        // probe gives false.
        boolean reconnected = false;

        if (mDataSource != null) {
            try {
                // A closed or missing connection is reopened without probing it.
                if ((mConnection == null) || mConnection.isClosed()) {
                    mConnection = mDataSource.getConnection();
                    mConnection.setAutoCommit(true);
                    reconnected = true;
                } else {
                    if (mPsVerifyConnection == null) {
                        // The probe statement is cached on the current connection and rebuilt
                        // after any failure.
                        mPsVerifyConnection = getPS(VERIFY_SCHEMA_EXISTS_QUERY);
                    }

                    // Any exception from the probe, including a null probe when prepare failed, is
                    // handled by the reconnect below.
                    mPsVerifyConnection.executeQuery();
                }
            } catch (Exception ex) {
                //
                // Problem verifying the connection -- try to open the database again
                //
                mPsVerifyConnection = null;

                try {
                    mConnection = mDataSource.getConnection();
                    mConnection.setAutoCommit(true);
                    reconnected = true;
                } catch (SQLException sex) {
                    // fatalExit is the only outcome when reopening fails; callers never see a dead
                    // connection returned.
                    Wizard.fatalExit("The connection to the Workbench database was lost and could not reconnect!");
                }
            }

            if (reconnected) {
                System.err.println("\n*** Workbench database connection was lost -- successfully reconnected ***\n");
            }
        } else {
            // Without a datasource nothing can be reopened, so this path always ends the program.
            Wizard.fatalExit("Invalid Workbench Datasource configuration!");
        }

        return reconnected;
    }

    /**
     * Method to close the database connection in preparation for system shutdown.
     */

    public void closeConnection() {
        if (mConnection != null) {
            try {
                mConnection.close();
                // Cleared only after a successful close; if close throws, the field keeps the old
                // connection.
                mConnection = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public Connection getConnection() {
        return mConnection;
    }

    public ResultSet getResultSet() {
        return mResultSet;
    }

    /**
     * Method to build a Prepared Statement.  This function handles all the log and exception
     * processing for us!
     *
     * @param   pSql      The SQL statement to prepare
     *
     * @return  The PreparedStatement that was built or null if the Connection had not been opened or
     *          an SQLException occured.
     */

    public PreparedStatement getPS(String pSql) {
        PreparedStatement ps = null;

        // Same rules as the static getPS, but on the instance connection.
        if (mConnection != null) {
            try {
                ps = mConnection.prepareStatement(pSql);
            } catch (SQLException pEx) {
                System.err.println("ERROR preparing statement for " + pSql);
                pEx.getMessage();

                try {
                    if (ps != null) {
                        ps.close();
                    }
                } catch (SQLException se2) {
                }
            }
        }

        return ps;
    }

    /**
     * Method to close a PreparedStatement.
     * <p>
     * @param  pPS  PreparedStatement to close.
     */

    public void closePS(PreparedStatement pPS) {
        // pPS must be non-null; a null argument throws NullPointerException, which is not caught
        // here.
        try {
            pPS.close();
        } catch (SQLException se) {
            se.printStackTrace();
        }
    }

    /**
     * Method to execute a PreparedStatement with no parameters.  Does not require an exception
     * handler since it can't fail!
     *
     * @param   pSql      The SQL statement to execute
     */

    public void select(String pSql) {
        PreparedStatement ps = getPS(pSql);

        // A null value means no parameter is bound, so pSql must contain no placeholders.
        preparedSelect(ps, TYPE_STRING, null);
        if (mResultSet == null) {
            closePS(ps);
        }
    }

    /**
     * Method to execute a PreparedStatement with no parameters.  Does not require an exception
     * handler since it can't fail!
     *
     * @param   pSql      The SQL statement to execute
     */

    public int update(String pSql) {
        PreparedStatement ps = getPS(pSql);
        // Returns 0 when execution fails, because preparedUpdate swallows the SQLException.
        int               result = preparedUpdate(ps, TYPE_STRING, null);

        closePS(ps);

        return result;
    }

    /**
     * Method to execute a PreparedStatement with a single parameter.
     * <p>
     * @param  pPS  PreparedStatement to execute
     * @param  pType type of data in the parameter (TYPE_STRING or TYPE_INTEGER)
     * @param  pValue value of data to execute using!
     */

    private void preparedSelect(PreparedStatement pPS, int pType, String pValue) {
        // The statement of the result set kept by the last select is closed here. Cleared first
        // so getResultSet gives null after a failed execution.
        if (mResultSet != null) {
            try {
                mResultSet.getStatement().close();
            } catch (SQLException se) {
            }
        }
        mResultSet = null;

        try {
            // A null or empty value leaves parameter 1 unbound. For TYPE_INTEGER, a value that is
            // not numeric throws NumberFormatException, which the catch below does not handle.
            if ((pValue != null) && (pValue.length() > 0)) {
                if (pType == TYPE_STRING) {
                    pPS.setString(1, pValue);
                } else if (pType == TYPE_INTEGER) {
                    int newInt = Integer.parseInt(pValue);

                    pPS.setInt(1, newInt);
                }
            }

            mResultSet = pPS.executeQuery();
        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            // The statement is closed here only when no result set was produced, so the stored
            // result set stays usable.
            if ((pPS != null) && (mResultSet == null)) {
                try {
                    pPS.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Method to execute a PreparedStatement with a single parameter.
     * <p>
     * @param  pPS  PreparedStatement to execute
     * @param  pType type of data in the parameter (TYPE_STRING or TYPE_INTEGER)
     * @param  pValue value of data to execute using!
     */

    private int preparedUpdate(PreparedStatement pPS, int pType, String pValue) {
        // Stays 0 when execution fails, so 0 can mean either no rows changed or an error.
        int result = 0;

        try {
            if ((pValue != null) && (pValue.length() > 0)) {
                if (pType == TYPE_STRING) {
                    pPS.setString(1, pValue);
                } else if (pType == TYPE_INTEGER) {
                    int newInt = Integer.parseInt(pValue);

                    pPS.setInt(1, newInt);
                }
            }

            result = pPS.executeUpdate();
        } catch (SQLException se) {
            se.printStackTrace();
        } finally {
            if (pPS != null) {
                try {
                    pPS.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Method to allow direct formation and execution of a SQL select query.  This method assumes
     * that the query results return a single String return value in a row and that there might be
     * more than one row of data returned by the query.  If multiple rows are returned then the data
     * is wrapped up into a java.util.Vector instance.
     * <p>
     * This is very useful for queries that return a single value or the values from a single colum.
     *
     * @param   pSql The SQL select query to be executed.
     *
     * @return java.util.Vector containing 0 or more data values extracted from the query.
     */

    public Vector runSelectQuery(String pSql) {
        Vector vector = new Vector();

        // Only selects check the connection first; runUpdateQuery uses mConnection as it is.
        checkConnection();

        if (mConnection != null) {
            ResultSet         rs = null;
            PreparedStatement ps = null;

            //
            // Execute it!
            //
            try {
                ps = mConnection.prepareStatement(pSql);

                rs = ps.executeQuery();

                //
                // Add the results to the vector
                //
                if (rs != null) {
                    while (rs.next()) {
                        // Only column 1 is read, as a string; SQL NULLs are added as null entries.
                        String entry = rs.getString(1);

                        vector.add(entry);
                    }
                }
            } catch (Exception ex) {
                // Errors are printed and the rows read so far are returned, so an empty vector can
                // mean an error or no rows.
                ex.printStackTrace();
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }

                    if (ps != null) {
                        ps.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return vector;
    }

    /**
     * Method to allow direct formation and execution of a SQL update query.
     *
     * @param   pSql The SQL update query to be executed.
     *
     * @return Number of rows acted on by the execution of the SQL update query.
     *
     */

    public int runUpdateQuery(String pSql) {
        return runUpdateQuery(pSql, false);
    }

    /**
     * Method to allow direct formation and execution of a SQL update query.
     *
     * @param   pSql The SQL update query to be executed.
     *
     * @return Number of rows acted on by the execution of the SQL update query.
     *
     */

    public int runUpdateQuery(String pSql, boolean pExceptionOK) {
        int result = 0;

        // With no connection, nothing runs and 0 is returned.
        if (mConnection != null) {
            PreparedStatement ps = null;

            //
            // Execute it!
            //
            try {
                ps = mConnection.prepareStatement(pSql);

                result = ps.executeUpdate();
            } catch (Exception ex) {
                // pExceptionOK only hides the stack trace. The failure still returns 0 and is
                // never rethrown.
                if (!pExceptionOK) {
                    ex.printStackTrace();
                }
            } finally {
                try {
                    if (ps != null) {
                        ps.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }
}
