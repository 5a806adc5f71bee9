package com.renrevia.excerpt;

import com.renrevia.log.ILogConstants;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;

import java.util.Set;

/**
 * Sentence Scope Result is for returning scope (sentence, paragraph, section, 
 * page...) results.
 */
public class SentenceScopeResult extends ScopeResult implements ILogConstants 
{

  private static final long serialVersionUID = 8100L;

  /** $Id Keyword string */
  static {
    new String( "$Id: SentenceScopeResult.java 42649 2012-06-18 16:26:55Z dev.author@corp.example $" );
  }
  
  int _docId = -1;
  int _scopeId = -1;
  boolean _lookBackEnabled = false;
  Set _lookBackCollections = null;
  int _lookBackNumSentences = 0;
  String[] _lookBackPhrases = null;
  int _lookBackEmphasis = 0;
  boolean _lookBackLastPhraseOnly = true;

  /**
   * Instantiates a new ScopeResult.
   *
   * @param urls
   * @param titles
   * @param titleMatchRanges
   * @param tAux
   * @param excerpt
   * @param matchRanges
   * @param scopeRanges
   * @param aux
   * @param sr
   */
  SentenceScopeResult(
    String[] urls,
    int[] titles,
    int[] titleMatchRanges,
    String tAux,
    int[] excerpt,
    int[] matchRanges,
    int[] scopeRanges,
    String aux,
    ScoringResult sr,
    int transactionId)
  {
    super(
      urls,
      titles,
      titleMatchRanges,
      tAux,
      excerpt,
      matchRanges,
      scopeRanges,
      aux,
      sr,
      transactionId);
  }

  /**
   * Instantiates a new ScopeResult.
   *
   * @param urls
   * @param titles
   * @param titleMatchRanges
   * @param tAux
   * @param excerpt
   * @param matchRanges
   * @param scopeRanges
   * @param aux
   * @param sr
   */
  SentenceScopeResult(
    String[] urls,
    int[] titles,
    int[] titleMatchRanges,
    String tAux,
    int[] excerpt,
    int[] matchRanges,
    int[] scopeRanges,
    String aux,
    ScoringResult sr,
    int transactionId,
    int docId,
    int scopeId,
    boolean lookBackEnabled,
    Set lookBackCollections,
    int lookBackNumSentences,
    String[] lookBackPhrases,
    int lookBackEmphasis,
    boolean lookBackLastPhraseOnly )
  {
    // Runs the base constructor first, then stores the per-result look-back values that
    // generateExcerpt passes on.
    this( urls, titles, titleMatchRanges, tAux, excerpt, matchRanges,
      scopeRanges, aux, sr, transactionId );

    _docId = docId;
    _scopeId = scopeId;
    _lookBackEnabled = lookBackEnabled;
    _lookBackCollections = lookBackCollections;
    _lookBackNumSentences = lookBackNumSentences;
    _lookBackPhrases = lookBackPhrases;
    _lookBackEmphasis = lookBackEmphasis;
    _lookBackLastPhraseOnly = lookBackLastPhraseOnly;
  }

  /* (non-Javadoc)
   * @see ScopeResult#generateSections
   */
  @Override
  public void generateSections( StringBuffer giml ) 
    throws UnstructuredDataException {

    // With no titles, the output is one section holding only the excerpt.
    if ( this._titles == null || this._titles.length == 0 ) {
      giml.append( "<section>" );
      generateExcerpt( giml );
      giml.append( "</section>" );
    } else {
      int pos = 0;
      int count = 0;
      boolean done = false;
  
      // Each pass opens a section and writes one title. Sections therefore nest one per title,
      // with the excerpt inside the innermost one.
      while ( !done ) {
        giml.append( "<section>" );
        pos = generateText( giml, this._titles, this._titleMatchRanges, this._urls, 
          "title", count, pos, 1 );
  
        //the body of excerpt is appended after the _titles are appended
        if ( pos >= this._titles.length ) {
          generateExcerpt( giml );
          done = true;
        }
        count++;
      } //end while
  
      // Closes every section opened above so that the nesting stays balanced.
      for ( int i = 0; i < count; i++ ) {
        giml.append( "</section>" );
      }
    }
  } // end method

  /**
   * Generate the body of the result from the excerpt. When called
   * the title sections are already formatted and added to the output.
   * @param giml The buffer to add the output to
   */
  protected void generateExcerpt( StringBuffer giml ) 
    throws UnstructuredDataException 
  {
    //the number of _titles that have been written for this section
    int numTitles = 0;

    //the current position in the _titles array
    int pos = 0;

    //count _titles to help adjust the style index of the content
    if ( this._titles != null ) {
      // Each title entry is a signed length followed by that many values. For example, the array
      // [2,x,y,-1,z] holds two titles.
      while ( pos < this._titles.length ) {
        pos += Math.abs(this._titles[pos]) + 1;
        numTitles++;
      }
    }

    //write the excerpt as a text section
    generateText( giml, this._excerpt, this._matchRanges, this._urls, "text", 
      numTitles, 0, -1, _docId, _scopeId, _lookBackEnabled, _lookBackCollections,
      _lookBackNumSentences, _lookBackPhrases, _lookBackEmphasis, 
      _lookBackLastPhraseOnly );
  } // end method
} // end SentenceScopeResult class
