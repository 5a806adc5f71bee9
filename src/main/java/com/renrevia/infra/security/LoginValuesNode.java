/*
 * Holds the name and value pairs submitted for a login attempt as an XML node named loginValues,
 * and converts both ways between a FieldValue array and child field nodes. Parsed XML comes in
 * through the instantiator hook given to NodeBuilder or through getLoginValuesNode, both of which
 * read fieldValue or field children into fieldValues. A node built from an array instead creates
 * its child nodes lazily, on the first buildXML call.
 */
package com.renrevia.infra.security;

import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.request.INameConstants;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeProcessor;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Infra Component: Security
 * </p>
 *
 * <p>
 * The LoginValuesNode is used to capture the field values supplied for a login attempt. The Node type provides a list of Field values suitable for use by
 * the IAAS.login method.
 */
public class LoginValuesNode extends Node implements INameConstants {

	static {
		new String("$Id: LoginValuesNode.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	private static final long serialVersionUID = 8100L;

	/**
	 * Login values in child order; null when the list constructor was given a null list.
	 */
	protected FieldValue[] fieldValues;

	/**
	 * Construct a LoginValuesNode with a set of provided field values.
	 */
	public LoginValuesNode(FieldValue[] fieldValues) {
		super("loginValues");
		// Children are left null so that buildXML derives them from the array the first time XML
		// is written.
		children = null;
		this.fieldValues = fieldValues;
	}

	protected LoginValuesNode(List _children) {
		super("loginValues", _children);
		if (_children != null) {
			ArrayList tmp = new ArrayList(_children.size());
			for (int i = 0; i < _children.size(); i++) {
				Node n = (Node) _children.get(i);
				// Only fieldValue and field children become values; other children stay as node
				// children but are skipped here. For <fieldValue
				// name="user"><value>name</value></fieldValue> the nested value text wins, giving
				// FieldValue("user", "name"); without a value child, the element's own text is
				// used.
				if (n.getName().equals("fieldValue") || n.getName().equals("field")) {
					String _name = n.getAttribute("name");
					String _value = n.getText();
					Node valueNode = n.child("value");
					if (valueNode != null) {
						_value = valueNode.getText();
					}
					FieldValue fv = new FieldValue(_name, _value);
					tmp.add(fv);
				}
			}
			fieldValues = (FieldValue[]) tmp.toArray(new FieldValue[0]);
		}
	}

	/**
	 * Get the array of FieldValue objects
	 */
	public FieldValue[] getValues() {
		return fieldValues;
	}

	public void buildXML(StringBuffer sb, int depth) {
		// Locked so that concurrent serialisations build the children list only once and never see
		// it half filled.
		synchronized (this) {
			if (children == null) {
				children = new ArrayList(fieldValues.length);
				for (int i = 0; i < fieldValues.length; i++) {
					children.add(fieldValues[i].toNode());
				}
			}
		}
		super.buildXML(sb, depth);
	}

	/**
	 * A static utility function that retrieves a LoginValuesNode representing user entered field values from an XML specification of a request.
	 * 
	 * @param node
	 *            is a Node object that contains the requested field values.
	 */
	public static LoginValuesNode getLoginValuesNode(Node node) throws RenreviaSecurityException {
		LoginValuesNode loginValuesNode = null;
		if (node == null) {
			throw new RenreviaSecurityException("NO_LOGIN_VALUES");
		}
		// An already typed node is returned as it is, and a generic loginValues node is rebuilt
		// from its children. Otherwise a direct loginValues child counts only if it is already a
		// LoginValuesNode, so the result can be null.
		if (node instanceof LoginValuesNode)
			loginValuesNode = (LoginValuesNode) node;
		else if (node.getName().equals("loginValues")) {
			loginValuesNode = new LoginValuesNode(node.getChildren());
		} else {
			Node childNode = node.child("loginValues");
			if (childNode != null && childNode instanceof LoginValuesNode)
				loginValuesNode = (LoginValuesNode) childNode;
		}

		return loginValuesNode;
	}

	/**
	 * Makes NodeBuilder return parsed loginValues elements as LoginValuesNode, with their
	 * attributes copied; every other element becomes a plain Node.
	 */
	public static NodeProcessor instantiator = new NodeProcessor() {
		public Object processNode(String name, Map attrs, List children) throws Exception {
			if (name.equals("loginValues")) {
				Node retval = new LoginValuesNode(children);
				Iterator it = children.iterator();
				// Attaches the parsed children directly if the constructor left the node without
				// any.
				if (retval.getChildren() == null) {
					while (it.hasNext()) {
						retval.addChild((Serializable) it.next());
					}
				}
				Iterator it1 = attrs.entrySet().iterator();
				while (it1.hasNext()) {
					Map.Entry e = (Map.Entry) it1.next();
					retval.putAttribute((String) e.getKey(), (String) e.getValue());
				}
				children = null;
				return retval;
			}
			return new Node(name, attrs, children);
		}
	};

	/**
	 * Round trip: each printed XML form is parsed again, including a value with an ampersand, to
	 * show that the output can be read back.
	 */
	public static void main(String[] args) throws Exception {
		String tmp = "<loginValues><fieldValue name=\"user\">\n" + "    <value>name</value></fieldValue><fieldValue name=\"domain\">\n" + "    <value>DOMAIN1</value></fieldValue></loginValues>";
		NodeBuilder parser = new NodeBuilder(instantiator);
		LoginValuesNode lvn = (LoginValuesNode) parser.process(new StringReader(tmp));

		System.out.println(lvn.toString());

		LoginValuesNode lvn2 = (LoginValuesNode) parser.process(new StringReader(lvn.toString()));

		System.out.println(lvn2.toString());

		FieldValue fv1 = new FieldValue("abc", "def");
		FieldValue fv2 = new FieldValue("xyz", "&zyx");
		FieldValue[] fvs = new FieldValue[] { fv1, fv2 };
		LoginValuesNode lvn3 = new LoginValuesNode(fvs);
		System.out.println(lvn3.toString());

		LoginValuesNode lvn4 = (LoginValuesNode) parser.process(new StringReader(lvn3.toString()));
		System.out.println(lvn4.toString());
	}
}
