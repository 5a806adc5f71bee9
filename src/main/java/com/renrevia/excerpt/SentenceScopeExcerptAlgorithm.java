package com.renrevia.excerpt;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.ScopeType;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The basic excerpt generation algorithm.
 */
public class SentenceScopeExcerptAlgorithm extends ScopeExcerptAlgorithm 
{

  /** $Id Keyword string */
  static {
    // Evaluating this string keeps the keyword string in the compiled class.
    new String( "$Id: SentenceScopeExcerptAlgorithm.java 42649 2012-06-18 16:26:55Z dev.author@corp.example $" );
  }

  // Title window parameters
  private static final String TITLE_WINDOW = "titleWindow";

  // Backsentence parameters
  private static final String BACK_SENTENCE_ENABLED = 
    "BackSentence-Enabled";
  private static final String BACK_SENTENCE_COLLECTION_LIST =
    "BackSentence-CollectionList";
  private static final String BACK_SENTENCE_NUM_SENTENCES = 
    "BackSentence-NumSentences";
  private static final String BACK_SENTENCE_PHRASE_LIST = 
    "BackSentence-PhraseList";
  private static final String BACK_SENTENCE_EMPHASIS = 
    "BackSentence-Emphasis";
  private static final String BACK_SENTENCE_LAST_PHRASE_ONLY = 
    "BackSentence-LastPharseOnly";

  // Title excerpt algorithm parameters
  protected int titleWindow = 0;

  // Backsentence parameters
  protected boolean lookBackEnabled = false;
  protected Set lookBackCollections = null;
  protected int lookBackNumSentences = 10;
  protected String[] lookBackPhrases = null;
  protected int lookBackEmphasis = 0;
  protected boolean lookBackLastPhraseOnly = true;

  /**
   * Create an algorithm using the specified arguments.
   * @param data A dictionary of algorithm arguments.
   */
  public SentenceScopeExcerptAlgorithm( Map data )
  {
    super( data );

    // Configure the fields according to the parameters
    Map params = data.get( "parameter" ) == null ? java.util.Collections.EMPTY_MAP : (Map) data.get( "parameter" );

    // titleWindow (int 0-5 / 0)
    String tmp = (String) params.get( TITLE_WINDOW );
    // Values that are not numbers or fall outside 0 to 5 are ignored, so titleWindow stays 0 and
    // no body excerpt is built for title results.
    if ( tmp != null ) {
      try {
        int n = Integer.parseInt( tmp );
        if ( n < 0 || n > 5 ) {
        } else {
          titleWindow = n;
        }
      } catch ( NumberFormatException ex ) {
      }
    }

    // BackSentence-enabled
    lookBackEnabled = this.getBooleanParameter( params, BACK_SENTENCE_ENABLED,
                                                false );

    // BackSentence-CollectionList (comma separated list, ALL when enabled 
    // and not given)
    tmp =  (String) params.get( BACK_SENTENCE_COLLECTION_LIST );
    // A blank or whitespace-only list counts as absent.
    if ( tmp != null ) {
      tmp = tmp.trim();
    }
    if ( tmp != null && tmp.length() > 0 ) {
      // StringTokenizer skips empty tokens, so "a,,b" yields two names, but " , " yields one empty
      // name after trimming.
      StringTokenizer st = new StringTokenizer( tmp, "," );
      lookBackCollections = new HashSet();
      while ( st.hasMoreTokens() ) {
        lookBackCollections.add( st.nextToken().trim() );
      }
    } else if ( lookBackEnabled ) {
      lookBackCollections = new HashSet();
      lookBackCollections.add( "ALL" );
    }

    // BackSentence-NumSentences (int / 10)
    lookBackNumSentences = this.getIntParameter( params, 
      BACK_SENTENCE_NUM_SENTENCES, 10 );

    // BackSentence-PhraseList (comma separated list)
    tmp =  (String) params.get( BACK_SENTENCE_PHRASE_LIST );
    if ( tmp != null ) {
      tmp = tmp.trim();
    }
    // Phrases stay null unless at least one non-blank character was given.
    if ( tmp != null && tmp.length() > 0 ) {
      StringTokenizer st = new StringTokenizer( tmp, "," );
      List list = new ArrayList();
      while ( st.hasMoreTokens() ) {
        list.add( st.nextToken().trim() );
      }
      lookBackPhrases = (String[])list.toArray( new String[0] );
    }

    // BackSentence-Emphasis (int / 3)
    lookBackEmphasis = this.getIntParameter( params, 
      BACK_SENTENCE_EMPHASIS, 3 );

    // BackSentence-LastPhraseOnly (boolean / true)
    lookBackLastPhraseOnly = this.getBooleanParameter( params,
      BACK_SENTENCE_LAST_PHRASE_ONLY, true );
  }

  /**
   * Generate a result for the given ScoringResult.
   * @param purpose The string-based purpose tag for this query.
   * @param scoringResult The scoring result to turn into a query result.
   * @param highScoringThreshold The score threshold for this result to be 
   * returned in a high scoring results set.
   * @param transactionId Id for processing the query, uniquely identifies 
   * this query.
   * @param requestArguments Arbitrary properties that were sent as arguments 
   * to modify the operation of the algorithm computing the results. These can 
   * be source-specific, and examined by this algorithm.
   * @return An implementation-specific unstructured result.
   */
  @Override
  public UnstructuredResult getResult( String purpose, 
    ScoringResult scoringResult, double highScoringThreshold, 
    int transactionId, Properties requestArguments ) 
    throws ExcerptException 
  {

    try {

      // short-circuit the algorithm if the ScoreResult is not for a sentence
      ScopeType type = scoringResult.getScopeType();
      // Only sentence scopes are handled here. Any other scope type gives null so that another
      // algorithm can produce the result.
      if ( !type.equals( ScopeType.SENTENCE ) ) {
        return null;
      }

      return getSentenceResult( scoringResult, transactionId );

    } // end try

    // wrap any exceptions thrown in an excerpt exception
    catch ( RenreviaException e ) {
      throw new ExcerptException( e );
    } // end catch

  } // end getResult method

  // get sentence scope result when it's actually a title result
  private UnstructuredResult getTitleResult( ScoringResult scoringResult, 
    int transactionId, DocumentStructure docStructure, 
    DocumentStructureFinder finder ) throws RenreviaException 
  {
    int docid = scoringResult.getUniqueID();
    int collectionID = scoringResult.getCollectionID();

    //get title section information
    Object[] titleData = getTitles( scoringResult, collectionID, docid, 
      docStructure, finder.id() );
    // getTitles returns, in order: the title excerpt, the title match ranges, the URL list and the
    // title aux string.
    int[] titles = (int[])titleData[0];
    int[] titleRanges = (int[])titleData[1];
    List urls = (List)titleData[2];
    String titleAux = (String)titleData[3];

    // build the title section
    int[] scopeRanges = new int[] { finder.start(), finder.end() };
    // Stays null unless titleWindow is set and a following section has a first sentence, so the
    // title result may carry no body excerpt.
    int[] excerptRanges = null;

    // generate new excerpt for title in titleWindow mode
    if ( titleWindow > 0 ) {

      // go to next scope and move to first paragraph to get artificial 
      // scope id if exists
      int excerptScopeId = -1;
      // This moves the finder just past the title scope. From here on, the finder no longer points
      // at the title.
      if ( finder.find( finder.end() + 1 ) > 0 ) {
        excerptScopeId = finder.firstSentenceWithinSection();
      }

      // if a scope id was generated then compute the body excerpt
      if ( excerptScopeId > 0 ) {

        // count the sentences available within the section, then go back
        // to the first one
        int contextCount = 1;
        // Walks forward up to titleWindow - 1 more sentences without leaving the section. For
        // example, titleWindow 3 in a section with 2 sentences gives contextCount 2.
        if ( titleWindow > 1 ) {
          for ( int i = 1; i < titleWindow; i++ ) {
            if ( finder.nextSentenceWithinSection() > 0 ) {
              contextCount++;
            } else {
              break;
            }
          }
          // Rewinds to the first sentence, because getExcerpt reads forward from the finder's
          // current position.
          finder.firstSentenceWithinSection();
        }

        // capture the excerpt on the title section using titleWindow
        excerptRanges = getExcerpt( collectionID, docid, excerptScopeId, 
          finder, contextCount );
      }
    }

    // return score result
    return new SentenceScopeResult( 
      (String[]) urls.toArray( new String[urls.size()] ), 
      titles, titleRanges, titleAux, excerptRanges, null, scopeRanges, 
      "", scoringResult, transactionId );
  } // end getTitleResult method

  // get an actual sentence scope result
  private UnstructuredResult getSentenceResult( ScoringResult scoringResult, 
    int transactionId ) throws RenreviaException 
  {

    // get the unique index of the document and scope for this ScoringResult
    int docid = scoringResult.getUniqueID();
    int collectionID = scoringResult.getCollectionID();

    // retrieve the services and subservices to generate the excerpt
    UnstructuredDataService uds = Execution.context().getUDS();
    DocumentStructure docStructure = uds.getDocumentStructure( docid );
    // Two finders are created so that findWindow can move one backward and one forward from the
    // same scope independently.
    DocumentStructureFinder nextFinder = docStructure.finder();
    DocumentStructureFinder prevFinder = docStructure.finder();

    // set up for the scope
    int resultScope = scoringResult.getScopeID();
    nextFinder.reset( resultScope );
    prevFinder.reset( resultScope );

    // if it's a title then return the title result otherwise continue
    if ( nextFinder.isTitle() ) {
      return getTitleResult( scoringResult, transactionId, docStructure, 
        prevFinder );
    }

    // get the range of the result scope
    int scopeStart = prevFinder.start();
    int scopeEnd = prevFinder.end();

    // build the url for this result
    String resultUrl = getURL( collectionID, docid, scopeStart );

    // figure out the window on this ScoringResult
    int[] data = findWindow( prevFinder, nextFinder );
    // data[0] is the number of scopes in the window. data[1] is the count used to shift match
    // offsets relative to the excerpt start.
    int numScopes = data[0];
    int numCounts = data[1];

    // build an inclusive-offset from the start of the scope for the 
    // excerpt
    int scopeOffset = prevFinder.start() - numCounts - 1;

    // get excerpt information
    int[] excerpt = getExcerpt( collectionID, docid, resultScope, prevFinder, 
      numScopes );
    int[] matchRanges = getMatchRanges( scoringResult.getRawMatches(),
      scopeOffset, scopeStart, scopeEnd );

    // build aux information
    String aux = getAuxInfo( collectionID, docid, scopeStart, scopeEnd, 
      scoringResult.getDocumentType() );

    //get title section information
    Object[] titleData = getTitles( scoringResult, collectionID, docid, 
      docStructure, resultScope );
    int[] titles = (int[])titleData[0];
    int[] titleRanges = (int[])titleData[1];
    List urls = (List)titleData[2];
    String titleAux = (String)titleData[3];

    // build the title section
    int[] scopeRanges = new int[] { scopeStart, scopeEnd };

    //add the main excerpt to urls
    urls.add( resultUrl );

    // if we are only returning one sentence and the sentence is 
    // longer than the max size, then trim the excerpt just before
    // returning it
    if ( numScopes == 1 && ScopeResult.decodeScopeLength( excerpt[0] ) > 
         this._maxTokens ) {
      Object[] newData = compress( this._maxTokens, this._padding, excerpt, 
        matchRanges, 0 );
      excerpt = (int[])newData[0];
      matchRanges = (int[])newData[1];
    }

    // return score result
    return new SentenceScopeResult( 
      (String[]) urls.toArray( new String[urls.size()] ), titles, titleRanges, 
      titleAux, excerpt, matchRanges, scopeRanges, 
      aux, scoringResult, transactionId, docid, resultScope, 
      lookBackEnabled, lookBackCollections, lookBackNumSentences, 
      lookBackPhrases, lookBackEmphasis, lookBackLastPhraseOnly );
  } // end getSentenceResult method
} // end SentenceScopeExcerptAlgorithm class
