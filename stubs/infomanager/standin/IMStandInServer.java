/*
 * Stand-in for the IM (content manager) web services that IMWSClient and the service client call:
 * SecurityService, ContentService, ChannelService and SolutionLinkService under
 * /WebObjects/imws.woa/ws/. Not the vendor's product: a small SOAP 1.1 (rpc/encoded) server over
 * HTTP on 127.0.0.1 that answers from the repository it reads from an XML data file and keeps
 * changes (new content, case links, solution links) in memory.
 */
package infomanager.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Usage: <code>IMStandInServer -port 8226 -data imdata.xml</code>; the IM URL setting
 * (info-manager.imws url) is then http://127.0.0.1:8226.
 * <p>
 * The content crawlers (Apache SOAP, target URN ContentCrawler) call getRepositoryInfo (the
 * repositoryInfo.xml file beside the data file), getTokens, getLocalesForChannel and getRecords;
 * the classification's popularity calls getChannelsWithContentMetadata and getContentMetadata
 * (the records linked to cases by addCaseLink, with their link counts);
 * the record documents they list are served by GET under /resources/&lt;repository&gt;/. The
 * discussion crawler's getRecords (forumId, locale, fromdate, mode, protocol) lists the posts of a
 * &lt;Forum id&gt; of the data file.
 * </p>
 * <p>
 * Data file: &lt;Repository key="REP"&gt; with &lt;User name password/&gt;,
 * &lt;ReplacementToken name value/&gt; and &lt;Channel key name&gt; elements holding
 * &lt;Content id docId locale majorVersion minorVersion modified workflowStep&gt; whose child
 * elements are the record's fields.
 * </p>
 * Every reply is an XML text &lt;RESPONSE&gt;&lt;STATUS&gt;&lt;ERRORS&gt;[&lt;ERROR&gt;&lt;MESSAGE/&gt;&lt;/ERROR&gt;]
 * &lt;/ERRORS&gt;&lt;/STATUS&gt;&lt;DATA&gt;...&lt;/DATA&gt;&lt;/RESPONSE&gt;; the login token is the whole
 * authenticate reply, whose DATA/TOKEN names the session.
 */
public class IMStandInServer implements HttpHandler {
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SUCCESS = "[success]";
    static final long SESSION_MILLIS = 30L * 60 * 1000;

    private final String repository;
    private final Map users = new HashMap();
    private final Map tokens = new LinkedHashMap();
    /** channel key to channel element */
    private final Map channels = new LinkedHashMap();
    /** content id to content element (its parent is the channel) */
    private final Map contents = new LinkedHashMap();
    /** session id to expiry time */
    private final Map sessions = new HashMap();
    /** SR key to (solution id to SOLUTION element text) */
    private final Map solutions = new LinkedHashMap();
    /** forum id to forum element (Post children) */
    private final Map forums = new LinkedHashMap();
    /** content id to {channel key, locale, deletion time} of deleted records */
    private final Map deleted = new LinkedHashMap();
    private final Document data;
    private final File repositoryInfo;
    private String solutionChannel;

    public IMStandInServer(File file) throws Exception {
        data = newBuilder().parse(file);
        repositoryInfo = new File(file.getAbsoluteFile().getParentFile(), "repositoryInfo.xml");
        Element root = data.getDocumentElement();
        repository = root.getAttribute("key");
        for (Element e : children(root, "User")) {
            users.put(e.getAttribute("name"), e.getAttribute("password"));
        }
        for (Element e : children(root, "ReplacementToken")) {
            tokens.put(e.getAttribute("name"), e.getAttribute("value"));
        }
        for (Element f : children(root, "Forum")) {
            forums.put(f.getAttribute("id"), f);
        }
        for (Element ch : children(root, "Channel")) {
            channels.put(ch.getAttribute("key"), ch);
            for (Element c : children(ch, "Content")) {
                contents.put(c.getAttribute("id"), c);
            }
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
        return l.isEmpty() ? null : l.get(0).getTextContent().trim();
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String ok(String data) {
        return "<RESPONSE><STATUS><ERRORS/></STATUS><DATA>" + data + "</DATA></RESPONSE>";
    }

    static String error(String message) {
        return "<RESPONSE><STATUS><ERRORS><ERROR><MESSAGE>" + escape(message)
            + "</MESSAGE></ERROR></ERRORS></STATUS></RESPONSE>";
    }

    static Element parseXml(String xml) throws Exception {
        return newBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    static String serialize(Node n) throws Exception {
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    // ---- security ----

    synchronized String authenticate(String xml) throws Exception {
        Element req = parseXml(xml);
        String user = text(req, "USER");
        String password = text(req, "PASSWORD");
        String repo = text(req, "REPOSITORY_REFERENCE_KEY");
        if (repo != null && !repo.equals(repository)) {
            return error("Unknown repository " + repo);
        }
        if (user == null || password == null || !password.equals(users.get(user))) {
            return error("Invalid user name or password");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, Long.valueOf(System.currentTimeMillis() + SESSION_MILLIS));
        return ok("<TOKEN>" + session + "</TOKEN><USER>" + escape(user) + "</USER>");
    }

    synchronized boolean isTokenValid(String token) {
        try {
            String session = text(children(parseXml(token), "DATA").get(0), "TOKEN");
            Long expiry = (Long) sessions.get(session);
            return expiry != null && expiry.longValue() > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }

    // ---- content ----

    private String record(Element c, boolean withTokens) throws Exception {
        Element channel = (Element) c.getParentNode();
        String key = channel.getAttribute("key");
        StringBuffer sb = new StringBuffer("<CONTENT>");
        sb.append("<CONTENTID>").append(escape(c.getAttribute("id"))).append("</CONTENTID>");
        sb.append("<DOCUMENTID>").append(escape(c.getAttribute("docId"))).append("</DOCUMENTID>");
        sb.append("<LOCALECODE>").append(escape(c.getAttribute("locale"))).append("</LOCALECODE>");
        sb.append("<CHANNEL_REFERENCE_KEY>").append(escape(key)).append("</CHANNEL_REFERENCE_KEY>");
        sb.append("<MAJOR_VERSION>").append(escape(c.getAttribute("majorVersion"))).append("</MAJOR_VERSION>");
        sb.append("<MINOR_VERSION>").append(escape(c.getAttribute("minorVersion"))).append("</MINOR_VERSION>");
        sb.append("<LASTMODIFIEDTIMESTAMP_MILLIS>").append(escape(c.getAttribute("modified")))
            .append("</LASTMODIFIEDTIMESTAMP_MILLIS>");
        sb.append("<WORKFLOW_STEP_NAME>").append(escape(c.getAttribute("workflowStep")))
            .append("</WORKFLOW_STEP_NAME>");
        sb.append("<CASELINKS>");
        for (Element l : children(c, "CASELINK")) {
            sb.append(serialize(l));
        }
        sb.append("</CASELINKS>");
        sb.append("<EDITORGROUPS/>");
        sb.append('<').append(key.toUpperCase()).append('>');
        for (Element f : children(c, null)) {
            if (!"CASELINK".equals(localName(f))) {
                sb.append(serialize(f));
            }
        }
        sb.append("</").append(key.toUpperCase()).append('>');
        sb.append("</CONTENT>");
        if (withTokens && !tokens.isEmpty()) {
            sb.append("<REPLACEMENT_TOKENS>");
            for (Object name : tokens.keySet()) {
                sb.append("<TOKEN><NAME>").append(escape((String) name)).append("</NAME><VALUE>")
                    .append(escape((String) tokens.get(name))).append("</VALUE></TOKEN>");
            }
            sb.append("</REPLACEMENT_TOKENS>");
        }
        return sb.toString();
    }

    private Element find(String contentId, String docId, String locale) {
        for (Object o : contents.values()) {
            Element c = (Element) o;
            if (contentId != null && contentId.length() > 0) {
                if (contentId.equals(c.getAttribute("id"))) {
                    return c;
                }
            } else if (docId != null && docId.equals(c.getAttribute("docId"))
                && (locale == null || locale.length() == 0 || locale.equals(c.getAttribute("locale")))) {
                return c;
            }
        }
        return null;
    }

    synchronized String getContentRecord(String xml) throws Exception {
        Element req = parseXml(xml);
        Element c = find(text(req, "CONTENTID"), text(req, "DOCUMENTID"), text(req, "LOCALECODE"));
        if (c == null) {
            return error("No content found");
        }
        return ok(record(c, true));
    }

    synchronized String getContentData(String xml) throws Exception {
        Element req = parseXml(xml);
        String channel = text(req, "CHANNEL_REFERENCE_KEY");
        List<String> ids = new ArrayList<String>();
        for (Element e : children(req, "CONTENTID")) {
            ids.add(e.getTextContent().trim());
        }
        String locale = text(req, "LOCALE_CODE");
        List<Element> found = new ArrayList<Element>();
        if (channel != null) {
            Element ch = (Element) channels.get(channel);
            if (ch == null) {
                return error("Unknown channel " + channel);
            }
            found.addAll(children(ch, "Content"));
        } else {
            // records come back in the order of the ids asked for
            for (String id : ids) {
                Element c = (Element) contents.get(id);
                if (c != null && (locale == null || locale.equals(c.getAttribute("locale")))) {
                    found.add(c);
                }
            }
        }
        StringBuffer sb = new StringBuffer("<CONTENTS>");
        for (Element c : found) {
            sb.append(record(c, false));
        }
        sb.append("</CONTENTS>");
        return ok(sb.toString());
    }

    /** The element of a CONTENT request holding the record fields: the one with element children. */
    private static Element dataElement(Element req) {
        Element data = null;
        for (Element e : children(req, null)) {
            if (!children(e, null).isEmpty() && !"CASELINKS".equals(localName(e))
                && !"EDITORGROUPS".equals(localName(e))) {
                data = e;
            }
        }
        return data;
    }

    private void setFields(Element c, Element fields) {
        for (Element f : children(c, null)) {
            if (!"CASELINK".equals(localName(f))) {
                c.removeChild(f);
            }
        }
        if (fields != null) {
            for (Element f : children(fields, null)) {
                Element copy = data.createElement(localName(f));
                copy.setTextContent(f.getTextContent());
                c.appendChild(copy);
            }
        }
        c.setAttribute("modified", String.valueOf(System.currentTimeMillis()));
    }

    synchronized String createContent(String xml, boolean publish) throws Exception {
        Element req = parseXml(xml);
        String key = text(req, "CHANNEL_REFERENCE_KEY");
        Element ch = (Element) channels.get(key);
        if (ch == null) {
            return error("Unknown channel " + key);
        }
        Element c = data.createElement("Content");
        String id = UUID.randomUUID().toString().replace("-", "");
        c.setAttribute("id", id);
        String docId = text(req, "DOCUMENTID");
        c.setAttribute("docId", docId != null && docId.length() > 0 ? docId : key + contents.size());
        String locale = text(req, "LOCALECODE");
        c.setAttribute("locale", locale != null && locale.length() > 0 ? locale : "en_US");
        c.setAttribute("majorVersion", publish ? "1" : "0");
        c.setAttribute("minorVersion", publish ? "0" : "1");
        c.setAttribute("workflowStep", publish ? "Published" : "Draft");
        setFields(c, dataElement(req));
        ch.appendChild(c);
        contents.put(id, c);
        return ok(record(c, false));
    }

    synchronized String modifyContent(String xml, boolean publish) throws Exception {
        Element req = parseXml(xml);
        Element c = find(text(req, "CONTENTID"), text(req, "DOCUMENTID"), text(req, "LOCALECODE"));
        if (c == null) {
            return error("No content found");
        }
        setFields(c, dataElement(req));
        if (publish) {
            c.setAttribute("majorVersion",
                String.valueOf(Integer.parseInt("0" + c.getAttribute("majorVersion")) + 1));
            c.setAttribute("minorVersion", "0");
            c.setAttribute("workflowStep", "Published");
        } else {
            c.setAttribute("minorVersion",
                String.valueOf(Integer.parseInt("0" + c.getAttribute("minorVersion")) + 1));
        }
        return ok(record(c, false));
    }

    synchronized String deleteContent(String contentId) throws Exception {
        Element c = (Element) contents.remove(contentId);
        if (c == null) {
            return error("No content with id " + contentId);
        }
        deleted.put(contentId, new String[] {((Element) c.getParentNode()).getAttribute("key"),
            c.getAttribute("locale"), String.valueOf(System.currentTimeMillis())});
        c.getParentNode().removeChild(c);
        return ok("<CONTENTID>" + escape(contentId) + "</CONTENTID>");
    }

    synchronized String caseLink(String xml, boolean add) throws Exception {
        Element req = parseXml(xml);
        String docId = text(req, "DOCUMENTID");
        if (docId != null) {
            docId = java.net.URLDecoder.decode(docId, "UTF-8");
        }
        Element c = find(text(req, "CONTENTID"), docId, null);
        String caseNumber = text(req, "CASENUMBER");
        if (c == null) {
            return error("No content found");
        }
        if (caseNumber == null || caseNumber.length() == 0) {
            return error("No case number");
        }
        int changed = 0;
        for (Element l : children(c, "CASELINK")) {
            if (caseNumber.equals(text(l, "CASENUMBER"))) {
                c.removeChild(l);
                changed = add ? 0 : 1;
            }
        }
        if (add) {
            Element l = data.createElement("CASELINK");
            // when the link was made: the popularity calls report the latest one of a record
            l.setAttribute("linked", String.valueOf(System.currentTimeMillis()));
            for (Element f : children(req, null)) {
                Element copy = data.createElement(localName(f));
                copy.setTextContent(f.getTextContent().trim());
                l.appendChild(copy);
            }
            c.appendChild(l);
            changed = 1;
        }
        // the number of case links added or removed, as a one-row rowset
        return ok("<ROWSET><RECORD><VALUE><![CDATA[" + changed + "]]></VALUE></RECORD></ROWSET>");
    }

    // ---- channels ----

    private String channel(Element ch) {
        return "<CHANNEL><REFERENCE_KEY>" + escape(ch.getAttribute("key")) + "</REFERENCE_KEY><NAME>"
            + escape(ch.getAttribute("name")) + "</NAME><CONTENT_COUNT>" + children(ch, "Content").size()
            + "</CONTENT_COUNT></CHANNEL>";
    }

    synchronized String getChannel(String key) {
        Element ch = (Element) channels.get(key);
        return ch == null ? error("Unknown channel " + key) : ok(channel(ch));
    }

    synchronized String getChannels() {
        StringBuffer sb = new StringBuffer("<CHANNELS>");
        for (Object ch : channels.values()) {
            sb.append(channel((Element) ch));
        }
        return ok(sb.append("</CHANNELS>").toString());
    }

    // ---- solution links ----

    synchronized String addSolutions(String xml) throws Exception {
        if (solutionChannel == null) {
            return "Solution link service not initialized";
        }
        Element req = parseXml(xml);
        String sr = text(req, "SERVICEREQUESTKEY");
        if (sr == null || sr.length() == 0) {
            return "No service request key";
        }
        Map linked = (Map) solutions.get(sr);
        if (linked == null) {
            linked = new LinkedHashMap();
            solutions.put(sr, linked);
        }
        for (Element s : elements(req.getElementsByTagName("SOLUTION"))) {
            linked.put(text(s, "SOLUTIONID"), serialize(s));
        }
        return SUCCESS;
    }

    static List<Element> elements(org.w3c.dom.NodeList list) {
        List<Element> l = new ArrayList<Element>();
        for (int i = 0; i < list.getLength(); i++) {
            l.add((Element) list.item(i));
        }
        return l;
    }

    synchronized String removeSolutions(String sr, String ids) {
        Map linked = (Map) solutions.get(sr);
        if (linked == null) {
            return "No solutions linked to " + sr;
        }
        for (String id : ids.split("[,;|]")) {
            if (linked.remove(id.trim()) == null && id.trim().length() > 0) {
                return "Solution " + id.trim() + " is not linked to " + sr;
            }
        }
        return SUCCESS;
    }

    synchronized String linkedSolutions(String sr) {
        StringBuffer sb = new StringBuffer("<SOLUTIONS><SERVICEREQUESTKEY>" + escape(sr) + "</SERVICEREQUESTKEY>");
        Map linked = (Map) solutions.get(sr);
        if (linked != null) {
            for (Object s : linked.values()) {
                sb.append(s);
            }
        }
        return sb.append("</SOLUTIONS>").toString();
    }

    // ---- content crawler service (URN ContentCrawler) ----

    private void checkRepository(String key) {
        if (!repository.equals(key)) {
            throw new IllegalArgumentException("Repository not found: " + key);
        }
    }

    private Element channelOf(String key) {
        Element ch = (Element) channels.get(key);
        if (ch == null) {
            throw new IllegalArgumentException("Content Channel not found: " + key);
        }
        return ch;
    }

    /** The repository definition: the repositoryInfo.xml file beside the data file. */
    synchronized String getRepositoryInfo(String repo) throws Exception {
        checkRepository(repo);
        return new String(java.nio.file.Files.readAllBytes(repositoryInfo.toPath()), "UTF-8");
    }

    synchronized String getTokens(String repo, long fromDate) {
        checkRepository(repo);
        StringBuffer sb = new StringBuffer("<REPLACEMENT_TOKENS>");
        for (Object name : tokens.keySet()) {
            sb.append("<TOKEN><TOKENNAME>").append(escape((String) name)).append("</TOKENNAME><REPLACEMENTTEXT>")
                .append(escape((String) tokens.get(name))).append("</REPLACEMENTTEXT></TOKEN>");
        }
        return sb.append("</REPLACEMENT_TOKENS>").toString();
    }

    synchronized String getLocalesForChannel(String repo, String channel) {
        checkRepository(repo);
        List<String> locales = new ArrayList<String>();
        for (Element c : children(channelOf(channel), "Content")) {
            if (!locales.contains(c.getAttribute("locale"))) {
                locales.add(c.getAttribute("locale"));
            }
        }
        StringBuffer sb = new StringBuffer("<LOCALES>");
        for (String l : locales) {
            sb.append("<LOCALE><locale-code>").append(escape(l)).append("</locale-code></LOCALE>");
        }
        return sb.append("</LOCALES>").toString();
    }

    /** The time of a record's latest case link (its modification time for links without one), -1 without links. */
    private static long lastLinked(Element c) {
        long last = -1;
        for (Element l : children(c, "CASELINK")) {
            String t = l.getAttribute("linked");
            last = Math.max(last, Long.parseLong(t.length() > 0 ? t : c.getAttribute("modified")));
        }
        return last;
    }

    /**
     * The channels holding records linked to cases since fromDate (-1: any), for the popularity of
     * the classification (navigate.classify.PopularityUtil).
     */
    synchronized String getChannelsWithContentMetadata(String repo, long fromDate) {
        checkRepository(repo);
        StringBuffer sb = new StringBuffer("<REPOSITORY><REFERENCEKEY>").append(escape(repository))
            .append("</REFERENCEKEY>");
        for (Object key : channels.keySet()) {
            for (Element c : children((Element) channels.get(key), "Content")) {
                if (lastLinked(c) > fromDate) {
                    sb.append("<CHANNEL><REFERENCEKEY>").append(escape((String) key)).append("</REFERENCEKEY></CHANNEL>");
                    break;
                }
            }
        }
        return sb.append("</REPOSITORY>").toString();
    }

    /** The records of a channel linked to cases since fromDate (-1: any): their link count and latest link time. */
    synchronized String getContentMetadata(String repo, String channel, long fromDate) {
        checkRepository(repo);
        StringBuffer sb = new StringBuffer("<CHANNEL><REFERENCEKEY>").append(escape(channel)).append("</REFERENCEKEY>");
        for (Element c : children(channelOf(channel), "Content")) {
            long last = lastLinked(c);
            if (last > fromDate) {
                sb.append("<CONTENT><RECORDID>").append(escape(c.getAttribute("id"))).append("</RECORDID><LINKCOUNT>")
                    .append(children(c, "CASELINK").size()).append("</LINKCOUNT><LINKCOUNT-LASTMODIFIED>").append(last)
                    .append("</LINKCOUNT-LASTMODIFIED></CONTENT>");
            }
        }
        return sb.append("</CHANNEL>").toString();
    }

    /** Whether a record is of the locale asked for: the same code, or a language ("en") of its code ("en_US"). */
    private static boolean inLocale(Element c, String locale) {
        String l = c.getAttribute("locale");
        return l.equals(locale) || l.startsWith(locale + "_");
    }

    private static void entry(StringBuffer sb, String id, String channel, String locale, String time,
        String published) {
        String path = channel + "/" + locale + "/";
        sb.append("<content><contentid>").append(escape(id)).append("</contentid><contenttextid>")
            .append(escape(id)).append("</contenttextid><path>").append(escape(path))
            .append("</path><meta-path>").append(escape(path)).append("</meta-path><action-time-millis>")
            .append(escape(time)).append("</action-time-millis><published>").append(published)
            .append("</published></content>");
    }

    /**
     * The records of a channel and locale changed since fromDate (-1: all of them, as inserted),
     * with the deletions since then. Mode 0 (PUBLISHED) lists the published live records only;
     * the other modes list every record as staging content.
     */
    synchronized String getRecords(String repo, String locale, String channel, long fromDate, int mode,
        String base) {
        checkRepository(repo);
        Element ch = channelOf(channel);
        boolean live = mode == 0;
        boolean known = false;
        for (Object o : contents.values()) {
            known |= inLocale((Element) o, locale);
        }
        if (!known) {
            throw new IllegalArgumentException(
                "The requested locale is not configured in Oracle Knowledge: " + locale);
        }
        StringBuffer changed = new StringBuffer();
        for (Element c : children(ch, "Content")) {
            boolean published = "Published".equals(c.getAttribute("workflowStep"));
            long modified = Long.parseLong(c.getAttribute("modified"));
            if (inLocale(c, locale) && (published || !live) && modified > fromDate) {
                entry(changed, c.getAttribute("id"), channel, locale, c.getAttribute("modified"),
                    published ? "Y" : "N");
            }
        }
        StringBuffer gone = new StringBuffer();
        for (Object id : deleted.keySet()) {
            String[] d = (String[]) deleted.get(id);
            if (fromDate >= 0 && d[0].equals(channel) && (d[1].equals(locale) || d[1].startsWith(locale + "_"))
                && Long.parseLong(d[2]) > fromDate) {
                entry(gone, (String) id, channel, locale, d[2], "Y");
            }
        }
        String state = live ? "live" : "staging";
        StringBuffer sb = new StringBuffer("<content-response><meta-info><server-time-millis>")
            .append(System.currentTimeMillis()).append("</server-time-millis><repository-refkey>")
            .append(escape(repository)).append("</repository-refkey><locale-code>").append(escape(locale))
            .append("</locale-code><channel-refkey>").append(escape(channel))
            .append("</channel-refkey><protocol>2</protocol></meta-info>");
        sb.append("<http-path>").append(escape(base)).append("</http-path>");
        sb.append("<meta-http-path>").append(escape(base)).append("meta/</meta-http-path>");
        sb.append("<content-records><").append(state).append('>');
        sb.append(fromDate < 0 ? "<inserted>" : "<updated>").append(changed)
            .append(fromDate < 0 ? "</inserted>" : "</updated>");
        sb.append("<deleted>").append(gone).append("</deleted>");
        sb.append("</").append(state).append("></content-records></content-response>");
        return sb.toString();
    }

    /**
     * The posts of a forum in a locale (or a language of it) posted after fromDate (-1: all of
     * them, as new), each a topic.
     */
    synchronized String getPosts(String forumId, String locale, long fromDate) {
        Element forum = (Element) forums.get(forumId);
        if (forum == null) {
            throw new IllegalArgumentException("Discussion forum not found: " + forumId);
        }
        StringBuffer sb = new StringBuffer("<discussion-response><meta-info><server-time-millis>")
            .append(System.currentTimeMillis()).append("</server-time-millis><discussion>")
            .append(escape(forumId)).append("</discussion></meta-info>");
        sb.append(fromDate < 0 ? "<inserted>" : "<updated>");
        for (Element p : children(forum, "Post")) {
            if (inLocale(p, locale) && Long.parseLong(p.getAttribute("date")) > fromDate) {
                sb.append("<topic id=\"").append(escape(p.getAttribute("id"))).append("\"><author_name>")
                    .append(escape(p.getAttribute("author"))).append("</author_name><subject>")
                    .append(escape(text(p, "subject"))).append("</subject><body>").append(escape(text(p, "body")))
                    .append("</body><post-date-millis>").append(p.getAttribute("date"))
                    .append("</post-date-millis></topic>");
            }
        }
        sb.append(fromDate < 0 ? "</inserted>" : "</updated>");
        return sb.append("</discussion-response>").toString();
    }

    /** The record document of GET /resources/REP/channel/locale/content_id.xml, or null. */
    synchronized String recordDocument(String path) throws Exception {
        String prefix = "/resources/" + repository + "/";
        if (!path.startsWith(prefix) || !path.endsWith(".xml") || path.lastIndexOf("/content_") < 0) {
            return null;
        }
        String id = path.substring(path.lastIndexOf("/content_") + 9, path.length() - 4);
        Element c = (Element) contents.get(id);
        if (c == null) {
            return null;
        }
        String key = ((Element) c.getParentNode()).getAttribute("key");
        long modified = Long.parseLong(c.getAttribute("modified"));
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<CONTENT RECORDID=\"").append(escape(id)).append("\">");
        sb.append("<DOCUMENTID>").append(escape(c.getAttribute("docId"))).append("</DOCUMENTID>");
        sb.append('<').append(key).append('>');
        for (Element f : children(c, null)) {
            if (!"CASELINK".equals(localName(f))) {
                sb.append(serialize(f));
            }
        }
        sb.append("</").append(key).append('>');
        sb.append("<LASTMODIFIEDTIMESTAMP_MILLIS>").append(modified).append("</LASTMODIFIEDTIMESTAMP_MILLIS>");
        sb.append("<PUBLISHEDTIMESTAMP_MILLIS>").append(modified).append("</PUBLISHEDTIMESTAMP_MILLIS>");
        sb.append("<VERSION>").append(escape(c.getAttribute("majorVersion"))).append('.')
            .append(escape(c.getAttribute("minorVersion"))).append("</VERSION>");
        return sb.append("</CONTENT>").toString();
    }

    // ---- SOAP ----

    private Object dispatch(String op, List<String> a, String base) throws Exception {
        if ("getRepositoryInfo".equals(op)) {
            return getRepositoryInfo(a.get(0).trim());
        }
        if ("getTokens".equals(op)) {
            return getTokens(a.get(0).trim(), Long.parseLong(a.get(2).trim()));
        }
        if ("getChannelsWithContentMetadata".equals(op)) {
            return getChannelsWithContentMetadata(a.get(0).trim(), Long.parseLong(a.get(1).trim()));
        }
        if ("getContentMetadata".equals(op)) {
            return getContentMetadata(a.get(0).trim(), a.get(1).trim(), Long.parseLong(a.get(2).trim()));
        }
        if ("getLocalesForChannel".equals(op)) {
            return getLocalesForChannel(a.get(0).trim(), a.get(1).trim());
        }
        if ("getPosts".equals(op)) {
            return getPosts(a.get(0).trim(), a.get(1).trim(), Long.parseLong(a.get(2).trim()));
        }
        if ("getRecords".equals(op)) {
            return getRecords(a.get(0).trim(), a.get(1).trim(), a.get(2).trim(), Long.parseLong(a.get(3).trim()),
                Integer.parseInt(a.get(4).trim()), base);
        }
        if ("authenticate".equals(op)) {
            return authenticate(a.get(0));
        }
        if ("isTokenValid".equals(op)) {
            return Boolean.valueOf(isTokenValid(a.get(0)));
        }
        if ("initial".equals(op)) {
            solutionChannel = a.get(0);
            return null;
        }
        if ("handleAddSolution".equals(op)) {
            return addSolutions(a.get(0));
        }
        if ("handleRemoveSolution".equals(op)) {
            return removeSolutions(a.get(0), a.get(1));
        }
        if ("handleLinkedSolution".equals(op)) {
            return linkedSolutions(a.get(0));
        }
        // the other operations need a valid login token first
        if (!isTokenValid(a.get(0))) {
            return error("Invalid or expired token");
        }
        if ("getContentRecord".equals(op)) {
            return getContentRecord(a.get(1));
        }
        if ("getContentData".equals(op)) {
            return getContentData(a.get(1));
        }
        if ("createContent".equals(op)) {
            return createContent(a.get(1), Boolean.parseBoolean(a.get(2)));
        }
        if ("modifyContent".equals(op)) {
            return modifyContent(a.get(1), Boolean.parseBoolean(a.get(2)));
        }
        if ("deleteContent".equals(op)) {
            return deleteContent(a.get(1));
        }
        if ("addCaseLink".equals(op)) {
            return caseLink(a.get(1), true);
        }
        if ("removeCaseLink".equals(op)) {
            return caseLink(a.get(1), false);
        }
        if ("getChannel".equals(op)) {
            return getChannel(a.get(1));
        }
        if ("getChannels".equals(op)) {
            return getChannels();
        }
        throw new IllegalArgumentException("Unknown operation " + op);
    }

    public void handle(HttpExchange ex) throws IOException {
        String response;
        int code = 200;
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                String doc = recordDocument(ex.getRequestURI().getPath());
                byte[] bytes = (doc == null ? "Not found" : doc).getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", doc == null ? "text/plain" : "text/xml; charset=utf-8");
                ex.sendResponseHeaders(doc == null ? 404 : 200, bytes.length);
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                out.close();
                return;
            }
            Document req = newBuilder().parse(ex.getRequestBody());
            Element body = children(req.getDocumentElement(), "Body").get(0);
            Element call = children(body, null).get(0);
            String op = localName(call);
            List<String> args = new ArrayList<String>();
            for (Element a : children(call, null)) {
                args.add(a.getTextContent());
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + ex.getLocalAddress().getPort();
            }
            String base = "http://" + host + "/resources/" + repository + "/";
            // the discussion crawler's getRecords names a forum (forumId) instead of a repository
            boolean posts = "getRecords".equals(op) && "forumId".equals(localName(children(call, null).get(0)));
            Object result = dispatch(posts ? "getPosts" : op, args, base);
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"")
                .append(SOAP_NS).append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>");
            sb.append("<ns1:").append(op).append("Response soapenv:encodingStyle=")
                .append("\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"")
                .append(escape(call.getNamespaceURI())).append("\">");
            if (result instanceof Boolean) {
                sb.append("<").append(op).append("Return xsi:type=\"xsd:boolean\">").append(result)
                    .append("</").append(op).append("Return>");
            } else if (result != null) {
                sb.append("<").append(op).append("Return xsi:type=\"xsd:string\">")
                    .append(escape((String) result)).append("</").append(op).append("Return>");
            }
            sb.append("</ns1:").append(op).append("Response></soapenv:Body></soapenv:Envelope>");
            response = sb.toString();
        } catch (Exception e) {
            code = 500;
            response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\""
                + SOAP_NS + "\"><soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode>"
                + "<faultstring>" + escape(String.valueOf(e)) + "</faultstring></soapenv:Fault>"
                + "</soapenv:Body></soapenv:Envelope>";
        }
        byte[] bytes = response.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free one). */
    public static HttpServer start(int port, File data) throws Exception {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new IMStandInServer(data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = 8226;
        File data = new File("stubs/infomanager/standin/imdata.xml");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("-port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("-data".equals(args[i])) {
                data = new File(args[i + 1]);
            }
        }
        HttpServer server = start(port, data);
        System.out.println("IM stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
