/*
 * Unchecked log store error for a database file that does not match a catalog; each constructor
 * passes its arguments unchanged to LogStoreException.
 */
package com.renrevia.log.store;

public class DBFileMismatchForCatalogException extends LogStoreException
{
	private static final long serialVersionUID = 8100L;

	static
 { 
    new String ("$Id: DBFileMismatchForCatalogException.java 42649 2012-06-18 16:26:55Z dev@vcs.example $"); 
  } 
    
   public DBFileMismatchForCatalogException(String message, Object[] parameters)
     {
       super(message, parameters);
     }
   
   public DBFileMismatchForCatalogException(String message)
     {
       super(message);
     }
   
   public DBFileMismatchForCatalogException(Exception e)
     {
       super(e);
     }

}
