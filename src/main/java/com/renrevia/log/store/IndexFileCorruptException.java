/*
 * Unchecked log store error signalling a damaged index file; its three constructors forward
 * message, message with parameters, or a wrapped exception to LogStoreException.
 */
package com.renrevia.log.store;

public class IndexFileCorruptException extends LogStoreException
{
	private static final long serialVersionUID = 8100L;

	static
  { 
    new String ("$Id: IndexFileCorruptException.java 42649 2012-06-18 16:26:55Z dev@vcs.example $"); 
  } 
    
   public IndexFileCorruptException(String message, Object[] parameters)
     {
       super(message, parameters);
     }
   
   public IndexFileCorruptException(String message)
     {
       super(message);
     }
   
   public IndexFileCorruptException(Exception e)
     {
       super(e);
     }

    public static void main(String[] args) 
    {
  }

}
