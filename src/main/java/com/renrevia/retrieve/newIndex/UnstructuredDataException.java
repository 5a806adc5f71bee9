package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.RenreviaException;

public class UnstructuredDataException extends RenreviaException {
    static {
        new String("$Id: UnstructuredDataException.java 42649 2012-06-18 16:26:55Z author.two@mail.example $");
    }

    /**
     * A fixed serial id keeps serialized exceptions compatible across builds.
     */
    private static final long serialVersionUID = 8100L;

    public UnstructuredDataException(String errorCode, Object[] args) {
        super(errorCode, args);
    }

    public UnstructuredDataException(String errorCode) {
        super(errorCode);
    }

    public UnstructuredDataException(Throwable t) {
        super(t);
    }

    /**
     * Only this constructor calls setDisposition(1); the others keep the parent default.
     */
    public UnstructuredDataException(String msg, Throwable t) {
        super(msg, t);
        setDisposition(1);
    }

    /**
     * Uses the fixed UNSTRUCTURED_DATA_EXCEPTION error code with the given parameters.
     */
    public UnstructuredDataException(Object[] msgParams, Throwable cause) {
        super("UNSTRUCTURED_DATA_EXCEPTION", msgParams, cause);
    }

    public UnstructuredDataException(String errorCode, Object[] msgParams, Throwable cause) {
        super(errorCode, msgParams, cause);
    }
}
