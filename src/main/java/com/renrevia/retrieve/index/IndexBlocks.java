/*
 * Holds string label constants: document-structure labels for blocks such as sentences, subtitles,
 * titles and document bounds, and labels naming postprocessing strategies.
 */
package com.renrevia.retrieve.index;

public class IndexBlocks
{
  /**
   * Document Structure labels
   */

  public static final String SENTENCES = "SENTENCE";

  public static final String SUBTITLES = "SUBTITLE";
  public static final String SUBSECTIONS = "SUBSECTION";
  public static final String TITLES = "TITLES";
  public static final String DOCUMENTS = "DOCUMENTS";
  public static final String DOCUMENTS_BEGIN = "DOCUMENTS_BEGIN";
  public static final String DOCUMENTS_END = "DOCUMENTS_END";
  public static final String REFERENCE_SECTIONS = "REFERENCE_SECTION";

  /**
   * postprocessing strategies (labels)
   */

  public static final String SUBTITLE_SENTENCES = "subtitle-sentences";

  /**
   * The postprocessing labels are lower-case and hyphenated, unlike the upper-case structure
   * labels above.
   */
  public static final String PHRASES = "phrases";
  public static final String EXCERPT_ONLY = "excerpt-only";
}
