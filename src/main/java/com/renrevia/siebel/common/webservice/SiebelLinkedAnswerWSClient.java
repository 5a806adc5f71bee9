/*
 * Calls two Siebel services, one to link or unlink a case and one to list the answers linked to a
 * service request. It follows the same lazy, cached stub pattern as the crawler client, with the
 * WSSE username token added once when each stub is built. Every public overload ends in the one
 * that takes the generated input object. Unlike the crawler client, each call returns only the
 * response string from the output, not the output object. String XML input goes through the shared
 * createStringReader helper, and parsing, stub and remote failures are rethrown as
 * WSClientException.
 */
package com.renrevia.siebel.common.webservice;

import com.renrevia.infra.Execution;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.rmi.RemoteException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.AxisFault;

public class SiebelLinkedAnswerWSClient {
	private RenreVia_SR_LinkUnlinkStub _linkUnlinkStub = null;		
	private RenreVia_SR_Linked_AnswersStub _linkedAnswerStub = null;
	private String targetPointStr = null;
	private String userName = null;
	private String password = null;
	/**
	 * Package-private, unlike the other fields; it is read only when a stub is first built, so
	 * changing it later has no effect on a cached stub.
	 */
	boolean useWSSEToken = false;
	
	
	/**
	 * Stores the settings and logs one event with the user name and WSSE flag; no stub is created
	 * here.
	 */
	public SiebelLinkedAnswerWSClient(String targetPoint, String userName, String password, boolean useWSSEToken) {
		
		this.targetPointStr = targetPoint;
		this.userName = userName;
		this.password = password;
		this.useWSSEToken = useWSSEToken;
		
		Execution.context().log().event(2, "REQUEST_QUESTION_ORIGINAL", "hitting Siebel: "+targetPoint+" userName: "+userName+" using WSSE: "+useWSSEToken);
		
	}
	
	/**
	 * Builds the link/unlink stub on first call; the "No TargetPoint" exception passes through the
	 * AxisFault catch unchanged.
	 */
	protected RenreVia_SR_LinkUnlinkStub getLinkUnlinkStub() throws WSClientException{
		
		try {
			if(_linkUnlinkStub == null){
				if(targetPointStr == null || targetPointStr.length()==0){
					throw new WSClientException(new Exception("No TargetPoint for the web service."));
				}
				
				_linkUnlinkStub = new RenreVia_SR_LinkUnlinkStub(targetPointStr);
				if(useWSSEToken){
					// The header is added once, at creation, so every link/unlink request on this
					// instance reuses it.
					SiebelWSSEUtil.addSecurityHeaders(_linkUnlinkStub,userName,password);
				}
			}			
		} catch (AxisFault e) {			
			throw new WSClientException(e);
		}
		
		return _linkUnlinkStub;
	}
	
	/**
	 * Same lazy pattern for the linked-answers stub, which is independent of the link/unlink stub.
	 */
	protected RenreVia_SR_Linked_AnswersStub getLinkedAnswerStub() throws WSClientException{
		
		try {
			if(_linkedAnswerStub == null){
				if(targetPointStr == null || targetPointStr.length()==0){
					throw new WSClientException(new Exception("No TargetPoint for the web service."));
				}
				
				_linkedAnswerStub = new RenreVia_SR_Linked_AnswersStub(targetPointStr);
				if(useWSSEToken){
					SiebelWSSEUtil.addSecurityHeaders(_linkedAnswerStub,userName,password);
				}
			}			
		} catch (AxisFault e) {			
			throw new WSClientException(e);
		}
		
		return _linkedAnswerStub;
	}
	
	//link or unlink a Siebel case
	public String linkUnlinkACase(String xmlInput) throws WSClientException{
		
		// The string is read as characters, so no byte encoding step is applied.
		XMLStreamReader xmlReader = createStringReader(xmlInput);
		// Delegates to the StAX overload, which parses the reader into the link/unlink input
		// object.
		return linkUnlinkACase(xmlReader);		
	}
	/**
	 * The parser detects the byte encoding from the stream; the caller must close the stream.
	 */
	public String linkUnlinkACase(InputStream inputXMLStream) throws WSClientException{
		
		XMLInputFactory factory = XMLInputFactory.newInstance();	
		// do not resolve external entities in the request XML
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader inputStream = null;
		try {
			inputStream = factory.createXMLStreamReader(inputXMLStream);
		} catch (XMLStreamException e) {			
			throw new WSClientException(e);
		}			
		return linkUnlinkACase(inputStream);
	}
	public String linkUnlinkACase(XMLStreamReader inputXMLStream) throws WSClientException{
		
		RenreVia_SR_LinkUnlinkStub.RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Input input = null;	
		try {
			// Any parse failure, checked or runtime, is wrapped as WSClientException.
			input = RenreVia_SR_LinkUnlinkStub.RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Input.Factory.parse(inputXMLStream); 
		} catch (Exception e) {
			throw new WSClientException(e);			
		}		
		return linkUnlinkACase(input);
	}
	public String linkUnlinkACase(RenreVia_SR_LinkUnlinkStub.RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Input inputObject) throws WSClientException{					
		
			RenreVia_SR_LinkUnlinkStub.RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output output = null;		
			try{
				// Only RemoteException is caught here, not NumberFormatException as in the crawler
				// client.
				output = getLinkUnlinkStub().LinkUnlink(inputObject);;
			}catch (RemoteException e){
				throw new WSClientException(e);
			}		
			// Only the response string is passed back; any other fields of the output object are
			// dropped.
			return output.getRenreviaResponse();			
	}
	
	
	// get the answers linked to a Siebel service request
	public String getLinkedAnswersFromXML(String xmlInput) throws WSClientException{
		
		// Same character reading as linkUnlinkACase(String).
		XMLStreamReader xmlReader = createStringReader(xmlInput);
		// Goes to the StAX overload, the same path the InputStream overload takes after it builds
		// its reader.
		return getLinkedAnswers(xmlReader);		
	}
	public String getLinkedAnswers(InputStream inputXMLStream) throws WSClientException{
		
		XMLInputFactory factory = XMLInputFactory.newInstance();	
		// do not resolve external entities in the request XML
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader inputStream = null;
		try {
			inputStream = factory.createXMLStreamReader(inputXMLStream);
		} catch (XMLStreamException e) {			
			throw new WSClientException(e);
		}			
		return getLinkedAnswers(inputStream);
	}
	public String getLinkedAnswers(XMLStreamReader inputXMLStream) throws WSClientException{
		
		RenreVia_SR_Linked_AnswersStub.RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Input input = null;	
		try {
			input = RenreVia_SR_Linked_AnswersStub.RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Input.Factory.parse(inputXMLStream); //parse the XML into the linked answers input object
		} catch (Exception e) {
			throw new WSClientException(e);			
		}		
		return getLinkedAnswers(input);
	}
	/**
	 * Builds the input with only the SR number set; there is no try block because nothing here
	 * throws a checked exception.
	 */
	public String getLinkedAnswers(String srNumber) throws WSClientException{
		
		RenreVia_SR_Linked_AnswersStub.RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Input input = new RenreVia_SR_Linked_AnswersStub.RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Input();	
		input.setSR_spcNumber(srNumber);
		return getLinkedAnswers(input);
	}
	public String getLinkedAnswers(RenreVia_SR_Linked_AnswersStub.RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Input inputObject) throws WSClientException{				
			
			RenreVia_SR_Linked_AnswersStub.RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output output = null;		
			try{
				output = getLinkedAnswerStub().RenreViaSRLinkedAnswers(inputObject);;
			}catch (RemoteException e){
				throw new WSClientException(e);
			}		
			// The answers output exposes its text through a differently named getter than the
			// link/unlink output.
			return output.getRenreVia_spcResponse();			
	}
	
	/**
	 * Each call makes a new factory with external entities disabled and wraps only
	 * XMLStreamException; a null xmlInput fails in the StringReader constructor instead.
	 */
	private static XMLStreamReader createStringReader(String xmlInput) throws WSClientException{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// do not resolve external entities in the request XML
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
			return factory.createXMLStreamReader(new StringReader(xmlInput));
		} catch (XMLStreamException e) {
			throw new WSClientException(e);
		}
	}
	
	/**
	 *  Manual test of the link/unlink and linked answers requests
	 *  @param args
	 */
	public static void main(String[] args) {
		try {
				String targetPoint = "http://siebel.example/eai_enu/start.swe?SWEExtSource=WebService&SWEExtCmd=Execute&UserName=USERNAME&Password=PASSWORD";
				
				// Null credentials with WSSE off, so neither stub gets a security header.
				SiebelLinkedAnswerWSClient siebelLinkedAnswerWSClient = new SiebelLinkedAnswerWSClient(targetPoint,null,null,false);		
			
				FileInputStream inputStream = new FileInputStream("TestSR1.xml");
				
				// Sends the request XML read from a file in the working directory through the
				// InputStream overload.
				String output = siebelLinkedAnswerWSClient.linkUnlinkACase(inputStream);				
				System.out.println(output);
				
				 // Looks up linked answers through the overload that takes a plain SR number.
				 String output2 = siebelLinkedAnswerWSClient.getLinkedAnswers("1-3393710");
				 System.out.println(output2);
						
		
		} catch(Exception e){
			e.printStackTrace();
			System.out.println("\n\n\n");
		}		
	}

}
