package com.renrevia.workbench;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.workbench.dialog.ProcessWizardEditor;
import com.renrevia.workbench.language.ontology.OntologyViewer;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The desktop mains hand the boot context to the Swing event thread (the event thread inherits
 * none), as Launcher.main does: the editor's Save and the viewer's panels read it there.
 * Headless, the mains build no frame; the event thread must hold the boot context all the same.
 */
public class MainContextHandoverTest {

    @Test
    public void mainsLeaveTheBootContextOnTheEventThread() throws Exception {
        ExampleInstallation.use();
        ProcessWizardEditor.main(new String[0]);
        assertNotNull(ArchExecution.context());
        // The event thread must hold the very same context object, not merely some context.
        assertSame(ArchExecution.context(), eventThreadContext());

        // Clearing the event thread's context first means the next check shows that
        // OntologyViewer.main hands the context over itself, rather than it being left from the
        // editor's main.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { ArchExecution.resetContext(); } });
        OntologyViewer.main(new String[0]);
        assertSame(ArchExecution.context(), eventThreadContext());
    }

    private static ArchExecution eventThreadContext() throws Exception {
        // A one-element array carries the value out of the Runnable. invokeAndWait returns only
        // after run has finished, so the read that follows sees the value.
        final ArchExecution[] context = new ArchExecution[1];
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { context[0] = ArchExecution.context(); } });
        return context[0];
    }
}
