package com.renrevia.client.serviceclient;

import com.renrevia.client.serviceclient.request.IQContentRecordRequest;
import com.renrevia.client.serviceclient.request.IQSearchRequest;
import com.renrevia.imwows.generated.SecurityServicesSoapBindingStub;
import com.renrevia.search.ClientInfo;
import com.renrevia.search.RequestInfo;
import com.renrevia.search.SearchInfo;
import com.renrevia.search.UserInfo;
import com.renrevia.search.impl.ClientInfoImpl;
import com.renrevia.search.impl.RequestInfoImpl;
import com.renrevia.search.impl.SearchInfoImpl;
import com.renrevia.search.impl.UserInfoImpl;
import com.renrevia.util.ewr.ErrorTypeEnum;
import com.renrevia.util.ewr.ErrorWarningResponse;

import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One user's connection to the services: the search request (answered by the search service of
 * the instance in this VM, with this client's request info) and the IM content record request
 * (the IM web services at the IM URL, with the token of the IM login). Get it from
 * {@link IQServiceClientManager#connect}.
 */
public class IQServiceClient implements Serializable {
  private static final long serialVersionUID = 1L;

  private static final String IM_REQUEST_PROCESSOR = "RequestProcessor";

  private final String user;
  private final String password;
  private final String domain;
  private final String repository;
  private final String imURL;
  private final String searchURL;
  private final int timeout;
  /**
   * Collects the errors of every call of this client. Nothing in this class clears it, so once it
   * holds an error, isValid stays false.
   */
  private final ErrorWarningResponse ewr = new ErrorWarningResponse();
  private final RequestInfo requestInfo = new RequestInfoImpl();
  private String token;
  /**
   * The request objects are transient and made on first use, so a deserialized client builds them
   * again when asked.
   */
  private transient IQSearchRequest searchRequest;
  private transient IQContentRecordRequest contentRecordRequest;

  IQServiceClient(String user, String password, String domain, String repository, String imURL,
      String searchURL, int timeout) {
    this.user = user;
    this.password = password;
    this.domain = domain;
    this.repository = repository;
    this.imURL = imURL;
    this.searchURL = searchURL;
    this.timeout = timeout;

    UserInfo userInfo = new UserInfoImpl();
    userInfo.setId(user);
    userInfo.setDomain(domain);
    ClientInfo clientInfo = new ClientInfoImpl();
    clientInfo.setProcessorAddress(searchURL);
    requestInfo.setUserInfo(userInfo);
    requestInfo.setClientInfo(clientInfo);
    requestInfo.setSearchInfo(new SearchInfoImpl());
    // the search session of this client, kept across its calls
    requestInfo.setSessionId(UUID.randomUUID().toString());
  }

  /**
   * Logs the user in to IM when an IM URL is set; the token of the reply is kept for the content
   * requests, errors of the reply go to the error/warning response.
   */
  void authenticate() {
    // Cleared first so that a failed login leaves no token from an earlier one.
    token = null;
    // Without an IM URL there is nothing to log in to; isValid then depends on the recorded errors
    // alone.
    if (!usesIM()) {
      return;
    }
    StringBuffer sb = new StringBuffer();
    sb.append("<AUTHENTICATE>");
    // Values are escaped as they go into XML text, and a null value gives an empty element.
    sb.append("<USER>").append(escape(user)).append("</USER>");
    sb.append("<PASSWORD>").append(escape(password)).append("</PASSWORD>");
    sb.append("<REPOSITORY_REFERENCE_KEY>").append(escape(repository))
        .append("</REPOSITORY_REFERENCE_KEY>");
    // The DOMAIN element is left out when no domain is given.
    if (domain != null) {
      sb.append("<DOMAIN>").append(escape(domain)).append("</DOMAIN>");
    }
    sb.append("</AUTHENTICATE>");
    try {
      SecurityServicesSoapBindingStub security = new SecurityServicesSoapBindingStub(
          serviceURL("SecurityService"), null);
      security.setTimeout(timeout);
      // The reply is parsed only to look for an error. On success the whole reply string is kept
      // as the token.
      String reply = security.authenticate(sb.toString());
      String error = errorMessage(parse(reply));
      if (error != null) {
        ewr.addError(ErrorTypeEnum.APPLICATION_VALIDATION, "SecurityService", error, 5000);
      } else {
        token = reply;
      }
    } catch (Exception e) {
      // A failure to reach the service or parse its reply is recorded with code 5003, and a reply
      // that reports an error with 5000. Neither case throws.
      ewr.addError(ErrorTypeEnum.APPLICATION_VALIDATION, "SecurityService", String.valueOf(e), 5003);
    }
  }

  /** True when the login had no errors and, for an IM client, a token was obtained. */
  public boolean isValid() {
    // For an IM client both conditions must hold; for a search-only client the token is ignored.
    return !ewr.hasErrors() && (!usesIM() || token != null);
  }

  public ErrorWarningResponse getEWR() {
    return ewr;
  }

  public RequestInfo getRequestInfo() {
    return requestInfo;
  }

  public ClientInfo getClientInfo() {
    return requestInfo.getClientInfo();
  }

  public SearchInfo getSearchInfo() {
    return requestInfo.getSearchInfo();
  }

  public UserInfo getUserInfo() {
    return requestInfo.getUserInfo();
  }

  public String getToken() {
    return token;
  }

  public String getRepository() {
    return repository;
  }

  public String getSearchURL() {
    return searchURL;
  }

  public int getTimeout() {
    return timeout;
  }

  /**
   * Synchronized so that concurrent callers share one request object.
   */
  public synchronized IQSearchRequest getSearchRequest() {
    if (searchRequest == null) {
      searchRequest = new IQSearchRequest(this);
    }
    return searchRequest;
  }

  public synchronized IQContentRecordRequest getContentRecordRequest() {
    if (contentRecordRequest == null) {
      contentRecordRequest = new IQContentRecordRequest(this);
    }
    return contentRecordRequest;
  }

  boolean usesIM() {
    // A blank or whitespace-only IM URL counts as none.
    return imURL != null && imURL.trim().length() > 0;
  }

  /**
   * The URL of an IM web service next to the request processor URL, e.g. ".../ws/ContentService"
   * for ".../ws/RequestProcessor".
   */
  public URL serviceURL(String service) throws IQServiceClientException {
    if (!usesIM()) {
      throw new IQServiceClientException("No IM URL was given to this client");
    }
    // A trailing slash is dropped first, so ".../ws/RequestProcessor/" also loses its suffix and
    // gives ".../ws/ContentService". A URL without the suffix is used as the base unchanged, e.g.
    // ".../ws/x" gives ".../ws/x/ContentService".
    String base = imURL.trim();
    if (base.endsWith("/")) {
      base = base.substring(0, base.length() - 1);
    }
    if (base.endsWith("/" + IM_REQUEST_PROCESSOR)) {
      base = base.substring(0, base.length() - IM_REQUEST_PROCESSOR.length() - 1);
    }
    try {
      return new URL(base + "/" + service);
    } catch (java.net.MalformedURLException e) {
      throw new IQServiceClientException("Bad IM URL " + imURL, e);
    }
  }

  /** Parses a service reply. */
  public static Document parse(String xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // A reply containing a DOCTYPE declaration fails to parse. A parser that does not know this
    // feature makes setFeature throw.
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  /** The text of STATUS/ERRORS/ERROR/MESSAGE of a reply, or null when it reports no error. */
  public static String errorMessage(Document reply) {
    // child returns null for a null parent, so a reply without STATUS or ERRORS counts as having
    // no error.
    Element status = child(reply.getDocumentElement(), "STATUS");
    Element errors = child(status, "ERRORS");
    Element error = child(errors, "ERROR");
    if (error == null) {
      return null;
    }
    Element message = child(error, "MESSAGE");
    // An ERROR without a MESSAGE is still reported, as the text "error".
    return (message != null) ? message.getTextContent() : "error";
  }

  /** The first child element of that name, or null (also for a null parent). */
  public static Element child(Element parent, String name) {
    if (parent == null) {
      return null;
    }
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      // Only direct children are searched and text nodes are skipped; the name must match exactly.
      if (children.item(i) instanceof Element && name.equals(children.item(i).getNodeName())) {
        return (Element) children.item(i);
      }
    }
    return null;
  }

  /**
   * Escapes text for XML; null gives an empty string. The ampersand must be replaced first, or the
   * entities added after it would be escaped a second time.
   */
  public static String escape(String s) {
    if (s == null) {
      return "";
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public String toString() {
    // The password and the token are left out.
    return "IQServiceClient[user=" + user + ", repository=" + repository + ", valid=" + isValid()
        + "]";
  }
}
