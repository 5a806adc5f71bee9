/*
 * Configuration map keys for the SOAP transport, added to the local transport's keys.
 */
package com.renrevia.infra.trnsp.soap;

public interface IConfigConstants
      extends com.renrevia.infra.trnsp.local.IConfigConstants {

   String URL = "url";
   String DD = "deploymentDescriptor";
   String CONFIGURATION = "config";
}
