package com.renrevia.prep;

import com.renrevia.content.CollectionConfig;
import com.renrevia.content.Document;
import com.renrevia.util.xml.Node;

/**
 * Add customization to batch.
 *
 */
public interface PreprocessingFilter
{
  /**
   * Called before converter does its job.
   * This method allows to read Document raw content.
   * 
   * @param document the document about to be converted
   * @param collectionConfig the collection config
   * @throws PreprocessingException
   */
  void preprocessDocument( Document document, CollectionConfig collectionConfig )
    throws PreprocessingException;

  /**
   * Called after the converter has finished its job.
   * This is the appropriate place to change IQXML content. 
   * 
   * Return the new IQXML content for the document.
   * 
   * @param document the converted document
   * @param collectionConfig the collection config
   * @param iqxmlNode the IQXML node of the converted document
   * @return the new IQXML content for the document
   * @throws PreprocessingException
   */
  String postprocessDocument( Document document,
    CollectionConfig collectionConfig, Node iqxmlNode )
    throws PreprocessingException;
}
