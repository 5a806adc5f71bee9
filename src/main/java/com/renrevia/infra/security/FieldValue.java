/*
 * A name and value pair that answers one login field. It is written to XML as a fieldValue element
 * with a value child and read back by the static instantiator. The instantiator builds a
 * FieldValue from either a field or a fieldValue element, so the XML of display and input fields
 * can be parsed into plain values. Because the class implements the field-name constants
 * interface, those names are in scope unqualified. A main method parses two sample documents.
 */
package com.renrevia.infra.security;

import com.renrevia.request.INameConstants;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeProcessor;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

/**
 * Represents the response to a field requested for login.
 */
public class FieldValue implements Cloneable, INameConstants, IFieldNames {

  static {
    String version = new String("$Id: FieldValue.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  protected String name;
  protected String value;

  protected FieldValue(String name) {
    this.name = name;
  }

  public FieldValue(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  protected void setValue(String value) {
    this.value = value;
  }

  /**
   * Returns Object's default text, so subclasses that override toString can start from it without
   * this class's own format.
   */
  protected String superToString() {
    return super.toString();
  }

  public Node toNode() {
    Node rc = new Node("fieldValue");
    rc.putAttribute("name", name);
    Node valueNode = new Node("value");
    rc.addChild(valueNode);
    // The value child is always written, even when the value is null.
    valueNode.setText(value);
    return rc;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append("(").append(name).append(":");
    if (value != null) {
      sb.append(getValue());
    }
    sb.append(")");
    return sb.toString();
  }


  public static NodeProcessor instantiator = new NodeProcessor() {
    public Object processNode( String name, Map attrs, List children ) throws Exception {
      // A field element's extra attributes and non-text children, such as choices, are dropped, so
      // only the name and value survive. Because a value element yields a String, the value can
      // come either from direct text or from a nested value element.
      if ( name.equals("field") || name.equals("fieldValue") ) {
        String _name = (String)attrs.get("name");
        String _value = null;
        // The first text child holds the value
        for (int i=0; i < children.size(); i++) {
          Object o = children.get(i);
          if (o != null && o instanceof String) {
            _value = (String)o;
            break;
          }
        }

        return new FieldValue(_name, _value);
      }
      else if (name.equals("value")) {
        // A "value" element with no children maps to null.
        return children.isEmpty() ? null : (String)children.get(0);
      }
      else {
        // Other elements yield null, which the text search above skips when they appear as
        // children.
        return null;
      }
    }
  };

  public static void main(String[] args) throws Exception {
    String fieldValueXml = "<fieldValue name=\"abc\">value</fieldValue>";
    String fieldXml = "<field name=\"user\" label=\"User Name\">\n    <value>DOMAIN1</value>" +
      "    <choices>" +
      "        <option value=\"DOMAIN1\" selected=\"selected\">display 1</option>" +
      "        <option value=\"Domain2\">display 2</option>" +
      "    </choices>" +
      "</field>";

    NodeBuilder parser = new NodeBuilder(instantiator);
    FieldValue fv1 = (FieldValue)parser.process(new StringReader(fieldValueXml));
    System.out.println(fv1);

    parser = new NodeBuilder(instantiator);
    FieldValue fv2 = (FieldValue)parser.process(new StringReader(fieldXml));
    System.out.println(fv2);
  }
}
