package com.renrevia.excerpt;

import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.ILogConstants;
import com.renrevia.match.SimpleRange;
import com.renrevia.request.HTMLHighlightConfig;
import com.renrevia.request.RequestContext;
import com.renrevia.request.UIConfig;
import com.renrevia.response.Element;
import com.renrevia.response.Result;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataHelper;
import com.renrevia.util.sort.Sort;
import com.renrevia.util.xml.NodeUtils;
import com.renrevia.util.xml.VerbatimNode;
import com.renrevia.util.xml.XMLUtil;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Base for unstructured answers whose text is kept as token ids. Each token array is a run of
 * scopes: a length word, then that many token ids. A negative length marks a result scope.
 */
public abstract class ScopeResult extends UnstructuredResult implements ILogConstants{
	
	static {
		new String ("$Id: ScopeResult.java 42935 2012-06-29 00:59:24Z jdoe@mail.example $");
	}
	
	private static final String GIML_GENERATE_ERROR = "GIML_GENERATE_ERROR";
	
	private static final String TURL_PARAM = "turl";
	
	
	/**
	 * Token id that decodes to " ... " and not to a stored token. The minimum int keeps it apart
	 * from ids the decoder would accept.
	 */
	public static final int ELLIPSIS = Integer.MIN_VALUE;
	/**
	 * Values for the snippet lvl attribute. 0 is plain text, 1 is text beside a match, and 3 is
	 * the matched text itself.
	 */
	private static final int NO_EMPH = 0;
	private static final int SMALL_EMPH = 1;
	private static final int BIG_EMPH = 3;
	
	String[] _urls;
	int[] _excerpt;
	int[] _matchRanges;
	int[] _titles;
	int[] _titleMatchRanges;
	int[] _scopeRanges;
	String _auxInfo;
	String _titleAuxInfo;  // auxillary info pertaining to the titles
    
    /**
     * The token arrays use the layout described on the class. matchRanges holds pairs of absolute
     * indexes into excerpt.
     */
    ScopeResult( String[] urls, 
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
	 super(sr, transactionId);
	 _urls = urls;
	 _titles = titles;
	 _titleMatchRanges = titleMatchRanges;
	 _excerpt = excerpt;
	 _matchRanges = matchRanges;
	 _scopeRanges = scopeRanges;
	 _auxInfo = aux;
	 _titleAuxInfo = tAux;
	 // Answer details are logged only at severity 3 or higher.
	 if (Execution.context().log().severity() >= 3)
		sr.logAnswerInfo();
    }
    
    public String getAuxillaryString() {
    	return _auxInfo;
    }
    
    public String getTitlesAuxillaryString() {
    	return _titleAuxInfo;
    }

    /**
     * A result scope is indicated by making the length a negative number.
    **/
    public static int encodeScopeLength(int size, boolean resultScope) {
		if (resultScope) return -size;
		else return size;
    }
    
    /**
     * Gives the token count whichever sign was used. For example, both -5 and 5 decode to 5.
     */
    public static int decodeScopeLength(int i) {
    	return Math.abs(i);
    }

    /** 
     * Fill the given StringBuffer with XML representation of the given result
     * 
     */    
    abstract public void generateSections( StringBuffer giml ) 
    	throws RenreviaException;
    
    /**
	 * Decodes the given token id; the ellipsis marker becomes " ... ".
	 */
	public static String getToken(int id, int[] info)
		throws UnstructuredDataException
	{		
		if (id == ELLIPSIS)
			return " ... ";
		else
			return UnstructuredDataHelper.decodeToken(id, info);
	}

    
     /**
      * Returns one string per scope in the title array. It returns an empty list when there are no
      * titles, and null when a token cannot be decoded.
      */
     public List getTitles()
    {
    	  try {
    	  
				ArrayList titles = new ArrayList();
				
				if (_titles == null)
					return titles;
					
				// collect the fields in this scope into a list.
				int pos = 0;
				// Scratch buffer handed to every decodeToken call.
				int[] info = new int[ 4 ];
				
				while( pos < _titles.length ) {
				  StringBuffer sb = new StringBuffer();
				  int size = _titles[ pos ];
				  int start = pos + 1;
				  // Skips the length word. A scope of length 3 at pos 0 covers indexes 1 to 3, and
				  // the next scope starts at 4.
				  int end = start + decodeScopeLength(size);
				  
				  for( int i = start; i < end; ++i ) {
				    sb.append( getToken(_titles[i], info ) );
				  }
				
				  pos = end;
				
				  titles.add( sb.toString() );
				}
				
				return titles;
			} catch (UnstructuredDataException ude) {
				ude.printStackTrace();
				return null;
			}		
    }
     
    
    /**
     * Joins all excerpt scopes, with a space after each one, including the last. It returns ""
     * when there is no excerpt or a token cannot be decoded.
     */
    public String getText()
    {
			if (_excerpt == null) return "";
			try {			
				StringBuffer sb = new StringBuffer();
				int[] info = new int[ 4 ];
				int pos = 0;
				while( pos < _excerpt.length ) {
					int size = _excerpt[ pos ];
					int start = pos + 1;
					int end = start + decodeScopeLength(size);
					for( int i = start; i < end; ++i ) {
						sb.append( getToken(_excerpt[i], info ) );
					}
					sb.append( " " );
					pos = end;
				}
		    	return sb.toString();
			} catch (UnstructuredDataException ude) {
				ude.printStackTrace();
				return ""; 
			}
    }
    
    
	protected void generateAttribute(StringBuffer giml, String key, String value)
	{
	    // The value goes in unescaped, so callers escape any text that may hold quotes or markup.
	    giml.append(" ").append(key).append( "=\"" ).append(value).append("\"");
	}

	/**
	 * Builds the answer element: attributes first, then sections, links, date and facets. Any
	 * exception is logged and gives null.
	 */
	public Element generateGIML( RequestContext rc ) {
	  try {
	    StringBuffer giml = new StringBuffer();
	    UIConfig uic = (UIConfig) Execution.context().config().get( UI_CONFIG_KEY );
	    Properties prop = rc.getRequestArguments();
	    String hilitLink = getHighlightLink( prop, uic );
	    String clckLink = getClickThruLink( prop, uic );
	    String simLink = buildSimilarResultsURL( prop, uic );
	    
	    int collectionID = ContentStoreHelper.getUniqueIdCollection(_docid);
	    String collName = Execution.context().getUDS().getCollectionName(collectionID);
	    
	    StringBuffer attr = new StringBuffer();
	    generateAttribute( attr, "type" , "unstructured" );
	    generateAttribute( attr, "score" , getScore()+"" );
	    generateAttribute( attr, "docType" , _docType.getName() );
	    generateAttribute( attr, "language" , _lang.getName() );
	    generateAttribute( attr, "charset" , _charEnc.getName() );
	    generateAttribute( attr, "collectionId" , collectionID+"" );
	    // A null collection name goes out as the text "null".
	    generateAttribute( attr, "collectionName" , collName != null ? XMLUtil.escapeXML(collName) : collName);
	    generateAttribute( attr, "answer_id" , "" + _id);
	    generateAttribute( attr, "docId" , "" + _docid);
	    
	    // For IM collections, take the document id from the URL
	    if (_csType.equals(ContentSourceType.IM) && _urls != null && _urls.length != 0) {
	    	String url = _urls[0];
		    String imDocId = "";
		    // Takes the id from the text between "&id=" and the next "&" or the end of the URL.
		    // For example, "...&id=ABC&x=1" gives "ABC". A URL without "&id=" leaves the id empty,
		    // and only the log event is raised.
		    int idNumTemp =  url.indexOf("&id=") > -1? url.indexOf("&id=")+4 : -1;
		    int szTemp = url.indexOf("&",idNumTemp)>-1 ? url.indexOf("&",idNumTemp) : url.length();
		    if (idNumTemp >= 0)
		    	imDocId = url.substring(idNumTemp, szTemp);
	    	if (imDocId == null || imDocId.length() < 1)
	    		Execution.context().log().event(1, "NULL_IM_DOCUMENT_ID", "The IM document id is null!");
	    	else {
	    	    generateAttribute( attr, "imDocId" , XMLUtil.escapeXML(imDocId));
	    	    this.setContentSrcDocumentID(imDocId);
	    	}
	    }
	    
	    if( hilitLink != null ) {
	      generateAttribute( attr, "highlight_version" , "true"  );
	    }
	
	    if( _relatedResults != null ) {
	      generateAttribute( attr, "similar_count" , _relatedResults.size() + ""  );
	    }
	    generateSections( giml );
	    generateLink( giml, "highlighted_link", hilitLink, "highlight" );
	    generateLink( giml, "click_through_link", clckLink, "click" );
	    generateLink( giml, "similar_response_link", simLink, "similar" );
	    		
		if( _timestamp != null ) {
			giml.append( NodeUtils.generateDateXML(_timestamp) );
		}
		String mostSpecificFacets = Execution.context().navigation().getFacetContainer().getMostSpecificFacets(_docid, 
				new SimpleRange(_start, _end), rc.getLanguage());
		if (mostSpecificFacets != null) 
			giml.append(mostSpecificFacets);
		return new VerbatimNode( "answer", giml.toString(), attr.toString()  );
	  } catch (Exception e) {
	  	Execution.context().log().event(0, GIML_GENERATE_ERROR, e);
	  	return null;
	  }
	}

	/**
	 * A null url writes nothing. The text element is always written. The structured link element
	 * is added only when java.net.URL can parse the url.
	 */
	protected void generateLink(StringBuffer giml, String tagname, String url, String type) {
		if( url != null ) {
			//introducing text element.
			giml.append("<").append(tagname).append(" type=\"").append("text").append("\">").append(XMLUtil.escapeXML(url)).append("</").append(tagname).append(">");
			
		    URL parsedURL;
		    try 
		    {
		    	parsedURL = new URL( url );
		    }
		    catch( Exception mfue ) {
		    	return;
		    }
		
		    // at this point we have a valid url object parsedURL.  Construct the GIML
		    // for it.
		    giml.append( "<link type=\"" + type + "\">\n" );
		
		    // protocol
		    giml.append( "    <protocol>" + parsedURL.getProtocol() + "</protocol>\n" );
		
		    // host
		    giml.append( "    <host>" + parsedURL.getHost() + "</host>\n" );
		
		    // port
		    int port = parsedURL.getPort();
		    // Port -1 means the URL gives no port, so that case and 80 are both left out.
		    if( port != -1 && port != 80 ) {
		      giml.append( "    <port>" + port + "</port>\n" );
		    }
		
		    // path and file
		    String path = parsedURL.getPath();
		    String file;   
		    int pos = 0;
		     
		    // Splits at the last slash, so "/a/b.html" gives path "/a/" and file "b.html".
		    if( parsedURL.getPath().lastIndexOf( "/" ) > -1 ) {
		      pos = path.lastIndexOf( "/" );
		      file = path.substring( pos+1 );
		      path = path.substring( 0, pos+1 );
		    }
		    else {
		      file = path;
		      path = "/"; 
		    }
		    giml.append( "    <path>" + XMLUtil.escapeXML(path) + "</path>\n" );
		    giml.append( "    <file>" + XMLUtil.escapeXML(file) + "</file>\n" );
		
		    // query
		    giml.append( "    <params>\n" );
		    String query = parsedURL.getQuery();  
		    if( query != null ) 
		    {
		      StringTokenizer st = new StringTokenizer( query, "&" );
		      while( st.hasMoreTokens() ) {
		        String element = st.nextToken();
		        // Only the first two "=" pieces are kept. "a=b=c" gives value "b", and "a" alone
		        // gives an empty value.
		        StringTokenizer st2 = new StringTokenizer( element, "=" );
		        String name = "", value = "";
		        if( st2.hasMoreTokens() ) {
		          name = st2.nextToken();
		          value = "";
		          if( st2.hasMoreTokens() ) {
		            value = st2.nextToken();    
		          }
		        }
		        
		        // Only the turl value is URL-decoded, because it carries the encoded target URL.
		        // If decoding fails, the raw value is kept.
		        if (name.equals(TURL_PARAM)) {
		        	try {
		        		value = URLDecoder.decode(value, "UTF-8");
		        	} catch (Exception uex) { }
		        }
		        
		        giml.append( "        <param name=\"" + XMLUtil.escapeXML(name) + "\">" + XMLUtil.escapeXML(value) + "</param>\n" );
		      }
		      
		    }
		    giml.append( "    </params>\n" );
		
		    // anchor
		    String anchor = parsedURL.getRef();
		    if( anchor != null && anchor.length() > 0  ) {
		      giml.append( "    <anchor>" + XMLUtil.escapeXML(anchor) + "</anchor>\n" );
		    }
		    
		
		    giml.append( "</link>\n" );
		}
	
	}

/**
 * Writes tokens start up to end-1 as one escaped snippet at level emph. An empty or reversed range
 * writes nothing. If an index runs past the array, the tokens gathered so far are still written.
 */
protected void generateSnippet( StringBuffer giml, int start, int end, int emph, int [] excerpt, int[] info ) 
	throws UnstructuredDataException
{
  if (end <= start) // Condition to prevent negative array indexing.
	return;
	
  giml.append( "<snippet lvl=\"" ).append( emph ).append( "\">" );
  StringBuffer snippet = new StringBuffer();
  try {
      for( int i = start; i < end; ++i ) {
        snippet.append( getToken(excerpt[i], info) );
      }
  } catch (ArrayIndexOutOfBoundsException AIE) {
  		Execution.context().log().event(1, "SNIPPET_ARRAY_OUT_OF_BOUND",
                   "Snippet Prior to Exception is:\t"+snippet.toString()+
                   "Start element:\t"+start+"End element:\t"+end);
  }
  giml.append( XMLUtil.escapeXML(snippet.toString()) );
  giml.append( "</snippet>" );
}


	/**
	 * Same as the full form, but with no docId or scopeId, so look-back never runs.
	 */
	protected int generateText( StringBuffer giml, 
							int[] text,
							int[] matchRanges, 
							String[] urls,
							String tagname, 
							int urlPos,
							int start,
							int limit) throws UnstructuredDataException
	 {
	 	return generateText( giml, text, matchRanges, urls, tagname, urlPos, start, limit, -1, -1, false, null, 0, null, 0, false);
	}

	/** 
	* Navigate over the given text element and fill the given string buffer (assumed to be
	* a GIML document) with subelements for each field on this element, attaching the
	* given tagname.
	*/
	protected int generateText( StringBuffer giml, 
							int[] text,
							int[] matchRanges, 
							String[] urls,
							String tagname, 
							int urlPos,
							int start,
							int limit,
							int docId,
							int scopeId,
							boolean lookbackEnabled,
							Set lookbackCollections,
							int lookbackNumSentences,
							String[] lookbackPhrases,
							int lookbackStyle,
							boolean lookbackLastPhraseOnly) throws UnstructuredDataException
	{
		if( text == null )
			return 0;
			
		// collect the fields in this scope into a list.
		int pos = start;
		int[] info = new int[ 4 ];
		int scopeCount = 0;
		boolean haveHandledLookBack = false;
		
		while( pos < text.length && ( limit < 0 || scopeCount < limit ) ) 
		{
			int size = text[ pos ];
			int start2 = pos + 1;
			int end = start2 + decodeScopeLength(size);
			
			giml.append("<").append(tagname);
			
			if( tagname.equals("title") || size < 0 )
			{
				// Title scopes and result scopes each use up the next URL in order. Scopes beyond
				// the URL list get no url attribute.
				if( urls != null && urlPos < urls.length ) {
			      generateAttribute( giml, "url", XMLUtil.escapeXML( urls[ urlPos++ ] ) );
			    }
			}
			    
			giml.append(">");
			
			// try to do the look back
			if (!haveHandledLookBack && docId != -1 && scopeId != -1)
			{
				haveHandledLookBack = true;
				if (lookbackEnabled)
				{
					// first build up the entire scope that we're looking back into.
					StringBuffer lookbackText = new StringBuffer();
					int tempPos = start;
					
					// Reads every scope from start to the end of the array, ignoring limit, to
					// test whether a phrase is already present.
					while( tempPos < text.length  ) 
					{
						int tempSize = text[ tempPos ];
						int tempStart = tempPos + 1;
						int tempEnd = tempStart + decodeScopeLength(tempSize);
						
						for( int i = tempStart; i < tempEnd; ++i ) 
						{
							lookbackText.append( getToken(text[i], info).toLowerCase() );
						}
						
						lookbackText.append( " " );
						tempPos = tempEnd;
					}
					
					// look for the lookback token(s) in the current scope
					String lowerLookbackText = lookbackText.toString();
					boolean hitInCurrentScope = false;
					
					for (int i = 0; i < lookbackPhrases.length; ++i) 
					{
						String lowerToken = lookbackPhrases[i];
						lowerToken = lowerToken.toLowerCase();
						int index = lowerLookbackText.lastIndexOf(lowerToken);
						
						if (index >= 0)
						{
							hitInCurrentScope = true;
							break;
						}
					}
					
					int collectionId = ContentStoreHelper.getUniqueIdCollection(docId);
					String collectionName = Execution.context().getUDS().getCollectionName(collectionId);
					int docId2 = ContentStoreHelper.getUniqueIdDocument(docId);
					
					// check if the user is allowed to do a lookback for this collection
					boolean collectionAllowed = lookbackCollections.contains("ALL") || lookbackCollections.contains(collectionName);
					
					// if we didn't get a hit in the current scope, and the user has fully
					// set up the parms, and the user is allowed to lookback to this index,
					// then act on the lookback parameters.
					if (!hitInCurrentScope && lookbackNumSentences > 0 && lookbackCollections.size() != 0 && lookbackPhrases.length != 0)
					{
						if (collectionAllowed)
						{
							try
							{
								DocumentStructure ds = Execution.context().getUDS().getDocumentStructure(docId);
								int numSentences = 0;
								int sentenceScopeIds[] = new int[lookbackNumSentences];
								StringBuffer sb = new StringBuffer();
								
								// when looking back, first find all the scopes corresponding to sentences
								// that we'll look back into
								for (int i = scopeId - 1; i > 0 && numSentences < lookbackNumSentences; i--)
								{
									if (ds.isSentence(i))
									{
										sentenceScopeIds[numSentences] = i;
										numSentences++;
									}
								}
								
								// now get the tokens in those sentences and store them in a contiguous
								// region so that the ranges containing matches of the lookback
								// tokens can be found.
								for (int i = numSentences - 1; i >= 0; i--)
								{
									int startTokenOffset = ds.start(sentenceScopeIds[i]);
									int endTokenOffset = ds.end(sentenceScopeIds[i]);
									String tokens[] = Execution.context().getUDS().getTokens(
											collectionId, docId2, startTokenOffset, endTokenOffset);
									
									for (int j = 0; j < tokens.length; ++j)
									{
										sb.append(tokens[j].toLowerCase());
									}
									
									sb.append( " " );
								}
								
								lowerLookbackText = sb.toString();
								
								// now retrieve all the positions where the lookback tokens can be found in this new text
								
								int positions[] = new int[lookbackPhrases.length];
								// Initialize to -1, since a match at position 0 is valid.
								Arrays.fill(positions, -1);
								boolean hit = false;
								
								// Records the last place each phrase occurs. Phrases that are not
								// found stay at -1.
								for (int i = 0; i < lookbackPhrases.length; ++i) 
								{
									String lowerToken = lookbackPhrases[i];
									lowerToken = lowerToken.toLowerCase();
									int index = lowerLookbackText.lastIndexOf(lowerToken);
									
									if (index >= 0)
									{
										positions[i] = index;
										hit = true;
									}
								}
								
								// if we got a hit in this lookback scope, output the following contiguous range
								if (hit)
								{
			    					String lookbackString = "";
			    					
			    					if (lookbackLastPhraseOnly)
			    					{
			    						// only the phrase found nearest to the scope of
			    						// interest is excerpted.
			    						int highestPosition = -1;
			    						int highestPositionIndex = -1;
			    						
			    						for (int i = 0; i < positions.length; ++i)
			    						{
			    							if (positions[i] > highestPosition)
			    							{
			    								highestPosition = positions[i];
			    								highestPositionIndex = i;
			    							}
			    						}
			    						
			    						// special case: if this position is -1, then the phrases weren't found,
			    						// so don't add anything
			    						if (highestPosition != -1)
			    						{
			    							lookbackString = lookbackPhrases[highestPositionIndex] + " ... ";
			    						}
			    					}
			    					else
			    					{
			    						// order the phrases by their position in the document
			    						// by sorting the positions array.
		    							int indexArray[] = new int[positions.length];
		    							Integer positionArray[] = new Integer[positions.length];
		    							
		    							for (int i = 0; i < positions.length; ++i)
		    							{
		    								indexArray[i] = i;
		    								positionArray[i] = new Integer(positions[i]);
		    							}

		    							// The comparator swaps its arguments, so positions are
		    							// sorted in descending order. Reading from the end then
		    							// gives phrases in ascending document order.
		    							Sort.sortAssociatedArray(positionArray, indexArray, new Comparator() {
				    								public int compare( Object o1, Object o2) {
				    									Integer a1 = (Integer) o2;
				    									Integer a2 = (Integer) o1;
				    									return a1.compareTo( a2 );
				    								}
				    							}
			    						);

		    							// Nearest to the current scope is the same as furthest
		    							// into the joined text.
		    							for (int i = indexArray.length - 1; i >= 0; --i)
		    							{
		    								// skip phrases that were not found
		    								if (positionArray[i].intValue() < 0)
		    									continue;
		    								
		    								lookbackString += lookbackPhrases[indexArray[i]] + " ... ";
		    							}
			    					}
			    					
				    				giml.append( "<snippet lvl=\"" ).append( lookbackStyle ).append( "\">" );
				    				giml.append( XMLUtil.escapeXML(lookbackString) );
				    				giml.append( "</snippet>" );
								}
							}
							catch (Exception e)
							{
								// Look-back failures are only printed. The scope text is still
								// written.
								e.printStackTrace();
							}
						}
					}
				}
			}

			// Only result scopes get match emphasis. The scan assumes the pairs are sorted and
			// that some pair starts at or after start2. Otherwise first runs past the end of the
			// array.
			if( size < 0 && matchRanges != null && matchRanges.length > 0 ) {

		      // find offset into matchRanges
		      int first = 0;
		      while( matchRanges[ first ] < start2 ) {
		        first += 2;
		      }
		      
		      // last ends up just past the last pair that starts before end. Between first and
		      // last, even i is a match and odd i is a gap, which gives BIG_EMPH and SMALL_EMPH.
		      // For example, pairs (3,5),(7,8) in scope 1..9 give snippets 1-3 small, 3-5 big, 5-7
		      // small, 7-8 big, 8-9 small.
		      int last = first + 2;
		      while( last < matchRanges.length && matchRanges[ last ] < end ) {
		        last += 2;
		      }
		      
		      if( matchRanges[ first ] != start2 ) {
		        generateSnippet( giml, start2, matchRanges[ first ], SMALL_EMPH, text, info  );
		      }
		      for( int i = first; i < last-1; ++i ) {
			    generateSnippet( giml, matchRanges[ i ], matchRanges[ i+1 ],
			    			     ( i % 2 == 0 ) ? BIG_EMPH : SMALL_EMPH,
			    			     text, info );
		      }
		      if( matchRanges[ last-1 ] != end ) {
		        generateSnippet( giml, matchRanges[ last-1 ], end, SMALL_EMPH, text, info );
		      }
		
		    }
		    else {
		      generateSnippet( giml, start2, end, NO_EMPH, text, info );
		    }
			
			giml.append("</").append(tagname).append(">");
			
			pos = end;
			++scopeCount;
			
		}

		return pos;
	 }
	 
	 
	 
	/**
	 * Looks for an anchor in the URLs of this result.
	 * @return anchor, or null.
	 */
	public String getAnchor()
	{
		// Returns the text after the last "#" of the first URL that has one. _urls must not be
		// null here.
		for(int i=0; i<_urls.length; i++)
		{
			String url = _urls[i];
			int pos = url.lastIndexOf("#");
			if(pos != -1)
			{
				return url.substring(pos+1);
			}
		}
		return null;
	}
	
	/**
	 * Returns the first URL; for HTML documents without a possible anchor.
	 * @return url, or an empty string if there is none.
	 */
	public String getURL()
	{
		if(_urls == null || _urls.length == 0) return "";
		String url = _urls[0];
		if(_docType.equals(DocumentType.HTML))
		{
			int pos = url.lastIndexOf("#");
			if(pos != -1)
			{
				return url.substring(0, pos);
			}
		}
		return url;
	}
	
	/**
	 * Returns null when highlighting is off. HTML, and other highlightable sources that are not
	 * PDF, get a server URL back to this answer. PDF gets the document URL with the server URL
	 * after "#xml=". When the user agent cannot highlight PDF, the click-through link is used.
	 */
	private String getHighlightLink( Properties prop, UIConfig uic ) {
		String url = null;

		// check UIConfig
		if( uic == null || !uic.performHighlighting() ) {
			return null;
		}
		int iqActionFlags = 0;

	    StringBuffer args = new StringBuffer();

		// if the user requires highlighting, construct a URL back to the
		// server which gives the client everything they need
		// to display the highlight version of this result
		HTMLHighlightConfig htmlConfig = uic.getHTMLConfig();
		if( _docType.equals( DocumentType.HTML ) || 
		  ( htmlConfig.shouldHighlightContentSourceType( _csType ) &&
		  !_docType.equals( DocumentType.PDF ) ) ) {
			
			if( !uic.performHTMLHighlighting() ) {
				return null;
			}
			
		    // iq_action bits: 1 is HTML highlight, 2 is PDF highlight, 4 is click tracking, 8 is
		    // similar results.
		    iqActionFlags |= 1;

			String targetAnchor = getAnchor();

			if( htmlConfig.shouldHonorAnchor() &&
		      targetAnchor != null && targetAnchor.length() > 0 ) {

			  // use the given anchor in the URL version of the
			  // document that we navigate to upon click-through
			  args.append( "#" ).append( targetAnchor );
			}
			else {
			  if( uic.performSearchWithinDocument() ) {
				// ask the ui to highlight the first match by default.
				args.append( "#__highlight_1" );
			  }
			  else {
				// force the ui to start at the first match
				args.append( "#__highlight" );
			  }
			}

			if( uic.performClickThruTracking() ) {
				iqActionFlags |= 4;
			}
			
			// If UTF-8 encoding fails, the raw URL is used.
			String turl = "";
			try {
				turl = URLEncoder.encode(getURL(), "UTF-8");		
			} catch( UnsupportedEncodingException uee ) {
				turl = getURL();
			}

			// build up a URL back to ourselves, containing the
			// GIML parameters.  The client will use these to get to _this_
			// specific Result of interest through the highlighting logic
			url = new StringBuffer()
	      	.append( prop.getProperty( "baseURL" ) )
	      	.append( "?ui_mode=" ).append( "answer" )
	      	.append( "&prior_transaction_id=" ).append( _transactionId )
	      	.append( "&iq_action=" ).append( iqActionFlags )
	      	.append( "&answer_id=" ).append( _id )
	      	.append( "&highlight_info=" ).append( getHighlightInfo() )
	      	.append( "&turl=" ).append( turl )
	      	.append( args.toString() )
	      	.toString();
		}
		
		else if( _docType.equals( DocumentType.PDF ) ) {
			// generate an XML element for URL.
			
			// check UIConfig
			if( !uic.performPDFHighlighting() ) {
				return null;
			}
			
			// now check that the client supports PDF highlighting.
			if( !uic.doesUserAgentSupportPDFHighlighting() ) {
			  return getClickThruLink( prop, uic );
			}
		    iqActionFlags |= 2;
		    
			url = getURL();   

			if( uic.performClickThruTracking() ) {
				iqActionFlags |= 4;
			}

			String turl = "";
			try {
				turl = URLEncoder.encode(getURL(), "UTF-8");		
			} catch( UnsupportedEncodingException uee ) {
				turl = getURL();
			}
			
			// build up a URL back to ourselves, containing the
			// GIML parameters.  The client will use these to get to _this_
			// specific Result of interest through the highlighting logic
			StringBuffer _url = new StringBuffer()
	      	.append( prop.getProperty( "baseURL" ) )
	      	.append( "?ui_mode=" ).append( "answer" )
	      	.append( "&prior_transaction_id=" ).append( _transactionId )
	      	.append( "&iq_action=" ).append( iqActionFlags )
	      	.append( "&answer_id=" ).append( _id )
	      	.append( "&highlight_info=" ).append( getHighlightInfo() )
	      	.append( "&turl=" ).append( turl )
	      	;
			
			url += "#xml=" + _url.toString();	    
		}
		
		return url;
	}
	
	/**
	 * Returns null unless click-through tracking is on. A missing baseURL leaves the link starting
	 * at "?".
	 */
	private String getClickThruLink( Properties prop, UIConfig uic ) {
	
		String url = null;

		// first, check the config
		if( uic == null || !uic.performClickThruTracking() ) {
			return null;
		}
		
		int iqActionFlags = 4;

		// generate the link that sends the client back to the
		// server so that the tracking info can be added before
		// the client is sent on to the actual document.
	    String base = prop.getProperty( "baseURL" );
        StringBuffer _url = null;
	    if( base != null ) {
          _url = new StringBuffer( base );
        }
        else {
          _url = new StringBuffer();
        }
        
        // first try and encode the url.
		String turl = "";
		try { 
			turl = URLEncoder.encode(getURL(), "UTF-8"); 
		} catch( UnsupportedEncodingException uee ) {
			turl = getURL();
		}
	    		    
	    _url.append( "?ui_mode=" ).append( "answer" )
	      	.append( "&prior_transaction_id=" ).append( _transactionId )
	      	.append( "&iq_action=" ).append( iqActionFlags )
	      	.append( "&answer_id=" ).append( _id )
	      	.append( "&turl=" ).append( turl );
	     
	    // no anchor is appended for Microsoft Word documents
	    if (!_docType.equals(DocumentType.MS_WORD)) {    	
	    	String anchorStr = this.getAnchor();
	    	if (anchorStr != null && anchorStr.length() > 0)	    	
	    		_url.append("#" + this.getAnchor());
	    }
	    
	      	
	    url = _url.toString();
	
		return url;
	}
	
	/**
	 * Get highlight info for this result, namely the docid and scopes
	 * that went into it. Use a comma to delimit.
	 * @return highlight information for this result.
	 */
	private String getHighlightInfo()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(_docid);
		for(int i=0; i<_scopeRanges.length; i++)
		{
			sb.append(",").append(_scopeRanges[i]);
		}
		return sb.toString();
	}
	/**
	 * @return URL requesting the results similar to this one.
	 */
	public String buildSimilarResultsURL( Properties prop, UIConfig uic ) {
		// build up a URL back to ourselves, containing the
	    // GIML parameters.  The client will use these to get to _this_
	    // specific Result of interest through the navigation logic
	    // on the server.
	    String base = prop.getProperty( "baseURL" );
        StringBuffer url = null;
	    if( base != null ) {
          url = new StringBuffer( base );
        }
        else {
          url = new StringBuffer();
        }
        
        int iqAction = 8;
        if( uic != null && uic.performClickThruTracking() ) {
          iqAction |= 4;
        }
	      
	    url.append( "?ui_mode=" ).append( "answer" )
	      .append( "&prior_transaction_id=" ).append( _transactionId )
	      .append( "&iq_action=" ).append( iqAction )
	      .append( "&answer_id=" ).append( _id );
	      
	    if( inDebugMode( prop ) ) {
	      url.append( "&debug=true" );
	    }

	    url.append( "&related_ids=" );
	    List relatedResults = getRelatedResults();
	    if (relatedResults != null) {
		    for( int i = 0; i < relatedResults.size(); i++ ) {
		      Result r = (Result) relatedResults.get( i );
		      if( i > 0 ) {
		        url.append( "," );
		      }
		      url.append( r.getId() );
		    }
		}
	    
	    return url.toString();
	}
}
