package com.renrevia.excerpt;

/**
 * Package private token of an excerpt together with its score.
 * There is no error handling here; the client of this object is expected
 * to mediate its construction and consumption.
 */
class ScoredToken {
      
  public int token; // the token at this location
  public double score; // the score at this location
    
  public ScoredToken( int token, double score ) {
    this.token = token;
    this.score = score;
  }
    
  public int getToken() {
    return token;
  }
    
  public double getScore() {
    return score;
  }
  
  /**
   * Clamps the score down to maxScore. A lower score is left unchanged.
   */
  public void setScoreToMax( double maxScore ) {
    if( score > maxScore ) {
      score = maxScore;
    }
  }
  
  public void addScore( double score ) {
    this.score += score;
  }
  
}
