package com.renrevia.search;

import static org.junit.Assert.assertEquals;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.request.Request;
import com.renrevia.request.Response;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The request that SearchService.finishWizard (search.TestClient's last wizard step) sends, type
 * "FinishWizard" with the wizard's id, is one the shipped request processor config defines: it is
 * answered, not refused as an unknown request. The instance's data are the test's own.
 */
public class FinishWizardTest {

    @Test
    public void finishWizardIsAnswered() throws Exception {
        ExampleInstallation.use();
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // A folder of its own beside java.io.tmpdir for this run's repository and data directory.
        File work = new File(tmp.getParentFile(), tmp.getName() + "-wizard-" + System.nanoTime());
        work.mkdirs();
        File override = new File(work, "override.xml");
        Files.write(override.toPath(), ("<root><repository><location>" + new File(work, "svn").getPath()
            + "</location></repository><instance name=\"default\"><bootstrap><dataDirectory>"
            + new File(work, "data").getPath() + "</dataDirectory></bootstrap></instance></root>").getBytes("UTF-8"));
        // The override is the only config URL; it moves the repository and the data directory into
        // work.
        System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
        try {
            // A session is set before the request is processed.
            SessionAccess.set(new Session("1"));
            Request rq = new Request("FinishWizard");
            rq.put("TransactionId", "1");
            rq.put("WizardId", "myFirstWizard");
            Response response = new Processor().process(rq);
            // A type of "response" means the request was recognised. On failure, the response's
            // text is the assertion message.
            assertEquals(response.toString(), "response", response.getType());
        } finally {
            // Removed even when processing or the assertion fails.
            FileUtils.deleteRecursively(work);
        }
    }
}
