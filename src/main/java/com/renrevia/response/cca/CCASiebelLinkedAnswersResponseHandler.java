/*
 * Fetches the linked answers for a service request from a Siebel web service and sets the parsed
 * result as the request context's response node. handle drives the flow: buildResponseNode reads
 * the CCASRKey value from the context, gets a client from getSiebelLinkedAnswersClient and calls
 * it, then buildNode turns the returned XML text into a Node. init must run first, because it
 * stores the server location and credentials in static fields shared by every instance and sets
 * the per-instance WSSE flag. When the log severity is 2 or more, the built node is reparsed with
 * DOM and each answer's Key and URL are logged. Failures at each stage are logged and caught, so
 * handle returns the context instead of throwing.
 */
package com.renrevia.response.cca;

import com.renrevia.infra.Execution;
import com.renrevia.infra.requestprocessor.IRequestNames;
import com.renrevia.log.ILogConstants;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;
import com.renrevia.request.cca.CCASolutionHandler;
import com.renrevia.siebel.common.webservice.SiebelLinkedAnswerWSClient;
import com.renrevia.siebel.common.webservice.WSClientException;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.CharArrayReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CCASiebelLinkedAnswersResponseHandler implements CCASolutionHandler,
		NamedHandler, ILogConstants, IRequestNames {
	private final static String HANDLER_NAME = "CCASiebelLinkedAnswersResponseHandler";
	public final static String CCASiebel_LINKED_ANSWERS_RESULTS_HANDLER = "CCASiebelLinkedAnswersResponseHandler";
	public final static String PARSE_LINKED_ANSWERS_ERROR = "PARSE_LINKED_ANSWERS_ERROR";
	private static int _lastObjectID = 0;
	/**
	 * Static, so every instance reads the location and credentials from the most recent init call
	 * on any instance.
	 */
	private static String siebelServerLocation = null;
	private static String siebelUserName = null;
	private static String siebelPassword = null;
	private static final String DEBUG_MESSAGE = "DEBUG_MESSAGE";
	/**
	 * Kept per instance, unlike the connection settings; it chooses between the secure URL with a
	 * WSSE token and credentials sent in the query string.
	 */
	private boolean useWSSEUserToken = false;
	
	/**
	 * Initialization of the Client. Stores the Siebel connection settings
	 * and reads whether the WSSE user name token is used.
	 */
	@Override
	public void init(String url,String username,String password,Properties props)throws HandlerException{
		CCAResponseLogEvents.logRspInitializing(HANDLER_NAME );
		siebelServerLocation = url;
		siebelUserName = username;
		siebelPassword = password;
		
		String temp = props.getProperty("WSSEUSERNAMETOKEN");
		// Only the string true, in any case, turns the flag on; nothing here turns it off, so an
		// instance stays true once set.
		if (temp!=null && "true".equalsIgnoreCase(temp)) {
			useWSSEUserToken = true;
		}
	}
	
	  public Node buildResponseNode(RequestContext context) {
			CCAResponseLogEvents.logRspBuildResponseNodeStart(HANDLER_NAME );
	        String srKey = (String)context.get("CCASRKey");
	        CCAResponseLogEvents.logRspSrNumber(HANDLER_NAME, srKey);
	        // A missing key, or the literal text null, is only logged; the web service is still
	        // called with it.
	        if (srKey == null || srKey.equals("null")){
	        	CCAResponseLogEvents.logRspEmptySrNumber( HANDLER_NAME );
	        }
	        String linkedAnswersResponseXML = null;
	        long start = System.currentTimeMillis();
	        try {
	            CCAResponseLogEvents.logRspCrmGetLinkedAnswersAttempt( HANDLER_NAME );	
	            
	            // A new client is built for each request from the current static settings.
	            SiebelLinkedAnswerWSClient client = getSiebelLinkedAnswersClient();
	            
	            linkedAnswersResponseXML = client.getLinkedAnswers(srKey);
	            CCAResponseLogEvents.logRspCrmGetLinkedAnswersSucceeded( HANDLER_NAME );
				CCAResponseLogEvents.logRspLinkedAnswersXml( HANDLER_NAME, linkedAnswersResponseXML );	            
	        } catch (WSClientException e) {
				CCAResponseLogEvents.logRspCrmGetLinkedAnswersFailed( HANDLER_NAME, e );	            
	        } finally {
	        	// Runs in finally so the elapsed milliseconds are logged on success and on failure
	        	// alike.
	        	CCAResponseLogEvents.logRspCrmGetLinkedAnswersCompleted( HANDLER_NAME, System.currentTimeMillis() - start);
	        }
	        return buildNode(linkedAnswersResponseXML);
	    }
	    
	    /**
	     * Parses the response from the webservice and places them
	     * into a Node Object
	     */
	    public Node buildNode(String rawXML) {
	    	// With null input the StringReader constructor throws NullPointerException, which is
	    	// caught here too; any other parse error likewise gives null instead of an exception.
	    	try {
		    	NodeBuilder nb = new NodeBuilder();
				return (Node)nb.process(new StringReader(rawXML));
			} catch (Exception e) {
				CCAResponseLogEvents.logRspBuildResponseNodeFailed( HANDLER_NAME );	            
	    		return null;
	    	}
	    }
		
	    /**
	     * Main entry point for handler. Retrieves the linked answers
	     * from the Siebel Server and sets them as the response node.
	     * @see #buildResponseNode
	     * @see #buildNode
	     */
	    @Override
	    public RequestContext handle (RequestContext context) {	    	
	        CCAResponseLogEvents.logRspHandlerStart( HANDLER_NAME , context );	            
	        
	        // A null context is returned as is, after the start event has already been logged with
	        // it.
	        if(context == null){
	            return context;
	        }
	        
	        try{
			    Node linkedAnswers = buildResponseNode(context);
				// Any response node already on the context is kept when nothing was built.
				if (linkedAnswers != null) {
					context.setResponseNode(linkedAnswers);			
				}        	

		        // The key is read again so that the log entries below carry it.
		        String srKey = (String)context.get("CCASRKey");	        
		        CCAResponseLogEvents.logRspSrNumber(HANDLER_NAME, srKey);
		        if (srKey == null || srKey.equals("null")){
		        	CCAResponseLogEvents.logRspEmptySrNumber(HANDLER_NAME);
		        }
				int logLevel = Execution.context().log().severity();
				// The node is turned into a string and reparsed only at severity 2 or above; at
				// lower levels this extra parsing is skipped.
				if (logLevel >= 2 && linkedAnswers != null) {
					logLinkedAnswer(linkedAnswers.toString(), srKey);
				}
	        }
	        catch(Exception e){
				CCAResponseLogEvents.logRspHandlerFailed( HANDLER_NAME , e );	            	                	        	
	        }
	        
	        return context;
	    }
	        
	    @Override
	    public String getHandlerName() {
			return HANDLER_NAME;
	    }

		/**
		 * Collects the node's own value, then the text of all descendants depth first; an
		 * element's own value is null, so only its descendant text nodes contribute. It always
		 * returns a string, possibly empty, and a null node makes it throw NullPointerException.
		 */
		private String getText(org.w3c.dom.Node node) {
			StringBuffer text = new StringBuffer();
			String value = null;
			if (node.getNodeValue() != null) {
				value = node.getNodeValue();
			}
			if (value != null) {
				text.append(value);
			}
			if (node.hasChildNodes()) {
				NodeList children = node.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					org.w3c.dom.Node child = children.item(i);
					text.append(getText(child));
				}
			}
		
			return text.toString();
		}

	  private void logLinkedAnswer(String linkedAnswers, String srKey){
		  
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the text comes from a remote service, so external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder parser = factory.newDocumentBuilder();

			Reader reader = new CharArrayReader(linkedAnswers.toCharArray());
			Document doc = parser.parse(new InputSource(reader));

			// Each ListOfRenreviaAnswersEai element is searched for its RenreviaAnswersEai
			// descendants, and one log event is written per answer with its first Key and first
			// URL.
			NodeList answers = doc.getElementsByTagName("ListOfRenreviaAnswersEai");
			for(int i=0; i< answers.getLength(); i++) {
				Element answer = (Element)answers.item(i);
				NodeList singleAnswer = answer.getElementsByTagName("RenreviaAnswersEai");
				String key = null;
				String url = null;

				for(int j=0; j<singleAnswer.getLength(); j++) {
					Element ele = (Element)singleAnswer.item(j);
					NodeList nodeKeys = ele.getElementsByTagName("Key");
					// If an answer has no Key or URL element, item(0) is null and getText throws;
					// the catch below then logs the whole text as unparsable, and the remaining
					// answers are not logged.
					org.w3c.dom.Node nodeKey = nodeKeys.item(0);
					if(getText(nodeKey) != null) {
						key = getText(nodeKey);
					}

					NodeList nodeUrls = ele.getElementsByTagName("URL");
					Element nodeUrl = (Element)nodeUrls.item(0);
					if(getText(nodeUrl) != null) {
						url = getText(nodeUrl);
					}
					CCAResponseLogEvents.logRspCrmLinkedAnswer(HANDLER_NAME, key, srKey, url);
				}				
			}
		} catch(Exception e) {
			CCAResponseLogEvents.logRspCrmFailedParsingLinkedAnswers(HANDLER_NAME, linkedAnswers);
		}				
	  }
	     
	    @Override
	    public RequestContext handleAddSolution(RequestContext context)
				throws HandlerException {		
			// This handler adds no solutions; callers get null, not the context.
			return null;
		}
	
		@Override
		public void handleRemoveSolution(RequestContext context)
				throws HandlerException {		
		}
		
		SiebelLinkedAnswerWSClient getSiebelLinkedAnswersClient() {
			String targetPoint = null;
			// With WSSE the credentials go to the client for the token only; otherwise they are
			// appended to the query string URL-encoded as UTF-8.
			if (useWSSEUserToken) {
				targetPoint = this.siebelServerLocation + "?SWEExtSource=SecureWebService&SWEExtCmd=Execute";
			} else {
				// Example: user a b and password p&q give ...&UserName=a+b&Password=p%26q, so
				// characters such as & cannot split the query string.
				targetPoint = this.siebelServerLocation + "?SWEExtSource=WebService&SWEExtCmd=Execute&UserName=" + encodeParam(this.siebelUserName) + "&Password=" + encodeParam(this.siebelPassword);
			}
			return new SiebelLinkedAnswerWSClient(targetPoint, siebelUserName, siebelPassword, useWSSEUserToken);
		}

		private static String encodeParam(String value) {
			// A null value is returned as null, which the string concatenation above writes into
			// the URL as the text null.
			if (value == null) {
				return null;
			}
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				throw new IllegalStateException(e);
			}
		}
}
