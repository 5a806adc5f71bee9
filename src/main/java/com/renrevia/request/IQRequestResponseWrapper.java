package com.renrevia.request;

/**
 * Carries a service request through an {@link IQAgent}.
 */
public class IQRequestResponseWrapper
{
    /**
     * Holds only the request; the response is returned by the agent.
     */
    private final IQRequestReader requestReader;

    public IQRequestResponseWrapper(IQRequestReader requestReader) {
        this.requestReader = requestReader;
    }

    public IQRequestReader getRequestReader() {
        return requestReader;
    }
}
