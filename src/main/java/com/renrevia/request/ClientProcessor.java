package com.renrevia.request;

import com.renrevia.infra.Execution;
import com.renrevia.util.ewr.ErrorTypeEnum;
import com.renrevia.util.ito.IQResponseITO;
import com.renrevia.util.ito.IQResponseITOImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Makes the service call of a request in this VM: the service class is looked up by its simple
 * name among the IM services (com.renrevia.im.services) and the search services
 * (com.renrevia.search.impl, implementation class "&lt;name&gt;Impl"), created with its
 * no-argument constructor, and the public method of that name taking as many parameters as the
 * request has is called with the parameter texts converted to its parameter types. A String
 * result is the response; another result is written with its toXml() method if it has one.
 * Failures are added to the error report of the execution and answered with the error response.
 */
public class ClientProcessor
{
    /**
     * Pairs of package prefix and class-name suffix, tried in order; the first package that has
     * the class wins.
     */
    private static final String[][] SERVICE_PACKAGES = {
        {"com.renrevia.im.services.", ""},
        {"com.renrevia.search.impl.", "Impl"},
    };

    public String processRequest(RequestMethodWrapper methodWrapper) {
        String serviceClass = methodWrapper.getServiceClass();
        try {
            Object service = newService(serviceClass);
            if (service == null)
                return error("service.not.found", serviceClass);
            List<IQRequestParam> params = methodWrapper.getParams();
            Method method = findMethod(service.getClass(), methodWrapper.getMethodName(), params.size());
            if (method == null)
                return error("service.method.not.found", serviceClass + "." + methodWrapper.getMethodName());
            Class[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++)
                args[i] = convert(params.get(i).getParamValue(), types[i]);
            return toResponse(method.invoke(service, args));
        } catch (InvocationTargetException e) {
            // The service's own exception is reported, not the reflection wrapper.
            e.getCause().printStackTrace();
            return error("service.call.failed", String.valueOf(e.getCause()));
        } catch (Exception e) {
            e.printStackTrace();
            return error("service.call.failed", String.valueOf(e));
        }
    }

    private static Object newService(String name) throws Exception {
        // A name with a dot is refused, so the lookup stays within the listed packages.
        if (name == null || name.indexOf('.') != -1)
            return null;
        for (int i = 0; i < SERVICE_PACKAGES.length; i++) {
            try {
                Class cl = Class.forName(SERVICE_PACKAGES[i][0] + name + SERVICE_PACKAGES[i][1]);
                // Only a missing class moves on to the next package; a constructor that is
                // missing, not accessible or failing throws to processRequest.
                return cl.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }

    private static Method findMethod(Class cl, String name, int count) {
        Method[] methods = cl.getMethods();
        for (int i = 0; i < methods.length; i++) {
            // Only name and parameter count are compared, not types; methods declared by Object
            // are never matched.
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == count
                && methods[i].getDeclaringClass() != Object.class)
                return methods[i];
        }
        return null;
    }

    static Object convert(String value, Class type) {
        // A null value stays null, and invoke then fails for a primitive parameter.
        if (type == String.class || value == null)
            return value;
        String v = value.trim();
        // Unparsable numbers throw NumberFormatException up to processRequest; Boolean.valueOf
        // gives false for any text but "true", in any case.
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(v);
        if (type == long.class || type == Long.class)
            return Long.valueOf(v);
        if (type == boolean.class || type == Boolean.class)
            return Boolean.valueOf(v);
        if (type == double.class || type == Double.class)
            return Double.valueOf(v);
        // The text must equal the constant's name exactly, case included.
        if (type.isEnum())
            return Enum.valueOf(type, v);
        throw new IllegalArgumentException("Cannot pass a parameter of type " + type.getName());
    }

    private static String toResponse(Object result) throws Exception {
        // A void method or null result answers with an empty text.
        if (result == null)
            return "";
        if (result instanceof String)
            return (String) result;
        try {
            return String.valueOf(result.getClass().getMethod("toXml").invoke(result));
        } catch (NoSuchMethodException e) {
            return result.toString();
        }
    }

    private static String error(String key, String detail) {
        Execution.context().getEWR().addError(ErrorTypeEnum.APPLICATION_VALIDATION, detail, key, 6001);
        IQResponseITO ito = new IQResponseITOImpl();
        ito.setEWR(Execution.context().getEWR());
        return ito.toXml();
    }
}
