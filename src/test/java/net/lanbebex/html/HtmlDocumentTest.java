/*
 * Checks how HtmlDocument parses a page at a fixed local address. It tests that links are resolved
 * against the page or its base element, with fragments, duplicates, mail and script links and
 * commented-out anchors left out. It also tests the robots meta directives, the title, and form
 * fields, which FormHandler then encodes.
 */
package net.lanbebex.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.List;

import org.junit.Test;

/**
 * Link extraction of the web robot's HTML pages.
 */
public class HtmlDocumentTest {

    /**
     * Every test parses its HTML as UTF-8 bytes of /site/dir/page.html, so a relative a.html
     * resolves to /site/dir/a.html.
     */
    private static HtmlDocument doc(String html) throws Exception {
        return new HtmlDocument(new URL("http://127.0.0.1:8080/site/dir/page.html"), html.getBytes("UTF-8"), "UTF-8");
    }

    @Test
    public void linksAreResolvedWithoutFragmentsAndDuplicates() throws Exception {
        HtmlDocument d = doc("<html><body><a href='a.html#top'>A</a><a href=\"/root.html\">R</a>"
                + "<a href='a.html'>again</a><a href='mailto:x@y'>m</a><a href='javascript:f()'>j</a>"
                + "<!-- <a href='commented.html'>c</a> --><frame src='f.html'></body></html>");
        List links = d.getLinks();
        // Seven candidates leave three, in document order: a.html#top and a.html become one URL
        // once the fragment is dropped, mailto, javascript and the commented anchor are skipped,
        // and the frame src counts.
        assertEquals(3, links.size());
        assertEquals(new URL("http://127.0.0.1:8080/site/dir/a.html"), links.get(0));
        // The leading slash resolves from the host root, not from /site/dir/.
        assertEquals(new URL("http://127.0.0.1:8080/root.html"), links.get(1));
        assertEquals(new URL("http://127.0.0.1:8080/site/dir/f.html"), links.get(2));
    }

    @Test
    public void baseElementChangesResolution() throws Exception {
        HtmlDocument d = doc("<html><head><base href='http://127.0.0.1:8080/other/'></head>"
                + "<body><a href='x.html'>x</a></body></html>");
        assertEquals(new URL("http://127.0.0.1:8080/other/x.html"), d.getLinks().get(0));
    }

    @Test
    public void robotsMetaTag() throws Exception {
        HtmlDocument d = doc("<html><head><meta name='robots' content='noindex, nofollow'><title>T</title></head></html>");
        assertTrue(d.isNoIndex());
        assertTrue(d.isNoFollow());
        assertEquals("T", d.getTitle());
        assertFalse(doc("<html><body>x</body></html>").isNoFollow());
    }

    @Test
    public void formFieldsAreCollected() throws Exception {
        HtmlDocument d = doc("<form action='login' method='post'><input type='hidden' name='a' value='1'>"
                + "<input name='user'><input type='submit' name='go' value='Go'></form>");
        HtmlDocument.Form f = (HtmlDocument.Form) d.getForms().get(0);
        // The relative action resolves like a link, and method post comes back upper-cased.
        assertEquals(new URL("http://127.0.0.1:8080/site/dir/login"), f.getAction());
        assertEquals("POST", f.getMethod());
        assertEquals("1", f.getFields().get("a"));
        // An input without a value gives an empty string, and the submit input is not collected.
        assertEquals("", f.getFields().get("user"));
        assertFalse(f.getFields().containsKey("go"));
        FormHandler h = new FormHandler();
        h.addDefault("user", "me & you");
        // The default replaces user's empty value; a space becomes + and & becomes %26.
        assertEquals("a=1&user=me+%26+you", h.buildParamString(f.getFields()));
    }
}
