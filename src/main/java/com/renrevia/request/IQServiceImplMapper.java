package com.renrevia.request;

/**
 * Maps the name of a service of an XML service request to the class that implements it.
 */
public interface IQServiceImplMapper
{
    /**
     * Throws ClassNotFoundException when no class implements the named service.
     */
    public Class implClassForService(String serviceClassName) throws ClassNotFoundException;

    public boolean isValidServiceName(String serviceClassName);
}
