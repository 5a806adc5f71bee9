/*
 * Holds one test question and derives its grading results from per-response answer records fetched
 * through DBKit, either for the question's latest response or for a given test run.
 * mapGradesForResponse turns a response's answers into per-purpose count arrays, grade lists and,
 * for runs, answer-hash lists; the getters build these lazily into instance caches that reScore
 * clears. Pass checks compare the top-ranked counts against thresholds read from TopPanel. A
 * separate path rebuilds the question's rule links by matching the question text against every
 * dictionary rule in a static, lazily loaded list.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.analysis.ActionEvaluator;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.Matcher;
import com.renrevia.match.SentenceMatcher;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.nlp.Sentence;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.util.IntArrayList;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DictionaryUtilities;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class QuestionInfo implements Serializable
{

	private HashMap mRunAnswersMap;
	private int mQuestionID;
	private String mQuestion;
	private boolean mNoContent;
	private HashMap mRunScoresMap; // RunID ==> HashMap (purpose ==> int[])
	private HashMap mRunGradesMap; // RunID ==> HashMap (purpose ==> IntArrayList)
	private HashMap mPurposeGradesMap; // purpose ==> IntArrayList

	/**
	 * Static cache shared by all instances; once filled it is kept, so later dictionary changes
	 * are not picked up by getRuleList.
	 */
	private static List sAllRulesList = null;
	public static List getRuleList()
	{
		// Rule registration with DBKit happens only while filling the cache, so each rule is
		// looked up at most once per fill, and only when Wizard.sRulesEnabled is set.
		if(sAllRulesList == null)
		{
			sAllRulesList = DictionaryUtilities.getAllObjectsOfType("RULE");

	    if(Wizard.sRulesEnabled)
	    {
	      Iterator ruleIter = sAllRulesList.iterator();
	      ActionRule rule;
	      String ruleName;
	      Domain domain;
	      String ruleDomain;
	      int ruleId;
	      while(ruleIter.hasNext())
	      {
	        rule = (ActionRule)ruleIter.next();
	        ruleName = rule.getName();
	        domain = rule.getDomain();
	        // Rules without a domain are registered under an empty domain string.
	        ruleDomain = (domain != null) ? domain.toString() : "";
	        // register rules the database does not know yet
	        ruleId = DBKit.getIdForRule(ruleName, ruleDomain);
	        if(ruleId < 0)
	          DBKit.addRule(ruleName, ruleDomain);
	      }
	    }
		}

		return(sAllRulesList);
	}


  //These are indexes in the counts array.
	public static final int TOP_GOOD = 0;
	public static final int TOP_OK = 1;
	public static final int TOP_BAD = 2;
	public static final int TOP_UNGRADED = 3;
	public static final int TOTAL_GOOD = 4;
	public static final int TOTAL_OK = 5;
	public static final int TOTAL_BAD = 6;
	public static final int TOTAL_UNGRADED = 7;
	public static final int TOTAL = 8;
	public static final int TOTAL_COUNTS = 9;
	

	/**
	 * Adds each answer of the response to the three maps, keyed by purpose; pAnswersMap may be
	 * null, and nothing happens when either of the other two maps is null.
	 */
	static void mapGradesForResponse(int pResponseID, HashMap pGradesMap, HashMap pCountsMap, HashMap pAnswersMap)
	{
		if(pGradesMap != null && pCountsMap != null)
		{
			int passTopCount = TopPanel.getInstance().getPassTopCount();
			ArrayList answerList = DBKit.getResponseAnswerInfo(pResponseID);

			// The iterator is taken here, so reusing answerList below for a purpose's hash list
			// does not disturb the loop.
			Iterator iter = answerList.iterator();
			while(iter.hasNext())
			{
				ResponseAnswerInfo answerInfo = (ResponseAnswerInfo)iter.next();
				String purpose = answerInfo.getPurpose();
				int grade = answerInfo.getGrade();
				int rank = answerInfo.getRank();
				String answerHash = answerInfo.getAnswerHash();

				int counts[];
				IntArrayList gradeList = (IntArrayList)pGradesMap.get(purpose);
				counts = (int[])pCountsMap.get(purpose);
				// The first answer for a purpose creates its count array, grade list and hash list
				// together, so the lists exist whenever the array does.
				if(counts == null)
				{
					counts = new int[TOTAL_COUNTS];
					pCountsMap.put(purpose, counts);
					gradeList = new IntArrayList(10);
					pGradesMap.put(purpose, gradeList);
					if(pAnswersMap != null)
					{
						answerList = new ArrayList();
						pAnswersMap.put(purpose, answerList);
					}
				}
				int answerCount = counts[TOTAL];

				gradeList.add(grade);
				if(pAnswersMap != null)
					((ArrayList)pAnswersMap.get(purpose)).add(answerHash);
				// Grade 1 is bad, 2 ok, 3 good, anything else ungraded; for example, with a pass
				// top count of 3, an answer of rank 2 and grade 3 adds one to TOTAL_GOOD, TOP_GOOD
				// and TOTAL.
				switch(grade)
				{
					case 1 :
						counts[TOTAL_BAD]++;
						if(rank <= passTopCount)
							counts[TOP_BAD]++;
						break;
					case 2 :
						counts[TOTAL_OK]++;
						if(rank <= passTopCount)
							counts[TOP_OK]++;
						break;
					case 3 :
						counts[TOTAL_GOOD]++;
						if(rank <= passTopCount)
							counts[TOP_GOOD]++;
						break;
					default :
						counts[TOTAL_UNGRADED]++;
						if(rank <= passTopCount)
							counts[TOP_UNGRADED]++;
				}
				counts[TOTAL]++;
			}
		}
	}

	public QuestionInfo(int pQuestionID, String pQuestion, boolean pNoContent)
	{
		mQuestionID = pQuestionID;
		mQuestion = pQuestion;
		mNoContent = pNoContent;
	}

	public String getQuestion()
	{
		return(mQuestion);
	}

	public int getID()
	{
		return(mQuestionID);
	}

	public String getLastTestDate()
	{
		return(DBKit.getLastQuestionTestDate(mQuestionID));
	}

	public int getResponseCount()
	{
		return(DBKit.getQuestionResponseCount(mQuestionID));
	}

	public int getLastResponseTime()
	{
		return(DBKit.getLastQuestionResponseTime(mQuestionID));
	}
	
	public int getResponseTimeForRun(int pRunID)
	{
		return(DBKit.getRunQuestionResponseTime(pRunID, mQuestionID));
	}

  public boolean getPassed(String pPurpose)
    {
    TopPanel topPanel = TopPanel.getInstance();
    int[] scoreCounts;
    boolean passed;
    int passTopCount;
    int passGoodCount;
    int passBadCount;
      passTopCount = topPanel.getPassTopCount();
      passGoodCount = topPanel.getPassGoodCount();
      passBadCount = topPanel.getPassBadCount();
      scoreCounts = getScoreCounts(pPurpose);
      // Passing needs at least passGoodCount good answers in the top ranks and at most
      // passBadCount bad ones there; with thresholds 1 and 0, counts TOP_GOOD 2 and TOP_BAD 0
      // pass, while TOP_BAD 1 fails.
      passed = (
                (scoreCounts[TOP_GOOD] >= passGoodCount) &&
                (scoreCounts[TOP_BAD] <= passBadCount)
               );
    return(passed);
    }

  public boolean getPassedForRun(int pRunID, String pPurpose)
     {

    TopPanel topPanel = TopPanel.getInstance();
    int[] scoreCounts;
    boolean passed;
    int passTopCount;
    int passGoodCount;
    int passBadCount;
       passTopCount = topPanel.getPassTopCount();
       passGoodCount = topPanel.getPassGoodCount();
       passBadCount = topPanel.getPassBadCount();
       scoreCounts = getScoreCountsForRun(pRunID, pPurpose);
       passed = (
                 (scoreCounts[TOP_GOOD] >= passGoodCount) &&
                 (scoreCounts[TOP_BAD] <= passBadCount)
                );
     return(passed);
     }
  public int[]  getGrades(String pPurpose){
    // Called only to fill mPurposeGradesMap; its result is not used.
    getScoreCounts(pPurpose);
        int answerGrades[] = null;
        if(mPurposeGradesMap != null){
          IntArrayList gradeList;
          gradeList = (IntArrayList)mPurposeGradesMap.get(pPurpose);
          if(gradeList != null){
            answerGrades = gradeList.toArray();
          }
        }
	return((answerGrades != null) ? answerGrades : new int[0]);
    
  }
  public int[] getGradesForRun(int pRunID, String pPurpose){
      // Called to make sure mRunGradesMap exists and holds this run's grades before the lookup
      // below.
      getScoreCountsForRun(pRunID, pPurpose);
          int runPurposeGrades[] = null;
          Integer runKey = new Integer(pRunID);
          HashMap runGradesPurposeMap = (HashMap)mRunGradesMap.get(runKey);

          if(runGradesPurposeMap != null){
            IntArrayList gradeList;
            gradeList = (IntArrayList)runGradesPurposeMap.get(pPurpose);
            if(gradeList != null){
              runPurposeGrades = gradeList.toArray();
            }
          }
  	return((runPurposeGrades != null) ? runPurposeGrades : new int[0]);
  }
  public void setNoContent(boolean pNoContent)
	{
		mNoContent = pNoContent;
	}

	public boolean getNoContent()
	{
		return(mNoContent);
	}
	
	public int getRuleCount()
	{
		return(DBKit.getQuestionRuleCount(mQuestionID));
	}

	/**
	 * Drops all cached counts, grades and answers so the next getter re-reads the responses
	 * through DBKit.
	 */
	public void reScore()
	{
		mPurposeCountsMap = null;
		mPurposeGradesMap = null;
		//and these ...
		mRunScoresMap = null;
		mRunGradesMap = null;
    mRunAnswersMap = null;
	}

	public int getResponseID()
	{
		// Loading the score counts is what sets mResponseID, so this works before any other getter
		// has been called.
		getScoreCounts("ANSWER");
		return(mResponseID);
	}

	private HashMap mPurposeCountsMap;
	private int mResponseID;

	/**
	 * Returns the cached array itself when the purpose has answers, and a new zeroed array of
	 * TOTAL_COUNTS otherwise.
	 */
	public int[] getScoreCounts(String pPurpose)
	{
		if(mPurposeCountsMap == null)
		{
			HashMap gradesMap = new HashMap();
			HashMap countsMap = new HashMap();

			mResponseID = DBKit.getLastQuestionResponseID(mQuestionID);
			// With no response, empty maps are still cached, so later calls do not query DBKit
			// again until reScore.
			if(mResponseID >= 0)
			{
				mapGradesForResponse(mResponseID, gradesMap, countsMap, null);
			}
			mPurposeGradesMap = gradesMap;
			mPurposeCountsMap = countsMap;
		}

		int scoreCounts[] = null;
		if(mPurposeCountsMap != null)
			scoreCounts = (int[])mPurposeCountsMap.get(pPurpose);

		return((scoreCounts != null) ? scoreCounts : new int[TOTAL_COUNTS]);
	}

	public int[] getScoreCountsForRun(int pRunID, String pPurpose)
	{
		// The three run maps are created together, each keyed by run ID as an Integer.
		if(mRunScoresMap == null)
		{
			mRunScoresMap = new HashMap();
			mRunGradesMap = new HashMap();
      mRunAnswersMap = new HashMap();
		}
		int runPurposeScoreCounts[] = null;

		Integer runKey = new Integer(pRunID);
		HashMap runScoresPurposeMap = (HashMap)mRunScoresMap.get(runKey);

		// A run with no response is not cached, so each call for such a run queries DBKit again.
		if(runScoresPurposeMap == null)
		{
			int responseID = DBKit.getRunQuestionResponseID(pRunID, mQuestionID);
			if(responseID >= 0)
			{
				HashMap gradesMap = new HashMap();
				HashMap scoresMap = new HashMap();
        HashMap answersMap = new HashMap();

				mapGradesForResponse(responseID, gradesMap, scoresMap, answersMap);
				if(scoresMap != null)
				{
					mRunScoresMap.put(runKey, scoresMap);
					mRunGradesMap.put(runKey, gradesMap);
          mRunAnswersMap.put(runKey, answersMap);
					runScoresPurposeMap = scoresMap;
				}
			}
		}
		if(runScoresPurposeMap != null)
		{
			runPurposeScoreCounts = (int[])runScoresPurposeMap.get(pPurpose);
		}

		return((runPurposeScoreCounts != null) ? runPurposeScoreCounts : new int[TOTAL_COUNTS]);
	}

  /**
   * Reports whether any later run's answers differ from the first run's: purpose counts must
   * match, each base purpose must exist in the other run, and the answer-hash lists must be equal
   * in length and order; for example base ANSWER [a,b] against [b,a] differs at the first
   * position. Returns false for null or fewer than two runs.
   */
  public boolean doRunAnswersDiffer(TestRunInfo pTestRuns[])
  {
    if(pTestRuns != null)
    {
      int runCount = pTestRuns.length;
      if(runCount > 1)
      {
        ArrayList baseAnswers;
        ArrayList testAnswers;
        int basePurposeCount = 0;

        HashMap baseAnswerMap = new HashMap();
        HashMap testAnswerMap;

        String purpose;
        int runID;
        Integer runKey;
        for(int run=0; run<runCount; ++run)
        {
          runID = pTestRuns[run].getRunID();
          runKey = new Integer(runID);
          // Loads the run's maps for every purpose, not only ANSWER, since mapGradesForResponse
          // fills all purposes of the response.
          getScoreCountsForRun(runID, "ANSWER");
          if(run == 0)
          {
            // Returns null when the run has no response, which is treated as an empty map.
            baseAnswerMap = (HashMap)mRunAnswersMap.get(runKey);
            if(baseAnswerMap == null)
              baseAnswerMap = new HashMap();
            basePurposeCount = baseAnswerMap.size();
          }
          else
          {
            testAnswerMap = (HashMap)mRunAnswersMap.get(runKey);
            if(testAnswerMap == null)
              testAnswerMap = new HashMap();
            if(basePurposeCount != testAnswerMap.size())
            {
              return(true);
            }
            Set basePurposeKeys = baseAnswerMap.keySet();
            Iterator i = basePurposeKeys.iterator();
            while(i.hasNext())
            {
              purpose = (String)i.next();
              testAnswers = (ArrayList)testAnswerMap.get(purpose);
              if(testAnswers == null)
              {
                return(true);
              }
              baseAnswers = (ArrayList)baseAnswerMap.get(purpose);
              int baseAnswerCount = baseAnswers.size();
              if(baseAnswerCount != testAnswers.size())
              {
                return(true);
              }
              if(baseAnswerCount > 0)
              {
                String baseAnswer;
                String testAnswer;
                for(int j=0; j<baseAnswerCount; ++j)
                {
                  baseAnswer = (String)baseAnswers.get(j);
                  testAnswer = (String)testAnswers.get(j);
                  if(!baseAnswer.equals(testAnswer))
                  {
                    return(true);
                  }
                }
              }
            }
          }
        }
      }
    }
    return(false);
  }

	/**
	 * Replaces the question's stored rule links: all existing links are deleted first, then one is
	 * added for each rule that has a domain, matches the question and has a database ID.
	 */
	public void matchQuestionToAllRules()
	{
		ActionRule rule;
		String ruleName;
		Domain domain;
		String ruleDomain;
		int ruleId;

		DBKit.deleteQuestionRules(mQuestionID);
		List allRulesList = getRuleList();
		Iterator ruleIter = allRulesList.iterator();
		while(ruleIter.hasNext())
		{
			rule = (ActionRule)ruleIter.next();
			domain = rule.getDomain();
			if(domain != null)
			{
				if(doesRuleMatchQuestion(rule, mQuestion))
				{
					ruleName = rule.getName();
					ruleDomain = domain.toString();
					ruleId = DBKit.getIdForRule(ruleName, ruleDomain);
					if(ruleId >= 0)
						DBKit.addQuestionRule(mQuestionID, ruleId);
				}
			}
		}
	}

  /**
   * Any RenreviaException goes to Kit.handleProgramException and counts as no match.
   */
  private boolean doesRuleMatchQuestion(ActionRule pRule, String pQuestion)
  {
    boolean ruleMatched = false;
    try
    {
      if((pRule != null) && (pQuestion != null))
      {
        // The question text is parsed into a sentence, and the rule's own sentence condition and
        // result count are matched against it.
        Sentence sentence = Execution.context().languageanalysis().newSentence(pQuestion);
        Matcher matcher = new SentenceMatcher(sentence);
        String iml = pRule.getSentenceCondition();
        int numResults = pRule.getNumMatchedResults();
        if(iml != null)
        {
          VariableInstantiation vi = match(matcher, iml, numResults, sentence);
          ruleMatched = vi != null;
        }
      }
    }

    catch (RenreviaException ex)
    {
      Kit.handleProgramException(ex);
    }
    return(ruleMatched);
  }

	/**
	 * Before matching pIML, every rule in the list whose expanded condition matches the sentence
	 * has its search components evaluated into an ActionEvaluator. Since matchQuestionToAllRules
	 * calls this once per rule, n rules mean about n times n rule matches. Returns null when pIML
	 * does not match.
	 */
	public VariableInstantiation match(
	  Matcher pMatcher,
	  String pIML,
	  int pNumMatchResults,
	  Sentence pSentence)
	  throws RenreviaException
	{
	  List rules = getRuleList();
	  IMLExpression expr;
	  VariableInstantiation vi;

	  ActionEvaluator ae = null;
	  ae = new ActionEvaluator(pSentence, null);

	  // evaluate the search components of every rule matching the sentence first
	  ActionRule rule;
	  for (int i = 0; i < rules.size(); i++)
	  {
	    rule = (ActionRule) rules.get(i);
	    expr = rule.getParsedSentenceCondition();
	    if (expr != null)
	    {
	    	expr = expr.expandVIL();
	      if (expr != null)
	      {
	        vi = pMatcher.match(expr, rule.getNumMatchedResults());
	        if (vi != null)
	        {
	          ae.evalSearchComponents(rule, vi);
	        }
	      }
	    }
	  }

	  // then match the given IML expression itself
	  Language language = DictionaryManager.getInstance().getDomainList().getLanguage();
	  // The IML text is parsed in the language of the dictionary's domain list.
	  expr = IMLExpression.fromString(pIML, language);
	  expr = expr.expandVIL();
	  vi = pMatcher.match(expr, pNumMatchResults);
	  return vi;
	}
	
	/**
	 * Orders by question text ignoring case, with a null text sorting first; when both are null it
	 * returns 1.
	 */
	public int compareTo(Object pObj)
	{
		QuestionInfo questionInfo = (QuestionInfo)pObj;
		String question = this.getQuestion();
		String otherQuestion = questionInfo.getQuestion();
		if (otherQuestion == null)
			return 1;
		else if (question == null)
			return -1;
		else
			return question.compareToIgnoreCase(otherQuestion);
	}
	
	/**
	 * Default serialization writes the fields, including the caches; the static rule list is not
	 * written.
	 */
	private void writeObject(ObjectOutputStream pOut) throws IOException
	{
		pOut.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException
	{
		pIn.defaultReadObject();
	}
}
