package com.renrevia.userdata.domain;

/**
 * Boxed domain data object base class. Generally this class is
 * only used for situations in which an arbitrary blob of text
 * exists, but we want to tie standard User data object behavior
 * to it.
 */
public abstract class BoxedDomainDataObject
    extends XMLDomainDataObject
{

  /**
   * The boxed text is kept as an ordinary value under this key, so it is saved and loaded along
   * with the object's other values.
   */
  private static final String DATA = "BOXED_DATA";

  public void box(String data) {
    setValue(DATA, data);
  }

  /**
   * Reads back, as a string, whatever box last stored under the same key.
   */
  public String unbox() {
    return getStringValue(DATA);
  }

}
