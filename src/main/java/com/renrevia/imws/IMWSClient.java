/*
 * Wraps a remote content repository's SOAP services (security, content, channel and solution link)
 * behind methods that build request XML, call a stub created on first use, parse the reply into a
 * Node tree and check its STATUS/ERRORS section. Authentication stores the security service's
 * reply as the token sent with every later content and channel call. When a call reports errors
 * and that token is no longer valid, the method re-authenticates and repeats the call once.
 * Document lookups by docId go first through a shared IQServiceClient, rebuilt after nine minutes
 * or on failure, and fall back to the SOAP content service when no client is available. Parsed
 * document content is kept in a static two-level cache keyed by locale and docId, shared by all
 * instances until resetDocIdCache clears it.
 */
package com.renrevia.imws;

import com.renrevia.client.serviceclient.IQServiceClient;
import com.renrevia.client.serviceclient.IQServiceClientManager;
import com.renrevia.client.serviceclient.request.IQContentRecordRequest;
import com.renrevia.client.util.ReplacementTokenUtil;
import com.renrevia.config.Key;
import com.renrevia.im.ito.ContentRecordITO;
import com.renrevia.imwows.generated.ChannelServicesSoapBindingStub;
import com.renrevia.imwows.generated.ContentServicesSoapBindingStub;
import com.renrevia.imwows.generated.SecurityServicesSoapBindingStub;
import com.renrevia.imwows.generated.SolutionLinkServicesSoapBindingStub;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.ewr.ErrorRecord;
import com.renrevia.util.ewr.ErrorWarningResponse;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import gnu.trove.THashMap;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class IMWSClient implements ILogConstants {
  static {
    new String("$Id: IMWSClient.java 43688 2012-08-01 17:44:33Z developer@vendor.example $");
  }

  /**
   * Configuration key whose value is a map holding the user, password, repository, channel-cca and
   * url entries read throughout this class.
   */
  private static final Key IMWS = new Key("info-manager.imws");
  private static final String USER = "user";
  private static final String PASSWORD = "password";
  private static final String REPOSITORY = "repository";
  private static final String CHANNEL_CCA = "channel-cca";
  private static final String URL = "url";
  private static final String DATA = "DATA";
  private static final String CONTENTS = "CONTENTS";
  private static final String CONTENT = "CONTENT";
  private static final String EDITORGROUPS = "EDITORGROUPS";
  /**
   * Reply element holding a time in milliseconds since the epoch, which is parsed with
   * Long.parseLong into a Date.
   */
  private static final String MODIFIED = "LASTMODIFIEDTIMESTAMP_MILLIS";
  private static final String VERSION = "MAJOR_VERSION";
  private static final String MINOR_VERSION = "MINOR_VERSION";
  private static final String STATUS = "STATUS";
  private static final String ERRORS = "ERRORS";
  private static final String ERROR = "ERROR";
  private static final String MESSAGE = "MESSAGE";
  private static final String WORKFLOW_STEP = "WORKFLOW_STEP_NAME";
  /**
   * Exact reply the solution link service gives for a successful add or remove; any other reply is
   * treated as an error.
   */
  private static final String SUCCESS = "[success]";
  private static final String NO_IMWS_CONNECTION_CONFIG = "The imws connection has not been configured. Please configure it first.";

  // Map for 2 level caching (locale, <docid, Nodes>)
  private static HashMap sDocIdCacheMap = new HashMap();

  /**
   * The outer map is keyed by normalized locale such as en_US, and each value is an inner map from
   * docId to parsed content Node. Every access in this class holds the lock on sDocIdCacheMap
   * itself.
   */
  private static Map getDocIdCacheMap() {
    return sDocIdCacheMap;
  }

  /**
   * Drops every cached document for every locale, so the next getContentForDocId call for any
   * docId asks the server again; the cache is static, so this affects all instances.
   */
  public static void resetDocIdCache() {
    synchronized (sDocIdCacheMap) {
      getDocIdCacheMap().clear();
    }
  }

  /**
   * Returns null when either the locale's inner map or the docId entry is absent.
   */
  private static Node getDocContentForLocale(String pLocale, String pDocId) {
    Node contentNode = null;
    synchronized (sDocIdCacheMap) {
      Map localMap = (Map) getDocIdCacheMap().get(pLocale);
      if (localMap != null) {
        contentNode = (Node) localMap.get(pDocId);
      }
    }
    return contentNode;
  }

  private static boolean isDocContentCachedForLocale(String pLocale, String pDocId) {
    boolean isCached = false;
    synchronized (sDocIdCacheMap) {
      Map localMap = (Map) getDocIdCacheMap().get(pLocale);
      if (localMap != null) {
        isCached = localMap.containsKey(pDocId);
      }
    }
    return isCached;
  }

  /**
   * Any null argument makes this a silent no-op, so null content is never stored and a later
   * lookup for that docId goes to the server again.
   */
  private static void cacheDocContentForLocale(String pLocale, String pDocId, Node pContentNode) {
    if (pDocId != null && pLocale != null && pContentNode != null) {
      synchronized (sDocIdCacheMap) {
        // Check if cache exists
        Map cacheMap = getDocIdCacheMap();
        Map localeMap = (Map) (cacheMap.get(pLocale));

        // Create cache if necessary
        if (localeMap == null) {
          // The inner map is created on the first document cached for a locale and stays until
          // resetDocIdCache.
          localeMap = new HashMap();
          cacheMap.put(pLocale, localeMap);
        }

        // Finally, add to cache
        localeMap.put(pDocId, pContentNode);
      }
    }
  }

  private static IMWSClient sIMWS = null;

  /**
   * The first call creates the instance, whose constructor authenticates and can throw; later
   * calls return the same instance and its token.
   */
  public static IMWSClient getSharedInstance() throws IMWSException {
    if (sIMWS == null) {
      sIMWS = new IMWSClient();
    }

    return sIMWS;
  }

  private static IQServiceClient sClient = null;
  /**
   * Connect timeout of 10 * 60 * 1000 = 600000 ms, also used in the expiry log message.
   */
  private static int sClientTimeout = 10 * 60 * 1000;
  /**
   * Age at which the client is rebuilt: 600000 - 60000 = 540000 ms, one minute before the timeout.
   */
  private static int sClientTimeBeforeRetry = sClientTimeout - 60 * 1000;
  /**
   * Starts at 0, so the elapsed time on the first check far exceeds the threshold and the first
   * call always connects.
   */
  private static long sClientCreateTime;
  /**
   * Lock held while the shared client's age is checked and the client is replaced.
   */
  private byte[] sClientLock = new byte[0];

  /**
   * Returns the shared client, connecting anew when there is none, when it is older than
   * sClientTimeBeforeRetry, or when forceCreate is set. The user, password and repository come
   * from this instance's configuration map, and the repository also serves as the domain. Any
   * exception is printed and not rethrown; when the new connection is invalid, sClient is set to
   * null and that null is returned.
   */
  private IQServiceClient getIQServiceClient(boolean forceCreate) {
    try {
      synchronized (sClientLock) {
        boolean expired = false;
        // Example: a client created at t=0 and checked at t=550000 ms gives 550000 > 540000, so it
        // counts as expired and is rebuilt.
        long elapsedTime = new Date().getTime() - sClientCreateTime;
        if (elapsedTime > sClientTimeBeforeRetry) {
          Execution.context().log()
              .event(2, "IQServiceClient expires after " + sClientTimeout / 1000 / 60
                  + " minutes. IQServiceClient recreated.");
          expired = true;
        }

        if (sClient == null || expired || forceCreate) {
          // The timestamp is reset before connecting, so a failed attempt still restarts the
          // expiry clock.
          sClientCreateTime = (new Date()).getTime();

          String user = (String) _imws.get(USER);
          String password = (String) _imws.get(PASSWORD);
          String repository = (String) _imws.get(REPOSITORY);
          String domain = repository;

          // The request-processor endpoint is the configured base url followed by a fixed path.
          String imWsUrl = ((String) _imws.get(URL)) + "/WebObjects/imws.woa/ws/RequestProcessor";
          sClient = IQServiceClientManager.connect(user, password, domain, repository, imWsUrl,
              null, true, sClientTimeout);

          if (sClient == null || !sClient.isValid()) {
            Execution
                .context()
                .log()
                .event(
                    2,
                    "Failed to open connection with user and password given for repository '"
                        + repository + "', domain '" + domain + "' and url '" + imWsUrl
                        + "/WebObjects/imws.woa/ws/RequestProcessor" + "'");
            // Errors from the rejected client are printed before it is discarded; once sClient is
            // nulled they can no longer be reached.
            logEWR(sClient);
            sClient = null;
            throw new IMWSException("IQServiceClientManager.connect() FAILED -- Is InfoManager running?");
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return sClient;
  }

  /**
   * Prints each error record of the client's ErrorWarningResponse to standard error; a null client
   * prints nothing.
   */
  private static void logEWR(IQServiceClient pClient) {
    if (pClient != null) {
      ErrorWarningResponse ewr = pClient.getEWR();
      if (ewr.hasErrors()) {
        for (ErrorRecord er : ewr.getErrors()) {
          System.err.println("Message: " + er.getMessage());
          System.err.println("Scope: " + er.getScope());
          // The type is printed as name/id, or as null when the record has no type.
          System.err.println("Type: "
              + (er.getType() != null ? er.getType().getName() + "/" + er.getType().getId()
                  : "null"));
          System.err.println("Replacement Values: " + er.getReplacementValues());
        }
      }
    }
  }

  // Escapes XML special characters in a value placed into request XML
  private static String escapeXml(Object value) {
    // Null stays null; StringBuffer.append then writes the four characters null into the request.
    if (value == null) {
      return null;
    }
    // Any object is turned into a string first, so list elements such as content ids need not be
    // strings. Example: a&b<c becomes a&amp;b&lt;c.
    String s = String.valueOf(value);
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&':
          out.append("&amp;");
          break;
        case '<':
          out.append("&lt;");
          break;
        case '>':
          out.append("&gt;");
          break;
        case '"':
          out.append("&quot;");
          break;
        case '\'':
          out.append("&apos;");
          break;
        default:
          out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Connection settings; null when the configuration has no entry for the key, which authenticate
   * reports.
   */
  private Map _imws = null;
  /**
   * Raw reply of the last authenticate call, passed as the token to every content and channel
   * request.
   */
  private String _token = null;
  /**
   * Each SOAP stub is built on first use by its assure method and is reused for the life of the
   * instance.
   */
  private ContentServicesSoapBindingStub _content = null;
  private SecurityServicesSoapBindingStub _security = null;
  private ChannelServicesSoapBindingStub _channel = null;
  private SolutionLinkServicesSoapBindingStub _solutionLink = null;

  /**
   * Reads the configuration map and authenticates at once, so a constructed instance already holds
   * a token. Failures that are not IMWSException are wrapped in one.
   */
  public IMWSClient() throws IMWSException {
    try {
      _imws = (Map) Execution.context().config().get(IMWS);
      authenticate();
    } catch (IMWSException e) {
      throw e;
    } catch (Exception e) {
      throw new IMWSException(e);
    }
  }

  /**
   * With test true, a fixed in-code configuration is used. With false, _imws stays null and
   * authenticate fails with the not-configured message.
   */
  public IMWSClient(boolean test) throws IMWSException {
    try {
      if (test) {
        _imws = new HashMap();
        _imws.put(USER, "user");
        _imws.put(PASSWORD, "password");
        _imws.put(REPOSITORY, "REP");
        _imws.put(URL, "http://10.11.1.161:8226/");
      }
      authenticate();
    } catch (IMWSException e) {
      throw e;
    } catch (Exception e) {
      throw new IMWSException(e);
    }
  }

  /**
   * Sends the escaped user, password and repository key to the security service and stores the
   * reply as _token. The reply is then parsed, and an ERROR under STATUS/ERRORS becomes an
   * IMWSException. Every failure, that one included, leaves wrapped in a new IMWSException.
   */
  public void authenticate() throws IMWSException {
    try {
      if (null == _imws) {
        throw new IMWSException(NO_IMWS_CONNECTION_CONFIG);
      }
      String user = (String) _imws.get(USER);
      String password = (String) _imws.get(PASSWORD);
      String repository = (String) _imws.get(REPOSITORY);

      StringBuffer sb = new StringBuffer();
      sb.append("<AUTHENTICATE>");
      sb.append("  <USER>").append(escapeXml(user)).append("</USER>");
      sb.append("  <PASSWORD>").append(escapeXml(password)).append("</PASSWORD>");
      sb.append("  <REPOSITORY_REFERENCE_KEY>").append(escapeXml(repository)).append("</REPOSITORY_REFERENCE_KEY>");
      sb.append("</AUTHENTICATE>");

      // The security stub must exist before this call; the retry logic in the other methods also
      // uses it for isTokenValid.
      assureSecurity();
      _token = _security.authenticate(sb.toString());

      String errors = getErrors(parse(_token));
      if (errors != null) {
        throw new IMWSException(errors);
      }
    } catch (Exception ex) {
      throw new IMWSException(ex);
    }
  }

  /**
   * Asks for published content rather than the latest version.
   */
  public Node getAllContent(String channel, String view) throws Exception {
    return getAllContent(channel, view, false);
  }

  /**
   * Requests every content item of one channel in one view; latestVersion is written as true or
   * false into LATEST_VERSION.
   */
  public Node getAllContent(String channel, String view, boolean latestVersion) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append("<CONTENT>");
    sb.append("  <CHANNEL_REFERENCE_KEY>").append(escapeXml(channel)).append("</CHANNEL_REFERENCE_KEY>");
    sb.append("  <LATEST_VERSION>").append(latestVersion).append("</LATEST_VERSION>");
    sb.append("  <VIEWS>");
    sb.append("    <VIEW>");
    sb.append("      <REFERENCE_KEY>").append(escapeXml(view)).append("</REFERENCE_KEY>");
    sb.append("    </VIEW>");
    sb.append("  </VIEWS>");
    sb.append("</CONTENT>");

    return getAllContent(sb.toString(), true);
  }

  /**
   * firstTry allows exactly one retry. On a reported error with an invalid token, it
   * re-authenticates and recurses with false, so a second failure throws the error message instead
   * of looping. An error while the token is still valid throws at once.
   */
  private Node getAllContent(String inputXml, boolean firstTry) throws Exception {
    assureContent();
    String data = _content.getContentData(_token, inputXml);
    Node node = parse(data);

    // Only the ERROR's MESSAGE text is reported here, while the create, modify, delete, link and
    // channel methods report the whole ERRORS element through getErrors.
    String errorMsg = getErrorMsg(node);
    if (errorMsg != null) {
      if (!_security.isTokenValid(_token) && firstTry) {
        authenticate();
        return getAllContent(inputXml, false);
      }

      throw new IMWSException(errorMsg);
    }

    return node;
  }

  /**
   * Defaults to not counting a view and to the latest version.
   */
  public Node getContent(String id, String locale) throws IMWSException {
    return getContent(id, locale, false, true);
  }

  public Node getContent(String id, String locale, boolean increaseViewCount, boolean latestVersion)
      throws IMWSException {
    try {
      // A null locale defaults to en_US, and hyphens become underscores, so en-US and en_US send
      // the same code.
      if (locale == null) {
        locale = "en_US";
      } else {
        locale = locale.replaceAll("-", "_");
      }

      /*
       * <CONTENT> <CONTENTID>34748368810000d99c960b0001000000</CONTENTID>
       * <DOCUMENTID/> <LOCALECODE>en_US</LOCALECODE>
       * <INCREASEVIEWCOUNT>true</INCREASEVIEWCOUNT> </CONTENT>
       */

      StringBuffer sb = new StringBuffer();

      sb.append("<CONTENT>");
      sb.append("  <CONTENTID>").append(escapeXml(id)).append("</CONTENTID>");
      sb.append(" <DOCUMENTID/>");
      sb.append(" <LOCALECODE>").append(escapeXml(locale)).append("</LOCALECODE>");
      sb.append(" <LATEST_VERSION>").append(latestVersion).append("</LATEST_VERSION>");
      sb.append(" <INCREASEVIEWCOUNT>").append(increaseViewCount).append("</INCREASEVIEWCOUNT>");
      sb.append("</CONTENT>");

      return getContent(sb.toString(), true);
    } catch (IMWSException e) {
      throw e;
    } catch (Exception e) {
      throw new IMWSException(e);
    }
  }

  /**
   * Same single-retry pattern as the channel-content lookup, but against getContentRecord.
   */
  private Node getContent(String inputXml, boolean firstTry) throws Exception {
    assureContent();
    String data = _content.getContentRecord(_token, inputXml);
    Node node = parse(data);

    String errorMsg = getErrorMsg(node);
    if (errorMsg != null) {
      // if a SOAP error is thrown and the token is invalid
      if (!_security.isTokenValid(_token) && firstTry) {
        // reauthenticate and try to send the message again
        authenticate();
        return getContent(inputXml, false);
      }

      throw new IMWSException(errorMsg);
    }

    return node;
  }



  /**
   * Defaults to no view count and to the published rather than the latest version.
   */
  public Node getContentForDocId(String docId, String locale) throws IMWSException {
    return getContentForDocId(docId, locale, false, false);
  }

  /**
   * Both flags reach the server only through the SOAP fallback below; the IQServiceClient path
   * asks for the published record by docId and locale.
   */
  public Node getContentForDocId(String docId, String locale, boolean increaseViewCount,
      boolean latestVersion) throws IMWSException {
    Node contentNode = null;

    try {
      if (locale == null) {
        locale = "en_US";
      } else {
        locale = locale.replaceAll("-", "_");
      }

      // The locale is normalized before the cache lookup, so en-US and en_US share one cache
      // entry.
      contentNode = getDocContentForLocale(locale, docId);

      // The server is contacted only on a cache miss.
      if ((contentNode == null) && !isDocContentCachedForLocale(locale, docId)) {
        // Updates the static shared client; a null result here selects the SOAP fallback below.
        sClient = getIQServiceClient(false);
        IQContentRecordRequest contentRequest = null;
        ContentRecordITO content = null;


        // try first with new code
        if (sClient != null) {
          try {
            contentRequest = sClient.getContentRecordRequest();
            content = contentRequest.getPublishedContentRecordByDocumentIDAndLocale(docId, locale);
          } catch (Exception e) {
            // recreate the client and retry once
            Execution.context().log()
                .event(2, "IM content with docId " + docId + " and locale " + locale
                    + " not found. Attempt to recreate IQServiceClient.");
            // may be null pointers (see getIQServiceClient)
            sClient = getIQServiceClient(true);
            // The forced rebuild replaces the client whatever its age. If this second attempt
            // throws, the exception leaves the method wrapped in an IMWSException.
            contentRequest = sClient.getContentRecordRequest();
            content = contentRequest.getPublishedContentRecordByDocumentIDAndLocale(docId, locale);
          }

          // A null record leaves contentNode null and caches nothing, so the next call asks again.
          if (content != null) {
            String xmlBefore = content.getXml();
            // Replacement tokens in the record's XML are substituted; comparing the text before
            // and after shows whether any were.
            String xmlAfter = ReplacementTokenUtil.replaceTokensInContentXml(content);
            // remove all paragraph tags
            String xmlLessPstarts = xmlAfter.replaceAll("<p>", "");
            String xmlLessPs = xmlLessPstarts.replaceAll("</p>", "");
            contentNode = parse(xmlLessPs);
            // cache only if no tokens were replaced
            if (xmlBefore.equals(xmlAfter)) {
              cacheDocContentForLocale(locale, docId, contentNode);
            }
          }
        } else {

          // fall back to old mechanism, accessing the webservice
          StringBuffer sb = new StringBuffer();
          // The fallback query leaves CONTENTID empty and identifies the document by DOCUMENTID
          // and locale.
          sb.append("<CONTENT>");
          sb.append("  <CONTENTID></CONTENTID>");
          sb.append("  <DOCUMENTID>").append(escapeXml(docId)).append("</DOCUMENTID>");
          sb.append("  <LOCALECODE>").append(escapeXml(locale)).append("</LOCALECODE>");
          sb.append("  <LATEST_VERSION>").append(latestVersion).append("</LATEST_VERSION>");
          sb.append("  <INCREASEVIEWCOUNT>").append(increaseViewCount).append("</INCREASEVIEWCOUNT>");
          sb.append("</CONTENT>");

          Node docNode = getContent(sb.toString(), true);

          if (docNode != null) {
            // Here only the DATA/CONTENT element is cached and returned, whereas the other path
            // returns the root of the parsed record XML.
            Node dataContentNode = docNode.child(IMWSClient.DATA).child(IMWSClient.CONTENT);

            if (dataContentNode != null) {
              cacheDocContentForLocale(locale, docId, dataContentNode);
              contentNode = dataContentNode;
            }
          }
        }
      }
    } catch (IMWSException e) {
      throw e;
    } catch (Exception e) {
      throw new IMWSException(e);
    }

    return contentNode;
  }



  /**
   * Expects the full reply, not DATA/CONTENT itself. It collects name-to-text pairs from the
   * children of the element that directly follows each EDITORGROUPS child of DATA/CONTENT; later
   * names overwrite earlier ones.
   */
  public Map getContentData(Node node) {
    node = node.child(DATA).child(CONTENT);

    Map map = new THashMap();
    List children = node.getChildren();
    for (int i = 0; i < children.size(); i++) {
      Node n = (Node) children.get(i);
      if (n.getName().equals(EDITORGROUPS)) {
        Node dataNode = (Node) children.get(i + 1);
        List dataList = dataNode.getChildren();
        for (int j = 0; j < dataList.size(); j++) {
          Node data = (Node) dataList.get(j);
          map.put(data.getName(), data.getText());
        }
      }
    }

    return map;
  }

  /**
   * Walks a slash-separated path down from contentNode and returns the text of the last step's
   * node. It returns null when contentNode or path is null, when the path has no tokens, or when
   * any step matches no child. Element and attribute names are upper-cased before matching; test
   * values are not.
   */
  public String getContentDataText(Node contentNode, String path) throws IMWSException {
    String value = null;

    if ((contentNode != null) && (path != null)) {
      StringTokenizer tokenizer = new StringTokenizer(path, "/");
      Node parentNode = contentNode;

      while (tokenizer.hasMoreTokens()) {
        String nodeExpression = tokenizer.nextToken();
        String nodeName;
        boolean attributeNode = false;
        String attrName = null;
        String testValue = null;

        // A step may carry a test of the form NAME[@ATTR='value']; a bracket at position 0 is not
        // treated as a test.
        int lbIndex = nodeExpression.indexOf('[');

        if (lbIndex > 0) {
          nodeName = nodeExpression.substring(0, lbIndex).trim();

          int atIndex = nodeExpression.indexOf('@', lbIndex);

          if (atIndex > 0) // can only be > lbIndex
          {
            int equalsIndex = nodeExpression.indexOf('=', atIndex);
            int rbIndex = nodeExpression.indexOf(']', atIndex);

            if (equalsIndex > 0) {
              // Example: ITEM[@lang='a''b'] gives nodeName ITEM, attrName lang (later upper-cased
              // to LANG) and the raw value 'a''b', which the unquoting below turns into a'b.
              attrName = nodeExpression.substring(atIndex + 1, equalsIndex);

              if (rbIndex > equalsIndex) // can only be > equalsIndex
              {
                testValue = nodeExpression.substring(equalsIndex + 1, rbIndex);
              } else {
                // Without a closing bracket, the rest of the step is taken as the value.
                testValue = nodeExpression.substring(equalsIndex + 1);
              }

              testValue = testValue.trim();

              if (testValue.startsWith("'") && testValue.endsWith("'")) {
                // strip the single quotes

                testValue = testValue.substring(1, testValue.length() - 1);

                // replace '' with a single quote

                testValue = testValue.replaceAll("''", "'");
              }
            } else if (rbIndex > 0) {
              // lbIndex < atIndex < rbIndex
              attrName = nodeExpression.substring(atIndex + 1, rbIndex);
            } else {
              // lbIndex < atIndex
              attrName = nodeExpression.substring(atIndex + 1);
            }

            if (attrName != null) {
              attrName = attrName.toUpperCase();
            }
          }
        } else {
          // lbIndex <= 0
          nodeName = nodeExpression.trim();
        }

        if (nodeName != null) {
          nodeName = nodeName.toUpperCase();
        }

        // A step starting with @ names an attribute. It must be the last step and carry no test,
        // or a syntax IMWSException is thrown. The @ is dropped, and the attribute is then looked
        // up as a child node with that name.
        if (nodeName.startsWith("@")) {
          if (tokenizer.hasMoreTokens()) {
            throw new IMWSException("Syntax error: attribute name is not last token in path");
          } else if (lbIndex > 0) {
            throw new IMWSException("Syntax error: attribute value test is not valid for an attribute node");
          }

          attributeNode = true;
          nodeName = nodeName.substring(1);
        }

        Node previousNode = parentNode;
        List childList = parentNode.getChildren();

        // Children are scanned in document order.
        for (int j = 0; j < childList.size(); j++) {
          Node childNode = (Node) (childList.get(j));

          if (childNode.getName().equals(nodeName)) {
            // Without both an attribute name and a test value (for example ITEM[@lang]), the first
            // child named nodeName is taken and the scan stops.
            if ((attrName == null) || (testValue == null)) {
              parentNode = childNode;
              break; // ok, we found it. no need for more checks
            } else // look for matching attribute
            {
              // Attributes are matched as child nodes of the candidate. The inner break leaves
              // only this loop, so the sibling scan goes on, and the last sibling whose attribute
              // equals the test value is chosen.
              List attrList = childNode.getChildren();

              for (int k = 0; k < attrList.size(); k++) {
                Node attrNode = (Node) (attrList.get(k));

                if (attrNode.getName().equals(attrName)) {
                  String attrValue = attrNode.getText();

                  if ((attrValue != null) && attrValue.equals(testValue)) {
                    parentNode = childNode;
                    break;
                  }
                }
              }
            }
          }
        }

        // When no child matches a step, the path does not exist and null is returned.
        if (parentNode == previousNode) {
          return null;
        }

        // Text is read only at the final step; earlier nodes just become the next parent.
        if (!tokenizer.hasMoreTokens()) {
          value = parentNode.getText();
        }
      }
    }

    return value;
  }

  /**
   * Creates content from caller-built XML without publishing it.
   */
  public Node createContent(String inputXml) throws IMWSException {
    return createContent(inputXml, false);
  }

  public Node createContent(String inputXml, boolean publish) throws IMWSException {
    try {
      return createContent(inputXml, publish, true);
    } catch (IMWSException e) {
      throw e;
    } catch (Exception e) {
      throw new IMWSException(e);
    }
  }

  /**
   * Passes the publish flag to the content service and applies the single re-authentication retry;
   * the parsed reply is returned when STATUS/ERRORS holds no ERROR.
   */
  private Node createContent(String inputXml, boolean publish, boolean firstTry) throws Exception {
    assureContent();
    String data = _content.createContent(_token, inputXml, publish);
    Node node = parse(data);

    String errors = getErrors(node);

    if (errors != null) {
      // if a SOAP error is thrown and the token is invalid
      if (!_security.isTokenValid(_token) && firstTry) {
        // reauthenticate and try to send the message again
        authenticate();
        return createContent(inputXml, publish, false);
      }

      throw new IMWSException(errors);
    }

    return node;
  }

  /**
   * Modifies existing content from caller-built XML without publishing it.
   */
  public Node modifyContent(String inputXml) throws IMWSException {
    return modifyContent(inputXml, false);
  }

  public Node modifyContent(String inputXml, boolean publish) throws IMWSException {
    try {
      return modifyContent(inputXml, publish, true);
    } catch (IMWSException e) {
      throw e;
    } catch (Exception e) {
      throw new IMWSException(e);
    }
  }

  private Node modifyContent(String inputXml, boolean publish, boolean firstTry) throws Exception {
    assureContent();
    String data = _content.modifyContent(_token, inputXml, publish);
    Node node = parse(data);

    String errors = getErrors(node);

    if (errors != null) {
      // if a SOAP error is thrown and the token is invalid
      if (!_security.isTokenValid(_token) && firstTry) {
        // reauthenticate and try to send the message again
        authenticate();
        return modifyContent(inputXml, publish, false);
      }

      throw new IMWSException(errors);
    }

    return node;
  }

  /**
   * Unlike the methods that return a Node, the case-link calls return the raw reply string once it
   * is checked for errors.
   */
  public String addCaseLink(String inputXml) throws IMWSException {
    try {
      return addCaseLink(inputXml, true);
    } catch (IMWSException e) {
      throw e;
    } catch (Exception e) {
      throw new IMWSException(e);
    }
  }

  private String addCaseLink(String inputXml, boolean firstTry) throws Exception {
    assureContent();
    String data = _content.addCaseLink(_token, inputXml);
    Node node = parse(data);

    String errors = getErrors(node);

    if (errors != null) {
      // if a SOAP error is thrown and the token is invalid
      if (!_security.isTokenValid(_token) && firstTry) {
        // reauthenticate and try to send the message again
        authenticate();
        return addCaseLink(inputXml, false);
      }

      throw new IMWSException(errors);
    }

    return data;
  }

  /**
   * Same flow as addCaseLink, against the service's removeCaseLink operation.
   */
  public String removeCaseLink(String inputXml) throws IMWSException {
    try {
      return removeCaseLink(inputXml, true);
    } catch (IMWSException e) {
      throw e;
    } catch (Exception e) {
      throw new IMWSException(e);
    }
  }

  private String removeCaseLink(String inputXml, boolean firstTry) throws Exception {
    assureContent();
    String data = _content.removeCaseLink(_token, inputXml);
    Node node = parse(data);

    String errors = getErrors(node);

    if (errors != null) {
      // if a SOAP error is thrown and the token is invalid
      if (!_security.isTokenValid(_token) && firstTry) {
        // reauthenticate and try to send the message again
        authenticate();
        return removeCaseLink(inputXml, false);
      }

      throw new IMWSException(errors);
    }

    return data;
  }

  /**
   * Initializes the solution link service with the configured channel key and the repository key.
   * The channel key defaults to CRMSERVICEREQUESTLINK when it is unset or empty. None of the
   * solution link calls send the token.
   */
  public void initSolutionHander() throws Exception {
    assureSolutionLink();

    String channelKey = (String) _imws.get(CHANNEL_CCA);
    String repositoryKey = (String) _imws.get(REPOSITORY);

    if (channelKey == null || channelKey.equals("")) {
      channelKey = "CRMSERVICEREQUESTLINK";
    }
    _solutionLink.initial(channelKey, repositoryKey);

  }

  /**
   * Returns the service's reply for srKey as it is, with no error check or retry.
   */
  public String fetchLinkedSolutions(String srKey) throws Exception {
    assureSolutionLink();

    return _solutionLink.handleLinkedSolution(srKey);
  }

  public String handleAddSolution(String inputXml, String userId, String language)
      throws Exception {
    return handleAddSolution(inputXml, userId, language, true);
  }

  /**
   * Success means an exact match with SUCCESS. Any other reply is retried once if the security
   * token has become invalid, and is then thrown as the IMWSException message.
   */
  private String handleAddSolution(String inputXml, String userId, String language,
      boolean firstTry) throws Exception {
    assureSolutionLink();

    String data = _solutionLink.handleAddSolution(inputXml, userId, language);

    if (!SUCCESS.equals(data)) {
      // if a SOAP error is thrown and the token is invalid
      if (!_security.isTokenValid(_token) && firstTry) {
        // reauthenticate and try to send the message again
        authenticate();
        return handleAddSolution(inputXml, userId, language, false);
      }

      throw new IMWSException(data);
    }

    return data;
  }

  public String handleRemoveSolution(String srKey, String solutionIds) throws Exception {
    return handleRemoveSolution(srKey, solutionIds, true);
  }

  private String handleRemoveSolution(String srKey, String solutionIds, boolean firstTry)
      throws Exception {
    assureSolutionLink();

    String data = _solutionLink.handleRemoveSolution(srKey, solutionIds);

    if (!SUCCESS.equals(data)) {
      // if a SOAP error is thrown and the token is invalid
      if (!_security.isTokenValid(_token) && firstTry) {
        // reauthenticate and try to send the message again
        authenticate();
        return handleRemoveSolution(srKey, solutionIds, false);
      }

      throw new IMWSException(data);
    }

    return data;
  }

  public Node getChannel(String channelRefKey, String locale) throws IMWSException {
    try {
      return getChannel(channelRefKey, locale, true);
    } catch (IMWSException e) {
      throw e;
    } catch (Exception e) {
      throw new IMWSException(e);
    }
  }

  /**
   * Public together with its firstTry flag, so a caller passing false gets no re-authentication
   * retry.
   */
  public Node getChannel(String channelRefKey, String locale, boolean firstTry) throws Exception {
    assureChannel();
    String data = _channel.getChannel(_token, channelRefKey, locale);
    Node node = parse(data);

    String errors = getErrors(node);

    if (errors != null) {
      // if a SOAP error is thrown and the token is invalid
      if (!_security.isTokenValid(_token) && firstTry) {
        // reauthenticate and try to send the message again
        authenticate();
        return getChannel(channelRefKey, locale, false);
      }

      throw new IMWSException(errors);
    }

    return node;
  }


  /**
   * Lists the channels for a locale; firstTry has the same meaning as in getChannel.
   */
  public Node getChannels(String locale, boolean firstTry) throws Exception {
    assureChannel();
    String data = _channel.getChannels(_token, locale);
    Node node = parse(data);

    String errors = getErrors(node);

    if (errors != null) {
      // if a SOAP error is thrown and the token is invalid
      if (!_security.isTokenValid(_token) && firstTry) {
        // reauthenticate and try to send the message again
        authenticate();
        return getChannels(locale, false);
      }

      throw new IMWSException(errors);
    }

    return node;
  }

  /**
   * Deletes by content id and discards the reply. Every failure, an IMWSException included, is
   * printed and wrapped in a new IMWSException.
   */
  public void deleteContent(String contentId) throws IMWSException {
    try {
      deleteContent(contentId, true);
    } catch (Exception e) {
      e.printStackTrace();

      throw new IMWSException(e);
    }
  }

  private Node deleteContent(String contentId, boolean firstTry) throws Exception {
    assureContent();
    String data = _content.deleteContent(_token, contentId);
    Node node = parse(data);

    String errors = getErrors(node);

    if (errors != null) {
      // if a SOAP error is thrown and the token is invalid
      if (!_security.isTokenValid(_token) && firstTry) {
        // reauthenticate and try to send the message again
        authenticate();
        return deleteContent(contentId, false);
      }

      throw new IMWSException(errors);
    }


    return node;
  }

  /**
   * Turns a reply string into the Node tree that all the response checks read.
   */
  private Node parse(String xml) throws Exception {
    NodeBuilder nb = new NodeBuilder();
    return (Node) nb.process(new StringReader(xml));
  }

  /**
   * An empty locales list makes get(0) throw, and the caller receives that wrapped in an
   * IMWSException. A locale such as en-US is sent as en_US.
   */
  public List getLastModified(List ids, List locales) throws IMWSException {
    try {
      // only the first locale is used
      String locale = ((String) locales.get(0)).replaceAll("-", "_");
      return getLastModified(ids, locale, true);
    } catch (IMWSException e) {
      throw e;
    } catch (Exception e) {
      throw new IMWSException(e);
    }
  }

  /**
   * Builds one query that names every id as a CONTENTID, adds the locale, ignores display dates,
   * leaves the other filters empty and orders results ascending by INDEXMASTERIDENTIFIERS. Returns
   * one Date per CONTENT child of DATA/CONTENTS, in reply order rather than the order of ids.
   */
  public List getLastModified(List ids, String locale, boolean firstTry) throws Exception {
    assureContent();

    StringBuffer sb = new StringBuffer();
    sb.append("<CONTENT>");

    // Each id is turned into a string and escaped; an empty ids list sends no CONTENTID element.
    for (int i = 0; i < ids.size(); i++) {
      sb.append("<CONTENTID>").append(escapeXml(ids.get(i))).append("</CONTENTID>");
    }

    sb.append("<LOCALE_CODE>").append(escapeXml(locale)).append("</LOCALE_CODE>");

    sb.append(" <IGNORE_DISPLAY_DATES>true</IGNORE_DISPLAY_DATES>");
    sb.append("     <UPDATED_SINCE/>");
    sb.append("     <HIERARCHICAL_CATEGORIES/>");
    sb.append("     <LATEST_VERSION>false</LATEST_VERSION>");
    sb.append("     <VIEWS>");
    sb.append("         <VIEW>");
    sb.append("             <REFERENCE_KEY></REFERENCE_KEY>");
    sb.append("         </VIEW>");
    sb.append("     </VIEWS>");
    sb.append("     <CATEGORIES>");
    sb.append("         <CATEGORY>");
    sb.append("             <REFERENCE_KEY></REFERENCE_KEY>");
    sb.append("         </CATEGORY>");
    sb.append("     </CATEGORIES>");
    sb.append("     <CASELINKS>");
    sb.append("         <CASELINK>");
    sb.append("             <CASENUMBER></CASENUMBER>");
    sb.append("         </CASELINK>");
    sb.append("     </CASELINKS>");
    sb.append("     <SECURITY>");
    sb.append("         <USERGROUP>");
    sb.append("             <REFERENCE_KEY></REFERENCE_KEY>");
    sb.append("         </USERGROUP>");
    sb.append("     </SECURITY>");
    sb.append("     <EDITORGROUPS>");
    sb.append("         <EDITORGROUP>");
    sb.append("             <REFERENCE_KEY/>");
    sb.append("         </EDITORGROUP>");
    sb.append("     </EDITORGROUPS>");
    sb.append("     <ORDERINGS DIRECTION=\"ascending\">");
    sb.append("         <COLUMN>INDEXMASTERIDENTIFIERS</COLUMN>");
    sb.append("     </ORDERINGS>");
    sb.append("</CONTENT>");

    String data = _content.getContentData(_token, sb.toString());
    Node node = parse(data);

    String errors = getErrors(node);

    if (errors != null) {
      // if a SOAP error is thrown and the token is invalid
      if (!_security.isTokenValid(_token) && firstTry) {
        // reauthenticate and try to send the message again
        authenticate();
        return getLastModified(ids, locale, false);
      }

      throw new IMWSException(errors);
    }

    ArrayList dates = new ArrayList();

    // get node
    Node records = node.child(DATA).child(CONTENTS);

    // get children, which are all CONTENT nodes
    List info = records.getChildren();

    for (int i = 0; i < info.size(); i++) {
      Node text = (Node) info.get(i);
      // which contains nested node LASTMODIFIEDTIMESTAMP_MILLIS
      String s = text.child(MODIFIED).getText();
      // Example: the text 1000 becomes a Date one second after the epoch; a non-numeric value
      // throws NumberFormatException.
      dates.add(new Date(Long.parseLong(s)));
    }

    return dates;
  }

  /**
   * Reads the modified time from a single-content reply such as the one getContent returns.
   */
  public Date getLastModified(Node node) {
    node = node.child(DATA).child(CONTENT).child(MODIFIED);

    return new Date(Long.parseLong(node.getText()));
  }

  /**
   * Joins the major and minor version texts with a dot and parses the result; major 2 and minor 5
   * give 2.5.
   */
  public Double getVersion(Node node) {
    String major = node.child(DATA).child(CONTENT).child(VERSION).getText();
    String manor = node.child(DATA).child(CONTENT).child(MINOR_VERSION).getText();

    return Double.valueOf(major + "." + manor);
  }

  /**
   * Returns an empty string when the reply has no workflow step element.
   */
  public String getWorkFlowStep(Node node) {
    Node step = node.child(DATA).child(CONTENT).child(WORKFLOW_STEP);

    if (step == null) {
      return "";
    } else {
      return step.getText();
    }
  }

  /**
   * Expects a reply containing STATUS/ERRORS. Returns the whole ERRORS element as text when it
   * holds an ERROR child, and null otherwise.
   */
  public String getErrors(Node node) {
    Node errors = node.child(STATUS).child(ERRORS);

    if (errors.child(ERROR) != null) {
      return errors.toString();
    }

    return null;
  }

  /**
   * Returns the text of the STATUS/ERRORS/ERROR/MESSAGE node in the passed
   * in node. If no such node exists, null is returned.
   */
  public String getErrorMsg(Node node) {
    String errorMsg = null;

    if (node != null) {
      Node statusNode = node.child(IMWSClient.STATUS);

      if (statusNode != null) {
        Node errorsNode = statusNode.child(IMWSClient.ERRORS);

        if (errorsNode != null) {
          Node errorNode = errorsNode.child(IMWSClient.ERROR);

          if (errorNode != null) {
            Node msgNode = errorNode.child(IMWSClient.MESSAGE);

            if (msgNode != null) {
              errorMsg = msgNode.getText();
            }
          }
        }
      }
    }

    return errorMsg;
  }

  /**
   * Builds the content stub from the configured base url on first use; the same stub serves every
   * later content call on this instance.
   */
  private void assureContent() throws Exception {
    if (_content == null) {
      URL url = new URL(_imws.get(URL) + "/WebObjects/imws.woa/ws/ContentService");

      _content = new ContentServicesSoapBindingStub(url, null);
    }
  }

  private void assureSecurity() throws Exception {
    if (_security == null) {
      URL url = new URL(_imws.get(URL) + "/WebObjects/imws.woa/ws/SecurityService");

      _security = new SecurityServicesSoapBindingStub(url, null);
    }
  }

  private void assureChannel() throws Exception {
    if (_channel == null) {
      URL url = new URL(_imws.get(URL) + "/WebObjects/imws.woa/ws/ChannelService");

      _channel = new ChannelServicesSoapBindingStub(url, null);
    }
  }

  private void assureSolutionLink() throws Exception {
    if (_solutionLink == null) {
      URL url = new URL(_imws.get(URL) + "/WebObjects/imws.woa/ws/SolutionLinkService");

      _solutionLink = new SolutionLinkServicesSoapBindingStub(url, null);
    }
  }

  /**
   * Command-line check: optional arguments give a content id and a docId. It then runs the
   * content, docId and last-modified lookups against the configured repository and prints each
   * result; the extra authenticate call replaces the token obtained by the constructor.
   */
  public static final void main(String[] args) throws Exception {
    String contentId = (args.length > 0) ? args[0] : "0010004f42dd84011a5e8a7511007f89";
    String docId = (args.length > 1) ? args[1] : "N1113";
    Execution.context(); // boots the instance, whose config declares the languages used below

    List contentIds = new ArrayList();
    List locales = new ArrayList();
    contentIds.add(contentId);
    locales.add(Language.EN_US().getName());

    IMWSClient imws = new IMWSClient();
    imws.authenticate();

    System.out.println("========================================================");
    System.out.println(imws.getContent(contentId, Language.EN_US().getName()));
    System.out.println("========================================================");
    System.out.println(imws.getContentForDocId(docId, Language.EN_US().getName()));
    System.out.println("========================================================");
    System.out.println(imws.getLastModified(contentIds, locales));
    System.out.println("========================================================");
  }




}
