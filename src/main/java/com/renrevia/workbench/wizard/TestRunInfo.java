package com.renrevia.workbench.wizard;

import com.renrevia.workbench.Kit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Primary class for storing information about a complete test run.
 */
public class TestRunInfo implements Serializable
{
    // Index of the percent of the graded top answers that were good.
    public static final int PCT_GOOD = 0;

    // Index of the percent of the graded top answers that were ok.
    public static final int PCT_OK = 1;

    // Index of the percent of the graded top answers that were bad.
    public static final int PCT_BAD = 2;

    // Index of the percent of the top answers that were not graded.
    public static final int PCT_UNGRADED = 3;

    // The percent of questions that passed based on the pass critieria:
    public static final int PCT_PASSED = 4;

    // The size of the percent array:
    public static final int PCTS_COUNT = 5;

    //////////
    // The test run ID.
    private int mRunID;

    //////////
    // The test profile ID used for the test run.
    private int mProfileID;

    //////////
    // The time the run started.
    private Timestamp mStartTime;

    //////////
    // The time the run ended.
    private Timestamp mEndTime;

    //////////
    // The complete set of question IDs tested for the run.
    private int[] mQuestionIDs;

    //////////
    // The note provided by the user for the entire test run.
    private String mNote;

    /**
     * Construct the test run info object from the specified test run.
     *
     * @param pRunID - the ID of the test run.
     * @param pProfileID - the ID of the test profile used for the test run.
     * @param pStartTime - the starting the test run.
     * @param pEndTime - the ending time of the test run.
     * @param pNote - the note provided by the user on the entire test run.
     */
    public TestRunInfo(int pRunID, int pProfileID,
                       Timestamp pStartTime, Timestamp pEndTime, String pNote)
    {
        mRunID = pRunID;
        mProfileID = pProfileID;
        mStartTime = pStartTime;
        mEndTime = pEndTime;
        mNote = pNote;
    }

    /**
     * Retrieves the database ID of the test run.
     *
     * @return the ID.
     */
    public int getRunID()
    {
        return mRunID;
    }

    /**
     * Retrieves the profile ID of the test run.
     *
     * @return the ID.
     */
    public int getProfileID()
    {
        return mProfileID;
    }

    /**
     * Retrieves the start timestamp of the test run.
     *
     * @return mStartTime member.
     */
    public Timestamp getStartTimestamp()
    {
        return mStartTime;
    }

    /**
     * Retrieves the end timestamp of the test run.
     *
     * @return mEndTime member.
     */
    public Timestamp getEndTimestamp()
    {
        return mEndTime;
    }

    /**
     * The note provided by the user for the test run.
     *
     * @return the note, null if there isn't one.
     */
    public String getNote()
    {
        return mNote;
    }

    /**
     * Set the note member to the specified value.
     *
     * @param pNote - the new value for mNote.
     */
    public void setNote(String pNote)
    {
        mNote = pNote;
    }

    /**
     * Get the number of questions run for the test run.
     *
     * @return cardinality of the run.
     */
    public int getQuestionCount()
    {
        // The question IDs are loaded lazily on the first call and kept; if the lookup returns
        // null the field stays null, so each later call queries again and the count reads as 0.
        if (mQuestionIDs == null)
            mQuestionIDs = DBKit.getRunQuestionIDs(mRunID);
        return mQuestionIDs == null ? 0 : mQuestionIDs.length;
    }

    /**
     * Get the total time the test run took:
     *
     * @return the elapsed time (in milliseconds), 0 if either time is missing.
     */
    public int getElapsedTime()
    {
        int testTime = 0;

        if (mStartTime != null && mEndTime != null)
            testTime = (int) (mEndTime.getTime() - mStartTime.getTime());

        return testTime;
    }

    /**
     * Gets the average response time for the run.
     *
     * @return the average.
     */
    public int getAvgResponseTime()
    {
        return DBKit.getAvgResponseTimeForRun(mRunID);
    }

    /**
     * Gets the starting time the run started.
     *
     * @return string of the start time.
     */
    public String getStartTime()
    {
        return getStringForTimestamp(mStartTime);
    }

    /**
     * Gets the ending time the run ended.
     *
     * @return string of the end time.
     */
    public String getEndTime()
    {
        return getStringForTimestamp(mEndTime);
    }

    /**
     * Get a string representation of the date by:
     * Checking pTime for null, and performing the
     * correct action, then truncating any extra
     * digits from the seconds (milliseconds).
     *
     * @return the formatted string.
     */
    private String getStringForTimestamp(Timestamp pTime)
    {
        String timeString;

        if (pTime != null)
        {
            // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.fffffffff" and always has a fractional
            // part, so the last '.' marks the start of the fraction; for example "2001-02-03
            // 04:05:06.7" becomes "2001-02-03 04:05:06".
            timeString = pTime.toString();
            int dotIndex = timeString.lastIndexOf('.');
            timeString = timeString.substring(0, dotIndex);
        }
        else
            timeString = "";

        return timeString;
    }

    /**
     * Get an array of percentages for the test run.
     *
     * @param pPurpose - the current purpose used to filter for data results.
     * @param pPassGood - minimum # of good grades out of pPassTop for a question to pass.
     * @param pPassBad - maximum # of bad grades out of pPassTop for a question to pass.
     * @param pPassTop - filter included for top answers.
     * @return the definitions of the array entries are defined above.
     */
    public int[] getScorePercents(String pPurpose,
                                  int pPassGood, int pPassBad, int pPassTop)
    {
        int[] scorePercents = new int[PCTS_COUNT];
        try
        {
            PreparedStatement ps = DBKit.getGetRunGradesPS();
            if (ps != null)
            {
                ps.setInt(1, mRunID);
                ps.setInt(2, pPassTop);
                ps.setString(3, pPurpose);
                ResultSet rs = ps.executeQuery();

                // Rows are expected grouped by question ID, because a question is scored only when
                // the ID changes; rows of one question split apart would be counted as separate
                // questions. The start value -1 assumes real IDs are never negative.
                int questionID = -1;
                int qGoodCount = 0, qBadCount = 0;
                int tGoodCount = 0, tBadCount = 0,
                    tOkCount = 0, tUngradedCount = 0;
                int passedCount = 0, gradeCount = 0,
                    questionCount = 0, noContentCount = 0;

                while (rs.next())
                {
                    int newQuestionID = rs.getInt(1);
                    int grade = rs.getInt(2);
                    // Every row counts toward the grade total, including ungraded ones, so the
                    // four grade percents share one denominator.
                    ++gradeCount;

                    if (newQuestionID != questionID)
                    {
                        // This closes out the previous question before the counters are reset;
                        // questionID >= 0 skips the pass check on the first row, when no question
                        // is open yet.
                        if (questionID >= 0 &&
                            qGoodCount >= pPassGood &&
                            qBadCount <= pPassBad)
                        {
                            ++passedCount;
                        }
                        qGoodCount = 0;
                        qBadCount = 0;
                        questionID = newQuestionID;
                        ++questionCount;
                        // No-content questions still count in questionCount and may still pass,
                        // but they are removed from the denominator of the pass percent.
                        if (DBKit.getQuestion(questionID).getNoContent())
                            ++noContentCount;
                    }

                    switch (grade)
                    {
                        case 3: // good
                            ++qGoodCount;
                            ++tGoodCount;
                            break;

                        // An ok grade adds to the totals only, so it neither helps nor hurts a
                        // question against the pass criteria.
                        case 2: // ok
                            ++tOkCount;
                            break;

                        case 1: // bad
                            ++qBadCount;
                            ++tBadCount;
                            break;

                        default:
                            ++tUngradedCount;
                            break;
                    }
                }

                // The last question has no following ID change, so its pass check has to be
                // repeated after the loop.
                if (questionID >= 0 &&
                    qGoodCount >= pPassGood &&
                    qBadCount <= pPassBad)
                {
                    ++passedCount;
                }

                // With no rows every percent stays 0, which avoids division by zero. Integer
                // division truncates, so the four grade percents can add up to less than 100; for
                // example 1 good of 3 gives 33.
                if (gradeCount > 0)
                {
                    int questionsTested = questionCount - noContentCount;

                    scorePercents[PCT_GOOD] = tGoodCount * 100 / gradeCount;
                    scorePercents[PCT_OK] = tOkCount * 100 / gradeCount;
                    scorePercents[PCT_BAD] = tBadCount * 100 / gradeCount;
                    scorePercents[PCT_UNGRADED] = tUngradedCount * 100/ gradeCount;
                    // Example: 10 questions, 2 with no content, 6 passed, gives 6 * 100 / 8 = 75.
                    scorePercents[PCT_PASSED] = questionsTested > 0 ?
                        (passedCount * 100 / questionsTested) : 0;
                }
            }
        }
        catch (SQLException ex) { Kit.handleProgramException(ex); }

        return scorePercents;
    }

    /**
     * Provides a sort criteria based on the start timestamp of each run.
     *
     * @param pObj - the object being compared against the member.
     * @return 1 if the other run has no start timestamp, -1 if this run
     * has none, otherwise the comparison of the two start timestamps.
     */
    public int compareTo(Object pObj)
    {
        // A non-TestRunInfo argument throws ClassCastException. A run with no start time sorts
        // first, but two runs both lacking one return 1 both ways, so the ordering is not
        // symmetric for them.
        TestRunInfo testRunInfo = (TestRunInfo) pObj;
        Timestamp startTime = getStartTimestamp();
        Timestamp otherStartTime = testRunInfo.getStartTimestamp();

        if (otherStartTime == null)
            return 1;
        else if (startTime == null)
            return -1;
        else
          return startTime.compareTo(otherStartTime);
    }

    /**
     * For serialization.
     */
    private void writeObject(ObjectOutputStream pOut) throws IOException
    {
        pOut.defaultWriteObject();
    }

    /**
     * For serialization.
     */
    private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException
    {
        pIn.defaultReadObject();
    }

}  // End class TestRunInfo.
