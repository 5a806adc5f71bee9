/*
 * Static helpers that map ontology strings to integer ids in the current execution context's
 * string table, and ids back to strings. The put methods call indexOf first and add a string only
 * when the answer is -1, so adding the same string twice returns the same id. The int-typed
 * methods turn an entity kind into a table type through StringTableHelper.typeOntology, while the
 * TableType overloads use the given type directly. Every StringTableException is rethrown as
 * OntologyException.
 */
package com.renrevia.dictionary.ontology;

import com.renrevia.infra.ArchExecution;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableException;
import com.renrevia.stringtable.StringTableHelper;
import com.renrevia.stringtable.StringTableService;

public class OntologyStrings {
  /**
   * The table is fetched on each call, so it comes from whichever context is active at that
   * moment.
   */
  private static StringTableService strings() throws StringTableException {
    return ArchExecution.context().stringtable();
  }

  public static int put(final String string, final int type) throws OntologyException {
    int id = -1;
    // A null string is not stored and yields -1.
    if (string != null) {
      try {
        id = strings().indexOf(string, StringTableHelper.typeOntology(type));
        if (id == -1) {
          id = strings().put(string, StringTableHelper.typeOntology(type));
        }
      } catch (StringTableException e) {
        throw new OntologyException(e);
      }
    }
    return id;
  }
  
  public static int indexOf(String string, int type) throws OntologyException {
    int index = -1;
    if (string != null) {
      try {
        return strings().indexOf(string, StringTableHelper.typeOntology(type));
      } catch (StringTableException e) {
        throw new OntologyException(e);
      }
    }
    return index;
  }
  
  public static String get(final int id, final int type) throws OntologyException {
    try {
      return strings().get(id, StringTableHelper.typeOntology(type));
    } catch (StringTableException e) {
      throw new OntologyException(e);
    }
    
  }

  public static void store() throws OntologyException {
    try {
      strings().store();
    } catch (StringTableException e) {
      throw new OntologyException(e);
    }
  }
  /**
   * A known value returns its table id; for an unknown value, if ltPut returns 5, the result is
   * -5.
   */
  public static int runtimePut(String loweredValue, StringTable.TableType stType) throws OntologyException {
    try {
      int rc = strings().indexOf(loweredValue,stType);      
      if (rc == -1) {
        // unknown values are added to the local table and returned as a negative id
        rc = strings().ltPut(loweredValue)*-1;          
      }
      return rc;
    } catch (StringTableException e) {
      throw new OntologyException(e);
    }
  }

  public static int put(final String string, final StringTable.TableType stType) throws OntologyException {
    try {
      int id = -1;
      id = strings().indexOf(string, stType);
      if (id == -1) {
        id = strings().put(string, stType);
      }
      return id;
    } catch (StringTableException e) {
      throw new OntologyException(e);
    }
  }
}
