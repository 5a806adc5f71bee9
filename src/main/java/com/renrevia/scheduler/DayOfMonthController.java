/*
 * Turns a configuration Map into a DayOfMonth by reading the Boolean entries "first", "fifteenth"
 * and "last" through the inherited returnBoolean.
 */
package com.renrevia.scheduler;

import com.renrevia.config.AbstractController;
import com.renrevia.config.ConfigControllerException;

import java.util.Map;

public class DayOfMonthController extends AbstractController {

    static {
        new String("$Id: DayOfMonthController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    @Override
    public Object get(Object obj) throws ConfigControllerException {
        // The Map cast sits before the try, so a non-Map argument throws ClassCastException
        // unwrapped.
        Map dayOfMonth = (Map) obj;
        DayOfMonth dom = new DayOfMonth();
        boolean bool = false;
        // A non-Boolean value fails its cast here and is rethrown as ConfigControllerException.
        try {
            bool = returnBoolean((Boolean) dayOfMonth.get("first"));
            dom.setFirst(bool);
            bool = returnBoolean((Boolean) dayOfMonth.get("fifteenth"));
            dom.setFifteenth(bool);
            bool = returnBoolean((Boolean) dayOfMonth.get("last"));
            dom.setLast(bool);
            return dom;
        } catch (Exception e) {
            throw new ConfigControllerException(e);
        }
    }
}
