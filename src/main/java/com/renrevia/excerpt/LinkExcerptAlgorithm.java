/*
 * Builds a link result for a scored document. It finds the document's URL at the first match's
 * offset and uses the document's title tokens, or else the URL's file name, as link text. That
 * text is then rewritten with regex replacements from the constructor's "parameter" map, where
 * each "replace" key plus one separator and an id pairs with an optional "with_" key for that id.
 * A null from getResult lets the service try the next algorithm for the purpose.
 */
package com.renrevia.excerpt;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.match.Range;
import com.renrevia.response.SimpleResult;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.ScoringResult;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This excerpt algorithm returns the title of an unstructured document
 */
public class LinkExcerptAlgorithm extends ExcerptAlgorithm
{

   private static String REPLACE = "replace";
   private static String WITH = "with";
   /**
    * Only the submap under this key is kept; other constructor params are ignored.
    */
   private static String PARAMS = "parameter";
   private Map params;
   //matchers and replacements are parallel lists of Matcher and String
   ArrayList matchers;
   ArrayList replacements;

   public LinkExcerptAlgorithm( Map params )
   {
      // A missing parameter map leaves matchers null, and getResult then returns titles unchanged.
      this.params = (Map)params.get( PARAMS );
      if ( this.params != null )
         this.params = Collections.unmodifiableMap( this.params );
      init();
   }
   void init()
   {
      if ( params == null )
         return;
      String key;
      matchers = new ArrayList();
      replacements = new ArrayList();
      // Replacements run in the parameter map's iteration order, which decides the outcome when
      // patterns overlap.
      Iterator i = params.keySet().iterator();
      while ( i.hasNext() )
      {
         key = (String)i.next();
         if ( !key.startsWith( REPLACE ) )
            continue;
         String regexp = (String)params.get( key );
         // Drops "replace" plus one separator character, so "replace_1" gives id "1" and its text
         // comes from "with_1"; a key of exactly "replace" has no character there and substring
         // throws.
         String id = key.substring( REPLACE.length()+1 );
         String with = (String)params.get( WITH+"_"+id );
         // Patterns compile once here, so an invalid regex throws PatternSyntaxException from the
         // constructor.
         Pattern p = Pattern.compile( regexp );
         // Each Matcher starts on empty input and is reset to the title in getResult, so these
         // objects carry per-call state between uses.
         matchers.add( p.matcher( "" ) );
         // A missing "with_" entry maps to the empty string, so matches are deleted.
         replacements.add( with == null ? "" : with );
      }
   }

   /*
    * Returns the Title Result from the docData.
    * If there is no Title field in the DocumentStructure, null is returned
    *
    */
   protected String getTitle( String customTitle, int cid, int did, int start, int end )
      throws ExcerptException
   {
      DocumentStructure docStruct = null;
      String rv = null;
      try
      {
         // Get the Document Structure
         docStruct = Execution.context().getUDS().getDocumentStructure( cid, did );
         DocumentStructureFinder finder = docStruct.finder();
         // The finder is rewound to position 0 before asking for the title; only a positive
         // title() value leads to reading tokens between start() and end().
         finder.reset( 0 );

         int titlefield = finder.title();
         if ( titlefield > 0 )
         {
            // Get Title Result
            int titleStart = finder.start();
            int titleEnd = finder.end();

            String[] tokens = Execution.context().getUDS().getTokens( cid, did, titleStart, titleEnd );
            if ( tokens != null )
            {
               StringBuffer sb = new StringBuffer();
               for ( int i = 0; i < tokens.length; i++ )
               {
                  // Tokens are appended with nothing between them, e.g. {"Q3", "Report"} gives
                  // "Q3Report".
                  sb.append( tokens[ i ] );
               }
               rv = sb.toString();
            }
            else
            {
               rv = null;
            }
         }
         else
         {
            rv = null;
         }

      }
      catch ( Exception ex )
      {	
         // Any failure, including a null structure, is printed and yields null, which sends
         // getResult to the file-name fallback.
         ex.printStackTrace();
      }
      return rv;
   }

   

   public UnstructuredResult getResult( String purpose, ScoringResult sr, double con, int transactionId, Properties requestArguments )
      throws ExcerptException
   {
      int docid = sr.getUniqueID();
      int cid = sr.getCollectionID();
      Collection matches = sr.getRawMatches();
      // Only the first raw match is used; sr must have at least one, or next() throws
      // NoSuchElementException.
      Range r = (Range)matches.iterator().next();
      int[] range = new int[2];
      // The URL is looked up at the match's start offset; without one no link can be built, so
      // null lets the next algorithm run.
      String urlStr = Execution.context().excerpt().getURLInfo( cid, docid, r.start(), range );
      if ( urlStr == null )
         return null;
      String customTitle = sr.getCustomTitle();
      String title = getTitle( customTitle, cid, docid, r.start(), r.end() );
      if ( title == null )
      {
         URL url;
         try
         {
            url = new URL( urlStr );
            // The fallback title is the last path segment, e.g. "file:/docs/q3/report.pdf" yields
            // "report.pdf".
            File f = new File( url.getFile() );
            title = f.getName();
         }
         catch ( MalformedURLException e )
         {
            // A URL string that java.net.URL cannot parse gives no result at all rather than an
            // untitled link.
            return null;
         }
      }
      Matcher m;
      if ( matchers != null )
         for ( int i = 0; i < matchers.size(); i++ )
         {
            m = (Matcher)matchers.get( i );
            // Each matcher is rebound to the current title, so replacement i sees the output of
            // replacements 0 to i-1.
            m.reset( title );
            title = m.replaceAll( (String)replacements.get( i ) );
         }
      return new SimpleResult( title, urlStr, null, docid, sr, transactionId );
   }
   public static void main( String args[] )
      throws Exception
   {
		
      Execution.context().config().get( new Key( "excerptAlgorithm[2]" ));
   }
}
