/*
 * Turns one configuration entry, keyed by id, into a CharacterEncoding. The id "auto", in any
 * case, maps to CE_AUTO, an id that decode already resolves is reused, and any other id is
 * registered with the entry's "alias" list. Any Throwable is wrapped in ConfigControllerException
 * with the value.
 */
package com.renrevia.content;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.List;
import java.util.Map;

public class CharacterEncodingController extends AggregateIdAwareController implements IContentLogConstants, IContentConfigConstants {
    static {
        new String("$Id: CharacterEncodingController.java 42649 2012-06-18 16:26:55Z dev@corp.example $");
    }

    private static final String NAME = "name";

    private static final String ALIAS = "alias";

    public Object get(String id, Object value) throws ConfigControllerException {
        CharacterEncoding config = null;

        try {
            if (id == null || value == null) {
                throw new IncompleteConfigurationException("NULL_VALUE");
            }
			
			if (id.equalsIgnoreCase("auto")) {
			    config = CharacterEncoding.CE_AUTO;
			} else {
                config = CharacterEncoding.decode(id);
	            // Registering only when decode finds nothing keeps a repeated id from being added
	            // twice. On this path the entry needs an "alias" List, because toArray is called
	            // on it.
	            if (config == null) {
                    Map map = (Map) value;
                    List aliases = (List) map.get(ALIAS);
                    config = CharacterEncoding.add(id, (String[]) aliases.toArray(new String[0]));
                }
            }
            return config;
        } catch (Throwable ex) {
            throw new ConfigControllerException(value, ex);
        }
    }
}
