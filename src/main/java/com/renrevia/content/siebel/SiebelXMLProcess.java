/*
 * Streaming XML handler that plays three roles by way of flag fields. It collects SR numbers from
 * a list response into sr, and it sorts changed records into updated and deleted lists by reading
 * each Operation2 flag before the RecordId that follows it. It also rebuilds each ServiceRequest
 * detail, together with its actions, as XML, transforms that XML with main.xsl and adds the
 * resulting SiebelDocument to the caller's list rc. preprocessNode fires on element start and sets
 * the flags, while processNode fires on element end and appends or dispatches. The populate
 * methods build batched request XML from the collected numbers.
 */
package com.renrevia.content.siebel;

import com.renrevia.content.ContentStoreException;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.DataComponent;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.util.xml.NodePreprocessor;
import com.renrevia.util.xml.NodeProcessor;
import com.renrevia.util.xml.XMLUtil;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class SiebelXMLProcess implements NodePreprocessor,NodeProcessor,com.renrevia.common.ILogConstants 
{
	
	/**
	 * A request is HEAD, then one entity per SR number, then END1, the trimmed data-map key and
	 * END2.
	 */
	private static String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><m:RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Input xmlns:m=\"SiebelRenreVia\"><m0:ListOfRenreviaServiceRequestIo xmlns:m0=\"http://www.siebel.com/xml/RenreVia%20Service%20Request%20IO\">";
	private static String END1 = "</m0:ListOfRenreviaServiceRequestIo><m:RenreVia_spcMap_spcName>";
	/**
	 * Lazily filled from the config by getSiebelDataMapKey and cached after that.
	 */
	private String siebelDataMapKey = null;
	private static String END2 = "</m:RenreVia_spcMap_spcName></m:RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Input>";
	private static String CCA_TYPE = "RenreviaServiceRequestIntegration";
	private static final String document_start = "<ServiceRequest>";
	private static String xslFileName ="main.xsl";
	
	CrawlerConfig config = null;
	/**
	 * Caller-owned list that receives each finished SiebelDocument.
	 */
	List rc = null;
	
	StringBuffer requestXML = null;
	
	StringBuffer content = null;
	StringBuffer actions = null;
	StringBuffer action = null;
	
	/**
	 * Set when the SR number list starts and cleared in populateRequestEnd; while it is set, the
	 * first branch of processNode takes every SRNumber element into sr.
	 */
	boolean getSrNumber = false;
	boolean getDetail = false;
	boolean inActions = false;
	boolean inAction = false;
	boolean begin = false;
	/**
	 * getChanged is true between the start and end of ListOfRenreviaTransaction; updateSR and
	 * deleteSR remember the last Operation2 value until the next RecordId uses it.
	 */
	boolean getChanged = false;
	boolean updateSR = false;
	boolean deleteSR = false;
	
	List updatedSRList = new ArrayList();
	List deletedSRList = new ArrayList();
	
	String fetchUrl = null;
	String contentIQXML = null;
	String srNumber = null;
	
	List sr = new ArrayList();
	
	public SiebelXMLProcess(CrawlerConfig config, List rc){
		this.config = config;
		this.rc = rc;
	}
	
	@Override
	public void preprocessNode(String name, Map attrs) throws Exception{
		//for crawler.
		if(name.equals("ListOfRenreviaServiceRequestIo")){
			getSrNumber = true;
		}else if(name.equals("ListOfRenreviaTransaction")){
			getChanged = true;
		}else if(name.equals("ListOfRenreviaGetSrDetailsIo")){
			// for document.
			getDetail = true;
		}else if(getDetail == true && name.equals("ServiceRequest")){
			initContent();
			begin = true;
		}else if(getDetail == true && name.equals("ListOfAction")){
			initActions();
			inActions = true;
		}else if(getDetail == true && name.equals("Action")){
			inAction = true;
			initAction();
		}
	}
	
	@Override
	public Object processNode(String name, Map attrs, List children) throws Exception{
		// The branch order matters here: because this test comes first, an SRNumber seen while
		// getSrNumber is set goes into sr and never into document content.
		if (name.equals("SRNumber") && getSrNumber == true){
			sr.add(children.get(0));
		}else if(getChanged && name.equals("Operation2")){
			if(children.size() > 0){
				if(((String)children.get(0)).equals("Delete")){
					deleteSR = true;
				}else if(((String)children.get(0)).equals("Update")){
					updateSR = true;
				}
			}
		}else if(getChanged && name.equals("ListOfRenreviaTransaction")){
			getChanged = false;
		}else if(getChanged && name.equals("RecordId")){
			if(children.size() > 0){
				// The pending operation is cleared once it is used, so a RecordId that has no
				// Operation2 before it is ignored.
				if(deleteSR){
					deletedSRList.add(children.get(0));
					deleteSR = false;
				}else if(updateSR){
					updatedSRList.add(children.get(0));
					updateSR = false;
				}
			}
		}
		// for document.
		else if(getDetail && !inActions && begin && !name.equals("ServiceRequest")){
			if(children.size() > 0){
				content.append("<").append(name).append(">").append(XMLUtil.escapeXML((String)children.get(0))).append("</").append(name).append(">");
			}else{
				content.append("<").append(name).append(" />");
			}
			// SRNumber is both copied into the content and used for the document id and fetch URL.
			if (name.equals("SRNumber")){
				processTitle(children);
			}
		}else if(getDetail && inAction && !name.equals("Action")){
			if(children.size() > 0){
				action.append("<").append(name).append(">").append(XMLUtil.escapeXML((String)children.get(0))).append("</").append(name).append(">");
			}else{
				action.append("<").append(name).append(" />");
			}
		}else if(getDetail && inAction && name.equals("Action")){
			action.append("</Action>");
			inAction = false;
		}else if(getDetail && name.equals("ServiceRequest")){
			handleNewDocument();
			begin = false;
		}else if(getDetail && name.equals("ListOfAction")){
			handleActions();
			inActions = false;
		}
		return null;
	}
	
	private void initActions(){
		if(actions == null){
			actions = new StringBuffer();
		}
		actions.append("<ListOfAction>");
	}
	
	/**
	 * The action buffer is not reset between actions, so each Action in a ListOfAction is appended
	 * to the same buffer, and handleActions copies all of them at once.
	 */
	private void initAction(){
		if(action == null){
			action = new StringBuffer();
		}
		action.append("<Action>");
	}
	
	private void handleActions(){
		actions.append(action).append("</ListOfAction>");
	}
	
	/**
	 * Gives, for example, "getSR?cca_obj_id=1-ABC&amp;cca_type=RenreviaServiceRequestIntegration"
	 * when srNumber is 1-ABC.
	 */
	private void processTitle(List children){
		srNumber = (String)children.get(0);
		// "&amp;" keeps the URL valid as XML; SiebelDocument unescapes it back to "&".
		fetchUrl = "getSR?cca_obj_id="+srNumber+"&amp;cca_type="+CCA_TYPE;
	}
	
	private void initContent(){
		if(content == null){
			content = new StringBuffer();
		}
		content.append(document_start);
	}
	
	public void handleNewDocument(){
		SiebelDocument sd = null;
		// Actions are appended after the top-level fields, so the transform input is
		// ServiceRequest fields followed by ListOfAction.
		content.append(actions).append("</ServiceRequest>");
		// The config must be a SiebelCrawlerConfig; the XSL directory comes from the config
		// controller's canonical path.
		String path = ((SiebelCrawlerConfig)config).getXslLocation();
		transformXml(path, content.toString()); 
		Calendar now = Calendar.getInstance();
		// The modification time is the moment of processing, not a time taken from the source
		// record.
		Timestamp modifiedTimeStamp = new Timestamp(now.getTimeInMillis());
		try {
			sd = new SiebelDocument(srNumber, fetchUrl, modifiedTimeStamp);
			sd.setStatusCode(200);
			sd.setDocType(DocumentType.DTDXML);
			sd.setContent(DataComponent.RAW, contentIQXML);
			sd.setCollection(config.getCollection());
			// The size is the length of the untransformed content in characters, not the length of
			// the transformed XML.
			sd.setDocSize(content.length());
			sd.setDisplayURL(config.buildDisplayURL(sd));
			sd.setEncoding("UTF-8");
			config.applyDocumentFilters(sd);
		} catch (CrawlerException e) {
			Execution.context().log().event(LOG_FATAL, "Crawler Can Not Success", e);
		} catch (ContentStoreException e) {
			sd.setStatusCode(500);
			Execution.context().log().event(LOG_FATAL, "Content_Store_Error", e);
		}
		rc.add(sd);
		// Per-document state is reset so the next ServiceRequest starts from empty buffers.
		fetchUrl = null;
		content = null;
		actions = null;
		action = null;
		setContentIQXML(null);
	}
	
	protected void transformXml(String path,String documentXml)
    {
        StreamSource xsl = new StreamSource(new File(path, xslFileName));
        StringReader reader = new StringReader(documentXml);
        StreamSource xml = new StreamSource(reader);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        Transformer transformer = null;
        try
        {
        	// If this fails, transformer stays null and the transform step below is skipped.
        	transformer = TransformerFactory.newInstance().newTransformer(xsl);
        	
        }
        catch(TransformerConfigurationException e)
        {
        	Execution.context().log().event(LOG_FATAL, "Transformer XML USE XSL HAVE CONFIGURATION ERROR", fetchUrl, e); //$NON-NLS-1$
        }catch (TransformerFactoryConfigurationError e){
        	Execution.context().log().event(LOG_FATAL, "TransformerFactoryConfigurationError", fetchUrl, e); //$NON-NLS-1$
        }
        try
        {
            if(null != transformer)
                transformer.transform(xml, result);
        }
        catch(TransformerException e)
        {
            Execution.context().log().event(LOG_FATAL, "Transformer Can not Success", fetchUrl, e); //$NON-NLS-1$
        }
        // When creation or transformation fails, the writer is still empty, so contentIQXML
        // becomes "" and not null.
        this.contentIQXML = writer.toString();
    }
	
	/**
	 * Writes at most batchSize entities starting at index start; with five numbers, batchSize 2
	 * and start 4, only index 4 is written. Returns null when no key is configured or sr is empty.
	 */
	public String populateRequest(int batchSize,int start){
		String result = null;
		siebelDataMapKey =getSiebelDataMapKey();
		if(siebelDataMapKey == null){
			Execution.context().log().event(LOG_FATAL, "detailSpeName can not be null");
		}else{
			if(sr.size()>0){
				populateRequestHead();
				int end = sr.size();
				// batchSize counts down as the loop advances, and the loop also stops at the end
				// of the list.
				for(int i =start ;i <end&&batchSize>0;batchSize--,i++){
						String entity = (String)sr.get(i);
						populateEntity(entity);
				}
				result = populateRequestEnd();
			}
		}
		return result;
	}
	
	/**
	 * Starts at index 0, so the count limits how many numbers go into one request.
	 */
	public String populateRequest(int totalCount){
		String result = null;
		result = populateRequest(totalCount, 0);
		return result;
	}
	
	/**
	 * Same batching as populateRequest, but over updatedSRList; deleted records never go into a
	 * request.
	 */
	public String populateIncrmentalRequest(int batchSize,int start){
		String result = null;
		siebelDataMapKey =getSiebelDataMapKey();
		if(siebelDataMapKey == null){
			Execution.context().log().event(LOG_FATAL, "detailSpeName can not be null");
		}else{
			if(updatedSRList.size()>0){
				populateRequestHead();
				int end = updatedSRList.size();
				for(int i =start ;i <end&&batchSize>0;batchSize--,i++){
					String entity = (String)updatedSRList.get(i);
					populateEntity(entity);
				}
				result = populateRequestEnd();
			}
		}
		return result;
	}
	public String populateIncrmentalRequest(int totalCount){
		String result = null;
		result = populateIncrmentalRequest(totalCount, 0);
		return result;
	}

	/**
	 * The buffer is created on first use and set back to null by populateRequestEnd, so each
	 * request starts empty.
	 */
	private void populateRequestHead(){
	if(requestXML == null){
		requestXML = new StringBuffer();
		}
	requestXML.append(HEAD);
	}
	
	private void populateEntity(String entity){
		requestXML.append("<m0:ServiceRequest>").append("<m0:SRNumber>");
		requestXML.append(entity);
		requestXML.append("</m0:SRNumber>").append("</m0:ServiceRequest>");
	}
	
	private String populateRequestEnd(){
		String result = null;
		// The map key is trimmed here, so spaces around the configured value do not reach the
		// request.
		requestXML.append(END1).append(siebelDataMapKey.trim()).append(END2);
		// Clearing this stops later SRNumber elements, such as those in detail responses, from
		// being added to sr.
		getSrNumber = false;
		result =requestXML.toString();
		requestXML = null;
		return result;
	}

	/**
	 * The key is read from the config only while the cached value is null.
	 */
	private String getSiebelDataMapKey(){
		if(siebelDataMapKey==null){
			siebelDataMapKey = ((SiebelCrawlerConfig)config).getSiebelDataMapKey();
		}
		return siebelDataMapKey;
	}

	public String getFetchUrl() {
		return fetchUrl;
	}

	public void setFetchUrl(String fetchUrl) {
		this.fetchUrl = fetchUrl;
	}

	public String getContentIQXML() {
		return contentIQXML;
	}

	public void setContentIQXML(String contentIQXML) {
		this.contentIQXML = contentIQXML;
	}

	public List getUpdatedSRSet() {
		return updatedSRList;
	}

	public void setUpdatedSRSet(List updatedSRSet) {
		this.updatedSRList = updatedSRSet;
	}

	public List getDeletedSRSet() {
		return deletedSRList;
	}

	public void setDeletedSRSet(List deletedSRSet) {
		this.deletedSRList = deletedSRSet;
	}

	public List getSr() {
		return sr;
	}

	public void setSr(List sr) {
		this.sr = sr;
	}
}
