/*
 * Integer codes that getType returns to tell expression kinds apart, for example COMPOUND from the
 * generic compound base, and DOC, FACET, IS and ENUMERATION from those classes.
 */
package com.renrevia.match.expression;

/**
 * The values run from 0 to 33 without repeats but not in declaration order, so a new kind needs an
 * unused value; IMLMapSkip returns -1, outside this set.
 */
public interface IMLExpressionType {
  public static final int EXPRESSION = 0;
  public static final int WORDFORM = 1;
  public static final int STEM = 2;
  public static final int SYNSET = 3;
  public static final int OPENCLASS = 4;
  public static final int LABEL = 5;
  public static final int BEGIN = 6;
  public static final int END = 7;
  public static final int BEFORE = 8;
  public static final int THIS = 9;
  public static final int WILDCARD = 10;
  public static final int CHARMATCH = 28;
  public static final int NAMESPACE = 29;

  public static final int META = 31;
  public static final int TITLES = 32;
  public static final int NO_OVERLAP = 33;

  public static final int ENUMERATION = 11;
  public static final int VIL = 12;
  public static final int COMPOUND = 13;
  public static final int IS = 14;
  public static final int NEAR = 15;
  public static final int NOT = 16;
  public static final int OR = 17;
  public static final int OVERLAP = 18;
  public static final int WITHOUT = 19;
  public static final int DOC = 20;
  public static final int REFERENCE = 21;
  public static final int PHRASE = 22;
  public static final int SENTENCE = 23;
  public static final int SUBTITLE = 24;
  public static final int TITLE = 25;
  public static final int SECTION = 26;
  public static final int ATTRIBUTE = 27;
  public static final int FACET = 30;
}
