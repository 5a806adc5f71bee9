/*
 * Stand-in for the CRM On Demand web services that the CRMOD gateway
 * (com.renrevia.crmod.ssp.tools.gateway.CRMODGateway) calls for the CCA answer linking. Not the
 * vendor's product: a small SOAP 1.1 server over HTTP on 127.0.0.1 at /Services/Integration that
 * keeps service requests, their linked answers and activities, read from an XML data file and
 * changed in memory.
 */
package com.crmondemand.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Usage: <code>CRMODStandInServer -port 8283 -data crmod.xml</code>; the CCA CRMOD URL is then
 * http://127.0.0.1:8283.
 * <p>
 * Data file: &lt;CRMOD&gt; with &lt;User name password/&gt; and &lt;ServiceRequest SRNumber&gt;
 * elements, each with optional &lt;LinkedAnswer&gt; children (Key, Title, URL, DocumentId...).
 * </p>
 * Login: GET /Services/Integration?command=login with UserName and Password headers answers a
 * JSESSIONID cookie; ?command=logoff ends it. A call carries that cookie or a WS-Security
 * UsernameToken. Operations (by the body's request element, suffix _Input):
 * LinkedAnswerInsert and LinkedAnswerDelete (SRNumber, ListOfLinkedAnswer/LinkedAnswer),
 * LinkedAnswerQuery (SRNumber), ActivityInsert (ListOfActivity/Activity with SRNumber).
 */
public class CRMODStandInServer implements HttpHandler {
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String[] ANSWER_FIELDS = {"Key", "Title", "URL", "DocumentId", "Excerpt",
        "VersionNumber", "DocumentType", "Status", "DocGUID", "UserName", "LinkedDate"};

    private final Map users = new HashMap();
    private final Set sessions = new HashSet();
    /** SR number to (answer key to field map) */
    private final Map serviceRequests = new LinkedHashMap();
    /** SR number to list of activity field maps */
    private final Map activities = new HashMap();

    public CRMODStandInServer(File data) throws Exception {
        Element root = newBuilder().parse(data).getDocumentElement();
        for (Element u : children(root, "User")) {
            users.put(u.getAttribute("name"), u.getAttribute("password"));
        }
        for (Element sr : children(root, "ServiceRequest")) {
            Map answers = new LinkedHashMap();
            for (Element a : children(sr, "LinkedAnswer")) {
                Map fields = fields(a, ANSWER_FIELDS);
                answers.put(fields.get("Key"), fields);
            }
            serviceRequests.put(sr.getAttribute("SRNumber"), answers);
        }
    }

    static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder();
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(localName(n)))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    static String text(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0).getTextContent();
    }

    static Map fields(Element e, String[] names) {
        Map m = new LinkedHashMap();
        for (int i = 0; i < names.length; i++) {
            String v = text(e, names[i]);
            m.put(names[i], v == null ? "" : v);
        }
        return m;
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    synchronized String login(String user, String password) {
        if (user == null || password == null || !password.equals(users.get(user))) {
            return null;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.add(session);
        return session;
    }

    private boolean authorized(HttpExchange ex, Element envelope) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String p = part.trim();
                if (p.startsWith("JSESSIONID=") && sessions.contains(p.substring(11))) {
                    return true;
                }
            }
        }
        List<Element> header = children(envelope, "Header");
        if (!header.isEmpty()) {
            for (Element sec : children(header.get(0), "Security")) {
                for (Element token : children(sec, "UsernameToken")) {
                    String user = text(token, "Username");
                    String pwd = text(token, "Password");
                    if (user != null && pwd != null && pwd.equals(users.get(user))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    synchronized String dispatch(String op, Element in) {
        if ("ActivityInsert".equals(op)) {
            StringBuffer ids = new StringBuffer();
            for (Element list : children(in, "ListOfActivity")) {
                for (Element a : children(list, "Activity")) {
                    Map f = fields(a, new String[] {"SRNumber", "ContactId", "Subject", "DueDate",
                        "Description", "Status"});
                    if (!serviceRequests.containsKey(f.get("SRNumber"))) {
                        return status("No service request " + f.get("SRNumber"));
                    }
                    List l = (List) activities.get(f.get("SRNumber"));
                    if (l == null) {
                        activities.put(f.get("SRNumber"), l = new ArrayList());
                    }
                    l.add(f);
                }
            }
            return status("success");
        }
        String sr = text(in, "SRNumber");
        Map answers = (Map) serviceRequests.get(sr);
        if (answers == null) {
            return status("No service request " + sr);
        }
        if ("LinkedAnswerQuery".equals(op)) {
            StringBuffer sb = new StringBuffer("<SRNumber>" + escape(sr) + "</SRNumber><ListOfLinkedAnswer>");
            for (Object o : answers.values()) {
                Map f = (Map) o;
                sb.append("<LinkedAnswer>");
                for (int i = 0; i < ANSWER_FIELDS.length; i++) {
                    sb.append('<').append(ANSWER_FIELDS[i]).append('>').append(escape((String) f.get(ANSWER_FIELDS[i])))
                        .append("</").append(ANSWER_FIELDS[i]).append('>');
                }
                sb.append("</LinkedAnswer>");
            }
            return sb.append("</ListOfLinkedAnswer>").toString();
        }
        boolean insert = "LinkedAnswerInsert".equals(op);
        if (!insert && !"LinkedAnswerDelete".equals(op)) {
            throw new IllegalArgumentException("Unknown operation " + op);
        }
        for (Element list : children(in, "ListOfLinkedAnswer")) {
            for (Element a : children(list, "LinkedAnswer")) {
                Map f = fields(a, ANSWER_FIELDS);
                String key = (String) f.get("Key");
                if (key.length() == 0) {
                    return status("No answer key");
                }
                if (insert) {
                    answers.put(key, f);
                } else if (answers.remove(key) == null) {
                    return status("Answer " + key + " is not linked to " + sr);
                }
            }
        }
        return status("success");
    }

    static String status(String s) {
        return "<Status>" + escape(s) + "</Status>";
    }

    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String response = "";
        String query = ex.getRequestURI().getQuery();
        try {
            if (query != null && query.indexOf("command=login") >= 0) {
                String session = login(ex.getRequestHeaders().getFirst("UserName"),
                    ex.getRequestHeaders().getFirst("Password"));
                if (session == null) {
                    code = 401;
                    response = "Invalid user name or password";
                } else {
                    ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; path=/");
                    response = "logged in";
                }
            } else if (query != null && query.indexOf("command=logoff") >= 0) {
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                synchronized (this) {
                    sessions.remove(cookie == null ? "" : cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1"));
                }
                response = "logged off";
            } else {
                Element envelope = newBuilder().parse(ex.getRequestBody()).getDocumentElement();
                if (!authorized(ex, envelope)) {
                    code = 401;
                    response = fault("No valid session or credentials");
                } else {
                    Element in = children(children(envelope, "Body").get(0), null).get(0);
                    String name = localName(in);
                    String op = name.endsWith("_Input") ? name.substring(0, name.length() - 6) : name;
                    String out = dispatch(op, in);
                    response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\""
                        + SOAP_NS + "\"><SOAP-ENV:Body><ns:" + op + "_Output xmlns:ns=\""
                        + escape(in.getNamespaceURI()) + "\">" + out + "</ns:" + op
                        + "_Output></SOAP-ENV:Body></SOAP-ENV:Envelope>";
                }
            }
        } catch (Exception e) {
            code = 500;
            response = fault(String.valueOf(e));
        }
        byte[] bytes = response.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_NS
            + "\"><SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>"
            + escape(message) + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one). */
    public static HttpServer start(int port, File data) throws Exception {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/Services/Integration", new CRMODStandInServer(data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = 8283;
        File data = new File("stubs/com/crmondemand/standin/crmod.xml");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("-data".equals(args[i])) {
                data = new File(args[i + 1]);
            }
        }
        HttpServer server = start(port, data);
        System.out.println("CRM On Demand stand-in listening on http://127.0.0.1:"
            + server.getAddress().getPort());
    }
}
