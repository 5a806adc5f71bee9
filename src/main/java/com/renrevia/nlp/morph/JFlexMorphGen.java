package com.renrevia.nlp.morph;

import java.io.IOException;

/**
  * Interface used for JFlex-created Generators
  */
public interface JFlexMorphGen
  extends JFlexMorph {
  public String[] generate(String word, int type)
    throws IOException;
  /** Returns int[0] = begin, int[1] = end */
  public int[] determineHead(String phrase, int type)
    throws IOException;

}
