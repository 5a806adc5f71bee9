package com.renrevia.im.ito;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A published IM content record as the service client reads it: the record XML (its CONTENT
 * element) with the ids and locale it was asked for, and the replacement tokens ({NAME.LANG} to
 * value) the repository defines for that locale.
 */
public class ContentRecordITO implements Serializable {
  private static final long serialVersionUID = 1L;

  private String documentId;
  private String contentId;
  private String localeCode;
  private String xml;
  /**
   * Never null: the setter replaces null with an empty map.
   */
  private Map<String, String> replacementTokens = new HashMap<String, String>();

  public ContentRecordITO(String documentId, String contentId, String localeCode, String xml) {
    this.documentId = documentId;
    this.contentId = contentId;
    this.localeCode = localeCode;
    this.xml = xml;
  }

  public String getDocumentId() {
    return documentId;
  }

  public String getContentId() {
    return contentId;
  }

  public String getLocaleCode() {
    return localeCode;
  }

  public String getXml() {
    return xml;
  }

  /** Token name without braces or language suffix, mapped to its value. */
  public Map<String, String> getReplacementTokens() {
    // Returns the live map, so changes made through it change this record.
    return replacementTokens;
  }

  public void setReplacementTokens(Map<String, String> tokens) {
    // The given map is kept, not copied, so the caller's later changes show here.
    replacementTokens = (tokens == null) ? new HashMap<String, String>() : tokens;
  }
}
