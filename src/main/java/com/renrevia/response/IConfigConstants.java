/*
 * A single shared constant naming the configuration key for UI settings.
 */
package com.renrevia.response;

public interface IConfigConstants
{
  public static final String UI_CONFIG_KEY_NAME = "ui";
}
