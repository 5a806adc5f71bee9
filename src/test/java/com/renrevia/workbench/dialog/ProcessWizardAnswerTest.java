/*
 * Boots the example installation but points its repository and data directory at a fresh folder
 * through an override config. It then sends AnswerQuestion and FinishWizard requests through the
 * request Processor and inspects the XML they return. Two further tests work on the wizard model
 * directly: one writes and reloads a wizard file, and one collects fields from steps that link to
 * each other in a cycle. The setup and session are static and shared by all tests, and the folder
 * is removed once they have run.
 */
package com.renrevia.workbench.dialog;

import static org.junit.Assert.assertEquals;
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
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example rule "Printer setup" answers with the process wizard printer_setup (a "Process
 * Wizard" plugin answer), and the wizard's finish goes to WizardHandler; repository and data of
 * the test's own.
 */
public class ProcessWizardAnswerTest {

    /**
     * Root of the test's own repository and data; it stays null if setup fails before it is set,
     * which the cleanup checks.
     */
    private static File work;

    @BeforeClass
    public static void ownData() throws Exception {
        ExampleInstallation.use();
        // The work folder sits beside the canonical temp directory, and nanoTime in its name keeps
        // separate runs apart.
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        work = new File(tmp.getParentFile(), tmp.getName() + "-wizard-" + System.nanoTime());
        work.mkdirs();
        File override = new File(work, "override.xml");
        // The override puts an svn repository and the default instance's data directory inside the
        // work folder.
        Files.write(override.toPath(), ("<root><repository><location>" + new File(work, "svn").getPath()
            + "</location></repository><instance name=\"default\"><bootstrap><dataDirectory>"
            + new File(work, "data").getPath() + "</dataDirectory></bootstrap></instance></root>").getBytes("UTF-8"));
        // Set only after the override file exists, as a file URL in the config system property.
        System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
        // Registers a session for the requests processed below.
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
        // The reply must name the wizard, its first step 1A and the model text field of that step.
        assertTrue(xml, xml.contains("<wizard id=\"printer_setup\""));
        assertTrue(xml, xml.contains("first_step=\"1A\""));
        assertTrue(xml, xml.contains("<field id=\"model\" type=\"text\" description=\"Printer model\"/>"));
    }

    @Test
    public void finishingTheWizardIsHandledByWizardHandler() throws Exception {
        Request rq = new Request("FinishWizard");
        rq.put("TransactionId", "1");
        rq.put("WizardId", "printer_setup");
        // The field value goes in as a user-agent parameter whose name joins the step id and the
        // field id after _fv_.
        rq.setUserAgentRequestParameter("_fv_1A.model", "Acme LaserJet 5");
        String xml = new Processor().process(rq).toString();
        // Success is judged only by the absence of an error-typed element in the reply.
        assertFalse(xml, xml.contains("type=\"error\""));
        // without the wizard's id the handler refuses the finish
        Request noId = new Request("FinishWizard");
        noId.put("TransactionId", "2");
        try {
            new Processor().process(noId);
            fail("a finish without WizardId went through");
        } catch (RequestProcessorException ex) {
            // The handler's message may be wrapped several times, so the loop walks to the
            // innermost cause before checking it.
            Throwable cause = ex;
            while (cause.getCause() != null)
                cause = cause.getCause();
            assertTrue(cause.toString(), cause.getMessage().contains(WizardHandler.NO_WIZARD_ID));
        }
    }

    @Test
    public void anOptionValueWithAnAmpersandSurvivesSaveAndLoad() throws Exception {
        // The ampersand in both the option value and the condition value must be escaped on write
        // and restored on load.
        List options = Arrays.asList(new FieldOption("Tom & Jerry", "Cartoon", false));
        List fields = Arrays.asList(new Field("show", "select", false, "Show", options));
        List conditions = Arrays.asList(new Condition("1A.show", Condition.OP_EQUAL, "Tom & Jerry"));
        List steps = new ArrayList();
        steps.add(new Step("1A", "u1", "First", fields, Arrays.asList(new Transition("2A", conditions))));
        // The target step has no fields and no transitions, given as null.
        steps.add(new Step("2A", "u2", "Second", null, null));
        File file = new File(work, "cartoons.xml");
        // The file is written as UTF-8 and closed before loading, so the reader sees the whole
        // document.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        ProcessWizard.writeWizard(new ProcessWizard("cartoons", "1.1", "Cartoons", "", steps, "1A", null, null),
            out, "", false, true, null);
        out.close();
        Step first = ProcessWizard.loadWizard(file).getStep("1A");
        assertEquals("Tom & Jerry", ((FieldOption)first.getField("show").getOptionsList().get(0)).getValue());
        Transition transition = (Transition)first.getTransitionsList().get(0);
        assertEquals("Tom & Jerry", ((Condition)transition.getConditionsList().get(0)).getValue());
    }

    @Test
    public void stepsThatLoopBackStillListTheirFields() throws Exception {
        Step first = new Step("1A", "u1", "First", Arrays.asList(new Field("name", "text", false, "Name", null)), null);
        Step second = new Step("2A", "u2", "Second", null, null);
        // Each step now names the other as a from-step, so collecting from second reaches first
        // and then second again.
        first.addFromStep(second);
        second.addFromStep(first);
        Set fieldNames = new HashSet();
        ConditionsTable.addFieldsForFromSteps(second, fieldNames);
        // Only 1A.name is collected, because field names carry their step id and second adds no
        // fields of its own.
        assertEquals(new HashSet(Arrays.asList("1A.name")), fieldNames);
        // A step outside the cycle is not an ancestor of second, and the check still ends despite
        // the loop.
        assertFalse(second.isDescendentOf(new Step("3A", "u3", "Third", null, null)));
    }
}
