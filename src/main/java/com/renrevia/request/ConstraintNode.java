/*
 * Node tree named constraint that holds per-request context as child nodes. This covers user
 * identity, address, host, application, version, sync point, language, domain group, question
 * type, result language, segment and page size. Each setter wraps its value in a named child and
 * replaces the first earlier child of that name. Each getter finds the child by name and returns
 * its text, or null (-1 for the sync point) when the child is absent. The static instantiator lets
 * a NodeBuilder turn parsed XML into this class, and the copy constructor rebuilds a constraint
 * field by field through the setters.
 */
package com.renrevia.request;

import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.NodeEncodingException;
import com.renrevia.util.xml.NodeProcessor;

import java.io.Serializable;
import java.io.StringReader;
import java.security.Principal;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ConstraintNode extends Node implements INameConstants {

	static {
		new String("$Id: ConstraintNode.java 62719 2014-07-18 08:27:04Z author3@corp.example $");
	}

	private static final long serialVersionUID = 8100L;



	/**
	 * NodeBuilder calls this for each parsed element with its name, attributes and already built
	 * children. Constraint elements become a ConstraintNode. User, name and principal elements go
	 * to UserNode's instantiator, and any other element becomes a plain Node.
	 */
	public static NodeProcessor instantiator = new NodeProcessor() {

		public Object processNode(String name, Map attrs, List children)

		throws Exception {



			if (name.equals("constraint")) {



				Node retval = new ConstraintNode();



				Iterator it = children.iterator();

				// Children are added in document order, then every attribute is copied as a string
				// pair.
				while (it.hasNext())

					retval.addChild((Serializable) it.next());



				Iterator it1 = attrs.entrySet().iterator();

				while (it1.hasNext()) {

					Map.Entry e = (Map.Entry) it1.next();

					retval.putAttribute((String) e.getKey(), (String) e

							.getValue());

				}



				return retval;

			} else if (name.equals("user") || name.equals("name")

			|| name.equals("principal"))

				return (Node) UserNode.instantiator.processNode(name, attrs, children);

			return new Node(name, attrs, children);

		}



	};



	public ConstraintNode() {

		super("constraint");

	}



	/**
	 * Copies only the fields that are set on the template, building fresh children through the
	 * setters. Question type, result language and page size are not among the fields copied here.
	 */
	public ConstraintNode(ConstraintNode template)

	throws NodeEncodingException, NodeDecodingException {

		this();

		if (template.getUserName() != null)

			setUserName(template.getUserName());

		if (template.getPrincipal() != null)

			setPrincipal(template.getPrincipal());

		if (template.getUserAddress() != null)

			setUserAddress(template.getUserAddress());

		if (template.getUserHost() != null)

			setUserHost(template.getUserHost());

		if (template.getApplication() != null)

			setApplication(template.getApplication());

		if (template.getVersion() != null)

			setVersion(template.getVersion());

		// -1 is what getSynchPoint returns when no synchPoint child exists, so that case is not
		// copied.
		if (template.getSynchPoint() != -1)

			setSynchPoint(template.getSynchPoint());

		// The language is copied by its name, as returned after Language.decode in getLanguage.
		if (template.getLanguage() != null)

			setLanguage(template.getLanguage().getName());

		if (template.getDomainGroup() != null)

			setDomainGroup(template.getDomainGroup());

		if (template.getUserSegment() != null)

			setUserSegment(template.getUserSegment());

	}



	// replaces an existing child of the same name, then adds the node

	private void set(Node node) {

		// Only the first child with a matching name is removed. The new node is always appended at
		// the end, so replacing a field moves it to the last position.
		ListIterator it = getChildren().listIterator();

		while (it.hasNext()) {

			Node n = (Node) it.next();

			if (node.getName().equals(n.getName())) {

				it.remove();

				break;

			}

		}

		addChild(node);

	}



	public void setUserName(String name) throws NodeEncodingException {

		set(new UserNode(name));

	}



	public void setPrincipal(Principal principal) throws NodeEncodingException {

		set(new UserNode(principal));

	}



	public void setUserAddress(String addr) {

		Node n = new Node("address");

		n.setText(addr);

		set(n);

	}



	public void setUserHost(String host) {

		Node n = new Node("host");

		n.setText(host);

		set(n);

	}



	public void setApplication(String app) {

		Node n = new Node("application");

		n.setText(app);

		set(n);

	}



	public void setVersion(String version) {

		Node n = new Node("version");

		n.setText(version);

		set(n);

	}



	public void setSynchPoint(int synchPoint) {

		Node n = new Node("synchPoint");

		// An int such as 42 becomes the text "42".
		n.setText("" + synchPoint);

		set(n);

	}



	public void setLanguage(String language) {

		Node n = new Node("language");

		n.setText(language);

		set(n);

	}



	public void setDomainGroup(String domainGroup) {

		Node n = new Node("domainGroup");

		n.setText(domainGroup);

		set(n);

	}



	public void setQuestionType(String questionType) {

		Node n = new Node("QuestionType");

		n.setText(questionType);

		set(n);

	}



	public void setResultLanguage(String resultLanguage) {

		Node n = new Node("result_language");

		n.setText(resultLanguage);

		set(n);

	}



	public void setUserSegment(String segment) {

		Node n = new Node("segment");

		n.setText(segment);

		set(n);

	}



	public void setMaxPageSize(String maxPageSize) {

		Node n = new Node("max_per_page");

		n.setText(maxPageSize);

		set(n);

	}



	public Principal getPrincipal() throws NodeDecodingException {

		Principal rc = null;

		// The user child is cast to UserNode, the type that setUserName and setPrincipal store.
		UserNode n = (UserNode) child("user");

		if (n != null)

			rc = n.getPrincipal();

		return rc;

	}



	public String getUserName() throws NodeDecodingException {

		String rc = null;

		// The name comes from the principal held in the user child, not from a separate child.
		Principal p = getPrincipal();

		if (p != null)

			rc = p.getName();

		return rc;

	}



	public String getUserAddress() {

		String rc = null;

		Node n = child("address");

		if (n != null)

			rc = n.getText();

		return rc;

	}



	public String getUserHost() {

		String rc = null;

		Node n = child("host");

		if (n != null)

			rc = n.getText();

		return rc;

	}



	public String getApplication() {

		String rc = null;

		Node n = child("application");

		if (n != null)

			rc = n.getText();

		return rc;

	}



	public String getVersion() {

		String rc = null;

		Node n = child("version");

		if (n != null)

			rc = n.getText();

		return rc;

	}



	public int getSynchPoint() {

		int rc = -1;

		Node n = child("synchPoint");

		// Integer.parseInt throws NumberFormatException on empty or non-numeric text.
		if (n != null)

			rc = Integer.parseInt(n.getText());

		return rc;

	}



	public Language getLanguage() throws NodeDecodingException {

		Language rc = null;

		Node n = child("language");

		if (n != null) {

			try {

				String tmp = n.getText();

				// Empty or missing text yields null without decoding.
				if (tmp != null && tmp.length() > 0) {

					// If the decoded language's name differs from the stored text, the child is
					// rewritten with that name. A getter call can therefore change the node and
					// move the language child last.
					rc = Language.decode(tmp);

					// store the normalized language name

					if (rc != null && !tmp.equals(rc.getName()))

						setLanguage(rc.getName());

				}

			} catch (RuntimeException ex) {

				// Any runtime failure from decoding or the rewrite is reported as BAD_LANGUAGE.
				throw new NodeDecodingException("BAD_LANGUAGE", ex);

			}

		}

		return rc;

	}



	public String getDomainGroup() {

		String rc = null;

		Node n = child("domainGroup");

		if (n != null)

			rc = n.getText();

		return rc;

	}



	public String getQuestionType() {

		String rc = null;

		Node n = child("QuestionType");

		if (n != null)

			rc = n.getText();

		return rc;

	}



	public String getResultLanguage() {

		String rc = null;

		Node n = child("result_language");

		if (n != null)

			rc = n.getText();

		return rc;

	}



	public String getUserSegment() {

		String rc = null;

		Node n = child("segment");

		if (n != null)

			rc = n.getText();

		return rc;

	}



	public String getMaxPageSize() {

		String rc = null;

		Node n = child("max_per_page");

		if (n != null)

			rc = n.getText();

		return rc;

	}



	/**
	 * Parses a sample constraint with the instantiator and prints each field. It then parses the
	 * same text wrapped in a request message with a user agent parameter and prints that request
	 * as well.
	 */
	public static void main(String[] args) throws Exception {

		String in = "<constraint><user><name>name</name></user><host>my host</host><address>my address</address><application>my app</application><version>my version</version><language>en_US</language><domainGroup>mine</domainGroup><segment>my segment</segment><QuestionType>my questionType</QuestionType></constraint>";

		System.out.println("in = " + in);

		NodeBuilder parser = new NodeBuilder(instantiator);

		ConstraintNode cn = (ConstraintNode) parser.process(new StringReader(

		in));

		System.out.println(cn.toString());

		System.out.println("username    = " + cn.getUserName());

		System.out.println("principal   = " + cn.getPrincipal());

		System.out.println("address     = " + cn.getUserAddress());

		System.out.println("host        = " + cn.getUserHost());

		System.out.println("application = " + cn.getApplication());

		System.out.println("language    = " + cn.getLanguage());

		System.out.println("domainGroup = " + cn.getDomainGroup());

		System.out.println("segment     = " + cn.getUserSegment());

		System.out.println("questionType= " + cn.getQuestionType());

		System.out.println(cn.toString());



		String in2 = "<message type=\"request\"><params><param name=\"user-agent.parameters.login.screen\">hello</param></params>"

		+ in + "</message>";

		NodeBuilder parser2 = new NodeBuilder(Request.instantiator);

		Request rn = (Request) parser2.process(new StringReader(in2));



		System.out.println("username    = " + rn.getUserName());

		System.out.println("principal   = " + rn.getPrincipal());

		System.out.println("address     = " + cn.getUserAddress());

		System.out.println("host        = " + cn.getUserHost());

		System.out.println("application = " + rn.getApplication());

		System.out.println("parameters  = "

		+ rn.getUserAgentRequestParameters());

		System.out.println("language    = " + cn.getLanguage());

		System.out.println("domainGroup = " + cn.getDomainGroup());

		System.out.println("segment     = " + cn.getUserSegment());

		System.out.println("questionType= " + cn.getQuestionType());

		System.out.println(rn.toString());

	}

}
