package com.renrevia.siebel.common.webservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axis2.AxisFault;
import org.apache.axis2.Constants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;

/**
 * The common part of the Siebel web service input and output messages of the generated clients:
 * a message is one element in the Siebel namespace whose children are either simple text
 * properties (e.g. RenreVia_spcResponse) or whole XML elements (e.g. a ListOf... integration
 * object), kept in document order.
 */
public class SiebelADBMessage {

	/** Namespace of the Siebel RenreVia business service messages. */
	public static final String SIEBEL_NAMESPACE = "SiebelRenreVia";
	public static final String SIEBEL_PREFIX = "m";

	private final QName elementName;
	/**
	 * Name to value, where a value is a String, an OMElement or null. Insertion order fixes the
	 * order in which elements are written, and setting an existing name again keeps its first
	 * place.
	 */
	private final Map children = new LinkedHashMap();

	protected SiebelADBMessage(String localName) {
		this.elementName = new QName(SIEBEL_NAMESPACE, localName, SIEBEL_PREFIX);
	}

	public QName getElementName() {
		return elementName;
	}

	/** The text of a simple child, or null. */
	protected String getText(String localName) {
		Object o = children.get(localName);
		if (o instanceof OMElement) {
			// A child stored as an element gives only its own direct text, not the text of its
			// descendants.
			return ((OMElement) o).getText();
		}
		return (String) o;
	}

	protected void setText(String localName, String value) {
		children.put(localName, value);
	}

	/** A complex child (an integration object), or null. */
	protected OMElement getElement(String localName) {
		Object o = children.get(localName);
		return (o instanceof OMElement) ? (OMElement) o : null;
	}

	protected void setElement(String localName, OMElement value) {
		children.put(localName, value);
	}

	/** The names of the children, in order. */
	public List getChildNames() {
		// A copy, so changing it leaves the message untouched. Names set to null are listed too.
		return new ArrayList(children.keySet());
	}

	/** Builds the message element. */
	public OMElement getOMElement(OMFactory factory) {
		OMNamespace ns = factory.createOMNamespace(SIEBEL_NAMESPACE, SIEBEL_PREFIX);
		OMElement root = factory.createOMElement(elementName.getLocalPart(), ns);
		for (Iterator it = children.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() instanceof OMElement) {
				// A clone, because adding a node moves it under the new parent; the stored element
				// stays put and the message can be sent again.
				root.addChild(((OMElement) e.getValue()).cloneOMElement());
			} else if (e.getValue() != null) {
				OMElement child = factory.createOMElement((String) e.getKey(), ns);
				child.setText((String) e.getValue());
				root.addChild(child);
			}
		}
		return root;
	}

	/**
	 * Fills a message from an element: children with element children of their own are kept as
	 * elements, the others as text.
	 */
	protected static SiebelADBMessage fill(SiebelADBMessage msg, OMElement element) {
		for (Iterator it = element.getChildElements(); it.hasNext();) {
			OMElement child = (OMElement) it.next();
			String name = child.getLocalName();
			// If a name repeats, the later child replaces the earlier one. The namespace of the
			// element is not checked.
			if (child.getChildElements().hasNext()) {
				msg.setElement(name, child);
			} else {
				msg.setText(name, child.getText());
			}
		}
		return msg;
	}

	/**
	 * Reads one element from the reader (skipping whatever comes before its start tag) and stops at
	 * its end tag, so text after the element is never read.
	 */
	public static OMElement readElement(XMLStreamReader reader) throws XMLStreamException {
		// Skips the document start, comments and whitespace; fails if the stream ends before any
		// start tag.
		while (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
			if (!reader.hasNext()) {
				throw new XMLStreamException("no element found");
			}
			reader.next();
		}
		return readElement(reader, OMAbstractFactory.getOMFactory());
	}

	private static OMElement readElement(XMLStreamReader reader, OMFactory factory) throws XMLStreamException {
		String nsUri = reader.getNamespaceURI();
		String prefix = reader.getPrefix();
		// A namespace-less element stays unqualified; a missing prefix becomes the default prefix.
		OMNamespace ns = (nsUri == null || nsUri.length() == 0) ? null
				: factory.createOMNamespace(nsUri, prefix == null ? "" : prefix);
		OMElement element = factory.createOMElement(reader.getLocalName(), ns);
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			String aNs = reader.getAttributeNamespace(i);
			OMNamespace ans = (aNs == null || aNs.length() == 0) ? null
					: factory.createOMNamespace(aNs, reader.getAttributePrefix(i));
			element.addAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i), ans);
		}
		// Each nested start tag is read by the recursive call through to its own end tag, so the
		// first END_ELEMENT seen here closes this element. Comments and processing instructions
		// are dropped.
		while (reader.hasNext()) {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				element.addChild(readElement(reader, factory));
			} else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
					|| event == XMLStreamConstants.SPACE) {
				OMText text = factory.createOMText(reader.getText());
				element.addChild((OMNode) text);
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				break;
			}
		}
		return element;
	}

	/** Reads a message of the given kind from the reader. */
	protected static SiebelADBMessage parse(SiebelADBMessage msg, XMLStreamReader reader) throws Exception {
		OMElement element = readElement(reader);
		if (!element.getLocalName().equals(msg.getElementName().getLocalPart())) {
			throw new XMLStreamException("unexpected element " + element.getLocalName() + ", expected "
					+ msg.getElementName().getLocalPart());
		}
		return fill(msg, element);
	}

	/**
	 * Sets up the service client of a generated stub: SOAP 1.1 to the target end point.
	 */
	static ServiceClient createServiceClient(ConfigurationContext context, String targetEndpoint) throws AxisFault {
		// The null service makes an anonymous service, enough for plain sendReceive calls.
		ServiceClient client = new ServiceClient(context, null);
		Options options = client.getOptions();
		options.setTo(new EndpointReference(targetEndpoint));
		options.setSoapVersionURI(org.apache.axiom.soap.SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI);
		options.setTransportInProtocol(Constants.TRANSPORT_HTTP);
		return client;
	}

	/**
	 * Sends a request message and returns the first element of the response body.
	 */
	static OMElement sendReceive(Stub stub, String soapAction, SiebelADBMessage request) throws AxisFault {
		ServiceClient client = stub._getServiceClient();
		// The action is set on the stub's shared options, so the last call made on a stub decides
		// it.
		client.getOptions().setAction(soapAction);
		try {
			OMElement response = client.sendReceive(request.getOMElement(OMAbstractFactory.getOMFactory()));
			if (response == null) {
				throw new AxisFault("empty response to " + request.getElementName().getLocalPart());
			}
			// Reads the whole response into the tree before the finally block releases the
			// transport; otherwise the lazily built tree would be read from a closed stream.
			response.build();
			return response;
		} finally {
			// Runs on failure as well, so a failed call still frees its connection.
			client.cleanupTransport();
		}
	}
}
