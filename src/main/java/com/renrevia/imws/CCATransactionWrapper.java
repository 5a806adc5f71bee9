/*
 * Builds the XML that links case documents to a service request, and hands that XML or a request
 * key to a shared IMWSClient that adds, removes or fetches linked solutions. Every public
 * operation first calls initSolutionHander, which creates the client lazily through getIMWS and
 * initializes it, so the client exists before a request is sent. One instance is shared through
 * getInstance, and the XML built by caseDocuments2XML is kept in a field that doAddSolutions then
 * sends.
 */
package com.renrevia.imws;

import com.renrevia.request.cca.CaseDocument;

import java.util.ArrayList;
import java.util.List;

/**
* This call demonstrate on how to using the client API for 
* CASE ANALYTICS features
* Add / Delete / Fetch link solutions
*/
public class CCATransactionWrapper {

  private IMWSClient imws = null;
  /**
   * Holds the XML from the latest caseDocuments2XML call, which doAddSolutions then sends, so both
   * methods synchronize on the instance to keep one call's XML from being replaced by another's.
   */
  private String caseLinkAddStr = ""; 
  public static CCATransactionWrapper instance = null;
  
  /**
   * The tokens srkey, ccasrsummary and linkeddatemask are placeholders that caseDocuments2XML
   * replaces with the first document's SR number, its summary and an empty string.
   */
  private String caseLinkAddTemplate_pre = "<ADDSOLUTION><SERVICEREQUESTKEY><![CDATA[srkey]]></SERVICEREQUESTKEY><SERVICEREQUESTSUBJECT><![CDATA[" +
                                "ccasrsummary]]></SERVICEREQUESTSUBJECT><LINKEDDATEMASK><![CDATA[linkeddatemask" + "]]></LINKEDDATEMASK><SOLUTIONS>";
  
  private String caseLinkAddTemplate_suf = "</SOLUTIONS></ADDSOLUTION>";
  
  private StringBuffer bf = null;
  
  private CCATransactionWrapper() {;}
  
  public static CCATransactionWrapper getInstance() {
    if (instance == null ) {
      instance = new CCATransactionWrapper();
    }
    return instance;
  }

  public synchronized String doAddSolutions(List<CaseDocument> caseLinkList, String language, String userId) throws Exception {
    String result = "";
    initSolutionHander();
    // A null or empty list makes caseDocuments2XML return false, so no request is sent and the
    // result stays the empty string.
    if ( caseDocuments2XML(caseLinkList) && (caseLinkAddStr != null) && !caseLinkAddStr.equals("")) {
      initSolutionHander();
      result = getIMWS().handleAddSolution(caseLinkAddStr, language, userId);
    }
    return result;
  }
  
  public String doRemoveSolutions(String srKey, String solutionIds) throws Exception {
    initSolutionHander();
    return getIMWS().handleRemoveSolution(srKey, solutionIds);
  }
  
  public String doLinkedSolutions(String srKey) throws Exception {
    initSolutionHander();
    return getIMWS().fetchLinkedSolutions(srKey);
  }
  
  public void initSolutionHander() throws Exception {
     imws = getIMWS();
     imws.initSolutionHander();
  }
  
  /**
   * Replaces the client with one built in test mode; any failure is only printed, and if the
   * constructor throws, the previous client stays in place.
   */
  public void initSolutionHander(boolean test) {
    try {
      imws = new IMWSClient(test);
      imws.initSolutionHander();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public synchronized boolean caseDocuments2XML(List<CaseDocument> caseLinkList) {
    bf = new StringBuffer();
    caseLinkAddStr = caseLinkAddTemplate_pre;
    boolean srAlready = false;
    if ( caseLinkList != null && caseLinkList.size() > 0) {
      for (CaseDocument caseObject : caseLinkList) {
        // Only the first document fills the request header, so the SR numbers and summaries of
        // later documents are never used.
        if (!srAlready) {
          caseLinkAddStr = caseLinkAddStr.replace("srkey", caseObject.getSrNumber());
          caseLinkAddStr = caseLinkAddStr.replace("ccasrsummary",caseObject.getSummary());
          caseLinkAddStr = caseLinkAddStr.replace("linkeddatemask", "");
          srAlready = true; 
          bf.append(caseLinkAddStr);
        }
        bf.append("<SOLUTION>");
        bf.append("<DOCUMENTID>").append(caseObject.getDocumentID()).append("</DOCUMENTID>");
        bf.append("<DOCUMENTGUID>").append(caseObject.getGuid()).append("</DOCUMENTGUID>");
        bf.append("<DOCUMENTVERSION>").append(caseObject.getDocVersion()).append("</DOCUMENTVERSION>");
        bf.append("<DOCUMENTTITLE><![CDATA[").append(caseObject.getDocTitle()).append("]]></DOCUMENTTITLE>");
        bf.append("<EXCERPT><![CDATA[").append(caseObject.getDocExcerpt()).append("]]></EXCERPT>");
        bf.append("<DOCTYPE>").append(caseObject.getDocType()).append("</DOCTYPE>");
        bf.append("<URL><![CDATA[").append(caseObject.getDocURL()).append("]]></URL>");
        bf.append("<SOLUTIONID>").append(caseObject.getKey()).append("</SOLUTIONID>");
        bf.append("</SOLUTION>");
      }
      bf.append(caseLinkAddTemplate_suf);
      caseLinkAddStr = bf.toString();
      return true;
    }
    return false;
  }
  
  public IMWSClient getIMWS() throws IMWSException {
    if ( imws == null ) {
      imws = new IMWSClient();
    }
    return imws;
  }
  
 public static void main(String[] agrs) 
  {
    boolean test = true;
    List cds = new ArrayList();
    CaseDocument cd = new CaseDocument();
    cd.setKey("sr_1997");
    cd.setDocTitle("test");
    cd.setDocURL("url");
    cd.setDocumentID("");
    cd.setDocVersion("");
    cd.setDocType("");
    cd.setGuid("");
    cd.setDocExcerpt("excerpt");
    cd.setLinkedDate("");
    cd.setUserName("");
    cd.setSrNumber("");
    cd.setSummary(" in the sumarry");
    cds.add(cd);
    // Switches the shared instance to a test-mode client before fetching the solutions linked to a
    // request key.
    getInstance().initSolutionHander(test);
    try {
      System.out.println(getInstance().doLinkedSolutions("sr_1995"));
     } catch(Exception e) {e.printStackTrace();}
  }

  
}
