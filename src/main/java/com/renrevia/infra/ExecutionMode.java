/*
 * Defines the execution modes, each a named entry that permits a fixed set of ExecutionOperations.
 * Every public field is created by add during class initialization, which registers the name and
 * its operations with the enum machinery inherited from OperationController. decode finds a
 * registered mode by numeric id or by name, isOperationAllowed tells whether this mode permits an
 * operation, and getAllowedOperations returns the mapping for all modes. Every mode except DEFAULT
 * permits MODIFY_REVISION_MANAGER.
 */
package com.renrevia.infra;

import com.renrevia.util.IQEnum;

import java.util.HashMap;

public class ExecutionMode extends OperationController
{
  static
  {
    String id = new String(
      "$Id: ExecutionMode.java 42649 2012-06-18 16:26:55Z dev.alpha@corp.example $");
    // Static initializers run in textual order, so DESCRIPTION and CLAZZ are assigned before any
    // of the add calls below register a mode.
    DESCRIPTION = 
      "Operations allowed based on the execution mode";
    CLAZZ = ExecutionMode.class.getName();
  }
  
  private static final long serialVersionUID = 8100L;
  
  /**
   * An empty operation array, so this mode permits no operation at all.
   */
  public static ExecutionMode DEFAULT =
    add( "Default", new ExecutionOperation[] { } );
  
  /**
   * Differs from INDEX_MAINTENANCE only in granting INDEXING instead of MAINTAINING_INDEX.
   */
  public static ExecutionMode INDEXING =
    add( "Indexing", new ExecutionOperation[] { 
        ExecutionOperation.LOCK_APPLICATION, 
        ExecutionOperation.INDEXING,
        ExecutionOperation.MODIFY_STRING_TABLE,
        ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  public static ExecutionMode INDEX_MAINTENANCE =
    add( "IndexMaintenance", new ExecutionOperation[] { 
        ExecutionOperation.LOCK_APPLICATION, 
        ExecutionOperation.MAINTAINING_INDEX,
        ExecutionOperation.MODIFY_STRING_TABLE,
        ExecutionOperation.MODIFY_REVISION_MANAGER } );
 
  /**
   * Grants revision changes only, without locking the application or persisting string table
   * changes.
   */
  public static ExecutionMode SYNCHRONIZATION =
    add( "Synchronization", new ExecutionOperation[] { 
      ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  /**
   * Uses the same three operations as PREPROCESSING, CLASSIFICATION, KEYMAP, STRING_DATA_STORE and
   * ONTOLOGY_INIT, so these modes differ only by name.
   */
  public static ExecutionMode CONTENT_UPDATE = 
    add( "ContentUpdate", new ExecutionOperation[] { 
        ExecutionOperation.LOCK_APPLICATION, 
        ExecutionOperation.MODIFY_STRING_TABLE,
        ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  public static ExecutionMode PREPROCESSING =
    add( "Preprocessing", new ExecutionOperation[] {
        ExecutionOperation.LOCK_APPLICATION, 
        ExecutionOperation.MODIFY_STRING_TABLE,
        ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  public static ExecutionMode LANGUAGE_DEVELOPMENT =
    add( "LanguageDevelopment", new ExecutionOperation[] {
        ExecutionOperation.DEBUG_SCORING_RESULT,
        ExecutionOperation.SYNCHRONIZE_CONTEXTS,
        ExecutionOperation.USE_USER_DICTIONARY,
        ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  /**
   * Identical to LANGUAGE_DEVELOPMENT plus TEST_DRIVE_LISTENER.
   */
  public static ExecutionMode TEST_DRIVE =
    add( "TestDrive", new ExecutionOperation[] {
        ExecutionOperation.DEBUG_SCORING_RESULT,
        ExecutionOperation.SYNCHRONIZE_CONTEXTS,
        ExecutionOperation.USE_USER_DICTIONARY,
        ExecutionOperation.MODIFY_REVISION_MANAGER,
        ExecutionOperation.TEST_DRIVE_LISTENER } );
  
  public static ExecutionMode REPOSITORY_CHECKOUT =
    add( "RepositoryCheckout", new ExecutionOperation[] {
        ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  public static ExecutionMode CLASSIFICATION =
    add( "Classification", new ExecutionOperation[] { 
        ExecutionOperation.LOCK_APPLICATION, 
        ExecutionOperation.MODIFY_STRING_TABLE,
        ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  public static ExecutionMode NAVIGATION_SAVE_DEF =
    add( "Navigation save definition", new ExecutionOperation[] {
        ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  public static ExecutionMode NAVIGATION_SAVE_LABELS =
    add( "Navigation save multi lingual labels", new ExecutionOperation[] {
        ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  /**
   * The registered name is a full sentence ending in a period, so decode by name must be given
   * that exact text.
   */
  public static ExecutionMode KEYMAP = 
	add("Save structured keymap information.", new ExecutionOperation[] {
		ExecutionOperation.LOCK_APPLICATION, 
		ExecutionOperation.MODIFY_STRING_TABLE,
		ExecutionOperation.MODIFY_REVISION_MANAGER });
  
  public static ExecutionMode STRING_DATA_STORE =
	  add( "String Data Store", new ExecutionOperation[] {
	      ExecutionOperation.LOCK_APPLICATION, 
	      ExecutionOperation.MODIFY_STRING_TABLE,
	      ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  public static ExecutionMode CONTENT_STORE_RESET = 
    add("ContentStoreReset", new ExecutionOperation[] {
        ExecutionOperation.MODIFY_REVISION_MANAGER} );
  
  public static ExecutionMode ONTOLOGY_INIT =
	    add( "Ontology Initialization", new ExecutionOperation[] {
	        ExecutionOperation.LOCK_APPLICATION, 
	        ExecutionOperation.MODIFY_STRING_TABLE,
	        ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  /**
   * Package-private, unlike the other modes, so only code in this package can refer to it by
   * field.
   */
  static ExecutionMode RELOADING_SERVICES =
	  add( "Reloading Service", new ExecutionOperation [] { 
		  ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  public static ExecutionMode CUSTOMER_LEXICON_SAVE_DEF =
      add( "CUSTOMERLexicon save definition", new ExecutionOperation[] {
          ExecutionOperation.MODIFY_REVISION_MANAGER } );
  
  // --------------------------------------------------------------------------
  // IQEnum Methods
  // --------------------------------------------------------------------------
  
  public static ExecutionMode add( String n, ExecutionOperation[] o )
  {
    // Passes the class so the registry keeps modes apart from other enum types; the cast holds
    // because add is called with ExecutionMode.class.
    return (ExecutionMode) add(ExecutionMode.class, n, o);
  }
  
  public static ExecutionMode decode( int id )
  {
    // Finds the mode registered under the id. Names such as "Navigation save definition" contain
    // spaces, and decode(String) must match them as registered.
    return (ExecutionMode) decode(ExecutionMode.class, id);
  }
  
  public static ExecutionMode decode( String n )
  {
    return (ExecutionMode) decode(ExecutionMode.class, n);
  }
  
  // --------------------------------------------------------------------------
  // OperationController Methods
  // --------------------------------------------------------------------------
  
  public boolean isOperationAllowed( ExecutionOperation o )
  {
    // The cast selects the inherited general check, so this overload only narrows the argument
    // type for callers.
    return isOperationAllowed( (IQEnum) o );
  }
  
  public static HashMap getAllowedOperations()
  {
    // Built for this mode class against ExecutionOperation, so the result covers the modes
    // registered above.
    return getAllowedOperations(ExecutionMode.class, ExecutionOperation.class);
  }
  
  // --------------------------------------------------------------------------
  // Test
  // --------------------------------------------------------------------------
  
  public static void main( String[] args )
  {
    // Prints the mapping of every registered mode to its operations, for a quick look from the
    // command line.
    System.out.println( getAllowedOperations() );
  }
}
