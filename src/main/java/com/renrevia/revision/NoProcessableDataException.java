package com.renrevia.revision;

/**
 * This exception is used for content providers to indicate that no important data
 * was contained in the package. 
 */
public class NoProcessableDataException extends RevisionException {
    
    private static final long serialVersionUID = 8100L;
    String collectionName;
    String dataType;
    /**
     * Never assigned by this constructor, so it stays null.
     */
    String reason;

    /**
     * @param collectionName
     * @param dataType
     */
    public NoProcessableDataException(String collectionName, String dataType) {
        // The collection and data type become the message arguments, in that order.
        super("NO_PROCESSABLE_DATA", new Object[] {
                collectionName, dataType
        });
        this.dataType = dataType;
        this.collectionName = collectionName;
    }
}
