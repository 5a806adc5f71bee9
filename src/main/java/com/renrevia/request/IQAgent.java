package com.renrevia.request;

/**
 * An agent that answers one XML service request: it is given the request, checks its parameters
 * and produces the response text.
 */
public interface IQAgent
{
    /**
     * Called first; generateResponse runs only if validateParameters returns true.
     */
    public void setRequestAndResponse(IQRequestResponseWrapper wrapper);

    public boolean validateParameters();

    public String generateResponse();

    public String getResponse();
}
