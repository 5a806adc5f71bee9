package com.renrevia.workbench.wizard;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.IUser;
import com.renrevia.infra.client.transport.Client;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionException;
import com.renrevia.preference.PreferenceService;
import com.renrevia.request.Request;
import com.renrevia.request.Response;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.util.StringKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class RunTest {

  static final String MESSAGE_TAG = "<message ";
  static final String PURPOSE_TAG = "<purpose ";
  static final String ANSWER_TAG = "<answer ";
  static final String FACETS_TAG = "<facets>";
  static final String WIZARD_TAG = "<wizard ";
  static final String QUERY_TAG = "<query>";
  static final String STACK_TRACE_TAG = "<StackTrace>";
  static final String END_QUERY_TAG = "</query>";
  static final String END_FACETS_TAG = "</facets>";
  static final String END_WIZARD_TAG = "</wizard>";
  static final String END_ANSWER_TAG = "</answer>";
  static final String END_PURPOSE_TAG = "</purpose>";
  static final String END_RESPONSES_TAG = "</responses>";
  static final String END_MESSAGE_TAG = "</message>";
  static final String END_STACK_TRACE_TAG = "</StackTrace>";
  static final String EMPTY_END_TAG = "/>";
  static final String NAME_ATTR = "name=\"";
  static final String TYPE_ATTR = "type=\"";
  static final String ERROR_TYPE = "error";
  static final String RESPONSE_TYPE = "response";
  static final String RESULT_LANGUAGE_VARIABLE = "result_language";

  private static String sBaseURL = null;
  private static Session sSession = null;
  private static int sTransactionID = -1;
  private static TestProfile sTestProfile = null;

  public static void main(String[] args) throws Exception {
    int argCount = args.length;
    if (argCount < 5) {
      System.out
          .println("args: <question set name> " +
              "<test profile name> <pass_min_good> <pass_max_bad> <pass_top_answers>" +
              " -p <purpose> -o <run statistics file path>\n" +
              "(e.g., \"My Test Set\" \"Default\" 1 0 3)");
    } else {
      String questionSetName = args[0];
      String testProfileName = args[1];
      String purpose = "ANSWER";
      String runStatsFilePath = null;
      int passMinGood = Integer.parseInt(args[2]);
      int passMaxBad = Integer.parseInt(args[3]);
      int passTop = Integer.parseInt(args[4]);
      // Get the command line arguments
      for (int i = 5; i < argCount; ++i) {
        // Each flag consumes the following argument; a trailing "-o" or "-p" with no value is
        // ignored. The loop variable is advanced here, so the "-p" check below sees the token
        // after the "-o" value.
        if (args[i].equals("-o") && (++i < argCount)) {
          runStatsFilePath = args[i];
          runStatsFilePath = validatePath(runStatsFilePath);
        }
        if (args[i].equals("-p") && (++i < argCount)) {
          purpose = args[i];
        }
      }
      // Run the test of the questions
      RunTest testRun = new RunTest();
      int result =
          testRun.run(questionSetName, testProfileName, passMinGood, passMaxBad, passTop, purpose,
              runStatsFilePath);
      System.out.println(result + "% of questions passed test");
      // The process exit code is the pass percentage (0..100), so 0 means either no questions
      // passed or the run could not be started or failed.
      System.exit(result);
    }
  }

  /**
   * Get the base URL for building links to files without Jetty
   * 
   * @return base URL for local computer file access
   */
  public static String getBaseURL() {
    if (sBaseURL == null) {
      try {
        // If the install.home lookup throws, sBaseURL stays null and the lookup is retried on the
        // next call; the method can return null.
        sBaseURL = "file://" + Execution.context().config().get(new Key("install.home"))
            + "/webapps/";
      } catch (ConfigException ex) {
      }
    }
    return sBaseURL;
  }

  private static String validatePath(String pPath) {
    String validatedPath = null;
    if (pPath != null && pPath.length() > 0) {
      String dirPath = null;
      String fileName = null;
      String defaultDir = System.getProperty("user.dir");
      // Only the platform separator is recognised, so on Windows a path written with '/' is
      // treated as a bare file name and placed in the working directory.
      int slashIndex = pPath.lastIndexOf(File.separatorChar);

      if (slashIndex >= 0) {
        dirPath = pPath.substring(0, slashIndex + 1);
        fileName = pPath.substring(slashIndex + 1);
        File runStatsDir = new File(dirPath);

        // A missing directory does not fail the run: the file name is kept and moved to the
        // working directory. Example: "/nope/stats.txt" becomes "<user.dir>/stats.txt".
        if (!runStatsDir.exists() || !runStatsDir.isDirectory()) {
          System.err.println("Directory specified for the Run Statistics File (" + dirPath
              + ") doesn't exist -- " +
              "using the default directory (" + defaultDir + ") instead!");
          dirPath = defaultDir;
        }
      } else {
        dirPath = defaultDir;
        fileName = pPath;
      }
      // dirPath from the split already ends with a separator, so this yields a doubled separator
      // (e.g. "/tmp//stats.txt"), which File accepts.
      validatedPath = dirPath + File.separatorChar + fileName;
    }
    return validatedPath;
  }

  /**
   * Add a new Quality Monitor run to the database
   * 
   * @param pQuestionSetID
   * @param pProfileID
   * @param pDescription
   * @return the new run ID
   */
  protected static int addRun(int pQuestionSetID, int pProfileID, String pDescription) {
    Timestamp startTime = new Timestamp(new java.util.Date().getTime());
    // A non-positive ID means no run row is inserted, but the ID is still returned and used by the
    // caller.
    int testRunID = DBKit.getNextRunID();
    if (testRunID > 0) {
      DBKit.addRun(testRunID, pQuestionSetID, pProfileID, startTime, pDescription);
    }
    return testRunID;
  }

  /**
   * Save the response for the specified question to the specified test run in the database
   * 
   * @param pRunID the test run ID
   * @param pQuestionID the question ID
   * @param pTestTime the time the question was tested
   * @param pResponseTime the elapsed time for receiving the response (in milliseconds)
   * @param pGIML the response GIML
   */
  protected static void saveResponse(int pRunID, int pQuestionID, Timestamp pTestTime,
      long pResponseTime, String pGIML) {
    // Maps purpose name to that purpose's list of answer/wizard GIML fragments, in document order;
    // a purpose with no answers gets no entry.
    HashMap purposeMap = new HashMap();
    String headGIML = null;
    String tailGIML = null;
    String facetsGIML = null;
    String wizardGIML = null;

    if (pGIML != null && pGIML.length() > 0) {
      int messageTagIndex = pGIML.indexOf(MESSAGE_TAG);
      if (messageTagIndex >= 0) {
        // Attribute and section searches start after the message tag, so a match inside an earlier
        // prolog is not picked up.
        int startIndex = messageTagIndex + MESSAGE_TAG.length();
        int tailIndex = 0;
        // getTagAttribute returns null when no type attribute is found, and equals() would then
        // throw.
        String messageType = getTagAttribute(pGIML, messageTagIndex, MESSAGE_TAG, TYPE_ATTR);
        if (messageType.equals(RESPONSE_TYPE)) {
          // Get the "purpose" and "answer" sections of the GIML into a map (keyed by purpose name)
          int maxIndex = pGIML.length();
          int purposeTagIndex = pGIML.indexOf(PURPOSE_TAG, startIndex);
          // headGIML is everything from the message tag up to the first purpose; the purposes
          // themselves are stored separately per answer.
          if (purposeTagIndex > 0) {
            headGIML = pGIML.substring(messageTagIndex, purposeTagIndex);
            while (purposeTagIndex > 0 && purposeTagIndex < maxIndex) {
              String purposeName = getTagAttribute(pGIML, purposeTagIndex, PURPOSE_TAG, NAME_ATTR);
              ArrayList answerList = new ArrayList();
              String purposeGIML = getPurposeGIML(pGIML, purposeTagIndex);
              int answerIndex = 0;
              // addNextAnswer returns -1 once no further complete answer or wizard is found, which
              // ends this loop.
              while ((answerIndex = addNextAnswer(purposeGIML, answerList, answerIndex)) > 0) {
                // repeat the loop to add the next answer to the list
              }
              if (answerList.size() > 0) {
                purposeMap.put(purposeName, answerList);
              }
              // getPurposeGIML returns null when the closing purpose tag is missing, and .length()
              // would then throw.
              startIndex = purposeTagIndex + purposeGIML.length();
              purposeTagIndex = pGIML.indexOf(PURPOSE_TAG, startIndex);
            }
          }
          // Get the facets section
          int facetsTagIndex = pGIML.indexOf(FACETS_TAG, startIndex);
          if (facetsTagIndex >= 0) {
            if (headGIML == null) {
              // With no purposes, the head runs from the start of the document (not from the
              // message tag) up to the facets.
              headGIML = pGIML.substring(0, facetsTagIndex);
            }
            int endFacetsIndex = pGIML.indexOf(END_FACETS_TAG, facetsTagIndex);
            if (endFacetsIndex > 0) {
              endFacetsIndex += END_FACETS_TAG.length();
              facetsGIML = pGIML.substring(facetsTagIndex, endFacetsIndex);
              tailIndex = endFacetsIndex;
            }
          }
          // Add the query section to the tail GIML
          int queryIndex = pGIML.indexOf(QUERY_TAG, startIndex);
          // The tail starts at the query section when one exists past the facets; otherwise it
          // starts right after the facets. If neither is found, tailIndex stays 0 and no tail is
          // made.
          if (tailIndex <= queryIndex) {
            tailIndex = queryIndex;
          }
        } else if (messageType.equals(ERROR_TYPE)) {
          int stackTraceTagIndex = pGIML.indexOf(STACK_TRACE_TAG, startIndex);
          if (stackTraceTagIndex > 0) {
            // The stack trace itself is replaced with a placeholder so long traces are not stored
            // in the head column.
            headGIML =
                pGIML.substring(messageTagIndex, stackTraceTagIndex)
                    + "<StackTrace>StackTrace not saved -- check run log for StackTrace</StackTrace>";
            int endStackTraceIndex = pGIML.indexOf(END_STACK_TRACE_TAG, stackTraceTagIndex);
            if (endStackTraceIndex > 0) {
              endStackTraceIndex += END_STACK_TRACE_TAG.length();
              // The original stack trace text is kept in wizardGIML, but only head, tail and
              // facets are passed to the database below.
              wizardGIML = pGIML.substring(stackTraceTagIndex, endStackTraceIndex);
              if (tailIndex < endStackTraceIndex) {
                tailIndex = endStackTraceIndex;
              }
            }
          }
        }
        // A tailIndex of 0 means no split point was found; the whole document then becomes the
        // head below.
        if (tailIndex > 0) {
          if (headGIML == null) {
            headGIML = pGIML.substring(0, tailIndex);
          }
          StringBuffer tailBuffer = new StringBuffer(pGIML.length() - tailIndex + 1);
          tailBuffer.append(pGIML.substring(tailIndex));
          tailGIML = tailBuffer.toString();
        }
      }
      // Without a tail, the head is the full GIML, which replaces any partial head computed above.
      if (tailGIML == null) {
        headGIML = pGIML;
      }
    }
    // Only null or empty input reaches here, so every stored column is set to an empty string
    // instead of null.
    if (headGIML == null) {
      headGIML = "";
      tailGIML = "";
      facetsGIML = "";
      wizardGIML = "";
    }
    // Save the response in the database.
    DBKit.addQuestionResponse(pRunID, pQuestionID, pTestTime, pResponseTime, headGIML, tailGIML,
        facetsGIML);
    // Save the answer and purpose for the question and response.
    int responseID = DBKit.getResponseIdByDate(pRunID, pQuestionID, pTestTime);
    if (responseID >= 0) {
      Set purposeKeys = purposeMap.keySet();
      Iterator purposeIter = purposeKeys.iterator();
      while (purposeIter.hasNext()) {
        String purpose = (String) purposeIter.next();
        // Rank restarts at 1 for each purpose and follows the answer order in the GIML.
        int rank = 1;
        ArrayList answerList = (ArrayList) purposeMap.get(purpose);
        if (answerList != null) {
          Iterator answerIter = answerList.iterator();
          while (answerIter.hasNext()) {
            String answerGIML = (String) answerIter.next();
            String answerText = getAnswerText(answerGIML);
            // Answers are identified by the MD5 of their extracted text, so answers whose text
            // extracts identically share one stored answer.
            String answerHash = DBKit.getMD5Hash(answerText);
            DBKit.addResponseAnswer(pQuestionID, responseID, purpose, answerHash, rank++);
            int answerInDB = DBKit.isAnswerInDB(pQuestionID, answerHash);
            // 0 means the hash is unknown for this question and the answer is inserted; 2 means it
            // exists and its GIML is rewritten; any other value leaves it as is.
            if (answerInDB == 0) {
              // Save the new answer in the database.
              DBKit.addQuestionAnswer(pQuestionID, answerHash, answerGIML);
            } else if (answerInDB == 2) {
              // Update the text of the answer in the database.
              DBKit.setAnswerGIML(pQuestionID, answerHash, answerGIML);
            }
          }
        }
      }
    } else {
      System.err
          .println("ERROR: Answers for question not saved -- couldn't find response in database");
    }
  }

  /**
   * Extracts plain answer text with the getAnswerText.xsl stylesheet next to Wizard. On any
   * failure the error is reported and "" is returned, so such answers all hash the same.
   */
  public static String getAnswerText(String pAnswerGIML) {
    String answerText = "";
    try {
      // get an instance of the factory
      TransformerFactory tf = TransformerFactory.newInstance();
      // create a new source for the stylesheet instance
      Transformer t =
          tf.newTransformer(new StreamSource(Wizard.class.getResource("getAnswerText.xsl")
              .openStream()));
      // create a "Result" object to catch the XSLT output
      StringWriter answer = new StringWriter();
      // run the translation
      t.transform(new StreamSource(new StringReader(pAnswerGIML)), new StreamResult(answer));
      answerText = answer.toString();
    } catch (Exception ex) {
      Kit.handleProgramException(ex);
    }
    return answerText;
  }

  /**
   * Debug helper that prints the purpose tag up to the first '>' after its name attribute.
   */
  private static void printPurposeTag(String pGIML, int pPurposeTagIndex) {
    String purposeName = null;
    if (pPurposeTagIndex > 0) {
      int nameIndex = pGIML.indexOf(NAME_ATTR, pPurposeTagIndex + PURPOSE_TAG.length());
      if (nameIndex > 0) {
        nameIndex += NAME_ATTR.length();
        // 62 is the code for '>'.
        int endIndex = pGIML.indexOf((char) 62, nameIndex);
        if (endIndex > 0) {
          System.err.println("\nRunTest.printPurposeTag() "
              + pGIML.substring(pPurposeTagIndex, endIndex + 1));
        }
      }
    }
  }

  /**
   * Plain text scan, not XML parsing: returns the text between the attribute name (e.g. name=")
   * and the next double quote (char 34), or null. Because the search is not bounded to the tag, a
   * later element's attribute can be returned.
   */
  private static String getTagAttribute(String pGIML, int pTagIndex, String pTag, String pAttribute) {
    String attribute = null;
    if (pTagIndex >= 0) {
      int attributeIndex = pGIML.indexOf(pAttribute, pTagIndex + pTag.length());
      if (attributeIndex > 0) {
        attributeIndex += pAttribute.length();
        int quoteIndex = pGIML.indexOf((char) 34, attributeIndex);
        if (quoteIndex > 0) {
          attribute = pGIML.substring(attributeIndex, quoteIndex);
        }
      }
    }
    return attribute;
  }

  static String getPurposeGIML(String pGIML, int pStartIndex) {
    String purposeGIML = null;
    if (pGIML != null) {
      int endIndex = pGIML.indexOf(END_PURPOSE_TAG, pStartIndex);
      // Returns the slice from pStartIndex through the first closing purpose tag after it, or null
      // when there is none; nested purposes are not handled.
      if (endIndex > pStartIndex) {
        purposeGIML = pGIML.substring(pStartIndex, endIndex + END_PURPOSE_TAG.length());
      }
    }
    return purposeGIML;
  }

  /**
   * Appends the next answer element, or the next wizard reduced to its empty opening tag,
   * whichever comes first after startIndex. Returns the index just past it, or -1 when none is
   * complete.
   */
  private static int addNextAnswer(String pPurposeGIML, ArrayList pAnswerList, int startIndex) {
    int nextIndex = -1;
    int answerTagIndex = pPurposeGIML.indexOf(ANSWER_TAG, startIndex);
    int wizardTagIndex = pPurposeGIML.indexOf(WIZARD_TAG, startIndex);
    // An index of 0 is treated as not found. That is safe here because the purpose slice starts
    // with its own purpose tag.
    if (answerTagIndex > 0 && (wizardTagIndex < 0 || answerTagIndex < wizardTagIndex)) {
      int endAnswerIndex = pPurposeGIML.indexOf(END_ANSWER_TAG, answerTagIndex);
      if (endAnswerIndex > 0) {
        endAnswerIndex += END_ANSWER_TAG.length();
        pAnswerList.add(pPurposeGIML.substring(answerTagIndex, endAnswerIndex));
        // Return the index following the end of the answer just added to the list
        nextIndex = endAnswerIndex;
      }
    } else if (wizardTagIndex > 0) {
      // Only the opening wizard tag is kept, as an empty element
      int endWizardTagIndex = pPurposeGIML.indexOf(">", wizardTagIndex);
      int endWizardIndex = pPurposeGIML.indexOf(END_WIZARD_TAG, wizardTagIndex);
      if (endWizardIndex > 0) {
        // If no '>' follows, endWizardTagIndex is -1 and substring throws; otherwise the kept tag
        // is the open tag plus "/>".
        pAnswerList.add(pPurposeGIML.substring(wizardTagIndex, endWizardTagIndex) + EMPTY_END_TAG);
        // Return the index following the end of the wizard just added to the list
        endWizardIndex += END_WIZARD_TAG.length();
        nextIndex = endWizardIndex;
      }
    }
    return nextIndex;
  }

  /**
   * Retrieve all the test questions from the database for the specified question set
   * 
   * @return a list of QuestionInfo items
   */
  protected static List retrieveQuestions(int pQuestionSetID) throws Exception {
    ArrayList questionInfoList = new ArrayList();
    // get the information for each question in the set
    int[] questionIDs = DBKit.getQuestionSetQuestionIDs(pQuestionSetID, true);
    if (questionIDs != null) {
      for (int i = 0; i < questionIDs.length; ++i) {
        QuestionInfo questionInfo = DBKit.getQuestion(questionIDs[i]);
        if (questionInfo != null) {
          questionInfoList.add(questionInfo);
        }
      }
    }
    // Sort the questions by text (ignoring case)
    StringKit.sortIgnoringCase(questionInfoList);
    return questionInfoList;
  }

  /**
   * Clear all the log messages for the current session
   */
  protected static void clearMessages() throws Exception {
    Session session = SessionAccess.get();
    if (session != null) {
      // Log messages are cleared before each save so they do not build up in the shared session
      // across questions.
      session.clearLogList();
    }
  }

  /**
   * Run a test of the specified questions set using the specified test profile
   * 
   * @param pQuestionSetName the name of the question set that contains the questions to be tested
   * @param pTestProfileName the name of the test profile to use when testing the questions
   * @param pPassGood the minimum number of good answers for a question to pass
   * @param pPassBad the maximum number of bad answers for a question to pass
   * @param pPassTop the rank of answers to be used for test assessment
   * @param pTargetPurpose the purpose of the responses to be graded
   * @param pRunStatsFilePath the output file for the run statistics (may be null)
   * @return the percent of questions that passed (0 returned if error occurred in run)
   */
  public int run(String pQuestionSetName,
      String pTestProfileName,
      int pPassGood,
      int pPassBad,
      int pPassTop,
      String pTargetPurpose,
      String pRunStatsFilePath) {

    int percentPassed = 0;
    if (WizardDB.getInstance() != null) {
      // Get the specified test profile
      TestProfile testProfile = DBKit.getProfileByName(pTestProfileName);
      if (testProfile == null) {
        System.err.println("ERROR: The specified Test Profile '" + pTestProfileName
            + "' was not Found in database");
        return percentPassed;
      }
      int testProfileID = testProfile.getProfileID();
      // Get the specified question set
      int questionSetID = DBKit.getFolderIdByName(pQuestionSetName);
      // The question set root node ID is accepted even though it is negative.
      if (questionSetID < 0 && questionSetID != WizardStrings.questionSetsNodeID) {
        System.err.println("ERROR: The specified Question Set '" + pQuestionSetName
            + "' was not found in database");
        return percentPassed;
      }
      try {
        // Add the run data to the database and get a run ID
        int runID = RunTest.addRun(questionSetID, testProfileID, "Batch Run");
        // Setup Wizard for the test profile to run
        setupForTest(testProfile);
        // Get the list of questions for the question set
        try {
          List questionInfoList = retrieveQuestions(questionSetID);
          // Ask the questions one-by-one
          Iterator i = questionInfoList.iterator();
          while (i.hasNext()) {
            QuestionInfo question = (QuestionInfo) i.next();
            RunTest.answerQuestion(runID, testProfile, question);
          }
          Timestamp endTime = new Timestamp(new java.util.Date().getTime());
          DBKit.setEndTimeForRun(endTime, runID);
        } finally {
          // Runs even if a question throws, so the workbench user and mode are restored before
          // results are read.
          restoreContextUser(testProfile);
        }
        // Determine and display the results of running the questions
        TestRunInfo testRun = DBKit.getTestRun(runID);
        if (testRun != null) {
          // scores: [0]=good, [1]=ok, [2]=bad, [3]=ungraded, [4]=passed
          int[] targetScores =
              testRun.getScorePercents(pTargetPurpose, pPassGood, pPassBad, pPassTop);
          percentPassed = targetScores[4];
          if (pRunStatsFilePath != null) {
            // Build stats string
            StringBuffer statsBuf = new StringBuffer();
            statsBuf.append("RunID=");
            statsBuf.append(runID);
            statsBuf.append('\n');
            statsBuf.append("QuestionSet=");
            statsBuf.append(pQuestionSetName);
            statsBuf.append('\n');
            statsBuf.append("TestProfile=");
            statsBuf.append(pTestProfileName);
            statsBuf.append('\n');
            statsBuf.append("QuestionCount=");
            statsBuf.append(testRun.getQuestionCount());
            statsBuf.append('\n');
            statsBuf.append("StartTime=");
            statsBuf.append(testRun.getStartTime());
            statsBuf.append('\n');
            statsBuf.append("EndTime=");
            statsBuf.append(testRun.getEndTime());
            statsBuf.append('\n');
            statsBuf.append("ElapsedTime=");
            statsBuf.append(testRun.getElapsedTime());
            statsBuf.append('\n');
            statsBuf.append("AvgResponseTime=");
            statsBuf.append(testRun.getAvgResponseTime());
            statsBuf.append('\n');
            ArrayList purposes = DBKit.getRunPurposes(runID);
            if (purposes != null) {
              Iterator i = purposes.iterator();
              while (i.hasNext()) {
                String purpose = (String) i.next();
                int[] scores = null;
                if (purpose.equals(pTargetPurpose)) {
                  scores = targetScores;
                } else {
                  scores = testRun.getScorePercents(purpose, pPassGood, pPassBad, pPassTop);
                }
                if (scores != null) {
                  statsBuf.append(purpose + "_PCT_PASSED=");
                  statsBuf.append(scores[4]);
                  statsBuf.append('\n');
                  statsBuf.append(purpose + "_PCT_GOOD=");
                  statsBuf.append(scores[0]);
                  statsBuf.append('\n');
                  statsBuf.append(purpose + "_PCT_OK=");
                  statsBuf.append(scores[1]);
                  statsBuf.append('\n');
                  statsBuf.append(purpose + "_PCT_BAD=");
                  statsBuf.append(scores[2]);
                  statsBuf.append('\n');
                  statsBuf.append(purpose + "_PCT_UNGRADED=");
                  statsBuf.append(scores[3]);
                  statsBuf.append('\n');
                }
              }
            }
            // Write stats string to file
            File runStatsFile = new File(pRunStatsFilePath);
            // Any existing file is replaced; the stats are written as UTF-8 key=value lines.
            if (runStatsFile.exists()) {
              runStatsFile.delete();
            }
            String charsetName = CharacterEncoding.UTF_8().getName();
            OutputStreamWriter out =
                new OutputStreamWriter(new FileOutputStream(runStatsFile), charsetName);
            out.write(statsBuf.toString());
            // If write throws, close is skipped and the error goes to the outer handler.
            out.close();
            System.out.println("Statistics for Quality Monitor run #" + runID
                + " were written to file " + pRunStatsFilePath);
          }
        }
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }
    }
    return percentPassed;
  }

  /**
   * Set up the test environment for the specified test profile
   * 
   * @param pTestProfile the profile for the test run
   */
  protected static void setupForTest(TestProfile pTestProfile) throws Exception {
    if (pTestProfile != null) {
      int questionProfileID = pTestProfile.getProfileID();
      // Setup is skipped when the profile equals the last one used; the static field makes this
      // shared by all runs in the JVM.
      if ((sTestProfile == null) || (!sTestProfile.equals(pTestProfile))) {
        sTestProfile = pTestProfile;
        // ** Set the security access based on test profile **
        // Get the UID to run under
        ArchExecution context = ArchExecution.context();
        String userLogin = null;
        IUser currentUser = null;
        if (pTestProfile.useUsersDictionary()) {
          currentUser = Kit.getUser();
          if (currentUser != null) {
            userLogin = currentUser.getLoginId();
          }
        }
        if (userLogin == null) {
          // No user or user dictionary means questions run as the Wizard user.
          context.resetUser(); // set Wizard user
        } else {
          context.setUser(currentUser); // set login of current user
        }
        // Change execution mode depending on whether to use user's dictionary or not
        try {
          context.setExecutionMode(pTestProfile.useUsersDictionary() ? ExecutionMode.LANGUAGE_DEVELOPMENT
              : ExecutionMode.DEFAULT);
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }
        // ** Reload UDS collections depending on context user and test profile **
        UnstructuredDataService uds = context.getUDS();
        // Get the current collection names filter so we can tell if we need to reload collections
        // when the profile changes.
        List prevCollectionList = uds.getUnstructuredCollectionNamesFilter();
        List newCollectionList = pTestProfile.getCollections();
        try {
          // With no previous filter, all collections were in use; going to a subset reloads
          // everything. Going to "all" (an empty new list) needs no reload.
          if (prevCollectionList != null && prevCollectionList.size() > 0) {
            // reload not needed if all collections are to be used
            if (newCollectionList != null && newCollectionList.size() > 0) {
              // sort both so we can compare them and see if there's any change
              Collections.sort(newCollectionList);
              Collections.sort(prevCollectionList);
              if (!prevCollectionList.equals(newCollectionList)) {
                // If we're going from one list of collections to be used to another list, we still
                // have to reload any collections that were in prior list but not in new list.
                Iterator pci = prevCollectionList.iterator();
                while (pci.hasNext()) {
                  String collectionName = (String) pci.next();
                  if (!newCollectionList.contains(collectionName)) {
                    // Only collections dropped from the filter are reloaded; collections that stay
                    // in use are left loaded.
                    uds.reloadCollectionData(collectionName);
                  }
                }
              }
            }
          } else {
            // No filter was set before, so all collections are reloaded when going from all
            // collections to a subset
            if (newCollectionList != null && newCollectionList.size() > 0) {
              List allCollections = uds.getAllUnstructuredCollectionNames();
              Iterator aci = allCollections.iterator();
              while (aci.hasNext()) {
                String collectionName = (String) aci.next();
                uds.reloadCollectionData(collectionName);
              }
            }
          }
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        }
        // Now set the new collections filter
        uds.setUnstructuredCollectionNamesFilter(newCollectionList);
        // ** Get the question answering system up and running for the new test profile **
        List initQuestions = pTestProfile.getInitQuestions();
        if (initQuestions != null && initQuestions.size() > 0) {
          Iterator i = initQuestions.iterator();
          while (i.hasNext()) {
            String question = (String) i.next();
            // Warm-up questions use run ID -1, so responses are not saved; -999 is a placeholder
            // question ID.
            RunTest.answerQuestion(-1, pTestProfile, new QuestionInfo(-999, question, false));
          }
        } else {
          String question = "This is a question to initialize the question answer system";
          RunTest.answerQuestion(-1, pTestProfile, new QuestionInfo(-999, question, false));
        }
      } // else it's the same as the previous test profile so no need to reload
    }
  }

  /**
   * Restore the context user
   * 
   * @param pTestProfile
   * @throws Exception
   */
  public static void restoreContextUser(TestProfile pTestProfile) throws Exception {
    // Only profiles that do not use the user's dictionary changed the user in setupForTest, so
    // only those need restoring.
    if (pTestProfile != null && !pTestProfile.useUsersDictionary()) {
      ArchExecution context = ArchExecution.context();
      context.setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
      IUser currentUser = Kit.getUser();
      if (currentUser != null) {
        context.setUser(currentUser);
        String userLogin = currentUser.getLoginId();
      }
      sTestProfile = null;
    }
  }

  /**
   * Send a question to the server for answering and save the response for the run
   * 
   * @param pRunID the test run ID (negative if the response is not to be saved)
   * @param pTestProfile
   * @param pQuestion
   */
  protected static void answerQuestion(int pRunID, TestProfile pTestProfile, QuestionInfo pQuestion) {
    if (sSession == null) {
      try {
        // All questions share one static session with ID "0"; if creation fails, sSession stays
        // null and is set as null.
        sSession = new Session("0");
      } catch (SessionException ex) {
      }
    }
    SessionAccess.set(sSession);
    // Set the preferences for the profile variables being used
    String resultLanguages = null;
    Execution context = Execution.context();
    List variableSettings = pTestProfile.getVariableSettings();
    if (variableSettings != null) {
      VariableSetting variableSetting = null;
      String variableName = null;
      String variableValue = null;
      try {
        PreferenceService prefs = context.preferences();
        Iterator i = variableSettings.iterator();
        while (i.hasNext()) {
          variableSetting = (VariableSetting) i.next();
          variableName = variableSetting.getName();
          variableValue = variableSetting.getValue();
          // result_language is sent on the request, not stored as a preference, and is trimmed.
          if (variableName.equals(RESULT_LANGUAGE_VARIABLE)) {
            // Result language needs to be treated differently
            resultLanguages = variableValue.trim();
          } else {
            prefs.setPreferenceValue(variableName, variableValue);
          }
        }
      } catch (Exception ex) {
        if (variableSetting != null) {
          System.err.println("RunTest ERROR: failed to set variable " + variableName + "="
              + variableValue + ". " + ex.getMessage());
        } else {
          // Any other kind of exception won't necessarily be caused by a specific variable value
          ex.printStackTrace();
        }
      }
    }
    // The counter goes up even for questions that are not sent; the first sent ID is 0. The same
    // value is sent as both the current and the prior transaction ID.
    sTransactionID++;
    if (pQuestion != null && !pQuestion.getNoContent()) {
      Request rq = new Request("AnswerQuestion");
      rq.put("Question", pQuestion.getQuestion());
      rq.put("TransactionId", "" + sTransactionID);
      rq.put("PriorTransactionId", "" + sTransactionID);
      rq.put("ExpandIML", "false");
      rq.put("baseURL", getBaseURL());
      String subject = pTestProfile.getSubject();
      if (subject != null && subject.length() > 0) {
        rq.setQuestionType(subject);
      }
      String languageName = pTestProfile.getLanguage();
      // A language of "Default" (case sensitive, after trim) or no language uses the current
      // context language.
      if (languageName == null || languageName.trim().equals("Default")) {
        rq.setLanguage(Execution.context().language().getName());
      } else {
        rq.setLanguage(languageName);
      }
      if (resultLanguages != null) {
        rq.setResultLanguage(resultLanguages);
      }
      String domainListName = pTestProfile.getDomainList();
      if (domainListName != null && !domainListName.equals("")) {
        rq.setDomainGroup(domainListName);
      }
      try {
        Client client = new Client();
        client.connect();
        try {
          // The mode is set again for each question because restoreContextUser may have changed
          // it.
          ArchExecution.context().setExecutionMode(
              pTestProfile.useUsersDictionary() ? ExecutionMode.LANGUAGE_DEVELOPMENT
                  : ExecutionMode.DEFAULT);
          long startTime = new java.util.Date().getTime();
          Response rs = client.process(rq);
          long endTime = new java.util.Date().getTime();
          if (rs != null && pRunID >= 0) {
            Timestamp testTime = new Timestamp(startTime);
            rs.removeSessionFromXML();
            clearMessages();
            // The response time is clamped to 0 so a backwards clock change cannot store a
            // negative time.
            long responseTime = (endTime > startTime) ? endTime - startTime : 0;
            // Only responses for real runs (pRunID >= 0) are stored; the session data is removed
            // from the XML first.
            saveResponse(pRunID, pQuestion.getID(), testTime, responseTime, rs.toString());
          }
        } catch (Exception ex) {
          Kit.handleProgramException(ex);
        } finally {
          // Each question opens a new client connection, and that connection is always closed
          // here.
          client.disconnect();
        }
      } catch (Exception ex) {
        Kit.handleProgramException(ex);
      }
    }
  }
}
