package com.renrevia.crmod.ssp.tools.crmconfig.util;

import java.util.Properties;

/**
 * Holds the CRM On Demand tool settings (CRM object names and field mappings). A subclass says
 * where they are loaded from and stored to; the instance made last is the one the tools use.
 */
public abstract class CrmodConfigUtil {
  /** The settings holder in use, set by the constructor. */
  protected static CrmodConfigUtil configUtil;

  /** The settings last loaded. */
  protected Properties _config;

  public CrmodConfigUtil() throws Exception {
    // Runs before the subclass constructor body. An instance whose constructor later throws still
    // becomes the one in use.
    configUtil = this;
  }

  public abstract Properties loadConfig() throws Exception;

  public abstract void storeConfig(Properties properties) throws Exception;
}
