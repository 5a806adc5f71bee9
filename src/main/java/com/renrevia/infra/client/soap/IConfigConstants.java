package com.renrevia.infra.client.soap;

/** 
 * Involve constants required for config. Configuration may come from the
 *  main server configuration or, in case of a stand-alone client, not specified
 *  configuration source that is available to client internally.
 */
public interface IConfigConstants extends com.renrevia.infra.gateway.soap.IConfigConstants
  {
  }
