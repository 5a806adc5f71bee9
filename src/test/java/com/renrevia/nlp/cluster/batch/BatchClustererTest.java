/*
 * Boots an isolated instance once for the class and removes its data afterwards. It takes the
 * BatchClusterer configured under nlp.clustering.batch[default] and runs it over eight support
 * sentences: three about printers, three about passwords and two about routers. The test checks
 * that at least two clusters come back, that the first is labelled by the printer concept, and
 * that scores never rise down the list.
 */
package com.renrevia.nlp.cluster.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.IsolatedInstance;

import java.io.StringReader;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** What BatchClusterer <file> prints: the clusters of the lines, best first. */
public class BatchClustererTest {

    @BeforeClass
    public static void exampleInstallation() throws Exception {
        IsolatedInstance.boot();
    }

    @AfterClass
    public static void removeData() {
        IsolatedInstance.remove();
    }

    @Test
    public void clustersTheLinesByTheirCommonPhrases() throws Exception {
        // The config returns the object built for this key. The cast fails the test if that object
        // is not a BatchClusterer.
        BatchClusterer bc = (BatchClusterer) Execution.context().config().get(new Key("nlp.clustering.batch[default]"));
        // Each line is one input item, and every line, the last included, ends in a newline.
        List l = bc.run(new StringReader("My printer does not print.\nHow do I install the printer driver?\n"
            + "The printer shows a paper jam error.\nHow do I reset my password?\nI forgot my password.\n"
            + "How do I change the password of my account?\nHow do I reset the router?\nThe wireless router drops the connection.\n"));
        assertTrue(l.size() >= 2);
        // the lines' words of the concept printer (example/dictionary/ontology) make the best cluster
        assertEquals("Printer", ((BatchCluster) l.get(0)).getLabel());
        // The normalized label carries a "C:" prefix before the concept name, unlike the display
        // label above.
        assertEquals("C:printer", ((BatchCluster) l.get(0)).getNormalizedLabel());
        // Each neighbouring pair is compared from index 1 on. Equal scores pass because of >=.
        for (int i = 1; i < l.size(); i++)
            assertTrue(((BatchCluster) l.get(i - 1)).getScore() >= ((BatchCluster) l.get(i)).getScore());
    }
}
