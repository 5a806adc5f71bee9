/*
 * Turns the structured service's configuration map into a StructuredDataServiceImpl. The map must
 * hold a "connection" map and a "schemas" Schema, or a ConfigControllerException is thrown.
 * "options" may be absent, and "directory" is resolved through the execution's data path before
 * being passed on.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.infra.Execution;

import java.util.Map;

public class StructuredServiceController implements Controller {
  static {
    String v = "$Id: StructuredServiceController.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
  }

  public Object get(Object value) throws ConfigControllerException {
    Map m = (Map) value;

    if (m == null) {
      throw new ConfigControllerException("No configuration for structured service");
    }

    Map connections = (Map) m.get("connection");
    if (connections == null) {
      throw new ConfigControllerException("Connection configuration not specified");
    }

    Schema schema = (Schema) m.get("schemas");
    if (schema == null) {
      throw new ConfigControllerException("Schemas not specified for Structured Service");
    }

    Map options = (Map) m.get("options");

    String dir = (String) m.get("directory");
    dir = Execution.context().getDataPath(dir);

    return new StructuredDataServiceImpl(connections, schema, dir, options);
  }
}
