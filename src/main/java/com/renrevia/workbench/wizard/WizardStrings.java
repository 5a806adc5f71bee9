/*
 * Holds the SQL text the workbench wizard runs against the CWB_ tables, plus fixed negative node
 * IDs for its top-level sections. Each statement uses ? placeholders, so a caller binds values in
 * the order the placeholders appear, which is not always the table's key order. IDs for folders,
 * questions and runs come from counter statements on CWB_MAX_IDS and are then passed into inserts,
 * while rules, responses and profiles are inserted without an ID column. Child rows such as folder
 * links, question rules, response answers and profile variables are keyed by their parent ID and
 * have their own delete-by-parent statements.
 */
package com.renrevia.workbench.wizard;

public class WizardStrings {
	/**
	 * Kept apart from the section IDs -1 to -9 below, so no section shares its value.
	 */
	public static int topNodeID = -9999;
	
	/**
	 * Each section has its own negative constant, running -1 through -9 with no repeats; code that
	 * matches on these relies on them staying distinct.
	 */
	public static int adminNodeID = -1;
	public static int testProfilesNodeID = -2;
	public static int questionSetsNodeID = -3;
	public static int domainsNodeID = -4;
	public static int conceptsNodeID = -5;
	public static int rulesNodeID = -6;
	public static int aliasListsNodeID = -7;
	public static int tasksNodeID = -8;
	public static int facetSetsNodeID = -9;
	
	/**
	 * Runs as one T-SQL transaction: the update bumps the counter, then the select reads it back,
	 * so the caller gets the new value; if max_folder_id was 41 the result is 42. The select
	 * returns one row per row in CWB_MAX_IDS, so a single ID comes back only while that table
	 * holds one row.
	 */
	public static String GetNextFolderID_SQL =
  "begin tran update CWB_MAX_IDS set max_folder_id = max_folder_id + 1 select max_folder_id from CWB_MAX_IDS commit tran"; 
	/**
	 * Same increment-then-read pattern as the folder counter, on max_question_id; the value it
	 * returns is the question_id to pass into AddQuestion_SQL.
	 */
	public static String GetNextQuestionID_SQL =
  "begin tran update CWB_MAX_IDS set max_question_id = max_question_id + 1 select max_question_id from CWB_MAX_IDS commit tran"; 
	/**
	 * Same pattern for run IDs; the result feeds the first placeholder of AddRun_SQL.
	 */
	public static String GetNextRunID_SQL =
  "begin tran update CWB_MAX_IDS set max_run_id = max_run_id + 1 select max_run_id from CWB_MAX_IDS commit tran"; 		

  /**
   * Matches on the label, so if several folders share a label every matching ID comes back.
   */
  public static String GetFolderIdByName_SQL =
  "select folder_id from CWB_FOLDER where folder_label = ?";
	public static String GetFolderNameByID_SQL =
	"select folder_label from CWB_FOLDER where folder_id = ?";
	/**
	 * type_id is the third value; GetFolderTypeName_SQL turns it into a name.
	 */
	public static String AddFolder_SQL =
	"insert into CWB_FOLDER (folder_id, folder_label, type_id) values (?, ?, ?)";
	public static String DeleteFolder_SQL =
	"delete from CWB_FOLDER where folder_id = ?";
	/**
	 * Binds the new label first and the folder ID second.
	 */
	public static String SetFolderName_SQL =
	"update CWB_FOLDER set folder_label = ? where folder_id = ?";

	public static String GetChildFolderIDs_SQL =
  "select child_folder_id from CWB_FOLDER_HIERARCHY where parent_folder_id = ?";
  /**
   * Binds parent first, then child.
   */
  public static String AddChildFolder_SQL =
	"insert into CWB_FOLDER_HIERARCHY (parent_folder_id, child_folder_id)" +
	" values (?, ?)";
  /**
   * Deletes by child only, removing the link to whatever parent the folder had.
   */
  public static String DeleteChildFolder_SQL =
  "delete from CWB_FOLDER_HIERARCHY where child_folder_id = ?";

  public static String GetFolderTypeName_SQL =
  "select type_name from CWB_FOLDER_TYPES where type_id = ?";
  
  /**
   * no_content is not set by AddQuestion_SQL, so it holds the column's default until
   * SetNoContentForQuestion_SQL writes it.
   */
  public static String GetQuestion_SQL =
  "select question, no_content from CWB_MANAGED_QUESTIONS where question_id = ?";
  /**
   * Matches the full question text, so repeated copies of the same text return several IDs.
   */
  public static String GetIdForQuestion_SQL =
  "select question_id from CWB_MANAGED_QUESTIONS where question = ?";
	public static String GetAllQuestions_SQL =
	"select question from CWB_MANAGED_QUESTIONS";
  public static String AddQuestion_SQL =
	"insert into CWB_MANAGED_QUESTIONS (question_id, question) values (?, ?)";
  public static String DeleteQuestion_SQL =
  "delete from CWB_MANAGED_QUESTIONS where question_id = ?";
  public static String SetNoContentForQuestion_SQL =
	"update CWB_MANAGED_QUESTIONS set no_content = ? where question_id = ?";
  
  /**
   * count(*) always gives one row, with 0 for a folder that has no questions.
   */
  public static String GetFolderQuestionCount_SQL =
	"select count(*) from CWB_FOLDER_QUESTIONS where folder_id = ?";
  public static String GetFolderIDsForQuestion_SQL =
	"select folder_id from CWB_FOLDER_QUESTIONS where question_id = ?";
  public static String GetFolderQuestionIDs_SQL =
  "select question_id from CWB_FOLDER_QUESTIONS where folder_id = ?";
  /**
   * Returns a row only when the question is in that folder; binds question ID before folder ID.
   */
  public static String GetQuestionIdInSet_SQL =
  "select question_id from CWB_FOLDER_QUESTIONS where question_id = ? and folder_id = ?";
	/**
	 * Binds folder ID first, the reverse of DeleteQuestionFromFolder_SQL and
	 * GetQuestionIdInSet_SQL, which take the question ID first.
	 */
	public static String AddQuestionToFolder_SQL =
	 "insert into CWB_FOLDER_QUESTIONS (folder_id, question_id) values (?, ?)";
	public static String DeleteQuestionFromFolder_SQL =
	 "delete from CWB_FOLDER_QUESTIONS where question_id = ? and folder_id = ?";
	/**
	 * Clears every question link of one folder without touching the questions themselves.
	 */
	public static String DeleteFolderEntries_SQL =
	"delete from CWB_FOLDER_QUESTIONS where folder_id = ?";

	/**
	 * Joins on question_id only, so it gathers purposes from every response recorded for the
	 * folder's questions, across all runs.
	 */
	public static String GetQuestionSetPurposes_SQL = "select distinct purpose"+
	 " from CWB_FOLDER_QUESTIONS, CWB_RESPONSE_ANSWERS where folder_id = ? and"+
	 " CWB_FOLDER_QUESTIONS.question_id = CWB_RESPONSE_ANSWERS.question_id ";
  /**
   * max gives one row even when the set has no runs; the value is then NULL.
   */
  public static String GetLastRunIdForSet_SQL = "select max(run_id) from CWB_TEST_RUNS where question_set_id = ?";
  public static String GetQuestionSetIdForRun_SQL = 
    "select question_set_id from CWB_TEST_RUNS where run_id = ?";
  public static String GetProfileRunIDs_SQL = 
    "select run_id from CWB_TEST_RUNS where profile_id = ?";
  public static String GetQuestionSetRunIDs_SQL = 
    "select run_id from CWB_TEST_RUNS where question_set_id = ?";
  public static String GetQuestionSetRuns_SQL = 
    "select run_id, profile_id, start_time, end_time, run_description "
  + "from CWB_TEST_RUNS where question_set_id = ?";
  public static String GetTestRun_SQL = 
   "select run_id, profile_id, start_time, end_time, run_description"+
   " from CWB_TEST_RUNS where run_id = ?";
  /**
   * The run ID is passed in, taken from GetNextRunID_SQL; end_time is left out here and filled
   * later by SetEndTimeForRun_SQL.
   */
  public static String AddRun_SQL = 
   "insert into CWB_TEST_RUNS (run_id, question_set_id, profile_id, start_time, run_description)"+
   " values (?, ?, ?, ?, ?)";
  public static String SetEndTimeForRun_SQL =
  "update CWB_TEST_RUNS set end_time = ? where run_id = ?";
  public static String SetNoteForRun_SQL =
  "update CWB_TEST_RUNS set run_description = ? where run_id = ?";
  public static String DeleteRun_SQL = 
    "delete from CWB_TEST_RUNS where run_id = ?";

  /**
   * Name and domain together identify a rule; AddRule_SQL inserts no rule_id, so this lookup is
   * how a caller learns the ID after inserting.
   */
  public static String GetIdForRule_SQL = 
  "select rule_id from CWB_RULES where rule_name = ? and rule_domain = ?";
  public static String GetRule_SQL = 
    "select rule_name, rule_domain from CWB_RULES where rule_id = ?";
	/**
	 * Counts only links whose rule_id exists in CWB_RULES, because of the join.
	 */
	public static String GetQuestionRuleCount_SQL =
	"select count(*) from CWB_RULES, CWB_QUESTION_RULES"+
	" where CWB_RULES.rule_id = CWB_QUESTION_RULES.rule_id"+
	" and question_id = ?";
  public static String GetQuestionRules_SQL = 
    "select CWB_RULES.rule_id, rule_name, rule_domain"+
   " from CWB_RULES, CWB_QUESTION_RULES"+
   " where CWB_RULES.rule_id = CWB_QUESTION_RULES.rule_id"+
   " and question_id = ?";
  public static String AddRule_SQL =
  "insert into CWB_RULES (rule_name, rule_domain) values (?, ?)";
  public static String AddQuestionRule_SQL =
  "insert into CWB_QUESTION_RULES (question_id, rule_id) values (?, ?)";
  /**
   * Removes all rule links of a question but leaves the CWB_RULES rows.
   */
  public static String DeleteQuestionRules_SQL = "delete from CWB_QUESTION_RULES where question_id = ?";
  
  public static String GetQuestionIdForResponse_SQL =
    "select question_id from CWB_QUESTION_RESPONSES where response_id = ?";
  public static String GetRunIdForResponse_SQL=
    "select run_id from CWB_QUESTION_RESPONSES where response_id = ?";
    public static String GetResponseID_SQL =
  "select response_id from CWB_QUESTION_RESPONSES where run_id = ?"+
  " and question_id = ?";
  /**
   * Three placeholders: run ID, question ID, then the test date, which narrows the match when a
   * run holds several tests of the same question.
   */
  public static String GetResponseIDByDate_SQL = 
   "select response_id from CWB_QUESTION_RESPONSES where run_id = ?"+
   " and question_id = ? and test_date = ?";
    public static String GetRunResponseIDs_SQL =
    "select response_id from CWB_QUESTION_RESPONSES where run_id = ?";
    public static String GetQuestionResponseIDs_SQL = 
      "select response_id from CWB_QUESTION_RESPONSES where question_id = ?";
    public static String GetQuestionRunResponseIDs_SQL = 
    "select response_id from CWB_QUESTION_RESPONSES where question_id = ?"+
    " and run_id = ?";
    /**
     * The question ID is bound twice, once for the outer query and once for the subquery. If two
     * responses share the latest test_date both IDs come back; with no responses the subquery
     * yields NULL and nothing matches.
     */
    public static String GetLastQuestionResponseID_SQL = 
    "select a.response_id from CWB_QUESTION_RESPONSES a where"
     + " a.question_id = ? and a.test_date in"
     + " (select max(b.test_date) from CWB_QUESTION_RESPONSES b where b.question_id = ?)";
    /**
     * Same two-binding shape as the query above, returning the response time instead of the ID.
     */
    public static String GetLastQuestionResponseTime_SQL = 
    "select a.response_time from CWB_QUESTION_RESPONSES a where a.question_id = ?"
+ " and a.test_date in"
+ " (select max(b.test_date) from CWB_QUESTION_RESPONSES b where b.question_id = ?)";
    public static String GetRunQuestionResponseTime_SQL = 
      "select response_time from CWB_QUESTION_RESPONSES where "
+ "run_id = ? and question_id = ?";
    public static String GetRunQuestionResponseID_SQL = 
    "select response_id from CWB_QUESTION_RESPONSES where"
      + " run_id = ? and question_id = ?";
    public static String GetQuestionResponseCount_SQL =
  "select count(*) from CWB_QUESTION_RESPONSES where question_id = ?";
    public static String GetQuestionResponses_SQL = 
      "select response_id, run_id, test_date, response_time"
+ " from CWB_QUESTION_RESPONSES where question_id = ?";
    public static String GetLastQuestionTestDate_SQL =
    "select max(test_date) from CWB_QUESTION_RESPONSES where question_id = ?";
    public static String GetResponseGIML_SQL = 
      "select head_giml, tail_giml, facet_giml from CWB_QUESTION_RESPONSES where response_id = ?";
   public static String GetResponseRunID_SQL =
     "select run_id from CWB_QUESTION_RESPONSES where response_id = ?";
   public static String GetAvgResponseTimeForRun_SQL =
  "select avg(response_time) from CWB_QUESTION_RESPONSES where run_id = ?";
   public static String GetRunQuestionIDs_SQL = 
     "select question_id from CWB_QUESTION_RESPONSES where run_id = ?";
    /**
     * No response_id is supplied; seven values are bound in the listed column order, ending with
     * the three GIML columns.
     */
    public static String AddQuestionResponse_SQL =
    "insert into CWB_QUESTION_RESPONSES (run_id, question_id, test_date,"
+" response_time, head_giml, tail_giml, facet_giml) values (?, ?, ?, ?, ?, ?, ?)";
    public static String DeleteResponse_SQL =
      "delete from CWB_QUESTION_RESPONSES where response_id = ?";
    public static String GetAllPurposes_SQL = 
  "select distinct purpose from CWB_RESPONSE_ANSWERS order by purpose";
    public static String GetResponsePurposes_SQL = 
      "select distinct purpose from CWB_RESPONSE_ANSWERS where response_id = ?";

  /**
   * Answers are keyed by question_id plus answer_hash, so one question can own many answers.
   */
  public static String GetQuestionAnswers_SQL =
   "select answer_hash, answer_giml, grade, note from"+
  " CWB_QUESTION_ANSWERS where question_id = ?";
  /**
   * The join needs both question_id and answer_hash because an answer_hash identifies an answer
   * only together with its question; results follow rank.
   */
  public static String GetQuestionAnswersGIML_SQL = 
    "select answer_giml from CWB_RESPONSE_ANSWERS, CWB_QUESTION_ANSWERS"+
    " where response_id = ? and "+
    " CWB_RESPONSE_ANSWERS.question_id = CWB_QUESTION_ANSWERS.question_id and"+
    " CWB_RESPONSE_ANSWERS.answer_hash = CWB_QUESTION_ANSWERS.answer_hash order by rank";
  /**
   * Binds response ID then purpose; answer_hash and question_id are qualified because both joined
   * tables have those columns.
   */
  public static String GetPurposeAnswersGIML_SQL = 
  "select CWB_RESPONSE_ANSWERS.question_id, answer_id, CWB_RESPONSE_ANSWERS.answer_hash, answer_giml, grade, note from CWB_RESPONSE_ANSWERS, CWB_QUESTION_ANSWERS"+
  " where response_id = ? and purpose = ? and"+
  " CWB_RESPONSE_ANSWERS.question_id = CWB_QUESTION_ANSWERS.question_id and"+
  " CWB_RESPONSE_ANSWERS.answer_hash = CWB_QUESTION_ANSWERS.answer_hash order by rank";
  public static String DeleteResponseAnswers_SQL = 
    "delete from CWB_RESPONSE_ANSWERS where response_id = ?";
  public static String GetResponseAnswers_SQL = 
   "select answer_id, purpose, rank, grade, note, CWB_RESPONSE_ANSWERS.answer_hash"+
   " from CWB_RESPONSE_ANSWERS, CWB_QUESTION_ANSWERS"+
    " where response_id = ? and"+
    " CWB_RESPONSE_ANSWERS.question_id = CWB_QUESTION_ANSWERS.question_id and"+
    " CWB_RESPONSE_ANSWERS.answer_hash = CWB_QUESTION_ANSWERS.answer_hash order by rank";
  /**
   * rank is stored per response answer and is what the GIML and answer queries sort on.
   */
  public static String AddResponseAnswer_SQL =
    "insert into CWB_RESPONSE_ANSWERS (question_id, response_id, purpose, answer_hash, rank)"
+" values (?, ?, ?, ?, ?)";
  public static String AddQuestionAnswer_SQL = 
    "insert into CWB_QUESTION_ANSWERS (question_id, answer_hash, answer_giml) values (?, ?, ?)";
public static String GetQuestionAnswer_SQL =
  "select question_id, answer_giml from CWB_QUESTION_ANSWERS"
+ " where question_id = ? and answer_hash = ?";
/**
 * Binds the new GIML first, then question ID and answer hash.
 */
public static String SetAnswerGIML_SQL = 
  "update CWB_QUESTION_ANSWERS set answer_giml = ? where question_id = ? and answer_hash = ?";
/**
 * grade and note are written together, so updating one means resending the other.
 */
public static String SetAnswerGrade_SQL =
  "update CWB_QUESTION_ANSWERS set grade = ?, note = ? where question_id = ? and answer_hash = ?";
  public static String DeleteQuestionAnswers_SQL =
    "delete from CWB_QUESTION_ANSWERS where question_id = ?";
  /**
   * Purpose is fixed to 'ANSWER' here, while GetRunGrades_SQL takes it as a parameter.
   */
  public static String GetRunAnswers_SQL = 
  "select ra.question_id, rank, answer_hash from CWB_QUESTION_RESPONSES r, CWB_RESPONSE_ANSWERS ra"+
   " where r.run_id = ? and r.response_id = ra.response_id and purpose = 'ANSWER'";
  /**
   * Placeholders are run ID, a rank limit and a purpose; with a limit of 3 only answers ranked 3
   * or lower are graded. Ordering by question_id keeps each question's grades next to each other.
   */
  public static String GetRunGrades_SQL = 
    "select ra.question_id, grade from CWB_QUESTION_RESPONSES r, CWB_RESPONSE_ANSWERS ra, CWB_QUESTION_ANSWERS qa"+
    " where r.run_id = ? and r.response_id = ra.response_id and ra.rank <= ? and ra.purpose = ?"+
    " and ra.question_id = qa.question_id and ra.answer_hash = qa.answer_hash"+
    " order by ra.question_id";
  /**
   * Sorted by purpose, as GetAllPurposes_SQL is.
   */
  public static String GetRunPurposes_SQL = 
    "select distinct purpose from CWB_QUESTION_RESPONSES r, CWB_RESPONSE_ANSWERS ra"+
     " where r.run_id = ? and r.response_id = ra.response_id order by purpose";

  public static String GetProfileName_SQL = 
    "select profile_name from CWB_TEST_PROFILES where profile_id = ?";
  /**
   * The three profile selects return the same eight columns in the same order, so one row reader
   * can serve them all.
   */
  public static String GetProfilesForFolder_SQL =
  "select profile_id, profile_name, domain_group, language, question_type, init_questions, collections, use_users_dict"+
  " from CWB_TEST_PROFILES where folder_id = ?";
  public static String GetProfileByName_SQL =
  "select profile_id, profile_name, domain_group, language, question_type, init_questions, collections, use_users_dict"+
  " from CWB_TEST_PROFILES where profile_name = ?";
  public static String GetAllTestProfiles_SQL =
	  "select profile_id, profile_name, domain_group, language, question_type, init_questions, collections, use_users_dict"+
	  " from CWB_TEST_PROFILES";
	  /**
	   * folder_id comes first; profile_id is not supplied.
	   */
	  public static String AddTestProfile_SQL =
	    "insert into CWB_TEST_PROFILES (folder_id, profile_name, domain_group, language, question_type, init_questions, collections, use_users_dict)"+
	    " values (?, ?, ?, ?, ?, ?, ?, ?)";
	  /**
	   * profile_name and folder_id are not changed; the profile ID is the seventh and last
	   * placeholder.
	   */
	  public static String UpdateTestProfile_SQL = 
	    "update CWB_TEST_PROFILES set domain_group = ?, language = ?, question_type = ?, init_questions = ?, collections = ?, use_users_dict = ? where profile_id = ?";
	  public static String DeleteTestProfile_SQL =
	    "delete from CWB_TEST_PROFILES where profile_id = ?";
	  public static String GetProfileNameForRun_SQL =
	    "select profile_name from CWB_TEST_RUNS tr, CWB_TEST_PROFILES tp where run_id = ? and tr.profile_id = tp.profile_id";
	  /**
	   * Settings are name/value pairs per profile; DeleteProfileSetting_SQL removes one by name,
	   * DeleteProfileSettings_SQL removes all of a profile's settings.
	   */
	  public static String AddProfileSetting_SQL = 
	    "insert into CWB_TEST_PROFILE_VARS (profile_id, variable_name, variable_value)"+
	    " values (?, ?, ?)";
	  public static String GetProfileSettings_SQL =
	    "select variable_name, variable_value from CWB_TEST_PROFILE_VARS where profile_id = ?";
	  public static String GetVariableInProfile_SQL = 
	    "select variable_value from CWB_TEST_PROFILE_VARS where profile_id = ? and variable_name = ?";
	  public static String DeleteProfileSetting_SQL =
	    "delete from CWB_TEST_PROFILE_VARS where profile_id = ? and variable_name = ?";
	  public static String DeleteProfileSettings_SQL =
	    "delete from CWB_TEST_PROFILE_VARS where profile_id = ?";
	  
}
