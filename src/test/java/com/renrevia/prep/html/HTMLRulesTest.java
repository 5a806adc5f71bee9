package com.renrevia.prep.html;

import static org.junit.Assert.assertEquals;

import com.renrevia.prep.html.directives.HideDirective;
import com.renrevia.prep.html.directives.KeepDirective;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.cyberneko.html.parsers.DOMParser;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The HTML rules and directives of the HTML converter, without the rest of the preparation.
 */
public class HTMLRulesTest {

    private static String convert(RuleProcessor p, String html) throws Exception {
        DOMParser parser = new DOMParser();
        parser.setProperty("http://cyberneko.org/html/properties/names/elems", "upper");
        parser.setProperty("http://cyberneko.org/html/properties/names/attrs", "lower");
        parser.parse(new InputSource(new ByteArrayInputStream(html.getBytes("UTF-8"))));
        IQXMLBuilder b = new IQXMLBuilder();
        HTMLConverter.addDefaultKeepEntities(b);
        StringWriter sw = new StringWriter();
        b.build(parser.getDocument().getDocumentElement(), p, sw);
        return sw.toString();
    }

    private static RuleProcessor defaults() {
        RuleProcessor p = new RuleProcessor();
        HTMLConverter.addDefaultRules(p, true);
        return p;
    }

    @Test
    public void titleHeadingsAndParagraphs() throws Exception {
        String out = convert(defaults(), "<html><head><title>Router</title><script>var a=1;</script></head>"
                + "<body><h1>Setup</h1><p>Plug in &amp; wait.</p><h2>Cables</h2><p>Two.</p></body></html>");
        assertEquals("<document><title>Router</title><section><title>Setup</title><p>Plug in &amp; wait.</p>"
                + "<subsection><title>Cables</title><p>Two.</p></subsection></section></document>", out);
    }

    @Test
    public void linksAnchorsAndMeta() throws Exception {
        String out = convert(defaults(), "<html><head><meta name='keywords' content='k'></head><body>"
                + "<p><a href='x.html'>x</a> and <a name='n1'>here</a></p></body></html>");
        // a link may stand in the document itself; the text after it opens a paragraph
        assertEquals("<document><meta>[[[keywords]][[k]]]</meta><link href=\"x.html\">x</link><p> and "
                + "<a name=\"n1\">here</a></p></document>", out);
    }

    @Test
    public void ruleWithAttributeValueHidesOnlyMatchingElements() throws Exception {
        RuleProcessor p = defaults();
        HTMLNode nav = new HTMLNode("div");
        nav.addAttribute("class", "nav");
        p.addRule(nav, new HideDirective());
        String out = convert(p, "<html><body><div class='NAV'>menu</div><div class='main'>text</div></body></html>");
        assertEquals("<document><p>text</p></document>", out);
    }

    @Test
    public void hiddenTagAndKeepDirective() throws Exception {
        RuleProcessor p = defaults();
        p.addHiddenTag("table");
        p.addRule(new HTMLNode("title"), new KeepDirective());
        String out = convert(p, "<html><body><table><tr><td>cell</td></tr></table><p>after</p></body></html>");
        assertEquals("<document><p>after</p></document>", out);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownDirectiveNameIsRejected() {
        HTMLConverter.createDirective("explode", 0, false);
    }
}
