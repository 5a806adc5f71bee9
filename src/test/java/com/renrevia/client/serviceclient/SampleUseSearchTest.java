/*
 * Runs the question path end to end. It selects the example installation and starts an
 * IMStandInServer on a free port with the installation's imdata.xml. A client logs in, and its
 * search request shows the initial screen before a question is asked. The answer's value must
 * contain the word password.
 */
package com.renrevia.client.serviceclient;

import static org.junit.Assert.assertTrue;

import com.renrevia.client.serviceclient.request.IQSearchRequest;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.search.util.GIML;
import com.sun.net.httpserver.HttpServer;

import infomanager.standin.IMStandInServer;

import java.io.File;

import org.junit.Test;

/**
 * SampleUse's path: a service client logged in against the IM stand-in asks a question of the
 * example installation and gets the dictionary's answer back.
 */
public class SampleUseSearchTest {

    @Test
    public void asksAQuestion() throws Exception {
        File example = ExampleInstallation.use();
        // The stub data is found next to the example directory, not relative to the working
        // directory.
        HttpServer im = IMStandInServer.start(0, new File(example.getParentFile(), "stubs/infomanager/standin/imdata.xml"));
        try {
            String url = "http://127.0.0.1:" + im.getAddress().getPort() + "/WebObjects/imws.woa/ws/RequestProcessor";
            IQServiceClient client = IQServiceClientManager.connect("user", "password", null, "REP", url, null, true);
            assertTrue(client.getEWR().toString(), client.isValid());
            IQSearchRequest search = client.getSearchRequest();
            // Called first on the same request object, its result unused, before the question.
            search.initialScreen();
            GIML g = search.askQuestion("How do I reset my password?", true);
            assertTrue(g.value, g.value.indexOf("password") >= 0);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            im.stop(0);
        }
    }
}
