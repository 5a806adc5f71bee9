package com.renrevia.revision;

/**
 * Base for failures inside the revision store. Each constructor passes its arguments unchanged to
 * RevisionException.
 */
public class RevisionStoreException extends RevisionException {

    /*
     *******************************************
     * Class Data
     *******************************************
     */
    static final private String RCSId = "$Id: RevisionStoreException.java 42649 2012-06-18 16:26:55Z jdoe@vcs.example $";
    private static final long serialVersionUID = 8100L;

    static {
        new String(RCSId);
    }

    /**
     * Ctor
     * @param cause the cause
     */
    public RevisionStoreException(Throwable cause) {
        super(cause);
    }

    /**
     * Ctor
     * @param id the message key
     */
    public RevisionStoreException(String id) {
        super(id);
    }

    /**
     * Ctor
     * @param id the message key
     * @param args the message arguments
     */
    public RevisionStoreException(String id, Object[] args) {
        super(id, args);
    }

    /**
     * Ctor
     * @param id the message key
     * @param cause the cause
     */
    public RevisionStoreException(String id, Throwable cause) {
        super(id, cause);
    }

    /**
     * Ctor
     * @param id the message key
     * @param args the message arguments
     * @param cause the cause
     */
    public RevisionStoreException(String id, Object[] args, Throwable cause) {
        super(id, args, cause);
    }

    /**
     * Ctor
     * @param id the message key
     * @param args the message arguments
     * @param disposition the disposition of the exception.
     */
    public RevisionStoreException(String id, Object[] args, int disposition) {
        // The disposition is passed through as given and is not checked here.
        super(id, args, disposition);
    }
}
