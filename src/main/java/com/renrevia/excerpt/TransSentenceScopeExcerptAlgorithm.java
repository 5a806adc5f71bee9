package com.renrevia.excerpt;

import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.ScoredRange;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.ScopeType;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The Transformation Sentence Scope excerpt algorithm. For document, and
 * section results, this algorithm instead returns a document result containing
 * all of the matching sentences in a contiguous block.
 */
public class TransSentenceScopeExcerptAlgorithm extends ScopeExcerptAlgorithm 
{

  /** $Id Keyword string */
  static {
    new String( "$Id: TransSentenceScopeExcerptAlgorithm.java 42649 2012-06-18 16:26:55Z dev.author@corp.example $" );
  }
  
  /**
   * Create an algorithm using the specified arguments.
   * Right now there are no configurable parameters.
   * @param data A dictionary of algorithm arguments.
   */
  public TransSentenceScopeExcerptAlgorithm( Map data )
  {
    super( data );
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

      // short-circuit the algorithm if the ScoreResult is not 
      // for a document or section
      ScopeType type = scoringResult.getScopeType();
      // Only document and section scopes are converted. Others give null.
      if ( !type.equals( ScopeType.DOCUMENT ) &&
           !type.equals( ScopeType.SECTION ) ) {
        return null;
      }

      return getTransSentenceResult( scoringResult, transactionId );

    } // end try

    // wrap any exceptions thrown in an excerpt exception
    catch ( RenreviaException e ) {
      throw new ExcerptException( e );
    }
  } // end getResult method

  /**
   * Generate a transformed sentence result.
   * @param scoringResult The scoring result to turn into a query result.
   * @param transactionId Id for processing the query, uniquely identifies 
   * this query.
   * @return An implementation-specific unstructured result.
   */
  protected UnstructuredResult getTransSentenceResult( 
    ScoringResult scoringResult, int transactionId ) throws RenreviaException 
  {
    // get the unique index of the document and scope for this ScoringResult
    int docid = scoringResult.getUniqueID();
    int collectionID = scoringResult.getCollectionID();

    // retrieve the services and subservices to generate the excerpt
    UnstructuredDataService uds = Execution.context().getUDS();
    DocumentStructure docStructure = uds.getDocumentStructure( docid );
    DocumentStructureFinder finder = docStructure.finder();

    // build the arrays of excerpts and the matches for those excerpts
    TIntArrayList excerpt = new TIntArrayList();
    TIntArrayList matches = new TIntArrayList();

    // build a list of the urls to return at the end the excerpt
    List urls = new ArrayList();

    // Get the scopes of all of the matching sentences,
    // and all of their parents, and combine them together
    // in order to produce a (hopefully) single contiguous 
    // excerpt.
    TIntArrayList scopes = getSentenceScopes( docStructure, finder, 
      scoringResult );
    // No matched sentences means no result.
    if ( scopes.size() == 0 ) {
      return null;
    }

    //Build the excerpt and the matches from the matching sentences,
    //truncating them when the excerpt gets too long
    getSentenceMatchesAndExcerpt( scopes, excerpt, matches, urls, 
      scoringResult, collectionID, docid, finder );

    // count the direct children of each section
    //and find the leaves 
    Object[] hiearchyData = getSectionHierarchy( scopes, finder );
    TIntArrayList titleScopes = (TIntArrayList)hiearchyData[0];
    int[] hierarchy = (int[])hiearchyData[1];
    BitSet titles = (BitSet)hiearchyData[2];

    //get title section information
    Object[] titleData = getTitles( scoringResult, collectionID, docid, 
      finder, titleScopes );
    int[] titleExcerpt = (int[])titleData[0];
    int[] titleRanges = (int[])titleData[1];
    List titleUrls = (List)titleData[2];
    String titleAux = (String)titleData[3];

    // Finally turn the list of scopes that we got into 
    // a list of ranges
    TIntArrayList scopeRanges = new TIntArrayList( scopes.size() * 2 );
    // Scopes are in ascending order here, so the ranges come out in document order.
    for ( int i = 0; i < scopes.size(); i++ ) {
      finder.reset( scopes.get( i ) );
      scopeRanges.add( finder.start() );
      scopeRanges.add( finder.end() );
    }

    //add aux info
    String aux = getAuxInfo( scopes, scoringResult, docStructure, collectionID, 
      docid );

    //create the result
    return new TransSentenceScopeResult( 
      (String[])titleUrls.toArray( new String[ titleUrls.size() ]), 
      (String[])urls.toArray( new String[ urls.size() ] ),
      titleExcerpt, titleRanges, titleAux, excerpt.toNativeArray(), 
      matches.toNativeArray(), scopeRanges.toNativeArray(), aux, 
      scoringResult, hierarchy, titles, transactionId );
  } // end getTransSentenceResult method
  
  //get the aux info, for now only PDFs have aux info
  private String getAuxInfo( TIntArrayList scopes, ScoringResult scoringResult,
    DocumentStructure docStructure, int collectionID, int docid ) 
    throws RenreviaException
  {
    DocumentType docType = scoringResult.getDocumentType();
    // Aux info is built only for PDF documents. For any other type the result is null.
    if( !docType.equals( DocumentType.PDF ) )
    {
      return null;
    }
    
    StringBuffer sb = new StringBuffer();
    DocumentStructureFinder finder = docStructure.finder();
    for( int i = 0; i < scopes.size(); i++ )
    {
      int scope = scopes.get( i );
      finder.reset( scope );
      sb.append( getAuxInfo( collectionID, docid, finder.start(), finder.end(), 
        docType ) );
    }
    
    return sb.toString();
  }

  //fetches the sentences of a certain collection of scopes
  //and combines them into a contiguous excerpt
  protected void getSentenceMatchesAndExcerpt( TIntArrayList scopes, 
    TIntArrayList excerpt, TIntArrayList matches, List urls, 
    ScoringResult scoringResult, int collectionID, int docid,
    DocumentStructureFinder finder ) throws RenreviaException 
  {
    //get the length of the scopes we have at this moment
    //if the length is already greater than the length of 
    //the excerpt we don't have to search for the 
    //last sentence.
    int totalSize = 0;
    // Title scopes are excluded from the size estimate because they are rendered separately.
    for ( int i = 0; i < scopes.size(); i++ ) {

      //get the new scope
      int scope = scopes.get( i );
      finder.reset( scope );
      if ( !finder.isTitle() ) {
        totalSize += finder.end() - finder.start();
      }
    }

    //keep track of the previous scope to see if there is a break
    //in the scopes, and get the last sentence we can modify
    int prevScope = Integer.MIN_VALUE;
    int prevNumberIndex = 0;
    int currentSize = 0;
    int lastSentence = -1;

    for ( int i = 0; i < scopes.size(); i++ ) {

      //get the new scope
      int scope = scopes.get( i );
      finder.reset( scope );

      //titles are skipped here, they are handled separately
      if ( finder.isTitle() ) {
        continue;
      }

      //add the url
      urls.add( getURL( collectionID, docid, finder.start() ) );

      //see if there is a break in the sentences we extracted
      //and add the ellipsis and append the counts if a break is found
      if ( prevScope != Integer.MIN_VALUE && scope != prevScope + 1 ) {
        int prevSize = excerpt.get( prevNumberIndex );

        //grow the count of the previous entry by one for the
        //ellipsis, keeping its sign
        if ( prevSize < 0 ) {
          excerpt.set( prevNumberIndex, prevSize - 1 );
        } else {
          excerpt.set( prevNumberIndex, prevSize + 1 );
        }

        excerpt.add( Integer.MIN_VALUE );
      }

      //update the values for this scope
      prevScope = scope;
      // Records where this scope's length header will sit, so that a later ellipsis can update it.
      prevNumberIndex = excerpt.size();

      //get excerpt and matches for this scope
      int[] scopeMatches = getMatchRanges(
        scoringResult.getRawMatches(),
        finder.start() - excerpt.size() - 1,
        finder.start(),
        finder.end());
      int[] scopeExcerpts = getExcerpt( 
        collectionID, docid, scope, finder, 1 );

      //now if the total size so far is greater than the excerpt size
      //we have to truncate the sentence so that the excerpt
      //doesn't keep growing.
      if ( totalSize > this._maxTokens ) {

        //subtract the length of the sentence from the total size
        totalSize -= scopeExcerpts.length - 1;

        int maxSize = 0;

        //if I'm at the last sentence then I can modify it, otherwise
        //I'll destroy the loop which gets all the sentences that I want
        if ( i == scopes.size() - 1 ) {
          maxSize = this._maxTokens - currentSize;
        }

        //regen the excerpt and find the number of ellipsis
        Object[] newData = compress( maxSize, this._padding, 
          scopeExcerpts, scopeMatches, excerpt.size() );
        scopeExcerpts = (int[])newData[0];
        scopeMatches = (int[])newData[1];

        //find the number of ellipsis in the sentence
        int ellipses = 0;
        // Starts at 1 to skip the header. Ellipsis markers are not counted as tokens.
        for ( int j = 1; j < scopeExcerpts.length; j++ ) {
          if ( scopeExcerpts[j] == Integer.MIN_VALUE ) {
            ellipses++;
          }
        }

        //add length of truncated sentence to the total size
        totalSize += scopeExcerpts.length - 1 - ellipses;
        currentSize += scopeExcerpts.length - 1 - ellipses;

        //make sure the very next sentence gets an ellipsis in front of it
        //so that there is a visual barrier stating that there 
        //was a truncated sentence
        prevScope = Integer.MIN_VALUE;
      }

      //if the current size is greater than our max token size, then 
      //the previous sentence is the last sentence to properly appear in 
      //our output so I remove the rest of the sentences that creep into 
      //this list
      if ( currentSize > this._maxTokens && lastSentence != -1 ) {
        scopes.remove( lastSentence + 1, scopes.size() - ( lastSentence + 1 ) );
        return;
      }

      matches.add( scopeMatches );
      excerpt.add( scopeExcerpts );

      lastSentence = i;
    }
  }

  //now get all the sentences and all of their parents and combine
  //them together to create an excerpt that hopefully is contiguous
  //or almost contiguous. This also removes duplicate sentence matches
  protected TIntArrayList getSentenceScopes( DocumentStructure docStructure,
    DocumentStructureFinder finder, ScoringResult scoringResult )
  {
    TIntHashSet uniqueScopes = new TIntHashSet();
    Iterator i = scoringResult.getRawMatches().iterator();
    while( i.hasNext() )
    {
      ScoredRange range = (ScoredRange)i.next();
      // A match covering the whole document maps to scope 1 rather than to its boundary sentences.
      if ( range.start() == docStructure.start() &&
           range.end() == docStructure.end() ) {
        uniqueScopes.add( 1 );
      } else {
        // Only the start and end scopes of a range are recorded, not the scopes between them.
        // Offsets that find maps to -1 are skipped.
        int startScope = finder.find( range.start() );
        if ( startScope != -1 ) {
          uniqueScopes.add( startScope );
        }

        int endScope = finder.find( range.end() );
        if ( endScope != -1 ) {
          uniqueScopes.add( endScope );
        }
      }
    }
    
    // The set removes duplicates, and sorting puts the scopes in document order.
    TIntArrayList scopes = new TIntArrayList( uniqueScopes.toArray() );
    scopes.sort();

    return scopes;
  }

  //get hierarchy information for the section
  private Object[] getSectionHierarchy( TIntArrayList scopes, 
    DocumentStructureFinder finder )
  {
    TIntIntHashMap scopeChildrenCounts = new TIntIntHashMap();
    TIntArrayList titlePath = new TIntArrayList();
    TIntHashSet titleLeaves = new TIntHashSet();
    for( int i = 0; i < scopes.size(); i++ )
    {
      int scope = scopes.get( i );
      
      // nuke previous value for this key inside the children
      // hash since we don't need it for a leaf
      scopeChildrenCounts.put( scope, 0 );

      // if we're a title then we will need to add to the 
      // title leaves
      finder.reset( scope );
      if ( finder.isTitle() ) {
        titleLeaves.add( scope );
      }

      // walk up the scope structure looking for for a
      // parent of parent (of parent...) of this scope.
      // the first one that we come across itll use here
      titlePath.clear();
      finder.titleIds( titlePath );
      // After sorting ascending, the loop walks from the last ID back to the first, stopping at
      // the first title already recorded.
      titlePath.sort();
      for( int j = titlePath.size() - 1; j >= 0; j-- ) {
        int titleScope = titlePath.get( j );

        // if we have this title scope in the hash
        // then we can increment the child count
        // and stop
        if ( scopeChildrenCounts.containsKey( titleScope ) ) {
          scopeChildrenCounts.put( titleScope, 
            scopeChildrenCounts.get( titleScope ) + 1 );
          break;
        } 
        
        // otherwise add to this well known parent
        // a child of 1 and add this parent to the
        // tree so that we could have added to it 
        // if it were already here
        else {
          // Titles not yet seen are added with one child, which links the chain up to an already
          // recorded ancestor.
          scopeChildrenCounts.put( titleScope, 1 );
        }
      }
    }

    // sort keys
    int[] allScopes = scopeChildrenCounts.keys();
    // The order matches that of scopeRanges and the titles BitSet indices.
    Arrays.sort( allScopes );

    // create results
    TIntArrayList titleScopes = new TIntArrayList();
    int[] hierarchy = new int[ allScopes.length ];
    BitSet titles = new BitSet(  );
    for( int i = 0; i < allScopes.length; i++ ) {
      int scope = allScopes[i];

      // add to hierarchy
      int children = scopeChildrenCounts.get( scope );
      hierarchy[i] = children;

      // is titles bit? - if the scope has children it aint a leaf
      // then add it if we have children
      boolean isTitle = children != 0 || titleLeaves.contains( scope );
      if ( isTitle ) {
        titleScopes.add( scope );
      }

      //add to bitset
      titles.set( i, isTitle );
    }

    return new Object[] { titleScopes, hierarchy, titles };
  }
} // end TransSentenceScopeExcerptAlgorithm class
