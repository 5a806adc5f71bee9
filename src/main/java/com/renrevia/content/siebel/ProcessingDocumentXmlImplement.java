/*
 * Turns one service request record from a line-split XML reader into a document on each process
 * call. Each call clears the per-record state, then copies lines into a buffer while keeping the
 * first value of the id, request number, compare field and descriptive fields. It stops at the
 * record's end tag, builds the fetch URL and passes the rebuilt XML to transformXml, which stores
 * the result as content. State lives in instance fields, so calls on one instance must run one
 * after another.
 */
package com.renrevia.content.siebel;

import com.renrevia.content.CrawlerException;

import java.io.BufferedReader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ProcessingDocumentXmlImplement extends ProcessingDocumentXml {
	private static String OBJECT_TYPE = "Renrevia Service Request Integration Internal";
	private static String OBJECT_START_MARKER = "><ListOfRenreviaServiceRequestIntegration";
	private static String CCA_TYPE = "RenreviaServiceRequestIntegration";
	private static String OBJECT_NAME = "Service Request";
	/**
	 * Opening-tag markers start with '>' because each input line begins with the '>' that closes
	 * the previous tag; they are matched with startsWith.
	 */
	private static String ROOT_START_TAG = "><ServiceRequest";
	private static String ROOT_END_TAG = "></ServiceRequest";

	/**
	 * Closing-tag markers are found with indexOf; the value is the text between the line's leading
	 * '>' and the marker.
	 */
	private static String SR_NUMBER_TAG = "</SRNumber";
	private static String ID_TAG = "</Id";
	private static String RENREVIA_ANSWER_TAG = "><RenreviaAnswers";	
	private static String RENREVIA_RESOLUTION_ITEM_TAG = "><RenreviaSrResolutionItem";
	private static String SOLUTION_TAGE = "><Solution";
	
	private static String M_ROOT_START_TAG = "<ServiceRequest";
	private static String M_ROOT_END_TAG = "></ServiceRequest>";
	
	private static String RENREVIA_CHANGE_TAG = "</RenreviaChange";
	private static String UPDATED_TAG = "</Updated";	
	private static String ACCOUNT_STATUS_TAG = "</AccountStatus";
	private static String INFORMATION_TYPE_TAG = "</SRType";
	private static String PRIORITY_TAG = "</Priority";
	private static String PRODUCT_TAG = "</Product";
	private static String PRODUCT_VERSION_TAG = "</ProductVersion";
	private static String STATUS_TAG = "</Status";
	private static String SUB_STATUS_TAG = "</StatusSub-Status";
	private static String CREATED_DATE_TAG = "</Created";
	/**
	 * Written in place of the compare-field line not in use, so that element ends up with no text.
	 */
	private static String EMPTY_RENREVIA_CHANGE_TAG = "></RenreviaChange";	
	private static String EMPTY_UPDATED_TAG = "></Updated";
		
	private String srNumber = null;
	
	private String modStr = null;
	
	private String crtStr = null;
	
	private StringBuffer documentXml = new StringBuffer();
	
	private void clear(){
				
		rowId = null;
		modStr = null;
		srNumber = null;
		isEmpty = true;
		
		accountStatus = null;
		infoType = null;
		priority = null;
		product = null;
		productVersion = null;
		status = null;
		subStatus = null;
		crtStr = null;
		
		// StringBuffer.delete clamps the end to the length, so this empties the buffer kept
		// between calls.
		documentXml.delete(0, Integer.MAX_VALUE);
	}
	
	/** @see com.renrevia.content.siebel.ProcessingDocumentXml#process*/
	public void process(String siebelFieldToCompare, BufferedReader xmlReader,
			SimpleDateFormat dateFormat, long crawlerTimeMillsForIncremental,
			String crawlerTimeStr, String path)
			throws CrawlerException {

		int idx = 0;
		
		clear();
		
		String line;
		
		// readLine retries failed reads and returns null at end of stream, which also ends the
		// loop when no end tag arrives.
		while ((line = readLine(xmlReader)) != null) {
			if (line.startsWith(ROOT_START_TAG)) {
				// For "><ServiceRequest" this keeps "<ServiceRequest"; the next line's leading '>'
				// closes the tag.
				line = M_ROOT_START_TAG;				
			} else if ((idx = line.indexOf(SR_NUMBER_TAG)) > 0) {
				if (srNumber == null) {
					// For ">1-ABC</SRNumber", idx is 6 and substring(1, 6) gives "1-ABC"; later
					// matches are ignored because only the first value is kept.
					srNumber = line.substring(1, idx);
				}				
			} else if ((idx = line.indexOf(ID_TAG)) > 0) {
				if (rowId == null) {
					rowId = line.substring(1, idx).trim();
				}				
			} else if ((idx = line.indexOf(RENREVIA_CHANGE_TAG)) > 0) {
				// Only the field named by siebelFieldToCompare supplies the modified time; the
				// other is blanked in the output.
				if("Renrevia_Change".equals(siebelFieldToCompare)){
					if (modStr == null) {
						getModifiedTime(dateFormat, line, idx, crawlerTimeMillsForIncremental, crawlerTimeStr);
					}					
				} else {
					line = EMPTY_RENREVIA_CHANGE_TAG;
				}
			} else if ((idx = line.indexOf(UPDATED_TAG)) > 0) {
				if("Updated".equals(siebelFieldToCompare)){
					if (modStr == null) {
						getModifiedTime(dateFormat, line, idx, crawlerTimeMillsForIncremental, crawlerTimeStr);
					}					
				} else {
					line = EMPTY_UPDATED_TAG;
				}				
			} else if ((idx = line.indexOf(ACCOUNT_STATUS_TAG)) > 0) {
				if (accountStatus == null) {
					accountStatus = line.substring(1, idx).trim();
				}				
			} else if ((idx = line.indexOf(INFORMATION_TYPE_TAG)) > 0) {
				if (infoType == null) {
					infoType = line.substring(1, idx).trim();
				}				
			} else if ((idx = line.indexOf(PRIORITY_TAG)) > 0) {
				if (priority == null) {
					priority = line.substring(1, idx).trim();
				}				
			} else if ((idx = line.indexOf(PRODUCT_TAG)) > 0 && line.indexOf(PRODUCT_VERSION_TAG) < 0) {
				if (product == null) {
					product = line.substring(1, idx).trim();
				}				
			} else if ((idx = line.indexOf(PRODUCT_VERSION_TAG)) > 0) {
				if (productVersion == null) {
					productVersion = line.substring(1, idx).trim();
				}				
			} else if ((idx = line.indexOf(STATUS_TAG)) > 0 && line.indexOf(SUB_STATUS_TAG) < 0) {
				if (status == null) {
					status = line.substring(1, idx).trim();
				}				
			} else if ((idx = line.indexOf(SUB_STATUS_TAG)) > 0) {
				if (subStatus == null) {
					subStatus = line.substring(1, idx).trim();
				}				
			} else if ((idx = line.indexOf(CREATED_DATE_TAG)) > 0) {
				if (crtStr == null) {
					crtStr = line.substring(1, idx).trim();
					try { 
						if(crtStr != null && crtStr.length() > 0){
							createdTimeStamp = new Timestamp(dateFormat.parse(crtStr).getTime());
						}
					} catch (ParseException e) {
						// An unparsable created date is printed and leaves createdTimeStamp
						// unchanged; parsing uses the same format as the modified time.
						e.printStackTrace();
					}
				}				
			} else if(line.startsWith(RENREVIA_ANSWER_TAG) || line.startsWith(RENREVIA_RESOLUTION_ITEM_TAG) || line.startsWith(SOLUTION_TAGE)) {
				// The line is still appended below; this only marks the record as having content.
				isEmpty = false;
			} else if (line.startsWith(ROOT_END_TAG)) {
				documentXml.append(M_ROOT_END_TAG);
				// The break stops reading so the following lines stay in the reader for the next
				// call.
				break;
			}
			
			documentXml.append(line);
		}
		
		// "&amp;" is used because the URL is embedded in XML. A missing id or SR number shows up
		// as the text "null".
		fetchUrl = "getSR?id=" + rowId + "&amp;cca_obj_id="+ srNumber + "&amp;cca_type=" +CCA_TYPE;
		
		//call transformXml method
		transformXml(path, documentXml.toString());	
	}

	/** @see com.renrevia.content.siebel.ProcessingDocumentXml#getObjectStartMarker()*/
	public String getObjectStartMarker() {		
		return OBJECT_START_MARKER;		
	}

	/** @see com.renrevia.content.siebel.ProcessingDocumentXml#getObjectType()*/
	public String getObjectType() {		
		return OBJECT_TYPE;		
	}

	/** @see com.renrevia.content.siebel.ProcessingDocumentXml#getObjectName()*/
	public String getObjectName() {		
		return OBJECT_NAME;		
	}

	
	/**
	 * Parses the text before idx as the modified time and sets modStr; an empty value falls back
	 * to the crawler time, and an unparsable one ends process with CrawlerException.
	 */
	protected void getModifiedTime(SimpleDateFormat dateFormat, String line, int idx, 
			long crawlerTimeMillsForIncremental, String crawlerTimeStr) throws CrawlerException {
		modStr = line.substring(1, idx).trim();
		try { 
            if (modStr != null && !"".equals(modStr)) {
                modifiedTimeStamp = new Timestamp(dateFormat.parse(modStr).getTime());
            } else {
                // no modification value: fall back to the crawler time
            	modifiedTimeStamp = new Timestamp(crawlerTimeMillsForIncremental);
            	modStr = crawlerTimeStr;	        	
            }			
		} catch (ParseException e) {
			throw new CrawlerException(e);			
		}
	}
	
}
