/*
 * A read-only login field. Its XML element has only a name attribute and an optional value child,
 * with no edit, secure or choice data, unlike an input field. Its text form is the default object
 * text followed by the name and, when set, the value, for example "(SELECT_DOMAIN:DOMAIN1)". A
 * main method prints sample fields, clones one and parses its XML back.
 */
package com.renrevia.infra.security;

import com.renrevia.request.INameConstants;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.StringReader;

public class DisplayField extends Field implements Cloneable, INameConstants {
  static {
    String version = new String("$Id: DisplayField.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  public DisplayField(String name) {
    super(name);
  }

  public DisplayField(String name, String value) {
    this(name);
    this.value = value;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(superToString());
    sb.append("(").append(name);
    if (value != null) {
      sb.append(":").append(value);
    }
    sb.append(")");
    return sb.toString();
  }

  public Node toNode() {
    Node rc = new Node("field");
    rc.putAttribute("name", name);
    if (value != null) {
      Node valueNode = new Node("value");
      valueNode.setText( getValue() );
      rc.addChild(valueNode);
    }
    return rc;
  }

  public void setValue(String value) {
    super.setValue(value);
  }

  public static void main(String[] args) throws Exception {
    DisplayField f1 = new DisplayField("SELECT_DOMAIN");
    DisplayField f2 = new DisplayField("ENTER_LOGIN_INFO");

    System.out.println(f1);
    System.out.println(f2);
    f1.setValue("DOMAIN1");
    f2.setValue("abcdef");
    System.out.println(f1);
    System.out.println(f2);

    DisplayField f3 = (DisplayField)f1.clone();
    System.out.println(f3.toNode());

    String tmp = f3.toNode().toString();
    // The shared instantiator turns the field element into the object cast here, taking the value
    // from its nested value child.
    NodeBuilder parser = new NodeBuilder(instantiator);
    FieldValue fv = (FieldValue)parser.process(new StringReader(tmp));
    System.out.println(fv);
  }
}
