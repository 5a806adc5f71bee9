package com.renrevia.siebel.common.webservice;

import java.rmi.RemoteException;

import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;

/**
 * Client of the Siebel web service operation LinkUnlink: links or unlinks solutions (answers) and a service request. The request and response messages
 * are elements of the Siebel namespace (see SiebelADBMessage); elements of the input other than
 * its simple properties (integration objects such as ListOf...) are sent as they were parsed.
 */
public class RenreVia_SR_LinkUnlinkStub extends Stub {

	/**
	 * sendReceive puts this action on the client's options before each call.
	 */
	public static final String SOAP_ACTION = "document/http://siebel.com/CustomUI:LinkUnlink";

	public RenreVia_SR_LinkUnlinkStub(String targetEndpoint) throws AxisFault {
		// The null context is passed on to ServiceClient, which then sets up a default
		// configuration of its own.
		this(null, targetEndpoint);
	}

	public RenreVia_SR_LinkUnlinkStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
		_serviceClient = SiebelADBMessage.createServiceClient(configurationContext, targetEndpoint);
	}

	/**
	 * Calls the LinkUnlink operation.
	 */
	public RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output LinkUnlink(RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Input input) throws RemoteException {
		// Throws an AxisFault when the response body has no element; the response is read
		// completely before the connection is released.
		OMElement response = SiebelADBMessage.sendReceive(this, SOAP_ACTION, input);
		try {
			// A runtime failure while reading the response reaches the caller as an AxisFault, a
			// RemoteException as the signature declares.
			return (RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output) SiebelADBMessage.fill(new RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output(), response);
		} catch (RuntimeException e) {
			throw AxisFault.makeFault(e);
		}
	}

	/** The request message. */
	public static class RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Input extends SiebelADBMessage {

		public RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Input() {
			super("RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Input");
		}

		/** The integration object (or other complex child) of the given name, or null. */
		public OMElement getChildElement(String localName) {
			// Also null when a child of this name was stored as text.
			return getElement(localName);
		}

		public void setChildElement(String localName, OMElement element) {
			// Replaces an earlier child of the same name, which keeps its first place in the
			// element order.
			setElement(localName, element);
		}

		public static class Factory {
			/** Reads the message element from the reader, stopping at its end tag. */
			public static RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Input parse(XMLStreamReader reader) throws Exception {
				// Throws XMLStreamException when the element read has another local name; its
				// namespace is not checked.
				return (RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Input) SiebelADBMessage.parse(new RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Input(), reader);
			}
		}
	}

	/** The response message. */
	public static class RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output extends SiebelADBMessage {

		public RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output() {
			super("RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output");
		}

		public String getRenreviaResponse() {
			return getText("RenreviaResponse");
		}

		public void setRenreviaResponse(String value) {
			setText("RenreviaResponse", value);
		}

		public static class Factory {
			public static RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output parse(XMLStreamReader reader) throws Exception {
				return (RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output) SiebelADBMessage.parse(new RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output(), reader);
			}
		}
	}
}
