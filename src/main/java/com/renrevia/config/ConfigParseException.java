package com.renrevia.config;

import com.renrevia.util.xml.NodeBuilderException;

/**
 * Thrown by config objects when they have irregularities with handling key or data roots.
 */
public class ConfigParseException extends ConfigException {
  private static final long serialVersionUID = 8100L;

  /**
   * Parser failures keep the parse exception as the cause.
   */
  public ConfigParseException(Object url, NodeBuilderException nbe) {
    super("CONFIG_PARSE_EXCEPTION", new Object[] { url }, nbe);
  }

  public ConfigParseException(Object url, String token, Object arg) {
    super(token, new Object[] { url, arg });
  }

  public ConfigParseException(Object url, String token) {
    super(token, new Object[] { url });
  }

  /**
   * Here url is not put in the tokens; only the tokens given are used.
   */
  public ConfigParseException(Object url, String token, Object[] tokens) {
    super(token, tokens);
  }

}
