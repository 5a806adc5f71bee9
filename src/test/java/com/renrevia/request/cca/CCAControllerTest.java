package com.renrevia.request.cca;

import static org.junit.Assert.assertTrue;

import com.renrevia.request.RequestContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * How config cca resolves the handler of a CCA sub request (CCASubType): a CRM system with no
 * definedHandler of its own gets the one of the defaultHandler's properties.
 */
public class CCAControllerTest {

    /** A sub handler named in the properties of a handler configuration. */
    public static class Lookup implements CCASolutionHandler {
        public RequestContext handle(RequestContext rc) { return rc; }
        public void init(String url, String name, String passwd, Properties properties) { }
        public RequestContext handleAddSolution(RequestContext rc) { return rc; }
        public void handleRemoveSolution(RequestContext rc) { }
    }

    @Test
    public void aSubHandlerComesFromTheDefaultHandlerWhenNoSystemIsDefined() throws Exception {
        Properties props = new Properties();
        props.setProperty("lookup", Lookup.class.getName());
        Map cca = new HashMap();
        cca.put("defaultHandler", new CCASolutionHandlerConfig("http://127.0.0.1:8283", "user", "password", null, null, props));
        new CCAController().get(cca);
        assertTrue(CCAController.getSubHandler("CRMOD", "lookup") instanceof Lookup);
    }
}
