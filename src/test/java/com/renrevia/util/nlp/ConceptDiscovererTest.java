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
        out.write(("How do I reset the router?\nHow do I update the router firmware?\nThe router keeps dropping the connection.\n"
            + "What does the warranty cover?\nCan I extend the warranty?\nMy printer does not print.\n").getBytes("UTF-8"));
        out.close();
        ConceptDiscoverer.setDocumentThreshold("0");
        ConceptDiscoverer.setScoreThreshold("0");
        ConceptDiscoverer.setIndexUse(false);
        ConceptDiscoverer.setDictionaryConsolidation(false);
        File result = new File(dir, "out");
        ConceptDiscoverer cd = new ConceptDiscoverer(null, questions.getPath(), result.getPath(), null);
        cd.DiscoverConceptsInIndex();
        cd.DiscoverConceptsInQuestionFile();
        cd.FinalizeDiscovery();
        String concepts = FileUtils.readFileIntoString(new File(result, "concepts.csv"));
        assertTrue(concepts, concepts.startsWith("\"ConceptName\","));
        // found in three and two questions; a phrase of one question is no concept
        assertTrue(concepts, concepts.contains("\n\"router\","));
        assertTrue(concepts, concepts.contains("\n\"warranty\","));
        assertTrue(concepts, !concepts.contains("\"my printer\""));
        assertTrue(FileUtils.readFileIntoString(new File(result, "synsets.csv")).contains("\"router\""));
    }
}
