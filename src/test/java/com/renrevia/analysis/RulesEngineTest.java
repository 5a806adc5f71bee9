package com.renrevia.analysis;

import static org.junit.Assert.assertTrue;

import com.renrevia.userdata.IsolatedInstance;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules engine's command-line tool on the example installation, data of the test's own. */
public class RulesEngineTest {

    @BeforeClass
    public static void exampleInstallation() throws Exception {
        IsolatedInstance.boot();
    }

    @AfterClass
    public static void removeData() {
        IsolatedInstance.remove();
    }

    /** The spell checker's correction is kept in the question's history entry, then analysed. */
    @Test
    public void aQuestionTheSpellCheckerCorrectsGetsItsActions() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints to System.out: it is caught with autoflush in UTF-8, read back with the same
        // charset, and the old stream is put back even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // "saturdy" is misspelt so the spell checker's correction shows in the printed history
            // entry.
            RulesEngine.main(new String[] { "what are your opening hours on saturdy" });
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("[what are your opening hours on Saturday]"));
        assertTrue(text, text.contains("TemplateAction"));
    }
}
