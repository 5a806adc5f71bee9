/*
 * Builds a SimpleFileFilter from a configuration map whose five optional keys each hold a list of
 * precompiled Pattern objects. get reads each list, turns the non-empty ones into arrays and
 * passes each to its matching setter. Absent or empty lists leave the filter's field null, which
 * the filter treats as no restriction. Any failure, including a null value or a wrong element
 * type, is wrapped in ConfigControllerException.
 */
package com.renrevia.content.file;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SimpleFileFilterController implements Controller, ILogConstants,
        IConfigConstants {
    static {
        new String("$Id: SimpleFileFilterController.java 42649 2012-06-18 16:26:55Z dev1@mail.example $"); //$NON-NLS-1$
    }

    /**
     * 
     * @throws ConfigControllerException
     * 
     * @see com.renrevia.config.Controller#get(java.lang.Object)
     */
    public Object get(Object value) throws ConfigControllerException {
        SimpleFileFilter rc = null;

        try {
            if (value == null) {
                // A null value is rejected here rather than yielding an unconfigured filter; the
                // catch below wraps this exception.
                throw new IncompleteConfigurationException("NULL_VALUE"); //$NON-NLS-1$
            }
            
            // the value is a map of lists of precompiled patterns
            Map filterConfig = (Map)value;
            List acceptPatterns = null;
            List rejectPatterns = null;
            List processDirectoryPatterns = null;
            List processFilePatterns = null;
            List recursePatterns = null;
            
            // A missing key gives null, while a value that is not a List fails the cast with
            // ClassCastException, which is wrapped below.
            acceptPatterns = (List) filterConfig.get("acceptPattern");
            rejectPatterns = (List) filterConfig.get("rejectPattern");
            processDirectoryPatterns = (List) filterConfig
                    .get("processDirectoryPattern");
            processFilePatterns = (List) filterConfig
                    .get("processFilePattern");
            recursePatterns = (List) filterConfig.get("recursePattern");
            
            rc = new SimpleFileFilter();

              
            // The size check keeps an empty list from setting a zero-length array; check in
            // SimpleFileFilter would treat such an array as matching anyway.
            if (acceptPatterns != null && acceptPatterns.size() > 0) {
                // toArray into a Pattern array throws ArrayStoreException if any element is not a
                // Pattern, for example a plain String.
                rc.setAcceptPatterns((Pattern[]) acceptPatterns
                        .toArray(new Pattern[0]));
            }
            
            if (rejectPatterns != null && rejectPatterns.size() > 0) {
                rc.setRejectPatterns((Pattern[]) rejectPatterns
                        .toArray(new Pattern[0]));
            }
            
            if (processDirectoryPatterns != null
                    && processDirectoryPatterns.size() > 0) {
                rc.setProcessDirectoryPatterns((Pattern[]) processDirectoryPatterns
                        .toArray(new Pattern[0]));
            }
            
            if (processFilePatterns != null
                    && processFilePatterns.size() > 0) {
                rc.setProcessFilePatterns((Pattern[]) processFilePatterns
                        .toArray(new Pattern[0]));
            }
            
            if (recursePatterns != null && recursePatterns.size() > 0) {
                rc.setRecursePatterns((Pattern[]) recursePatterns
                        .toArray(new Pattern[0]));
            }
        }
        catch (Exception ex) {
            throw new ConfigControllerException(value, ex);
        }

        return rc;
    }
}
