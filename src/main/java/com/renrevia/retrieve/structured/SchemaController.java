/*
 * Turns a configuration value into a Schema. The value must be a Map, and its "table" entry
 * becomes the schema's data; a missing entry gives a schema that reports no tables.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;

public class SchemaController
    implements Controller
{

    static
    {
        new String("$Id: SchemaController.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    public Object get(Object value)
        throws ConfigControllerException
    {
        Map map = (Map)value;
        return new Schema((Map)map.get("table"));
    }
}
