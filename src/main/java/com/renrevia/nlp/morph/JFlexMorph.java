package com.renrevia.nlp.morph;

import java.io.IOException;
import java.io.Reader;

/**
  * Simple abstract interface implemented by all JFlex classes.
  */
public interface JFlexMorph {
  /**
   * Resets the lexer to read from the given reader before scanning it.
   */
  void yyreset(Reader reader) throws IOException;
  /**
   * Returns the next lexical result from the current input.
   */
  String yylex() throws IOException;
}
