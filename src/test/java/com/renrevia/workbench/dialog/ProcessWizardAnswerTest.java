package com.renrevia.workbench.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.request.Request;
import com.renrevia.request.RequestProcessorException;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example rule "Printer setup" answers with the process wizard printer_setup (a "Process
 * Wizard" plugin answer), and the wizard's finish goes to WizardHandler; repository and data of
 * the test's own.
 */
public class ProcessWizardAnswerTest {

    private static File work;

    @BeforeClass
    public static void ownData() throws Exception {
        ExampleInstallation.use();
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        work = new File(tmp.getParentFile(), tmp.getName() + "-wizard-" + System.nanoTime());
        work.mkdirs();
        File override = new File(work, "override.xml");
        Files.write(override.toPath(), ("<root><repository><location>" + new File(work, "svn").getPath()
            + "</location></repository><instance name=\"default\"><bootstrap><dataDirectory>"
            + new File(work, "data").getPath() + "</dataDirectory></bootstrap></instance></root>").getBytes("UTF-8"));
        System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
        SessionAccess.set(new Session("1"));
    }

    @AfterClass
    public static void removeData() {
        if (work != null)
            FileUtils.deleteRecursively(work);
    }

    @Test
    public void aPrinterQuestionIsAnsweredWithTheWizardsSteps() throws Exception {
        Request rq = new Request("AnswerQuestion");
        rq.put("Question", "Can you help me set up my new printer?");
        rq.put("TransactionId", "0");
        String xml = new Processor().process(rq).toString();
        assertTrue(xml, xml.contains("<wizard id=\"printer_setup\""));
        assertTrue(xml, xml.contains("first_step=\"1A\""));
        assertTrue(xml, xml.contains("<field id=\"model\" type=\"text\" description=\"Printer model\"/>"));
    }

    @Test
    public void finishingTheWizardIsHandledByWizardHandler() throws Exception {
        Request rq = new Request("FinishWizard");
        rq.put("TransactionId", "1");
        rq.put("WizardId", "printer_setup");
        rq.setUserAgentRequestParameter("_fv_1A.model", "Acme LaserJet 5");
        String xml = new Processor().process(rq).toString();
        assertFalse(xml, xml.contains("type=\"error\""));
        // without the wizard's id the handler refuses the finish
        Request noId = new Request("FinishWizard");
        noId.put("TransactionId", "2");
        try {
            new Processor().process(noId);
            fail("a finish without WizardId went through");
        } catch (RequestProcessorException ex) {
            Throwable cause = ex;
            while (cause.getCause() != null)
                cause = cause.getCause();
            assertTrue(cause.toString(), cause.getMessage().contains(WizardHandler.NO_WIZARD_ID));
        }
    }
}
