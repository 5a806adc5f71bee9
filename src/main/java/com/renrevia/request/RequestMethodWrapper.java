package com.renrevia.request;

import java.util.List;

/**
 * A service call ready to be made: the service class name, the method name and the parameters in
 * order.
 */
public class RequestMethodWrapper
{
    private final String serviceClass;
    private final String methodName;
    private final List<IQRequestParam> params;

    public RequestMethodWrapper(String serviceClass, String methodName, List<IQRequestParam> params) {
        this.serviceClass = serviceClass;
        this.methodName = methodName;
        // The list is kept as given, not copied; ClientProcessor matches its entries to method
        // parameters by position.
        this.params = params;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<IQRequestParam> getParams() {
        return params;
    }
}
