/*
 * After booting the example installation, the test starts the IM and CRMOD servers on ports 8226
 * and 8283 and sends an add request and then a remove request through Processor. Each request goes
 * through Processor.process(request, true, false), the call a gateway makes. The add must report
 * linkUnlinkResult "[success]" and leave exactly one linked answer for the case. The remove uses
 * that link's key and must leave none. The servers are stopped in finally.
 */
package com.renrevia.request.cca;

import static org.junit.Assert.assertEquals;

import com.crmondemand.standin.CRMODStandInServer;
import com.renrevia.crm.vo.CaseAnswerLinkInfo;
import com.renrevia.crmod.ssp.tools.gateway.CRMGatewayFactory;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.request.Request;
import com.renrevia.request.Response;
import com.sun.net.httpserver.HttpServer;

import infomanager.standin.IMStandInServer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * CCA requests the way a gateway hands them to the request processor (request types
 * CCAAddSolution and CCARemoveSolution of config requestprocessor.requests, handler CCAHandler,
 * CRM system from config cca): the example installation links an answer to a CRM On Demand case
 * and unlinks it, against the IM (8226) and CRMOD (8283) stand-ins.
 */
public class CCAGatewayRequestTest {

    /**
     * TransactionId is written into the caller's own map before the Request is built from it.
     */
    private static Response send(String type, Map params) throws Exception {
        params.put("TransactionId", "1");
        Request request = new Request(type, params);
        // User host and address are set on the request itself, not taken from params.
        request.setUserHost("localhost");
        request.setUserAddress("127.0.0.1");
        return new Processor().process(request, true, false);
    }

    @Test
    public void addThenRemoveSolutionLink() throws Exception {
        File example = ExampleInstallation.use();
        // Data files are resolved against the example folder's parent, not the working directory.
        HttpServer im = IMStandInServer.start(8226, new File(example.getParentFile(), "stubs/infomanager/standin/imdata.xml"));
        HttpServer crmod = CRMODStandInServer.start(8283, new File(example.getParentFile(), "stubs/com/crmondemand/standin/crmod.xml"));
        try {
            // LinkedHashMap keeps the parameters in insertion order.
            Map add = new LinkedHashMap();
            add.put("ui_mode", "add_solution");
            add.put("CCASRKey", "1-1002");
            add.put("isClickLinked", "true");
            add.put("DocURL", "http://127.0.0.1:8226/content/N1113");
            add.put("DocTitle", "How do I reset the Widget Pro?");
            add.put("DocumentID", "N1113");
            add.put("CCAAnswerSolutionsList", "N1113");
            // The add's outcome is read from the response field linkUnlinkResult.
            assertEquals("[success]", send("CCAAddSolution", add).get("linkUnlinkResult"));
            CaseAnswerLinkInfo[] linked = CRMGatewayFactory.getInstance().createGateway("CRMOD").getLinkedAnswers("1-1002");
            assertEquals(1, linked.length);
            assertEquals("N1113", linked[0].getIMDocId());

            Map remove = new LinkedHashMap();
            remove.put("ui_mode", "remove_solution");
            remove.put("CCASRKey", "1-1002");
            remove.put("CCAIMIDList", "N1113;");
            // The key of the single link created above, followed by the ';' terminator.
            remove.put("CCACheckedAnswersList", linked[0].getKey() + ";");
            send("CCARemoveSolution", remove);
            // A new gateway is asked again after the remove, and no link may remain.
            assertEquals(0, CRMGatewayFactory.getInstance().createGateway("CRMOD").getLinkedAnswers("1-1002").length);
        } finally {
            im.stop(0);
            crmod.stop(0);
        }
    }
}
