package com.renrevia.workbench.language.importconcepts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.IUser;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.util.BufferedMessages;

/**
 * The concept import of BatchOperation (-a dictionary -t import_concepts), headless, against the
 * example installation's dictionary. It only validates (-validate_only), so the example's
 * dictionary is left as it is. The instance boots here: java.io.tmpdir must be a folder of the
 * test's own (the build sets it).
 */
public class BatchImportConceptsTest
{
    private static File sDir;

    @BeforeClass
    public static void loginToExampleDictionary() throws Exception {
        // The relative path resolves against the working directory. Properties the build already
        // set are kept.
        String example = new File("example").getAbsolutePath();
        if (System.getProperty("com.renrevia.infra.installDirectory") == null)
            System.setProperty("com.renrevia.infra.installDirectory", example);
        if (System.getProperty("com.renrevia.infra.baseDirectory") == null)
            System.setProperty("com.renrevia.infra.baseDirectory", example);
        // This is set before login so nothing in the run tries to open a display.
        System.setProperty("java.awt.headless", "true");
        // as BatchOperation does: log in, then work in the language development mode as that user
        IUser user = ArchExecution.assureContext().aas().login(new FieldValue[] {
                new FieldValue("USER_ID", "admin"), new FieldValue("PASSWORD", "admin123") });
        // The mode is set on the same context the login ran in.
        ArchExecution.context().setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
        // The event-thread test depends on this hand-over made in the class setup.
        Kit.setUser(user);
        // The folder is shared by the tests, and each test rewrites both files it needs.
        sDir = new File("target/workbench-import-concepts");
        sDir.mkdirs();
    }

    private static void write(String name, String text) throws Exception {
        // An explicit UTF-8 keeps the file's bytes independent of the platform encoding.
        Writer w = new OutputStreamWriter(new FileOutputStream(new File(sDir, name)), "UTF-8");
        w.write(text);
        w.close();
    }

    @Test
    public void aConceptFileValidates() throws Exception {
        // The data line has all 11 values of the header: Date, TypeOf, PartOf and Notes are empty.
        write("concepts.csv", "ConceptName,Domain,POS,Level,Enabled,Author,Date,TypeOf,PartOf,Meaning,Notes\n"
                + "stapler,Concepts,noun,COMPANY,true,admin,,,,a tool that staples paper,\n");
        write("synsets.csv", "ConceptName,Language,Enabled,Author,Date,Synonyms,IML,Preferred,PreferredAbbrev\n"
                + "stapler,english,true,admin,,stapler;staple gun,,stapler,\n");
        ImportConceptFile importer = new ImportConceptFile(new BufferedMessages(), true);
        // importFiles returns false when no problem was found, and true in the short-line test.
        assertFalse(importer.importFiles(sDir));
        assertFalse("the new concept is valid", importer.validateConcepts(true));
        assertFalse("its synset is valid", importer.validateSynsets(true));
        // Status 0 means the run went through, while the short-line file gives 1.
        assertEquals(0, new BatchImportConcepts(sDir, false, true, 9).run());
    }

    /** Kit.setUser hands the context to the event thread (which inherits none since Java 9). */
    @Test
    public void theEventThreadWorksAsTheLoggedInUser() throws Exception {
        final String[] login = new String[1];
        javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { login[0] = ArchExecution.context().getUser().getLoginId(); }
        });
        // The id seen on the event thread has the form internal\admin, not the bare name used to
        // log in.
        assertEquals("internal\\admin", login[0]);
    }

    @Test
    public void aShortLineIsReportedAndStopsTheImport() throws Exception {
        write("concepts.csv", "ConceptName,Domain,POS,Level,Enabled,Author,Date,TypeOf,PartOf,Meaning,Notes\n"
                + "stapler,Concepts,noun\n");
        // A synsets file with only its header.
        write("synsets.csv", "ConceptName,Language,Enabled,Author,Date,Synonyms\n");
        BufferedMessages messages = new BufferedMessages();
        ImportConceptFile importer = new ImportConceptFile(messages, true);
        assertTrue(importer.importFiles(sDir));
        String text = messages.readMessages();
        assertTrue(text, text.contains("concepts.csv line 2 has 3 values, 11 needed"));
        // the batch import stops at such a file (status 1) unless told to import anyway
        assertEquals(1, new BatchImportConcepts(sDir, false, false, 9).run());
        // A stopped run writes no clusters.csv.
        assertFalse(new File(sDir, "clusters.csv").exists());
    }
}
