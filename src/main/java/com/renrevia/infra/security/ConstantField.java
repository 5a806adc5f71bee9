/*
 * A display field whose value is fixed at construction. Its text form is tagged "constant", and
 * its XML element carries constant="true", with a value child only when the value is non-null.
 */
package com.renrevia.infra.security;

import com.renrevia.util.xml.Node;

public class ConstantField extends DisplayField {

  static {
    String version = new String("$Id: ConstantField.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  public ConstantField(String name, String value) {
    super(name);
    setValue(value);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(superToString());
    sb.append("(").append(name);
    sb.append(":").append("constant");
    // Unlike toNode, this prints a null value as the text "null".
    sb.append(":").append(value);
    sb.append(")");
    return sb.toString();
  }

  public Node toNode() {
    Node rc = new Node("field");
    rc.putAttribute("name", name);
    rc.putAttribute("constant", "true");
    if (value != null) {
      Node valueNode = new Node("value");
      valueNode.setText( getValue() );
      rc.addChild(valueNode);
    }
    return rc;
  }

}
