package com.renrevia.match.vil;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The VILFactory has the methods used to parse and access the VIL expression classes required in order to construct the context-expression tree.
 */
public class VILFactory {

    /** A Map containing valid VILExpression names and the associated classes that implement those names */
    private static Map _registeredTypes = null;

    static {
        // Registration happens once, when the class loads; any failure is logged and leaves no
        // types registered, or only some of them.
        try {
            Key vilExpressionsKey = new Key("vil.expression");
            // A missing config entry gives a null map, and the loop then throws
            // NullPointerException, which the catch logs.
            Map map = (Map) Execution.context().config().get(vilExpressionsKey);

            for (Iterator it = map.keySet().iterator(); it.hasNext();) {
                String expressionName = (String) it.next();
                String classname = (String) map.get(expressionName);
                // One class that cannot be found stops the loop, so entries after it are not
                // registered.
                registerType(expressionName, classname);
            }
        } catch (Exception e) {
            Execution.context().log().event(0, "VIL_ERROR_REGISTERING_CLASSES");
        }
    }

    /**
     * This is the way to create instances of the VIL objects. The factory will ensure that the correct class is instantiated based on the registered types.
     * 
     * @param name
     *            The name of the expression to instantiate. If an expression has not been registered under this name, an exception is thrown.
     * 
     * @return A VILExpression object of the correct type based on the given name. This is the actual object that can be evaluated.
     * 
     * @throws VILException
     */
    public static VILExpression getInstance(String name) throws VILException {
        try {
            // With nothing registered, this throws; the catch below wraps it as INVALIDEXPRESSION1
            // in place of this message.
            if (_registeredTypes == null) {
                throw new VILException("NOVILEXPRESSIONREGISTERED1", name);
            }

            // Names are normalised the same way as at registration, so "STRING" finds the "string"
            // entry.
            name = VILExpression.cleanString(name);

            // An unknown name gives null here, and the NullPointerException on the next line
            // surfaces as INVALIDEXPRESSION1.
            Class thisClass = (Class) _registeredTypes.get(name);

            // Each call makes a fresh instance through the no-argument constructor, so each
            // instance gets its own defaults.
            VILExpression exp = (VILExpression) thisClass.newInstance();

            // The stored name is the normalised lookup name, not the caller's spelling.
            exp.setName(name);
            return exp;

        } catch (Exception exc) {
            throw new VILException("INVALIDEXPRESSION1",name, exc);
        }
    }

    /**
     * Registers a class as a valid VIL expression type.
     * 
     * @param typeName
     *            The name of the type. Must be unique within the registrations
     * @param className
     *            The fully qualified name of the class that implements the piece.
     * @throws ClassNotFoundException
     *             if the class associated with <i>className</i> doesn't exist in the class path
     */
    public static void registerType(String typeName, String className) throws ClassNotFoundException {
        // This checks to ensure the type is valid. If not, exception is thrown.
        Class classObj = Class.forName(className);

        if (_registeredTypes == null) {
            // The map is created lazily and without synchronisation, and uniqueness is not
            // enforced, because a repeated name replaces the earlier class.
            _registeredTypes = new HashMap();
        }

        Execution.context().log().event(2, "VIL_REGISTERING_CLASS_NOTICE", typeName, className, null);

        // Store the class under the trimmed, lower case version of the passed
		// name
        typeName = VILExpression.cleanString(typeName);
        _registeredTypes.put(typeName, classObj);
    }

    /**
     * Gets an array of strings containing the registered types of VIL expressions. This simply returns the Map keySet().toArray() when successful.
     * 
     * @return An array of type names, or NULL if no types have been registered as yet.
     */
    public static Object[] types() {
        if (_registeredTypes == null)
            return null;
        else
            return _registeredTypes.keySet().toArray();
    }
}
