package com.renrevia.content.siebel;

import com.renrevia.content.CrawlerException;
import com.renrevia.infra.Execution;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * A Class that make the content of the XML document across function call.
 */
public abstract class ProcessingDocumentXml implements ILogConstants {
	
	/**
	 * Appended directly to the path passed to transformXml, so that path must end with a
	 * separator.
	 */
	private static String xslFileName = "main.xsl";
	
	/**
	 * Static, so the failure count is shared by every reader and every call. A successful read
	 * does not reset it; only the throw does.
	 */
	private static int exceptionCount = 0; 

	/** The unique row id of the one object */
	protected String rowId = null;

	/** The modified time of the document.*/
	protected Timestamp modifiedTimeStamp;

	/** The Fetch url of the document in source system which should be constructed according to the Document.*/
	protected String fetchUrl;
	
	/** true if document is not containing valid data */
	protected boolean isEmpty = true;
	
	/** The contents of document */
	protected String content;
	
	protected String accountStatus;
	
	protected String infoType;
	
	protected String priority;
	
	protected String product;
	
	protected String productVersion;
	
	protected String status;
	
	protected String subStatus;		
	
	protected Timestamp createdTimeStamp;
	
    /**
     * Reads one line, sleeping 60 seconds after each IOException and trying again. The fourth
     * failure counted since the last reset throws SiebelException instead.
     */
    public static String readLine(BufferedReader xmlReader) throws CrawlerException{
    	
        int maxTimes = 3;
        boolean exceedMaxTimes = false;
        while(!exceedMaxTimes){
        	exceedMaxTimes = true;
	        try {
				return xmlReader.readLine();
			} catch (IOException ex) {
	        	Execution.context().log().event(LOG_FATAL, "SIEBEL_CRAWL_ERROR", ex);        		                  			
	        	//Waiting for the connection recover and then continue read the content .
	        	exceptionCount++;
	        	if(exceptionCount > maxTimes){
	        		exceptionCount = 0;
	        		throw new SiebelException(ex);
	        	}
			}
        	exceedMaxTimes = false;
    		try {
    			// A fixed one-minute pause gives the connection time to recover. An interrupt is
    			// printed and the wait ends early.
    			Thread.sleep(60000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        return null;
    }

    public abstract String getObjectStartMarker();

    public abstract String getObjectType();

    public abstract String getObjectName();

    public abstract void process(String siebelFieldToCompare, BufferedReader xmlReader, SimpleDateFormat dateFormat,
    		long crawlerTimeMillsForIncremental, String crawlerTimeStr, String path) throws CrawlerException;

	/**
	 * @return Returns the rowId.
	 */
	public String getRowId() {
		return rowId;
	}

	/**
	 * @return Returns the modifiedTimeStamp.
	 */
	public Timestamp getModifiedTimeStamp() {
		return modifiedTimeStamp;
	}

	/**
	 * @return Returns the fetchUrl.
	 */
	public String getFetchUrl() {
		return fetchUrl;
	}

	/**
	 * @return Returns the isEmpty.
	 */
	public boolean isEmpty() {
		return isEmpty;
	}

	/**
	 * @return Returns the content.
	 */
	public String getContent() {
		return content;
	}
	
	public String getAccountStatus() {
		return accountStatus;
	}

	public String getInfoType() {
		return infoType;
	}

	public String getPriority() {
		return priority;
	}

	public String getProduct() {
		return product;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public String getStatus() {
		return status;
	}

	public String getSubStatus() {
		return subStatus;
	}
	
	public Timestamp getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	/**
	 * Applies main.xsl from the given directory and stores the output in content. If the
	 * stylesheet cannot be loaded, content becomes an empty string. If the transform fails,
	 * content keeps whatever was written before the failure.
	 */
	protected void transformXml(String path, String documentXml) {
		StreamSource xsl = new StreamSource(new File(path, xslFileName));
		StringReader reader = new StringReader(documentXml);
		StreamSource xml = new StreamSource(reader);
		StringWriter writer = new StringWriter();		
		StreamResult result = new StreamResult(writer);
		Transformer transformer = null;
		
		try {
			transformer = TransformerFactory.newInstance().newTransformer(xsl);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}

		try {
			//perform the transformation,metting exceptions.
			if (null != transformer) {
				transformer.transform(xml, result);
			}
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
		content = writer.toString();
	}
}
