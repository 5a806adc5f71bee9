/*
 * Holds one graded answer to a question response, its ID, purpose, rank, grade, note and answer
 * hash, set once at construction and read back through getters.
 */
package com.renrevia.workbench.wizard;

class ResponseAnswerInfo {

  private int mAnswerId;
  private int mRank;
  private int mGrade;
  private String mPurpose;
  private String mNote;
  private String mAnswerHash;


  /**
   * Arguments come in a different order from the fields: purpose precedes rank and grade.
   */
  public ResponseAnswerInfo(int pAnswerId,
                            String pPurpose,
                            int pRank,
                            int pGrade,
                            String pNote,
                            String pAnswerHash) {
    mAnswerId = pAnswerId;
    mPurpose = pPurpose;
    mRank = pRank;
    mGrade = pGrade;
    mNote = pNote;
    mAnswerHash = pAnswerHash;
  }

  public int getAnswerId() {
    return mAnswerId;
  }

  public String getPurpose() {
    return mPurpose;
  }

  public int getRank() {
    return mRank;
  }

  public int getGrade() {
    return mGrade;
  }

  public String getNote() {
    return mNote;
  }

  public String getAnswerHash() {
    return mAnswerHash;
  }

}
