/*
 * Stand-in for the Siebel CRM web services (EAI business services "RenreVia Crawler" and
 * "RenreVia SR Link Unlink" / "RenreVia Get SR Linked Answers") that the Siebel crawler and the
 * CCA linked-answers handler call. Not the vendor's product: a small SOAP 1.1 server over HTTP on
 * 127.0.0.1 that answers from service requests it reads from an XML data file.
 */
package com.siebel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Usage: <code>SiebelStandInServer -port 8282 -data servicerequests.xml</code>. The end point is
 * http://127.0.0.1:PORT/eai_enu/start.swe (any path works).
 * <p>
 * The data file: &lt;ServiceRequests&gt; with &lt;ServiceRequest&gt; elements holding SRNumber,
 * LastUpdated (MM/dd/yyyy HH:mm:ss), an optional Deleted (true/false), any other fields (Title,
 * Description, Status...), a ListOfAction and an optional ListOfLinkedAnswer of
 * &lt;Answer&gt;&lt;Key/&gt;&lt;URL/&gt;&lt;/Answer&gt;.
 * </p>
 * Operations (by the request element of the SOAP body):
 * <ul>
 * <li>..._RenreViaCrawlerFullGet_Input: all SR numbers that are not deleted.</li>
 * <li>..._Partial_spcGet_Input (RenreVia_spcInput_spcDate): SRs changed since the date, as
 * Update or Delete transactions.</li>
 * <li>..._Get_spcSR_spcDetails_Input (ListOfRenreviaServiceRequestIo of SRNumbers): the SRs in
 * full.</li>
 * <li>..._LinkUnlink_Input (SR_spcNumber, Operation Link or Unlink, Key, URL): changes the answers
 * linked to an SR.</li>
 * <li>..._RenreViaSRLinkedAnswers_Input (SR_spcNumber): the answers linked to an SR.</li>
 * </ul>
 */
public class SiebelStandInServer implements HttpHandler {

    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SIEBEL_NS = "SiebelRenreVia";
    static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

    /** SR number to SR element, in file order. */
    private final Map serviceRequests = new LinkedHashMap();

    public SiebelStandInServer(File data) throws Exception {
        Document doc = newBuilder().parse(data);
        NodeList srs = doc.getDocumentElement().getElementsByTagName("ServiceRequest");
        for (int i = 0; i < srs.getLength(); i++) {
            Element sr = (Element) srs.item(i);
            serviceRequests.put(childText(sr, "SRNumber"), sr);
        }
    }

    static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder();
    }

    static String childText(Element e, String localName) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(localName(n))) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }

    static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private boolean isDeleted(Element sr) {
        return "true".equalsIgnoreCase(childText(sr, "Deleted"));
    }

    private Date lastUpdated(Element sr) {
        String s = childText(sr, "LastUpdated");
        try {
            return s == null ? new Date(0) : new SimpleDateFormat(DATE_FORMAT).parse(s);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /** Answers one SOAP request: the name of the body's request element selects the operation. */
    public void handle(HttpExchange ex) throws IOException {
        String response;
        int status = 200;
        try {
            Document req = newBuilder().parse(ex.getRequestBody());
            Element body = (Element) req.getElementsByTagNameNS(SOAP_NS, "Body").item(0);
            Element input = null;
            for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    input = (Element) n;
                    break;
                }
            }
            response = envelope(dispatch(input));
        } catch (Exception e) {
            status = 500;
            response = envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                    + escape(e.toString()) + "</faultstring></soap:Fault>");
        }
        byte[] bytes = response.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    synchronized String dispatch(Element input) throws Exception {
        String name = localName(input);
        String now = new SimpleDateFormat(DATE_FORMAT).format(new Date());
        if (name.endsWith("_RenreViaCrawlerFullGet_Input")) {
            StringBuffer list = new StringBuffer("<ListOfRenreviaServiceRequestIo>");
            int count = 0;
            for (Iterator it = serviceRequests.values().iterator(); it.hasNext();) {
                Element sr = (Element) it.next();
                if (!isDeleted(sr)) {
                    list.append("<ServiceRequest><SRNumber>").append(escape(childText(sr, "SRNumber")))
                        .append("</SRNumber></ServiceRequest>");
                    count++;
                }
            }
            list.append("</ListOfRenreviaServiceRequestIo>");
            return output("RenreVia_spcCrawler_spcFull_spcGet_RenreViaCrawlerFullGet_Output", list.toString(), count, now);
        }
        if (name.endsWith("_Partial_spcGet_Input")) {
            String since = childText(input, "RenreVia_spcInput_spcDate");
            Date sinceDate = since == null ? new Date(0) : new SimpleDateFormat(DATE_FORMAT).parse(since);
            StringBuffer list = new StringBuffer("<ListOfRenreviaTransaction>");
            int count = 0;
            for (Iterator it = serviceRequests.values().iterator(); it.hasNext();) {
                Element sr = (Element) it.next();
                if (!lastUpdated(sr).before(sinceDate)) {
                    list.append("<RenreviaTransaction><Operation2>").append(isDeleted(sr) ? "Delete" : "Update")
                        .append("</Operation2><RecordId>").append(escape(childText(sr, "SRNumber")))
                        .append("</RecordId></RenreviaTransaction>");
                    count++;
                }
            }
            list.append("</ListOfRenreviaTransaction>");
            return output("RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output", list.toString(), count, now);
        }
        if (name.endsWith("_Get_spcSR_spcDetails_Input")) {
            StringBuffer list = new StringBuffer("<ListOfRenreviaGetSrDetailsIo>");
            NodeList numbers = input.getElementsByTagNameNS("*", "SRNumber");
            for (int i = 0; i < numbers.getLength(); i++) {
                Element sr = (Element) serviceRequests.get(numbers.item(i).getTextContent().trim());
                if (sr != null && !isDeleted(sr)) {
                    list.append(detail(sr));
                }
            }
            list.append("</ListOfRenreviaGetSrDetailsIo>");
            return "<m:RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Output xmlns:m=\"" + SIEBEL_NS
                    + "\"><m:RenreVia_spcResponse>" + escape(list.toString())
                    + "</m:RenreVia_spcResponse></m:RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Output>";
        }
        if (name.endsWith("_LinkUnlink_Input")) {
            Element sr = requireSR(childText(input, "SR_spcNumber"));
            String op = childText(input, "Operation");
            String key = childText(input, "Key");
            String result = linkUnlink(sr, "Unlink".equalsIgnoreCase(op), key, childText(input, "URL"));
            return "<m:RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output xmlns:m=\"" + SIEBEL_NS
                    + "\"><m:RenreviaResponse>" + escape(result)
                    + "</m:RenreviaResponse></m:RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output>";
        }
        if (name.endsWith("_RenreViaSRLinkedAnswers_Input")) {
            Element sr = requireSR(childText(input, "SR_spcNumber"));
            StringBuffer list = new StringBuffer("<ListOfRenreviaAnswersEai>");
            NodeList answers = sr.getElementsByTagName("Answer");
            for (int i = 0; i < answers.getLength(); i++) {
                Element a = (Element) answers.item(i);
                list.append("<RenreviaAnswersEai><Key>").append(escape(childText(a, "Key"))).append("</Key><URL>")
                    .append(escape(childText(a, "URL"))).append("</URL></RenreviaAnswersEai>");
            }
            list.append("</ListOfRenreviaAnswersEai>");
            return "<m:RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output xmlns:m=\"" + SIEBEL_NS
                    + "\"><m:RenreVia_spcResponse>" + escape(list.toString())
                    + "</m:RenreVia_spcResponse></m:RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output>";
        }
        throw new IllegalArgumentException("unknown operation " + name);
    }

    private Element requireSR(String number) {
        Element sr = number == null ? null : (Element) serviceRequests.get(number);
        if (sr == null) {
            throw new IllegalArgumentException("no service request " + number);
        }
        return sr;
    }

    /** Links (or unlinks) an answer key to a service request; returns "Linked", "Unlinked" or "Unchanged". */
    private String linkUnlink(Element sr, boolean unlink, String key, String url) {
        Element list = null;
        for (Node n = sr.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "ListOfLinkedAnswer".equals(localName(n))) {
                list = (Element) n;
            }
        }
        if (list == null) {
            list = sr.getOwnerDocument().createElement("ListOfLinkedAnswer");
            sr.appendChild(list);
        }
        NodeList answers = list.getElementsByTagName("Answer");
        for (int i = 0; i < answers.getLength(); i++) {
            Element a = (Element) answers.item(i);
            if (key != null && key.equals(childText(a, "Key"))) {
                if (unlink) {
                    list.removeChild(a);
                    return "Unlinked";
                }
                return "Unchanged";
            }
        }
        if (unlink) {
            return "Unchanged";
        }
        Element a = sr.getOwnerDocument().createElement("Answer");
        Element k = sr.getOwnerDocument().createElement("Key");
        k.setTextContent(key);
        Element u = sr.getOwnerDocument().createElement("URL");
        u.setTextContent(url == null ? "" : url);
        a.appendChild(k);
        a.appendChild(u);
        // The new link exists only in the document parsed at start-up and is never written back to
        // the data file, so it is gone once the server stops, unlike Siebel, which keeps linked
        // answers in its database.
        list.appendChild(a);
        return "Linked";
    }

    /** An SR in full: its fields, then its ListOfAction (always present, possibly empty). */
    private String detail(Element sr) {
        StringBuffer sb = new StringBuffer("<ServiceRequest>");
        String actions = "<ListOfAction></ListOfAction>";
        for (Node n = sr.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            String name = localName(n);
            if (name.equals("Deleted") || name.equals("ListOfLinkedAnswer")) {
                continue;
            }
            if (name.equals("ListOfAction")) {
                StringBuffer a = new StringBuffer("<ListOfAction>");
                for (Node m = n.getFirstChild(); m != null; m = m.getNextSibling()) {
                    if (m instanceof Element) {
                        a.append("<Action>");
                        for (Node f = m.getFirstChild(); f != null; f = f.getNextSibling()) {
                            if (f instanceof Element) {
                                a.append("<").append(localName(f)).append(">").append(escape(f.getTextContent().trim()))
                                    .append("</").append(localName(f)).append(">");
                            }
                        }
                        a.append("</Action>");
                    }
                }
                actions = a.append("</ListOfAction>").toString();
                continue;
            }
            sb.append("<").append(name).append(">").append(escape(n.getTextContent().trim())).append("</")
                .append(name).append(">");
        }
        return sb.append(actions).append("</ServiceRequest>").toString();
    }

    private static String output(String element, String response, int count, String date) {
        return "<m:" + element + " xmlns:m=\"" + SIEBEL_NS + "\"><m:RenreVia_spcResponse>" + escape(response)
                + "</m:RenreVia_spcResponse><m:RenreVia_spcRecord_spcCount>" + count
                + "</m:RenreVia_spcRecord_spcCount><m:RenreVia_spcExtract_spcDate>" + date
                + "</m:RenreVia_spcExtract_spcDate></m:" + element + ">";
    }

    /** Starts the server on 127.0.0.1. */
    public static HttpServer start(int port, File data) throws Exception {
        // Only the loopback address is bound, so just clients on the same machine can reach this
        // server, unlike a Siebel server, which answers EAI requests over the network.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new SiebelStandInServer(data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = 8282;
        File data = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-data")) {
                data = new File(args[i + 1]);
            }
        }
        if (data == null) {
            System.err.println("usage: SiebelStandInServer [-port 8282] -data servicerequests.xml");
            System.exit(2);
        }
        HttpServer server = start(port, data);
        System.out.println("Siebel stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/eai_enu/start.swe");
    }
}
