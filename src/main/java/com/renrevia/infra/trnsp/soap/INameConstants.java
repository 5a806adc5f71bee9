/*
 * Element names used when building and reading SOAP service request and response nodes, added to
 * the request package's names.
 */
package com.renrevia.infra.trnsp.soap;

public interface INameConstants
      extends com.renrevia.request.INameConstants {

   String SERVICE_REQUEST = "serviceRequest";
   String SERVICE_RESPONSE = "serviceResponse";
   String SERVICE_LOCATE_REQUEST = "serviceLocateRequest";
   String VALUE = "value";
   String METHOD_ID = "methodId";
   String SERVICE_NAME = "serviceName";
   String ARGUMENT = "argument";
   String FAILURE = "failure";
   /**
    * Has the same string "value" as VALUE, so both constants name the same element.
    */
   String SERVICE_NAMES = "value";
   String LOCATING_REVISION = "locatingRevision";
   String REVISION = "revision";
   String DELEGATION_EVENT_ID = "delegationEventId";
}
