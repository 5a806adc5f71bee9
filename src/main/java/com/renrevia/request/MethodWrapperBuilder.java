/*
 * Turns a wrapped request reader into a RequestMethodWrapper, copying the parameter list so later
 * changes to either list do not reach the other.
 */
package com.renrevia.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the service call of a request.
 */
public class MethodWrapperBuilder
{
    public RequestMethodWrapper assembleMethodWrapper(IQRequestResponseWrapper wrapper) {
        IQRequestReader reader = wrapper.getRequestReader();
        List<IQRequestParam> params = reader.getParams() == null
            ? new ArrayList<IQRequestParam>() : new ArrayList<IQRequestParam>(reader.getParams());
        return new RequestMethodWrapper(reader.getMethodClass(), reader.getRequestMethod(), params);
    }
}
