package com.renrevia.nlp.tokenize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.userdata.IsolatedInstance;
import com.renrevia.util.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The regular-expression and simple tokenizers with the settings of the English config. */
public class TokenizerTest {

    private static Map config() {
        Map config = new HashMap();
        config.put("intraword", Arrays.asList("'"));
        config.put("regEx", "(^|\\s)((?:https?://|www\\.)\\S*[^\\s.,;:!?)]|[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+)");
        return config;
    }

    @Test
    public void regExTokenizerSplitsAtCharacterClassesAndKeepsClitics() {
        String[] tokens = new RegExTokenizer(config()).tokenize("Test phrasing: It's got 5.5 lbs of big3words example words.");
        assertArrayEquals(new String[] {"Test", "phrasing", ":", "It's", "got", "5", ".", "5", "lbs", "of", "big", "3",
            "words", "example", "words", "."}, tokens);
    }

    @Test
    public void regExTokenizerKeepsAddressesWhole() {
        String[] tokens = new RegExTokenizer(config()).tokenize("Mail help@example.com or see www.example.com/help.");
        assertArrayEquals(new String[] {"Mail", "help@example.com", "or", "see", "www.example.com/help", "."}, tokens);
    }

    /** The simple tokenizer's tool tokenizes with the tokenizer the English config names. */
    @Test
    public void simpleTokenizerToolUsesTheConfiguredTokenizer() throws Exception {
        IsolatedInstance.boot();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SimpleTokenizer.main(new String[] { "Where's my invoice?" });
        } finally {
            System.setOut(out);
            IsolatedInstance.remove();
        }
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("[Where's, my, invoice, ?]"));
    }

    /**
     * RegExTokenizer's tool runs with the overlay that names it for English (README), in a JVM of
     * its own since the English config names SimpleTokenizer.
     */
    @Test
    public void regExTokenizerToolUsesTheOverlay() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        File own = new File(tmp.getParentFile(), tmp.getName() + "-regex-" + System.nanoTime());
        own.mkdirs();
        File example = new File("example").getCanonicalFile();
        Process tool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.io.tmpdir=" + own, "-Dcom.renrevia.infra.installDirectory=" + example,
            "-Dcom.renrevia.infra.baseDirectory=" + example,
            "-Dcom.renrevia.infra.config.url=" + new File(example, "regex-tokenizer.xml").toURI(),
            "-cp", System.getProperty("java.class.path"), RegExTokenizer.class.getName(),
            "Mail help@example.com or see www.example.com/help.").redirectErrorStream(true).start();
        String text = new String(tool.getInputStream().readAllBytes(), "UTF-8");
        tool.waitFor();
        FileUtils.deleteRecursively(own);
        assertTrue(text, text.contains("[Mail, help@example.com, or, see, www.example.com/help, .]"));
    }

    @Test
    public void simpleTokenizerSplitsPunctuation() {
        String[] tokens = new SimpleTokenizer(config()).tokenize("Where's my invoice?");
        assertArrayEquals(new String[] {"Where's", "my", "invoice", "?"}, tokens);
    }
}
