package com.renrevia.workbench.wizard;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.Execution;
import com.renrevia.util.IntArrayList;
import com.renrevia.util.crypto.MD5;
import com.renrevia.util.io.StreamUtils;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.util.BrowserControl;
import com.renrevia.workbench.util.StringKit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.JOptionPane;

/**
 * Collection of static methods that implement database access operations.
 * The methods in this class are static so that multiple instances of the
 * WizardDB class are not required to execute these database access operations.
 */
public class DBKit {
  /**
   * Cached on first use by getWizardDB(). Methods that use sWizardDB directly rely on
   * checkConnection() having already called getWizardDB(), which fills this field.
   */
  static WizardDB sWizardDB = null;
  static String sBaseURL = null;
  /**
   * GIML stored as binary on Oracle and DB2 is encoded with this charset. The Oracle read path
   * decodes it with the same charset, so changing this value breaks existing rows.
   */
  static String sCharsetName = CharacterEncoding.UTF_8().getName();

  /* Static prepared statements */
  static PreparedStatement sPsAddChildFolder = null;
  static PreparedStatement sPsAddFolder = null;
  static PreparedStatement sPsAddProfileSetting = null;
  static PreparedStatement sPsAddQuestion = null;
  static PreparedStatement sPsAddQuestionToSet = null;
  static PreparedStatement sPsAddQuestionAnswer = null;
  static PreparedStatement sPsAddQuestionResponse = null;
  static PreparedStatement sPsAddQuestionRule = null;
  static PreparedStatement sPsAddResponseAnswer = null;
  static PreparedStatement sPsAddRule = null;
  static PreparedStatement sPsAddRun = null;
  static PreparedStatement sPsAddTestProfile = null;
  static PreparedStatement sPsDeleteChildFolder = null;
  static PreparedStatement sPsDeleteFolder = null;
  static PreparedStatement sPsDeleteFolderEntries = null;
  static PreparedStatement sPsDeleteProfileSetting = null;
  static PreparedStatement sPsDeleteProfileSettings = null;
  static PreparedStatement sPsDeleteQuestion = null;
  static PreparedStatement sPsDeleteQuestionAnswers = null;
  static PreparedStatement sPsDeleteQuestionFromFolder = null;
  static PreparedStatement sPsDeleteQuestionRules = null;
  static PreparedStatement sPsDeleteResponse = null;
  static PreparedStatement sPsDeleteResponseAnswers = null;
  static PreparedStatement sPsDeleteRun = null;
  static PreparedStatement sPsDeleteTestProfile = null;
  static PreparedStatement sPsGetAllPurposes = null;
  static PreparedStatement sPsGetAllTestProfiles = null;
  static PreparedStatement sPsGetAvgResponseTimeForRun = null;
  static PreparedStatement sPsGetChildFolderIDs = null;
  static PreparedStatement sPsGetFolderIDsForQuestion = null;
  static PreparedStatement sPsGetFolderIdByName = null;
  static PreparedStatement sPsGetFolderNameByID = null;
  static PreparedStatement sPsGetFolderQuestionCount = null;
  static PreparedStatement sPsGetFolderQuestionIDs = null;
  static PreparedStatement sPsGetFolderTypeName = null;
  static PreparedStatement sPsGetIdForQuestion = null;
  static PreparedStatement sPsGetIdForRule = null;
  static PreparedStatement sPsGetLastQuestionResponseID = null;
  static PreparedStatement sPsGetLastQuestionResponseTime = null;
  static PreparedStatement sPsGetLastQuestionTestDate = null;
  static PreparedStatement sPsGetLastRunIdForSet = null;
  static PreparedStatement sPsGetNextFolderID = null;
  static PreparedStatement sPsGetNextQuestionID = null;
  static PreparedStatement sPsGetNextRunID = null;
  static PreparedStatement sPsGetProfileByName = null;
  static PreparedStatement sPsGetProfileName = null;
  static PreparedStatement sPsGetProfileNameForRun = null;
  static PreparedStatement sPsGetProfilesForFolder = null;
  static PreparedStatement sPsGetProfileRunIDs = null;
  static PreparedStatement sPsGetProfileSettings = null;
  static PreparedStatement sPsGetPurposeAnswersGIML = null;
  static PreparedStatement sPsGetQuestion = null;
  static PreparedStatement sPsGetQuestionAnswer = null;
  static PreparedStatement sPsGetQuestionAnswers = null;
  static PreparedStatement sPsGetQuestionAnswersGIML = null;
  static PreparedStatement sPsGetQuestionIdForResponse = null;
  static PreparedStatement sPsGetQuestionIdInSet = null;
  static PreparedStatement sPsGetQuestionResponseCount = null;
  static PreparedStatement sPsGetQuestionResponseIDs = null;
  static PreparedStatement sPsGetQuestionResponses = null;
  static PreparedStatement sPsGetQuestionRuleCount = null;
  static PreparedStatement sPsGetQuestionRules = null;
  static PreparedStatement sPsGetQuestionRunResponseIDs = null;
  static PreparedStatement sPsGetQuestionSetIdForRun = null;
  static PreparedStatement sPsGetQuestionSetPurposes = null;
  static PreparedStatement sPsGetQuestionSetRunIDs = null;
  static PreparedStatement sPsGetQuestionSetRuns = null;
  static PreparedStatement sPsGetResponseID = null;
  static PreparedStatement sPsGetResponseIDByDate = null;
  static PreparedStatement sPsGetResponseAnswers = null;
  static PreparedStatement sPsGetResponseGIML = null;
  static PreparedStatement sPsGetResponsePurposes = null;
  static PreparedStatement sPsGetResponseRunID = null;
  static PreparedStatement sPsGetRunAnswers = null;
  static PreparedStatement sPsGetRunGrades = null;
  static PreparedStatement sPsGetRunIdForResponse = null;
  static PreparedStatement sPsGetRunPurposes = null;
  static PreparedStatement sPsGetRunQuestionIDs = null;
  static PreparedStatement sPsGetRunQuestionResponseID = null;
  static PreparedStatement sPsGetRunQuestionResponseTime = null;
  static PreparedStatement sPsGetRunResponseIDs = null;
  static PreparedStatement sPsGetTestRun = null;
  static PreparedStatement sPsGetVariableInProfile = null;
  static PreparedStatement sPsOracleNextFolderIdUpdate = null;
  static PreparedStatement sPsOracleNextFolderIdSelect = null;
  static PreparedStatement sPsOracleNextQuestionIdUpdate = null;
  static PreparedStatement sPsOracleNextQuestionIdSelect = null;
  static PreparedStatement sPsOracleNextRunIdUpdate = null;
  static PreparedStatement sPsOracleNextRunIdSelect = null;
  static PreparedStatement sPsSetAnswerGIML = null;
  static PreparedStatement sPsSetAnswerGrade = null;
  static PreparedStatement sPsSetEndTimeForRun = null;
  static PreparedStatement sPsSetNoteForRun = null;
  static PreparedStatement sPsSetFolderName = null;
  static PreparedStatement sPsSetNoContentForQuestion = null;
  static PreparedStatement sPsUpdateTestProfile = null;

  /**
   * The leading space makes the match hit the score attribute only, not another attribute whose
   * name ends in "score". resetScore() depends on the value that follows being a quoted string.
   */
  static final String SCORE_TAG = " score=\"";

  /**
   * Return values of isAnswerInDB(). ANSWER_IN_DB_NO_GIML means a row exists for the question and
   * hash but its GIML is null or empty.
   */
  public static final int ANSWER_NOT_IN_DB = 0;
  public static final int ANSWER_IN_DB = 1;
  public static final int ANSWER_IN_DB_NO_GIML = 2;

  /**
   * resetBaseURL() replaces only the text between these two tags. Both must match the stored GIML
   * exactly, including quoting.
   */
  final static String BASE_URL_PARAM_TAG = "<param name=\"baseURL\">",
                      END_PARAM_TAG = "</param>";

  /**
   * Return the database object.  If the database object has not yet
   * been created, a new instance is created.
   *
   * @return Database object
   */
  static WizardDB getWizardDB() {
    // Lazy creation with no synchronization, so the first call from any thread fixes the instance
    // for the whole class.
    if (sWizardDB == null) {
      sWizardDB = WizardDB.getInstance();
    }
    return sWizardDB;
  }
  
  /**
   * If the database connection has been restored, reset the prepared
   * statements so that they are recreated.
   */
  private static void checkConnection() {
    // A true result means the connection was restored. Every cached statement belongs to the old
    // connection, so each is set to null and the next getter prepares it again. A new statement
    // field must be added to this list too, or it will keep pointing at the dead connection.
    if (getWizardDB().checkConnection()) {
      sPsAddChildFolder = null;
      sPsAddFolder = null;
      sPsAddProfileSetting = null;
      sPsAddQuestion = null;
      sPsAddQuestionToSet = null;
      sPsAddQuestionAnswer = null;
      sPsAddQuestionResponse = null;
      sPsAddQuestionRule = null;
      sPsAddResponseAnswer = null;
      sPsAddRule = null;
      sPsAddRun = null;
      sPsAddTestProfile = null;
      sPsDeleteChildFolder = null;
      sPsDeleteFolder = null;
      sPsDeleteFolderEntries = null;
      sPsDeleteProfileSetting = null;
      sPsDeleteProfileSettings = null;
      sPsDeleteQuestion = null;
      sPsDeleteQuestionAnswers = null;
      sPsDeleteQuestionFromFolder = null;
      sPsDeleteQuestionRules = null;
      sPsDeleteResponse = null;
      sPsDeleteResponseAnswers = null;
      sPsDeleteRun = null;
      sPsDeleteTestProfile = null;
      sPsGetAllPurposes = null;
      sPsGetAllTestProfiles = null;
      sPsGetAvgResponseTimeForRun = null;
      sPsGetChildFolderIDs = null;
      sPsGetFolderIDsForQuestion = null;
      sPsGetFolderIdByName = null;
      sPsGetFolderNameByID = null;
      sPsGetFolderQuestionCount = null;
      sPsGetFolderQuestionIDs = null;
      sPsGetFolderTypeName = null;
      sPsGetIdForQuestion = null;
      sPsGetIdForRule = null;
      sPsGetLastQuestionResponseID = null;
      sPsGetLastQuestionResponseTime = null;
      sPsGetLastQuestionTestDate = null;
      sPsGetLastRunIdForSet = null;
      sPsGetNextFolderID = null;
      sPsGetNextQuestionID = null;
      sPsGetNextRunID = null;
      sPsGetProfileByName = null;
      sPsGetProfileName = null;
      sPsGetProfileNameForRun = null;
      sPsGetProfilesForFolder = null;
      sPsGetProfileRunIDs = null;
      sPsGetProfileSettings = null;
      sPsGetPurposeAnswersGIML = null;
      sPsGetQuestion = null;
      sPsGetQuestionAnswer = null;
      sPsGetQuestionAnswers = null;
      sPsGetQuestionAnswersGIML = null;
      sPsGetQuestionIdForResponse = null;
      sPsGetQuestionIdInSet = null;
      sPsGetQuestionResponseCount = null;
      sPsGetQuestionResponseIDs = null;
      sPsGetQuestionResponses = null;
      sPsGetQuestionRuleCount = null;
      sPsGetQuestionRules = null;
      sPsGetQuestionRunResponseIDs = null;
      sPsGetQuestionSetIdForRun = null;
      sPsGetQuestionSetPurposes = null;
      sPsGetQuestionSetRunIDs = null;
      sPsGetQuestionSetRuns = null;
      sPsGetResponseID = null;
      sPsGetResponseIDByDate = null;
      sPsGetResponseAnswers = null;
      sPsGetResponseGIML = null;
      sPsGetResponsePurposes = null;
      sPsGetResponseRunID = null;
      sPsGetRunAnswers = null;
      sPsGetRunGrades = null;
      sPsGetRunIdForResponse = null;
      sPsGetRunPurposes = null;
      sPsGetRunQuestionIDs = null;
      sPsGetRunQuestionResponseID = null;
      sPsGetRunQuestionResponseTime = null;
      sPsGetRunResponseIDs = null;
      sPsGetTestRun = null;
      sPsGetVariableInProfile = null;
      sPsOracleNextFolderIdUpdate = null;
      sPsOracleNextFolderIdSelect = null;
      sPsOracleNextQuestionIdUpdate = null;
      sPsOracleNextQuestionIdSelect = null;
      sPsOracleNextRunIdUpdate = null;
      sPsOracleNextRunIdSelect = null;
      sPsSetAnswerGIML = null;
      sPsSetAnswerGrade = null;
      sPsSetEndTimeForRun = null;
      sPsSetNoteForRun = null;
      sPsSetFolderName = null;
      sPsSetNoContentForQuestion = null;
      sPsUpdateTestProfile = null;
    }
  }

  /*
   * Get prepared statements
   */
  static PreparedStatement getGetQuestionResponsesPS() {
    // Must run before the null check, because checkConnection() may have just cleared this field.
    checkConnection();
    if (sPsGetQuestionResponses == null) {
      sPsGetQuestionResponses = getWizardDB().getPS(WizardStrings.GetQuestionResponses_SQL);
    }
    return sPsGetQuestionResponses;
  }

  static PreparedStatement getGetQuestionRulesPS() {
    checkConnection();
    if (sPsGetQuestionRules == null) {
      sPsGetQuestionRules = getWizardDB().getPS(WizardStrings.GetQuestionRules_SQL);
    }
    return sPsGetQuestionRules;
  }

  static PreparedStatement getGetResponseGimlPS() {
    checkConnection();
    if (sPsGetResponseGIML == null) {
      sPsGetResponseGIML = getWizardDB().getPS(WizardStrings.GetResponseGIML_SQL);
    }
    return sPsGetResponseGIML;
  }

  static PreparedStatement getGetRunGradesPS() {
    checkConnection();
    if (sPsGetRunGrades == null) {
      sPsGetRunGrades = getWizardDB().getPS(WizardStrings.GetRunGrades_SQL);
    }
    return sPsGetRunGrades;
  }

  /**
   * Add a new child folder to an existing parent folder.
   *
   * @param pParentFolderID The parent folder ID
   * @param pChildFolderID  The child folder ID
   */
  public static void addChildFolder(int pParentFolderID, int pChildFolderID) {
    // Child links are stored as (parent, child) pairs. deleteChildFolder() removes them by child
    // ID alone.
    try {
      checkConnection();
      if (sPsAddChildFolder == null) {
        sPsAddChildFolder = getWizardDB().getPS(WizardStrings.AddChildFolder_SQL);
      }
      if (sPsAddChildFolder != null) {
        PreparedStatement ps = sPsAddChildFolder;
        ps.setInt(1, pParentFolderID);
        ps.setInt(2, pChildFolderID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Add a folder to the database.
   *
   * @param pFolderID The folder ID
   * @param pName     The folder name
   * @param pTypeID   The folder type ID
   */
  public static void addFolder(int pFolderID, String pName, int pTypeID) {
    // The caller supplies the folder ID, normally from getNextFolderID(). This method does not
    // allocate one.
    try {
      checkConnection();
      if (sPsAddFolder == null) {
        sPsAddFolder = getWizardDB().getPS(WizardStrings.AddFolder_SQL);
      }
      if (sPsAddFolder != null) {
        PreparedStatement ps = sPsAddFolder;
        ps.setInt(1, pFolderID);
        ps.setString(2, pName);
        ps.setInt(3, pTypeID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Add a variable setting to a profile.
   *
   * @param pProfileID     The profile ID
   * @param pVariableName  The variable name
   * @param pVariableValue The variable value
   * @return A boolean value indicating if the variable was added.  The variable
   *         is not added if it is already in the profile.
   */
  public static boolean addProfileSetting(int pProfileID, String pVariableName, String pVariableValue) {
    // The existence check runs first, so a variable name already in the profile is never inserted
    // twice. Its old value is kept and the method returns false.
    boolean variableAdded = false;
    if (!variableIsInProfile(pProfileID, pVariableName)) {
      try {
        checkConnection();
        if (sPsAddProfileSetting == null) {
          // Uses sWizardDB directly. This is valid only because checkConnection() above has just
          // called getWizardDB(), which fills the field.
          sPsAddProfileSetting = sWizardDB.getPS(WizardStrings.AddProfileSetting_SQL);
        }
        if (sPsAddProfileSetting != null) {
          PreparedStatement ps = sPsAddProfileSetting;
          ps.setInt(1, pProfileID);
          ps.setString(2, pVariableName);
          ps.setString(3, pVariableValue);
          ps.executeUpdate();
        }
        variableAdded = true;
      } catch (SQLException ex) {
        Kit.handleProgramException(ex);
      }
    }
    return variableAdded;
  }

  /**
   * Add a new question to the database.
   *
   * @param pQuestionID The question ID
   * @param pQuestion   The question text
   */
  public static void addQuestion(int pQuestionID, String pQuestion) {
    // The question ID comes from the caller, normally from getNextQuestionID().
    try {
      checkConnection();
      if (sPsAddQuestion == null) {
        sPsAddQuestion = getWizardDB().getPS(WizardStrings.AddQuestion_SQL);
      }
      if (sPsAddQuestion != null) {
        PreparedStatement ps = sPsAddQuestion;
        ps.setInt(1, pQuestionID);
        ps.setString(2, pQuestion);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Add an existing question to a question set.
   *
   * @param pQuestionID    The question ID
   * @param pQuestionSetID The question set ID
   * @return A boolean value indicating that the question was added (true)
   *         or not added because it was already in the specified question set
   *         (false).
   */
  public static boolean addQuestionToSet(int pQuestionID, int pQuestionSetID) {
    boolean questionAdded = false;
    // A duplicate (question, set) pair is skipped and the method returns false. No second
    // membership row is written.
    if (!questionIsInSet(pQuestionID, pQuestionSetID)) {
      try {
        checkConnection();
        if (sPsAddQuestionToSet == null) {
          // Parameter order is set ID first, then question ID, the reverse of this method's own
          // signature.
          sPsAddQuestionToSet = getWizardDB().getPS(WizardStrings.AddQuestionToFolder_SQL);
        }
        if (sPsAddQuestionToSet != null) {
          PreparedStatement ps = sPsAddQuestionToSet;
          ps.setInt(1, pQuestionSetID);
          ps.setInt(2, pQuestionID);
          ps.executeUpdate();
        }
        questionAdded = true;
      } catch (SQLException ex) {
        Kit.handleProgramException(ex);
      }
    }
    return (questionAdded);
  }

  /**
   * Add an answer to the answer database table.
   *
   * @param pQuestionID The ID of the question being asked
   * @param pAnswerHash The 32-character hash code of the answer
   * @param pAnswerGIML The answer's GIML
   */
  public static void addQuestionAnswer(int pQuestionID, String pAnswerHash, String pAnswerGIML) {
    // Answers are keyed by question ID plus the MD5 hash of the answer. The same hash under a
    // different question is a separate row.
    try {
      checkConnection();
      WizardDB db = getWizardDB();

      if (sPsAddQuestionAnswer == null) {
        sPsAddQuestionAnswer = db.getPS(WizardStrings.AddQuestionAnswer_SQL);
      }

      if (sPsAddQuestionAnswer != null) {
        PreparedStatement ps = sPsAddQuestionAnswer;
        ps.setInt(1, pQuestionID);
        ps.setString(2, pAnswerHash);

        // We have to special case the handling of the GIML because
        // of restrictive database lengths for varchar types.

        if (db.isOracle() ||
              db.isDB2()) {
          if (pAnswerGIML != null) {
            // The stream length is the byte count, not the character count. For non-ASCII text in
            // UTF-8 these differ; for example "é" is 1 char but 2 bytes.
            byte[] byteArray = pAnswerGIML.getBytes(sCharsetName);
            ps.setBinaryStream(3, new ByteArrayInputStream(byteArray), byteArray.length);
          } else {
            // A null GIML is stored as SQL NULL, not as an empty array. isAnswerInDB() treats both
            // null and empty as ANSWER_IN_DB_NO_GIML.
            ps.setBytes(3, (byte[]) null);
          }
        } else {
          // Other databases store the text with quotes escaped. Every read path for these
          // databases applies WizardDB.unfixQuotes, so the two calls must stay paired.
          ps.setString(3, WizardDB.fixQuotes(pAnswerGIML));
        }

        ps.executeUpdate();
      }
    } catch (Exception ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Add a question response to the response database table.
   *
   * @param pRunID           The ID of the run to which the response belongs
   * @param pQuestionID      The ID of the question being asked
   * @param pTestTime        The time the question was asked
   * @param pResponseTime    The length of time it took for the Query Engine to
   *                         respond to the question
   * @param pHeadGIML        The first part of the response GIML
   * @param pTailGIML        The second part of the response GIML
   * @param pFacetsGIML      The facets GIML of the response
   */
  public static void addQuestionResponse(int pRunID,
                                         int pQuestionID,
                                         Timestamp pTestTime,
                                         long pResponseTime,
                                         String pHeadGIML,
                                         String pTailGIML,
                                         String pFacetsGIML) {
    try {
      checkConnection();
      WizardDB db = getWizardDB();
      if (sPsAddQuestionResponse == null) {
        sPsAddQuestionResponse = db.getPS(WizardStrings.AddQuestionResponse_SQL);
      }
      if (sPsAddQuestionResponse != null) {
        PreparedStatement ps = sPsAddQuestionResponse;
        ps.setInt(1, pRunID);
        ps.setInt(2, pQuestionID);
        ps.setTimestamp(3, pTestTime);
        ps.setLong(4, pResponseTime);
        // The head and tail GIML are quote-escaped on every database. Only the facets part,
        // parameter 7, gets the binary treatment.
        ps.setString(5, WizardDB.fixQuotes(pHeadGIML));
        ps.setString(6, WizardDB.fixQuotes(pTailGIML));

        // We have to special case the handling of the GIML because
        // of restrictive database lengths for varchar types.

        if (db.isOracle() ||
            db.isDB2()) {
          if (pFacetsGIML != null) {
            byte[] byteArray = pFacetsGIML.getBytes(sCharsetName);
            ps.setBinaryStream(7, new ByteArrayInputStream(byteArray), byteArray.length);
          } else {
            ps.setBytes(7, (byte[]) null);
          }
        } else {
          // The facets GIML is stored without fixQuotes. showResponse() reads it back without
          // unfixQuotes, so the two sides stay consistent.
          ps.setString(7, pFacetsGIML);
        }

        ps.executeUpdate();
      }
    } catch (Exception ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Add an existing rule to a question.
   *
   * @param pQuestionID The question ID
   * @param pRuleID     The rule ID
   */
  public static void addQuestionRule(int pQuestionID, int pRuleID) {
    try {
      checkConnection();
      if (sPsAddQuestionRule == null) {
        sPsAddQuestionRule = getWizardDB().getPS(WizardStrings.AddQuestionRule_SQL);
      }
      if (sPsAddQuestionRule != null) {
        PreparedStatement ps = sPsAddQuestionRule;
        ps.setInt(1, pQuestionID);
        ps.setInt(2, pRuleID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Add an answer to the RESPONSE_ANSWER database table.  This table stores
   * associations between Query Engine purpose names and individual answers.
   *
   * @param pQuestionID The ID of the question for which a response was given
   * @param pResponseID The ID of the response to associate to a purpose
   * @param pPurpose    The purpose name
   * @param pAnswerHash The 32-character hash code of the answer
   * @param pRank       The rank of the answer listed in the purpose
   */
  public static void addResponseAnswer(int pQuestionID, int pResponseID, String pPurpose, String pAnswerHash, int pRank) {
    // The rank is the answer's position within its purpose. setQuestionGradesForRun() matches
    // grades on question ID plus this rank.
    try {
      checkConnection();
      if (sPsAddResponseAnswer == null) {
        sPsAddResponseAnswer = getWizardDB().getPS(WizardStrings.AddResponseAnswer_SQL);
      }
      if (sPsAddResponseAnswer != null) {
        PreparedStatement ps = sPsAddResponseAnswer;
        ps.setInt(1, pQuestionID);
        ps.setInt(2, pResponseID);
        ps.setString(3, pPurpose);
        ps.setString(4, pAnswerHash);
        ps.setInt(5, pRank);

        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Add new rule to the database.
   *
   * @param pName   The rule name
   * @param pDomain The domain name
   */
  public static void addRule(String pName, String pDomain) {
    try {
      checkConnection();
      if (sPsAddRule == null) {
        sPsAddRule = getWizardDB().getPS(WizardStrings.AddRule_SQL);
      }

      if (sPsAddRule != null) {
        PreparedStatement ps = sPsAddRule;
        ps.setString(1, pName);
        ps.setString(2, pDomain);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Add a new run to the database.
   *
   * @param pRunID         The run ID
   * @param pQuestionSetID The question set ID used in this run
   * @param pProfileID     The profile ID used in this run
   * @param pStartTime     The time at which the run began
   * @param pDescription   The run description
   */
  public static void addRun(int pRunID,
                            int pQuestionSetID,
                            int pProfileID,
                            Timestamp pStartTime,
                            String pDescription) {
    // The run ID is supplied by the caller, normally from getNextRunID(). The end time is written
    // later by setEndTimeForRun().
    try {
      checkConnection();
      if (sPsAddRun == null) {
        sPsAddRun = getWizardDB().getPS(WizardStrings.AddRun_SQL);
      }
      if (sPsAddRun != null) {
        PreparedStatement ps = sPsAddRun;
        ps.setInt(1, pRunID);
        ps.setInt(2, pQuestionSetID);
        ps.setInt(3, pProfileID);
        ps.setTimestamp(4, pStartTime);
        ps.setString(5, pDescription);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Add a new test profile to the database.
   *
   * @param pFolderID        The folder ID to contain this profile
   * @param pProfileName     The profile name
   * @param pDomainList      The list of target domains
   * @param pLanguage        The profile language
   * @param pQuestionType    The question type
   * @param pInitQuestions   The list of questions run prior to testing a question
   * @param pVariableSettings The list of Query Engine variables settings to be used by the profile
   * @param pCollections     The list of Query Engine collections to be searched
   * @param pUseUsersDict    The profile is to use the user's prefs for the dictionary/thesaurus
   */
  public static void addTestProfile(int pFolderID,
                                    String pProfileName,
                                    String pDomainList,
                                    String pLanguage,
                                    String pQuestionType,
                                    List pInitQuestions,
                                    List pVariableSettings,
                                    List pCollections,
                                    boolean pUseUsersDict) {
    try {
      checkConnection();
      if (sPsAddTestProfile == null) {
        sPsAddTestProfile = getWizardDB().getPS(WizardStrings.AddTestProfile_SQL);
      }
      if (sPsAddTestProfile != null) {
        // Lists are stored as one '|'-joined string. A null or empty list is stored as NULL, and a
        // token containing '|' would be split into two on read.
        String initQuestionsString = getStringFromList(pInitQuestions);
        String collectionsString = getStringFromList(pCollections);

        PreparedStatement ps = sPsAddTestProfile;
        ps.setInt(1, pFolderID);
        ps.setString(2, pProfileName);
        ps.setString(3, pDomainList);
        ps.setString(4, pLanguage);
        ps.setString(5, pQuestionType);
        ps.setString(6, initQuestionsString);
        ps.setString(7, collectionsString);
        ps.setBoolean(8, pUseUsersDict);
        ps.executeUpdate();
        // The profile row must be inserted before its settings, because the settings need the
        // profile ID that the database assigned.
        if (pVariableSettings != null) {
          // Since the profile has now been created, it can be queried to obtain a unique
          // profile ID.  This can then be used to store the profile's variable settings.
          TestProfile testProfile = getProfileByName(pProfileName);
          if (testProfile != null) {
            int profileID = testProfile.getProfileID();
            VariableSetting variableSetting;
            Iterator i = pVariableSettings.iterator();
            while (i.hasNext()) {
              variableSetting = (VariableSetting) i.next();
              addProfileSetting(profileID, variableSetting.getName(), variableSetting.getValue());
            }
          }
        }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Convert a collection of IDs to an integer array.  It is assumed that each
   * ID in the collection is stored as a string.
   *
   * @param pIdList The Collection object containing the IDs
   * @return An integer array containing the IDs
   */
  private static int[] convertIDsToInts(Collection pIdList) {
    // Never returns null. Null or empty input gives a zero-length array, so callers can loop
    // without a null check.
    int[] idArray = new int[0];
    if (pIdList != null) {
      int idCount = pIdList.size();
      if (idCount > 0) {
        String idString;
        Iterator idIter = pIdList.iterator();
        idArray = new int[idCount];
        int i = 0;
        while (idIter.hasNext()) {
          idString = (String) idIter.next();
          // Each element must be a numeric string. A non-numeric value throws
          // NumberFormatException, which this method does not catch.
          idArray[i] = Integer.parseInt(idString);
          i++;
        }
      }
    }
    return idArray;
  }

  /**
   * Delete a folder from database.
   *
   * @param pFolderID The ID of the folder to remove
   */
  public static void deleteFolder(int pFolderID) {
    // Removes only the folder row. Its contents are removed by deleteQuestionSet(), which calls
    // this last.
    try {
      checkConnection();
      if (sPsDeleteFolder == null) {
        sPsDeleteFolder = getWizardDB().getPS(WizardStrings.DeleteFolder_SQL);
      }
      if (sPsDeleteFolder != null) {
        PreparedStatement ps = sPsDeleteFolder;
        ps.setInt(1, pFolderID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Delete a child folder record from the database.
   *
   * @param pChildFolderID The ID of the child folder to remove.
   */
  public static void deleteChildFolder(int pChildFolderID) {
    // Deletes by child ID only, which detaches the folder from every parent link that names it as
    // a child.
    try {
      checkConnection();
      if (sPsDeleteChildFolder == null) {
        sPsDeleteChildFolder = getWizardDB().getPS(WizardStrings.DeleteChildFolder_SQL);
      }
      if (sPsDeleteChildFolder != null) {
        PreparedStatement ps = sPsDeleteChildFolder;
        ps.setInt(1, pChildFolderID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Delete entries associated with a folder from the database.
   *
   * @param pFolderID The folder ID
   */
  public static void deleteFolderEntries(int pFolderID) {
    try {
      checkConnection();
      if (sPsDeleteFolderEntries == null) {
        sPsDeleteFolderEntries = getWizardDB().getPS(WizardStrings.DeleteFolderEntries_SQL);
      }
      if (sPsDeleteFolderEntries != null) {
        PreparedStatement ps = sPsDeleteFolderEntries;
        ps.setInt(1, pFolderID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Delete a setting from a test profile in the database.
   *
   * @param pProfileId    The test profile ID
   * @param pVariableName The name of the Query Engine variable to delete
   */
  public static void deleteProfileSetting(int pProfileId, String pVariableName) {
    // Uses sWizardDB directly, which is valid because checkConnection() has just filled it.
    try {
      checkConnection();
      if (sPsDeleteProfileSetting == null) {
        sPsDeleteProfileSetting = sWizardDB.getPS(WizardStrings.DeleteProfileSetting_SQL);
      }
      if (sPsDeleteProfileSetting != null) {
        PreparedStatement ps = sPsDeleteProfileSetting;
        ps.setInt(1, pProfileId);
        ps.setString(2, pVariableName);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Delete all settings in a test profile from the database.
   *
   * @param pProfileId The test profile ID
   */
  public static void deleteProfileSettings(int pProfileId) {
    try {
      checkConnection();
      if (sPsDeleteProfileSettings == null) {
        sPsDeleteProfileSettings = sWizardDB.getPS(WizardStrings.DeleteProfileSettings_SQL);
      }
      if (sPsDeleteProfileSettings != null) {
        PreparedStatement ps = sPsDeleteProfileSettings;
        ps.setInt(1, pProfileId);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Delete answers for a question from the database.
   *
   * @param pQuestionID The question ID
   */
  protected static void deleteQuestionAnswers(int pQuestionID) {
    try {
      checkConnection();
      if (sPsDeleteQuestionAnswers == null) {
        sPsDeleteQuestionAnswers = getWizardDB().getPS(WizardStrings.DeleteQuestionAnswers_SQL);
      }
      if (sPsDeleteQuestionAnswers != null) {
        PreparedStatement ps = sPsDeleteQuestionAnswers;
        ps.setInt(1, pQuestionID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Delete a question from a specified folder in the database.
   *
   * @param pQuestionId The question being deleted
   * @param pFolderId   The folder containing the question
   */
  public static void deleteQuestionFromFolder(int pQuestionId, int pFolderId) {
    try {
      checkConnection();
      if (sPsDeleteQuestionFromFolder == null) {
        sPsDeleteQuestionFromFolder = getWizardDB().getPS(WizardStrings.DeleteQuestionFromFolder_SQL);
      }
      if (sPsDeleteQuestionFromFolder != null) {
        PreparedStatement ps = sPsDeleteQuestionFromFolder;
        ps.setInt(1, pQuestionId);
        ps.setInt(2, pFolderId);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Delete a question from the question set database table.  If the question
   * is not part of any question set, the other dependent objects are also
   * deleted.
   *
   * @param pQuestionID    The question ID
   * @param pQuestionSetID The question set ID
   */
  public static void deleteQuestionFromQuestionSet(int pQuestionID, int pQuestionSetID) {
    // First delete any responses and responses answers for the specified
    // question in test runs for the specified question set.
    int[] runIDs = getQuestionSetRunIDs(pQuestionSetID);
    if (runIDs != null) {
      int runID, idCount, i;
      int[] responseIDs;
      for (int runIndex = 0; runIndex < runIDs.length; runIndex++) {
        runID = runIDs[runIndex];

        // Remove any responses (and answers) for the specified question
        // in the specified run.
        responseIDs = getQuestionRunResponseIDs(pQuestionID, runID);
        // getQuestionRunResponseIDs() never returns null; at worst it returns an empty array.
        for (i = 0, idCount = responseIDs.length; i < idCount; i++) {
          deleteResponse(responseIDs[i]);
        }

        // If there are now no responses associated with this run, then
        // remove the run.
        responseIDs = getRunResponseIDs(runID);
        // A run is removed only when no responses of any question remain in it. A run that still
        // holds other questions' responses is kept.
        if (responseIDs == null ||
              responseIDs.length == 0) {
          deleteRun(runID);
        }
      }
    }
    // The membership row must go before getFolderIDsForQuestion() below. Otherwise this set would
    // still count as a folder that holds the question.
    deleteQuestionFromFolder(pQuestionID, pQuestionSetID);

    // If this is the last folder that this question was in, delete
    // this question along with any responses, answers and rules remaining
    // for this question.
    int[] questionSetIDs = getFolderIDsForQuestion(pQuestionID);
    // convertIDsToInts() never returns null, so a zero length is the only signal that no folder
    // holds the question any more.
    if (questionSetIDs != null &&
          questionSetIDs.length == 0) {
      // Dependent rows are removed before the question row, so no responses, answers or rules are
      // left pointing at a deleted question.
      deleteQuestionResponses(pQuestionID);
      deleteQuestionAnswers(pQuestionID);
      deleteQuestionRules(pQuestionID);

      try {
        checkConnection();
        if (sPsDeleteQuestion == null) {
          sPsDeleteQuestion = getWizardDB().getPS(WizardStrings.DeleteQuestion_SQL);
        }
        if (sPsDeleteQuestion != null) {
          PreparedStatement ps = sPsDeleteQuestion;
          ps.setInt(1, pQuestionID);
          ps.executeUpdate();
        }
      } catch (SQLException ex) {
        Kit.handleProgramException(ex);
      }
    }
  }

  /**
   * Delete responses for a question.
   *
   * @param pQuestionID The question ID
   */
  protected static void deleteQuestionResponses(int pQuestionID) {
    // Deletes every response for the question in every run. Each deleteResponse() call also
    // removes that response's answers.
    int[] responseIDs = getQuestionResponseIDs(pQuestionID);
    int responseCount;
    if (responseIDs != null) {
      responseCount = responseIDs.length;
      for (int i = 0; i < responseCount; i++) {
        deleteResponse(responseIDs[i]);
      }
    }
  }

  /**
   * Delete rules associated with the specified question in the database.
   *
   * @param pQuestionID The question ID
   */
  protected static void deleteQuestionRules(int pQuestionID) {
    try {
      checkConnection();
      if (sPsDeleteQuestionRules == null) {
        sPsDeleteQuestionRules = getWizardDB().getPS(WizardStrings.DeleteQuestionRules_SQL);
      }
      if (sPsDeleteQuestionRules != null) {
        PreparedStatement ps = sPsDeleteQuestionRules;
        ps.setInt(1, pQuestionID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Delete a question set from the database.  This method removes all
   * questions in the set and all test runs for this question set.
   *
   * @param pQuestionSetID The question set ID
   */
  public static void deleteQuestionSet(int pQuestionSetID) {

    // Delete test runs for this question set.
    int[] runIDs = getQuestionSetRunIDs(pQuestionSetID);
    int i;
    if (runIDs != null) {
      for (i = 0; i < runIDs.length; i++) {
        deleteRun(runIDs[i]);
      }
    }

    // Recursively delete child question sets.
    int[] childIDs = getChildFolderIDs(pQuestionSetID);
    if (childIDs != null) {
      for (i = 0; i < childIDs.length; i++) {
        deleteQuestionSet(childIDs[i]);
      }
    }

    // Delete each question and associated objects for this question set.
    int[] questionIDs = getQuestionSetQuestionIDs(pQuestionSetID, true);
    if (questionIDs != null) {
      for (i = 0; i < questionIDs.length; i++) {
        deleteQuestionFromQuestionSet(questionIDs[i], pQuestionSetID);
      }
    }

    // The parent link is removed before the folder row itself. Both steps key on this folder ID.
    deleteChildFolder(pQuestionSetID);
    deleteFolder(pQuestionSetID);
  }

  /**
   * Delete a response from the database, including related response answers.
   *
   * @param pResponseID The response ID
   */
  public static void deleteResponse(int pResponseID) {
    // Answers are removed first, so none are left referring to a response ID that no longer
    // exists.
    deleteResponseAnswers(pResponseID);

    try {
      checkConnection();
      if (sPsDeleteResponse == null) {
        sPsDeleteResponse = getWizardDB().getPS(WizardStrings.DeleteResponse_SQL);
      }
      if (sPsDeleteResponse != null) {
        PreparedStatement ps = sPsDeleteResponse;
        ps.setInt(1, pResponseID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Delete all answers for a response, stored in the database.
   *
   * @param pResponseID The response ID
   */
  protected static void deleteResponseAnswers(int pResponseID) {
    try {
      checkConnection();
      if (sPsDeleteResponseAnswers == null) {
        sPsDeleteResponseAnswers = getWizardDB().getPS(WizardStrings.DeleteResponseAnswers_SQL);
      }
      if (sPsDeleteResponseAnswers != null) {
        PreparedStatement ps = sPsDeleteResponseAnswers;
        ps.setInt(1, pResponseID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Delete a run from the database.  This will delete all responses and
   * associated answers for the question run.
   *
   * @param pRunID The ID of the run to delete
   */
  public static void deleteRun(int pRunID) {
    int[] responseIDs = getRunResponseIDs(pRunID);
    // Needs no null check, because getRunResponseIDs() always returns an array.
    for (int i = 0; i < responseIDs.length; i++) {
      deleteResponse(responseIDs[i]);
    }

    try {
      checkConnection();
      if (sPsDeleteRun == null) {
        sPsDeleteRun = getWizardDB().getPS(WizardStrings.DeleteRun_SQL);
      }
      if (sPsDeleteRun != null) {
        PreparedStatement ps = sPsDeleteRun;
        ps.setInt(1, pRunID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Delete a test profile from database and its related database entries.
   *
   * @param pProfileID The test profile ID
   */
  public static void deleteTestProfile(int pProfileID) {
    try {
      checkConnection();
      if (sPsDeleteTestProfile == null) {
        sPsDeleteTestProfile = getWizardDB().getPS(WizardStrings.DeleteTestProfile_SQL);
      }
      if (sPsDeleteTestProfile != null) {
        PreparedStatement ps = sPsDeleteTestProfile;
        ps.setInt(1, pProfileID);
        ps.executeUpdate();
        // The profile's variable settings are removed after the profile row, using the same ID.
        // They are stored separately and are not removed by the profile delete.
        deleteProfileSettings(pProfileID);
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Display the formatted response GIML in an HTML window.
   *
   * @param pResponseGIML The response GIML
   */
  static boolean displayResponse(String pResponseGIML, boolean pHasFacets) {
    // Returns false when the transform fails or the browser cannot show the HTML. showResponse()
    // uses that result to show a dialog instead.
    boolean succeeded = false;
    try {
      StringWriter answerWriter = new StringWriter();
      HTMLOutput.transform(pResponseGIML, new PrintWriter(answerWriter), true, pHasFacets);
      succeeded = BrowserControl.displayHTML(answerWriter.toString());
    } catch (Exception ex) {
      Kit.handleProgramException(ex);
    }
    return succeeded;
  }

  /**
   * Find the QuestionGrade object for a question that is associated with
   * the specified ID and rank.
   *
   * @param pQuestionGrades The question grade list
   * @param pQuestionID     The question ID
   * @param pRank           The rank of the question answer
   * @return The matching QuestionGrade object (if found, otherwise null)
   */
  private static QuestionGrade findGradeForQuestion(ArrayList pQuestionGrades, int pQuestionID, int pRank) {
    QuestionGrade nextGrade;
    if (pQuestionGrades != null) {
      Iterator i = pQuestionGrades.iterator();
      while (i.hasNext()) {
        nextGrade = (QuestionGrade) i.next();
        // A grade matches only when both the question ID and the rank agree. The answer hash plays
        // no part in the match.
        if (nextGrade.getQuestionID() == pQuestionID &&
              nextGrade.getRank() == pRank) {
          return nextGrade;
        }
      }
    }
    return null;
  }

  /**
   * Get the list of all Query Engine purposes that have been used in
   * question responses.
   *
   * @return An Array List of purpose names
   */
  public static ArrayList getAllPurposes() {
    ArrayList purposeList = new ArrayList(10);
    try {
      // This method does not call checkConnection(), so after a reconnect this statement stays as
      // it was until another method clears it.
      if (sPsGetAllPurposes == null) {
        sPsGetAllPurposes = getWizardDB().getPS(WizardStrings.GetAllPurposes_SQL);
      }
      if (sPsGetAllPurposes != null) {
        PreparedStatement ps = sPsGetAllPurposes;
        ResultSet rs = ps.executeQuery();
        String purposeName;
        while (rs.next()) {
          purposeName = rs.getString(1);
          purposeList.add(purposeName);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return purposeList;
  }

  /**
   * Get a list of all test profiles in the database.
   *
   * @return An Array List of all test profiles
   */
  public static ArrayList getAllTestProfiles() {
    ArrayList testProfileList = new ArrayList();
    try {
      checkConnection();
      if (sPsGetAllTestProfiles == null) {
        sPsGetAllTestProfiles = getWizardDB().getPS(WizardStrings.GetAllTestProfiles_SQL);
      }
      if (sPsGetAllTestProfiles != null) {
        PreparedStatement ps = sPsGetAllTestProfiles;
        ResultSet rs = ps.executeQuery();
        List questionList, collectionList, variableList;

        int profileID, i = 0;
        String profileName, domainList, language, questionType, initQuestions, collections;
        boolean useUsersDict;
        while (rs.next()) {
          profileID = rs.getInt(1);
          profileName = rs.getString(2);
          domainList = rs.getString(3);
          language = rs.getString(4);
          questionType = rs.getString(5);
          initQuestions = rs.getString(6);
          collections = rs.getString(7);
          useUsersDict = rs.getBoolean(8);
          questionList = getListFromString(initQuestions);
          collectionList = getListFromString(collections);
          variableList = getProfileSettings(profileID);

          // A profile with no stored init questions or collections gets null lists here, not empty
          // ones, because getListFromString(null) returns null.
          testProfileList.add(new TestProfile(profileID,
                                              profileName,
                                              domainList,
                                              language,
                                              questionType,
                                              questionList,
                                              variableList,
                                              collectionList,
                                              useUsersDict));
          i++;
        }

        if (rs != null) { rs.close(); }
        // Sorted case-insensitively after loading, so the database row order does not matter to
        // callers.
        StringKit.sortIgnoringCase(testProfileList);
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return testProfileList;
  }

  /**
   * Get a list of answer information associated with the specified response
   * and purpose from the database.
   *
   * @param pResponseID The response ID
   * @param pPurpose    The purpose name
   * @return An Array List of AnswerInfo objects
   */
  public static ArrayList getAnswersForPurpose(int pResponseID, String pPurpose) {
    ArrayList answerList = new ArrayList(10);
    try {
      checkConnection();

      WizardDB db = getWizardDB();
      if (sPsGetPurposeAnswersGIML == null) {
        sPsGetPurposeAnswersGIML = db.getPS(WizardStrings.GetPurposeAnswersGIML_SQL);
      }

      if (sPsGetPurposeAnswersGIML != null) {
        PreparedStatement ps = sPsGetPurposeAnswersGIML;
        ps.setInt(1, pResponseID);
        ps.setString(2, pPurpose);
        ResultSet rs = ps.executeQuery();
        String answerGIML, answerHash, answerNote;
        int questionID, answerID, answerGrade;
        while (rs.next()) {
          questionID = rs.getInt(1);
          answerID = rs.getInt(2);
          answerHash = rs.getString(3);

          // We have to special case the retrieval of the GIML because
          // of restrictive database lengths for varchar types.
          if (db.isOracle()) {
            answerGIML = getStringFromInputStream(rs.getBinaryStream(4));
          } else if (db.isDB2()) {
            byte[] bytes = rs.getBytes(4);
            answerGIML = (bytes != null ? new String(bytes, Charset.forName(sCharsetName)) : null);
          } else {
            answerGIML = rs.getString(4);
            answerGIML = WizardDB.unfixQuotes(answerGIML);
          }

          answerGrade = rs.getInt(5);
          answerNote = rs.getString(6);
          answerList.add(new AnswerInfo(questionID, answerID, answerHash, answerGIML, answerGrade, answerNote));
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return answerList;
  }

  /**
   * Get the answers for a response, stored in the database.  The answer
   * GIML is stored in the String buffer.
   *
   * @param pResponseID The response ID
   * @return A buffer containing GIML for all related answers
   */
  protected static String getAnswersForResponse(int pResponseID) {
    StringBuffer answersBuffer = new StringBuffer(4096);
    try {
      checkConnection();

      WizardDB db = getWizardDB();
      if (sPsGetQuestionAnswersGIML == null) {
        sPsGetQuestionAnswersGIML = db.getPS(WizardStrings.GetQuestionAnswersGIML_SQL);
      }
      // The score counts down once per row, so the order the query returns rows in becomes the
      // displayed ranking.
      if (sPsGetQuestionAnswersGIML != null) {
        // We want to force the scores for each answer to be in descending
        // order.  To do this, we reset the score to be a 2-digit value
        // in descending order, 99, 98, 97, ... 90, 89, ..., 01, 00.
        int score = 99;
        PreparedStatement ps = sPsGetQuestionAnswersGIML;
        ps.setInt(1, pResponseID);
        ResultSet rs = ps.executeQuery();
        String answerGIML;

        while (rs.next()) {
          // We have to special case the retrieval of the GIML because
          // of restrictive database lengths for varchar types.
          if (db.isOracle()) {
            answerGIML = getStringFromInputStream(rs.getBinaryStream(1));
          } else if (db.isDB2()) {
            byte[] bytes = rs.getBytes(1);
            answerGIML = (bytes != null ? new String(bytes, Charset.forName(sCharsetName)) : null);
          } else {
            answerGIML = rs.getString(1);
            answerGIML = WizardDB.unfixQuotes(answerGIML);
          }
          // Beyond 100 answers the counter goes negative. The -1 that follows 0 would be written
          // as "0.-1".
          answersBuffer.append(resetScore(answerGIML, score--));
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return (answersBuffer.toString());
  }

  /**
   * Reset the score value.  This is used when creating a formatted
   * GIML response so that the individual answers appear to come from
   * a single purpose.  We can impose a consistent ranking this way even if
   * we use a different purpose for testing each answer.
   *
   * @param pAnswerGIML The answer GIML
   * @return The GIML for the answer with the score reset to the specified
   *         value
   */
  private static String resetScore(String pAnswerGIML, int pNewScore) {
    String fixedGIML = pAnswerGIML;
    // A null GIML is returned unchanged. So is GIML with no score attribute, with the tag at
    // position 0, or with no closing quote.
    if (pAnswerGIML != null) {
      int answerLength, scoreIndex, quoteIndex;
      answerLength = pAnswerGIML.length();
      scoreIndex = pAnswerGIML.indexOf(SCORE_TAG);
      if (scoreIndex > 0) {
        // Reset the score to a 2-digit value between 0.0 and 0.99, so that
        // the answers will appear in consistent order for a response.  For
        // each response, the answer with rank 99 appears first in the answer
        // list, followed by the answer with rank 98, and so on.
        StringBuffer newGIML = new StringBuffer(answerLength);
        // scoreIndex now points at the first character of the attribute value.
        scoreIndex += SCORE_TAG.length();
        if (scoreIndex < answerLength) {
          newGIML.append(pAnswerGIML.substring(0, scoreIndex));
          // The integer is appended after "0." with no zero padding. A score of 87 becomes "0.87",
          // but a score of 5 becomes "0.5", which ranks above "0.10".
          newGIML.append("0.");
          newGIML.append(pNewScore);
          // The search starts inside the value, so the quote found is the one that closes it.
          // Everything from that quote on is kept.
          quoteIndex = pAnswerGIML.indexOf('"', scoreIndex);
          if (quoteIndex > 0) {
            // Example: an input of 'x score="0.42" y' with a new score of 87 gives 'x score="0.87"
            // y'.
            newGIML.append(pAnswerGIML.substring(quoteIndex));
            fixedGIML = newGIML.toString();
          }
        }
      }
    }
    return fixedGIML;
  }

  /**
   * Calculate the average response time for a run.
   *
   * @param pRunID The run ID
   * @return Average response time in milliseconds
   */
  public static int getAvgResponseTimeForRun(int pRunID) {
    // Returns 0 when the run has no responses or the query fails, which cannot be told apart from
    // a real average of 0.
    int avgResponseTime = 0;
    try {
      checkConnection();
      if (sPsGetAvgResponseTimeForRun == null) {
        sPsGetAvgResponseTimeForRun = getWizardDB().getPS(WizardStrings.GetAvgResponseTimeForRun_SQL);
      }
      if (sPsGetAvgResponseTimeForRun != null) {
        PreparedStatement ps = sPsGetAvgResponseTimeForRun;
        ps.setInt(1, pRunID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          avgResponseTime = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return avgResponseTime;
  }

  /**
   * Get the IDs of child folders for the specified parent folder.
   *
   * @param pFolderID The parent folder ID
   * @return An array of integer-valued folder IDs
   */
  public static int[] getChildFolderIDs(int pFolderID) {
    // Like the other getIDs callers, this skips checkConnection(). A statement cleared by another
    // method is prepared again here, but one from a dropped connection is not.
    if (sPsGetChildFolderIDs == null) {
      sPsGetChildFolderIDs = getWizardDB().getPS(WizardStrings.GetChildFolderIDs_SQL);
    }
    ArrayList idList = getIDs(sPsGetChildFolderIDs, pFolderID);
    return convertIDsToInts(idList);
  }

  /**
   * Get the folder IDs for folders containing the specified question.
   *
   * @param pQuestionID The question ID
   * @return An array of integer-valued folder IDs
   */
  public static int[] getFolderIDsForQuestion(int pQuestionID) {
    if (sPsGetFolderIDsForQuestion == null) {
      sPsGetFolderIDsForQuestion = getWizardDB().getPS(WizardStrings.GetFolderIDsForQuestion_SQL);
    }
    ArrayList idList = getIDs(sPsGetFolderIDsForQuestion, pQuestionID);
    return convertIDsToInts(idList);
  }

  /**
   * Get the ID for a folder using its name.  Although not typical, multiple
   * folders with the same name can be in the database.  In such cases this
   * method returns the ID associated with the first folder.
   *
   * @param pFolderName The folder name
   * @return The folder ID.  If there is no folder in the database with the
   *         specified name, the returned ID is -1.
   */
  public static int getFolderIdByName(String pFolderName) {
    // -1 means not found, whether because no row matched or because the query failed.
    int folderID = -1;
    try {
      checkConnection();
      if (sPsGetFolderIdByName == null) {
        sPsGetFolderIdByName = getWizardDB().getPS(WizardStrings.GetFolderIdByName_SQL);
      }
      if (sPsGetFolderIdByName != null) {
        PreparedStatement ps = sPsGetFolderIdByName;
        ps.setString(1, pFolderName);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          folderID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return folderID;
  }

  /**
   * Get the folder name for the specified folder ID.
   *
   * @param pFolderID The folder ID
   * @return The folder name
   */
  public static String getFolderNameByID(int pFolderID) {
    String folderName = null;
    try {
      checkConnection();
      if (sPsGetFolderNameByID == null) {
        sPsGetFolderNameByID = getWizardDB().getPS(WizardStrings.GetFolderNameByID_SQL);
      }
      if (sPsGetFolderNameByID != null) {
        PreparedStatement ps = sPsGetFolderNameByID;
        ps.setInt(1, pFolderID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          folderName = rs.getString(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return folderName;
  }

  /**
   * Get the unique question count for a question set.  This includes
   * questions in subfolders of this folder.
   *
   * @param pQuestionSetID The question set ID
   * @return The number of unique questions in the folder
   */
  public static int getFolderQuestionCount(int pQuestionSetID) {
    // Get the question IDs in this folder and any of its subfolders.
    // This takes care of cases in which the same question is added twice
    // to a folder or to different subfolders in the same folder.
    ArrayList idList = getFolderQuestionIDs(pQuestionSetID, true);

    // Store the IDs in a TreeSet and then count the unique IDs.
    TreeSet idSet = new TreeSet(idList);
    // The IDs are strings, and the TreeSet drops duplicates. A question reached through two
    // subfolders, or added twice, counts once.
    return (idSet.size());
  }

  /**
   * Get the IDs for questions contained in the specified folder.
   *
   * @param pFolderID  The folder ID
   * @param pRecursive The search for questions in subfolders is to be done
   *                   recursively
   * @return A list of question IDs
   */
  public static ArrayList getFolderQuestionIDs(int pFolderID, boolean pRecursive) {
    if (sPsGetFolderQuestionIDs == null) {
      sPsGetFolderQuestionIDs = getWizardDB().getPS(WizardStrings.GetFolderQuestionIDs_SQL);
    }
    // The list may contain duplicates. A question held by both this folder and a subfolder appears
    // once for each.
    ArrayList idList = getIDs(sPsGetFolderQuestionIDs, pFolderID);

    // Recursively search for questions in child folders.
    if (pRecursive) {
      int[] childIDs = getChildFolderIDs(pFolderID);
      if (childIDs != null) {
        for (int i = 0; i < childIDs.length; i++) {
          // Recursion depth follows folder nesting. A cycle in the child links would never end.
          idList.addAll(getFolderQuestionIDs(childIDs[i], true));
        }
      }
    }

    return idList;
  }

  /**
   * Return the name of the specified folder type.
   *
   * @param pFolderTypeID The folder type ID
   * @return The folder type name
   */
  public static String getFolderTypeName(int pFolderTypeID) {
    String folderTypeName = "Folder";
    // Types 9, 10 and 2 are answered from fixed names without a query. Any other type is looked
    // up, and "Folder" is returned when no row is found.
    if (pFolderTypeID == 9) {
      folderTypeName = "Taxonomy Group";
    } else if (pFolderTypeID == 10) {
      folderTypeName = "Facet";
    } else if (pFolderTypeID == 2) {
      folderTypeName = "Test Profile Folder";
    } else {
      try {
        checkConnection();
        if (sPsGetFolderTypeName == null) {
          sPsGetFolderTypeName = getWizardDB().getPS(WizardStrings.GetFolderTypeName_SQL);
        }
        if (sPsGetFolderTypeName != null) {
          PreparedStatement ps = sPsGetFolderTypeName;
          ps.setInt(1, pFolderTypeID);
          ResultSet rs = ps.executeQuery();
          if (rs.next()) {
            folderTypeName = rs.getString(1);
          }

          if (rs != null) { rs.close(); }
        }
      } catch (SQLException ex) {
        Kit.handleProgramException(ex);
      }
    }
    return folderTypeName;
  }

  /**
   * Get the ID for a question using the question text.  Although not
   * typical, multiple questions with the same name can exist in the
   * database.  In such cases this method returns the ID associated with
   * the first question matching the question text.
   *
   * @param pQuestion The question text
   * @return The question ID.  If there is no question in the database
   *         with the specified text, the returned ID is -1.
   */
  public static int getIdForQuestion(String pQuestion) {
    int questionID = -1;
    try {
      checkConnection();
      if (sPsGetIdForQuestion == null) {
        sPsGetIdForQuestion = getWizardDB().getPS(WizardStrings.GetIdForQuestion_SQL);
      }
      if (sPsGetIdForQuestion != null) {
        PreparedStatement ps = sPsGetIdForQuestion;
        ps.setString(1, pQuestion);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          questionID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return questionID;
  }

  /**
   * Get the ID for a rule using the rule and domain names.
   *
   * @param pRuleName The rule name
   * @param pDomainName The domain name
   * @return The rule ID.  If there is no rule in the database
   *         with the specified rule and domain name, the returned ID is -1.
   */
  public static int getIdForRule(String pRuleName, String pDomainName) {
    int ruleID = -1;
    try {
      checkConnection();
      if (sPsGetIdForRule == null) {
        sPsGetIdForRule = getWizardDB().getPS(WizardStrings.GetIdForRule_SQL);
      }
      if (sPsGetIdForRule != null) {
        PreparedStatement ps = sPsGetIdForRule;
        ps.setString(1, pRuleName);
        ps.setString(2, pDomainName);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          ruleID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return ruleID;
  }

  /**
   * Return a list of IDs returned from a database query that takes a single ID
   * as a parameter.
   *
   * @param pPs The prepared statement object
   * @param pSearchID The ID passed as a parameter into the search query string
   *                  generating this PreparedStatement
   * @return An ArrayList of IDs returned as a result of the search
   */
  private static ArrayList getIDs(PreparedStatement pPs, int pSearchID) {
    // Returns an empty list, never null, when the statement is null or the query fails, so the
    // wrappers above always get an array.
    ArrayList idList = new ArrayList();
    try {
      if (pPs != null) {
        pPs.setInt(1, pSearchID);
        ResultSet rs = pPs.executeQuery();
        String id;
        while (rs.next()) {
          // The ID is read as a string, and NULL IDs are skipped. convertIDsToInts() parses the
          // strings afterwards.
          id = rs.getString(1);
          if (id != null) {
            idList.add(id);
          }
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return idList;
  }

  /**
   * Get the response ID for the last run in which the specified
   * question was tested.
   *
   * @param pQuestionID The ID of a question
   * @return The ID of the last response for the specified question
   */
  public static int getLastQuestionResponseID(int pQuestionID) {
    int responseID = -1;
    try {
      checkConnection();
      if (sPsGetLastQuestionResponseID == null) {
        sPsGetLastQuestionResponseID = getWizardDB().getPS(WizardStrings.GetLastQuestionResponseID_SQL);
      }
      if (sPsGetLastQuestionResponseID != null) {
        PreparedStatement ps = sPsGetLastQuestionResponseID;
        ps.setInt(1, pQuestionID);
        // The same question ID is bound twice because the query uses it in two places. Both
        // placeholders must be set.
        ps.setInt(2, pQuestionID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          responseID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return responseID;
  }

  /**
   * Return the last response time associated with the specified
   * question.
   *
   * @param pQuestionID The ID of a question
   * @return The last response time for the specified question
   */
  public static int getLastQuestionResponseTime(int pQuestionID) {
    int lastResponseTime = 0;
    try {
      checkConnection();
      if (sPsGetLastQuestionResponseTime == null) {
        sPsGetLastQuestionResponseTime = getWizardDB().getPS(WizardStrings.GetLastQuestionResponseTime_SQL);
      }
      if (sPsGetLastQuestionResponseTime != null) {
        PreparedStatement ps = sPsGetLastQuestionResponseTime;
        ps.setInt(1, pQuestionID);
        ps.setInt(2, pQuestionID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          lastResponseTime = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return lastResponseTime;
  }

  /**
   * Return the last test date for a specified question.
   *
   * @param pQuestionID The ID of a question
   * @return The last test date for the specified question
   */
  public static String getLastQuestionTestDate(int pQuestionID) {
    // "untested" is returned when there is no response row, the timestamp is NULL, or the query
    // fails.
    String lastTestDate = "untested";
    try {
      Timestamp lastTestTime = null;
      if (sPsGetLastQuestionTestDate == null) {
        sPsGetLastQuestionTestDate = getWizardDB().getPS(WizardStrings.GetLastQuestionTestDate_SQL);
      }
      if (sPsGetLastQuestionTestDate != null) {
        PreparedStatement ps = sPsGetLastQuestionTestDate;
        ps.setInt(1, pQuestionID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          lastTestTime = rs.getTimestamp(1);
        }

        // Remove the fractional seconds from the timestamp.
        if (lastTestTime != null) {
          lastTestDate = lastTestTime.toString();
          // Timestamp.toString() always ends with a fractional part such as ".0" or ".123", so a
          // dot is present. Cutting at the last dot leaves whole seconds.
          int dotIndex = lastTestDate.lastIndexOf('.');
          lastTestDate = lastTestDate.substring(0, dotIndex);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return lastTestDate;
  }

  /**
   * Get the most recent run ID for the specified question set.
   *
   * @param pQuestionSetID The question set ID
   * @return The ID of the most recent test run, or -1 if the
   *         question set has not been used to test questions
   */
  public static int getLastRunIdForQuestionSet(int pQuestionSetID) {
    int runID = -1;
    try {
      checkConnection();
      if (sPsGetLastRunIdForSet == null) {
        sPsGetLastRunIdForSet = getWizardDB().getPS(WizardStrings.GetLastRunIdForSet_SQL);
      }
      if (sPsGetLastRunIdForSet != null) {
        PreparedStatement ps = sPsGetLastRunIdForSet;
        ps.setInt(1, pQuestionSetID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          runID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return runID;
  }

  /**
   * Split a '|'-delimited string into a list of tokens.
   *
   * @param pString    The String object to be converted
   * @return The list of tokens, or null if the string is null
   */
  private static List getListFromString(String pString) {
    List tokenList = null;
    if (pString != null) {
      tokenList = new ArrayList();
      // StringTokenizer drops empty tokens, so "a||b" reads back as [a, b]. A null input gives a
      // null list, not an empty one.
      StringTokenizer st = new StringTokenizer(pString, "|");
      while (st.hasMoreTokens()) {
        tokenList.add(st.nextToken());
      }
    }
    return tokenList;
  }

  /**
   * Convert an input stream to a String.  The stream is closed afterwards.
   *
   * @param pIs    The input stream (may be null)
   */
  private static String getStringFromInputStream(InputStream pIs) {
    String isString = null;
    if (pIs != null) {
      try {
        byte[] byteArray = StreamUtils.readIntoByteArray(pIs, 1024);
        if (byteArray != null) {
          // Decoded with the same charset the write path uses for Oracle, so the stored text comes
          // back unchanged.
          isString = new String(byteArray, sCharsetName);
        }
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      } finally {
        // The stream is closed even when reading fails. A failure during close is ignored.
        try {
          pIs.close();
        } catch (IOException ex) {
        }
      }
    }
    return isString;
  }

  /**
   * Join a list of strings into a '|'-delimited string.
   *
   * @param pList    The List object containing the strings
   * @return The joined string, or null if the list is null or empty
   */
  private static String getStringFromList(List pList) {
    String tokenString = null;
    // A null or empty list gives null, not "". When read back, the result becomes a null list.
    if (pList != null && pList.size() > 0) {
      StringBuffer tokenBuffer = new StringBuffer();
      boolean first = true;
      Iterator i = pList.iterator();
      while (i.hasNext()) {
        if (!first) {
          tokenBuffer.append('|');
        }
        tokenBuffer.append((String) (i.next()));
        first = false;
      }
      tokenString = tokenBuffer.toString();
    }
    return tokenString;
  }

  /**
   * Get the next available folder ID in the tool database.  This is used
   * when adding a new folder.
   *
   * @return The next available folder ID
   */
  public static int getNextFolderID() {
    WizardDB db = getWizardDB();
    // Oracle, MySQL and DB2 take IDs from a counter table. Other databases query for the next ID
    // directly.
    if (db.isOracle() ||
        db.isMySQL() ||
        db.isDB2()) {
      return getOracleNextFolderID();
    }
    int folderID = -1;
    try {
      checkConnection();
      if (sPsGetNextFolderID == null) {
        sPsGetNextFolderID = db.getPS(WizardStrings.GetNextFolderID_SQL);
      }
      if (sPsGetNextFolderID != null) {
        PreparedStatement ps = sPsGetNextFolderID;
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          folderID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return folderID;
  }

  /**
   * Get the next available question ID in the tool database.  This is used
   * when adding a new question.
   *
   * @return The next available question ID
   */
  public static int getNextQuestionID() {
    WizardDB db = getWizardDB();
    if (db.isOracle() ||
        db.isMySQL() ||
        db.isDB2()) {
      return getOracleNextQuestionID();
    }
    int questionID = -1;
    try {
      checkConnection();
      if (sPsGetNextQuestionID == null) {
        sPsGetNextQuestionID = db.getPS(WizardStrings.GetNextQuestionID_SQL);
      }
      if (sPsGetNextQuestionID != null) {
        PreparedStatement ps = sPsGetNextQuestionID;
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          questionID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return questionID;
  }

  /**
   * Get the next available run ID in the tool database.  This is used when
   * creating a new question set test run.
   *
   * @return The next available run ID
   */
  public static int getNextRunID() {
    WizardDB db = getWizardDB();
    if (db.isOracle() ||
        db.isMySQL() ||
        db.isDB2()) {
      return getOracleNextRunID();
    }
    int runID = -1;
    try {
      checkConnection();
      if (sPsGetNextRunID == null) {
        sPsGetNextRunID = db.getPS(WizardStrings.GetNextRunID_SQL);
      }
      if (sPsGetNextRunID != null) {
        PreparedStatement ps = sPsGetNextRunID;
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          runID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return runID;
  }

  /**
   * Compute the MD5 hash for the specified string.
   *
   * @param pString The unhashed String
   * @return The MD5 hash code (or null if the MD5 hash
   *         could not be computed).
   */
  public static String getMD5Hash(String pString) {
    try {
      MD5 md5 = new MD5();
      byte[] bytes = pString.getBytes(sCharsetName);
      // All the encoded bytes are hashed (not the character count, which cuts non-ASCII text).
      md5.update(bytes, 0, bytes.length);
      return md5.valueString();
    } catch (Exception pEx) {
    }
    return null;
  }

  /**
   * Get the next available folder ID from the CWB_MAX_IDS table
   * (used for Oracle, MySQL and DB2).
   *
   * @return The next available folder ID
   */
  public static int getOracleNextFolderID() {
    int folderID = -1;
    try {
      checkConnection();
      // Both statements are prepared together and checked together, so the pair is always either
      // both present or both missing.
      if (sPsOracleNextFolderIdUpdate == null) {
        sPsOracleNextFolderIdUpdate = getWizardDB().getPS("update CWB_MAX_IDS set max_folder_id = max_folder_id + 1");
        sPsOracleNextFolderIdSelect = getWizardDB().getPS("select max_folder_id from CWB_MAX_IDS");
      }
      if (sPsOracleNextFolderIdUpdate != null &&
            sPsOracleNextFolderIdSelect != null) {
        // The increment runs before the read, so the value returned is the newly reserved ID. With
        // a stored maximum of 41, this returns 42. The update and the select are separate
        // statements, so two clients running at the same moment could read the same value.
        sPsOracleNextFolderIdUpdate.executeUpdate();
        ResultSet rs = sPsOracleNextFolderIdSelect.executeQuery();
        if (rs.next()) {
          folderID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return folderID;
  }

  /**
   * Get the next available question ID from the CWB_MAX_IDS table
   * (used for Oracle, MySQL and DB2).
   *
   * @return The next available question ID
   */
  public static int getOracleNextQuestionID() {
    int questionID = -1;
    try {
      checkConnection();
      if (sPsOracleNextQuestionIdUpdate == null) {
        sPsOracleNextQuestionIdUpdate = getWizardDB().getPS("update CWB_MAX_IDS set max_question_id = max_question_id + 1");
        sPsOracleNextQuestionIdSelect = getWizardDB().getPS("select max_question_id from CWB_MAX_IDS");
      }
      if (sPsOracleNextQuestionIdUpdate != null &&
            sPsOracleNextQuestionIdSelect != null) {
        sPsOracleNextQuestionIdUpdate.executeUpdate();
        ResultSet rs = sPsOracleNextQuestionIdSelect.executeQuery();
        if (rs.next()) {
          questionID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return questionID;
  }

  /**
   * Get the next available run ID from the CWB_MAX_IDS table
   * (used for Oracle, MySQL and DB2).
   *
   * @return The next available run ID
   */
  public static int getOracleNextRunID() {
    int runID = -1;
    try {
      checkConnection();
      if (sPsOracleNextRunIdUpdate == null) {
        sPsOracleNextRunIdUpdate = getWizardDB().getPS("update CWB_MAX_IDS set max_run_id = max_run_id + 1");
        sPsOracleNextRunIdSelect = getWizardDB().getPS("select max_run_id from CWB_MAX_IDS");
      }
      if (sPsOracleNextRunIdUpdate != null &&
            sPsOracleNextRunIdSelect != null) {
        sPsOracleNextRunIdUpdate.executeUpdate();
        ResultSet rs = sPsOracleNextRunIdSelect.executeQuery();
        if (rs.next()) {
          runID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return runID;
  }

  /**
   * Get a test profile with the specified name.
   *
   * @param pProfileName The profile name
   * @return The TestProfile object matching the specified profile name
   *         or null if the profile is not in the database.
   */
  public static TestProfile getProfileByName(String pProfileName) {
    TestProfile testProfile = null;
    try {
      checkConnection();
      if (sPsGetProfileByName == null) {
        sPsGetProfileByName = getWizardDB().getPS(WizardStrings.GetProfileByName_SQL);
      }
      if (sPsGetProfileByName != null) {
        PreparedStatement ps = sPsGetProfileByName;
        ps.setString(1, pProfileName);
        ResultSet rs = ps.executeQuery();
        // Only the first row is used, so duplicate profile names resolve to whichever row the
        // query returns first.
        if (rs.next()) {
          int profileID = rs.getInt(1);
          String profileName = rs.getString(2);
          String domainList = rs.getString(3);
          String language = rs.getString(4);
          String questionType = rs.getString(5);
          String initQuestions = rs.getString(6);
          String collections = rs.getString(7);
          boolean useUsersDict = rs.getBoolean(8);
          List questionList = getListFromString(initQuestions);
          List collectionList = getListFromString(collections);
          List variableList = getProfileSettings(profileID);
          testProfile = new TestProfile(profileID,
                                        profileName,
                                        domainList,
                                        language,
                                        questionType,
                                        questionList,
                                        variableList,
                                        collectionList,
                                        useUsersDict);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return testProfile;
  }

  /**
   * Get the profile name that matches the specified ID number.
   *
   * @param pProfileID The profile ID
   * @return The profile name
   */
  public static String getProfileName(int pProfileID) {
    // "unknown" is returned both for a missing profile and for a failed query.
    String profileName = "unknown";
    try {
      checkConnection();
      if (sPsGetProfileName == null) {
        sPsGetProfileName = getWizardDB().getPS(WizardStrings.GetProfileName_SQL);
      }
      if (sPsGetProfileName != null) {
        PreparedStatement ps = sPsGetProfileName;
        ps.setInt(1, pProfileID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          profileName = rs.getString(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return profileName;
  }

  /**
   * Get the name of the profile that was used in a test run.
   *
   * @param pRunID The run ID
   * @return The profile name
   */
  public static String getProfileNameForRun(int pRunID) {
    String profileName = "unknown";
    try {
      checkConnection();
      if (sPsGetProfileNameForRun == null) {
        sPsGetProfileNameForRun = getWizardDB().getPS(WizardStrings.GetProfileNameForRun_SQL);
      }
      if (sPsGetProfileNameForRun != null) {
        PreparedStatement ps = sPsGetProfileNameForRun;
        ps.setInt(1, pRunID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          profileName = rs.getString(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return profileName;
  }

  /**
   * Get a list of test profiles that are contained in the specified folder.
   *
   * @param pFolderID The folder ID
   * @return An Array List of TestProfile objects
   */
  public static ArrayList getProfilesForFolder(int pFolderID) {
    ArrayList testProfileList = new ArrayList();
    try {
      checkConnection();
      if (sPsGetProfilesForFolder == null) {
        sPsGetProfilesForFolder = getWizardDB().getPS(WizardStrings.GetProfilesForFolder_SQL);
      }
      if (sPsGetProfilesForFolder != null) {
        PreparedStatement ps = sPsGetProfilesForFolder;
        ps.setInt(1, pFolderID);
        ResultSet rs = ps.executeQuery();
        List questionList, collectionList, variableList;

        int profileID, i = 0;
        String profileName, domainList, language, questionType, initQuestions, collections;
        boolean useUsersDict;
        while (rs.next()) {
          profileID = rs.getInt(1);
          profileName = rs.getString(2);
          domainList = rs.getString(3);
          language = rs.getString(4);
          questionType = rs.getString(5);
          initQuestions = rs.getString(6);
          collections = rs.getString(7);
          useUsersDict = rs.getBoolean(8);
          questionList = getListFromString(initQuestions);
          collectionList = getListFromString(collections);
          variableList = getProfileSettings(profileID);

          testProfileList.add(new TestProfile(profileID,
                                              profileName,
                                              domainList,
                                              language,
                                              questionType,
                                              questionList,
                                              variableList,
                                              collectionList,
                                              useUsersDict));
          i++;
        }

        if (rs != null) { rs.close(); }

        StringKit.sortIgnoringCase(testProfileList);
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return testProfileList;
  }

  /**
   * Get a list of all test runs that use the specified profile ID.
   *
   * @param pProfileID The test profile ID
   * @return An array of test run IDs
   */
  public static int[] getProfileRunIDs(int pProfileID) {
    if (sPsGetProfileRunIDs == null) {
      sPsGetProfileRunIDs = getWizardDB().getPS(WizardStrings.GetProfileRunIDs_SQL);
    }
    ArrayList idList = getIDs(sPsGetProfileRunIDs, pProfileID);
    return convertIDsToInts(idList);
  }

  /**
   * Get the settings added to a profile.  The method returns the names
   * of Query Engine variables associated with this profile in a list
   * of VariableSetting objects.
   *
   * @param pProfileID The test profile ID
   * @return The list of VariableSetting objects
   */
  public static ArrayList getProfileSettings(int pProfileID) {
    ArrayList variableSettingsList = new ArrayList();
    try {
      checkConnection();
      if (sPsGetProfileSettings == null) {
        // Uses sWizardDB directly, which is valid because checkConnection() has just filled it.
        sPsGetProfileSettings = sWizardDB.getPS(WizardStrings.GetProfileSettings_SQL);
      }
      if (sPsGetProfileSettings != null) {
        PreparedStatement ps = sPsGetProfileSettings;
        ps.setInt(1, pProfileID);
        ResultSet rs = ps.executeQuery();
        String variableName, variableValue;
        int i = 0;
        while (rs.next()) {
          variableName = rs.getString(1);
          variableValue = rs.getString(2);
          variableSettingsList.add(new VariableSetting(variableName, variableValue));
          i++;
        }

        if (rs != null) { rs.close(); }

        // Settings are sorted case-insensitively, so their order does not depend on insertion
        // order.
        StringKit.sortIgnoringCase(variableSettingsList);
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return variableSettingsList;
  }

  /**
   * Get information about a question.
   *
   * @param pQuestionID The question ID.
   * @return A QuestionInfo object
   */
  public static QuestionInfo getQuestion(int pQuestionID) {
    // Returns null when no question has this ID.
    QuestionInfo questionInfo = null;
    try {
      checkConnection();
      if (sPsGetQuestion == null) {
        sPsGetQuestion = getWizardDB().getPS(WizardStrings.GetQuestion_SQL);
      }
      if (sPsGetQuestion != null) {
        PreparedStatement ps = sPsGetQuestion;
        ps.setInt(1, pQuestionID);
        ResultSet rs = ps.executeQuery();

        // Get the question information...
        if (rs.next()) {
          String question = rs.getString(1);
          boolean noContent = rs.getBoolean(2);
          questionInfo = new QuestionInfo(pQuestionID, question, noContent);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return questionInfo;
  }

  /**
   * Get information for all answers to a question.
   *
   * @param pQuestionID The question ID
   * @return The list of AnswerInfo objects
   */
  public static ArrayList getQuestionAnswers(int pQuestionID) {
    ArrayList answerList = new ArrayList();
    try {
      checkConnection();
      if (sPsGetQuestionAnswers == null) {
        sPsGetQuestionAnswers = getWizardDB().getPS(WizardStrings.GetQuestionAnswers_SQL);
      }
      if (sPsGetQuestionAnswers != null) {
        PreparedStatement ps = sPsGetQuestionAnswers;
        ps.setInt(1, pQuestionID);
        ResultSet rs = ps.executeQuery();
        String answerGIML, answerHash , answerNote;
        int answerGrade;

        WizardDB db = getWizardDB();
        // Get the question information...
        while (rs.next()) {
          answerHash = rs.getString(1);

          // We have to special case the retrieval of the GIML because
          // of restrictive database lengths for varchar types.
          if (db.isOracle()) {
            answerGIML = getStringFromInputStream(rs.getBinaryStream(2));
          } else if (db.isDB2()) {
            byte[] bytes = rs.getBytes(2);
            answerGIML = (bytes != null ? new String(bytes, Charset.forName(sCharsetName)) : null);
          } else {
            answerGIML = rs.getString(2);
            answerGIML = WizardDB.unfixQuotes(answerGIML);
          }

          answerGrade = rs.getInt(3);
          answerNote = rs.getString(4);
          // The answer ID is fixed at 0 because this query does not return one. Only answers from
          // getAnswersForPurpose() carry a real ID.
          AnswerInfo answerInfo = new AnswerInfo(pQuestionID,
                                                 0,
                                                 answerHash,
                                                 answerGIML,
                                                 answerGrade,
                                                 answerNote);
          answerList.add(answerInfo);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return answerList;
  }

  /**
   * Get the ID for the question associated with the specified response ID.
   *
   * @param pResponseID The ID of the response
   * @return The ID of the question associated with the response
   */
  public static int getQuestionIdForResponse(int pResponseID) {
    int questionID = -1;
    try {
      checkConnection();
      if (sPsGetQuestionIdForResponse == null) {
        sPsGetQuestionIdForResponse = getWizardDB().getPS(WizardStrings.GetQuestionIdForResponse_SQL);
      }
      if (sPsGetQuestionIdForResponse != null) {
        PreparedStatement ps = sPsGetQuestionIdForResponse;
        ps.setInt(1, pResponseID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          questionID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return questionID;
  }

  /**
   * Get the IDs for questions contained in all the specified runs.
   *
   * @param pRunIDs The ID's of the runs
   * @return An array of question IDs
   */
  public static int[] getQuestionIDsForRuns(int[] pRunIDs) {
    // Null input gives an empty array. So does a run with no questions, because the intersection
    // then becomes empty.
    int[] commonQuestionIDs = new int[0];
    if (pRunIDs != null) {
      int runCount = pRunIDs.length;
      TreeSet questionIdSet = new TreeSet();
      List runQuestionIDs;
      for (int run = 0; run < runCount; run++) {
        int[] questionIDs = getRunQuestionIDs(pRunIDs[run]);
        runQuestionIDs = new ArrayList(questionIDs.length);
        for (int i = 0; i < questionIDs.length; i++) {
          runQuestionIDs.add(new Integer(questionIDs[i]));
        }
        // Find questions that are common to all runs.  In order to do
        // this we retain questions that are common to both the existing
        // question set and the current run.
        if (run == 0) {
          questionIdSet = new TreeSet(runQuestionIDs);
        } else {
          questionIdSet.retainAll(runQuestionIDs);
        }
      }

      // Generate an array of integers from the question IDs contained
      // in the Set object.
      Integer questionID;
      // The result is in ascending numeric order, because the set holds Integer objects.
      commonQuestionIDs = new int[questionIdSet.size()];
      int index = 0;
      Iterator i = questionIdSet.iterator();
      while (i.hasNext()) {
        questionID = (Integer) (i.next());
        commonQuestionIDs[index] = questionID.intValue();
        index++;
      }
    }
    return commonQuestionIDs;
  }

  /**
   * Get the response count associated with the specified question.
   *
   * @param pQuestionID The ID of a question
   * @return The response count for the specified question
   */
  public static int getQuestionResponseCount(int pQuestionID) {
    int responseCount = 0;
    try {
      checkConnection();
      if (sPsGetQuestionResponseCount == null) {
        sPsGetQuestionResponseCount = getWizardDB().getPS(WizardStrings.GetQuestionResponseCount_SQL);
      }
      if (sPsGetQuestionResponseCount != null) {
        PreparedStatement ps = sPsGetQuestionResponseCount;
        ps.setInt(1, pQuestionID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          responseCount = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return responseCount;
  }

  /**
   * Get the response IDs associated with the specified question.
   *
   * @param pQuestionID The ID of the question for which a response was given
   * @return An array of response IDs for the specified question
   */
  public static int[] getQuestionResponseIDs(int pQuestionID) {
    if (sPsGetQuestionResponseIDs == null) {
      sPsGetQuestionResponseIDs = getWizardDB().getPS(WizardStrings.GetQuestionResponseIDs_SQL);
    }
    ArrayList idList = getIDs(sPsGetQuestionResponseIDs, pQuestionID);
    return convertIDsToInts(idList);
  }

  /**
   * Get the response IDs associated with the specified question and run
   * IDs.
   *
   * @param pQuestionID The ID of the question for which a response was given
   * @param pRunID      The ID of the test run
   * @return An array of response IDs for the specified question and run
   */
  public static int[] getQuestionRunResponseIDs(int pQuestionID, int pRunID) {
    if (sPsGetQuestionRunResponseIDs == null) {
      sPsGetQuestionRunResponseIDs = getWizardDB().getPS(WizardStrings.GetQuestionRunResponseIDs_SQL);
    }
    // Unlike the getIDs-based methods, IDs are read as ints directly, and NULL values are filtered
    // here.
    IntArrayList idList = new IntArrayList();
    try {
      checkConnection();
      if (sPsGetQuestionRunResponseIDs != null) {
        PreparedStatement ps = sPsGetQuestionRunResponseIDs;
        ps.setInt(1, pQuestionID);
        ps.setInt(2, pRunID);
        ResultSet rs = ps.executeQuery();
        int id;
        while (rs.next()) {
          id = rs.getInt(1);
          // getInt returns 0 for SQL NULL, so a 0 ID is skipped as having no response.
          if (id != 0) {
            idList.add(id);
          }
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return idList.toArray();
  }

  /**
   * Get the rule count associated with the specified question.
   *
   * @param pQuestionID The ID of a question
   * @return The rule count for the specified question
   */
  public static int getQuestionRuleCount(int pQuestionID) {
    int ruleCount = 0;
    try {
      checkConnection();
      if (sPsGetQuestionRuleCount == null) {
        sPsGetQuestionRuleCount = getWizardDB().getPS(WizardStrings.GetQuestionRuleCount_SQL);
      }
      if (sPsGetQuestionRuleCount != null) {
        PreparedStatement ps = sPsGetQuestionRuleCount;
        ps.setInt(1, pQuestionID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          ruleCount = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return ruleCount;
  }

  /**
   * Return the question set ID associated with a question run.
   *
   * @return The question set ID returned from the query
   */
  public static int getQuestionSetIdForRun(int pRunID) {
    int questionSetID = -1;
    try {
      checkConnection();
      if (sPsGetQuestionSetIdForRun == null) {
        sPsGetQuestionSetIdForRun = getWizardDB().getPS(WizardStrings.GetQuestionSetIdForRun_SQL);
      }
      if (sPsGetQuestionSetIdForRun != null) {
        PreparedStatement ps = sPsGetQuestionSetIdForRun;
        ps.setInt(1, pRunID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          questionSetID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return questionSetID;
  }

  /**
   * Get the question set name that matches the specified ID number.
   *
   * @param pID The question set ID
   * @return The question set name
   */
  public static String getQuestionSetName(int pID) {
    return getFolderNameByID(pID);
  }

  /**
   * Get purposes used to return responses for questions in this
   * folder and all subfolders.
   *
   * @param pQuestionSetID The question set ID
   * @param pRecursive     A boolean flag indicating whether purposes are
   *                       to be obtained for questions in subfolders
   * @return A Set of purpose names
   */
  public static Set getQuestionSetPurposes(int pQuestionSetID, boolean pRecursive) {
    // A TreeSet, so purposes repeated across subfolders appear once, sorted by name.
    TreeSet purposeSet = new TreeSet();
    try {
      checkConnection();
      if (sPsGetQuestionSetPurposes == null) {
        sPsGetQuestionSetPurposes = getWizardDB().getPS(WizardStrings.GetQuestionSetPurposes_SQL);
      }
      if (sPsGetQuestionSetPurposes != null) {
        PreparedStatement ps = sPsGetQuestionSetPurposes;
        ps.setInt(1, pQuestionSetID);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
          purposeSet.add(rs.getString(1));
        }

        if (rs != null) { rs.close(); }
      }

      // Recursively search for purposes in child folders.
      if (pRecursive) {
        int[] childIDs = getChildFolderIDs(pQuestionSetID);
        if (childIDs != null) {
          for (int i = 0; i < childIDs.length; i++) {
            purposeSet.addAll(getQuestionSetPurposes(childIDs[i], true));
          }
        }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return purposeSet;
  }

  /**
   * Get the IDs for questions contained in the specified question set.
   *
   * @param pQuestionSetID The question set ID
   * @param pRecursive     The search for questions in subfolders is to be done
   *                       recursively
   * @return An array of question IDs
   */
  public static int[] getQuestionSetQuestionIDs(int pQuestionSetID, boolean pRecursive) {
    ArrayList idList = getFolderQuestionIDs(pQuestionSetID, pRecursive);
    // The set sorts the ID strings as text, so "10" comes before "9". The result is ordered by
    // that text, not numerically.
    TreeSet idSet = new TreeSet(idList);
    return convertIDsToInts(idSet);
  }

  /**
   * Get the run IDs associated with the specified question set.
   *
   * @param pQuestionSetID The ID of the question set.
   * @return An array of run IDs
   */
  public static int[] getQuestionSetRunIDs(int pQuestionSetID) {
    if (sPsGetQuestionSetRunIDs == null) {
      sPsGetQuestionSetRunIDs = getWizardDB().getPS(WizardStrings.GetQuestionSetRunIDs_SQL);
    }
    ArrayList idList = getIDs(sPsGetQuestionSetRunIDs, pQuestionSetID);
    return convertIDsToInts(idList);
  }

  /**
   * Get the number of answers for a response, stored in the database.
   *
   * @param pResponseID The response ID
   * @return The number of answers associated with this response, or 0
   *         if no answers could be retrieved
   */
  public static int getResponseAnswerCount(int pResponseID) {
    // Counts rows on the client, stepping through every answer row for the response.
    int rowCount = 0;
    try {
      checkConnection();

      if (sPsGetResponseAnswers == null) {
        sPsGetResponseAnswers = getWizardDB().getPS(WizardStrings.GetResponseAnswers_SQL);
      }

      if (sPsGetResponseAnswers != null) {
        PreparedStatement ps = sPsGetResponseAnswers;
        ps.setInt(1, pResponseID);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
          rowCount++;
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return rowCount;
  }

  /**
   * Get information about answers associated with the specified
   * response.  They are returned as an List of ResponseAnswerInfo objects.
   *
   * @param pResponseID The response ID
   * @return An Array List of ResponseAnswerInfo objects
   */
  public static ArrayList getResponseAnswerInfo(int pResponseID) {
    ArrayList answerList = new ArrayList(10);
    try {
      // Shares its statement with getResponseAnswerCount(). The column order read below must match
      // GetResponseAnswers_SQL.
      if (sPsGetResponseAnswers == null) {
        sPsGetResponseAnswers = getWizardDB().getPS(WizardStrings.GetResponseAnswers_SQL);
      }

      if (sPsGetResponseAnswers != null) {
        PreparedStatement ps = sPsGetResponseAnswers;
        ps.setInt(1, pResponseID);
        ResultSet rs = ps.executeQuery();
        int answerID;
        int rank;
        int grade;
        String purpose;
        String note;
        String answerHash;
        while (rs.next()) {
          answerID = rs.getInt(1);
          purpose = rs.getString(2);
          rank = rs.getInt(3);
          grade = rs.getInt(4);
          note = rs.getString(5);
          answerHash = rs.getString(6);
          answerList.add(new ResponseAnswerInfo(answerID, purpose, rank, grade, note, answerHash));
        }

        // The result set is closed only on success. A failure mid-loop leaves it to the statement.
        if (rs != null) { rs.close();
        }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return answerList;
  }

  /**
   * Get the ID for the response number associated with the specified date,
   * run, and question IDs.
   *
   * @param pRunID The ID of the test run
   * @param pQuestionID The ID of the question being asked
   * @param pTestDate The date on which the question was tested
   * @return The ID of the response
   */
  public static int getResponseIdByDate(int pRunID, int pQuestionID, Timestamp pTestDate) {
    int responseID = -1;
    try {
      checkConnection();
      if (sPsGetResponseIDByDate == null) {
        sPsGetResponseIDByDate = getWizardDB().getPS(WizardStrings.GetResponseIDByDate_SQL);
      }
      if (sPsGetResponseIDByDate != null) {
        PreparedStatement ps = sPsGetResponseIDByDate;
        ps.setInt(1, pRunID);
        ps.setInt(2, pQuestionID);
        ps.setTimestamp(3, pTestDate);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          responseID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return responseID;
  }

  /**
   * Get the ID for a response using the question and run IDs.
   *
   * @param pRunID The ID of the test run to which the response belongs
   * @param pQuestionID The ID of the question being asked
   * @return The ID of the response matching the question and run
   */
  public static int getResponseIdForQuestion(int pRunID, int pQuestionID) {
    int responseID = -1;
    try {
      checkConnection();
      if (sPsGetResponseID == null) {
        sPsGetResponseID = getWizardDB().getPS(WizardStrings.GetResponseID_SQL);
      }
      if (sPsGetResponseID != null) {
        PreparedStatement ps = sPsGetResponseID;
        ps.setInt(1, pRunID);
        ps.setInt(2, pQuestionID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          responseID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return responseID;
  }

  /**
   * Get the list of Query Engine purposes represented in the specified
   * response.
   *
   * @param pResponseID The response ID
   * @return An Array List of purpose names
   */
  public static ArrayList getResponsePurposes(int pResponseID) {
    ArrayList purposeList = new ArrayList(10);
    try {
      if (sPsGetResponsePurposes == null) {
        sPsGetResponsePurposes = getWizardDB().getPS(WizardStrings.GetResponsePurposes_SQL);
      }
      if (sPsGetResponsePurposes != null) {
        PreparedStatement ps = sPsGetResponsePurposes;
        ps.setInt(1, pResponseID);
        ResultSet rs = ps.executeQuery();
        String purposeName;
        while (rs.next()) {
          purposeName = rs.getString(1);
          purposeList.add(purposeName);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return purposeList;
  }

  /**
   * Return the ID of the run associated with a question response.
   *
   * @return The run ID returned from the query
   */
  public static int getResponseRunID(int pResponseID) {
    int runID = -1;
    try {
      checkConnection();
      if (sPsGetResponseRunID == null) {
        sPsGetResponseRunID = getWizardDB().getPS(WizardStrings.GetResponseRunID_SQL);
      }
      if (sPsGetResponseRunID != null) {
        PreparedStatement ps = sPsGetResponseRunID;
        ps.setInt(1, pResponseID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          runID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return runID;
  }

  /**
   * Get the ID for the run associated with the specified response number.
   *
   * @param pResponseID The ID of the response
   * @return The ID of the test run to which the response belongs
   */
  public static int getRunIdForResponse(int pResponseID) {
    int runID = -1;
    try {
      checkConnection();
      if (sPsGetRunIdForResponse == null) {
        sPsGetRunIdForResponse = getWizardDB().getPS(WizardStrings.GetRunIdForResponse_SQL);
      }
      if (sPsGetRunIdForResponse != null) {
        PreparedStatement ps = sPsGetRunIdForResponse;
        ps.setInt(1, pResponseID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          runID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return runID;
  }

  /**
   * Get the list of Query Engine purposes for the specified test run.
   *
   * @param pRunID The question run ID
   * @return The list of purpose names
   */
  public static ArrayList getRunPurposes(int pRunID) {
    ArrayList purposeList = new ArrayList(5);
    try {
      checkConnection();
      if (sPsGetRunPurposes == null) {
        sPsGetRunPurposes = getWizardDB().getPS(WizardStrings.GetRunPurposes_SQL);
      }
      if (sPsGetRunPurposes != null) {
        PreparedStatement ps = sPsGetRunPurposes;
        ps.setInt(1, pRunID);
        ResultSet rs = ps.executeQuery();
        String sqlPurpose;
        while (rs.next()) {
          sqlPurpose = rs.getString(1);
          purposeList.add(sqlPurpose);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return purposeList;
  }

  /**
   * Get the IDs of questions that have been tested as part of the
   * specified run.
   *
   * @param pRunID The run ID
   * @return An array of question IDs
   */
  public static int[] getRunQuestionIDs(int pRunID) {
    if (sPsGetRunQuestionIDs == null) {
      sPsGetRunQuestionIDs = getWizardDB().getPS(WizardStrings.GetRunQuestionIDs_SQL);
    }
    ArrayList idList = getIDs(sPsGetRunQuestionIDs, pRunID);
    return convertIDsToInts(idList);
  }

  /**
   * Get the response ID for the specified question and run IDs.
   *
   * @param pRunID The ID of the test run
   * @param pQuestionID The ID of a question asked in the test run
   * @return The ID of the response to the question
   */
  public static int getRunQuestionResponseID(int pRunID, int pQuestionID) {
    int responseID = -1;
    try {
      checkConnection();
      if (sPsGetRunQuestionResponseID == null) {
        sPsGetRunQuestionResponseID = getWizardDB().getPS(WizardStrings.GetRunQuestionResponseID_SQL);
      }
      if (sPsGetRunQuestionResponseID != null) {
        PreparedStatement ps = sPsGetRunQuestionResponseID;
        ps.setInt(1, pRunID);
        ps.setInt(2, pQuestionID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          responseID = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return responseID;
  }

  /**
   * Return the time taken for the Query Engine to respond to the specified
   * question in a run.
   *
   * @param pRunID The ID of the test run
   * @param pQuestionID The ID of a question asked in the test run
   * @return the response time in milliseconds
   */
  public static int getRunQuestionResponseTime(int pRunID, int pQuestionID) {
    int responseTime = 0;
    try {
      checkConnection();
      if (sPsGetRunQuestionResponseTime == null) {
        sPsGetRunQuestionResponseTime = getWizardDB().getPS(WizardStrings.GetRunQuestionResponseTime_SQL);
      }
      if (sPsGetRunQuestionResponseTime != null) {
        PreparedStatement ps = sPsGetRunQuestionResponseTime;
        ps.setInt(1, pRunID);
        ps.setInt(2, pQuestionID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          responseTime = rs.getInt(1);
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return responseTime;
  }

  /**
   * Get the response IDs associated with the specified question run.
   *
   * @param pRunID The ID of the question run
   * @return An array of response IDs
   */
  public static int[] getRunResponseIDs(int pRunID) {
    if (sPsGetRunResponseIDs == null) {
      sPsGetRunResponseIDs = getWizardDB().getPS(WizardStrings.GetRunResponseIDs_SQL);
    }
    ArrayList idList = getIDs(sPsGetRunResponseIDs, pRunID);
    return convertIDsToInts(idList);
  }

  /**
   * Get descriptions of test runs for the specified question set.
   *
   * @param pQuestionSetID The question set ID
   * @return An Array List of TestRunInfo objects
   */
  public static ArrayList getRunsForQuestionSet(int pQuestionSetID) {
    ArrayList testRunInfoList = new ArrayList();
    try {
      checkConnection();
      if (sPsGetQuestionSetRuns == null) {
        sPsGetQuestionSetRuns = getWizardDB().getPS(WizardStrings.GetQuestionSetRuns_SQL);
      }
      if (sPsGetQuestionSetRuns != null) {
        PreparedStatement ps = sPsGetQuestionSetRuns;
        ps.setInt(1, pQuestionSetID);
        ResultSet rs = ps.executeQuery();
        TestRunInfo testRunInfo;

        int runID, profileID, i = 0;
        Timestamp startTime, endTime;
        String note;
        while (rs.next()) {
          runID = rs.getInt(1);
          profileID = rs.getInt(2);
          startTime = rs.getTimestamp(3);
          endTime = rs.getTimestamp(4);
          note = rs.getString(5);
          testRunInfo = new TestRunInfo(runID, profileID, startTime, endTime, note);

          // If the run does not contain any questions, remove it from the
          // database.  Otherwise, add it to the list of non-empty test runs.
          if (testRunInfo.getQuestionCount() == 0) {
            deleteRun(runID);
          } else {
            testRunInfoList.add(testRunInfo);
          }
          i++;
        }

        if (rs != null) { rs.close(); }

        // Sorted case-insensitively after the empty runs are removed.
        StringKit.sortIgnoringCase(testRunInfoList);
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return testRunInfoList;
  }

  /**
   * Returns a run details associated with the specified run id value.
   *
   * @param pRunID The run ID value
   * @return The TestRunInfo object which contains data about the test run
   */
  public static TestRunInfo getTestRun(int pRunID) {
    TestRunInfo testRun = null;
    try {
      checkConnection();
      if (sPsGetTestRun == null) {
        sPsGetTestRun = getWizardDB().getPS(WizardStrings.GetTestRun_SQL);
      }
      if (sPsGetTestRun != null) {
        PreparedStatement ps = sPsGetTestRun;
        ps.setInt(1, pRunID);
        ResultSet rs = ps.executeQuery();
        int runID, profileID, i = 0;
        Timestamp startTime, endTime;
        String note;
        // If several rows match, the last one wins.
        while (rs.next()) {
          runID = rs.getInt(1);
          profileID = rs.getInt(2);
          startTime = rs.getTimestamp(3);
          endTime = rs.getTimestamp(4);
          note = rs.getString(5);
          testRun = new TestRunInfo(runID, profileID, startTime, endTime, note);
          i++;
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return testRun;
  }

  /**
   * Determines if an answer is already stored in the database.
   *
   * @param pQuestionID The ID of the question being asked
   * @param pAnswerHash The 32-character hash code of the answer
   * @return A value indicating whether the answer is in the database
  */
  public static int isAnswerInDB(int pQuestionID, String pAnswerHash) {
    try {
      checkConnection();
      if (sPsGetQuestionAnswer == null) {
        sPsGetQuestionAnswer = getWizardDB().getPS(WizardStrings.GetQuestionAnswer_SQL);
      }
      // A statement that cannot be prepared is reported as "not in DB", so callers may then insert
      // a duplicate.
      if (sPsGetQuestionAnswer == null) {
        return ANSWER_NOT_IN_DB;
      }
      String answerGIML;
      PreparedStatement ps = sPsGetQuestionAnswer;
      ps.setInt(1, pQuestionID);
      ps.setString(2, pAnswerHash);
      ResultSet rs = ps.executeQuery();
      // Get the question information...
      WizardDB db = getWizardDB();
      // No matching row means the answer has never been stored for this question and hash.
      if (rs.next() == false) {
        if (rs != null) { rs.close(); }
        return ANSWER_NOT_IN_DB;
      }

      // We have to special case the retrieval of the GIML because
      // of restrictive database lengths for varchar types.
      if (db.isOracle()) {
        answerGIML = getStringFromInputStream(rs.getBinaryStream(2));
      } else if (db.isDB2()) {
        byte[] bytes = rs.getBytes(2);
        answerGIML = (bytes != null ? new String(bytes) : null);
      } else {
        // This read path does not apply unfixQuotes, but that is harmless here, because only null
        // versus empty matters for the result.
        answerGIML = rs.getString(2);
      }

      // A stored row with null or empty GIML is reported separately, so the caller can fill in the
      // GIML with setAnswerGIML() instead of adding a second row.
      if (answerGIML == null ||
            answerGIML.length() == 0) {
        return ANSWER_IN_DB_NO_GIML;
      } else {
        return ANSWER_IN_DB;
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);

      return ANSWER_NOT_IN_DB;
    }
  }

  /**
   * Check to see if the specified test profile is used in any test runs.
   *
   * @param pProfileID The ID of the test profile
   * @return A boolean value indicating whether the test profile is in use
   */
  static boolean isTestProfileUsed(int pProfileID) {
    boolean testProfileIsUsed = false;

    // Any run that references the profile counts as use.
    int[] runIDs = getProfileRunIDs(pProfileID);
    if (runIDs != null) {
      int runCount = runIDs.length;
      if (runCount > 0) {
        testProfileIsUsed = true;
      }
    }


    return testProfileIsUsed;
  }

  /**
   * Check to see if the specified question belongs to the specified question set.
   *
   * @param pQuestionID    The question ID
   * @param pQuestionSetID The question set ID
   * @return A boolean flag indicating whether the specified question
   *         belongs to the specified question set.
   */
  public static boolean questionIsInSet(int pQuestionID, int pQuestionSetID) {
    boolean questionIsInSet = false;
    try {
      checkConnection();
      if (sPsGetQuestionIdInSet == null) {
        sPsGetQuestionIdInSet = getWizardDB().getPS(WizardStrings.GetQuestionIdInSet_SQL);
      }
      if (sPsGetQuestionIdInSet != null) {
        PreparedStatement ps = sPsGetQuestionIdInSet;
        ps.setInt(1, pQuestionID);
        ps.setInt(2, pQuestionSetID);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          questionIsInSet = true;
        }

        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return questionIsInSet;
  }

  /**
   * Set the answer GIML for records matching the specified answer's
   * hash code.
   *
   * @param pQuestionID The ID of the question being asked
   * @param pAnswerHash The 32-character hash code of the answer
   * @param pAnswerGIML The answer's GIML
   */
  public static void setAnswerGIML(int pQuestionID, String pAnswerHash, String pAnswerGIML) {
    try {
      checkConnection();
      if (sPsSetAnswerGIML == null) {
        sPsSetAnswerGIML = getWizardDB().getPS(WizardStrings.SetAnswerGIML_SQL);
      }
      if (sPsSetAnswerGIML != null) {
        PreparedStatement ps = sPsSetAnswerGIML;

        WizardDB db = getWizardDB();
        // We have to special case the handling of the GIML because of
        // restrictive database lengths for varchar types.
        if (db.isOracle() ||
              db.isDB2()) {
          if (pAnswerGIML != null) {
            byte[] byteArray = pAnswerGIML.getBytes(sCharsetName);
            // The GIML is parameter 1 here, ahead of the question ID and hash, so the binary and
            // string branches bind the same index.
            ps.setBinaryStream(1, new ByteArrayInputStream(byteArray), byteArray.length);
          } else {
            ps.setBytes(1, (byte[]) null);
          }
        } else {
          ps.setString(1, WizardDB.fixQuotes(pAnswerGIML));
        }

        ps.setInt(2, pQuestionID);
        ps.setString(3, pAnswerHash);
        ps.executeUpdate();
      }
    } catch (Exception ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Set the grade for a question answer.
   *
   * @param pQuestionID The question being asked
   * @param pAnswerHash The 32-character hash code of the answer
   * @param pGrade      The grade
   * @param pNote       The note for the answer
   */
  public static void setAnswerGrade(int pQuestionID, String pAnswerHash, int pGrade, String pNote) {
    try {
      checkConnection();
      if (sPsSetAnswerGrade == null) {
        sPsSetAnswerGrade = getWizardDB().getPS(WizardStrings.SetAnswerGrade_SQL);
      }
      if (sPsSetAnswerGrade != null) {
        PreparedStatement ps = sPsSetAnswerGrade;
        ps.setInt(1, pGrade);
        // A null note clears any note already stored. setQuestionGradesForRun() passes null.
        ps.setString(2, pNote);
        ps.setInt(3, pQuestionID);
        ps.setString(4, pAnswerHash);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Set the end time for a run.
   *
   * @param pEndTime The end time for the test run
   * @param pRunID   The run ID
   */
  public static void setEndTimeForRun(Timestamp pEndTime, int pRunID) {
    try {
      checkConnection();
      if (sPsSetEndTimeForRun == null) {
        sPsSetEndTimeForRun = getWizardDB().getPS(WizardStrings.SetEndTimeForRun_SQL);
      }
      if (sPsSetEndTimeForRun != null) {
        PreparedStatement ps = sPsSetEndTimeForRun;
        ps.setTimestamp(1, pEndTime);
        ps.setInt(2, pRunID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Set the note for a run.
   *
   * @param pNote  The note for the test run
   * @param pRunID The run ID
   */
  public static void setNoteForRun(String pNote, int pRunID) {
    try {
      checkConnection();
      if (sPsSetNoteForRun == null) {
        sPsSetNoteForRun = getWizardDB().getPS(WizardStrings.SetNoteForRun_SQL);
      }
      if (sPsSetNoteForRun != null) {
        PreparedStatement ps = sPsSetNoteForRun;
        ps.setString(1, pNote);
        ps.setInt(2, pRunID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Set the name of the specified folder.
   *
   * @param pName     The folder name
   * @param pFolderID The folder ID
   */
  public static void setFolderName(String pName, int pFolderID) {
    try {
      checkConnection();
      if (sPsSetFolderName == null) {
        sPsSetFolderName = getWizardDB().getPS(WizardStrings.SetFolderName_SQL);
      }
      if (sPsSetFolderName != null) {
        PreparedStatement ps = sPsSetFolderName;
        ps.setString(1, pName);
        ps.setInt(2, pFolderID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Set the no_content flag for a question.
   *
   * @param pQuestionID The question ID
   * @param pNoContent  A value of true indicates that the Query Engine returns
   *                    no content for this question
   */
  public static void setNoContentForQuestion(int pQuestionID, boolean pNoContent) {
    try {
      checkConnection();
      if (sPsSetNoContentForQuestion == null) {
        sPsSetNoContentForQuestion = getWizardDB().getPS(WizardStrings.SetNoContentForQuestion_SQL);
      }
      if (sPsSetNoContentForQuestion != null) {
        PreparedStatement ps = sPsSetNoContentForQuestion;
        ps.setBoolean(1, pNoContent);
        ps.setInt(2, pQuestionID);
        ps.executeUpdate();
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Set the question grades for a run, based on the specified list of
   * question grades.
   *
   * @param pQuestionGrades  A list of QuestionGrade objects
   * @param pRunID           The ID of the question run
   */
  public static void setQuestionGradesForRun(ArrayList pQuestionGrades, int pRunID) {
    try {
      checkConnection();
      if (sPsGetRunAnswers == null) {
        sPsGetRunAnswers = getWizardDB().getPS(WizardStrings.GetRunAnswers_SQL);
      }
      if (sPsGetRunAnswers != null) {
        PreparedStatement ps = sPsGetRunAnswers;
        ps.setInt(1, pRunID);
        ResultSet rs = ps.executeQuery();

        QuestionGrade questionGrade;
        int rank, questionID;
        String answerHash;
        // Each answer row in the run is matched to a grade by question ID and rank. The grade is
        // written against the answer's hash, so it applies to that answer wherever else it
        // appears.
        while (rs.next()) {
          questionID = rs.getInt(1);
          rank = rs.getInt(2);
          answerHash = rs.getString(3);
          questionGrade = findGradeForQuestion(pQuestionGrades, questionID, rank);
          if (questionGrade != null) {
            setAnswerGrade(questionID, answerHash, questionGrade.getGrade(), null);
          }
        }

        if (rs != null) { rs.close(); }
      }
    } catch (Exception ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Update the profile entry in the Wizard database.
   *
   * @param pProfileID           Profile ID to update
   * @param pDomainList          List of target domains
   * @param pLanguage            Profile language
   * @param pQuestionType        Question type
   * @param pInitQuestions       List of questions run prior to execution of test question
   * @param pVariableSettings    List of Query Engine variable settings
   * @param pCollections         List of Query Engine collections to be searched
   * @param pUseUsersDict        The profile is to use the user's prefs for the dictionary/thesaurus
   */
  public static void updateTestProfile(int pProfileID,
                                       String pDomainList,
                                       String pLanguage,
                                       String pQuestionType,
                                       List pInitQuestions,
                                       List pVariableSettings,
                                       List pCollections,
                                       boolean pUseUsersDict) {
    try {
      checkConnection();
      if (sPsUpdateTestProfile == null) {
        sPsUpdateTestProfile = getWizardDB().getPS(WizardStrings.UpdateTestProfile_SQL);
      }
      if (sPsUpdateTestProfile != null) {
        String initQuestionsString = getStringFromList(pInitQuestions);
        String collectionsString = getStringFromList(pCollections);

        PreparedStatement ps = sPsUpdateTestProfile;
        ps.setString(1, pDomainList);
        ps.setString(2, pLanguage);
        ps.setString(3, pQuestionType);
        ps.setString(4, initQuestionsString);
        ps.setString(5, collectionsString);
        ps.setBoolean(6, pUseUsersDict);
        ps.setInt(7, pProfileID);
        ps.executeUpdate();
        // Settings are replaced wholesale. All are deleted, then the given list is added again, so
        // a null list leaves the profile with none.
        deleteProfileSettings(pProfileID);
        if (pVariableSettings != null) {
          VariableSetting variableSetting;
          Iterator i = pVariableSettings.iterator();
          while (i.hasNext()) {
            variableSetting = (VariableSetting) i.next();
            addProfileSetting(pProfileID, variableSetting.getName(), variableSetting.getValue());
          }
        }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Get the GIML for the specified response from the response database
   * table and display it in a browser window.
   *
   * @param pResponseID The response ID
   */
  public static void showResponse(int pResponseID) {
    try {
      checkConnection();
      if (sPsGetResponseGIML == null) {
        sPsGetResponseGIML = getWizardDB().getPS(WizardStrings.GetResponseGIML_SQL);
      }
      if (sPsGetResponseGIML != null) {
        PreparedStatement ps = sPsGetResponseGIML;
        ps.setInt(1, pResponseID);
        ResultSet rs = ps.executeQuery();

        if (rs.next()) {
          String headGIML = WizardDB.unfixQuotes(rs.getString(1));
          String tailGIML = WizardDB.unfixQuotes(rs.getString(2));
          boolean hasFacets = false;
          String facetsGIML;

          // We have to special case the handling of the GIML because of
          // restrictive database lengths for varchar types.
          WizardDB db = getWizardDB();
          if (db.isOracle()) {
            facetsGIML = getStringFromInputStream(rs.getBinaryStream(3));
          } else if (db.isDB2()) {
            byte[] bytes = rs.getBytes(3);
            facetsGIML = (bytes != null ? new String(bytes, Charset.forName(sCharsetName)) : null);
          } else {
            facetsGIML = rs.getString(3);
          }

          // The base URL is reset before assembly, so responses stored on another machine point at
          // the local install.
          headGIML = resetBaseURL(headGIML);
          String responseGIML;
          Iterator i, answerIter;
          String answerGIML, purposeName;
          int score;
          // An empty tail means the head is the complete response, and the purposes are not
          // rebuilt.
          if (tailGIML != null &&
                tailGIML.length() > 0) {
            StringBuffer gimlBuffer = new StringBuffer();
            gimlBuffer.append(headGIML);
            ArrayList purposeList = getResponsePurposes(pResponseID);
            i = purposeList.iterator();
            while (i.hasNext()) {
              purposeName = (String) (i.next());
              // The score restarts at 99 for each purpose, so ranks are relative within a purpose.
              score = 99;

              // The purpose blocks are rebuilt from the stored answers, in the order the purposes
              // come back from the query.
              gimlBuffer.append("<purpose page_start=\"0\" page_size=\"10\" name=\"");
              gimlBuffer.append(purposeName);
              gimlBuffer.append("\">");

              // Answers for the first purpose are listed first in the final GIML.
              ArrayList answerList = getAnswersForPurpose(pResponseID, purposeName);
              answerIter = answerList.iterator();
              while (answerIter.hasNext()) {
                AnswerInfo answerInfo = (AnswerInfo) (answerIter.next());
                answerGIML = answerInfo.getGIML();
                // We want to force the scores for each answer to be in descending
                // order.  To do this, we reset the score to be a 2-digit value
                // in descending order, 99, 98, 97, ... 90, 89, ..., 01, 00.
                gimlBuffer.append(resetScore(answerGIML, score--));
              }

              gimlBuffer.append("</purpose>");
            }

            // Add the end-of-responses tag if at least one purpose was present
            // in the original response GIML.
            gimlBuffer.append((purposeList.size() > 0 ? "</responses>" : "/>"));

            // Append the facets GIML to the response GIML.
            if (facetsGIML != null &&
                  facetsGIML.length() > 0) {
              hasFacets = true;
              gimlBuffer.append(facetsGIML);
            }

            // The tail GIML may start with the end-of-responses tag, which
            // has already been appended above.  Strip it before appending
            // the rest of the tail.
            if (tailGIML.startsWith("</responses>")) {
              // "</responses>" is 12 characters long, so 12 is the offset that skips it.
              gimlBuffer.append(tailGIML.substring(12)); // Eliminate "</responses>"
            } else if (tailGIML.startsWith("/>")) { // Eliminate the "/>"
              // "/>" is 2 characters long.
              gimlBuffer.append(tailGIML.substring(2));
            } else {
              gimlBuffer.append(tailGIML);
            }
            responseGIML = gimlBuffer.toString();
          } else {
            responseGIML = headGIML;
          }

          // If the response cannot be displayed in the browser, show a
          // dialog message instead.
          if (displayResponse(responseGIML, hasFacets) == false) {
            // The dialog needs a parent window. With no Wizard instance, the failure is not shown.
            Wizard wizard = Wizard.getInstance();
            if (wizard != null) {
              JOptionPane.showMessageDialog(wizard,
                                            "The response could not be displayed using the configured browser!\n\n"
                                            + "Verify that the browser, specified in the Contoso Configuration,\n"
                                            + "is installed and that it is in the PATH of the Workbench",
                                            "Browser Error",
                                            JOptionPane.WARNING_MESSAGE);
            }
          }
        }

        if (rs != null) { rs.close(); }
      }
    } catch (Exception ex) {
      Kit.handleProgramException(ex);
    }
  }

  /**
   * Resets the baseURL parameter embedded in GIML.  This method is
   * called internally to support transferring question sets across machines.
   * The baseURL parameter is the only portion of the GIML that may need to
   * change as a result of a machine changing.
   *
   * @param pHeadGIML The response header GIML to be updated
   * @return The updated GIML
   */
  public static String resetBaseURL(String pHeadGIML) {
    // Returns the input unchanged when it is null, lacks either tag, or no base URL is available.
    String headGIML = pHeadGIML;
    if (pHeadGIML != null) {
      // Find the start and end of the baseURL parameter value.  Replace this
      // value with the current baseURL value.
      int baseURLTagIndex = pHeadGIML.indexOf(BASE_URL_PARAM_TAG);
      if (baseURLTagIndex >= 0) {
        int baseUrlIndex = baseURLTagIndex + BASE_URL_PARAM_TAG.length();
        // The end tag is searched for from the start of the value, so an earlier "</param>"
        // belonging to another parameter is not matched.
        int paramEndTagIndex = pHeadGIML.indexOf(END_PARAM_TAG, baseUrlIndex);
        if (paramEndTagIndex >= 0) {
          String baseURL = getBaseURL();
          if (baseURL != null) {
            StringBuffer headGIMLBuffer = new StringBuffer(256);
            // Example: '<param name="baseURL">old</param>' becomes '<param name="baseURL">'
            // followed by the current base URL and '</param>'.
            headGIMLBuffer.append(pHeadGIML.substring(0, baseUrlIndex));
            headGIMLBuffer.append(baseURL);
            headGIMLBuffer.append(pHeadGIML.substring(paramEndTagIndex));
            headGIML = headGIMLBuffer.toString();
          }
        }
      }
    }

    return (headGIML);
  }

  /**
   * Check to see if the specified variable is in a profile.
   *
   * @param pProfileID The profile ID
   * @param pVariableName The name of the Query Engine variable to look for
   * @return A boolean flag indicating whether the specified variable is in
   *         the specified profile
   */
  public static boolean variableIsInProfile(int pProfileID, String pVariableName) {
    boolean variableIsInProfile = false;
    try {
      checkConnection();
      if (sPsGetVariableInProfile == null) {
        // Uses sWizardDB directly, which is valid because checkConnection() has just filled it.
        sPsGetVariableInProfile = sWizardDB.getPS(WizardStrings.GetVariableInProfile_SQL);
      }
      if (sPsGetVariableInProfile != null) {
        PreparedStatement ps = sPsGetVariableInProfile;
        ps.setInt(1, pProfileID);
        ps.setString(2, pVariableName);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          variableIsInProfile = true;
        }
        if (rs != null) { rs.close(); }
      }
    } catch (SQLException ex) {
      Kit.handleProgramException(ex);
    }
    return variableIsInProfile;
  }

  /**
   * Construct and return the base URL that will be used in testing
   * questions passed to the Query Engine.
   */
  static String getBaseURL() {
    // Built once and cached. After a ConfigException it stays null, so the next call tries again,
    // and callers leave the GIML unchanged meanwhile.
    if (sBaseURL == null) {
      try {
        sBaseURL = "file://" + Execution.context().config().get(new Key("install.home")) + "/webapps/";
      } catch (ConfigException cx) {
        // ignore
      }
    }
    return sBaseURL;
  }
}
