/*
 * Wraps three Siebel crawler SOAP operations: the full ID list, the IDs updated since an extract
 * time, and document details. Each public overload turns its input into the next richer form: XML
 * string or InputStream, then StAX reader, then the generated input object. The last overload
 * sends that object through a stub, and the output object is returned whole. Each stub is built on
 * its first use from the shared target point, credentials and WSSE flag, then kept in a field and
 * reused for later calls. All failures are rethrown as WSClientException, so callers need only one
 * checked exception.
 */
package com.renrevia.siebel.common.webservice;

import java.io.InputStream;
import java.io.StringReader;
import java.rmi.RemoteException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.AxisFault;

/**
 * One instance holds the endpoint settings and up to three cached stubs, one per operation; the
 * settings are only read when a stub is first built.
 */
public class SiebelCrawlerWSClient {	
	private String targetPoint = null;
	/**
	 * Each stub field stays null until its getter runs, and is assigned at most once after that.
	 */
	private RenreVia_spcCrawler_GetFullStub _getFullStub = null;
	private RenreVia_spcCrawler_GetDetailsStub _getDetailStub = null;
	private RenreVia_spcCrawler_GetUpdatedStub _getUpdatedStub = null;
	private String userName = null;
	private String password = null;
	private boolean useWSSEToken = false;
	
		
	/**
	 * Only stores the arguments; nothing is validated or connected here, so a missing target point
	 * surfaces on the first request, not at construction.
	 */
	public SiebelCrawlerWSClient(String targetPoint,String userName, String password, boolean useWSSEToken){
		this.targetPoint = targetPoint;
		this.userName = userName;
		this.password = password;
		this.useWSSEToken = useWSSEToken;
	}
	
	
	/**
	 * Creates the full-get stub on first call and returns the cached one afterwards. The "No
	 * TargetPoint" WSClientException is thrown inside the try but is not an AxisFault, so it
	 * propagates unchanged rather than being wrapped again.
	 */
	protected RenreVia_spcCrawler_GetFullStub getGetFullStub() throws WSClientException{
		
		try {
			if(_getFullStub == null){
				// Checked only while the stub is still null; once a stub exists the target point
				// is never looked at again.
				if(targetPoint == null || targetPoint.length()==0){
					throw new WSClientException(new Exception("No TargetPoint for the web service."));
				}
				
				_getFullStub= new RenreVia_spcCrawler_GetFullStub(targetPoint);
				// The security header is attached once, when the stub is built, so every later
				// call on this stub carries the same username token.
				if(useWSSEToken){
					SiebelWSSEUtil.addSecurityHeaders(_getFullStub,userName,password);
				}
			}			
		} catch (AxisFault e) {			
			// AxisFault from the stub constructor or header setup is wrapped; the field stays
			// null, so the next call tries again.
			throw new WSClientException(e);
		}
		
		return _getFullStub;
	}
	
	/**
	 * Same lazy create-validate-secure pattern as getGetFullStub, for the partial (updated-since)
	 * operation.
	 */
	protected RenreVia_spcCrawler_GetUpdatedStub getUpdatedStub() throws WSClientException{
		
		try {
			if(_getUpdatedStub == null){
				if(targetPoint == null || targetPoint.length()==0){
					throw new WSClientException(new Exception("No TargetPoint for the web service."));
				}
				
				_getUpdatedStub = new RenreVia_spcCrawler_GetUpdatedStub(targetPoint);
				if(useWSSEToken){
					SiebelWSSEUtil.addSecurityHeaders(_getUpdatedStub,userName,password);
				}
			}			
		} catch (AxisFault e) {			
			throw new WSClientException(e);
		}
		
		return _getUpdatedStub;
	}
	
	/**
	 * Same lazy pattern again, for the details operation; the three stubs are independent, so one
	 * may exist while the others are still null.
	 */
	protected RenreVia_spcCrawler_GetDetailsStub getGetDetailStub() throws WSClientException{
		
		try {
			if(_getDetailStub == null){
				if(targetPoint == null || targetPoint.length()==0){
					throw new WSClientException(new Exception("No TargetPoint for the web service."));
				}
				
				_getDetailStub= new RenreVia_spcCrawler_GetDetailsStub(targetPoint);
				if(useWSSEToken){
					SiebelWSSEUtil.addSecurityHeaders(_getDetailStub,userName,password);
				}
			}			
		} catch (AxisFault e) {			
			throw new WSClientException(e);
		}
		
		return _getDetailStub;
	}
	
		
	
	//////full crawl ID LIST REQUEST
	public RenreVia_spcCrawler_GetFullStub.RenreVia_spcCrawler_spcFull_spcGet_RenreViaCrawlerFullGet_Output getFullCrawlIDList() throws WSClientException{		
		RenreVia_spcCrawler_GetFullStub.RenreVia_spcCrawler_spcFull_spcGet_RenreViaCrawlerFullGet_Input inputObject = null;
		try {
			 // Reflection builds an input object with no fields set, and the request is sent with
			 // that empty input; both reflective exceptions are wrapped.
			 inputObject = RenreVia_spcCrawler_GetFullStub.RenreVia_spcCrawler_spcFull_spcGet_RenreViaCrawlerFullGet_Input.class.newInstance();
		} catch (InstantiationException e) {			
			throw new WSClientException(e);
		} catch (IllegalAccessException e) {			
			throw new WSClientException(e);
		}
		return getFullCrawlIDList(inputObject);				
	}
	/**
	 * Final step for the full crawl: the stub is fetched or created, then called.
	 */
	public RenreVia_spcCrawler_GetFullStub.RenreVia_spcCrawler_spcFull_spcGet_RenreViaCrawlerFullGet_Output getFullCrawlIDList(RenreVia_spcCrawler_GetFullStub.RenreVia_spcCrawler_spcFull_spcGet_RenreViaCrawlerFullGet_Input inputObject) throws WSClientException{						
		RenreVia_spcCrawler_GetFullStub.RenreVia_spcCrawler_spcFull_spcGet_RenreViaCrawlerFullGet_Output output = null;		
		try{
			// NumberFormatException is caught next to RemoteException, so callers still see only
			// WSClientException from this call.
			output = getGetFullStub().RenreViaCrawlerFullGet(inputObject);;
		}catch (RemoteException e){
			throw new WSClientException(e);
		} catch (NumberFormatException e) {			
			throw new WSClientException(e);
		}		
		return output;		
		
	}
	
	
	
	/////Updated crawl ID LIST REQUEST
	public RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output getUpdatedCrawlIDListFromXML(String xmlInput) throws WSClientException{		
		// The XML is read as characters, so no byte encoding is applied before parsing.
		XMLInputFactory factory = XMLInputFactory.newInstance();	
		// do not resolve external entities in the request XML
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader inputStream = null;
		try {
			// A null xmlInput fails in the StringReader constructor with NullPointerException,
			// before the XMLStreamException catch can apply.
			inputStream = factory.createXMLStreamReader(new StringReader(xmlInput));
		} catch (XMLStreamException e) {			
			throw new WSClientException(e);
		}			
		// Hands the reader to the StAX overload, which parses it into the input object and sends
		// it; the reader is not closed here.
		return getUpdatedCrawlIDList(inputStream);				
	}
	/**
	 * Unlike the String overload, the parser reads raw bytes and works out their encoding itself;
	 * the caller still owns the stream and must close it.
	 */
	public RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output getUpdatedCrawlIDList(InputStream inputXMLStream) throws WSClientException{
		XMLInputFactory factory = XMLInputFactory.newInstance();	
		// do not resolve external entities in the request XML
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader inputStream = null;
		try {
			inputStream = factory.createXMLStreamReader(inputXMLStream);
		} catch (XMLStreamException e) {			
			throw new WSClientException(e);
		}			
		return getUpdatedCrawlIDList(inputStream);
	}
	/**
	 * Shared step for both XML forms: any exception from Factory.parse, checked or not, becomes a
	 * WSClientException.
	 */
	public RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output getUpdatedCrawlIDList(XMLStreamReader inputXMLStream) throws WSClientException{						
		RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Input input = null;	
		try {
			input = RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Input.Factory.parse(inputXMLStream); //parse the XML into the Partial_spcGet input object
		} catch (Exception e) {
			throw new WSClientException(e);			
		}		
		return getUpdatedCrawlIDList(input);
	}
	/**
	 * Builds the input directly, with only the input date set; the extractTime text is passed to
	 * Siebel unchanged, so its format must match what the service expects.
	 */
	public RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output getUpdatedCrawlIDList(String extractTime) throws WSClientException{						
		RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Input input = null;	
		try {
			input = new RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Input();
			input.setRenreVia_spcInput_spcDate(extractTime);
		} catch (Exception e) {
			throw new WSClientException(e);			
		}		
		return getUpdatedCrawlIDList(input);
	}
	/**
	 * Final overload that every updated-crawl path reaches; the stub is created here on first use.
	 */
	public RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output getUpdatedCrawlIDList(RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Input inputObject) throws WSClientException{			
			
			RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output output = null;		
			try{
				output = getUpdatedStub().Partial_spcGet(inputObject);;
			}catch (RemoteException e){
				throw new WSClientException(e);
			} catch (NumberFormatException e) {			
				throw new WSClientException(e);
			}		
			return output;			
	}
	

	//GET CRAWL DETAIL REQUEST
	public RenreVia_spcCrawler_GetDetailsStub.RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Output getSiebelDocDetails(String xmlInput) throws WSClientException{		
		// Same character-based reading as getUpdatedCrawlIDListFromXML.
		XMLInputFactory factory = XMLInputFactory.newInstance();	
		// do not resolve external entities in the request XML
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// Same string-to-reader step as getUpdatedCrawlIDListFromXML, so a null xmlInput fails the
		// same way.
		XMLStreamReader inputStream = null;
		try {
			inputStream = factory.createXMLStreamReader(new StringReader(xmlInput));
		} catch (XMLStreamException e) {			
			throw new WSClientException(e);
		}			
		// The chain continues String, then XMLStreamReader, then input object, then stub call.
		return getSiebelDocDetails(inputStream);				
	}	
	/**
	 * The caller keeps ownership of the byte stream; it is read through the reader but not closed.
	 */
	public RenreVia_spcCrawler_GetDetailsStub.RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Output getSiebelDocDetails(InputStream inputXMLStream) throws WSClientException{
		XMLInputFactory factory = XMLInputFactory.newInstance();	
		// do not resolve external entities in the request XML
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader inputStream = null;
		try {
			inputStream = factory.createXMLStreamReader(inputXMLStream);
		} catch (XMLStreamException e) {			
			throw new WSClientException(e);
		}			
		return getSiebelDocDetails(inputStream);
	}
	public RenreVia_spcCrawler_GetDetailsStub.RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Output getSiebelDocDetails(XMLStreamReader inputXMLStream) throws WSClientException{						
		RenreVia_spcCrawler_GetDetailsStub.RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Input input = null;	
		try {
			// Any exception thrown while mapping the XML onto the details input object is wrapped
			// at the catch below.
			input = RenreVia_spcCrawler_GetDetailsStub.RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Input.Factory.parse(inputXMLStream); 
		} catch (Exception e) {
			throw new WSClientException(e);			
		}		
		return getSiebelDocDetails(input);
	}	
	/**
	 * Final overload for details; all details requests go through getGetDetailStub here.
	 */
	public RenreVia_spcCrawler_GetDetailsStub.RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Output getSiebelDocDetails(RenreVia_spcCrawler_GetDetailsStub.RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Input inputObject) throws WSClientException{			
			
		RenreVia_spcCrawler_GetDetailsStub.RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Output output = null;		
			try{
				// Uses the cached details stub, or creates it if this is the first details request
				// on this instance.
				output = getGetDetailStub().Get_spcSR_spcDetails(inputObject);;
			}catch (RemoteException e){
				throw new WSClientException(e);
			} catch (NumberFormatException e) {			
				throw new WSClientException(e);
			}		
			return output;			
	}	
	
	/**
	 *  Manual test of the partial crawl request
	 *  @param args
	 */
	public static void main(String[] args) {
		try {
			
			String targetPoint="http://siebel.example/eai_enu/start.swe?SWEExtSource=WebService&SWEExtCmd=Execute&UserName=USERNAME&Password=PASSWORD"; 								
			
			// Null credentials with the WSSE flag false, so no security header is ever added to
			// the stubs.
			SiebelCrawlerWSClient siebelWSCrawlClient = new SiebelCrawlerWSClient(targetPoint,null,null,false);					
		
			// Runs one partial crawl by extract time and prints the response text, record count
			// and returned extract time.
			RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output out3 = siebelWSCrawlClient.getUpdatedCrawlIDList("05/18/2009 15:31:30");
			System.out.println("xml string : "+out3.getRenreVia_spcResponse());
			System.out.println("total count="+out3.getRenreVia_spcRecord_spcCount());
			System.out.println("extract time="+out3.getRenreVia_spcExtract_spcDate());
		
		} catch(Exception e){
			// Exceptions are only printed, so this test never stops with an error exit.
			e.printStackTrace();
			System.out.println("\n\n\n");
		}		
	}

}
