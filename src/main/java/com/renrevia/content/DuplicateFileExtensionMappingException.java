package com.renrevia.content;

/**
 * Exception thrown when there is a duplicate file extension mapping to two or
 * more document types.  A file extension may only be mapped to a single document type.
 */
public class DuplicateFileExtensionMappingException extends ConfigurationException {

  static {
    String rc = new String("$Id: DuplicateFileExtensionMappingException.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $"); 
  }
  
  static private final long serialVersionUID = 8100L;
  
  /**
   * Creates a new DuplicateFileExtensionMappingException.
   * @param extension the file extension that is referred to by multiple mappings.
   */
  public DuplicateFileExtensionMappingException(String extension) {
    // Only the extension is passed as the message argument, so the error cannot say which document
    // types clash.
    super("DUPLICATE_FILE_EXTENSION_MAPPING", extension);
  }
  
}
