/*
 * Builds a Month from a configuration Map. The Boolean entries "first" to "fourth" and "last" set
 * the occurrence flags through returnBoolean, and "dayofweek" must already hold a DayOfWeek
 * object.
 */
package com.renrevia.scheduler;

import com.renrevia.config.AbstractController;
import com.renrevia.config.ConfigControllerException;

import java.util.Map;

public class MonthController extends AbstractController {

    static {
        new String("$Id: MonthController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    @Override
    public Object get(Object obj) throws ConfigControllerException {
        // A non-Map argument fails here, before the try, and so is not wrapped.
        Map month = (Map) obj;
        Month mnth = new Month();
        DayOfWeek dow = null;
        boolean bool = false;
        try {
            bool = returnBoolean((Boolean) month.get("first"));
            mnth.setFirstOccurrence(bool);
            bool = returnBoolean((Boolean) month.get("second"));
            mnth.setSecondOccurrence(bool);
            bool = returnBoolean((Boolean) month.get("third"));
            mnth.setThirdOccurrence(bool);
            bool = returnBoolean((Boolean) month.get("fourth"));
            mnth.setFourthOccurrence(bool);
            bool = returnBoolean((Boolean) month.get("last"));
            mnth.setLastOccurrence(bool);
            dow = (DayOfWeek) month.get("dayofweek");

            // A missing entry becomes a DayOfWeek with no day set, with which
            // Month.getActiveDayOfWeek throws SchedulerRuntimeException, so such a Month fails
            // when its next run is computed.
            if (dow == null) {
                dow = new DayOfWeek();
            }
            mnth.setDayOfWeek(dow);
            return mnth;
        } catch (Exception e) {
            throw new ConfigControllerException(e);
        }
    }
}
