package com.renrevia.prep;

import com.renrevia.content.CollectionConfig;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.util.xml.Node;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;

/**
 * Base class for filters: both hooks are no-ops, so a subclass overrides only the hook it needs.
 */
public class PreprocessingFilterAdapter implements PreprocessingFilter
{
  static
  {
    // Holds only a source control identifier and has no runtime effect.
    String cvsIdString = new String("$Id: PreprocessingFilterAdapter.java 42649 2012-06-18 16:26:55Z dev@example.com $");
  }

  /**
   * Constructor is protected so that only subclasses call it
   */
  protected PreprocessingFilterAdapter()
  {
    // Stub
  }

  /**
   * Called before converter does its job
   * This method allows to read Document raw content.
   * @param document the document about to be converted
   * @param collectionConfig the collection config
   * @throws PreprocessingException
   */
  @Override
  public void preprocessDocument( Document document,
    CollectionConfig collectionConfig )
    throws PreprocessingException
  {
    // Stub
  }

  /**
   * Called after the converter has finished its job.
   * Return the new IQXML content for the document.
   * This is the appropriate place to change IQXML content and return modified version.
   * 
   * @param document the converted document
   * @param collectionConfig the collection config
   * @param iqxmlNode the IQXML node of the converted document
   * @return the new IQXML content, here always null
   * @throws PreprocessingException
   */
  @Override
  public String postprocessDocument( Document document,
    CollectionConfig collectionConfig, Node iqxmlNode )
    throws PreprocessingException
  {
    // Stub
    return null; // no change, use original iqxml content
  }

  /**
   * Return document's text content (bytes as string)
   *
   * @param document the document to read
   * @return the raw text content of the document
   * @throws PreprocessingException if the document is binary or cannot be read
   */
  public static StringBuffer getStringContent( Document document )
    throws PreprocessingException
  {
    // A document with no type is rejected like a binary one, since its content cannot be read as
    // text.
    DocumentType dt = document.getDocType();
    if ( dt == null || dt.isBinary() )
    {
      throw new PreprocessingException(
        "PREP_BINARY_DATA_NOT_SUPPORTED",
        new Object[] { document.getFetchURL(), new Integer( document.getDocId()), dt });
    }

    StringWriter sw = new StringWriter();
    BufferedWriter bw = new BufferedWriter( sw );

    BufferedReader br = null;

    try
    {
      br = new BufferedReader(document.getRawContentReader() );
      char[] c = new char[ 2048 ];
      int len;
      // read returns -1 at end of stream; a 0-length read simply continues.
      while ( ( len = br.read( c, 0, c.length ) ) >= 0 )
      {
        bw.write( c, 0, len );
      }
      // The buffered writer must be flushed, or up to its buffer's worth of characters would be
      // missing from the returned text.
      bw.flush();
      sw.flush();
    } catch ( IOException ex )
    {
      throw new PreprocessingException( ex );
    } catch ( ContentStoreException ex )
    {
        throw new PreprocessingException( ex );
    } finally
    {
      try
      {
        if ( br != null )
        {
          // A close failure is ignored, so content already read is still returned.
          br.close();
        }
      } catch ( IOException ex )
      {
        ; // Stub
      }
    }

    // The writer's own buffer is returned without copying.
    return sw.getBuffer();
  }
}
