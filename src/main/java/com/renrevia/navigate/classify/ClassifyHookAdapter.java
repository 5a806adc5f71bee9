/*
 * Gives ClassifyHook a do-nothing base: both callbacks are empty and no default settings are
 * declared, so subclasses override only the hook they need.
 */
package com.renrevia.navigate.classify;

import com.renrevia.navigate.FacetContainer;

import java.util.HashMap;
import java.util.Map;

public class ClassifyHookAdapter extends SettingsHelper implements ClassifyHook {
  private static final long serialVersionUID = 8100;

  protected Map getDefaultSettings() {
    return new HashMap();
  }

  /**
   * Does nothing by default.
   */
  public void before(String collection, FacetContainer fc) {
  }

  /**
   * Does nothing by default.
   */
  public void after(String collection, FacetContainer fc) {
  }
}
