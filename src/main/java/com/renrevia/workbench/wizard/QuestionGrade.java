/*
 * Holds one question's grade at a given rank as three ints set by the constructor; there are no
 * setters, so an instance does not change after it is created.
 */
package com.renrevia.workbench.wizard;

public class QuestionGrade {

  private int  mQuestionID;
  private int  mRank;
  private int  mGrade;

  // ================================================================================
  // PUBLIC METHODS

  public QuestionGrade(int pQuestionID, int pRank, int pGrade) {
    mQuestionID = pQuestionID;
    mRank = pRank;
    mGrade = pGrade;
  }

  public int getQuestionID() {
    return mQuestionID;
  }

  public int getRank() {
    return mRank;
  }

  public int getGrade() {
    return mGrade;
  }

}
