/*
 * Sends link, unlink, query and activity-insert requests to CRM On Demand as SOAP envelopes built
 * by string concatenation. Every request goes through call, which logs in on demand in stateful
 * mode and turns faults and non-200 replies into exceptions. It returns the parsed reply, which
 * status or text then read. changeLinks records each answer it handles in the context. undo
 * replays the opposite operation over those records in reverse order. The session cookie is the
 * only state shared between calls, and call is synchronized around it.
 */
package com.renrevia.crmod.ssp.tools.gateway;

import com.renrevia.crm.vo.CaseActivity;
import com.renrevia.crm.vo.CaseAnswerLinkInfo;
import com.renrevia.crmod.ssp.tools.mapper.ws.context.CRMContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gateway to CRM On Demand web services at &lt;url&gt;/Services/Integration (SOAP 1.1, document
 * style). Stateful: one login (GET ?command=login with UserName/Password headers) gives a
 * JSESSIONID cookie sent with each call, renewed once when the server ends the session.
 * Stateless: each call carries a WS-Security UsernameToken and the ClientName header. Answers are
 * linked and unlinked one at a time; each one done is recorded in the context.
 */
public class CRMODGateway implements CRMGateway {
  static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
  static final String DEFAULT_NS = "urn:crmondemand/ws/linkedanswer/";
  /**
   * Compared, ignoring case, with the first Status element of a reply.
   */
  static final String SUCCESS = "success";

  private final String endpoint;
  private final String userName;
  private final String password;
  private final String urn;
  private final String clientName;
  /**
   * The "name=value" part of the login Set-Cookie header. It is null until the first stateful call
   * and is replaced by each new login.
   */
  private String sessionCookie;

  CRMODGateway(String url, String userName, String password, String urn, String clientName) {
    this.endpoint = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
        + "/Services/Integration";
    this.userName = userName;
    this.password = password;
    this.urn = urn;
    this.clientName = clientName;
  }

  public String linkAnswers(List<CaseAnswerLinkInfo> answers, CRMContext context) throws Exception {
    return changeLinks("LinkedAnswerInsert", answers, context);
  }

  public String unlinkAnswers(List<CaseAnswerLinkInfo> answers, CRMContext context) throws Exception {
    return changeLinks("LinkedAnswerDelete", answers, context);
  }

  /** Unlinks the answers the failed link operation had linked. */
  public void rollbackLinkAnswers(List<CaseAnswerLinkInfo> answers, CRMContext context) throws Exception {
    undo("LinkedAnswerDelete", context);
  }

  /** Links again the answers the failed unlink operation had unlinked. */
  public void rollbackUnlinkAnswers(List<CaseAnswerLinkInfo> answers, CRMContext context) throws Exception {
    undo("LinkedAnswerInsert", context);
  }

  private void undo(String operation, CRMContext context) throws Exception {
    // Loops over a copy so entries can be removed from the context's list during the loop. It
    // assumes every entry is a CaseAnswerLinkInfo, as changeLinks adds them.
    List<Object> done = new ArrayList<Object>(context.getExeResults());
    StringBuffer failed = new StringBuffer();
    // Runs from last to first, so the steps are undone in reverse. With A, B and C recorded, it
    // sends C, then B, then A.
    for (int i = done.size() - 1; i >= 0; i--) {
      String status = status(call(operation, linkBody((CaseAnswerLinkInfo) done.get(i)), context));
      if (SUCCESS.equalsIgnoreCase(status)) {
        // Only undone entries are dropped. If B fails, the list ends as [B], so a later rollback
        // retries just B.
        context.getExeResults().remove(done.get(i));
      } else {
        failed.append(' ').append(((CaseAnswerLinkInfo) done.get(i)).getKey()).append(':').append(status);
      }
    }
    if (failed.length() > 0) {
      // Thrown after all entries were tried, listing each failure as " key:status".
      throw new Exception("Rollback failed for" + failed);
    }
  }

  private String changeLinks(String operation, List<CaseAnswerLinkInfo> answers, CRMContext context)
      throws Exception {
    // Posts one request per answer. At the first status other than success it returns that status,
    // and the answers before it stay done and recorded.
    for (CaseAnswerLinkInfo answer : answers) {
      String status = status(call(operation, linkBody(answer), context));
      if (!SUCCESS.equalsIgnoreCase(status)) {
        return status;
      }
      // Recorded only after success, so a rollback never touches the answer that failed.
      context.getExeResults().add(answer);
    }
    return SUCCESS;
  }

  public CaseAnswerLinkInfo[] getLinkedAnswers(String caseNumber) throws Exception {
    // Passes a null context, so the mode follows the gateway's urn.
    Document reply = call("LinkedAnswerQuery", "<SRNumber>" + escape(caseNumber) + "</SRNumber>", null);
    // Matches LinkedAnswer elements in any namespace and at any depth of the reply.
    NodeList list = reply.getElementsByTagNameNS("*", "LinkedAnswer");
    CaseAnswerLinkInfo[] answers = new CaseAnswerLinkInfo[list.getLength()];
    for (int i = 0; i < answers.length; i++) {
      Element e = (Element) list.item(i);
      CaseAnswerLinkInfo a = new CaseAnswerLinkInfo();
      a.setCaseNumber(caseNumber);
      a.setKey(text(e, "Key"));
      a.setTitle(text(e, "Title"));
      a.setUrl(text(e, "URL"));
      a.setIMDocId(text(e, "DocumentId"));
      a.setExcerpt(text(e, "Excerpt"));
      a.setDocVersion(text(e, "VersionNumber"));
      a.setDocType(text(e, "DocumentType"));
      a.setStatus(text(e, "Status"));
      a.setDocGUID(text(e, "DocGUID"));
      a.setUserName(text(e, "UserName"));
      a.setLinkedDate(text(e, "LinkedDate"));
      answers[i] = a;
    }
    return answers;
  }

  public String createActivity(CaseActivity[] activities) throws Exception {
    // All activities travel in one request, and only its single status is returned. An empty array
    // still sends an empty ListOfActivity.
    StringBuffer sb = new StringBuffer("<ListOfActivity>");
    for (CaseActivity a : activities) {
      sb.append("<Activity>");
      field(sb, "SRNumber", a.getCaseNumber());
      field(sb, "ContactId", a.getContactId());
      field(sb, "Subject", a.getSubject());
      field(sb, "DueDate", a.getDueDate());
      field(sb, "Description", a.getDescription());
      field(sb, "Status", a.getStatus());
      sb.append("</Activity>");
    }
    sb.append("</ListOfActivity>");
    return status(call("ActivityInsert", sb.toString(), null));
  }

  private static String linkBody(CaseAnswerLinkInfo a) {
    StringBuffer sb = new StringBuffer();
    field(sb, "SRNumber", a.getCaseNumber());
    sb.append("<ListOfLinkedAnswer><LinkedAnswer>");
    field(sb, "Key", a.getKey());
    field(sb, "Title", a.getTitle());
    field(sb, "URL", a.getUrl());
    field(sb, "DocumentId", a.getIMDocId());
    field(sb, "Excerpt", a.getExcerpt());
    field(sb, "VersionNumber", a.getDocVersion());
    field(sb, "DocumentType", a.getDocType());
    field(sb, "Status", a.getStatus());
    field(sb, "DocGUID", a.getDocGUID());
    field(sb, "UserName", a.getUserName());
    field(sb, "LinkedDate", a.getLinkedDate());
    sb.append("</LinkedAnswer></ListOfLinkedAnswer>");
    return sb.toString();
  }

  private static void field(StringBuffer sb, String name, String value) {
    sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
  }

  private static String status(Document reply) {
    NodeList list = reply.getElementsByTagNameNS("*", "Status");
    // Takes the first Status element in any namespace. A reply without one gives "no status",
    // which changeLinks treats as a failure.
    return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "no status";
  }

  private static String text(Element parent, String name) {
    // Looks only at direct child elements, matching by local name and taking the first. It returns
    // an empty string when there is none.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && name.equals(n.getLocalName())) {
        return n.getTextContent();
      }
    }
    return "";
  }

  static String escape(String s) {
    if (s == null) {
      return "";
    }
    // The ampersand is replaced first so the entities added by the later replaces are not escaped
    // again, e.g. "a<b&c" becomes "a&lt;b&amp;c".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private boolean stateless(CRMContext context) {
    // With a context, its stateful flag decides. Without one, calls are stateless exactly when the
    // gateway was built with a non-null urn.
    return context != null ? !context.isStatefulSessions() : urn != null;
  }

  /** Sends one operation; a SOAP fault becomes an exception. */
  private synchronized Document call(String operation, String body, CRMContext context)
      throws Exception {
    boolean stateless = stateless(context);
    if (!stateless && sessionCookie == null) {
      login();
    }
    HttpResult r = post(operation, body, context, stateless);
    // In stateful mode a 401 or 403 triggers one new login and one repost. If the repost also
    // fails, its code reaches the HTTP error below.
    if (!stateless && (r.code == HttpURLConnection.HTTP_UNAUTHORIZED || r.code == HttpURLConnection.HTTP_FORBIDDEN)) {
      // the server ended the session: log in again once
      login();
      r = post(operation, body, context, false);
    }
    Document doc = null;
    // The body is parsed even on error codes, because HttpResult reads the error stream. A SOAP
    // fault sent with HTTP 500 therefore surfaces with its faultstring rather than the bare code.
    if (r.body.length() > 0) {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      // Rejects any reply that contains a DOCTYPE declaration.
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(r.body.getBytes("UTF-8")));
      NodeList faults = doc.getElementsByTagNameNS(SOAP_NS, "Fault");
      if (faults.getLength() > 0) {
        throw new Exception("CRM On Demand fault in " + operation + ": "
            + text((Element) faults.item(0), "faultstring"));
      }
    }
    // An empty body or any code other than 200 ends in an IOException.
    if (r.code != HttpURLConnection.HTTP_OK || doc == null) {
      throw new IOException("CRM On Demand answered HTTP " + r.code + " to " + operation);
    }
    return doc;
  }

  private HttpResult post(String operation, String body, CRMContext context, boolean stateless)
      throws IOException {
    // The namespace is used twice: for the operation_Input wrapper element and in SOAPAction. With
    // the default it gives "document/urn:crmondemand/ws/linkedanswer/:LinkedAnswerInsert".
    String ns = (urn != null && urn.length() > 0) ? urn : DEFAULT_NS;
    StringBuffer env = new StringBuffer();
    env.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    env.append("<soapenv:Envelope xmlns:soapenv=\"").append(SOAP_NS).append("\">");
    if (stateless) {
      // Each of the context's user and password, when set, overrides the gateway's value
      // separately.
      String user = (context != null && context.getUserName() != null) ? context.getUserName() : userName;
      String pwd = (context != null && context.getPassword() != null) ? context.getPassword() : password;
      env.append("<soapenv:Header><wsse:Security xmlns:wsse=\"").append(WSSE_NS).append("\">");
      env.append("<wsse:UsernameToken><wsse:Username>").append(escape(user)).append("</wsse:Username>");
      env.append("<wsse:Password>").append(escape(pwd)).append("</wsse:Password></wsse:UsernameToken>");
      env.append("</wsse:Security></soapenv:Header>");
    }
    // The body is inserted as it is. Callers build it with field, which escapes each value.
    env.append("<soapenv:Body><ns:").append(operation).append("_Input xmlns:ns=\"").append(escape(ns))
        .append("\">").append(body).append("</ns:").append(operation).append("_Input></soapenv:Body>");
    env.append("</soapenv:Envelope>");

    HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
    c.setRequestProperty("SOAPAction", "\"document/" + ns + ":" + operation + "\"");
    if (stateless) {
      // The ClientName header is left out when neither the context nor the gateway has a name.
      String name = (context != null && context.getClientName() != null) ? context.getClientName() : clientName;
      if (name != null) {
        c.setRequestProperty("ClientName", name);
      }
    } else {
      // In stateful mode, call has always obtained a cookie by logging in before this point.
      c.setRequestProperty("Cookie", sessionCookie);
    }
    OutputStream out = c.getOutputStream();
    out.write(env.toString().getBytes("UTF-8"));
    out.close();
    return new HttpResult(c);
  }

  private void login() throws IOException {
    // No method is set, so HttpURLConnection sends a GET. Null credentials are sent as empty
    // headers.
    HttpURLConnection c = (HttpURLConnection) new URL(endpoint + "?command=login").openConnection();
    c.setRequestProperty("UserName", userName == null ? "" : userName);
    c.setRequestProperty("Password", password == null ? "" : password);
    HttpResult r = new HttpResult(c);
    String cookie = c.getHeaderField("Set-Cookie");
    if (r.code != HttpURLConnection.HTTP_OK || cookie == null) {
      throw new IOException("CRM On Demand login of " + userName + " failed: HTTP " + r.code);
    }
    int semi = cookie.indexOf(';');
    // Cookie attributes are cut off, e.g. "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc".
    sessionCookie = (semi > 0) ? cookie.substring(0, semi) : cookie;
  }

  private static class HttpResult {
    final int code;
    final String body;

    HttpResult(HttpURLConnection c) throws IOException {
      code = c.getResponseCode();
      // Codes of 400 and above are read from the error stream. When that stream is null, the body
      // is an empty string.
      InputStream in = (code >= 400) ? c.getErrorStream() : c.getInputStream();
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      if (in != null) {
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
          b.write(buf, 0, n);
        }
        in.close();
      }
      body = b.toString("UTF-8");
    }
  }

  public String toString() {
    // The label follows only urn; a context passed to a call can still choose the other mode.
    return "CRMODGateway[" + endpoint + ", " + (urn != null ? "stateless" : "stateful") + "]";
  }
}
