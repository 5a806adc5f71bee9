/*
 * Maps a config entry to its name: get casts the value to Map and returns its "name" entry as a
 * String, or null when the value is null.
 */
package com.renrevia.prep.pdf;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;

public class PDFTitleCandidateController implements Controller {

    /**
     * @see com.renrevia.config.Controller#get(java.lang.Object)
     */
    @Override
    public Object get(Object value) throws ConfigControllerException {

        String name = null;
        Map config = (Map)value;
        if(config == null) {
            return null;
        }
        name=(String)config.get("name");
        
        return name;
    }
}
