/*
 * Wraps a TransportException as a StructuredException under the fixed message ID
 * STRUCTURED_DATA_TRANSPORT_EXCEPTION.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.infra.trnsp.TransportException;

public class StructuredDataTransportException extends StructuredException {
  static {
    String v = "$Id: StructuredDataTransportException.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
  }

  private static final long serialVersionUID = 8100L;

  public StructuredDataTransportException(TransportException cause) {
    super("STRUCTURED_DATA_TRANSPORT_EXCEPTION", cause);
  }
}
