/*
 * An editable login field that can be secure, optional, or both, and can hold a list of display
 * and value choice pairs. A secure value is masked in the text form and left out of the XML.
 * toNode writes a field element with edit="true" and adds the secure and optional flags only when
 * they are true. It then writes the readable value and the choices as option elements, marking the
 * option whose value equals the current value as selected. The choice list is created lazily and
 * guarded by the object's lock. A main method builds sample fields, adds choices and parses the
 * XML back.
 */
package com.renrevia.infra.security;

import com.renrevia.request.INameConstants;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class InputField extends Field implements Cloneable, INameConstants {
  static {
    String version = new String("$Id: InputField.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  protected boolean secure; // if true, content must be hidden during entry
  protected List choices;
  /**
   * When true, toNode adds optional="true"; otherwise the text form shows the field as required.
   */
  protected boolean optional;

  public InputField(String name) {
    super(name);
  }

  public InputField(String name, String value) {
    super(name);
    setValue(value);
  }

  public InputField(String name, boolean secure) {
    this(name);
    this.secure = secure;
  }

  public InputField(String name, boolean secure, boolean optional) {
    this(name, secure);
    this.optional = optional;
  }

  public boolean isSecure() {
    return secure;
  }

  public void setValue( String value ) {
    super.setValue(value);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(superToString());
    sb.append("(").append(name);
    sb.append(":").append(secure ? "secure" : "readable").append(":");
    sb.append(":").append(optional ? "optional" : "required").append(":");
    if (value != null) {
      if ( secure ) {
        // Example: a secure PASSWORD field holding "abcdef" prints as
        // "(PASSWORD:secure::required:***)" after the default object text.
        sb.append("***");
      }
      else {
        sb.append( getValue() );
      }
    }
    if (choices != null) {
      sb.append("[");
      for (int i=0; i < choices.size(); i++) {
        if (i != 0) {
          sb.append(",");
        }
        String[] tmp = (String[])choices.get(i);
        sb.append(tmp[0]).append("->").append(tmp[1]);
      }
      sb.append("]");
    }
    sb.append(")");
    return sb.toString();
  }

  synchronized public void addChoice( String display, String value ) {
    if (choices == null) {
      // Created on first use, so getChoices returns null until a choice is added. Each entry is a
      // two-element array holding the display text, then the value.
      choices = new ArrayList();
    }

    choices.add( new String[] { display, value } );
  }

  /**
   * Returns the stored list itself, not a copy.
   */
  synchronized public List getChoices() {
    return choices;
  }

  public Node toNode() {
    Node rc = new Node("field");
    rc.putAttribute("name", name);
    rc.putAttribute("edit", "true");
    if (secure) {
      rc.putAttribute("secure", "true");
    }
    if (optional) {
      rc.putAttribute("optional", "true");
    }

    // A secure value is never written out, even when it is set.
    if (secure == false && value != null) {
      Node valueNode = new Node("value");
      valueNode.setText( getValue() );
      rc.addChild(valueNode);
    }

    synchronized (this) {
      if (choices != null && choices.size() > 0) {
        Node choicesNode = new Node("choices");
        rc.addChild(choicesNode);
        for (int i=0; i < choices.size(); i++) {
          String[] tmp = (String[])choices.get(i);
          String choiceLabel = tmp[0];
          String choiceValue = tmp[1];
          Node choiceNode = new Node("option");
          choicesNode.addChild(choiceNode);
          choiceNode.putAttribute("value", choiceValue);
          // Example: value "DOMAIN1" with choices ("display 1", "DOMAIN1") and ("display 2",
          // "Domain2") marks only the first option; the match is case-sensitive.
          if (value != null && value.equals(choiceValue)) {
            choiceNode.putAttribute("selected", "selected");
          }
          choiceNode.setText(choiceLabel);
        }
      }
    }

    return rc;
  }

  public static void main(String[] args) throws Exception {
    InputField f1 = new InputField("USER");
    InputField f2 = new InputField("PASSWORD", true);

    System.out.println(f1);
    System.out.println(f2);
    f1.setValue("DOMAIN1");
    f2.setValue("abcdef");
    System.out.println(f1);
    System.out.println(f2);

    InputField f3 = (InputField)f1.clone();
    f3.addChoice("display 1", "DOMAIN1");
    f3.addChoice("display 2", "Domain2");
    System.out.println(f3);
    System.out.println(f3.toNode());

    String tmp = f3.toNode().toString();
    NodeBuilder parser = new NodeBuilder(instantiator);
    FieldValue fv = (FieldValue)parser.process(new StringReader(tmp));
    System.out.println(fv);
  }
}
