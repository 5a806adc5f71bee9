package com.renrevia.request;

import static org.junit.Assert.assertEquals;

import com.renrevia.infra.ExampleInstallation;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Test;

/**
 * A text document (ui.htmlHighlighting.contentSource) goes through the HTML highlighter: its text,
 * which follows no tag, is kept in the highlighted page.
 */
public class HTMLHighlighterTest {

    @Test
    public void aTextDocumentKeepsItsText() throws Exception {
        ExampleInstallation.use();
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        File text = new File(tmp.getParentFile(), tmp.getName() + "-highlight.txt");
        text.deleteOnExit();
        Files.write(text.toPath(), "Printer help\nRemove the seal from the toner.".getBytes("UTF-8"));
        String page = new HTMLHighlighter().highlight(new RequestContext(new Request("AnswerQuestion")),
            text.toURI().toURL().toString(), new Properties(), new HTMLHighlightConfig(), new HashSet());
        assertEquals("Printer help\nRemove the seal from the toner.", page);
    }
}
