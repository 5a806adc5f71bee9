/*
 * Parses request XML once, in the constructor, into the service class name, the method name and
 * the parameters in document order; the getters only return what was parsed. Missing or empty
 * class and method attributes become null. The request info is not parsed: it starts null and
 * stays so until setRequestInfo is called.
 */
package com.renrevia.request;

import com.renrevia.search.RequestInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads an XML service request naming the service class, the method and its parameters:
 * <pre>
 * &lt;request class="SearchService" method="askQuestion"&gt;
 *   &lt;param name="question" type="string"&gt;How do I reset my password?&lt;/param&gt;
 *   &lt;param name="startOver" type="boolean"&gt;true&lt;/param&gt;
 * &lt;/request&gt;
 * </pre>
 */
public class IQRequestReader
{
    private static final String CLASS = "class";
    private static final String METHOD = "method";
    private static final String PARAM = "param";
    private static final String NAME = "name";
    private static final String TYPE = "type";

    private final String methodClass;
    private final String requestMethod;
    private final List<IQRequestParam> params = new ArrayList<IQRequestParam>();
    private RequestInfo requestInfo;

    /**
     * @throws IllegalArgumentException if the text is not a well-formed request
     */
    public IQRequestReader(String requestXML) {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // DOCTYPE declarations are refused, so a request carrying one fails to parse and ends
            // up as the IllegalArgumentException below.
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(requestXML)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Malformed service request: " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        // DOM getAttribute gives "" for an absent attribute, so emptyToNull makes absent and empty
        // alike null, which ServiceRequestProcessor checks.
        methodClass = emptyToNull(root.getAttribute(CLASS));
        requestMethod = emptyToNull(root.getAttribute(METHOD));
        // Matches param elements at any depth below the root, in document order.
        NodeList nodes = root.getElementsByTagName(PARAM);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element p = (Element) nodes.item(i);
            // An absent name stays "" while an absent type becomes null; the value is all text
            // inside the element.
            params.add(new IQRequestParam(p.getAttribute(NAME), emptyToNull(p.getAttribute(TYPE)),
                                          p.getTextContent()));
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    /** The simple name of the service class, e.g. "SearchService". */
    public String getMethodClass() {
        return methodClass;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public List<IQRequestParam> getParams() {
        // Returns the reader's own list, so changes made through it show in later calls.
        return params;
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }
}
