/*
 * Reads a service request key from the request context, asks a CRM gateway for the answers linked
 * to it, and returns them as an XML response node. handle drives the flow. buildResponseNode
 * resolves the key, and getCRMODLinkedAnswers fetches the answers with retries and writes them as
 * an XML string. buildNode parses that string into a Node, which handle stores on the context. At
 * log level 2 or above, logLinkedAnswer reparses the result to log each answer's key and URL.
 * Connection settings come from init; until it runs they are null and stateful sessions are used.
 * Gateway failures do not fail the request: they yield an empty answer list.
 */
package com.renrevia.response.cca;

import com.renrevia.crm.vo.CaseAnswerLinkInfo;
import com.renrevia.crmod.ssp.tools.gateway.CRMGateway;
import com.renrevia.crmod.ssp.tools.gateway.CRMGatewayFactory;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.requestprocessor.IRequestNames;
import com.renrevia.log.ILogConstants;
import com.renrevia.request.ErrorResponse;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;
import com.renrevia.request.cca.CCASolutionHandler;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * 
 * CCACRMODLinkedAnswersResponseHandler.java
 * <p/>
 * Calls the CRM gateway to get the linked answers information from CRMOD for a particular
 * service request number and builds an XML response with an outer "ServiceRequest" element
 * and one "RenreviaAnswersEai" element per linked answer.
 * 
 */
public class CCACRMODLinkedAnswersResponseHandler implements CCASolutionHandler, NamedHandler, ILogConstants, IRequestNames {
    private static final String HANDLER_NAME = "CCACRMODLinkedAnswersResponseHandler";

    // Default CCA system.
    static final String DEFAULT_CCASYSTEM = "CRMOD";
    // Error and handler keys
    public final static String CRMOD_INTERNAL_ERROR = "CRMODInternalError";
    public final static String LINKED_ANSWERS_RESULTS_HANDLER = "LINKED_ANSWERS_RESULTS_HANDLER";
    public final static String PARSE_LINKED_ANSWERS_ERROR = "PARSE_LINKED_ANSWERS_ERROR";
     
    private static int _lastObjectID = 0;
    
    /** property to indicate if stateless or stateful  needed*/
    public static final String CRMOD_STATEFUL_SESSIONS = "CRMOD_STATEFUL_SESSIONS";
    public static final String CRMOD_STATELESS_URN = "CRMOD_STATELESS_URN";
    public static final String CRMOD_STATELESS_CLIENTNAME = "CRMOD_STATELESS_CLIENTNAME";
   
    /**
     * Static, so every instance shares these three values; each init call overwrites them with its
     * own arguments.
     */
    private static String crmodServerLocation = null;
    private static String crmodUserName = null;
    private static String crmodPassword = null;
    /**
     * Pause in milliseconds before each retry of getLinkedAnswers. The loop allows one attempt
     * more than this array has entries, so three entries give four attempts.
     */
    private static int[] crmodConnectRetryTimeArr = {500,1000,2000};
    /**
     * Per instance and set by init. true selects the three-argument gateway; false selects the one
     * that also passes the URN and client name.
     */
    private boolean useStatefullSessions = true; 
    private String crmodUrn = ""; 
    private String crmodClientName = "";

   
    /**
     * Stores the connection arguments, then reads CRMOD_STATEFUL_SESSIONS. A missing or empty
     * value, or "true" in any case, keeps stateful sessions. Any other value, such as "false" or
     * "no", selects stateless sessions and reads the URN and client name, each defaulting to an
     * empty string when absent.
     */
    public void init(String url, String username, String password, Properties properties) throws HandlerException{
        CCAResponseLogEvents.logRspInitializing(HANDLER_NAME);
        crmodServerLocation = url;
        crmodUserName = username;
        crmodPassword = password;
        //Setting properties for getting stateful or stateless gateway
        String isStatefull = properties.getProperty(CRMOD_STATEFUL_SESSIONS);
        if(isStatefull == null || "".equalsIgnoreCase(isStatefull) || "true".equalsIgnoreCase(isStatefull)){
        	useStatefullSessions = true;
        } else {
        	useStatefullSessions = false;
             crmodUrn = properties.getProperty(CRMOD_STATELESS_URN) == null ? "" : properties.getProperty(CRMOD_STATELESS_URN);
             crmodClientName = properties.getProperty(CRMOD_STATELESS_CLIENTNAME) == null ? "" : properties.getProperty(CRMOD_STATELESS_CLIENTNAME); 
        }
    }

    /**
     * Takes the key from the context's "CCASRKey" entry, falling back to the "sr_key" request
     * parameter when that entry is null, empty or "null" in any case. After the fallback, only a
     * null key or the exact text "null" is rejected. An empty sr_key, or "NULL", still goes on to
     * the gateway.
     */
    public Node buildResponseNode(RequestContext rc) throws Exception {
    	CCAResponseLogEvents.logRspBuildResponseNodeStart(HANDLER_NAME);
        
        String srKey = (String) rc.get("CCASRKey");
        if(!isValidString(srKey)){
        	srKey = rc.getUserAgentRequestParameter("sr_key");
        }
        CCAResponseLogEvents.logRspSrNumber(HANDLER_NAME, srKey);
        if (srKey == null || srKey.equals("null"))
        {
        	CCAResponseLogEvents.logRspEmptySrNumber(HANDLER_NAME);
        	throw new HandlerException( CRMOD_INTERNAL_ERROR, new Object[] { new ErrorResponse(CRMOD_INTERNAL_ERROR, "Error happened - srKey (CRMOD service request number) is null" )});
        }
       
        String linkedAnswersResponseXML = getCRMODLinkedAnswers(rc, srKey);
        CCAResponseLogEvents.logRspLinkedAnswersXml(HANDLER_NAME, linkedAnswersResponseXML);
                
        return buildNode( linkedAnswersResponseXML );
    }

    
    /**
     * Builds the response XML whether or not the gateway answered. The finally block logs the
     * total elapsed time, including any retry sleeps, however the method exits.
     */
    private String getCRMODLinkedAnswers(RequestContext rc, String srKey) 
    {
        long start = System.currentTimeMillis();
        CCAResponseLogEvents.logRspCrmGetLinkedAnswers(HANDLER_NAME, srKey);

        try{
            CaseAnswerLinkInfo[] answers = null;
            try
            {
            	CRMGateway gateway = null;
                     	
            	// If getGateway throws, control jumps to the outer catch below with answers still
            	// null, and no retry is made.
            	if(useStatefullSessions) {
            		gateway = getGateway(crmodServerLocation, crmodUserName, crmodPassword);
            	} else {
            		 gateway = getGateway(crmodServerLocation, crmodUserName, crmodPassword, crmodUrn, crmodClientName);
            	}            	
                boolean hasException = true;
                
                // Runs while the last attempt failed, with i going from 0 to 3. Failures at i 0, 1
                // and 2 sleep 500, 1000 and 2000 ms before the next try. A failure at i 3 ends the
                // loop without sleeping, and answers stays null.
                for ( int i = 0; i <= crmodConnectRetryTimeArr.length && hasException; i++ ){ 
                    long currTime = System.currentTimeMillis();
                    try{
                        // Cleared before the call so that a success stops the loop; the catch sets
                        // it back to true.
                        hasException = false;
                        CCAResponseLogEvents.logRspCrmGetLinkedAnswersAttempt(HANDLER_NAME);
                        answers = gateway.getLinkedAnswers( srKey );
                        CCAResponseLogEvents.logRspCrmGetLinkedAnswersSucceeded(HANDLER_NAME);
                    }catch(Exception e){
                        hasException = true;
                        CCAResponseLogEvents.logRspCrmGetLinkedAnswersFailed(HANDLER_NAME, e);
                        if( i < crmodConnectRetryTimeArr.length ){
                            CCAResponseLogEvents.logRspCrmGetLinkedAnswersRetrying(HANDLER_NAME, i, crmodConnectRetryTimeArr[i]);
                        }
                        e.printStackTrace();
                        if( i < crmodConnectRetryTimeArr.length ){
                            // Any Throwable from the sleep is dropped, and the loop goes straight
                            // to the next attempt.
                            try{
                                Thread.sleep( crmodConnectRetryTimeArr[i] );
                            }catch(Throwable t){
                            }
                        }
                    }
                }                            
            }
            catch (Exception e)
            {
            	// Reached when creating the gateway fails; the request is not failed, and the
            	// empty list below is built.
            	CCAResponseLogEvents.logRspCrmGetLinkedAnswersFailed(HANDLER_NAME, e);
                e.printStackTrace();    
            }
        
            // The key is escaped with & replaced first, so the escapes just added are not escaped
            // again; a key like A&B<1 becomes A&amp;B&lt;1.
            StringBuffer responseBuf = new StringBuffer(
            	"<?xml version=\"1.0\" encoding=\"UTF-8\"?> " +
                "<ListOfRenreviaSrLinkedAnswersIo>" +
            	"<ServiceRequest>" +
            	"<SRNumber>" + srKey.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;") + "</SRNumber>" +
                "<ListOfRenreviaAnswersEai>" ); 
            // A null result gives an empty ListOfRenreviaAnswersEai, and logLinkedAnswer then logs
            // nothing.
            if (answers != null)
            {
            	// Each answer becomes one RenreviaAnswersEai. CaseLinkKey, Comments and Status are
            	// fixed empty elements and LinkStatus is always Link; the other fields come from
            	// the getters through escapeXml.
            	for (int i = 0; i < answers.length; i++)
            	{
            		responseBuf.append(
            			"<RenreviaAnswersEai>" +
                        "<CaseLinkKey />" +
                        "<Comments />" +
                        "<DocumentId>" + escapeXml(answers[i].getIMDocId()) + "</DocumentId>" +
                        "<DocumentType>" + escapeXml(answers[i].getDocType()) + "</DocumentType>" +
                        "<Excerpt>" + escapeXml(answers[i].getExcerpt()) + "</Excerpt>" +
                        "<Key>" + escapeXml(answers[i].getKey()) + "</Key>" +
                        "<LinkStatus>Link</LinkStatus>" +
                        "<LinkedDate>" + escapeXml(answers[i].getLinkedDate()) + "</LinkedDate>" +
                        "<Status />" +
                        "<Title>" + escapeXml(answers[i].getTitle()) + "</Title>" +
                        "<URL>" + escapeXml(answers[i].getUrl()) // Escape so the URL is valid XML content
                        + "</URL>" +
                        "<UserName>" + escapeXml(answers[i].getUserName()) + "</UserName>" + 
                        "<VersionNumber>" + escapeXml(answers[i].getDocVersion()) + "</VersionNumber>" + 
                        "</RenreviaAnswersEai>");
            	}                	
            }
            responseBuf.append(
            							"</ListOfRenreviaAnswersEai>" +
            							"</ServiceRequest>" +
            							"</ListOfRenreviaSrLinkedAnswersIo>");
            return responseBuf.toString();
        }finally{
        	CCAResponseLogEvents.logRspCrmGetLinkedAnswersCompleted(HANDLER_NAME, (System.currentTimeMillis() - start));
        }
    }
    
    /**
     * Build a Node from the input.
     * 
     * @param rawXML The xml string.
     * @return The root node of the xml.
     */
    public Node buildNode(String rawXML)
    throws HandlerException
    {
        try
        {
            NodeBuilder nb = new NodeBuilder();
            return (Node)nb.process(new StringReader(rawXML));
        }
        catch (Exception e)
        {
        	CCAResponseLogEvents.logRspBuildResponseNodeFailed(HANDLER_NAME);
            // Any failure from NodeBuilder, such as text that is not well formed, is logged and
            // rethrown under the LINKED_ANSWERS_RESULTS_HANDLER key.
            throw new HandlerException(LINKED_ANSWERS_RESULTS_HANDLER, e);
        }
    }

    /**
     * Returns a null context unchanged. Otherwise it builds the response node and stores it on the
     * context, then resolves the key again the same way for logging. Any exception, including the
     * HandlerException for a null key, is logged and rethrown wrapped under
     * LINKED_ANSWERS_RESULTS_HANDLER.
     */
    public RequestContext handle(RequestContext rc) throws HandlerException
    {
    	CCAResponseLogEvents.logRspHandlerStart(HANDLER_NAME, rc);
        if (rc == null) return rc;

        try
        {
        	Node linkedAnswers = buildResponseNode(rc);
            rc.setResponseNode( linkedAnswers );
        
            String srKey = (String) rc.get("CCASRKey");
            if(!isValidString(srKey)){
            	srKey = rc.getUserAgentRequestParameter("sr_key");
            }
            CCAResponseLogEvents.logRspSrNumber(HANDLER_NAME, srKey);
            
          //Throw an error if there is an empty SR.
            if (srKey == null || srKey.equals("null"))
            {
            	CCAResponseLogEvents.logRspEmptySrNumber(HANDLER_NAME);
            	throw new HandlerException( CRMOD_INTERNAL_ERROR, new Object[] { new ErrorResponse(CRMOD_INTERNAL_ERROR, "Error happened - srKey (CRMOD service request number) is null" )});
            }
            
            // Called before Execution.context() is read for the current log severity.
            ArchExecution.assureContext();
			int logLevel = Execution.context().log().severity();
			// Log each linked answer only at log level 2 or above.
			if (logLevel >= 2)
			{
				logLinkedAnswer(linkedAnswers.toString(), srKey);
			}

        	return rc;
        }catch(Exception e){
        	CCAResponseLogEvents.logRspHandlerFailed(HANDLER_NAME, e);
        	throw new HandlerException(LINKED_ANSWERS_RESULTS_HANDLER, e);
        }
    }
       
    /**
     * Returns the same name as CCALinkedAnswersResponseHandler, not the HANDLER_NAME used in the
     * log events.
     */
    public String getHandlerName()
    {
        return "CCALinkedAnswersResponse";
    }
 
    /**
     * Joins this node's own value with the text of all its descendants, depth first and in
     * document order. For an element, whose node value is null, that is only its nested text, and
     * an element with no text gives an empty string. A null node throws NullPointerException.
     */
    private String getText(org.w3c.dom.Node node) {
        StringBuffer text = new StringBuffer();
        String value = null;
       if(node.getNodeValue()!=null){
           value = node.getNodeValue();
       }
        if (value != null)
            text.append(value);
        if (node.hasChildNodes()) {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                org.w3c.dom.Node child = children.item(i);
                text.append(getText(child));
            }
        }
        return text.toString();
    }
                 
    /**
     * Parses the text with DOCTYPE declarations disallowed, so any document that has one fails to
     * parse. For every RenreviaAnswersEai found under a ListOfRenreviaAnswersEai, it logs the Key
     * and URL text together with the SR key. Any exception is caught and logged with the whole
     * text, not thrown, so logging never fails the request.
     */
    private void logLinkedAnswer(String linkedAnswers, String srKey){
        try{       
           DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
           factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
           DocumentBuilder parser = factory.newDocumentBuilder();
           Reader reader = new java.io.CharArrayReader(linkedAnswers.toCharArray());         
           org.w3c.dom.Document doc = parser.parse(new org.xml.sax.InputSource(reader));
             
           org.w3c.dom.NodeList answers = doc.getElementsByTagName("ListOfRenreviaAnswersEai");
           for (int i = 0; i < answers.getLength(); i++) {
               org.w3c.dom.Element answer = (org.w3c.dom.Element) answers.item(i);
               org.w3c.dom.NodeList singleAnswer = answer.getElementsByTagName(
                       "RenreviaAnswersEai");
               String key = null;
               String url = null;
               for (int j = 0; j < singleAnswer.getLength(); j++) {
                   org.w3c.dom.Element ele = (org.w3c.dom.Element) singleAnswer.item(j);

                   org.w3c.dom.NodeList nodeKeys = ele.getElementsByTagName("Key");
                   // item(0) is null when an answer has no Key element. getText then throws, and
                   // the catch ends logging for all remaining answers.
                   org.w3c.dom.Node nodeKey = nodeKeys.item(0);                    
                   if (getText(nodeKey) != null)
                       key = getText(nodeKey);                        

                   org.w3c.dom.NodeList nodeUrls = ele.getElementsByTagName("URL");
                   org.w3c.dom.Element nodeUrl = (org.w3c.dom.Element) nodeUrls.item(0);                    
                   if (getText(nodeUrl) != null)
                       url = getText(nodeUrl);

                   CCAResponseLogEvents.logRspCrmLinkedAnswer(HANDLER_NAME, key, srKey, url);
                  
               }
           }
        }catch(Exception e){
        	CCAResponseLogEvents.logRspCrmFailedParsingLinkedAnswers(HANDLER_NAME, linkedAnswers);
        }
    }
       
    
    /**
     * Gets a stateful gateway from the factory on every lookup and creates it for "CRMOD". Any
     * exception is logged and rethrown wrapped in HandlerException, which getCRMODLinkedAnswers
     * catches.
     */
    private CRMGateway getGateway(String url, String userName, String password) throws HandlerException
    {
    	CCAResponseLogEvents.logRspCrmGetGatewayStart(HANDLER_NAME, url, userName, "");
    	
    	
        try
        {
            CRMGateway gw = CRMGatewayFactory.getInstance(url, userName, password).createGateway( "CRMOD" );
        	CCAResponseLogEvents.logRspCrmGetGatewaySucceeded(HANDLER_NAME, gw);
        	
            return gw;
        }
        catch (Exception e)
        {
        	CCAResponseLogEvents.logRspCrmGetGatewayFailed(HANDLER_NAME, e);
            throw new HandlerException(e);
        }
    }
    
    /**
     * Works like the three-argument form but also passes the URN and client name to the factory,
     * and logs the client name in the start event.
     */
    private CRMGateway getGateway(String url, String userName, String password, String CRMODUrn, String clientName) throws HandlerException
    {
    	CCAResponseLogEvents.logRspCrmGetGatewayStart(HANDLER_NAME, url, userName, clientName);    	
    	
        try
        {
            CRMGateway gw = CRMGatewayFactory.getInstance(url, userName, password, CRMODUrn, clientName).createGateway( "CRMOD" );
        	CCAResponseLogEvents.logRspCrmGetGatewaySucceeded(HANDLER_NAME, gw);
        	
            return gw;
        }
        catch (Exception e)
        {
        	CCAResponseLogEvents.logRspCrmGetGatewayFailed(HANDLER_NAME, e);
            throw new HandlerException(e);
        }
    }
    
    /**
     * Tries "CCASystem" from the context, then the "cca_system" parameter, then DEFAULT_CCASYSTEM.
     * Each fallback is used when the value before it is null, empty or "null" in any case.
     */
    private String getCCASystem(RequestContext rc)
    {
        // First look for system in RequestContext.
        String ccaSystem = (String) rc.get("CCASystem");
        if(!isValidString(ccaSystem)){
            ccaSystem = rc.getUserAgentRequestParameter("cca_system");
        }
        // Second set to default.
        if (!isValidString(ccaSystem)) 
        {
            ccaSystem = DEFAULT_CCASYSTEM;
        }

        return ccaSystem;
    }
    
    private static String escapeXml(Object value){
        // String.valueOf turns a null field into the text "null" instead of throwing, so a missing
        // getter value appears as "null" in the element. The & must be replaced first, or the &lt;
        // and &gt; just produced would be escaped again.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Returns false for null, for "null" in any case, or for the empty string. A blank string such
     * as " " counts as valid, because it is compared with "" as is.
     */
    private boolean isValidString(String str){
        if(null== str || "null".equalsIgnoreCase(str) || "".trim().equals(str)){
            return false;
        }
        return true;
    }

    /**
     * Does no work and returns null to the caller.
     */
    public RequestContext handleAddSolution(RequestContext rc) throws HandlerException
    {
       return null;
    }
    
    public void handleRemoveSolution(RequestContext rc) throws HandlerException
    {
    }
}
