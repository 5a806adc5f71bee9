package com.renrevia.dictionary.intents.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.IMAnswer;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.userdata.IsolatedInstance;
import com.sun.net.httpserver.HttpServer;

import infomanager.standin.IMStandInServer;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * IMSynchTask's synchronisation: it logs in through the AAS as the example's user IM_SYNCH,
 * and the IM answer of the example dictionary ("IM password answer", never loaded) gets the
 * content of its IM record (IM stand-in on 127.0.0.1:8226) and the record's modification time.
 * The instance runs on data of its own (IsolatedInstance), so the answer is read from a
 * repository seeded from example/dictionary now, not from what earlier runs left in
 * example/development/content, and the synced answer is not saved there.
 */
public class IMSynchTaskTest {

    @After
    public void removeData() {
        IsolatedInstance.remove();
    }

    @Test
    public void synchLoadsAnIMAnswerFromIM() throws Exception {
        IsolatedInstance.boot();
        File example = ExampleInstallation.use();
        HttpServer im = IMStandInServer.start(8226, new File(example.getParentFile(), "stubs/infomanager/standin/imdata.xml"));
        ArchExecution context = ArchExecution.context();
        // The previous mode is kept and restored in finally, so later tests run in the mode they
        // started with.
        ExecutionMode mode = context.setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
        try {
            new IMSynchTask().synch();
            assertEquals("IM_SYNCH", context.getUser().getUserId());

            // Stays null when no IM answer carries this IM id, which assertNotNull then reports.
            // If several do, the last one found is kept.
            IMAnswer synced = null;
            for (Iterator it = Execution.context().intents().getAnswers(); it.hasNext();) {
                GenericAnswer a = (GenericAnswer) it.next();
                if (a instanceof IMAnswer && "0010004f42dd84011a5e8a7511007f91".equals(((IMAnswer) a).getIMId()))
                    synced = (IMAnswer) a;
            }
            assertNotNull(synced);
            // The record's modification time in milliseconds since the epoch, compared exactly.
            assertEquals(1354492800000L, synced.getIMLastModified().getTime());
            // Only the first content element map is read. Its "text" element holds the answer
            // text.
            Map text = (Map) synced.getContentElements().values().iterator().next();
            String value = ((com.renrevia.dictionary.intents.ContentElement) text.get("text")).getValue();
            assertTrue(value, value.startsWith("Choose Forgot password on the sign-in page"));
        } finally {
            context.setExecutionMode(mode);
            // Stops without a delay so port 8226 is free again for the next run.
            im.stop(0);
        }
    }
}
