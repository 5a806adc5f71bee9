/*
 * Copies the user agent request parameters of one RequestContext into package-private string
 * fields when constructed, so other classes in the package can read them by name. Values are
 * stored as given, with no parsing, defaults or checks.
 */
package com.renrevia.info;

import com.renrevia.request.RequestContext;

public class InfoParameters {

  /**
   * InfoParameters class holds the input parameters from RequestContext
   * 
   */

  String sessionId;

  String stage;

  /**
   * Filled from the "mode" parameter, not from one named modeString.
   */
  String modeString;

  String collectionName;

  String revision;

  String objectType;

  String objectValue;

  String namespace;

  String documentId;

  String scopeId;

  /**
   * rangeStart and rangeStop stay strings; any numeric meaning is left to the code that reads
   * them.
   */
  String rangeStart;

  String rangeStop;

  String debug;

  /**
   * Filled from the "application" parameter.
   */
  String applicationName;

  // Next Mode to transition to.
  String nextMode;

  String offset;

  String length;

  /**
   * Each field is read exactly once here, so later changes to the request are not reflected in
   * this object.
   */
  InfoParameters(RequestContext requestContext) {
    this.sessionId = requestContext.getUserAgentRequestParameter("sessionId");

    this.stage = requestContext.getUserAgentRequestParameter("stage");
    this.modeString = requestContext.getUserAgentRequestParameter("mode");
    this.collectionName = requestContext.getUserAgentRequestParameter("collectionName");
    this.revision = requestContext.getUserAgentRequestParameter("revision");
    this.objectType = requestContext.getUserAgentRequestParameter("objectType");
    this.objectValue = requestContext.getUserAgentRequestParameter("objectValue");
    this.namespace = requestContext.getUserAgentRequestParameter("namespace");
    this.documentId = requestContext.getUserAgentRequestParameter("documentId");
    this.scopeId = requestContext.getUserAgentRequestParameter("scopeId");
    this.rangeStart = requestContext.getUserAgentRequestParameter("rangeStart");
    this.rangeStop = requestContext.getUserAgentRequestParameter("rangeStop");
    this.debug = requestContext.getUserAgentRequestParameter("debug");
    this.applicationName = requestContext.getUserAgentRequestParameter("application");
    this.nextMode = requestContext.getUserAgentRequestParameter("nextMode");
    this.offset = requestContext.getUserAgentRequestParameter("offset");
    this.length = requestContext.getUserAgentRequestParameter("length");

  } // end InfoParameters();

} // end class
