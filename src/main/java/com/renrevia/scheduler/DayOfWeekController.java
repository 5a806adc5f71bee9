/*
 * Builds a DayOfWeek from a configuration Map. It reads the Boolean entries "monday" through
 * "sunday" with the inherited returnBoolean and sets the matching flag for each.
 */
package com.renrevia.scheduler;

import com.renrevia.config.AbstractController;
import com.renrevia.config.ConfigControllerException;

import java.util.Map;

public class DayOfWeekController extends AbstractController {

    static {
        new String("$Id: DayOfWeekController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    @Override
    public Object get(Object obj) throws ConfigControllerException {
        // The Map cast sits outside the try, so a non-Map argument throws ClassCastException
        // unwrapped.
        Map dayOfWeek = (Map) obj;
        DayOfWeek dow = new DayOfWeek();
        boolean bool = false;
        // A non-Boolean value fails its cast here and, like any exception from returnBoolean, is
        // rethrown as ConfigControllerException.
        try {
            bool = returnBoolean((Boolean) dayOfWeek.get("monday"));
            dow.setMonday(bool);
            bool = returnBoolean((Boolean) dayOfWeek.get("tuesday"));
            dow.setTuesday(bool);
            bool = returnBoolean((Boolean) dayOfWeek.get("wednesday"));
            dow.setWednesday(bool);
            bool = returnBoolean((Boolean) dayOfWeek.get("thursday"));
            dow.setThursday(bool);
            bool = returnBoolean((Boolean) dayOfWeek.get("friday"));
            dow.setFriday(bool);
            bool = returnBoolean((Boolean) dayOfWeek.get("saturday"));
            dow.setSaturday(bool);
            bool = returnBoolean((Boolean) dayOfWeek.get("sunday"));
            dow.setSunday(bool);
            return dow;
        } catch (Exception e) {
            throw new ConfigControllerException(e);
        }
    }
}
