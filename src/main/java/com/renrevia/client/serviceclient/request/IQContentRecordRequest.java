/*
 * Fetches the published content record of a document in one locale from the IM content web
 * service. It sends a CONTENT request with the client's login token to the address from
 * client.serviceURL and parses the reply. DATA/CONTENT becomes a ContentRecordITO that holds the
 * record's serialized XML and the DATA/REPLACEMENT_TOKENS name/value map. Failures are added to
 * the client's error/warning response and thrown as IQServiceClientException.
 */
package com.renrevia.client.serviceclient.request;

import com.renrevia.client.serviceclient.IQServiceClient;
import com.renrevia.client.serviceclient.IQServiceClientException;
import com.renrevia.im.ito.ContentRecordITO;
import com.renrevia.imwows.generated.ContentServicesSoapBindingStub;
import com.renrevia.util.ewr.ErrorTypeEnum;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads IM content records through the IM content web service with the client's login token.
 */
public class IQContentRecordRequest {
  private final IQServiceClient client;

  public IQContentRecordRequest(IQServiceClient client) {
    this.client = client;
  }

  /**
   * The published version of a document in a locale, or null when the repository has none. The
   * record carries the replacement tokens of the reply (DATA/REPLACEMENT_TOKENS/TOKEN, NAME and
   * VALUE).
   */
  public ContentRecordITO getPublishedContentRecordByDocumentIDAndLocale(String documentId,
      String locale) throws IQServiceClientException {
    // The token is null when authenticate was not run or failed. This case is thrown before any
    // request is built, and nothing is added to the error/warning response.
    if (client.getToken() == null) {
      throw new IQServiceClientException("The service client is not logged in to IM");
    }
    StringBuffer sb = new StringBuffer();
    sb.append("<CONTENT>");
    // CONTENTID is left empty, so the record is looked up by document id and locale. escape turns
    // a null id or locale into empty text.
    sb.append("<CONTENTID></CONTENTID>");
    sb.append("<DOCUMENTID>").append(IQServiceClient.escape(documentId)).append("</DOCUMENTID>");
    sb.append("<LOCALECODE>").append(IQServiceClient.escape(locale)).append("</LOCALECODE>");
    sb.append("<LATEST_VERSION>false</LATEST_VERSION>");
    sb.append("<INCREASEVIEWCOUNT>false</INCREASEVIEWCOUNT>");
    sb.append("</CONTENT>");
    try {
      ContentServicesSoapBindingStub content = new ContentServicesSoapBindingStub(
          client.serviceURL("ContentService"), null);
      content.setTimeout(client.getTimeout());
      Document reply = IQServiceClient.parse(content.getContentRecord(client.getToken(),
          sb.toString()));
      // A reply that reports an error is recorded once with code 5010. The catch below rethrows
      // IQServiceClientException unchanged, so it is not recorded a second time as 5011.
      String error = IQServiceClient.errorMessage(reply);
      if (error != null) {
        client.getEWR().addError(ErrorTypeEnum.OBJECT_VALIDATION, "ContentService", error, 5010);
        throw new IQServiceClientException(error);
      }
      // child returns null for a null parent, so a reply without DATA falls through to a null
      // record and a null result.
      Element data = IQServiceClient.child(reply.getDocumentElement(), "DATA");
      Element record = IQServiceClient.child(data, "CONTENT");
      if (record == null) {
        return null;
      }
      Element id = IQServiceClient.child(record, "CONTENTID");
      // A record without CONTENTID gets a null content id.
      ContentRecordITO ito = new ContentRecordITO(documentId, id != null ? id.getTextContent()
          : null, locale, toXml(record));
      Map<String, String> tokens = new HashMap<String, String>();
      Element tokenList = IQServiceClient.child(data, "REPLACEMENT_TOKENS");
      if (tokenList != null) {
        // getElementsByTagName also finds TOKEN elements nested deeper than direct children. A
        // TOKEN without NAME is skipped, and a missing VALUE becomes "". Names are trimmed but
        // values are not, and for a repeated name the later value wins.
        NodeList list = tokenList.getElementsByTagName("TOKEN");
        for (int i = 0; i < list.getLength(); i++) {
          Element name = IQServiceClient.child((Element) list.item(i), "NAME");
          Element value = IQServiceClient.child((Element) list.item(i), "VALUE");
          if (name != null) {
            tokens.put(name.getTextContent().trim(), value != null ? value.getTextContent() : "");
          }
        }
      }
      ito.setReplacementTokens(tokens);
      return ito;
    } catch (IQServiceClientException e) {
      throw e;
    } catch (Exception e) {
      client.getEWR().addError(ErrorTypeEnum.APPLICATION_VALIDATION, "ContentService",
          String.valueOf(e), 5011);
      throw new IQServiceClientException("Reading content record " + documentId + " failed", e);
    }
  }

  /**
   * Serializes the element and its subtree without an XML declaration, using the default
   * transformer settings.
   */
  private static String toXml(Element element) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(element), new StreamResult(w));
    return w.toString();
  }
}
