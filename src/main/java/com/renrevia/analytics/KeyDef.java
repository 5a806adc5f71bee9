/*
 * Serializable pair of a key name and a flag telling whether the key should be generated, both
 * fixed at construction.
 */
package com.renrevia.analytics;

import java.io.Serializable;

public class KeyDef implements Serializable {

  private static final long serialVersionUID = 8100L;

  String keyName;
  boolean generate;

  public KeyDef(String keyName, boolean generate) {
    this.keyName = keyName;
    this.generate = generate;
  }

  public String getKeyName() {
    return keyName;
  }

  public boolean shouldGenerate() {
    return generate;
  }
}
