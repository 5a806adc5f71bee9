/*
 * A distinct UnstructuredDataException subtype that a catch clause can select apart from its
 * parent; each of its six constructors passes its arguments unchanged to the matching superclass
 * constructor.
 */
package com.renrevia.retrieve.newIndex;

public class NoForwardDataException extends UnstructuredDataException {
    private static final long serialVersionUID = 8100L;

    public NoForwardDataException(Object[] args, Throwable t) {
        super(args, t);
    }

    public NoForwardDataException(String id) {
        super(id);
    }

    public NoForwardDataException(String id, Object[] args) {
        super(id, args);
    }

    public NoForwardDataException(String id, Object[] args, Throwable t) {
        super(id, args, t);
    }

    public NoForwardDataException(String msg, Throwable t) {
        super(msg, t);
    }

    public NoForwardDataException(Throwable t) {
        super(t);
    }
}
