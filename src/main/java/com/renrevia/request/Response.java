package com.renrevia.request;

import com.renrevia.infra.gateway.AgentResponse;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionException;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.NodeEncodingException;
import com.renrevia.util.xml.NodeProcessor;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Response represents a message from the agent to the client. The Response
 * extends Message which allows it to be encoded in a transportable format
 * (XML).
 */
public class Response extends Message implements AgentResponse {

	private static final long serialVersionUID = 8100L;
	/**
	 * Fixes the output order of known child elements; names missing from this map are written
	 * after all mapped ones, in name order.
	 */
	protected static final HashMap ORDER;

	static {
		new String("$Id: Response.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
		ORDER = new HashMap();
		ORDER.put("params", new Integer(1));
		ORDER.put("responses", new Integer(2));
		ORDER.put("facets", new Integer(3));
		ORDER.put("constraint", new Integer(4));
		ORDER.put("query", new Integer(5));
		ORDER.put("config", new Integer(6));
	}

	/**
	 * Creates a response with no parameters.
	 */
	public Response() {
		super();
		// Every response carries type "response", which getType reads back.
		putAttribute("type", "response");
	}

	/**
	 * Creates a response with the given parameter node.
	 * 
	 * @param params
	 *            param node for this response.
	 */
	public Response(Node params) {
		this();
		addChild(params);
	}

	/**
	 * Creates a response with the given parameter node and collection of
	 * additional child nodes.
	 * 
	 * @param params
	 *            param node for this response.
	 * @param extra
	 *            Collection of additional child nodes.
	 */
	public Response(Node params, List extra) {
		this(params);

		if (extra != null) {
			Iterator it = extra.iterator();

			while (it.hasNext()) {
				addChild((Node) it.next());
			}
		}
	}

	public String getType() {
		return getAttribute("type");
	}

	protected Session session;

	/**
	 * A null session is ignored, leaving any earlier session and its XML node in place.
	 */
	public void addSession(com.renrevia.infra.session.Session ses) throws NodeEncodingException, SessionException {
		if (ses != null) {
			this.session = ses;
			SessionNode sn = new SessionNode(ses);
			// setChild is used rather than addChild so the response holds a single session node.
			setChild(sn);
		}
	}

	public com.renrevia.infra.session.Session getSession() {
		return session;
	}

	public SessionNode removeSessionFromXML() throws NodeDecodingException, SessionException {
		return removeSession();
	}

	/**
	 * Extracts the session data from the XML representation of this Response.
	 * 
	 * @return SessionNode The Node which contains the standard Session data.
	 *         This can be used to create Session, once extra information has
	 *         been added into it.
	 */
	public SessionNode removeSession() {
		// Returns null when the children list is null or holds no node named "session".
		SessionNode rc = null;
		List c = getChildren();

		if (c != null) {
			ListIterator it = c.listIterator();

			while (it.hasNext()) {
				Node node = (Node) it.next();

				if (node.getName().equals("session")) {
					rc = (SessionNode) node;
					// Only the first session node is removed; the loop stops after it.
					it.remove();
					break;
				}
			}
		}

		return rc;
	}

	/**
	 * Retrieve the cookies node from a response.
	 * 
	 * @return Node parsed node in XML that sets the cookies, null if there are
	 *         none.
	 */
	public Node getCookies() {
		return child("cookies");
	}

	public UserNode getUserNode() {
		return (UserNode) child("user");
	}

	/**
	 * Retrieve the transaction id from this response. Will use the parent's
	 * method to return it.
	 * 
	 * @return int representing the transaction id
	 */
	public int getTransactionId() {
		return super.getTransactionId();
	}

	public String getBaseType() {
		return get("BaseType");
	}

	/**
	 * Copies the arguments for this response from the given request object.
	 * 
	 * @param rq
	 *            Request to copy the parameters from.
	 */
	public void copyArguments(Request rq) {
		// Drops only the first existing "params" child before appending the request's values, so
		// the response ends with one copy.
		Iterator it = getChildren().iterator();

		while (it.hasNext()) {
			Node n = (Node) it.next();

			if (n.getName().equals("params")) {
				it.remove();

				break;
			}
		}

		addChild(rq.values());
	}

	public String getLanguage() {
		String rc = null;
		Node cn = child("constraint");

		if (cn != null) {
			Node lang = cn.child("language");

			if (lang != null) {
				rc = lang.getText();

				// A language that is empty or only whitespace is treated the same as a missing one
				// and gives null.
				if ((rc == null) || ((rc = rc.trim()).length() == 0)) {
					rc = null;
				}
			}
		}

		return rc;
	}

	/**
	 * Sorts the children into their output order and appends the XML
	 * representation of this object to the input StringBuffer.
	 * 
	 * @param sb
	 *            output StringBuffer
	 * @param depth
	 *            depth of the XML output
	 * @param trim
	 *            if true, no whitespace is included in the text nodes
	 */
	public void buildXML(StringBuffer sb, int depth, boolean trim) {
		// Sorting changes the stored child list in place, so the new order stays after the XML is
		// built. For example children xuz, facets, params, abc come out as params, facets, abc,
		// xuz.
		Collections.sort(children, new Comparator() {
			public int compare(Object o1, Object o2) {
				int rc;

				if (o1 instanceof Node) {
					Node n1 = (Node) o1;

					if (o2 instanceof Node) {
						Node n2 = (Node) o2;
						Integer order1 = (Integer) ORDER.get(n1.getName());
						Integer order2 = (Integer) ORDER.get(n2.getName());

						if (order1 != null) {
							if (order2 != null) {
								rc = order1.intValue() - order2.intValue();
							} else {
								rc = -1;
							}
						} else {
							if (order2 != null) {
								rc = 1;
							} else {
								rc = n1.getName().compareTo(n2.getName());
							}
						}
					} else {
						// Nodes sort before any child that is not a Node.
						rc = 1;
					}
				} else if (o2 instanceof Node) {
					rc = -1;
				} else {
					// Children that are not Nodes are compared only by hash code, so their
					// relative order is arbitrary.
					rc = o1.hashCode() - o2.hashCode();
				}

				return rc;
			}
		});
		super.buildXML(sb, depth, trim);
	}

	public static NodeProcessor instantiator = new NodeProcessor() {
		public Object processNode(String name, Map attrs, List children) throws Exception {
			// Only the top-level "message" element becomes a Response; every other element becomes
			// a plain Node.
			if (name.equals("message")) {
				Node retval = new Response();

				for (Iterator it = children.iterator(); it.hasNext();) {
					retval.addChild((Serializable) it.next());
				}

				for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					// Attributes are copied after the children, so a "type" attribute from the
					// input replaces the default "response".
					retval.putAttribute((String) e.getKey(), (String) e.getValue());
				}

				return retval;
			} else {
				return new Node(name, attrs, children);
			}
		}
	};

	/**
	 * Prints a small response to show the child ordering from buildXML.
	 */
	public static void main(String[] args) throws Exception {
		Response r = new Response();
		Node n = new Node("xuz");
		r.addChild(n);
		n = new Node("facets");
		r.addChild(n);
		n = new Node("params");
		r.addChild(n);
		n = new Node("abc");
		r.addChild(n);
		System.out.println(r.toString());
	}
}
