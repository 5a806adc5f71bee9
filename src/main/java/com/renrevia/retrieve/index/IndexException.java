package com.renrevia.retrieve.index;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaException;

/**
 * This is the base class for all index related errors.
 *
 */
public class IndexException extends RenreviaException 
{
  private static final long serialVersionUID = 8100L;
  static { new String("$Id: IndexException.java 42649 2012-06-18 16:26:55Z dev@build.example $"); }


  /**
   * Exception id constants that go to the RenreviaException constructors to identify the kind of
   * failure.
   */
  public static final String DATASOURCE_FORNAME_FAILED = "DATASOURCE_FORNAME_FAILED";
  public static final String INDEX_FILESTORE_CORRUPT = "INDEX_FILESTORE_CORRUPT";
  public static final String FATAL_DATABASE_ERROR = "FATAL_DATABASE_ERROR";
  public static final String INDEX_FILESTORE_NOT_READABLE = "INDEX_FILESTORE_NOT_READABLE";
  public static final String INDEX_FILESTORE_NOT_WRITABLE = "INDEX_FILESTORE_NOT_WRITABLE";
  public static final String INDEX_FILESTORE_DOESNT_EXIST = "INDEX_FILESTORE_DOESNT_EXIST";
  public static final String UNABLE_TO_CREATE_DIRECTORY = "UNABLE_TO_CREATE_DIRECTORY";

  public static final String UNEXPECTED_INDEX_TYPE = "UNEXPECTED_INDEX_TYPE";
  public static final String QUERY_TYPE_MISMATCH = "QUERY_TYPE_MISMATCH";
  public static final String INDEX_TRANSPORT_EXCEPTION = "INDEX_TRANSPORT_EXCEPTION";
  public static final String INDEX_NOT_FOUND = "INDEX_NOT_FOUND";
  public static final String INDEX_CONFIGURATION_ERROR = "INDEX_CONFIGURATION_ERROR";

  /**
   * These ids carry an INDEX_ prefix in their value that the constant names lack, so names and
   * values differ.
   */
  public static final String UNEXPECTED_END_OF_FILE = "INDEX_UNEXPECTED_END_OF_FILE";
  public static final String MERGE_ENTRY_TYPE_MISMATCH = "INDEX_MERGE_ENTRY_TYPE_MISMATCH";
  public static final String BOGUS_INDEX = "INDEX_BOGUS_INDEX";
  public static final String INVALID_STATE_FOR_OPERATION = "INDEX_INVALID_STATE_FOR_OPERATION";
  
    /**
     * Construct the exception with an EventInstance
     * @param eventInstance eventInstance containing instance and type parameters
     *        for NLS processing.
     * @param cause the exception that caused this exception.
     */
    public IndexException(EventInstance eventInstance, Throwable cause)
    {
        // Passes the event instance through so its type and parameters can be used for NLS
        // processing.
        super(eventInstance, cause);
    }
    
    /** Construct with an exception ID. */
    public IndexException(String id)
    {
        super(id);
    }

    /** Construct with an exception ID and cause, both of which
      *  may be transmitted to an NLS Server and included in translation. */
    public IndexException(String id, Throwable t) {
        super(id, t);
    }

    /** Copy constructor. */
    public IndexException(Throwable t) {
        // Wraps any cause without an id; load(), setData() and write() in EntryLite use this form.
        super(t);
    }

    /** Construct with an exception ID and substitutions, both of which
      * may be transmitted to an NLS server and included in translation. */
    public IndexException(String      id,
                         Object[] args) {
        // The arguments are substitutions filled into the message for this id during translation.
        super(id, args);
    }

    /** Alternate constructor with substitutions and cause. */
    public IndexException(String id, Object[] args, Throwable t) {
        // Combines substitutions with a cause, so both go to the NLS layer along with the id.
        super(id, args, t);
    }

}
