package com.renrevia.response;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.navigate.NavigationException;
import com.renrevia.request.HTMLHighlightConfig;
import com.renrevia.request.RequestContext;
import com.renrevia.request.UIConfig;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
   Class used to represent a result supplied as a title, a URL and a
   descriptive text.
 */
public class SimpleResult extends UnstructuredResult 
										implements IUIConstants, IConfigConstants
{
	private static final long serialVersionUID = 8100L;
	
	private static final String	GIML_GENERATE_ERROR	= "GIML_GENERATE_ERROR";
	private static final Key	UI_CONFIG_KEY = new Key( "ui" );

	static
	{
		new String("$Id: SimpleResult.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}
	
    String _url;
    String _title;
    String _text;
    boolean _useDocSim;
    boolean _isCode;

  /** Constructor 

      @param title The title of the result
      @param url The URL to the result
      @param text The descriptive text for the result (ie this is the text that is shown to the user)
      @param docid The document id
      @param sr The scoring result
      @param transactionId The transaction id
  */
  public SimpleResult(String title, String url, String text, int docid, ScoringResult sr, int transactionId )
  {
      // Defaults useResultText to true, so getResultText comes from the superclass.
      this(title,url,text,docid,sr,transactionId,true);
  }

  public SimpleResult(String title, String url, String text, int docid, ScoringResult sr, int transactionId, boolean useResultText)
  {
      super(sr,transactionId);
      _title = title;
      _url = url;
      _text = text;
      _useDocSim = useResultText;
  }

    /**
     * When useResultText was false, this returns null so no result text is shown.
     */
    public String getResultText()
    {
        if (_useDocSim)
        {
            return super.getResultText();
        }
        else
        {
            return null;
        }
    }

    public String getTitlesAuxillaryString()
    {
        return "";
    }

    public String getAuxillaryString()
    {
        return "";
    }

  /**
     Returns the "anchor" on the page where the information found was located.

     @return "" currently; it would be a reference in an html page.
   */
  public String getAnchor() { return ""; }
  
  /**
     Returns the URL assigned in the constructor

     @return url
   */
  public String getURL() { return _url; }

  /**
     Returns the text assigned in the constructor

     @return text
   */
  public String getText() { return _text; }
  

  /**
     Returns a list holding only the title assigned in the constructor.

     @return See above.
   */
  public List getTitles()
  {
    List l = new ArrayList(1);
    l.add(_title);
    return l;
  }


   protected static Element generateDateElement( Date d )
   {
      return Element.wrapNode(NodeUtils.generateDateNode(d));
   }
   

  /**
     Returns an XML fragment representing the result, sufficent for adding into the full
     response: an answer element holding an optional date, a section with the title
     and text snippets, the action links and the facets.

     @return The answer element, or null if the facets could not be generated.
   */
   public Element generateGIML( RequestContext rc )
    {
        UIConfig uiConfig = null;
        try
        {
            // A config failure is only logged; uiConfig stays null and the action links are
            // skipped further down.
            uiConfig = (UIConfig)Execution.context().config().get( UI_CONFIG_KEY );
        }
        catch( ConfigException ex )
        {
            Execution.context().log().event( 0, "UI_CONFIG_FAILURE", ex );
        }
        
        String baseURL = rc.getBaseURL();
        // A null or empty base URL falls back to ask.jsp, the page that serves the answer
        // mode, so that the action links still get a target.
        if( baseURL == null || baseURL.length() == 0 )
        {
            baseURL = "ask.jsp";
        }
        
        HashMap urAttrs = new HashMap();
        urAttrs.put( "type", "unstructured" );
        urAttrs.put( "score", "" + getScore() );
        urAttrs.put( "docType", _docType.getName() );
        urAttrs.put( "language", _lang.getName() );
        urAttrs.put( "charset", _charEnc.getName() );
        urAttrs.put( "collectionName", _collectionName );
        // The collection id is worked out from the document id and is not taken from a field.
        urAttrs.put("collectionId", "" + ContentStoreHelper.getUniqueIdCollection( _docid ));
        urAttrs.put( "docId", "" + _docid );
        urAttrs.put( "answer_id", "" + _id );
        Element answerElement = new Element( "answer", urAttrs );
        
        Element section = new Element( "section" );
        // The date element is added before the section, so when present it is the first child of
        // the answer.
        if( _timestamp != null )
        {
            Element calendarElement = generateDateElement(_timestamp);
            answerElement.addChild( calendarElement );
        }
        answerElement.addChild( section );
        
        HashMap titleAttrs = new HashMap();
        titleAttrs.put( "url", _url );
        titleAttrs.put( "idx", "0" );
        Element title = new Element( "title", titleAttrs );
        section.addChild( title );
        
        Element snippet = null;
        // Might want to set attributes lvl to the depth in the section tree
        // This will depend on the depth of the XML document indexed.
        HashMap sAttrs = new HashMap();
        sAttrs.put("lvl", "0");
        // The same attribute map is used for the title snippet and the text snippet, so both carry
        // type=code.
        if( _isCode )
        {
            sAttrs.put("type", "code");
        }
        snippet = new Element("snippet", sAttrs);
        snippet.setText(_title);
        title.addChild(snippet);
        
        // The text element is left out entirely when there is no descriptive text.
        if( _text != null )
        {
            Element text = new Element( "text" );
            section.addChild( text );
            
            snippet = new Element("snippet", sAttrs);
            snippet.setText(_text);
            text.addChild(snippet);
        }
        
        if( uiConfig != null )
        {
            addActionLinks( answerElement, baseURL, uiConfig );
        }
        
		try
		{
			Node nd_facets = this.getFacets( rc.getLanguage() );
			if( nd_facets != null )
			{
				answerElement.addChild( nd_facets );
			}
		}
		catch( NavigationException ex )
		{
            Execution.context().log().event(0, GIML_GENERATE_ERROR, ex);
            // A facet failure throws away the whole answer: the caller gets null even though the
            // rest was built.
            return null;
		}

        return answerElement;
    }

    public void logAnswerInfo(String responsePurpose)
    {
        /*
         * Don't log the collection if it is set to UNKNOWN.
         */
        String collectionName = null;
        // This throws NullPointerException when _collectionName is null.
        if(!_collectionName.equals("UNKNOWN"))
            collectionName = _collectionName;
        
        Execution.context().log().event( 2, "RESPONSE_ALL",
            new Object[]{responsePurpose,getResultType(), ""+_id, new Double(getScore()), null, null, _url, collectionName} );
    }


  /**
     Provides a toString implementation that includes only the text.

     @return The text in square brackets.
   */
  public String toString()
  {
	  return "[" + _text + "]";
  }

    protected Element addActionLinks( Element answerElement, String baseURL,
        UIConfig uiConfig )
    {
        String rc = "";
        String suffix = "";
        int iq_action = 0;
        //If we're highlighting and this is an appropriate
        //document type for that, build the highlighted link
        if( uiConfig != null )
        {
            // Because && binds tighter than ||, this reads as (HTML and HTML highlighting) or (PDF
            // and PDF highlighting).
            if( _docType.equals( DocumentType.HTML ) &&
                    uiConfig.performHTMLHighlighting() ||
                _docType.equals( DocumentType.PDF ) &&
                    uiConfig.performPDFHighlighting() )
            {
                if( _docType.equals( DocumentType.HTML ) )
                {
                    iq_action = 1;
                    HTMLHighlightConfig htmlConfig = uiConfig.getHTMLConfig();
                    String anchor = getAnchor();
                    if( htmlConfig.shouldHonorAnchor() &&
                        anchor != null && anchor.length() > 0 )
                    {
                        suffix = "#" + anchor;
                    }
                    else
                    {
                        // Without an anchor that may be honoured, the link jumps to the
                        // __highlight marker.
                        suffix = "#__highlight";
                    }
                }
                else if( _docType.equals( DocumentType.PDF ) )
                {
                    // For PDF the link starts with the document URL plus #xml=, and the UI request
                    // URL comes after it.
                    rc = _url + "#xml=";
                    iq_action = 2;
                }

                if( uiConfig.performClickThruTracking() )
                {
                    // Bit 4 marks click-through tracking, so HTML with tracking gives 5 and PDF
                    // with tracking gives 6.
                    iq_action |= 4;
                }
                // For example, base ask.jsp, transaction 7, answer 3 and HTML gives
                // ask.jsp?ui_mode=answer&prior_transaction_id=7&iq_action=1&answer_id=3#__highlight.
                suffix = baseURL + "?ui_mode=answer" +
                    "&prior_transaction_id=" +
                    this._transactionId + "&iq_action=" + 
                    iq_action + "&answer_id=" +  
                    _id + suffix;
                rc += suffix;
                Element element = Element.getSingleElement(
                    "highlighted_link", "type",
                    "text", rc);
                answerElement.addChild( element );
                answerElement.putAttribute( "highlight_version",
                    "true" );
            }
        }
        // This is outside the null check, so a null uiConfig throws here; generateGIML only calls
        // this when the config is not null.
        if( uiConfig.performClickThruTracking() )
        {
	        // The click-through link always uses action 4 alone, whatever highlighting was chosen.
	        iq_action = 4;
	        rc = baseURL + "?ui_mode=answer" +
	            "&prior_transaction_id=" +
	            this._transactionId + "&iq_action=" + 
	            iq_action + "&answer_id=" +  
	            _id;
        
            String anchor = getAnchor();
            if( anchor != null && anchor.length() > 0 )
            {
                rc += "#" + anchor;
            }
            Element element = Element.getSingleElement(
                "click_through_link", "type",
                "text", rc);
            answerElement.addChild( element );
        }
        return answerElement;
    }

	/**
	 * Whether this result holds code rather than text.
	 */
    public boolean isCode()
    {
        return _isCode;
    }

    /**
     * There is no way to clear the flag; once set, the result stays code.
     */
    public void setIsCode()
    {
        _isCode = true;
    }
}
