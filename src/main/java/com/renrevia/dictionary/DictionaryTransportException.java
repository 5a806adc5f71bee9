package com.renrevia.dictionary;

/**
 * Exceptions thrown during communication between Dictionary service providers
 * and Dictionary service clients.
 */
public class DictionaryTransportException extends DictionaryException {

    /**
     * Used to serialize and deserialize versions
     */
    private static final long serialVersionUID = 8100L;


    /**
     * Construct
     * 
     * @param cause the root cause of the exception.
     */
    public DictionaryTransportException(Exception cause) {
        // The message is a fixed key, and the disposition is TRANSACTION, inherited from
        // DictionaryException.
        super("DICTIONARY_TRANSPORT_EXCEPTION", cause);
    }
}
