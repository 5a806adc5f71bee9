package com.renrevia.response;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.request.UIConfig;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton result list for CustomText (Rule) answers.
 *
 *
 */
public class CustomTextResult extends SingletonResultList implements Serializable, ILogConstants, IConfigConstants, IUIConstants {
	
	static {
    	final String dummy = new String("$Id: CustomTextResult.java 42649 2012-06-18 16:26:55Z author.two@company.example $");
    }
	private static final long serialVersionUID = 8100L;

	public static final String RESULT_TYPE = "CustomText";
	
	/**
	 * Parse pattern for custom links (<link url="XX">YY</link>)
	 */
	private static final Pattern linkParsePattern = Pattern.compile(
			"<link[ ]+url[ ]*=[ ]*\"([^\"]*)\"[ ]*(?:/[ ]*>|>([^<]*)</[ ]*link[ ]*>)",
			Pattern.CASE_INSENSITIVE);

	private static final Key UI_CONFIG_KEY = new Key("ui");
	
	private String _name = "UNKNOWN_RULE_NAME";
	private String _ruleId = null;
	private String _text = null;
	private String _title = null;
	private String _url = null;
	
	/**
	 * These are cached on first formatting and transient, so they are rebuilt after
	 * deserialization. The first request's UI config and base URL fix the cached value.
	 */
	private transient String _formattedText = null;
	private transient String _formattedTitle = null;
	
	/**
	 * Transaction id associated with this result (needed for click-through
	 * tracking).
	 */	
	int _transactionId = Integer.MIN_VALUE;

    public CustomTextResult(String text, String title, String url, ActionRule rule) {
        if (rule != null) {
            _name = rule.getName();
            _ruleId = rule.getUuid();
            setRule(_ruleId);
        }
        _text = text;
        _title = title;
        _url = url;
        _score = 1.0;
    }

	protected CustomTextResult(String text, String title, String name, String id) {
        _name = name;
        _ruleId = id;
        _text = text;
        _title = title;
        _score = 1.0;
 		setRule(_ruleId);
	}

    @Override
    public String getResultType() {
        return RESULT_TYPE;
    }

    @Override
    public String getResultText() {
            return getText();
    }
    
    /**
     * Overrides the method in ResultList in order to provide more information because this result
     * is actually tied to a single answer as opposed to the other result types.
     */    
	@Override
	public void logAnswerInfo(String responsePurpose) {
		Execution.context().log().event(2, "RESPONSE_ALL", new Object[] {responsePurpose, getResultType(), "" + _id, new Double(getScore()), getRuleName(), null, _url == null ? null : _url, null});
	}

	public String getText() {
		return _text;
    }

	public String getRuleName() {
		return _name;
	}
    
    public String getRuleId () {
    	return _ruleId;
    }
	
	@Override
	public Element generateGIML(RequestContext rc) {
		// parse title and content fields for links.  If we're doing
		// click-through tracking, we'll replace them with the click-through
		// URLs.
		UIConfig uiConfig = null;
		try {
			uiConfig = (UIConfig) Execution.context().config().get(UI_CONFIG_KEY);
		}
		catch (ConfigException ex) {
			Execution.context().log().event(0, "UI_CONFIG_FAILURE", ex);
		}
		
		/* The custom text result has a very simple structure:
		 * 	 <answer type="custom">
		 *     <sentence>TEXT</sentence>
		 *     <title>TEXT</title>
		 *     <link>URL</link>
		 *   </answer>
		 */
    	Element sentenceElement = Element.getSingleElement("sentence", "type", "code", getFormattedText(uiConfig, rc));
    	Element titleElement = Element.getSingleElement("title", "type", "code", getFormattedTitle(uiConfig, rc));
    	Element urlElement = Element.getSingleElement("link", "type", "code", replaceLinks(_url, rc, false));

    	// Three elements are added; the initial capacity of 2 only sizes the list.
    	List sentences = new ArrayList(2);
    	sentences.add(sentenceElement);
    	sentences.add(titleElement);
    	sentences.add(urlElement);

		// Attributes
		Map attrMap = new HashMap();
		attrMap.put("type", "custom");
		attrMap.put("score", "" + getScore());  
		attrMap.put("answer_id", "" + _id);		//set the answer id 

		return new Element("answer", attrMap, sentences);
	}
	
	private String getFormattedText(UIConfig uiConfig, RequestContext requestContext) {
		if (_formattedText == null) {
			_formattedText = _text;			
			if (uiConfig != null && uiConfig.performClickThruTracking()) {
				_formattedText = replaceLinks(_text, requestContext, true);
			}
		}
		return _formattedText;
	}
	
	private String getFormattedTitle(UIConfig uiConfig, RequestContext requestContext) {
		if (_formattedTitle == null) {
			_formattedTitle = _title;			
			if (uiConfig != null && uiConfig.performClickThruTracking()) {
				_formattedTitle = replaceLinks(_title, requestContext, true);
			}
		}
		return _formattedTitle;
	}
	
	/**
     * Replaces the links within the specified text.  The "rawText" will be
     * tested for &lt;link></link> constructs.  If found the whole
     * &lt;link></link> construct will be replaced with a formal URL.
     * @param rawText
     * @param requestContext
     * @return The result of the replacement.  This may be the original string
     *   if no replacement was made.
     */
    private String replaceLinks(String rawText, RequestContext requestContext, boolean addHeaders) {
        String rc = rawText;
        if (rawText == null) {
            return rc;
        }
        Matcher m = linkParsePattern.matcher(rawText);
        if (m.find()) {
            StringBuffer b = new StringBuffer(rawText);
            int correction = 0;
            do {
            	if (m.groupCount() == 2) {
					String url = m.group(1);
					try {
						// The url is encoded here and encoded again below for the turl parameter,
						// so it ends up doubly encoded.
						url = URLEncoder.encode(url, "UTF-8");	// needed in case the link has its own queryStrings
					}
					catch (UnsupportedEncodingException ex) {
						// `continue` in a do-while jumps to m.find(), so this match is left
						// unreplaced.
						continue;	
					}	

                	// The matcher reports offsets in the original text. Correction adds the net
                	// length change from earlier replacements to map them into the buffer.
                	int start = m.start(0) + correction;
                	int end = m.end(0) + correction;
					
					b.delete(start, end);

					// generate url                	
                	StringBuffer r = new StringBuffer();
                	if (addHeaders) {
                		r.append("<a href=\"");
                	}
					// build server side relay URL to track click-through
                	r.append(requestContext.get("baseURL"));	    
                    r.append("?").append("ui_mode=answer");                  
    				r.append("&prior_transaction_id=").append(_transactionId);
    				r.append("&iq_action=").append(1028);
    				r.append("&answer_id=").append(_id);

					String encodedURL = "";
					try {
						encodedURL = URLEncoder.encode(url, "UTF-8");
					}
					catch (UnsupportedEncodingException ex) {
						encodedURL = url;
					}
    				r.append("&turl=").append(encodedURL);
					
					if (addHeaders) {
						String disp = m.group(2);
						// Empty or blank display text yields a self-closing anchor with no visible
						// text.
						if (disp == null || (disp = disp.trim()).length() <= 0) {
							r.append("\" />");
						}
						else {
							r.append("\">").append(disp).append("</a>");
						}
					}					
					
					b.insert(start, r);

					// For example, a 30-character match replaced by 120 characters shifts later
					// matches by 90.
					correction += (r.length() - (end - start));
				}
                
            } while (m.find());
            
            rc = b.toString();
        }
        
        return rc;
    }
    
    public void setTransactionId (int transactionId) {
		_transactionId = transactionId;
    }
    
    public int getTransactionId () {
    	return _transactionId;
    }
    
    public String getURL() {
		return _url;
    }
    
    public String getTitle() {
        return _title;
    }
    
    public static void main (String[] args) {
		Request r = new Request("AnswerAction", new HashMap());
		r.put("baseURL", "http://myserver/base.jsp");
		RequestContext rc = new RequestContext(r);
    	CustomTextResult ctr = new CustomTextResult(
    			"Click here to go see <link url=\"http://www.vendor.example?q1&q2=v2\">Vendor\'s webpage</link> second link <link url=\"http://onlylink\" />.",
    			"test<link url=\"titlelink\"/>",
				"my rule", "2123");
    	
    	System.out.println(ctr.generateGIML(rc));
    }

}
