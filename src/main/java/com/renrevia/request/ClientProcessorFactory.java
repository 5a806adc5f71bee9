package com.renrevia.request;

/**
 * Gives the processor that makes service calls; calls are made in this VM.
 */
public class ClientProcessorFactory
{
    /**
     * One shared instance; ClientProcessor has no instance fields.
     */
    private static final ClientProcessor LOCAL = new ClientProcessor();

    private ClientProcessorFactory() {
    }

    public static ClientProcessor getClientInstance() {
        return LOCAL;
    }
}
