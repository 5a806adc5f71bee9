/*
 * Reads the map of macro bodies under the configuration key "iml.macro" and turns a named body
 * into a parsed expression, passing along the call's arguments and the expand flag.
 */
package com.renrevia.match.expression;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.util.List;
import java.util.Map;

public class Macros {
    Map macros;

    public Macros(Map macros) {
        this.macros = macros;
    }

    public static Macros get() throws IMLParseException {
        try {
            return new Macros((Map) Execution.context().config().get(new Key("iml.macro")));
        } catch (ConfigException e) {
            throw new IMLParseException(e);
        }
    }

    /**
     * An unknown name throws instead of returning null; a known name's body must be a String, and
     * it is parsed again on every call.
     */
    public IMLExpression expand(String name, List args, boolean expand) throws IMLParseException {
        if (!macros.containsKey(name)) {
            throw new IMLParseException("Unknown macro: " + name);
        }
        return IMLExpression.fromString((String) macros.get(name), args, expand);
    }
    
    @Override
    public String toString() {
    	return macros.toString();
    }
    
    public static void main(String args[]) throws Exception {
    	System.out.println(Macros.get().toString());
    }

}
