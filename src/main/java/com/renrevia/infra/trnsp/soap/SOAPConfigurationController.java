/*
 * Turns a configuration map into a SOAPConfiguration. It requires a URL under "url" and a
 * deployment-descriptor resource name under "deploymentDescriptor", parses that resource as UTF-8
 * XML and applies an optional "timeout". Every failure, including the validation checks, is
 * rethrown as ConfigControllerException carrying the original value. The resource stream is closed
 * on every path.
 */
package com.renrevia.infra.trnsp.soap;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.config.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import org.apache.soap.server.DeploymentDescriptor;

public class SOAPConfigurationController implements Controller, ILogConstants, IConfigConstants {

   static {
      new String("$Id: SOAPConfigurationController.java 42649 2012-06-18 16:26:55Z svn.user@vcs.example $");
   }

   public Object get(Object value) throws ConfigControllerException {
      SOAPConfiguration rc = null;
      InputStream is = null;

      try {
         Map values = (Map) value;

         if (values == null || values.size() == 0) throw new IncompleteConfigurationException(NO_CONFIGURATION);

         URL url = (URL) values.get(URL);

         if (url == null) throw new IncompleteConfigurationException(NO_URL);

         String ddResourceName = (String) values.get(DD);

         // The name is trimmed and kept trimmed, so " /dd.xml " loads "/dd.xml". The resource is
         // then resolved through Class.getResourceAsStream, relative to this class's package
         // unless the name starts with '/'.
         if (ddResourceName == null || (ddResourceName = ddResourceName.trim()).length() == 0)
            throw new IncompleteConfigurationException(NO_DD);

         is = getClass().getResourceAsStream(ddResourceName);

         if (is == null) throw new ResourceNotFoundException(ddResourceName);

         Integer timeout = (Integer) values.get("timeout");

         if (timeout != null) {
            // Only negative values are rejected, so zero passes. A timeout stored as anything
            // other than Integer fails with ClassCastException, which is also wrapped below.
            if (timeout.intValue() < 0) throw new ConfigControllerException("BAD_SOAP_TIMEOUT", new Object[] { timeout.toString() }, null);
         }

         DeploymentDescriptor dd = DeploymentDescriptor.fromXML(new InputStreamReader(is, "UTF-8"));

         rc = new SOAPConfiguration(url, dd);

         if (timeout != null) rc.setTimeout(timeout);
      } catch (Exception ex) {
         // Wraps every exception from the try block, including the
         // IncompleteConfigurationException and ResourceNotFoundException thrown above.
         throw new ConfigControllerException(value, ex);
      } finally {
         // An IOException on close is ignored, so it does not replace the result or the original
         // failure.
         if (is != null) try {
            is.close();
         } catch (IOException ioex) {
         }
      }
      return rc;
   }
}
