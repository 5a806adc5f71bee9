/*
 * Boots an isolated example installation and makes a discovery directory under it. Each test
 * writes a question file, sets ConceptDiscoverer's thresholds and switches through its static
 * setters, runs discovery, and reads the CSV files it writes. Because the setters are static,
 * their values outlast a test, so each test sets all four again and no test depends on the order
 * the tests run in.
 */
package com.renrevia.util.nlp;

import static org.junit.Assert.assertTrue;

import com.renrevia.userdata.IsolatedInstance;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** What ConceptDiscoverer -q questions -o dir writes: the noun phrases found often enough, as CSV. */
public class ConceptDiscovererTest {

    private static File dir;

    @BeforeClass
    public static void exampleInstallation() throws Exception {
        // boot returns a directory of the installation, under which the test data is kept.
        dir = new File(IsolatedInstance.boot(), "discovery");
        dir.mkdirs();
    }

    @AfterClass
    public static void removeData() {
        IsolatedInstance.remove();
    }

    @Test
    public void writesTheConceptsOfAQuestionFile() throws Exception {
        File questions = new File(dir, "questions.txt");
        FileOutputStream out = new FileOutputStream(questions);
        out.write(("How do I replace the toner cartridge?\nWhere can I buy a toner cartridge?\nThe toner cartridge is empty.\n"
            + "How do I open the scanner lid?\nMy printer does not print.\n").getBytes("UTF-8"));
        out.close();
        // Thresholds are passed as strings; with "0", how often a phrase occurs decides what is
        // found, not a score cutoff.
        ConceptDiscoverer.setDocumentThreshold("0");
        ConceptDiscoverer.setScoreThreshold("0");
        ConceptDiscoverer.setIndexUse(false);
        ConceptDiscoverer.setDictionaryConsolidation(false);
        File result = new File(dir, "out");
        ConceptDiscoverer cd = new ConceptDiscoverer(null, questions.getPath(), result.getPath(), null);
        // The index step runs here even though index use is off; the second test leaves it out and
        // still gets its concepts from the question file alone.
        cd.DiscoverConceptsInIndex();
        cd.DiscoverConceptsInQuestionFile();
        cd.FinalizeDiscovery();
        String concepts = FileUtils.readFileIntoString(new File(result, "concepts.csv"));
        // The first row is the header, whose first column is the quoted name "ConceptName".
        assertTrue(concepts, concepts.startsWith("\"ConceptName\","));
        // a phrase of three questions; one of a single question, or a concept of the ontology, is none
        assertTrue(concepts, concepts.contains("\n\"toner cartridge\","));
        assertTrue(concepts, !concepts.contains("scanner lid"));
        // No field ends in "printer", so that word does not appear as a concept of its own.
        assertTrue(concepts, !concepts.contains("printer\""));
        // The phrase also appears in synsets.csv.
        assertTrue(FileUtils.readFileIntoString(new File(result, "synsets.csv")).contains("\"toner cartridge\""));
    }

    @Test
    public void aSingleQuestionGivesANumericImportance() throws Exception {
        File questions = new File(dir, "one-question.txt");
        FileOutputStream out = new FileOutputStream(questions);
        out.write("The toner cartridge is empty, so I replaced the toner cartridge.\n".getBytes("UTF-8"));
        out.close();
        ConceptDiscoverer.setDocumentThreshold("0");
        ConceptDiscoverer.setScoreThreshold("0");
        ConceptDiscoverer.setIndexUse(false);
        ConceptDiscoverer.setDictionaryConsolidation(false);
        File result = new File(dir, "one-out");
        ConceptDiscoverer cd = new ConceptDiscoverer(null, questions.getPath(), result.getPath(), null);
        // Only the question-file step runs, between construction and FinalizeDiscovery.
        cd.DiscoverConceptsInQuestionFile();
        cd.FinalizeDiscovery();
        String concepts = FileUtils.readFileIntoString(new File(result, "concepts.csv"));
        // one question is one document: the importance of a concept found twice in it is a number
        assertTrue(concepts, concepts.contains("\n\"toner cartridge\","));
        // One question counts as one document, and the importance column must not be written as
        // NaN.
        assertTrue(concepts, !concepts.contains("NaN"));
    }
}
