/*
 * Passes a request type name and a plain map to RequestConfigurationController.get and checks the
 * RequestConfiguration it returns. The map holds a handler list and an optional
 * requiresAuthentication flag. Handlers must come back as the same objects, in list order.
 * Authentication must be off when the flag is absent. Each value without a usable handler list
 * must raise ConfigControllerException.
 */
package com.renrevia.infra.requestprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.config.ConfigControllerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The handler chain of a request type as the config builds it (requestprocessor.requests[type]).
 */
public class RequestConfigurationControllerTest
{
    private final RequestConfigurationController controller = new RequestConfigurationController();

    /**
     * Builds the map shape the controller reads. A null auth leaves the key out entirely, so the
     * default is exercised rather than an explicit false.
     */
    private static Map chain(List handlers, Boolean auth) {
        Map m = new HashMap();
        m.put("handlers", handlers);
        if (auth != null) m.put("requiresAuthentication", auth);
        return m;
    }

    @Test
    public void handlersKeepTheirOrderAndAuthenticationDefaultsOff() throws Exception {
        List handlers = Arrays.asList(new Object[] {new Object(), new Object()});
        RequestConfiguration rc = (RequestConfiguration) controller.get("AnswerQuestion", chain(handlers, null));
        assertEquals("AnswerQuestion", rc.getName());
        assertSame(handlers.get(0), rc.getHandlers().get(0));
        assertSame(handlers.get(1), rc.getHandlers().get(1));
        assertFalse(rc.requiresAuthentication());
        rc = (RequestConfiguration) controller.get("Admin", chain(handlers, Boolean.TRUE));
        assertTrue(rc.requiresAuthentication());
    }

    @Test
    public void aChainNeedsHandlers() {
        // Four inputs that must be refused: null, a map whose handlers are null, an empty handler
        // list even with the flag given, and a value that is not a map. fail runs only if get
        // returns normally.
        Object[] bad = {null, chain(null, null), chain(new ArrayList(), Boolean.FALSE), "not a map"};
        for (int i = 0; i < bad.length; i++) {
            try {
                controller.get("RateQuestion", bad[i]);
                fail("accepted " + bad[i]);
            } catch (ConfigControllerException expected) {
            }
        }
    }
}
