package com.renrevia.excerpt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.content.ContentProcessorTask;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.prep.PrepTask;
import com.renrevia.request.Request;
import com.renrevia.retrieve.index.IndexMaintenanceTask;
import com.renrevia.retrieve.indexer.IndexerTask;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.sql.DBInterface;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import ldap.standin.LDAPStandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The document answers of the example rule "Documents" carry text excerpts (the scope excerpt
 * algorithms of the "ANSWER" purpose); with excerpt security on, an answer whose document the
 * LDAP user may not see (the anonymous user is the directory's "guest", who sees only "public"
 * documents) has its excerpt withheld. The directory is the example one plus an entry of a
 * sample, served in memory on 127.0.0.1:10389; the "samples" collection is indexed into data of
 * the test's own.
 */
public class ExcerptAnswersTest {

    private static InMemoryDirectoryServer directory;

    private static File work;

    private static String printerHelp;

    @BeforeClass
    public static void indexWithSecurity() throws Exception {
        // the instance's data folder, repository and content store are the test's own, beside
        // java.io.tmpdir
        ExampleInstallation.use();
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // Beside java.io.tmpdir, named "<tmpdir name>-excerpt-<nanoTime>", so parallel or repeated
        // runs don't share data.
        work = new File(tmp.getParentFile(), tmp.getName() + "-excerpt-" + System.nanoTime());
        work.mkdirs();
        printerHelp = "file://localhost" + new File("example/samples/printer-help.txt").getCanonicalPath();
        File override = new File(work, "override.xml");
        // Same overrides as the plain index setup, plus excerpt security switched on for the
        // default service configuration.
        Files.write(override.toPath(), ("<root><repository><location>" + new File(work, "svn").getPath()
            + "</location></repository><instance name=\"default\"><bootstrap><dataDirectory>"
            + new File(work, "data").getPath() + "</dataDirectory></bootstrap></instance><database><datasource name=\"content\">"
            + "<url>jdbc:derby:" + new File(work, "contentstore").getPath() + ";create=true</url></datasource></database>"
            + "<serviceConfiguration name=\"default\"><excerptSecurity><use-security>true</use-security></excerptSecurity>"
            + "</serviceConfiguration></root>").getBytes("UTF-8"));
        // Set before anything boots the instance, since the configuration is read at boot.
        System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
        // the printer help, the answer of the question, is first a document everyone may see
        File ldif = new File(work, "directory.ldif");
        // The leading newline gives the blank line LDIF needs between the example file's last
        // entry and the added one, when that file ends with a newline.
        FileOutputStream out = new FileOutputStream(ldif);
        out.write(Files.readAllBytes(new File("example/ldap/directory.ldif").toPath()));
        // "public" lets the anonymous user, the directory's "guest", see the document at first.
        out.write(("\ndn: cn=printer-help,ou=Documents,o=corp.example\nobjectClass: document\nobjectClass: labeledURIObject\n"
            + "cn: printer-help\nlabeledURI: " + printerHelp + "\nbusinessCategory: public\n").getBytes("UTF-8"));
        out.close();
        // Port 10389 is where the example installation's LDAP settings look, so no other test's
        // directory may hold it at the same time.
        directory = LDAPStandInServer.start("o=corp.example", 10389, ldif.getPath());

        assertTrue(DBInterface.adminContentSchema(false, true, true));
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
        new PrepTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples" });
        TaskStatus index = new TaskStatus();
        new IndexerTask().run(index, new String[] { "-f", "true", "-c", "samples" });
        assertFalse("indexer failed", index.isFailed());
        TaskStatus maintenance = new TaskStatus();
        new IndexMaintenanceTask().run(maintenance, new String[] { "-c", "samples", "-f", "true", "-cm", "-gm", "-d" });
        assertFalse("index maintenance failed", maintenance.isFailed());
    }

    @AfterClass
    public static void stop() {
        // directory is null if setup failed before the server started. shutDown(true) also closes
        // the connections still open.
        if (directory != null)
            directory.shutDown(true);
        if (work != null)
            FileUtils.deleteRecursively(work);
    }

    /**
     * Each call sets a session of its own before the question goes to the processor.
     */
    private static String ask(String session) throws Exception {
        SessionAccess.set(new Session(session));
        Request rq = new Request("AnswerQuestion");
        rq.put("Question", "Why does my printer print blank pages?");
        rq.put("TransactionId", "0");
        return new Processor().process(rq).toString();
    }

    @Test
    public void answersCarryExcerptsAndWithholdThoseTheUserMayNotSee() throws Exception {
        // The entry is still "public" here, so the anonymous user gets the excerpt.
        String response = ask("1");
        assertTrue(response, response.contains("<text url=\"" + printerHelp + "\">"));
        assertTrue(response, response.contains("remove the protective seal from the new toner cartridge."));
        // now only support staff may see it: the anonymous user ("guest") gets no excerpt of it
        directory.modify("cn=printer-help,ou=Documents,o=corp.example",
            new Modification(ModificationType.REPLACE, "businessCategory", "support"));
        // Nothing is reindexed after the change: the permission is looked up in the directory when
        // the question is answered.
        response = ask("2");
        // The document's URL is gone from the response along with its excerpt.
        assertFalse(response, response.contains(printerHelp));
        assertFalse(response, response.contains("toner"));
        // the example user "user" (support staff in the directory) sees it
        ArchExecution context = ArchExecution.context();
        // The login stays on the context, so the next question is asked as "user".
        context.setUser(context.aas().login(new FieldValue[] {
            new FieldValue("USER_ID", "user"), new FieldValue("PASSWORD", "user123") }));
        response = ask("3");
        assertTrue(response, response.contains("remove the protective seal from the new toner cartridge."));
    }
}
