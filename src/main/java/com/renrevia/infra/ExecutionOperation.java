/*
 * Defines the named operations that execution modes can permit, each with a human-readable
 * description. Each field is registered by add during class initialization through the enum
 * support inherited from Operation, and decode finds one again by numeric id or by name.
 * ExecutionMode lists these values to say what each mode allows.
 */
package com.renrevia.infra;

public class ExecutionOperation extends Operation
{
  static
  {
    String id = new String(
      "$Id: ExecutionOperation.java 42649 2012-06-18 16:26:55Z dev.alpha@corp.example $");
  }
  
  private static final long serialVersionUID = 8100L;
  
  /**
   * The first argument is the registered name used by decode(String); the second is only
   * descriptive text.
   */
  public static final ExecutionOperation MODIFY_STRING_TABLE =
  	add( "ModifyStringTable", "Changes of the stringtable service will be " +
        "persited." );
  
  public static final ExecutionOperation MODIFY_REVISION_MANAGER =
    add( "ModifyRevisionManager", "Allowed to create new revisions and " +
        "revisioned directories." );
  
  public static final ExecutionOperation USE_USER_DICTIONARY =
    add( "UseUserDictionary", "Build data directory for dictionary and " +
        "ontology that encode the username in the directory." );
  
  public static final ExecutionOperation INDEXING = 
    add( "Indexing", "Allowed to indexed content." );
  
  public static final ExecutionOperation MAINTAINING_INDEX = 
    add( "MaintainingIndex", "Allowed to maintain indexes." );
  
  /**
   * Its description says it keeps two JVMs from processing the same application; it is granted by
   * the modes that write content, such as Indexing and ContentUpdate.
   */
  public static final ExecutionOperation LOCK_APPLICATION = 
    add( "LockApplication", "Lock the application to avoid to JVMs " +
        "processing the same app." );
  
  public static final ExecutionOperation SYNCHRONIZE_CONTEXTS =
    add( "SynchronizeContext", "Synchronize all known Execution context to " +
        "a redeployed application." );
  
  public static final ExecutionOperation DEBUG_SCORING_RESULT =
    add( "DebugScoringResult", "Allow of debug objects to be created during " +
        "scoring." );
  
  public static final ExecutionOperation UDS_NO_EXCERPTS =
    add( "UDSNoExcerpts", "Do not load excerpt data in UDS." );
  
  public static final ExecutionOperation TEST_DRIVE_LISTENER =
    add( "TestDriveListener", "Integrate log service and test drive." );
  
  // --------------------------------------------------------------------------
  // IQEnum Methods
  // --------------------------------------------------------------------------
  
  public static ExecutionOperation add( String n, String d )
  {
    // Passes the class so operations are registered apart from modes; the cast is valid because
    // the class argument is ExecutionOperation.class.
    return (ExecutionOperation) add(ExecutionOperation.class, n, d);
  }
  
  public static ExecutionOperation decode( int id )
  {
    return (ExecutionOperation) decode(ExecutionOperation.class, id);
  }
  
  /**
   * Looks up by the first argument given to add, for example "LockApplication", not by the field
   * name.
   */
  public static ExecutionOperation decode( String n )
  {
    return (ExecutionOperation) decode(ExecutionOperation.class, n);
  }
  
}
