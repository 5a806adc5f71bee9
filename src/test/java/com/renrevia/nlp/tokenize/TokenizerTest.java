package com.renrevia.nlp.tokenize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.userdata.IsolatedInstance;

import java.io.ByteArrayOutputStream;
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

    @Test
    public void simpleTokenizerSplitsPunctuation() {
        String[] tokens = new SimpleTokenizer(config()).tokenize("Where's my invoice?");
        assertArrayEquals(new String[] {"Where's", "my", "invoice", "?"}, tokens);
    }
}
