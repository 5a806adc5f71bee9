/*
 * Distinct subtype of NoDocumentDataException that mirrors its five constructors, so callers can
 * pick id, args, message and cause and handlers can catch it separately.
 */
package com.renrevia.excerpt;

public class MissingDataFileException extends NoDocumentDataException
{
   private static final long serialVersionUID = 8100l;
   
   static //string that assists in identification of the class
   {
      String whatString = new String( "$Id: MissingDataFileException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $" );
   }
   
   public MissingDataFileException( String id, Object[] args )
   {
      super( id, args );
   }
   
   public MissingDataFileException( String id )
   {
      super( id );
   }
   
   public MissingDataFileException( Throwable t )
   {
      super( t );
   }
   
   public MissingDataFileException( String msg, Throwable t )
   {
      super( msg, t );
      // Repeats the disposition 1 that the parent's matching constructor already sets; the other
      // four constructors set none here.
      setDisposition( 1 );
   }
   
   public MissingDataFileException( String id, Object[] args, Throwable t )
   {
      super( id, args, t );
   }
}
