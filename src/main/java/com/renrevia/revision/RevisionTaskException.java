/*
 * A distinct subtype of RevisionException whose six constructors each forward their arguments
 * unchanged to the matching base constructor, so it holds a message key, arguments, cause or
 * disposition exactly as the base does while letting callers catch it separately.
 */
package com.renrevia.revision;

public class RevisionTaskException extends RevisionException {

    /*
     *******************************************
     * Class Data
     *******************************************
     */
    static final private String RCSId = "$Id: RevisionTaskException.java 42649 2012-06-18 16:26:55Z jdoe@vcs.example $";
    private static final long serialVersionUID = 8100L;

    static {
        new String(RCSId);
    }

    /**
     * Ctor
     * @see RevisionException#RevisionException(Throwable)
     */
    public RevisionTaskException(Throwable cause) {
        // Wraps another throwable without a message key of its own; the resulting message is left
        // to RevisionException.
        super(cause);
    }

    /**
     * Ctor
     * @see RevisionException#RevisionException(String)
     */
    public RevisionTaskException(String id) {
        super(id);
    }

    /**
     * Ctor
     * @see RevisionException#RevisionException(String, Object[])
     */
    public RevisionTaskException(String id, Object[] args) {
        super(id, args);
    }

    /**
     * Ctor
     * @see RevisionException#RevisionException(String, Throwable)
     */
    public RevisionTaskException(String id, Throwable cause) {
        super(id, cause);
    }

    /**
     * Ctor
     * @see RevisionException#RevisionException(String, Object[], Throwable)
     */
    public RevisionTaskException(String id, Object[] args, Throwable cause) {
        super(id, args, cause);
    }

    /**
     * Ctor
     * @see RevisionException#RevisionException(String, Object[], int)
     */
    public RevisionTaskException(String id, Object[] args, int disposition) {
        // The int disposition passes through as is; its meaning belongs to RevisionException.
        super(id, args, disposition);
    }

}
