/*
 * A permission type that adds nothing to SecurityPermission beyond its own class; the constructor
 * only passes the name up.
 */
package com.renrevia.infra.security;

public class ContentPermission extends SecurityPermission {

  static {
    String version = new String("$Id: ContentPermission.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  /**
   * Serial Version UUID
   */
  private static final long serialVersionUID = 8100L;

  public ContentPermission(String name) {
    super( name );
  }

}
