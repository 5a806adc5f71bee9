package com.renrevia.request;

/**
 * One parameter of an XML service request: its name, optional type name and text value.
 */
public class IQRequestParam
{
    /**
     * Immutable. From IQRequestReader the name is "" when absent, the type null when absent or
     * empty, the value the untrimmed text.
     */
    private final String paramName;
    private final String paramType;
    private final String paramValue;

    public IQRequestParam(String paramName, String paramType, String paramValue) {
        this.paramName = paramName;
        this.paramType = paramType;
        this.paramValue = paramValue;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public String getParamValue() {
        return paramValue;
    }

    public String toString() {
        return paramName + "=" + paramValue;
    }
}
